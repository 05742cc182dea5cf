/*
 * Shows downloadable face stickers as a tabbed pager of groups, with a seek bar that sets sticker
 * scale and a tap-only text field for stickers that carry text. Group data loads on a worker
 * thread and is posted to MappingHandler, which builds one MappingFragment2 per group; those
 * children call back through the MappingData methods (selectItem, removeItem, getCurrentItem,
 * getItemsOf) and are refreshed through setGroupEnabled. Selection state lives in currentItem,
 * pendingItem, mappingSticker, tryCount and lastPos, which removeItem, onItemSelected, applyItem
 * and clearSelection all rewrite together. Results go out to the MappingCallback set by setView
 * and the MappingActionListener set by setListener, so both should be set before the user can
 * select anything. MappingReceiver relays download, upgrade and connectivity broadcasts to the
 * handler; it is registered in onCreateView and unregistered in onDestroy.
 */
package com.alterel.xcamera.ui.mapping;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Float3;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.DynamicStickerClickReport;
import com.alterel.xcamera.analytics.event.StickerDownloadEvent;
import com.alterel.xcamera.analytics.event.StickerGuideReport;
import com.alterel.xcamera.analytics.event.StickerOperationReport;
import com.alterel.xcamera.analytics.event.StickerPageClickReport;
import com.alterel.xcamera.analytics.event.TabChangeReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.core.loader.MappingDataLoader;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.mapping2.MappingUpdater;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.ui.activity.ActivityCamera3;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.fragment.MappingPopupWindow;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.widget.IconPagerAdapter;
import com.alterel.xcamera.ui.widget.StatefulFragmentPagerAdapter;
import com.alterel.xcamera.ui.widget.TabPageIndicator;
import com.alterel.xcamera.ui.widget.bubbleSeekBar.BubbleSeekBar;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.DeviceUtil;
import com.alterel.xcamera.util2.FileUtils;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.NetworkUtils;
import com.alterel.xcamera.util2.ThreadPools;
import com.alterel.xcamera.util2.ToastUtils;
import com.xsj.crasheye.Crasheye;

