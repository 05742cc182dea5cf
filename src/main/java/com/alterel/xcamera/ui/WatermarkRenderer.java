/*
 * Builds the custom watermark bitmap for an overlay filter and, on a background thread, adjusts
 * its visibility from the media player's playback position. drawWatermark picks an image or one of
 * three text layouts by info.type; setTimestamp then chooses a refresh mode from info.category,
 * applies it once and wakes the refresh thread, which reapplies it every 10 ms until stopRefresh.
 * The thread starts in the constructor and waits on a lock while disabled.
 */
package com.alterel.xcamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.filter.ImageOverlayFilter;
import com.alterel.xcamera.ui.model.WatermarkInfo;
import com.alterel.xcamera.util2.BitmapLoader;

/**
 * 为视频水印生成Bitmap，并在播放过程中根据播放位置由刷新线程调整水印的显示
 */
public class WatermarkRenderer {
    /**
     * Static, so shared by every instance: a notifyAll wakes all refresh threads, and each
     * rechecks its own flags before waiting again.
     */
    private static final Object LOCK = new Object();

    private ImageOverlayFilter overlayFilter;
    private RefreshThread refreshThread;
    private MediaPlayer mediaPlayer;

    public WatermarkRenderer(ImageOverlayFilter overlayFilter, MediaPlayer mediaPlayer) {
        this.overlayFilter = overlayFilter;
        this.mediaPlayer = mediaPlayer;
        // The thread starts at once but stays parked until setTimestamp enables it or stopRefresh
        // stops it.
        refreshThread = new RefreshThread(10);
        refreshThread.start();
    }

    public void stopRefresh(){
        if(refreshThread != null){
            // stopped is set before notifying under the lock, so a thread that is about to wait
            // sees it and exits instead of blocking.
            refreshThread.stopped = true;
            synchronized (LOCK){
                LOCK.notifyAll();
            }
        }
    }

    /**
     * 设置刷新方式，-1表示不需要刷新
     * @param info 水印信息
     */
    public void setTimestamp(WatermarkInfo info) {
        // 不需要修改
        if (info.category == -1) {
            // 不需要不断更新
            refreshThread.enabled = false;
        } else {
            // 实时更新Overlay画面
            refreshThread.position = info.category;
            // position holds the category code later passed to refreshOverlay, not a playback
            // time; with category -1 the thread stays parked and the overlay keeps its last look.
            refreshThread.enabled = true;
            // 更新Overlay一次
            refreshOverlay(info.category);
            // 唤醒
            synchronized (LOCK){
                LOCK.notifyAll();
            }
        }
    }

    /**
     * 根据水印类型生成在每一帧上混合的Bitmap
     * @param info WatermarkInfo
     * @param resolution 分辨率
     */
    public void drawWatermark(Context context, WatermarkInfo info, int resolution) {
        // Types 1 to 4 each set a new watermark bitmap; any other type leaves the filter's
        // watermark unchanged.
        switch (info.type) {
            case 1:
                // 按视频分辨率加载水印图片
                Bitmap timeLocation = BitmapLoader.loadBitmap(context, info.layout, resolution);
                overlayFilter.setWatermark(timeLocation);
                break;
            case 2:
                renderTextLayout(context,
                        R.layout.watermark_edit_photo_by_layout,
                        R.id.infoTextView, // 和水印布局的id对应
                        info.text, resolution);
                break;
            case 3:
                renderTextLayout(context,
                        R.layout.watermark_edit_video_title_layout,
                        R.id.infoTextView, // 和水印布局的id对应
                        info.text, resolution);
                break;
            case 4:
                renderTextLayout(context,
                        R.layout.watermark_edit_video_title_2_layout,
                        R.id.infoTextView, // 和水印布局的id对应
                        info.text, resolution);
                break;
            default:
                break;
        }
    }

    private void renderTextLayout(Context context, int layoutResId, int editTextId, String text,
                                  int resolution) {
        // 生成Bitmap
        ViewGroup editPointHome = (ViewGroup) LayoutInflater.from(context)
                .inflate(layoutResId, null);
        // The given id must name a TextView inside the inflated layout, which is inflated without
        // a parent and then captured as a bitmap.
        TextView vInfo = (TextView) editPointHome.findViewById(editTextId);
        vInfo.setText(text);

        Bitmap editPhoto = BitmapLoader.captureView(editPointHome, resolution);
        overlayFilter.setWatermark(editPhoto);
    }

    /**
     * Runs once from setTimestamp and then on the refresh thread every interval.
     */
    void refreshOverlay(int type) {
        switch (type) {
            case 1:
                // 头尾渐变
                int position = mediaPlayer.getCurrentPosition();
                // Type 1 fades in over the first 150 ms and out in the 150 ms before 2500 ms: at
                // 40 ms it calls fadeIn(110), at 2400 ms fadeOut(100); outside those windows
                // nothing changes.
                if (position < 150) {
                    overlayFilter.fadeIn(150 - position);
                } else if (position > 2350 && position < 2500) {
                    // 接近2500ms时淡出
                    overlayFilter.fadeOut(2500 - position);
                }
                break;
            case 2:
                // 头尾渐变
                position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();

                // Type 2 does the same against the end: with a 10000 ms duration it fades in
                // between 7500 and 7650 ms (at 7600, fadeIn(50)) and fades out after 9850 ms (at
                // 9900, fadeOut(100)).
                if (position > (duration - 2500) && position < (duration - 2350)) {
                    // 接近结尾，进行fadeIn
                    overlayFilter.fadeIn(150 - (position - (duration - 2500)));
                } else if (position > (duration - 150)) {
                    // 接近结尾时淡出
                    overlayFilter.fadeOut(duration - position);
                }
                break;
            case 3:
                // 全程永久显示
                overlayFilter.setVisible(true);
                break;
            // Any other code, such as 0, hides the overlay.
            default:
                // 不显示
                overlayFilter.setVisible(false);
                break;
        }
    }

    /** 水印刷新线程 */
    private class RefreshThread extends Thread {
        volatile boolean stopped;

        /** 决定刷新间隔 */
        int intervalMs;
        /** 决定线程状态 */
        volatile boolean enabled;

        volatile int position;

        RefreshThread(int intervalMs) {
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            while (true) {
                if (!enabled) {
                    synchronized (LOCK) {
                        try {
                            // enabled and stopped are checked again inside the lock, so a notify
                            // sent between the outer check and wait is not lost.
                            if (!enabled && !stopped) {
                                LOCK.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // After waking, loop back to recheck enabled unless stopped.
                    if (!stopped) {
                        continue;
                    }
                }
                if(stopped){
                    break;
                }

                try {
                    refreshOverlay(position);
                } catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    // stopRefresh does not interrupt this sleep, so exit can lag by up to one
                    // interval.
                    sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
