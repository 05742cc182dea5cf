/*
 * A fragment that shows a horizontal strip of filter thumbnails, five category tabs and a corner
 * toggle button. It reports filter selection to a FilterActionListener. The setup order is fixed:
 * onCreateView loads the stored filter id, onViewCreated builds one item per registry entry and
 * pushes the selection to the listener, and onActivityCreated waits for the first layout before
 * calling PageCallback.onLayoutReady. Item clicks go through onFilterSelected, which moves the
 * highlight, updates one of three index fields and notifies the listener. Tab clicks scroll to a
 * group's start, and when scrolling stops a handler message re-highlights the tab under the screen
 * center.
 */
package com.alterel.xcamera.ui.activity;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.DynamicFilterClickReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.FilterHorizontalScrollView;
import com.alterel.xcamera.ui.widget.FilterItemView;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.util2.DensityUtil2;

import java.lang.ref.WeakReference;

public class FilterPageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Selection used when the listener is in neither last mode nor camera mode; getSelectedIndex
     * returns it in that case.
     */
    private int pendingIndex;
    private PageCallback callback;
    private FilterItemClickListener itemClickListener;
    private FilterHorizontalScrollView scrollView;
    /**
     * Must be set before onViewCreated, otherwise the fragment removes itself; onClick and
     * onFilterSelected call it directly, so it must be non-null when they run.
     */
    public FilterActionListener listener;
    private LinearLayout container;
    /**
     * Created per view in onCreateView; it receives the scroll-idle message and runs
     * snapToNearestTab.
     */
    private WeakHandler handler;
    /**
     * Group name recorded by syncTabWithItem; scrollToTab compares currentFilter against it to
     * decide whether filterChanged is set.
     */
    private String previousFilter = "";
    private String currentFilter = "";
    private TextView portraitTab;
    private TextView landscapeTab;
    private TextView foodTab;
    private TextView videoTab;
    private TextView artTab;
    private AlphaBtn cornerButton;
    private RelativeLayout filterContainer;
    private View rootView;
    /**
     * Set when the user picks a filter item; only resetState clears it.
     */
    private boolean userTouched = false;
    /**
     * Holds the view id of the highlighted tab, where 0 means none has been highlighted yet, so
     * the first highlight does not count as a change.
     */
    private int currentTabId = 0;
    private int screenWidth;
    private int screenHeight;
    private boolean filterChanged = false;
    /**
     * Selection used in camera mode, mirrored to ConfigStore.setFrontFilterId whenever it is
     * written.
     */
    private int savedIndex = 0;
    /**
     * Selection used in last mode; onFilterSelected advances it only when its updateState argument
     * is true.
     */
    private int lastIndex = 0;
    /**
     * Index currently highlighted in the strip, independent of which mode index getSelectedIndex
     * reports.
     */
    private int selectedIndex;

    public boolean isUserTouched() {
        return userTouched;
    }

    public boolean isFilterChanged() {
        return filterChanged;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root-level layout parameters are not
        // applied from the fragment's container.
        rootView = inflater.inflate(R.layout.main_lvjing_editpage_layout, null);
        handler = new WeakHandler(this);
        Point size = new Point();
        // Screen size in pixels; screenWidth / 2 is the center line snapToNearestTab tests
        // against.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Loads savedIndex and selectedIndex from ConfigStore before any view is looked up.
        initState();
        initViews();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Items are built before the listener check; with no listener the fragment then removes
        // itself instead of reporting a selection.
        buildFilterItems();
        if (listener == null) {
            dismiss();
        } else {
            listener.setSelectedIndex(selectedIndex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        // Runs once: the listener unregisters itself on its first callback, and the post defers
        // onLayoutReady until after the current layout pass.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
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
                // A fresh observer is fetched because the one captured earlier may no longer be
                // alive, and removing a listener from a dead observer throws.
                ViewTreeObserver observer = rootView.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initState() {
        loadSavedIndex();
    }
    public void setListener(FilterActionListener listener) {
        this.listener = listener;
    }
    private void initViews() {
        scrollView = (FilterHorizontalScrollView) findView(R.id.mainpage_bottom_lvjing_scroller);
        // Scroll state changes feed FilterScrollListener, which triggers the tab re-sync once
        // scrolling goes idle.
        scrollView.setScrollViewListener(new FilterScrollListener());
        container = (LinearLayout) findView(R.id.mainpage_bottom_lvjing_container);
        filterContainer = (RelativeLayout) findView(R.id.filter_container);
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
        cornerButton = (AlphaBtn) findView(R.id.filter_black_corner_btn);
        cornerButton.setOnClickListener(this);
    }

    private View findView(int resId) {
        return rootView.findViewById(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.filter_black_corner_btn:
            // Flips the button's selected state, then tells the listener; the fragment itself does
            // nothing else with the state.
            if (cornerButton.isSelected()) {
                cornerButton.setSelected(false);
            } else {
                cornerButton.setSelected(true);
            }
            listener.onCornerToggled();
            break;
        case R.id.sub_bottom_tab_layout_portrait:
        case R.id.sub_bottom_tab_layout_landscape:
        case R.id.sub_bottom_tab_layout_food:
        case R.id.sub_bottom_tab_layout_video:
        case R.id.sub_bottom_tab_layout_art:
            onTabSelected(v.getId());
            break;
        default:
            break;
        }
    }

    private void onTabSelected(int tabId) {
        // Scrolls only when the tab actually changed, so clicking the already highlighted tab does
        // nothing.
        if (updateTabColors(tabId)) {
            scrollToTab(tabId);
        }
    }

    // Returns false when the tab is already the current one.
    private boolean updateTabColors(int tabId) {
        if (currentTabId == tabId) {
            return false;
        }
        // A switch away from an existing tab marks the filter as changed; the first highlight from
        // 0 does not.
        if (currentTabId != 0) {
            filterChanged = true;
        }
        currentTabId = tabId;
        // Each case gives the chosen tab the highlight color at 14 and returns the others to
        // #2C2C2C at 12.
        switch (tabId) {
        case R.id.sub_bottom_tab_layout_portrait:
            portraitTab.setTextColor(Color.rgb(75, 214, 147));
            portraitTab.setTextSize(14f);
            landscapeTab.setTextColor(Color.parseColor("#2C2C2C"));
            landscapeTab.setTextSize(12f);
            foodTab.setTextColor(Color.parseColor("#2C2C2C"));
            foodTab.setTextSize(12f);
            videoTab.setTextColor(Color.parseColor("#2C2C2C"));
            videoTab.setTextSize(12f);
            artTab.setTextColor(Color.parseColor("#2C2C2C"));
            artTab.setTextSize(12f);
            break;
        case R.id.sub_bottom_tab_layout_landscape:
            landscapeTab.setTextColor(Color.rgb(75, 214, 147));
            landscapeTab.setTextSize(14f);
            portraitTab.setTextColor(Color.parseColor("#2C2C2C"));
            portraitTab.setTextSize(12f);
            foodTab.setTextColor(Color.parseColor("#2C2C2C"));
            foodTab.setTextSize(12f);
            videoTab.setTextColor(Color.parseColor("#2C2C2C"));
            videoTab.setTextSize(12f);
            artTab.setTextColor(Color.parseColor("#2C2C2C"));
            artTab.setTextSize(12f);
            break;
        case R.id.sub_bottom_tab_layout_food:
            foodTab.setTextColor(Color.rgb(75, 214, 147));
            foodTab.setTextSize(14f);
            landscapeTab.setTextColor(Color.parseColor("#2C2C2C"));
            landscapeTab.setTextSize(12f);
            portraitTab.setTextColor(Color.parseColor("#2C2C2C"));
            portraitTab.setTextSize(12f);
            videoTab.setTextColor(Color.parseColor("#2C2C2C"));
            videoTab.setTextSize(12f);
            artTab.setTextColor(Color.parseColor("#2C2C2C"));
            artTab.setTextSize(12f);
            break;
        case R.id.sub_bottom_tab_layout_video:
            videoTab.setTextColor(Color.rgb(75, 214, 147));
            videoTab.setTextSize(14f);
            landscapeTab.setTextColor(Color.parseColor("#2C2C2C"));
            landscapeTab.setTextSize(12f);
            portraitTab.setTextColor(Color.parseColor("#2C2C2C"));
            portraitTab.setTextSize(12f);
            foodTab.setTextColor(Color.parseColor("#2C2C2C"));
            foodTab.setTextSize(12f);
            artTab.setTextColor(Color.parseColor("#2C2C2C"));
            artTab.setTextSize(12f);
            break;
        case R.id.sub_bottom_tab_layout_art:
            artTab.setTextColor(Color.rgb(75, 214, 147));
            artTab.setTextSize(14f);
            videoTab.setTextColor(Color.rgb(75, 214, 147));
            videoTab.setTextSize(12f);
            landscapeTab.setTextColor(Color.parseColor("#2C2C2C"));
            landscapeTab.setTextSize(12f);
            portraitTab.setTextColor(Color.parseColor("#2C2C2C"));
            portraitTab.setTextSize(12f);
            foodTab.setTextColor(Color.parseColor("#2C2C2C"));
            foodTab.setTextSize(12f);
            videoTab.setTextColor(Color.parseColor("#2C2C2C"));
            videoTab.setTextSize(12f);
            break;
        default:
            break;
        }
        return true;
    }

    private void scrollToTab(int tabId) {
        // Each tab scrolls to where its group starts, taking 77.5 dp per item; for example, if
        // FilterRegistry.landscapeEnd were 8, the food tab scrolls to dpToPx(620). Groups 1 to 5
        // map to the tabs in order.
        switch (tabId) {
        case R.id.sub_bottom_tab_layout_portrait:
            scrollView.smoothScrollTo(0, 0);
            currentFilter = FilterRegistry.getGroupName(1);
            break;
        case R.id.sub_bottom_tab_layout_landscape:
            scrollView.smoothScrollTo(DensityUtil2.dpToPx(FilterRegistry.portraitEnd * 77.5f), 0);
            currentFilter = FilterRegistry.getGroupName(2);
            break;
        case R.id.sub_bottom_tab_layout_food:
            scrollView.smoothScrollTo(DensityUtil2.dpToPx(FilterRegistry.landscapeEnd * 77.5f), 0);
            currentFilter = FilterRegistry.getGroupName(3);
            break;
        case R.id.sub_bottom_tab_layout_video:
            scrollView.smoothScrollTo(DensityUtil2.dpToPx(FilterRegistry.foodEnd * 77.5f), 0);
            currentFilter = FilterRegistry.getGroupName(4);
            break;
        case R.id.sub_bottom_tab_layout_art:
            scrollView.smoothScrollTo(DensityUtil2.dpToPx(FilterRegistry.filmEnd * 77.5f), 0);
            currentFilter = FilterRegistry.getGroupName(5);
            break;
        default:
            break;
        }
        // previousFilter comes from the last syncTabWithItem, so jumping to a different group than
        // the selected item's marks a change.
        if (!currentFilter.equals(previousFilter)) {
            filterChanged = true;
        }
    }

    public String getFilterKey() {
        // Name of the filter at the index for the current mode, not necessarily the highlighted
        // one.
        return FilterRegistry.getFilterName(getSelectedIndex());
    }

    public String getCurrentFilterName() {
        return currentFilter;
    }

    private void buildFilterItems() {
        // Guard so a second call does not add a duplicate set of items to the same container.
        if (container.getChildCount() > 0) {
            return;
        }
        itemClickListener = new FilterItemClickListener();
        int count = FilterRegistry.getThumbnailCount();
        for (int i = 0; i < count; ++i) {
            addFilterItem(i, FilterRegistry.getFilterInfo(i));
        }
    }

    private void addFilterItem(int index, FilterRegistry.FilterInfo info) {
        FilterItemView itemView = new FilterItemView(getActivity());
        // The view id is set to the registry index; the click listener and scrollToItem both rely
        // on id equal to position.
        itemView.setId(index);
        itemView.setText(info.name);
        itemView.setImg(info.thumbnailRes);
        itemView.setOnClickListener(itemClickListener);
        itemView.setFilterInfo(info);
        if (index == getSelectedIndex()) {
            itemView.setSelectedState();
        }
        // Item 0 is the no-filter entry and shows the empty icon.
        if (index == 0) {
            itemView.showEmptyIcon();
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(params);
        container.addView(itemView);
    }

    // Selecting the already selected item again falls back to item 0 (no filter).
    public void onFilterSelected(int index, boolean shouldLog, boolean fromClick, boolean shouldSave, boolean updateState) {
        // Nothing happens before items exist. There are three paths: a shouldSave commit, last
        // mode, and the other modes. shouldLog leads to applyFilter, fromClick controls storing in
        // last mode, and updateState controls storing or lastIndex updates.
        if (container.getChildCount() == 0) {
            return;
        }
        // The commit only acts when index already equals the mode's index; it moves the highlight
        // from lastIndex to index and stores it. Any other index leaves selectedIndex unchanged
        // but still reaches setSelectedIndex below.
        if (shouldSave) {
            if (index == getSelectedIndex()) {
                ((FilterItemView) container.getChildAt(lastIndex)).setNormalState();
                ((FilterItemView) container.getChildAt(index)).setSelectedState();
                if (listener.isCameraMode()) {
                    savedIndex = index;
                    ConfigStore.setFrontFilterId(index);
                } else {
                    pendingIndex = index;
                }
                selectedIndex = index;
            }
        } else if (listener.isLastMode()) {
            // Starting from no filter, choosing 0 again just keeps item 0 highlighted; any other
            // index scrolls to it and moves the highlight.
            if (selectedIndex == 0) {
                if (index == 0) {
                    ((FilterItemView) container.getChildAt(0)).setSelectedState();
                    selectedIndex = 0;
                    if (fromClick) {
                        if (listener.isCameraMode()) {
                            savedIndex = selectedIndex;
                            ConfigStore.setFrontFilterId(0);
                        } else {
                            pendingIndex = 0;
                        }
                    }
                } else {
                    scrollToItem(index, true);
                    ((FilterItemView) container.getChildAt(index)).setSelectedState();
                    ((FilterItemView) container.getChildAt(selectedIndex)).setNormalState();
                    selectedIndex = index;
                    if (fromClick) {
                        userTouched = true;
                        if (listener.isCameraMode()) {
                            savedIndex = selectedIndex;
                            ConfigStore.setFrontFilterId(index);
                        } else {
                            pendingIndex = index;
                        }
                    }
                }
            } else {
                // Example: selectedIndex is 3 and item 3 is clicked, so the code scrolls to 0,
                // selectedIndex becomes 0 and, in camera mode, ConfigStore stores 0. A non-click
                // repeat only updates lastIndex and returns before the listener is notified.
                if (index == selectedIndex) {
                    if (fromClick) {
                        scrollToItem(0, true);
                        ((FilterItemView) container.getChildAt(0)).setSelectedState();
                        ((FilterItemView) container.getChildAt(selectedIndex)).setNormalState();
                        selectedIndex = 0;
                        userTouched = true;
                        if (listener.isCameraMode()) {
                            savedIndex = selectedIndex;
                            ConfigStore.setFrontFilterId(0);
                        } else {
                            pendingIndex = 0;
                        }
                    } else {
                        if (updateState) {
                            lastIndex = index;
                        }
                        return;
                    }
                } else {
                    scrollToItem(index, true);
                    ((FilterItemView) container.getChildAt(index)).setSelectedState();
                    ((FilterItemView) container.getChildAt(selectedIndex)).setNormalState();
                    selectedIndex = index;
                    if (fromClick) {
                        userTouched = true;
                        if (listener.isCameraMode()) {
                            savedIndex = index;
                            ConfigStore.setFrontFilterId(index);
                        } else {
                            pendingIndex = index;
                        }
                    }
                }
            }
            // lastIndex follows the final selection only on updateState, which is what
            // getSelectedIndex returns in last mode.
            if (updateState) {
                lastIndex = selectedIndex;
            }
        } else {
            // Outside last mode, userTouched is set on any change whether or not it came from a
            // click, and storing depends on updateState rather than fromClick.
            if (selectedIndex == 0) {
                if (index == 0) {
                    ((FilterItemView) container.getChildAt(0)).setSelectedState();
                    selectedIndex = 0;
                } else {
                    scrollToItem(index, true);
                    ((FilterItemView) container.getChildAt(index)).setSelectedState();
                    ((FilterItemView) container.getChildAt(0)).setNormalState();
                    userTouched = true;
                    selectedIndex = index;
                }
            } else {
                // Re-selecting the current item falls back to item 0 here too, without scrolling.
                if (index == selectedIndex) {
                    ((FilterItemView) container.getChildAt(getSelectedIndex())).setNormalState();
                    ((FilterItemView) container.getChildAt(0)).setSelectedState();
                    userTouched = true;
                    selectedIndex = 0;
                } else {
                    scrollToItem(index, true);
                    ((FilterItemView) container.getChildAt(index)).setSelectedState();
                    ((FilterItemView) container.getChildAt(getSelectedIndex())).setNormalState();
                    userTouched = true;
                    selectedIndex = index;
                }
            }
            if (updateState) {
                if (listener.isCameraMode()) {
                    savedIndex = selectedIndex;
                    ConfigStore.setFrontFilterId(selectedIndex);
                } else {
                    pendingIndex = selectedIndex;
                }
            }
        }
        // Reached on every path except the early returns; it passes the highlighted index, not the
        // mode index.
        listener.setSelectedIndex(selectedIndex);
        if (shouldLog) {
            FilterRegistry.FilterInfo info = FilterRegistry.getFilterInfo(selectedIndex);
            // A missing registry entry yields empty name and group strings; applyFilter is always
            // called with force false.
            String name = info == null ? "" : info.name;
            String group = info == null ? "" : FilterRegistry.getGroupName(info.group);
            listener.applyFilter(name, group, false);
        }
    }

    private void loadSavedIndex() {
        // A stored -1 becomes 1 and an id past the thumbnail count becomes 0; for example, with 20
        // thumbnails a stored 25 selects item 0.
        int id = ConfigStore.getFrontFilterId();
        if (-1 == id) {
            id = 1;
        }
        if (id >= FilterRegistry.getThumbnailCount()) {
            id = 0;
        }
        savedIndex = id;
        selectedIndex = id;
    }

    /**
     * Returns the item's left edge in window coordinates, so it shifts as the strip scrolls; the
     * item must already be laid out and present.
     */
    private int getChildX(int position) {
        View child = container.getChildAt(position);
        int[] loc = new int[2];
        child.getLocationInWindow(loc);
        return loc[0];
    }

    // Highlights the tab whose group start positions enclose the screen center.
    private void snapToNearestTab() {
        int portraitX = getChildX(FilterRegistry.portraitEnd);
        int landscapeX = getChildX(FilterRegistry.landscapeEnd);
        int foodX = getChildX(FilterRegistry.foodEnd);
        int videoX = getChildX(FilterRegistry.filmEnd);
        // Example: on a 1080-pixel-wide screen the center is 540; if the landscapeEnd item sits at
        // 300 and the foodEnd item at 900, the food tab is highlighted. If an edge lies exactly on
        // 540 and no other case matches, the tab is left unchanged.
        int center = screenWidth / 2;
        if(portraitX < center && landscapeX > center) {
            updateTabColors(R.id.sub_bottom_tab_layout_landscape);
        } else if(landscapeX < center && foodX > center) {
            updateTabColors(R.id.sub_bottom_tab_layout_food);
        } else if(foodX < center && videoX > center) {
            updateTabColors(R.id.sub_bottom_tab_layout_video);
        } else if(videoX < center) {
            updateTabColors(R.id.sub_bottom_tab_layout_art);
        } else if(portraitX > center) {
            updateTabColors(R.id.sub_bottom_tab_layout_portrait);
        }
    }

    public void scrollToItem(int index, boolean smooth) {
        // The item is looked up in the scroll view's first child; a missing item gives x and width
        // of 0, so the offset becomes minus half the screen width.
        LinearLayout inner = (LinearLayout) scrollView.getChildAt(0);
        View child = inner.getChildAt(index);
        int x = 0;
        int width;
        if (child == null) {
            width = 0;
        } else {
            x = child.getLeft();
            width = child.getMeasuredWidth();
        }
        // Puts the item's right edge at the screen center: left 600, width 200 on a 1080-pixel
        // screen gives 800 - 540 = 260.
        int offset=x+width-getResources().getDisplayMetrics().widthPixels/2;
        if (smooth) {
            scrollView.smoothScrollTo(offset, 0);
        } else {
            scrollView.scrollTo(offset, 0);
        }
        // Highlights the item's group tab, then re-highlights every item by id so only the item at
        // index stays selected.
        syncTabWithItem(index);
        int count = container.getChildCount();
        for (int i = 0; i < count; ++i) {
            FilterItemView item = (FilterItemView) container.getChildAt(i);
            if (item.getId() == index) {
                item.setSelectedState();
            } else {
                item.setNormalState();
            }
        }
    }

    private void syncTabWithItem(int index) {
        // The registry entry must exist, because its group is read without a null check.
        FilterRegistry.FilterInfo info = FilterRegistry.getFilterInfo(index);
        int group = info.group;
        if (group == 1) {
            updateTabColors(R.id.sub_bottom_tab_layout_portrait);
        } else if (group == 2) {
            updateTabColors(R.id.sub_bottom_tab_layout_landscape);
        } else if (group == 3) {
            updateTabColors(R.id.sub_bottom_tab_layout_food);
        } else if (group == 4) {
            updateTabColors(R.id.sub_bottom_tab_layout_video);
        } else if (group == 5) {
            updateTabColors(R.id.sub_bottom_tab_layout_art);
        } else {
            updateTabColors(R.id.sub_bottom_tab_layout_portrait);
        }
        // Records the item's group name as both previous and current, so a later scrollToTab to
        // the same group does not set filterChanged.
        previousFilter = FilterRegistry.getGroupName(group);
        currentFilter = previousFilter;
    }

    /**
     * With no listener the fragment removes itself and reports 0. Otherwise last mode takes
     * priority over camera mode, and all other modes use pendingIndex.
     */
    public int getSelectedIndex() {
        if (listener == null) {
            dismiss();
            return 0;
        }
        if (listener.isLastMode()) {
            return lastIndex;
        } else if (listener.isCameraMode()) {
            return savedIndex;
        } else {
            return pendingIndex;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * commitAllowingStateLoss lets removal go through even after the activity has saved its state;
     * the callback is told afterwards.
     */
    public void dismiss() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (transaction != null) {
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
        if (callback != null) {
            callback.onDismiss();
        }
    }

    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }

    public void setCornerColor(int color) {
        // No-op until initViews has found the container view.
        if (filterContainer != null) {
            filterContainer.setBackgroundColor(color);
        }
    }

    public void resetState() {
        // Clears the touch and change flags and the current group name; the selection indices are
        // kept.
        userTouched = false;
        filterChanged = false;
        currentFilter = "";
    }

    class FilterScrollListener implements FilterHorizontalScrollView.ScrollViewListener {
        @Override
        public void onScrollStateChanged(FilterHorizontalScrollView.ScrollState newState) {
            if (newState == FilterHorizontalScrollView.ScrollState.IDLE) {
                // The handler runs snapToNearestTab in a later message rather than inside the
                // scroll callback.
                handler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
     * alive; it then finds null and does nothing.
     */
    static class WeakHandler extends Handler {
        WeakReference<FilterPageFragment> filterRef;
        WeakHandler(FilterPageFragment filter) {
            filterRef = new WeakReference<>(filter);
        }

        @Override
        public void handleMessage(Message msg) {
            FilterPageFragment filter = filterRef.get();
            if (filter != null && msg.what == 4) {
                filter.snapToNearestTab();
            }
        }
    }

    class FilterItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's id is its registry index, as set in addFilterItem.
            int id=v.getId();
            if(id!=savedIndex||id!=pendingIndex) {
                userTouched = true;
            }
            
            // Reports the click, then selects with logging and click handling on, no shouldSave
            // commit, and updateState on.
            DynamicFilterClickReport.reportDynamicFilterClick(1, FilterRegistry.getFilterName(id));
            onFilterSelected(id, true, true, false, true);
            if(listener!=null){
            	listener.enableOrientationListener();
            }
        }
    }

    /**
     * onLayoutReady fires once after the first layout; onDismiss fires after each dismiss call.
     */
    public interface PageCallback {
        void onLayoutReady();
        void onDismiss();
    }

    /**
     * isLastMode and isCameraMode pick which index field getSelectedIndex and the storing logic in
     * onFilterSelected use.
     */
    public interface FilterActionListener {
        void enableOrientationListener();
        void applyFilter(String name, String group, boolean force);
        void setSelectedIndex(int index);
        boolean isLastMode();
        boolean isCameraMode();
        void onCornerToggled();
    }

}
