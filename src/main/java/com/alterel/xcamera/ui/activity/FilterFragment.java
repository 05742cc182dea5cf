/*
 * Shows a horizontal strip of filter thumbnails split into five category tabs, keeps the
 * highlighted tab and the selected thumbnail in step, and reports choices to a FilterListener.
 * setupFilterItems fills the strip once from FilterRegistry and puts a divider, tagged with a
 * group name, before each group boundary. A tab click scrolls to the divider with that tag, and a
 * scroll that comes to rest picks a tab from on-screen positions through MessageHandler.
 * selectFilter and centerItem move the selected state between thumbnails, and
 * listener.isPositionLocked() decides which position field they update. The listener must be set
 * before the view is created, or the fragment hides itself.
 */
package com.alterel.xcamera.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.DynamicFilterClickReport;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.FilterHorizontalScrollView;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.FilterRegistry.FilterInfo;
import com.alterel.xcamera.ui.widget.SquareFilterItemView;
import com.alterel.xcamera.util2.DensityUtil2;

import java.lang.ref.WeakReference;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class FilterFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    /**
     * Display size in pixels, read in onCreateView; selectNearestTab compares item positions with
     * half of screenWidth.
     */
    private int screenWidth, screenHeight;

    private FilterHorizontalScrollView scrollView;

    private LinearLayout itemContainer;

    /**
     * The five category tabs; highlightTab gives exactly one of them the accent color and the
     * larger text size.
     */
    private TextView portraitTab, landscapeTab, foodTab, videoTab, artTab;

    private AlphaBtn blackCornerButton;

    private RelativeLayout filterLayout;

    /**
     * Applies filter covers to thumbnail icons; it is built from the first bitmap passed to
     * setupFilterItems and released in onDestroy.
     */
    private FilterCoverRenderer filterCover;

    private MessageHandler handler;

    private LayoutCallback callback;

    /**
     * Set when the highlighted tab moves away from an existing tab, or when scrolling reaches a
     * group other than previousTag; only reset clears it.
     */
    private boolean filterChanged = false;

    /**
     * Group name of the filter last synced by syncTabWithItem; scrollToTab compares currentTag
     * with it.
     */
    private String previousTag = "";

    /**
     * Set when a selection moves to another filter or toggles back to filter 0; cleared by reset.
     */
    private boolean filterApplied = false;

    /**
     * View id of the highlighted tab; 0 means no tab yet, so the first highlight does not count as
     * a change.
     */
    private int selectedTab = 0;

    /**
     * Group name of the tab last scrolled to or synced; reset returns it to the empty string.
     */
    private String currentTag = "";

    private int pendingIndex = 0;

    /**
     * Selected filter id that getSelectedPosition returns while the listener is not locked.
     */
    private int selectedPosition = 0;

    /**
     * Selected filter id that getSelectedPosition returns while the listener reports a locked
     * position.
     */
    private int listenerPosition = 0;

    /**
     * Filter id whose thumbnail currently shows the selected state; it is what onPositionSelected
     * receives.
     */
    private int currentIndex = 0;

    /**
     * onClick, selectFilter and getSelectedPosition call this with no null check, so it has to be
     * set before they run.
     */
    public FilterListener listener;

    /**
     * Reaches the fragment through a WeakReference, so a queued message does not keep a discarded
     * fragment alive; once it is collected, messages are ignored.
     */
    static class MessageHandler extends Handler {
        WeakReference<FilterFragment> activityRef;

        MessageHandler(FilterFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FilterFragment fragment = activityRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // sent when the filter scroller comes to rest
                    case 4:
                        fragment.selectNearestTab();
                        break;
                }
            }
        }
    }

    /**
     * isPositionLocked switches selectFilter between updating listenerPosition and updating
     * selectedPosition, and getSelectedPosition follows the same switch.
     */
    public interface FilterListener {
        void onPositionSelected(int position);

        void onFilterChanged(String filterName, String category, boolean overlay);

        boolean isPositionLocked();

        void onCornerToggled();
    }

    /**
     * onLayoutReady fires after the first layout pass of the root view; onHidden fires from hide.
     */
    public interface LayoutCallback {
        void onLayoutReady();

        void onHidden();
    }

    public boolean isFilterApplied() {
        return filterApplied;
    }

    public boolean isFilterChanged() {
        return filterChanged;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.editpage_gallery_enter_lvjing_editpage_layout, null);
        // A Handler built with no Looper argument is bound to the looper of the creating thread,
        // so handleMessage runs there.
        handler = new MessageHandler(this);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        initViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a listener the fragment hides itself; with one, the current filter id is
        // reported so the host starts in step.
        if (listener == null) {
            hide();
        } else {
            listener.onPositionSelected(currentIndex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener removes itself on its first call, and the callback is posted so it runs
        // after the current layout pass has finished.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLayoutReady();
                        }
                    }
                });
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setListener(FilterListener filterListener) {
        listener = filterListener;
    }

    private void initViews() {
        // Tab and corner clicks go to onClick; scroll state changes go to ScrollStateListener.
        scrollView = (FilterHorizontalScrollView) findView(R.id.mainpage_bottom_lvjing_scroller);
        scrollView.setScrollViewListener(new ScrollStateListener());
        itemContainer = (LinearLayout) findView(R.id.mainpage_bottom_lvjing_container);
        filterLayout = (RelativeLayout) findView(R.id.filter_container);
        portraitTab = (TextView) findView(R.id.sub_bottom_tab_layout_portrait);
        landscapeTab = (TextView) findView(R.id.sub_bottom_tab_layout_landscape);
        foodTab = (TextView) findView(R.id.sub_bottom_tab_layout_food);
        videoTab = (TextView) findView(R.id.sub_bottom_tab_layout_video);
        artTab = (TextView) findView(R.id.sub_bottom_tab_layout_art);
        portraitTab.setOnClickListener(this);
        landscapeTab.setOnClickListener(this);
        foodTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        artTab.setOnClickListener(this);
        blackCornerButton = (AlphaBtn) findView(R.id.filter_black_corner_btn);
        blackCornerButton.setOnClickListener(this);
    }

    private View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sub_bottom_tab_layout_portrait:
            case R.id.sub_bottom_tab_layout_landscape:
            case R.id.sub_bottom_tab_layout_food:
            case R.id.sub_bottom_tab_layout_video:
            case R.id.sub_bottom_tab_layout_art:
                selectTab(view.getId());
                break;
            case R.id.filter_black_corner_btn:
                // The corner button flips its own selected state before the listener is told.
                if (blackCornerButton.isSelected()) {
                    blackCornerButton.setSelected(false);
                } else {
                    blackCornerButton.setSelected(true);
                }
                listener.onCornerToggled();
                break;
            default:
                break;
        }
    }

    /**
     * The null check lets callers use this before the view exists, in which case nothing changes.
     */
    public void setBlackCornerSelected(boolean selected) {
        if (blackCornerButton != null) {
            blackCornerButton.setSelected(selected);
        }
    }

    /**
     * Scrolls only when highlightTab reports a real change, so tapping the highlighted tab again
     * does nothing.
     */
    private void selectTab(int tabViewId) {
        if (highlightTab(tabViewId)) {
            scrollToTab(tabViewId);
        }
    }

    private boolean highlightTab(int tabViewId) {
        // Returning false here is what stops selectTab from scrolling again for the same tab.
        if (selectedTab == tabViewId) {
            return false;
        }
        if (selectedTab != 0) {
            filterChanged = true;
        }
        selectedTab = tabViewId;
        // The chosen tab gets the green accent at 14sp; the other four get the muted color at
        // 12sp.
        switch (tabViewId) {
            case R.id.sub_bottom_tab_layout_portrait:
                portraitTab.setTextColor(Color.rgb(75, 214, 147));
                portraitTab.setTextSize(14);
                landscapeTab.setTextColor(Color.parseColor("#992C2C2C"));
                landscapeTab.setTextSize(12);
                foodTab.setTextColor(Color.parseColor("#992C2C2C"));
                foodTab.setTextSize(12);
                videoTab.setTextColor(Color.parseColor("#992C2C2C"));
                videoTab.setTextSize(12);
                artTab.setTextColor(Color.parseColor("#992C2C2C"));
                artTab.setTextSize(12);
                break;
            case R.id.sub_bottom_tab_layout_landscape:
                portraitTab.setTextColor(Color.parseColor("#992C2C2C"));
                portraitTab.setTextSize(12);
                landscapeTab.setTextColor(Color.rgb(75, 214, 147));
                landscapeTab.setTextSize(14);
                foodTab.setTextColor(Color.parseColor("#992C2C2C"));
                foodTab.setTextSize(12);
                videoTab.setTextColor(Color.parseColor("#992C2C2C"));
                videoTab.setTextSize(12);
                artTab.setTextColor(Color.parseColor("#992C2C2C"));
                artTab.setTextSize(12);
                break;
            case R.id.sub_bottom_tab_layout_food:
                portraitTab.setTextColor(Color.parseColor("#992C2C2C"));
                portraitTab.setTextSize(12);
                landscapeTab.setTextColor(Color.parseColor("#992C2C2C"));
                landscapeTab.setTextSize(12);
                foodTab.setTextColor(Color.rgb(75, 214, 147));
                foodTab.setTextSize(14);
                videoTab.setTextColor(Color.parseColor("#992C2C2C"));
                videoTab.setTextSize(12);
                artTab.setTextColor(Color.parseColor("#992C2C2C"));
                artTab.setTextSize(12);
                break;
            case R.id.sub_bottom_tab_layout_video:
                portraitTab.setTextColor(Color.parseColor("#992C2C2C"));
                portraitTab.setTextSize(12);
                landscapeTab.setTextColor(Color.parseColor("#992C2C2C"));
                landscapeTab.setTextSize(12);
                foodTab.setTextColor(Color.parseColor("#992C2C2C"));
                foodTab.setTextSize(12);
                videoTab.setTextColor(Color.rgb(75, 214, 147));
                videoTab.setTextSize(14);
                artTab.setTextColor(Color.parseColor("#992C2C2C"));
                artTab.setTextSize(12);
                break;
            case R.id.sub_bottom_tab_layout_art:
                portraitTab.setTextColor(Color.parseColor("#992C2C2C"));
                portraitTab.setTextSize(12);
                landscapeTab.setTextColor(Color.parseColor("#992C2C2C"));
                landscapeTab.setTextSize(12);
                foodTab.setTextColor(Color.parseColor("#992C2C2C"));
                foodTab.setTextSize(12);
                videoTab.setTextColor(Color.parseColor("#992C2C2C"));
                videoTab.setTextSize(12);
                artTab.setTextColor(Color.rgb(75, 214, 147));
                artTab.setTextSize(14);
                break;
            default:
                break;
        }
        return true;
    }

    private void scrollToTab(int tabViewId) {
        View target = null;
        // Portrait scrolls to the very start, as no divider precedes the first group; the other
        // tabs look up the divider whose tag addDivider set to that group's name.
        switch (tabViewId) {
            case R.id.sub_bottom_tab_layout_portrait:
                scrollView.smoothScrollTo(0, 0);
                currentTag = FilterRegistry.getGroupName(1);
                break;
            case R.id.sub_bottom_tab_layout_landscape:
                target = scrollView.findViewWithTag(FilterRegistry.getGroupName(2));
                currentTag = FilterRegistry.getGroupName(2);
                break;
            case R.id.sub_bottom_tab_layout_food:
                target = scrollView.findViewWithTag(FilterRegistry.getGroupName(3));
                currentTag = FilterRegistry.getGroupName(3);
                break;
            case R.id.sub_bottom_tab_layout_video:
                target = scrollView.findViewWithTag(FilterRegistry.getGroupName(4));
                currentTag = FilterRegistry.getGroupName(4);
                break;
            case R.id.sub_bottom_tab_layout_art:
                target = scrollView.findViewWithTag(FilterRegistry.getGroupName(5));
                currentTag = FilterRegistry.getGroupName(5);
                break;
            default:
                break;
        }
        // Reaching a group other than the last synced one counts as a change in filter state.
        if (!currentTag.equals(previousTag)) {
            filterChanged = true;
        }
        // Leaves the divider 8.5dp from the left edge; if no view carries the tag, only currentTag
        // changes.
        if (target != null) {
            scrollView.smoothScrollTo(target.getLeft() - DensityUtil2.dpToPx(8.5f), 0);
        }
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public void setupFilterItems(Bitmap bitmap) {
        // Only the first bitmap is used; later calls reuse the existing renderer.
        if (filterCover == null) {
            filterCover = new FilterCoverRenderer(bitmap, Rotation.NORMAL);
        }
        int dividerCount = 0;
        // Items are built only into an empty container, so calling this again adds nothing.
        if (itemContainer.getChildCount() <= 0) {
            int count = FilterRegistry.getThumbnailCount();
            filterCover.setPendingCount(count);
            int index = 0;
            // i is the filter id while index counts child views including dividers; at a boundary
            // the divider takes the slot and the filter lands one further on. If portraitEnd were
            // 5, filters 0 to 4 would be children 0 to 4, the divider child 5 and filter 5 child
            // 6.
            for (int i = 0; i < count; i++) {
                FilterInfo entry = FilterRegistry.getFilterInfo(i);
                if (i == FilterRegistry.portraitEnd || i == FilterRegistry.filmEnd
                        || i == FilterRegistry.landscapeEnd || i == FilterRegistry.foodEnd) {
                    dividerCount++;
                    // The divider is tagged with the group of the filter that follows it, which is
                    // the tag scrollToTab searches for.
                    addDivider(FilterRegistry.getGroupName(entry.group));
                    index++;
                    addFilterItem(index, i, entry);
                    index++;
                } else {
                    addFilterItem(index, i, entry);
                    index++;
                }
            }
        }
    }

    private void addFilterItem(int index, int filterId, FilterInfo entry) {
        SquareFilterItemView itemView = new SquareFilterItemView(getActivity());
        // The view id is the filter id; FilterClickListener and centerItem find items by it.
        itemView.setId(filterId);
        itemView.setText(entry.name);
        itemView.setImg(entry.thumbnailRes);
        itemView.setOnClickListener(new FilterClickListener(filterId, index));
        itemView.setFilterInfo(entry);
        if (filterCover != null) {
            filterCover.applyFilterCover(filterId, itemView.squareIcon);
        }
        // Builds the item in the selected state when it matches selectedPosition.
        if (filterId == selectedPosition) {
            itemView.setSelectedState();
        }
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.addView(itemView);
    }

    private void addDivider(String group) {
        LinearLayout divider = new LinearLayout(getActivity());
        // A 1dp by 75dp line with 6dp side margins and a 2.5dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil2.dpToPx(1.0f), DensityUtil2.dpToPx(75.0f));
        params.leftMargin = DensityUtil2.dpToPx(6.0f);
        params.topMargin = DensityUtil2.dpToPx(2.5f);
        params.rightMargin = DensityUtil2.dpToPx(6.0f);
        params.gravity = Gravity.TOP;
        divider.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        divider.setLayoutParams(params);
        divider.setTag(group);
        itemContainer.addView(divider);
    }

    /**
     * scrollTo, syncTab and notify choose how far the change goes; with an empty strip no view is
     * touched, but notify still reports the filter at currentIndex.
     */
    public void selectFilter(int filterId, boolean scrollTo, boolean syncTab, boolean notify) {
        if (itemContainer.getChildCount() > 0) {
            if (syncTab) {
                // syncTab only moves the highlight from listenerPosition's child to filterId's
                // child, and only when filterId already equals getSelectedPosition(); it leaves
                // filterApplied alone.
                if (filterId == getSelectedPosition()) {
                    ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(listenerPosition))).setNormalState();
                    ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setSelectedState();
                    currentIndex = filterId;
                    selectedPosition = filterId;
                }
            } else {
                // Locked mode also updates listenerPosition alongside currentIndex, and updates
                // selectedPosition only when scrollTo is true.
                if (listener.isPositionLocked()) {
                    // currentIndex 0 means filter 0, which is always child 0, so no index
                    // adjustment is needed for it.
                    if (currentIndex == 0) {
                        if (filterId == 0) {
                            ((SquareFilterItemView) itemContainer.getChildAt(0)).setSelectedState();
                            listenerPosition = 0;
                            currentIndex = 0;
                            if (scrollTo) {
                                selectedPosition = 0;
                            }
                        } else {
                            centerItem(filterId, true);
                            ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setSelectedState();
                            ((SquareFilterItemView) itemContainer.getChildAt(0)).setNormalState();
                            listenerPosition = filterId;
                            currentIndex = filterId;
                            filterApplied = true;
                            if (scrollTo) {
                                selectedPosition = filterId;
                            }
                        }
                    } else if (filterId == currentIndex) {
                        // Choosing the filter already selected toggles back to filter 0; in locked
                        // mode that needs scrollTo, otherwise the method returns before any
                        // listener call.
                        if (!scrollTo) {
                            return;
                        }
                        centerItem(0, true);
                        ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(0))).setSelectedState();
                        ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(currentIndex))).setNormalState();
                        currentIndex = 0;
                        listenerPosition = 0;
                        filterApplied = true;
                        if (scrollTo) {
                            selectedPosition = 0;
                        }
                    } else {
                        centerItem(filterId, true);
                        ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setSelectedState();
                        ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(currentIndex))).setNormalState();
                        currentIndex = filterId;
                        listenerPosition = filterId;
                        filterApplied = true;
                        if (scrollTo) {
                            selectedPosition = filterId;
                        }
                    }
                } else if (currentIndex == 0) {
                    // Unlocked mode keeps selectedPosition equal to currentIndex, except that
                    // re-choosing filter 0 from 0 leaves it untouched.
                    if (filterId == 0) {
                        ((SquareFilterItemView) itemContainer.getChildAt(0)).setSelectedState();
                        currentIndex = 0;
                    } else {
                        centerItem(filterId, true);
                        ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setSelectedState();
                        ((SquareFilterItemView) itemContainer.getChildAt(0)).setNormalState();
                        currentIndex = filterId;
                        selectedPosition = filterId;
                        filterApplied = true;
                    }
                } else if (filterId == currentIndex) {
                    ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setNormalState();
                    ((SquareFilterItemView) itemContainer.getChildAt(0)).setSelectedState();
                    // Example: with currentIndex 7, choosing 7 sets item 7 to normal, child 0 to
                    // selected, and both positions to 0.
                    selectedPosition = 0;
                    currentIndex = 0;
                    filterApplied = true;
                } else {
                    centerItem(filterId, true);
                    ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(filterId))).setSelectedState();
                    ((SquareFilterItemView) itemContainer.getChildAt(getAdjustedIndex(currentIndex))).setNormalState();
                    currentIndex = filterId;
                    selectedPosition = filterId;
                    filterApplied = true;
                }
            }
            // Every branch that does not return early reports the resulting currentIndex.
            listener.onPositionSelected(currentIndex);
        }
        // Reports from currentIndex, not filterId, so after a toggle back the name of filter 0 is
        // sent; a missing registry entry sends empty strings.
        if (notify) {
            FilterInfo info = FilterRegistry.getFilterInfo(currentIndex);
            String category = info == null ? "" : FilterRegistry.getGroupName(info.group);
            String name = info == null ? "" : info.name;
            listener.onFilterChanged(name, category, false);
            DynamicFilterClickReport.reportDynamicFilterClick(3, name);
        }
    }

    /**
     * Child indices count dividers as well as filters; an index past the end throws, which makes
     * selectNearestTab skip the whole update.
     */
    private int getItemLeft(int index) throws Exception {
        int[] location = new int[2];
        View child = itemContainer.getChildAt(index);
        if (child == null) {
            throw new Exception("Filter return wrong index " + index);
        }
        child.getLocationInWindow(location);
        return location[0];
    }

    /**
     * Highlights a tab from where the strip has come to rest, through highlightTab alone, so it
     * causes no further scroll.
     */
    private void selectNearestTab() {
        try {
            // The added 0 to 3 shift the boundary ids by dividers, since container indices count
            // the dividers inserted before them.
            int portraitStart = getItemLeft(0 + FilterRegistry.portraitEnd);
            int landscapeStart = getItemLeft(FilterRegistry.landscapeEnd + 1);
            int foodStart = getItemLeft(FilterRegistry.foodEnd + 2);
            int artStart = getItemLeft(FilterRegistry.filmEnd + 3);
            int screenCenter = screenWidth / 2;
            // The first range that contains the screen center wins; if none matches, the
            // highlighted tab stays as it was.
            if (portraitStart < screenCenter && landscapeStart > screenCenter) {
                highlightTab(R.id.sub_bottom_tab_layout_landscape);
            } else if (landscapeStart < screenCenter && foodStart > screenCenter) {
                highlightTab(R.id.sub_bottom_tab_layout_food);
            } else if (foodStart < screenCenter && artStart > screenCenter) {
                highlightTab(R.id.sub_bottom_tab_layout_video);
            } else if (artStart < screenCenter) {
                highlightTab(R.id.sub_bottom_tab_layout_art);
            } else if (portraitStart > screenCenter) {
                highlightTab(R.id.sub_bottom_tab_layout_portrait);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls so the item's center meets the center of the screen width less 50dp, smoothly when
     * filterChange is true and at once otherwise.
     */
    public void centerItem(int filterId, boolean filterChange) {
        LinearLayout contentLayout = (LinearLayout) scrollView.getChildAt(0);
        View itemView = contentLayout.getChildAt(getAdjustedIndex(filterId));
        if (itemView != null) {
            int itemLeft = itemView.getLeft();
            int screenWidth = getResources().getDisplayMetrics().widthPixels - DensityUtil2.dpToPx(50.0f);
            int screenCenter = (screenWidth - 1) / 2;
            // Example: 1080px wide with 50dp as 150px gives 930 and a center of 464; an item at
            // left 1200 and 200 wide gives 1200 + 100 - 464 = 836.
            int targetX = itemLeft + (itemView.getMeasuredWidth() / 2) - screenCenter;
            if (filterChange) {
                scrollView.smoothScrollTo(targetX, 0);
            } else {
                scrollView.scrollTo(targetX, 0);
            }
        }
        // Even when the item view is missing, the tab is synced and every thumbnail is re-marked
        // by id; dividers fail the instanceof check and are skipped.
        syncTabWithItem(filterId);
        int childCount = itemContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (itemContainer.getChildAt(i) instanceof SquareFilterItemView) {
                SquareFilterItemView item = (SquareFilterItemView) itemContainer.getChildAt(i);
                if (item.getId() == filterId) {
                    item.setSelectedState();
                } else {
                    item.setNormalState();
                }
            }
        }
    }

    /**
     * Groups 1 to 5 map to their tabs and any other group to portrait; filterId needs a registry
     * entry, as info.group is read at once.
     */
    private void syncTabWithItem(int filterId) {
        FilterInfo info = FilterRegistry.getFilterInfo(filterId);
        int tag = info.group;
        if (tag == 1) {
            highlightTab(R.id.sub_bottom_tab_layout_portrait);
        } else if (tag == 2) {
            highlightTab(R.id.sub_bottom_tab_layout_landscape);
        } else if (tag == 3) {
            highlightTab(R.id.sub_bottom_tab_layout_food);
        } else if (tag == 4) {
            highlightTab(R.id.sub_bottom_tab_layout_video);
        } else if (tag == 5) {
            highlightTab(R.id.sub_bottom_tab_layout_art);
        } else {
            highlightTab(R.id.sub_bottom_tab_layout_portrait);
        }
        // Making both tags equal means a following scrollToTab to the same group does not mark
        // filterChanged.
        previousTag = FilterRegistry.getGroupName(tag);
        currentTag = previousTag;
    }

    public int getSelectedPosition() {
        // Which field is returned depends on the listener at the moment of the call.
        return listener.isPositionLocked() ? listenerPosition : selectedPosition;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The renderer exists only if setupFilterItems has run.
        if (filterCover != null) {
            filterCover.release();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (callback != null) {
            callback.onHidden();
        }
    }

    public void setLayoutCallback(LayoutCallback callback) {
        this.callback = callback;
    }

    public void setFilterBackgroundColor(int color) {
        if (filterLayout != null) {
            filterLayout.setBackgroundColor(color);
        }
    }

    public String getSelectedFilterName() {
        int position = getSelectedPosition();
        // The name follows getSelectedPosition, so it changes with the listener's lock state.
        return FilterRegistry.getFilterName(position);
    }

    class FilterClickListener implements View.OnClickListener {

        private int itemId;

        private int itemIndex;

        FilterClickListener(int viewId, int viewIndex) {
            itemId = viewId;
            itemIndex = viewIndex;
        }

        /**
         * Reads the filter id from the clicked view itself, which addFilterItem set.
         */
        public void onClick(View v) {
            int filterPosition = v.getId();
            // Marks a change before selectFilter runs when the tapped id differs from
            // selectedPosition.
            if (filterPosition != selectedPosition) {
                filterApplied = true;
            }
            // A tap always scrolls, never takes the syncTab path and always notifies the listener.
            selectFilter(filterPosition, true, false, true);
        }
    }

    class ScrollStateListener implements FilterHorizontalScrollView.ScrollViewListener {

        @Override
        public void onScrollStateChanged(FilterHorizontalScrollView.ScrollState state) {
            if (state == FilterHorizontalScrollView.ScrollState.IDLE) {
                // Only IDLE triggers the tab check, posted as message 4 so it runs on the
                // handler's looper after this callback returns.
                handler.sendEmptyMessage(4);
            }
        }

    }

    // Maps a filter id to its child index, shifted by the group dividers placed before it.
    private int getAdjustedIndex(int index) {
        // Example: filter 10 in group 3 becomes child 12 and group 1 is not shifted; group 0
        // shifts by -1, a negative result becomes 0, a missing entry gives 0, and any other group
        // is not shifted.
        FilterInfo entry = FilterRegistry.getFilterInfo(index);
        if (entry == null) {
            return 0;
        }
        if (entry.group == 0 || entry.group == 1 || entry.group == 2 || entry.group == 3 || entry.group == 4 || entry.group == 5) {
            index += (entry.group - 1);
        }
        return index >= 0 ? index : 0;
    }

    public void reset() {
        // previousTag and all selection positions are kept; only the change flags and currentTag
        // are cleared.
        filterApplied = false;
        filterChanged = false;
        currentTag = "";
    }
}
