/*
 * Entry screen that first checks device support and shows a closing dialog when the device is not
 * supported. On the first launch ever it shows an intro; on any later launch it opens
 * ActivityCamera3 and finishes. The intro pairs a title pager with a video pager that drives it.
 * Each video page stacks a cover image, taken from a frame of its clip, over a looping VideoView.
 * When the pager settles on a new page, delayed handler posts swap which video plays and which
 * covers are shown. The skip, enter and back actions all open the camera, and each one reports an
 * action code through WelcomePageReport.
 */
package com.alterel.xcamera.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.WelcomePageReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.util2.DeviceSupport;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.CustomVideoView;
import com.alterel.xcamera.ui.widget.FollowViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplashActivity
  extends BaseCameraActivity
{
  byte pageCount = 3;
  private boolean beautyEnabled;
  private boolean firstLaunch;
  private Handler handler;
  private ViewGroup indicatorContainer;
  private ImageView[] indicators;
  /**
   * Index of the page whose video is playing. It changes only in the delayed swap after a scroll
   * settles, and it also selects which cover onPrepared hides and which video onResume restarts.
   */
  private int currentPage = 0;
  /**
   * Kept in step with videoItems and videoCovers: index i in each list belongs to videoResIds[i].
   */
  private List<VideoView> videoViews = new ArrayList();
  private List<ViewGroup> titleItems;
  private List<ViewGroup> videoItems;
  private List<ImageView> videoCovers;
  /**
   * Holds one clip when beauty is disabled and three otherwise. The page count, the number of
   * indicator dots and the reported page codes all depend on it.
   */
  private int[] videoResIds;
  private int[] titleResIds;
  private FollowViewPager titlePager;
  private FollowViewPager videoPager;
  private ImageView splashBg;
  private ImageView enterButton;
  private AlphaBtn skipButton;
  
  public SplashActivity()
  {
    this.videoItems = new ArrayList();
    this.titleItems = new ArrayList();
    this.videoCovers = new ArrayList();
  }
  
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Button -3 is the neutral button. The method returns without setting a layout, so firstLaunch
    // stays false and onResume builds nothing.
    if (!DeviceSupport.isSupported(getApplicationContext()))
    {
      AlertDialog localAlertDialog = new AlertDialog.Builder(this).create();
      localAlertDialog.setButton(-3, "确定", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          SplashActivity.this.finish();
        }
      });
      localAlertDialog.setMessage("您的手机暂不支持此应用。");
      localAlertDialog.setTitle("系统提示");
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.show();
      return;
    }
    // The stored flag is set during this check, so the intro is shown only once, even if the user
    // leaves it before finishing.
    this.firstLaunch = checkFirstLaunch();
    if (this.firstLaunch)
    {
      setContentView(R.layout.intro_page_layout);
      initViews();
      return;
    }
    launchIntent(new Intent(this, ActivityCamera3.class));
    finish();
  }
  
  private void launchIntent(Intent paramIntent)
  {
    startActivity(paramIntent);
  }
  
  /**
   * Sizes the view to the full display. The max height is set from the width times five, so on a
   * 1080-wide display the height is capped at 5400 px.
   */
  private void sizeToScreen(ImageView paramImageView)
  {
    Point localPoint = new Point();
    getWindowManager().getDefaultDisplay().getSize(localPoint);
    int i = localPoint.x;
    int j = localPoint.y;
    ViewGroup.LayoutParams localLayoutParams = paramImageView.getLayoutParams();
    localLayoutParams.width = i;
    localLayoutParams.height = j;
    paramImageView.setLayoutParams(localLayoutParams);
    paramImageView.setMaxWidth(i);
    paramImageView.setMaxHeight(i * 5);
  }
  
  /**
   * On an unsupported device this only finishes. Otherwise it reports code 6 while the intro is
   * showing and then opens the camera, the same way skip does.
   */
  public void onBackPressed()
  {
    if (!DeviceSupport.isSupported(getApplicationContext()))
    {
      finish();
      return;
    }
    if (this.firstLaunch) {
      reportIntroPage(6);
    }
    launchIntent(new Intent(this, ActivityCamera3.class));
    finish();
  }
  
  // Returns true only the first time, marking the intro as shown
  private boolean checkFirstLaunch()
  {
    if (!ConfigStore.isHasShowIntroPage1311())
    {
      ConfigStore.setHasShowIntroPage1311(true);
      return true;
    }
    return false;
  }
  
  /**
   * The order matters. setupIndicators and both pagers need videoResIds. The title pager must
   * exist before the video pager links to it. setupButtons runs last because it changes the margin
   * of the indicator container created earlier.
   */
  private void initViews()
  {
    this.beautyEnabled = ConfigStore.isBeautyEnabled();
    if (!this.beautyEnabled)
    {
      this.videoResIds = new int[] { R.raw.intro_blur };
      this.titleResIds = new int[] { R.drawable.intro_title_blur };
    }
    else
    {
      this.videoResIds = new int[] { R.raw.intro_beauty, R.raw.intro_blur, R.raw.intro_filter };
      this.titleResIds = new int[] { R.drawable.intro_title_beauty, R.drawable.intro_title_blur, R.drawable.intro_title_filter };
    }
    this.handler = new Handler();
    setupIndicators();
    setupTitlePager();
    setupVideoPager();
    setupButtons();
  }
  
  private void setupButtons()
  {
    this.skipButton = ((AlphaBtn)findViewById(R.id.intro_skip_iv));
    this.skipButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        SplashActivity.this.reportIntroPage(5);
        SplashActivity.this.launchIntent(new Intent(SplashActivity.this, ActivityCamera3.class));
        SplashActivity.this.finish();
      }
    });
    // 8 is GONE and 0 is VISIBLE, so the skip button shows only in the single-page, blur-only
    // intro.
    this.skipButton.setVisibility(this.beautyEnabled ? 8 : 0);
    this.splashBg = ((ImageView)findViewById(R.id.splash_bg));
    sizeToScreen(this.splashBg);
    this.enterButton = ((ImageView)findViewById(R.id.intro_page_enter_btn));
    this.enterButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        SplashActivity.this.reportIntroPage(4);
        Intent localIntent = new Intent(SplashActivity.this, ActivityCamera3.class);
        // The extra is added only when the blur-only intro was shown.
        if (!SplashActivity.this.beautyEnabled) {
          localIntent.putExtra("IMMD_TRY_BLUR", true);
        }
        SplashActivity.this.launchIntent(localIntent);
        SplashActivity.this.finish();
      }
    });
    Rect localRect = new Rect();
    getWindowManager().getDefaultDisplay().getRectSize(localRect);
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(localDisplayMetrics);
    // Example: with a real height of 1920 and a usable rect bottom of 1794, both the enter button
    // and the dots move 18 dp lower.
    int i = localDisplayMetrics.heightPixels;
    // Usable area is shorter than the real screen (e.g. a navigation bar): pull the bottom views down
    if (localRect.bottom != i)
    {
      ((RelativeLayout.LayoutParams)this.enterButton.getLayoutParams()).bottomMargin -= DensityUtil2.dpToPx(18.0F);
      ((RelativeLayout.LayoutParams)this.indicatorContainer.getLayoutParams()).bottomMargin -= DensityUtil2.dpToPx(18.0F);
    }
  }
  
  /**
   * For each clip, this inflates a page, sets its cover from a frame read by
   * MediaMetadataRetriever, and starts the video so it prepares. Every page except page 0 is
   * paused again 10 ms later, so only the first page keeps playing. It then attaches the adapter
   * and the page-change logic, selects page 0 and reports the starting page.
   */
  private void setupVideoPager()
  {
    this.videoPager = ((FollowViewPager)findViewById(R.id.viewPager_vv));
    this.videoPager.setFollowViewPager(this.titlePager);
    MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
    this.videoCovers.clear();
    this.videoItems.clear();
    this.videoViews.clear();
    int i = 0;
    while (i < this.videoResIds.length)
    {
      ViewGroup localViewGroup = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.intro_vv_item_layout, null);
      ImageView localImageView = (ImageView)localViewGroup.findViewById(R.id.intro_item_iv);
      localMediaMetadataRetriever.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + this.videoResIds[i]));
      localImageView.setImageBitmap(localMediaMetadataRetriever.getFrameAtTime());
      final CustomVideoView localCustomVideoView = (CustomVideoView)localViewGroup.findViewById(R.id.intro_item_vv);
      localCustomVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
        // This hides the cover of currentPage rather than the cover of the video that was
        // prepared, 400 ms after any prepare, and then sets that player to loop.
        public void onPrepared(MediaPlayer paramAnonymousMediaPlayer)
        {
          SplashActivity.this.handler.postDelayed(new Runnable()
          {
            public void run()
            {
              ((ImageView)SplashActivity.this.videoCovers.get(SplashActivity.this.currentPage)).setVisibility(8);
            }
          }, 400L);
          paramAnonymousMediaPlayer.setLooping(true);
        }
      });
      localCustomVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
      {
        public boolean onError(MediaPlayer paramAnonymousMediaPlayer, int paramAnonymousInt1, int paramAnonymousInt2)
        {
          // Returning false leaves the error to VideoView's default handling.
          return false;
        }
      });
      localCustomVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + this.videoResIds[i]));
      this.videoItems.add(localViewGroup);
      this.videoCovers.add(localImageView);
      this.videoViews.add(localCustomVideoView);
      localCustomVideoView.seekTo(0);
      localCustomVideoView.start();
      if (i != 0) {
        this.handler.postDelayed(new Runnable()
        {
          public void run()
          {
            localCustomVideoView.pause();
          }
        }, 10L);
      }
      i += 1;
    }
    try
    {
      // Releases the retriever once every cover frame has been read.
      localMediaMetadataRetriever.release();
    }
    catch (java.io.IOException localIOException) {}
    this.videoPager.setAdapter(new SplashPagerAdapter(this.videoItems));
    this.videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      boolean indicatorsHidden = false;
      
      public void onPageSelected(int paramAnonymousInt)
      {
        // Page codes: 1 for the beauty clip, 3 for the filter clip, and 2 for any other clip,
        // which is the blur clip.
        if (SplashActivity.this.videoResIds[paramAnonymousInt] == R.raw.intro_beauty) {
          SplashActivity.this.reportIntroPage(1);
        } else if (SplashActivity.this.videoResIds[paramAnonymousInt] == R.raw.intro_filter) {
          SplashActivity.this.reportIntroPage(3);
        } else {
          SplashActivity.this.reportIntroPage(2);
        }
      }
      
      public void onPageScrolled(int paramAnonymousInt1, float paramAnonymousFloat, int paramAnonymousInt2) {}
      
      // State 1 is dragging and state 0 is idle. The indicatorsHidden field is true once the pager
      // has settled. When a drag starts after that, the covers of every other page are shown, so
      // the neighbouring pages show still images during the swipe. When the pager settles on a new
      // page, 1 ms later the dots are updated and the old page's cover is shown. Then 20 ms after
      // that, the old video is stopped and hidden, currentPage moves to the new page, and its
      // video is shown, resumed and started.
      public void onPageScrollStateChanged(int paramAnonymousInt)
      {
        if (paramAnonymousInt == 1)
        {
          if (this.indicatorsHidden)
          {
            int i = 0;
            while (i < SplashActivity.this.videoResIds.length)
            {
              if (i != SplashActivity.this.currentPage) {
                ((ImageView)SplashActivity.this.videoCovers.get(i)).setVisibility(0);
              }
              i += 1;
            }
            this.indicatorsHidden = false;
          }
        }
        else if (paramAnonymousInt == 0)
        {
          this.indicatorsHidden = true;
          if (SplashActivity.this.currentPage != SplashActivity.this.videoPager.getCurrentItem())
          {
            SplashActivity.this.handler.postDelayed(new Runnable()
            {
              public void run()
              {
                // Example: a swipe from 0 to 1 highlights dot 1 and shows cover 0, while
                // currentPage is still 0. The inner post then stops video 0 and switches to video
                // 1. When video 1 is prepared, onPrepared hides cover 1 after 400 ms.
                int i = SplashActivity.this.videoPager.getCurrentItem();
                SplashActivity.this.updateIndicator(i);
                ((ImageView)SplashActivity.this.videoCovers.get(SplashActivity.this.currentPage)).setVisibility(0);
                ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).seekTo(0);
                ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).start();
                SplashActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).stopPlayback();
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).pause();
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).setVisibility(8);
                    SplashActivity.this.currentPage = SplashActivity.this.videoPager.getCurrentItem();
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).setVisibility(0);
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).resume();
                    ((VideoView)SplashActivity.this.videoViews.get(SplashActivity.this.currentPage)).start();
                  }
                }, 20L);
              }
            }, 1L);
          }
        }
      }
    });
    // Reports 1 when beauty is enabled, because the first clip is then the beauty clip, and 2
    // otherwise, because the only clip is the blur clip.
    this.videoPager.setCurrentItem(0);
    this.videoViews.get(0).start();
    if (this.beautyEnabled) {
      reportIntroPage(1);
    } else {
      reportIntroPage(2);
    }
  }
  
  /**
   * Adds one dot per clip with dot 0 highlighted, or hides the container when there is a single
   * clip. In that case indicators stays null, which is safe because updateIndicator runs only
   * after a page change, and that needs more than one page.
   */
  private void setupIndicators()
  {
    this.indicatorContainer = ((ViewGroup)findViewById(R.id.viewGroup));
    if (this.beautyEnabled)
    {
      this.indicatorContainer.setVisibility(0);
      this.indicatorContainer.removeAllViews();
      this.indicators = new ImageView[this.videoResIds.length];
      int i = 0;
      while (i < this.indicators.length)
      {
        ImageView localImageView = new ImageView(this);
        localImageView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        this.indicators[i] = localImageView;
        if (i == 0) {
          this.indicators[i].setBackgroundResource(R.drawable.icon_intro_round_normal);
        } else {
          this.indicators[i].setBackgroundResource(R.drawable.icon_intro_round_down);
        }
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(-2, -2));
        // A right margin only after the first two dots leaves 14.5 dp of space between the three
        // dots and none after the last one.
        if ((i == 0) || (i == 1)) {
          localLayoutParams.rightMargin = DensityUtil2.dpToPx(14.5F);
        }
        this.indicatorContainer.addView(localImageView, localLayoutParams);
        i += 1;
      }
    }
    else
    {
      this.indicatorContainer.setVisibility(8);
    }
  }
  
  /**
   * Builds the full-screen title pages. The video pager moves this pager through
   * setFollowViewPager, so no listener is attached here.
   */
  private void setupTitlePager()
  {
    this.titlePager = ((FollowViewPager)findViewById(R.id.viewPager_title));
    int i = 0;
    while (i < this.titleResIds.length)
    {
      ViewGroup localViewGroup = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.intro_title_item_layout, null);
      ImageView localImageView = (ImageView)localViewGroup.findViewById(R.id.intro_item_iv);
      localImageView.setImageResource(this.titleResIds[i]);
      sizeToScreen(localImageView);
      this.titleItems.add(localViewGroup);
      i += 1;
    }
    this.titlePager.setAdapter(new SplashPagerAdapter(this.titleItems));
  }
  
  /**
   * Highlights only the dot at the given index and dims all the others.
   */
  private void updateIndicator(int paramInt)
  {
    int i = 0;
    while (i < this.indicators.length)
    {
      if (i == paramInt) {
        this.indicators[i].setBackgroundResource(R.drawable.icon_intro_round_normal);
      } else {
        this.indicators[i].setBackgroundResource(R.drawable.icon_intro_round_down);
      }
      i += 1;
    }
  }
  
  private void reportIntroPage(int paramInt)
  {
    WelcomePageReport localWelcomePageReport = new WelcomePageReport();
    // The second value is 1 for the beauty intro and 2 for the blur-only intro. The action codes
    // used in this activity are 1 to 3 for pages, 4 for enter, 5 for skip and 6 for back.
    localWelcomePageReport.reportWelcomeAction(paramInt, this.beautyEnabled ? 1 : 2);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  protected void onPause()
  {
    super.onPause();
    // Only videos that report canPause are paused and stopped. onResume later restarts just the
    // current page.
    Iterator<VideoView> localIterator = this.videoViews.iterator();
    while (localIterator.hasNext())
    {
      VideoView localVideoView = localIterator.next();
      if (localVideoView.canPause())
      {
        localVideoView.pause();
        localVideoView.stopPlayback();
      }
    }
  }
  
  protected void onResume()
  {
    super.onResume();
    // An empty list means initViews has not run. The non-first-launch and unsupported paths never
    // build videos.
    if (this.videoViews.size() == 0)
    {
      // The intro views exist only when the intro layout was set
      if (this.firstLaunch) {
        initViews();
      }
    }
    else
    {
      // resume reopens a video that was stopped in onPause, and start then plays it again.
      this.videoViews.get(this.currentPage).resume();
      this.videoViews.get(this.currentPage).start();
    }
  }
  
  /**
   * Serves the prebuilt page views. Each view is its own key, so isViewFromObject compares
   * identity.
   */
  public class SplashPagerAdapter
    extends PagerAdapter
  {
    private List<ViewGroup> items;
    
    public SplashPagerAdapter(List<ViewGroup> paramList)
    {
      this.items = paramList;
    }
    
    public int getCount()
    {
      return this.items.size();
    }
    
    public boolean isViewFromObject(View paramView, Object paramObject)
    {
      return paramView == paramObject;
    }
    
    /**
     * Removes the page from the pager but keeps it in the list, so instantiateItem can add the
     * same view again later.
     */
    public void destroyItem(View paramView, int paramInt, Object paramObject)
    {
      ((ViewPager)paramView).removeView(this.items.get(paramInt));
    }
    
    public Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
    {
      paramViewGroup.addView(this.items.get(paramInt));
      return this.items.get(paramInt);
    }
  }
}