import jp.co.cyberagent.app.context.AppContextHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MappingFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, MappingPopupWindow.Callback, MappingData, BubbleSeekBar.OnProgressChangedListener
{
    /**
     * Message codes for MappingHandler; each must stay distinct because handleMessage switches on
     * them and removeMessages clears the seek-bar save message by its code alone.
     */
    private static final int MSG_MAPPING_DOWNLOAD_COMPLETED = 5;
    private static final int MSG_MAPPING_REDOWNLOAD = 6;
    private static final int MSG_MAPPING_LOAD_DATA = 7;
    private static final int MSG_MAPPING_DOWNLOAD_STATUS_CHANGED = 8;
    private static final int MSG_SEEKBAR_TRACK_CHANGED_DELAY = 16;
    private static final int MSG_CLEAR_CACHE = 9;

    private View container;
    private ViewPager viewPager;
    private TabPageIndicator indicator;
    private EditText editText;
    private BubbleSeekBar seekBar;
    private View icon;
    private List<StickerGroup> groups;
    private MappingPagerAdapter pagerAdapter;
    private LinearLayout tipsContainer;
    private View smallFaceContainer;
    private AlphaAnimation blinkAnimation;
    private MappingCallback view;
    /**
     * Last seek-bar position accepted by onGroupProgress, exposed through getSelectedIndex.
     */
    private int selectedIndex = 0;
    private Sticker mappingSticker;
    private String currentName = "";
    /**
     * Item the user last asked for, which may still be downloading; getCurrentItem hands this, not
     * currentItem, to the child pages, and onDownloadResult applies a finished download only if it
     * still equals this.
     */
    private StickerInfo pendingItem = StickerInfo.NO_STICKER_ITEM;
    private boolean enabled = true;
    private ArrayList<StickerInfo> items = new ArrayList<StickerInfo>();
    /**
     * Breadcrumb trail of selections, trimmed in notifyViewSelected and attached to crash reports.
     */
    private StringBuilder debugLog = new StringBuilder();
    /**
     * Scale reached at the top of the seek bar; configureSeekBar replaces it for each sticker.
     */
    private float scale = 1.5f;
    /**
     * Holds the face type of the last configured sticker, or 1 for local stickers; it is sent as
     * the first argument of DeviceUtil.saveScale and decides whether configureSeekBar keeps the
     * current seek-bar progress.
     */
    private int lastProgress = -1;
    /**
     * Scale used when the seek bar rests on its static section mark.
     */
    private float defaultScale = 0.8f;
    /**
     * lastPos and lastMax filter repeated progress callbacks; each selection change resets lastPos
     * to -1 so the next callback always applies its scale.
     */
    int lastPos = -1;
    float lastMax = 0;
    private MappingPopupWindow popupWindow;
    /**
     * Number of repeat taps on the same code-five item, compared with the sticker's level count;
     * also returned by getTryCount and getDisplayMode.
     */
    int tryCount = 0;
    MappingActionListener listener;
    /**
     * Item whose sticker is applied; the NO_STICKER_ITEM sentinel when nothing is applied, so code
     * can call getName on it without a null check.
     */
    private StickerInfo currentItem = StickerInfo.NO_STICKER_ITEM;
    /**
     * Text the user entered; empty means getDisplayText falls back to the sticker's own default
     * text.
     */
    private String text = "";
    private MappingReceiver receiver;
    /**
     * Child pages built by initGroupViews; setGroupEnabled refreshes each of them.
     */
    private List<MappingFragment2> groupList = new ArrayList<MappingFragment2>();
    private Integer lastGroupIndex;//最后被选中的group
    int currentGroupPos = 0;
    /**
     * Created with the fragment, so it is bound to the looper of the constructing thread;
     * loadMappingData and MappingReceiver rely on it to bring results back to that thread.
     */
    MappingHandler handler = new MappingHandler(this);

    /**
     * Static and holding the handler only weakly, so the activity-level registration does not keep
     * the handler reachable; every broadcast is turned into a handler message and never touches
     * views directly.
     */
    static class MappingReceiver extends BroadcastReceiver {

        WeakReference<MappingHandler> handlerRef;
        MappingReceiver(MappingHandler handler) {
            handlerRef = new WeakReference<MappingHandler>(handler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // After the handler has been collected the broadcast is dropped silently.
            if (handlerRef == null || handlerRef.get() == null) {
                return;
            }
            MappingHandler handler = handlerRef.get();
            String action = intent.getAction();
            Logger.log("action = " + action);
            // Download results carry the item, a status (defaulting to 2) and an error code
            // (defaulting to 0), passed on as obj, arg1 and arg2 for onDownloadResult.
            if (action.equals("com.alterel.mastercamera.service.downloadfinish")) {
                StickerInfo item = intent.getParcelableExtra("key_param_request_item");
                if (item != null) {
                    int status = intent.getIntExtra("code", 2);
                    int errorCode = intent.getIntExtra("error_code", 0);
                    handler.obtainMessage(MSG_MAPPING_DOWNLOAD_COMPLETED, status, errorCode, item)
                            .sendToTarget();
                }
            } else if (action.equals("com.alterel.mastercamera.mapping.upgrade.finish")) {
                handler.sendEmptyMessage(MSG_MAPPING_REDOWNLOAD);
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                handler.sendEmptyMessage(MSG_MAPPING_DOWNLOAD_STATUS_CHANGED);
            }
        }
    }

    /**
     * Dispatches every background and broadcast event on its looper; the fragment is held weakly,
     * so delayed messages still queued after the fragment is gone are discarded.
     */
    static class MappingHandler extends Handler {

        WeakReference<MappingFragment> activityRef;
        MappingHandler(MappingFragment fragment) {
            activityRef = new WeakReference<MappingFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MappingFragment fragment = activityRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_MAPPING_DOWNLOAD_COMPLETED:
                        fragment.onDownloadResult((StickerInfo) msg.obj, msg.arg1, msg.arg2);
                        break;
                    case MSG_MAPPING_REDOWNLOAD:
                        fragment.loadMappingData();
                        break;
                    case MSG_MAPPING_LOAD_DATA:
                        // A null or empty group list starts another background load instead of
                        // building tabs.
                        List<StickerGroup> groups = (List<StickerGroup>)msg.obj;

                        if (groups != null && groups.size() != 0) {
                            fragment.initGroupViews(groups);
                        } else {
                            fragment.loadMappingData();
                        }
                        break;
                    case MSG_MAPPING_DOWNLOAD_STATUS_CHANGED:
                        fragment.refreshEnabled();
                        break;
                    case MSG_CLEAR_CACHE:
                        BitmapCache.getInstance().clear();
                        break;
                    case MSG_SEEKBAR_TRACK_CHANGED_DELAY:
                        // arg2 carries the scale multiplied by 1000, so 800 is saved as 0.8.
                        DeviceUtil.saveScale(msg.arg1, (float)msg.arg2 * 0.001f);
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the pager adapter starts with no groups and loadMappingData
        // fills it later.
        View view = inflater.inflate(R.layout.layout_mapping, null);
        viewPager = (ViewPager) view.findViewById(R.id.mapping_vp);
        this.container = view.findViewById(R.id.layout_mapping);
        indicator = (TabPageIndicator) view.findViewById(R.id.mapping_pid);
        seekBar = (BubbleSeekBar) view.findViewById(R.id.mainpage_mapping_seekbar);
        pagerAdapter = new MappingPagerAdapter(getFragmentManager(), null);
        icon = view.findViewById(R.id.mainpage_mapping_icon);
        editText = (EditText) view.findViewById(R.id.mainpage_mapping_edit);
        // Removing the key listener and focus makes the field act as a button: a tap goes to
        // onClick, which opens input through showInputText.
        editText.setKeyListener(null);
        editText.setFocusable(false);

        smallFaceContainer = view.findViewById(R.id.mappping_smallface_container);
        tipsContainer = (LinearLayout) view.findViewById(R.id.mapping_tips_container);
        view.findViewById(R.id.mapping_tips_try_tv).setOnClickListener(this);
        view.findViewById(R.id.mapping_tips_try_btn).setOnClickListener(this);
        view.findViewById(R.id.mapping_tips_close).setOnClickListener(this);
        view.findViewById(R.id.mapping_no_select).setOnClickListener(this);

        editText.setOnClickListener(this);
        icon.setOnClickListener(this);
        smallFaceContainer.setOnClickListener(this);
        seekBar.setOnProgressChangedListener(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Network state at creation; isEditMode reports this flag and refreshEnabled updates it on
        // connectivity broadcasts.
        enabled = NetworkUtils.isConnected(AppContextHolder.context);

        loadMappingData();

        // The update check is deferred by one second through the same handler, so it runs on the
        // handler's thread after view creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MappingUpdater.startUpdateIfDue();
            }
        }, 1000L);

        // registerReceiver2 first drops any earlier receiver, so recreating the view does not
        // register twice.
        registerReceiver2();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no stickers are stored on disk and the current item has no loadable sticker, the
        // sentinel is pushed through removeItem, the same path as the no-selection button.
        if (shouldShowTips()) {
            removeItem(StickerInfo.NO_STICKER_ITEM);
        }
    }

    private boolean shouldShowTips() {
        return DeviceUtil.getMappingSize() == 0.0 && !MaterialUtil.isDynamicMaterial(currentItem) && ConfigUtils.loadSticker(currentItem) == null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mappping_smallface_container:
                // Tapping the small-face area asks the view to clear its selection only while the
                // icon is hidden.
                if (icon.getVisibility() != View.VISIBLE) {
                    //小图标还没有显示的话，可以点击恢复原状隐藏掉表情，否则什么也不做
                    showSmallFace();
                }
                break;
            case R.id.mainpage_mapping_icon:
                // For text stickers the icon toggles between the long layout (seek bar plus narrow
                // field) and the short layout (field only), returning before the plain seek-bar
                // toggle below.
                if (hasMappingData()) {
                    //输入框控制(输入框显示顺序:默认-->短-->长)
                    if (seekBar.getVisibility() != View.VISIBLE) {
                        showLongTipsLayout();
                        setPanelVisible(true, false);
                    } else {
                        showShortTipsLayout();
                    }
                    return;
                }

                //其他模板(seekbar1 --> seekbar2)
                if (seekBar.getVisibility() != View.VISIBLE) {
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.showBubble();//dummy tap to show pop
                } else {
                    seekBar.setVisibility(View.GONE);
                }

                // The edit panel follows the seek bar: open when the bar is visible, closed when
                // it is gone.
                boolean show = seekBar.getVisibility() == View.VISIBLE;
                setPanelVisible(show, false);
                break;
            case R.id.mainpage_mapping_edit:
                String input = String.valueOf(editText.getText());
                // An empty field falls back to the sticker's default text before the input dialog
                // is requested.
                input = (TextUtils.isEmpty(input) && resolveMappingInfo().getProperty() != null) ? resolveMappingInfo().getProperty().getText() : input;
                showInputText(input);
                StickerOperationReport.reportDeleteSticker(currentItem.getName());
                break;
            case R.id.mapping_tips_try_tv:
            case R.id.mapping_tips_try_btn:
                // Both try controls replay the current item and sticker through the listener's
                // long-press callback.
                notifyItemChanged(currentItem, mappingSticker);
                new StickerGuideReport().reportGuideAction((byte) 2);
                break;

            case R.id.mapping_tips_close:
                hideTips();
                new StickerGuideReport().reportGuideAction((byte) 3);
                boolean s = seekBar.getVisibility() == View.VISIBLE;
                setPanelVisible(s, false);
                break;

            case R.id.mapping_no_select:
                // pendingItem is cleared first so that a download still in flight for the old
                // choice is not applied when its result arrives in onDownloadResult.
                pendingItem = StickerInfo.NO_STICKER_ITEM;
                removeItem(StickerInfo.NO_STICKER_ITEM);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the small-face area with the guide tips and counts the showing; shouldShowFirstTip
     * stops offering tips once the count reaches 3.
     */
    private void showTips() {
        smallFaceContainer.setVisibility(View.GONE);
        tipsContainer.setVisibility(View.VISIBLE);
        DeviceUtil.setTipsShowCount(DeviceUtil.getTipsShowCount() + 1);
        setPanelVisible(false, false);
        new StickerGuideReport().reportGuideAction((byte) 1);
    }

    private void hideTips() {
        // Acts only while tips are visible, so applyItem can call it on every selection without
        // reopening the panel.
        if (tipsContainer.getVisibility() == View.VISIBLE) {
            tipsContainer.setVisibility(View.GONE);
            smallFaceContainer.setVisibility(View.VISIBLE);
            setPanelVisible(true, true);
        }
    }

    public void resetPanels() {
        setGroupEnabled(true);
    }

    public void setListener(MappingActionListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards to the listener's long-press callback; used by the try buttons to replay an item.
     */
    private void notifyItemChanged(StickerInfo item, Sticker sticker) {
        if (listener != null) {
            listener.onItemLongPress(item, sticker);
        }
    }

    /**
     * Forwards to the listener's tap callback; the flag is true only when applyItem decides the
     * first-use guide should run.
     */
    private void notifyItemLoaded(StickerInfo item, Sticker sticker, boolean t) {
        if (listener != null) {
            listener.onItemTapped(item, sticker, t);
        }
    }

    /**
     * Tells the view which item is active and the current try level, 0 for a fresh selection.
     */
    private void notifyPosition(StickerInfo item, int callbackIndex) {
        if (view != null) {
            view.onItemStatusChanged(item, callbackIndex);
        }
    }

    /**
     * Logs a breadcrumb and previews the item; a null or dynamic item is logged as unselected.
     */
    private void notifyViewSelected(StickerInfo item, Sticker sticker) {
        if (view != null) {

            if (item != null && !MaterialUtil.isDynamicMaterial(item)) {
                debugLog.append("【selected】: ")
                        .append(item.getName()).append(";");
            } else {
                debugLog.append("【unSelected】;");
            }

            // Once the trail passes 100 characters, everything before the character just ahead of
            // the last entry marker is deleted, leaving roughly the newest entry.
            if (debugLog.length() > 100) {
                int index = debugLog.toString().lastIndexOf("【");
                debugLog.delete(0, index - 1);
            }
            Crasheye.addExtraData("MappingSticker", debugLog.toString());

            view.onItemPreview(item, sticker);
        }
    }

    private void setScaleView(float scale) {
        if (view != null) {
            view.setGridScale(scale);
        }
    }

    /**
     * First argument opens or closes the view's edit mode; the second asks it to do so with a
     * delay.
     */
    private void setPanelVisible(boolean selected, boolean delay) {
        if (view != null) {
            view.setEditMode(selected, delay);
        }
    }


    private void showSmallFace() {
        if (view != null) {
            view.clearSelection();
        }
    }

    /**
     * Sends the current text together with the sticker's default text, maximum length and maximum
     * line count; does nothing without a loaded sticker or a text property.
     */
    private void showInputText(String text) {
        if (mappingSticker != null && resolveMappingInfo() != null) {
            Element.TextProperty property = resolveMappingInfo().getProperty();
            if (view != null && property != null) {
                view.reportMapping(text, property.getText(), property.getMaxLength(), property.getMaxLine());
            }
        }
    }

    private void showText(String text) {
        if (view != null) {
            view.onGroupLoaded(text);
        }
    }

    /**
     * Returns the applied item, while getCurrentItem returns the pending one.
     */
    public StickerInfo getCurrentItem2() {
        return currentItem;
    }



    /**
     * Syncs the icon and seek bar to one visibility; the bubble is hidden whenever they are
     * hidden.
     */
    private void setViewVisibility(int visibility) {
        if (icon.getVisibility() != visibility) {
            icon.setVisibility(visibility);
        }

        if (View.GONE == visibility || View.INVISIBLE == visibility) {
            seekBar.hideBubble();
        }

        if (seekBar.getVisibility() != visibility) {
            // With the platform values VISIBLE 0, INVISIBLE 4 and GONE 8, going from GONE to
            // VISIBLE gives 8 & 0 = 0, which is not INVISIBLE, so the panel is opened to match.
            boolean hidden = ((seekBar.getVisibility() & visibility) != View.INVISIBLE);
            seekBar.setVisibility(visibility);
            if (hidden) {
                setPanelVisible(visibility == View.VISIBLE, false);
            }
        }
    }


    private void onGroupProgress(int position, float positionOffset) {
        // Work is skipped when neither the position nor the bar's maximum has changed since the
        // last call.
        if (lastPos != position|| lastMax != seekBar.getMax()) {

            StickerPageClickReport.value = (byte)position;

            selectedIndex = position;
            lastPos = position;
            lastMax = seekBar.getMax();

            float s;
            // At the static section mark the sticker's default scale is used; elsewhere the
            // position is scaled linearly up to the maximum scale.
            if (seekBar.getStaticSectionPos() == position) {
                s = defaultScale;
            } else {
                s = position / seekBar.getMax() * scale;
            }

            setScaleView(s);
            if (handler != null) {
                // Any pending save is dropped, so only the last value within 100 ms is written;
                // for example a scale of 0.8 is queued as 800 and written by the handler.
                handler.removeMessages(MSG_SEEKBAR_TRACK_CHANGED_DELAY);
                Message msg = handler.obtainMessage(MSG_SEEKBAR_TRACK_CHANGED_DELAY, lastProgress, (int) (s * 1000));
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    @Override
    public void onProgressChanged(int position, float positionOffset) {
        onGroupProgress(position, positionOffset);
    }

    /**
     * seekbar1
     */
    @Override
    public void onProgressReleased(int position, float positionOffset) {
        // Same as a progress change, and on release the panel is reopened with a delay if the bar
        // is still visible.
        onGroupProgress(position, positionOffset);
        setPanelVisible(seekBar.getVisibility() == View.VISIBLE, true);
    }

    @Override
    public void onProgressFinished(int position, float positionOffset) {
    }

    /**
     * Hides the tips and the seek-bar bubble; the bar's own visibility is left unchanged.
     */
    public void hideTipsAndSeekBar() {
        hideTips();
        if (seekBar != null) {
            seekBar.hideBubble();
        }
    }

    public int getSeekBarVisibility() {
        // Reports GONE before the view has been created.
        return seekBar == null ? View.GONE : seekBar.getVisibility();
    }

    public boolean hasMappingData() {
        return resolveMappingInfo() != null;
    }

    /**
     * Prefers the sticker's own text element, then its trigger's; null when no sticker is loaded
     * or neither has text, which is what hasMappingData tests.
     */
    private Element resolveMappingInfo() {
        Element info = null;
        if (mappingSticker != null) {
            if (mappingSticker.getText() != null) {
                info = mappingSticker.getText();
            } else if (mappingSticker.getTrigger() != null && mappingSticker.getTrigger().getText() != null) {
                info = mappingSticker.getTrigger().getText();
            }
        }
        return info;
    }

    /**
     * Stores the text and shows it, or the default text when empty; in small-face mode the field
     * also shows the raw text and stops blinking.
     */
    public void setMappingText(String text, boolean isSmallFace) {
        this.text = text;
        showText(getDisplayText());
        if (isSmallFace) {
            editText.setText(text);
            stopBlink();
        }
    }

    @Override
    public int getTryCount() {
        return tryCount;
    }

    /**
     * Tap handler for child pages: static items open the popup, dynamic items clear the selection,
     * a new item is applied, and a repeat tap either cycles a code-five item's levels or clears
     * it.
     */
    @Override
    public void removeItem(StickerInfo item) {
        if (MaterialUtil.isStaticMaterial(item)) {
            showPopup();
        } else {
            StickerPageClickReport.switchOn =true;
            if (MaterialUtil.isDynamicMaterial(item)) {
                clearSelection();
                StickerPageClickReport.value = 101;//cancel
            } else if (item.equals(currentItem)) {
                // Code-five stickers cycle through levels: with countLevels 3, the second tap
                // sends level 1, the third level 2, and the fourth reaches 3 and clears the
                // selection.
                if (MaterialUtil.isCodeFive(item) && mappingSticker != null) {
                    tryCount++;
                    int maxTryCount = mappingSticker.countLevels();
                    if (tryCount >= maxTryCount) {
                        clearSelection();
                        StickerPageClickReport.value = 101;//cancel
                    } else {
                        setGroupEnabled(false);
                        StickerPageClickReport.switchOn = false;
                        notifyPosition(item, tryCount);
                    }
                } else {
                    clearSelection();
                    StickerPageClickReport.value = 101;//cancel
                }
            } else {
                applyItem(item);

                //上报
                if (item.getStatus() != null && 2 != item.getStatus().intValue()) {
                    DynamicStickerClickReport.defaultStickerId = currentItem.getName();
                    DynamicStickerClickReport.toMap();
                }

            }

            // Runs after every non-static branch, so after a clear the recorded name is the
            // sentinel's.
            StickerPageClickReport.stickerName =currentItem.getName();
            currentName = currentItem.getName();

        }
    }

    /**
     * Parallel to removeItem with the same branches, but clearing here only resets state and the
     * preview without hiding the panel widgets, notifying the listener or resetting pendingItem;
     * on success it sets the scale from the sticker instead of configuring the input and seek bar.
     * A null item is ignored.
     */
    public void onItemSelected(StickerInfo item) {
        if (item != null) {
            if (MaterialUtil.isStaticMaterial(item)) {
                showPopup();
            } else {
                StickerPageClickReport.switchOn =true;

                if (MaterialUtil.isDynamicMaterial(item)) {
                    setGroupEnabled(false);
                    notifyViewSelected(StickerInfo.NO_STICKER_ITEM, null);
                    currentItem = StickerInfo.NO_STICKER_ITEM;
                    mappingSticker = null;
                    //重置辅助变量
                    lastPos = -1;

                    StickerPageClickReport.value =101;//cancel
                } else if (item.equals(currentItem)) {
                    if (MaterialUtil.isCodeFive(item) && mappingSticker != null) {
                        tryCount++;
                        int maxTryCount = mappingSticker.countLevels();
                        if (tryCount >= maxTryCount) {
                            setGroupEnabled(false);
                            notifyViewSelected(StickerInfo.NO_STICKER_ITEM, null);
                            currentItem = StickerInfo.NO_STICKER_ITEM;
                            mappingSticker = null;
                            //重置辅助变量
                            lastPos = -1;

                            //上报
                            StickerPageClickReport.value =101;//cancel
                        } else {
                            setGroupEnabled(false);
                            StickerPageClickReport.switchOn = false;
                            notifyPosition(item, tryCount);
                        }
                    } else {
                        setGroupEnabled(false);
                        notifyViewSelected(StickerInfo.NO_STICKER_ITEM, null);
                        currentItem = StickerInfo.NO_STICKER_ITEM;
                        mappingSticker = null;
                        //重置辅助变量
                        lastPos = -1;

                        //上报
                        StickerPageClickReport.value =101;//cancel
                    }
                } else {
                    currentItem = item;
                    pendingItem = item;
                    setGroupEnabled(false);
                    tryCount = 0;
                    notifyPosition(item, tryCount);
                    //重置辅助变量
                    lastPos = -1;

                    // The sticker is loaded only after currentItem and pendingItem have been
                    // switched, so the failure path below must undo the selection itself.
                    Sticker sticker = mappingSticker = ConfigUtils.loadSticker(item);

                    if (mappingSticker == null) {
                        // A status of 1 becomes 2 and is stored, and the last update time is
                        // zeroed; refreshEnabled restarts the updater whenever it finds that time
                        // at 0.
                        if (item != null && 1 == item.getStatus().intValue()) {
                            item.setStatus(2);
                            DbManager.getInstance().updateItem(item);
                            ConfigStore.setMappingLastUpdateTime(0L);
                        }

                        ToastUtils.showToast(getActivity().getApplicationContext(), "数据加载错误. 将重新更新数据.");
                        MappingUpdater.startUpdateIfDue();

                        setGroupEnabled(false);
                        notifyViewSelected(StickerInfo.NO_STICKER_ITEM, null);
                        currentItem = StickerInfo.NO_STICKER_ITEM;
                        mappingSticker = null;
                        //重置辅助变量
                        lastPos = -1;
                        return;
                    }

                    text = "";
                    notifyViewSelected(item, sticker);

                    // The sticker is loaded a second time to read its best scale as the initial
                    // grid scale.
                    setScaleView(ConfigUtils.loadSticker(item).getBest());//initial scale

                    if (hasMappingData() && resolveMappingInfo().getProperty() != null) {
                        showText(resolveMappingInfo().getProperty().getText());
                    }

                }

                StickerPageClickReport.stickerName =currentItem.getName();
                currentName = currentItem.getName();

            }
        }
    }



    /**
     * Applies a newly chosen item: switches state, loads its sticker, then configures the input,
     * seek bar, tips and guide; state is set first so notifyPosition reports the new item with try
     * level 0.
     */
    private void applyItem(StickerInfo item) {
        currentItem = item;
        pendingItem = item;
        setGroupEnabled(false);
        tryCount = 0;
        notifyPosition(item, tryCount);
        //重置辅助变量
        lastPos = -1;

        Sticker sticker = ConfigUtils.loadSticker(item);
        mappingSticker = sticker;

        // On a load failure the item is flagged for re-download as in onItemSelected, then
        // clearSelection also resets pendingItem.
        if (mappingSticker == null) {
            if (item != null && 1 == item.getStatus().intValue()) {
                item.setStatus(2);
                DbManager.getInstance().updateItem(item);
                ConfigStore.setMappingLastUpdateTime(0L);
            }

            ToastUtils.showToast(getActivity().getApplicationContext(), "数据加载错误. 将重新更新数据.");
            MappingUpdater.startUpdateIfDue();

            clearSelection();
        } else {
            text = "";
            notifyViewSelected(item, sticker);

            // Code-four items get neither the text field nor the seek bar; all others get the
            // input and a seek bar configured for this sticker.
            if (MaterialUtil.isCodeFour(item)) {
                hideInputForItem();
                setViewVisibility(View.GONE);
            } else {
                showInputForItem();
                configureSeekBar(item, sticker);
            }

            if (shouldShowFirstTip(item)) {
                showTips();
            } else {
                hideTips();
            }

            // The guide flag is true only while the guide has not been shown yet and the item's
            // guide setting is 2.
            if (!DeviceUtil.isGuideShown() && item.getShowGuide() != null && item.getShowGuide().intValue() == 2) {
                notifyItemLoaded(currentItem, mappingSticker, true);
            } else {
                notifyItemLoaded(currentItem, mappingSticker, false);
            }

            // For text stickers the default text is shown and an add-sticker event is reported.
            if (hasMappingData() && resolveMappingInfo().getProperty() != null) {
                showText(resolveMappingInfo().getProperty().getText());
                StickerOperationReport.reportAddSticker(currentItem.getName());
            }
        }
    }
    /**
     * Tips show only when they are enabled, have been shown fewer than 3 times, the item's guide
     * setting is 1 and the host is ActivityCamera3.
     */
    private boolean shouldShowFirstTip(StickerInfo item) {
        return !DeviceUtil.isTipsDisabled() && DeviceUtil.getTipsShowCount() < 3 && item.getShowGuide() != null && item.getShowGuide().intValue() == 1 && getActivity() != null && getActivity() instanceof ActivityCamera3;
    }

    /**
     * The animation is built once and reused: alpha fades between 0.5 and 0.3 over 1500 ms,
     * reversing forever; reset restarts it from the beginning.
     */
    private void startBlink() {
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1 / 2.0f, 0.3f);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setInterpolator(new LinearInterpolator());//添加差值器
            blinkAnimation.setDuration(1500);
        }
        blinkAnimation.reset();
        editText.setAlpha(1);
        editText.startAnimation(blinkAnimation);
    }

    /**
     * Text stickers get the icon and the short layout with an empty field limited to the
     * property's line count, or to 1 line without a property, then the field blinks to invite
     * input; other stickers get the icon and seek bar with the field hidden and the stored text
     * cleared.
     */
    private void showInputForItem() {
        if (hasMappingData()) {
            if (icon.getVisibility() != View.VISIBLE) {
                icon.setVisibility(View.VISIBLE);
            }

            //现在其他滑动框可能显示
            seekBar.hideBubble();
            // With GONE being 8, the mask yields 0 or 8, compared against INVISIBLE 4 to decide
            // whether to close the panel.
            boolean hidden = ((seekBar.getVisibility() & View.GONE) != View.INVISIBLE);

            //这个默认显示短
            showShortTipsLayout();
            if (hidden) {
                setPanelVisible(false, false);
            }

            Element info = resolveMappingInfo();
            Element.TextProperty tp = info.getProperty();
            if (tp != null) {
                editText.setText("");
                editText.setMaxLines(tp.getMaxLine());
            } else {
                editText.setText("");
                editText.setMaxLines(1);
            }

            startBlink();
        } else {
            setViewVisibility(View.VISIBLE);
            hideInputForItem();
            text = "";
        }
    }

    /**
     * Returns empty without text support, otherwise the user's text or, when that is empty, the
     * sticker's default text.
     */
    private String getDisplayText() {
        if (!hasMappingData()) {
            return "";
        }
        return (TextUtils.isEmpty(text) && mappingSticker != null && resolveMappingInfo() != null && resolveMappingInfo().getProperty() != null) ? resolveMappingInfo().getProperty().getText() : text;
    }

    /**
     * Narrows the field to 95 dp at the bottom right and places the seek bar between the icon and
     * the field, both visible.
     */
    private void showLongTipsLayout() {
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DensityUtil2.dp2px(95.0f),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp2.rightMargin = DensityUtil2.dp2px(20.0f);
        lp2.leftMargin = DensityUtil2.dp2px(24.0f);
        editText.setLayoutParams(lp2);


        RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpSeek.addRule(RelativeLayout.RIGHT_OF, R.id.mainpage_mapping_icon);
        lpSeek.addRule(RelativeLayout.LEFT_OF, R.id.mainpage_mapping_edit);
        lpSeek.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lpSeek.rightMargin = 0;
        lpSeek.leftMargin = 0;
        seekBar.setLayoutParams(lpSeek);
        seekBar.setVisibility(View.VISIBLE);

        editText.setVisibility(View.VISIBLE);
        editText.setHint(R.string.mainpage_mapping_input_short_tips);
    }

    /**
     * Hides the seek bar and lets the field span from the icon to 20 dp from the right edge.
     */
    private void showShortTipsLayout() {
        seekBar.setVisibility(View.GONE);
        seekBar.hideBubble();

        editText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lpEdit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpEdit.addRule(RelativeLayout.RIGHT_OF, R.id.mainpage_mapping_icon);
        lpEdit.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lpEdit.addRule(RelativeLayout.ALIGN_TOP, R.id.item_mapping_icon);
        lpEdit.rightMargin = DensityUtil2.dp2px(20.0f);
        editText.setLayoutParams(lpEdit);
        editText.setHint(R.string.mainpage_mapping_input_long_tips);
    }

    /**
     * With no field, the seek bar spans from the icon to 60 dp from the right edge.
     */
    private void hideInputForItem() {
        stopBlink();
        editText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.mainpage_mapping_icon);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.rightMargin = DensityUtil2.dp2px(60.0f);
        lp.topMargin = DensityUtil2.dp2px(6.0f);
        lp.bottomMargin = DensityUtil2.dp2px(6.0f);
        seekBar.setLayoutParams(lp);
    }

    private void stopBlink() {
        editText.clearAnimation();
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
        // The field rests at half opacity when not blinking; startBlink raises it back to full
        // opacity first.
        editText.setAlpha(1 / 2.0f);
    }

    /**
     * The listener is told about the old item and sticker before the fields are reset, so it
     * learns what was removed; the view then previews the sentinel.
     */
    private void clearSelection() {
        setViewVisibility(View.GONE);
        stopBlink();
        editText.setVisibility(View.GONE);
        setGroupEnabled(false);
        tipsContainer.setVisibility(View.GONE);
        notifyItemLoaded(currentItem, mappingSticker, false);
        notifyViewSelected(StickerInfo.NO_STICKER_ITEM, null);
        currentItem = StickerInfo.NO_STICKER_ITEM;
        mappingSticker = null;
        //重置辅助变量
        lastPos = -1;

        pendingItem = StickerInfo.NO_STICKER_ITEM;
    }
    /**
     * Configures the 0–100 seek bar for a sticker: the section mark sits at the default scale and
     * the thumb at the initial or kept progress.
     */
    private void configureSeekBar(StickerInfo item, Sticker sticker) {
        if (MaterialUtil.isDynamicMaterial(item) || sticker == null) {
            return;
        }


        int progress = 50;
        int default2  = progress;


        boolean localsticker=false;
        // A sticker with a face and face type 0 is treated as local: maximum scale 1, default 0.5,
        // key 1, and the thumb and mark at 50.
        if(sticker.getFace() !=null && sticker.getFacetype() ==0){
            localsticker=true;
        }
        if (localsticker) {

            scale = 1;//最大值
            lastProgress= 1;
            defaultScale = 0.5f;//初始值

        } else{

            // Otherwise x is the maximum scale, y the default and z the initial scale; with x 1.5,
            // y 0.8 and z 1.2 the thumb goes to 80 and the mark to 53.
            Float3 params = ConfigUtils.getScaleParams(sticker);

            scale = params.x;//最大值

            defaultScale = params.y;//初始值

            progress = (int) (params.z / scale * 100);
            default2 = (int) (params.y / scale * 100);

            // For a sticker of the same face type as the last one, the current thumb position is
            // kept instead of the initial one.
            if (lastProgress != sticker.getFacetype()) {
                lastProgress = sticker.getFacetype();
            } else {
                progress = seekBar.getProgress();
            }

        }


        seekBar.getConfigBuilder()
                .trackColor(Color.argb(77, 255, 255, 255))
                .secondTrackColor(Color.WHITE)
                .showThumb(true)
                .showSectionMark(true)
                .min(0f)
                .max(100f)
                .progress((float) progress)
                .staticSectionPos(default2)
                .animDuration(1200L)
                .sectionCount(3)
                .touchToSeek(false)
                .thumbTextSize(18)
                .trackSize(2)
                .secondTrackSize(2)
                .bubbleTextSize(12)
                .bubbleTextColor(Color.WHITE)
                .bubbleColor(Color.argb(178, 255, 255, 255))
                .alwaysShowBubble(true)
                .build();
    }

    /**
     * Fills the group's items through the loader and returns the group's own list.
     */
    @Override
    public List<StickerInfo> getItemsOf(StickerGroup group) {
        MappingDataLoader.loadItems(group);
        return group.getItems();
    }

    @Override
    public void onItemDownloaded(StickerInfo item) {
        setGroupEnabled(false);
    }

    /**
     * Child pages treat the pending item as current, so a tapped item highlights before its
     * download finishes.
     */
    @Override
    public StickerInfo getCurrentItem() {
        return pendingItem;
    }

    /**
     * Choosing the pending item again deselects; any other item only becomes pending and is
     * applied later by onDownloadResult when its download completes.
     */
    @Override
    public void selectItem(StickerInfo item) {

        if (item.equals(pendingItem)) {
            removeItem(StickerInfo.NO_STICKER_ITEM);
        } else {
            pendingItem = item;
        }

        setGroupEnabled(false);
    }

    /**
     * Returns the network flag, not the panel state.
     */
    @Override
    public boolean isEditMode() {
        return enabled;
    }

    /**
     * Returns the same list object that onDownloadResult removes finished items from.
     */
    @Override
    public ArrayList<StickerInfo> getSelectedItems() {
        return items;
    }

    /**
     * The parameter shadows the field enabled, which is left unchanged; each child page is
     * refreshed with the passed value.
     */
    private void setGroupEnabled(boolean enabled) {
        if (groupList != null && !groupList.isEmpty()) {
            for (MappingFragment2 group : groupList) {
                if (group != null) {
                    group.refresh(enabled);
                }
            }
        }
    }

    /**
     * Created once and reused; dismissing it re-enables the child pages. It is anchored to this
     * fragment's root view.
     */
    private void showPopup() {
        if (popupWindow == null) {
            popupWindow = new MappingPopupWindow(AppContextHolder.context);
            popupWindow.setCallback(this);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setGroupEnabled(true);
                }
            });
        }

        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.showAt(getView());
    }

    /**
     * Marks each item as not downloaded and persists it, then deletes its files on a pool thread
     * and subtracts their size from the stored total; if the applied item was among them, the
     * selection is dropped.
     */
    @Override
    public void onDownloadList(ArrayList<StickerInfo> items1) {
        for (final StickerInfo item : items1) {
            item.setStatus(0);
            item.setDownloadTime(0L);//deleted
            DbManager.getInstance().updateItem(item);

            ThreadPools.getPool().execute(new Runnable() {
                @Override
                public void run() {
                    double size = FileUtils.getSize(new File(item.getLocalPath()));
                    FileUtils.delete(new File(item.getLocalPath()));

                    DeviceUtil.setMappingSize((float)(DeviceUtil.getMappingSize() - size));
                }
            });

        }

        if (items1.contains(currentItem)) {
            removeItem(StickerInfo.NO_STICKER_ITEM);
        }
    }


    public void setView(MappingCallback v) {
        this.view = v;
    }

    public void setBackgroundColor(int bltaTransBlack) {
        if (container != null) {
            container.setBackgroundColor(bltaTransBlack);
        }
    }

    /**
     * Clears a group's new mark on its tab and persists a group sort of 1.
     */
    private void updateGroupBadge(int position) {
        StickerGroup group = groups.get(position);
        if (ConfigUtils.hasNewMark(group)) {
            AlphaTextView tab = (AlphaTextView) indicator.getTabView(position);
            if (tab != null) {
                tab.hideNewMark();
            }
            group.setGroupSort(1);
            DbManager.getInstance().updateGroup(group);
        }
    }

    /**
     * Unregistering uses getActivity, so it needs the fragment still attached at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver2();
        popupWindow = null;
    }

    /**
     * Returns the loaded sticker, or null when nothing is applied.
     */
    public Sticker getMappingSlot() {
        return mappingSticker;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Reached through GroupChangeListener; records the visible group and refreshes the child
     * pages.
     */
    @Override
    public void onPageSelected(int position) {
        this.currentGroupPos = position;
        setGroupEnabled(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getGroupPosition() {
        return currentGroupPos;
    }

    @Override
    public int getDisplayMode() {
        return tryCount;
    }

    /**
     * Rebuilds the pager from a fresh group list; saved page state is cleared first so old state
     * is not restored into the new fragments.
     */
    private void initGroupViews(List<StickerGroup> groups) {
        this.groups = groups;
        pagerAdapter.clearSavedState();
        List<MappingFragment2> tmpList = new ArrayList<MappingFragment2>();
        int len = groups == null ? 0 : groups.size();
        Logger.log("initMappingView length = " + len);
        for (int index = 0; index < len; index++) {
            MappingFragment2 mappingGroupFragment = new MappingFragment2();
            mappingGroupFragment.setMappingListener(this);
            mappingGroupFragment.bind(groups.get(index), index);
            tmpList.add(mappingGroupFragment);
        }
        groupList.clear();
        groupList.addAll(tmpList);
        pagerAdapter.setGroups(tmpList);
        // The indicator is attached after the adapter has its groups so tab views exist for the
        // title loop below.
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new GroupChangeListener());

        for (int j = 0; j < len; j++) {
            AlphaTextView tab = (AlphaTextView) indicator.getTabView(j);
            if (tab != null) {
                tab.setText(groups.get(j).getTitle());
                if (ConfigUtils.hasNewMark(groups.get(j))) {
                    tab.showNewMark();
                } else {
                    tab.hideNewMark();

                }
            }
        }

        //读取上次选择的，否则默认选中第二个tab
        int lastIndex = lastGroupIndex == null ? 1 : lastGroupIndex;
        // Restores the last chosen tab, defaulting to index 1; an out-of-range index becomes 1
        // when there are at least 2 groups, else 0, so a single group with no saved index selects
        // 0.
        if (lastIndex >= len) {
            lastIndex = len > 1 ? 1 : 0;
        }
        currentGroupPos = lastIndex;
        indicator.setCurrentItem(currentGroupPos);
    }


    /**
     * Loads groups on a new thread and posts the result to the handler, which builds the tabs or
     * retries.
     */
    private void loadMappingData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 加载映射数据
                handler.obtainMessage(MSG_MAPPING_LOAD_DATA, MappingDataLoader.loadGroups(AppContextHolder.context)).sendToTarget();
            }
        }).start();
    }

    private void registerReceiver2( ) {
        unregisterReceiver2();
        receiver = new MappingReceiver(handler);
        IntentFilter filter = new IntentFilter("com.alterel.mastercamera.service.downloadfinish");
        filter.addAction("com.alterel.mastercamera.mapping.upgrade.finish");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on the activity, so getActivity must not be null here.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Connectivity updates the network flag; on reconnect the updater starts if the last update
     * time was zeroed by a failed sticker load.
     */
    private void refreshEnabled() {
        if (NetworkUtils.isConnected(AppContextHolder.context)) {
            enabled = true;
            if (0L == ConfigStore.getMappingLastUpdateTime()) {
                MappingUpdater.startUpdateIfDue();
            }
        } else {
            enabled = false;
        }
    }

    private void unregisterReceiver2() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Handles a download broadcast: drops the item from the list, stores the new status, and for
     * status 3 records the time and applies the item if the user is still waiting on it.
     */
    private void onDownloadResult(StickerInfo item, int status, int errorCode) {
        if (item != null) {
            items.remove(item);
            item.setStatus(status);
            if (status == 3) {
                item.setDownloadTime(System.currentTimeMillis());
                if (item.equals(pendingItem)) {
                    // The item cannot equal currentItem here, so removeItem takes its apply
                    // branch.
                    removeItem(item);//模拟动态点击，防止提前点击无效
                }
            }
            DbManager.getInstance().updateItem(item);
            setGroupEnabled(true);

            //埋点 下载成功/失败，失败的原因是什么
            StickerDownloadEvent event = new StickerDownloadEvent();
            // Status 3 is reported as a success; any other status is reported as a failure with
            // its error code, and error code 2 also shows a network toast.
            if (status == 3) {
                event.reportStickerDownload(item.getName() , (byte) 2 ,"" ,(byte)1 ,(byte)2);
            } else {
                if(errorCode ==2){
                    ToastUtils.showToast(AppContextHolder.context, getString(R.string.network_not_work));
                }
                String errCode = String.valueOf(errorCode);
                event.reportStickerDownload(item.getName(),(byte) 3 ,errCode ,(byte)1 ,(byte)2);
            }

        }
    }

    public int getSelectedIndex(){
        return selectedIndex;
    }

    public String getCurrentName(){
        return currentName;
    }

    /**
     * Serves the child group pages; groupFragments stays null until setGroups runs, and getCount
     * treats that as empty.
     */
    class MappingPagerAdapter extends StatefulFragmentPagerAdapter implements IconPagerAdapter {


        private List<MappingFragment2> groupFragments;

        public void setGroups(List<MappingFragment2> groups) {
            this.groupFragments = groups;
            notifyDataSetChanged();
        }
        public MappingPagerAdapter(FragmentManager fm, List<MappingFragment2> groups) {
            super(fm);
            this.groupFragments = groups;
        }

        @Override
        public int getCount() {
            return groupFragments == null ? 0 : groupFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return groupFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so every page is treated as gone after setGroups
            // and recreated.
            return -2;
        }

        @Override
        public int getPageIcon(int page) {
            return 0;
        }


    }

    /**
     * Installed on the indicator; reports tab changes, remembers the tab for initGroupViews,
     * forwards to the fragment and clears the group's new mark.
     */
    class GroupChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            //selected
            Logger.log("MappingGroupChangeListener -> onPageSelected:" + position);

            StickerGroup group = groups.get(position);
            String tabName = group.getName();

            //上报 tab名
            DynamicStickerClickReport.tabName = tabName;
            TabChangeReport.reportTabChange(tabName);

            // The click-report tab flags are set only once a tab has been selected before.
            if(lastGroupIndex !=null){
                StickerPageClickReport.switchOn1 = true;
                StickerPageClickReport.tabName =tabName;
            }


            lastGroupIndex = position;
            MappingFragment.this.onPageSelected(position);

            updateGroupBadge(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
