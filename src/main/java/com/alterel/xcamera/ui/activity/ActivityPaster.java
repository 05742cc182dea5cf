/*
 * Shows a scrollable page of sticker groups, loaded through StaticMappingConfig, above a row of
 * six category tabs, and returns the sticker the user picks. Tapping a tab scrolls to the title
 * view of its group. Scrolling works the other way: it re-highlights whichever tab's group view is
 * visible. When a touch is released, PasterHandler checks the scroll offset every millisecond
 * until it stops changing, then runs checkVisibleTab. currentTab is shared by switchTab, selectTab
 * and findTabView. Picking a sticker sets pasterType and stickerName, stores its ids as the
 * activity result and finishes; onDestroy reports those two fields to analytics.
 */
package com.alterel.xcamera.ui.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.StaticStickerClickEvent;
import com.alterel.xcamera.analytics.event.StaticStickerOperationEvent;
import com.alterel.xcamera.mapping3.StaticMappingConfig;
import com.alterel.xcamera.ui.model.PasterGroup;
import com.alterel.xcamera.ui.model.PasterItem;
import com.alterel.xcamera.ui.widget.PasterLinearlayout;
import com.alterel.xcamera.ui.widget.VerticalScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityPaster extends BaseCameraActivity implements View.OnClickListener {

    private PasterLinearlayout pasterLayout;
    private VerticalScrollView scrollView;
    private ImageView sparkleTab, haloTab, textTab, loveTab, shieldTab, foodTab;
    /**
     * Holds the activity only through a WeakReference, so delayed probe messages still queued do
     * not keep it reachable.
     */
    private PasterHandler handler = new PasterHandler(this);
    private View tagView;
    /**
     * Id of the highlighted tab, or -1 before any tab is chosen; switchTab skips un-highlighting
     * while it is -1.
     */
    private int currentTab = -1;
    /**
     * Reused buffer: filled with the scroll view's hit rect, then overwritten by each
     * getLocalVisibleRect probe in checkVisibleTab.
     */
    private Rect visibleRect = new Rect();
    /**
     * Reported in onDestroy: it stays 2 unless a sticker is clicked, which sets it to 1.
     */
    private byte pasterType = 2;
    private String category;
    private ArrayList<PasterGroup> pasterGroups;
    /**
     * Sent with pasterType in onDestroy; it keeps this default unless the user picks a sticker.
     */
    private String stickerName = "nostaticsticker";
    private boolean active = true;
    /**
     * Posted by ScrollListener so the visible-tab check runs as a later message on the main
     * looper, not inside the scroll callback.
     */
    private Runnable checkTabTask = new Runnable() {
        @Override
        public void run() {
            checkVisibleTab();
        }
    };
    /**
     * Close animations read from the theme in onCreate and applied in finish(); 0 when the theme
     * defines none.
     */
    protected int closeEnterAnimId, closeExitAnimId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this and the fullscreen flag
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paster);
        // loadGroups has to run first: loadPasterGroups reads the groups it builds, and initViews
        // iterates pasterGroups.
        StaticMappingConfig.getInstance().loadGroups(getApplicationContext());
        loadPasterGroups();

        initViews();

        // Two-step theme lookup: first the windowAnimationStyle resource, then the close
        // animations inside that style. Each TypedArray is recycled once read.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();

        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        // Indices 0 and 1 follow the order of the attribute array above, so reordering that array
        // swaps the enter and exit animations.
        closeEnterAnimId = activityStyle.getResourceId(0, 0);
        closeExitAnimId = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
    }

    @Override
    public void onAttachedToWindow () {
        // Scrolls to the title of the "遮挡物" group, which matches the tab highlighted in initViews.
        super.onAttachedToWindow();
        scrollToTag("遮挡物");
    }

    private void loadPasterGroups() {
        pasterGroups = StaticMappingConfig.getInstance().getGroups();
    }

    private void initViews() {
        // Finds the sticker layout, the scroll view and all six tab images. findTabView and
        // selectTab rely on these fields being set.
        pasterLayout = (PasterLinearlayout) findViewById(R.id.pasterpage_item_layout);
        scrollView = (VerticalScrollView) findViewById(R.id.pasterpage_scroll);
        sparkleTab = (ImageView) findViewById(R.id.pasterpage_liangjingjing);
        haloTab = (ImageView) findViewById(R.id.pasterpage_hongyun);
        textTab = (ImageView) findViewById(R.id.pasterpage_wenzi);
        loveTab = (ImageView) findViewById(R.id.pasterpage_aixin);
        shieldTab = (ImageView) findViewById(R.id.pasterpage_zhedangwu);
        foodTab = (ImageView) findViewById(R.id.pasterpage_shiwu);
        // currentTab is still -1 here, so switchTab only highlights this tab.
        switchTab(R.id.pasterpage_zhedangwu);

        pasterLayout.setCallback(new PasterLinearlayout.PasterClickCallback() {
            @Override
            public void onClick(int groupIndex, int pasterIndex) {
                // pasterType 1 and stickerName are reported by onDestroy, which runs after the
                // finish() below.
                pasterType = 1;
                // groupIndex picks the group in pasterGroups and pasterIndex the item within that
                // group's list.
                PasterItem paster = pasterGroups.get(groupIndex).items.get(pasterIndex);
                stickerName = paster.name;
                Intent intent = new Intent();
                intent.putExtra("groupId", paster.groupId);
                intent.putExtra("id", paster.index);
                intent.putExtra("name", paster.name);
                // The caller reads groupId, id and name from this result intent.
                setResult(RESULT_OK, intent);
                new StaticStickerOperationEvent().reportStaticStickerOperation(2);
                finish();
            }
        });

        // Adds the groups in list order. scrollToTag and checkVisibleTab later look up views by
        // tag inside this layout.
        for (PasterGroup group : pasterGroups) {
            pasterLayout.showGroup(group);
        }

        // Both listeners are needed: scroll changes trigger an immediate tab check, and the touch
        // release starts the idle polling in PasterHandler.
        scrollView.setScrollViewListener(new ScrollListener());
        scrollView.setOnTouchListener(new TouchListener());
    }

    /**
     * Records id as current, then repaints all six tabs: id gets the selected image and
     * background, the rest get normal ones. Unlike switchTab, it repaints even when id is already
     * current. An unmatched id still updates currentTab but repaints nothing.
     */
    private void selectTab(int id) {
        currentTab = id;
        switch (id) {
            case R.id.pasterpage_zhedangwu:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, true));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(true));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, false));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, false));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, false));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, false));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, false));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(false));
                break;
            case R.id.pasterpage_hongyun:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, false));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, true));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(true));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, false));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, false));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, false));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, false));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(false));
                break;
            case R.id.pasterpage_wenzi:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, false));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, false));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, true));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(true));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, false));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, false));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, false));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(false));
                break;
            case R.id.pasterpage_liangjingjing:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, false));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, false));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, false));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, true));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(true));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, false));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, false));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(false));
                break;
            case R.id.pasterpage_aixin:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, false));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, false));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, false));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, false));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, true));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(true));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, false));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(false));
                break;
            case R.id.pasterpage_shiwu:
                findTabView(R.id.pasterpage_zhedangwu).setImageResource(tabImage(R.id.pasterpage_zhedangwu, false));
                findTabView(R.id.pasterpage_zhedangwu).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_hongyun).setImageResource(tabImage(R.id.pasterpage_hongyun, false));
                findTabView(R.id.pasterpage_hongyun).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_wenzi).setImageResource(tabImage(R.id.pasterpage_wenzi, false));
                findTabView(R.id.pasterpage_wenzi).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_liangjingjing).setImageResource(tabImage(R.id.pasterpage_liangjingjing, false));
                findTabView(R.id.pasterpage_liangjingjing).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_aixin).setImageResource(tabImage(R.id.pasterpage_aixin, false));
                findTabView(R.id.pasterpage_aixin).setBackgroundResource(tabBackground(false));
                findTabView(R.id.pasterpage_shiwu).setImageResource(tabImage(R.id.pasterpage_shiwu, true));
                findTabView(R.id.pasterpage_shiwu).setBackgroundResource(tabBackground(true));
                break;
        }
    }

    /**
     * Checks the visible tab on each scroll change, except when the view sits exactly at its
     * bottom edge.
     */
    class ScrollListener implements VerticalScrollView.OnScrollChangedListener {

        @Override
        public void onScrollChanged(VerticalScrollView.ScrollEvent e) {
            View child = scrollView.getChildAt(0);
            // Maximum scroll is content height minus viewport height. Example: content 3000,
            // viewport 1000, scrollY 2000 equals the maximum, so nothing is posted and the
            // highlighted tab stays as it was.
            if (child.getHeight() - scrollView.getHeight() != scrollView.getScrollY()) {
                handler.post(checkTabTask);
            }
        }
    }

    class TouchListener implements View.OnTouchListener {
        /**
         * Must equal the case label in PasterHandler.handleMessage, or the probe message is
         * ignored.
         */
        private int idleWhat = -9983761;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Same bottom-edge test as ScrollListener: polling starts only when the view
                    // is not at its maximum scroll.
                    if (scrollView.getChildAt(0).getHeight() - scrollView.getHeight() != scrollView.getScrollY()) {
                        // Starts idle polling with the scroll view as the message object, first
                        // probe after 1 ms.
                        handler.sendMessageDelayed(handler.obtainMessage(idleWhat, view), 1);
                        view.performClick();
                    }
                    break;
            }
            // Returning false lets the scroll view still handle the touch and keep scrolling or
            // flinging.
            return false;
        }
    }


    /**
     * Polls the scroll position after a touch ends until it stops changing,
     * then updates the selected tab.
     */
    static class PasterHandler extends Handler {

        WeakReference<ActivityPaster> activityRef;
        /**
         * Offset seen by the previous probe. It is kept across touches and starts at 0.
         */
        private int lastScrollY = 0;
        /**
         * Reused for re-queued probes; matches the case value in handleMessage and the
         * TouchListener's idleWhat.
         */
        private int idleWhat = -9983761;

        PasterHandler(ActivityPaster activity) {
            activityRef = new WeakReference<ActivityPaster>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the activity has already been collected.
            ActivityPaster activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case -9983761:
                    View view = (View) msg.obj;
                    // Two equal readings in a row mean the scroll has stopped. Example: a release
                    // at scrollY 500 is probed as 500 vs 0, so it re-queues; then 540 vs 500
                    // re-queues again; then 540 vs 540 stops and checks the tab.
                    if (lastScrollY == view.getScrollY()) {
                        // cancelPendingInputEvents only exists from API 19, hence the version
                        // guard.
                        if (Build.VERSION.SDK_INT >= 19)
                            view.cancelPendingInputEvents();
                        activityRef.get().checkVisibleTab();
                    } else {
                        // Not settled yet: probes again in 1 ms and stores this offset for the
                        // next comparison.
                        sendMessageDelayed(obtainMessage(idleWhat, view), 1);
                        lastScrollY = view.getScrollY();
                    }
                    break;
            }
        }
    }

    /**
     * Tests tagged group views in a fixed order and selects the tab of the first one that is at
     * least partly visible. So when two groups share the screen, the one earlier in this order
     * wins. If a tag is not found, checking stops and the highlight is unchanged.
     */
    private void checkVisibleTab() {
        scrollView.getHitRect(visibleRect);
        tagView = pasterLayout.findViewWithTag("遮挡物");
        if (tagView == null) {
            return;
        }
        // getLocalVisibleRect returns true when any part of the view is on screen, and writes that
        // part into visibleRect.
        if (tagView.getLocalVisibleRect(visibleRect)) {
            selectTab(R.id.pasterpage_zhedangwu);
            return;
        }
        tagView = pasterLayout.findViewWithTag("红晕");
        if (tagView == null) {
            return;
        }
        if (tagView.getLocalVisibleRect(visibleRect)) {
            selectTab(R.id.pasterpage_hongyun);
            return;
        }
        tagView = pasterLayout.findViewWithTag("装饰");
        if (tagView == null) {
            return;
        }
        if (tagView.getLocalVisibleRect(visibleRect)) {
            selectTab(R.id.pasterpage_liangjingjing);
            return;
        }
        tagView = pasterLayout.findViewWithTag("爱心");
        if (tagView == null) {
            return;
        }
        if (tagView.getLocalVisibleRect(visibleRect)) {
            selectTab(R.id.pasterpage_aixin);
            return;
        }
        tagView = pasterLayout.findViewWithTag("文字");
        if (tagView == null) {
            return;
        }
        if (tagView.getLocalVisibleRect(visibleRect)) {
            selectTab(R.id.pasterpage_wenzi);
            return;
        }
        // The last probe; if no group is visible, no tab changes.
        tagView = pasterLayout.findViewWithTag("美食");
        if (tagView != null) {
            if (tagView.getLocalVisibleRect(visibleRect)) {
                selectTab(R.id.pasterpage_shiwu);
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Runs for every clicked id, before the switch below picks the action.
        switchTab(v.getId());
        switch (v.getId()) {
            // The back control just closes the page; no result is set, so the caller gets no
            // sticker ids.
            case R.id.pasterpage_back:
                finish();
                break;
            // Each tab scrolls to its group's title; the tag strings match those used in
            // checkVisibleTab.
            case R.id.pasterpage_zhedangwu:
                scrollToTag("遮挡物");
                category = "";
                break;
            case R.id.pasterpage_hongyun:
                scrollToTag("红晕");
                break;
            case R.id.pasterpage_wenzi:
                scrollToTag("文字");
                break;
            case R.id.pasterpage_liangjingjing:
                scrollToTag("装饰");
                break;
            case R.id.pasterpage_aixin:
                scrollToTag("爱心");
                break;
            case R.id.pasterpage_shiwu:
                scrollToTag("美食");
                category = "食物";
                break;
        }

    }

    /**
     * Looks up the title view as tag plus "_title", so "红晕" finds "红晕_title". If no view is found,
     * nothing happens. getTop is relative to the view's parent, so the target offset is only
     * correct when that parent starts at the top of the scrolled content.
     */
    private void scrollToTag(String tag) {
        View view = scrollView.findViewWithTag(String.format("%s%s", tag, "_title"));
        if (view != null) {
            scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    /**
     * Does nothing when id is already current. Otherwise it restores the old tab's normal look
     * (skipped while currentTab is -1), then records and highlights the new one.
     */
    private void switchTab(int id) {
        if (currentTab != id){
            ImageView oldTab = findTabView(currentTab);
            if (currentTab != -1 && oldTab != null) {
                oldTab.setImageResource(tabImage(currentTab, false));
                oldTab.setBackgroundResource(tabBackground(false));
            }
            currentTab = id;
            ImageView tab = findTabView(currentTab);
            if (tab != null) {
                tab.setImageResource(tabImage(id, true));
                tab.setBackgroundResource(tabBackground(true));
            }
        }
    }

    /**
     * Maps a tab id to its ImageView field. Any id without a case, including -1, gets foodTab.
     */
    private ImageView findTabView(int id) {
        ImageView tabImage = null;
        switch (id) {
            case R.id.pasterpage_zhedangwu:
                tabImage = shieldTab;
                break;
            case R.id.pasterpage_hongyun:
                tabImage = haloTab;
                break;
            case R.id.pasterpage_wenzi:
                tabImage = textTab;
                break;
            case R.id.pasterpage_liangjingjing:
                tabImage = sparkleTab;
                break;
            case R.id.pasterpage_aixin:
                tabImage = loveTab;
                break;
            case R.id.pasterpage_shiwu:
                tabImage = foodTab;
                break;
            default:
                tabImage = foodTab;
                break;
        }
        return tabImage;
    }

    /**
     * Shared by every tab: only the selected flag chooses between the two backgrounds.
     */
    private int tabBackground(boolean selected) {
        return selected ? R.drawable.pasterpage_little_icon_bg_selected : R.drawable.pasterpage_little_icon_bg_normal;
    }

    private int tabImage(int id, boolean selected) {
        // Fallback drawable for ids without a case.
        int tabImage = R.drawable.pasterpage_zhedangwu_selected;
        switch (id) {
            case R.id.pasterpage_zhedangwu:
                tabImage = selected ? R.drawable.pasterpage_zhedangwu_selected : R.drawable.pasterpage_zhedangwu_normal;
                break;
            case R.id.pasterpage_hongyun:
                tabImage = selected ? R.drawable.pasterpage_hongyun_selected : R.drawable.pasterpage_hongyun_normal;
                break;
            case R.id.pasterpage_wenzi:
                tabImage = selected ? R.drawable.pasterpage_zipao_selected : R.drawable.pasterpage_zipao_normal;
                break;
            case R.id.pasterpage_liangjingjing:
                tabImage = selected ? R.drawable.pasterpage_faguangti_selected : R.drawable.pasterpage_faguangti_normal;
                break;
            case R.id.pasterpage_aixin:
                tabImage = selected ? R.drawable.pasterpage_aixin_selected : R.drawable.pasterpage_aixin_normal;
                break;
            case R.id.pasterpage_shiwu:
                tabImage = selected ? R.drawable.pasterpage_shiwu_selected : R.drawable.pasterpage_shiwu_normal;
                break;
        }
        return tabImage;
    }

    @Override
    public void finish() {
        super.finish();
        // Must come right after super.finish() so the theme's close animations, read in onCreate,
        // run on exit; an id of 0 means no animation.
        overridePendingTransition(closeEnterAnimId, closeExitAnimId);
    }

    @Override
    protected void onDestroy() {
        // Null check covers a teardown before initViews assigned the layout.
        if (pasterLayout != null) {
            pasterLayout.clearCache();
        }
        // Reports the click event each time the activity is destroyed: pasterType 2 with the
        // default name unless a sticker was picked.
        new StaticStickerClickEvent().reportStaticStickerClick(pasterType, stickerName);
        super.onDestroy();
    }
}
