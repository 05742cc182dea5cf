/*
 * Shows the halloween festival templates from FestivalMappingLoader three to a page in a
 * ViewPager, with one indicator dot per page. Tapping a downloaded template opens
 * SimpleCaptureActivity with it; tapping one not yet downloaded, or one that failed, shows its
 * progress view and asks FestivalConfigHelper to download it. A receiver registered from onResume
 * to onPause hears download-finished and upgrade-finished broadcasts, stores the downloaded
 * template's name in selectedTag and rebuilds the pager through enableOrientationListener, which
 * reopens the page holding that template. Both the close button and back start ActivityCamera3 and
 * finish.
 */
package com.alterel.xcamera.ui.activity.halloween;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.HotspotModelClickReport;
import com.alterel.xcamera.analytics.event.PassportIdEvent;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.mapping.FestivalConfigHelper;
import com.alterel.xcamera.festival.mapping.FestivalMappingLoader;
import com.alterel.xcamera.festival.mapping.FestivalUpdater;
import com.alterel.xcamera.festival.mapping.MappingDatabase;
import com.alterel.xcamera.ui.activity.ActivityCamera3;
import com.alterel.xcamera.ui.activity.BaseCameraActivity;
import com.alterel.xcamera.ui.activity.national.SimpleCaptureActivity;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.MappingDownloadingView;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class HalloweenActivity extends BaseCameraActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    /**
     * One dot per page, created once in onCreate; index i belongs to pager page i.
     */
    private List<ImageView> indicatorViews = new ArrayList<>();
    /**
     * One inflated page layout per page, rebuilt on every setupPager; the adapter's getCount and
     * instantiateItem read this list.
     */
    private List<LinearLayout> pageLayouts = new ArrayList<>();
    /**
     * The page whose dot is highlighted; onPageSelected reads it to clear the previous dot.
     */
    private int currentPage;
    private TemplateAdapter adapter;
    private int pageCount;
    private int screenWidth;
    private DisplayImageOptions displayImageOptions;
    private ImageSize imageSize;
    private List<FestivalInfo> festivalItems;
    private FestivalReceiver receiver;
    /**
     * Name of the template from the last download broadcast; findFestivalPage uses it to choose
     * the starting page.
     */
    private String selectedTag = null;

    /**
     * Reloads the template list and rebuilds pages and adapter from it. Runs from onStart and from
     * the receiver, so the first start rebuilds the pager onCreate just made, this time from a
     * fresh load.
     */
    private void enableOrientationListener() {
        festivalItems.clear();
        festivalItems = FestivalMappingLoader.loadFestival("halloween");
        pageCount = computePageCount();
        setupPager();
    }

    /**
     * An index beyond the dots is ignored; otherwise only that dot is drawn highlighted.
     */
    private void updateIndicator(int index) {
        if (indicatorViews.size() > index) {
            for (int i = 0; i < indicatorViews.size(); i++) {
                if (i == index) {
                    indicatorViews.get(i).setImageResource(R.drawable.mainpage_model_indicator_gray);
                } else {
                    indicatorViews.get(i).setImageResource(R.drawable.mainpage_model_indicator);
                }
            }
        }
    }

    /**
     * Finds the template whose name equals selectedTag and returns its page, index / 3; e.g. a
     * match at index 4 gives page 1. An empty tag or no match gives page 0.
     */
    private int findFestivalPage() {
        int index = 0;
        if (!TextUtils.isEmpty(selectedTag)) {
            for (index = 0; index < festivalItems.size(); index++) {
                String title = festivalItems.get(index).getName();
                if (!TextUtils.isEmpty(title) && title.equals(selectedTag)) {
                    break;
                }
            }
            // not found: fall back to the first page
            if (index >= festivalItems.size()) {
                index = 0;
            }
        }
        return index / 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.halloween_activity_layout);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;

        receiver = new FestivalReceiver();

        festivalItems = FestivalMappingLoader.loadFestival("halloween");
        // With no templates there is nothing to page through, so the activity finishes before any
        // view is set up.
        if (festivalItems.size() == 0) {
            finish();
            return;
        }
        initViews();
        initImageOptions();

        FestivalUpdater.startUpdate("halloween");

        // Entry reports source 1; a page change reports 3 and a template tap reports 2.
        PassportIdEvent.reportPassportIdSource((byte) 1);
    }


    @Override
    protected void onStart() {
        super.onStart();
        enableOrientationListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts sent while the activity is paused
        // are not handled.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alterel.mastercamera.service.festivalDownload.finish");
        intentFilter.addAction("com.alterel.mastercamera.festvail.upgrade.finish");
        registerReceiver(receiver, intentFilter);
    }

    private void initImageOptions() {
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.halloween_default_ic)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // 80dp icons, the same width the item margin calculation in instantiateItem assumes.
        imageSize = new ImageSize(DensityUtil2.dpToPx(80.0F), DensityUtil2.dpToPx(80.0F));
    }

    private void initViews() {
        // The page count must be known before the dots and the pager are built, since both loop
        // over it.
        pageCount = computePageCount();
        setupIndicators();
        setupPager();
        ((AlphaBtn)findViewById(R.id.halloween_enter_btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HalloweenActivity.this,ActivityCamera3.class);
                startActivity(intent);
                HalloweenActivity.this.finish();
            }
        });
    }

    private int computePageCount() {
        // Ceiling division by three items per page: 7 templates give (7 + 2) / 3 = 3 pages, 6 give
        // 2, 0 give 0.
        return (festivalItems.size() + 3 - 1) / 3;
    }

    private void setupPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The adapter copies the list, so every reload needs a new adapter to see new templates.
        adapter = new TemplateAdapter(festivalItems, this);
        LayoutInflater inflater = getLayoutInflater();

        // Fresh empty layouts make instantiateItem fill each page again with the current statuses.
        pageLayouts.clear();
        for (int i = 0; i < pageCount; i++) {
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.halloween_template_layout, null);
            pageLayouts.add(layout);
        }

        viewPager.setAdapter(adapter);
        // The override of notifyDataSetChanged() arms remainingRefreshes with the page count. As a
        // result, the first that many calls of getItemPosition(Object) return -2.
        adapter.notifyDataSetChanged();
        viewPager.setOnPageChangeListener(this);
        //设置默认的item
        int festivalPage = findFestivalPage();
        viewPager.setCurrentItem(festivalPage);
        updateIndicator(festivalPage);
        currentPage = festivalPage;
    }

    private void setupIndicators() {
        // Dots are appended to the layout without clearing it, and the first one starts
        // highlighted.
        LinearLayout layout = (LinearLayout)findViewById(R.id.halloween_tempmalte_select_indicator_layout);

        for (int i = 0; i < pageCount; i++) {
            ImageView indicator = new ImageView(this);
            indicator.setPadding(0,0, DensityUtil2.dpToPx(5.0F), 0);
            if(i == 0) {
                indicator.setImageResource(R.drawable.mainpage_model_indicator_gray);
                currentPage = 0;
            }
            else {
                indicator.setImageResource(R.drawable.mainpage_model_indicator);
            }
            indicatorViews.add(indicator);
            layout.addView(indicator);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Moves the highlight from currentPage to the new page; a page with no matching dot leaves the
     * indicators unchanged.
     */
    @Override
    public void onPageSelected(int page) {
        if (indicatorViews.size() > page) {
            if (currentPage != page) {
                PassportIdEvent.reportPassportIdSource((byte) 3);

                indicatorViews.get(currentPage).setImageResource(R.drawable.mainpage_model_indicator);
                currentPage = page;
                indicatorViews.get(currentPage).setImageResource(R.drawable.mainpage_model_indicator_gray);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Page count comes from the outer pageLayouts, while templates come from its own copy taken at
     * construction.
     */
    class TemplateAdapter extends PagerAdapter {

        private List<FestivalInfo> items;
        private LayoutInflater inflater;
        private int remainingRefreshes = 0;

        public TemplateAdapter(List<FestivalInfo> items, Context context) {
            this.items = new ArrayList<>(items);
            inflater = LayoutInflater.from(context);
        }

        public List<FestivalInfo> getItems() {
            return items;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return pageLayouts.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Counts pages before delegating, so the countdown in getItemPosition(Object) covers exactly the pages
         * that existed at this call.
         */
        @Override
        public void notifyDataSetChanged() {
            remainingRefreshes = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * Example: with three pages, the next three calls return -2 and later calls fall through
         * to the default, which reports the page unchanged.
         */
        @Override
        public int getItemPosition(Object object) {
            if (remainingRefreshes > 0) {
                remainingRefreshes--;
                // POSITION_NONE: forces the page to be re-created
                return -2;
            }
            return super.getItemPosition(object);
        }

        /**
         * Pages are reused layouts: children are built only while a layout is empty, so a page
         * destroyed and instantiated again keeps its items. Page p holds templates 3p to 3p + 2,
         * stopping at the end of the list; with 7 templates page 2 holds only template 6.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LinearLayout layout = null;
            if(pageLayouts.size() < position) {
                return null;
            }
            container.addView(pageLayouts.get(position), 0);
            layout = pageLayouts.get(position);

            if(layout.getChildCount() <= 0) {
                for(int i = 0; i < 3; i++) {
                    int itemPos = position * 3 + i;
                    if(itemPos >= this.items.size()) {
                        break;
                    }
                    RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.halloween_template_item_layout, null);
                    CircleImageView iconView = (CircleImageView) item.findViewById(R.id.halloween_template_iv);
                    TextView titleView = (TextView) item.findViewById(R.id.halloween_template_tv);
                    MappingDownloadingView downloadingView = (MappingDownloadingView)item.findViewById(R.id.item_halloween_downloading);
                    ImageView downloadStatus = (ImageView)item.findViewById(R.id.item_halloween_download_status);
                    final FestivalInfo festivalInfo = items.get(itemPos);
                    // Status 0 shows the download icon, 1 the progress view, 2 the failure icon,
                    // and 3 (downloaded) neither.
                    switch (festivalInfo.getStatus()) {
                        case 0:
                            downloadingView.setVisibility(View.GONE);
                            downloadStatus.setVisibility(View.VISIBLE);
                            downloadStatus.setImageResource(R.drawable.ic_halloween_download);
                            break;
                        case 1:
                            downloadStatus.setVisibility(View.GONE);
                            downloadingView.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            downloadStatus.setVisibility(View.VISIBLE);
                            downloadStatus.setImageResource(R.drawable.ic_halloween_download_fail);
                            break;
                        case 3:
                            downloadingView.setVisibility(View.GONE);
                            downloadStatus.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    // The icon value is first tried as a drawable name; if there is none and the
                    // value is not empty, ImageLoader loads it as an image URI with the 80dp size
                    // and caching options.
                    int iconResId = getResources().getIdentifier(festivalInfo.getIconUrl(), "drawable", "com.alterel.mastercamera");
                    if(iconResId == 0 && !TextUtils.isEmpty(festivalInfo.getIconUrl())) {
                        ImageViewAware imageViewAware = new ImageViewAware(iconView);
                        ImageLoader.getInstance().displayImage(festivalInfo.getIconUrl(),imageViewAware, displayImageOptions, imageSize, null, null);
                    }else {
                        iconView.setImageResource(iconResId);
                    }

                    titleView.setText(festivalInfo.getTitle());
                    // Each listener keeps page and slot; onItemClick turns them back into the list
                    // index.
                    iconView.setOnClickListener(new TemplateClickListener(position, i));
                    titleView.setOnClickListener(new TemplateClickListener(position, i));
                    // The title tag lets onItemClick find this item view inside its page with
                    // findViewWithTag.
                    item.setTag(festivalInfo.getTitle());

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // Splits the width left after three 80dp icons and 30dp into six equal
                    // margins, one on each side of each icon. At 1080px and 3x density: (1080 -
                    // 720 - 90) / 6 = 45px.
                    params.leftMargin = (screenWidth - 3 * DensityUtil2.dpToPx(80.0F) - DensityUtil2.dpToPx(30.0F)) / 6;
                    params.rightMargin = params.leftMargin;
                    item.setLayoutParams(params);
                    layout.addView(item);
                }
            }
            return layout;
        }
    }

    class TemplateClickListener implements View.OnClickListener {
        private int pageIndex;
        private int itemIndex;

        public TemplateClickListener(int pageIndex, int itemIndex) {
            this.pageIndex = pageIndex;
            this.itemIndex = itemIndex;
        }

        @Override
        public void onClick(View v) {
            onItemClick(pageIndex, itemIndex);
        }
    }

    /**
     * Index is pageIndex * 3 + itemIndex, e.g. page 1 slot 2 is template 5. Status 3 opens capture
     * with the template; status 0 or 2 swaps the status icon for the progress view and starts the
     * download; status 1, already downloading, does nothing.
     */
    private void onItemClick(int pageIndex, int itemIndex) {

        if (adapter.getItems() != null) {
            PassportIdEvent.reportPassportIdSource((byte) 2);

            int index = pageIndex * 3 + itemIndex;
            FestivalInfo festivalInfo = adapter.getItems().get(index);
            if (festivalInfo.getStatus() == 3) {
                HotspotModelClickReport report = new HotspotModelClickReport();
                report.reportHotspotModelClick(1, festivalInfo.getName(), 1);
                //进入
                Intent intent = new Intent(this, SimpleCaptureActivity.class);
                intent.putExtra("is_festival_flag", true);
                intent.putExtra("param_festival_bean", festivalInfo);
                startActivity(intent);
            }else if(festivalInfo.getStatus() == 0 || festivalInfo.getStatus() == 2 || festivalInfo.getStatus() == 0) {
                LinearLayout parent = (LinearLayout) pageLayouts.get(pageIndex);
                // Found by title tag within that page's layout, matching the tag set in
                // instantiateItem.
                RelativeLayout item = (RelativeLayout) parent.findViewWithTag(festivalInfo.getTitle());
                MappingDownloadingView downloadingView = (MappingDownloadingView) item.findViewById(R.id.item_halloween_downloading);
                downloadingView.setVisibility(View.VISIBLE);
                ImageView downloadStatus = (ImageView) item.findViewById(R.id.item_halloween_download_status);
                downloadStatus.setVisibility(View.GONE);
                FestivalConfigHelper.startDownload(festivalInfo);
            }
        }
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this,ActivityCamera3.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * An upgrade only reloads the list. A finished download shows a toast on failure status,
     * remembers the template name so the rebuilt pager opens on its page, saves the returned bean
     * to MappingDatabase and then reloads; a broadcast without the item extra is ignored.
     */
    class FestivalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.alterel.mastercamera.festvail.upgrade.finish".equals(intent.getAction())) {
                enableOrientationListener();
            } else if ("com.alterel.mastercamera.service.festivalDownload.finish".equals(intent.getAction())) {
                FestivalInfo festivalInfo = intent.getParcelableExtra("key_param_request_item");
                if (festivalInfo == null) {
                    return;
                }
                if (festivalInfo.getStatus() == 2) {
                    ToastUtils.showToast(context, getString(R.string.network_not_work));
                }
                selectedTag = festivalInfo.getName();
                MappingDatabase.getInstance().updateBean(festivalInfo);
                enableOrientationListener();
            }
        }
    }
}
