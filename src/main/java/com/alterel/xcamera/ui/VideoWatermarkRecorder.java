/*
 * Renders a source video through a GPU filter pipeline with optional overlay, logo and custom
 * watermark layers, and records the result to a new video file on its own thread. run builds the
 * pipeline, starts the recorder, then wires a MediaPlayer whose decoded frames wake the loop in
 * processCommands, which renders one frame per wake-up. Player, recorder and readback callbacks
 * coordinate with that loop only through the shared command and state atomics and the frameSignal
 * condition. Setters and the progress listener must be set before start(), and the outcome is
 * posted to the main thread after resources are released.
 */
package com.alterel.xcamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.EGLContext;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;

import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.ImageOverlayFilter;
import com.alterel.xcamera.render.VideoFrameRenderer;
import com.alterel.xcamera.ui.model.WatermarkInfo;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.BitmapLoader;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * 输出制作了水印和特效的视频
 */
public class VideoWatermarkRecorder extends Thread {
    /**
     * notifyProgress posts one of these per finished run, chosen from the final state value.
     */
    public static interface ProgressListener {
        void onStopped();

        void onSaved(String videoSavePath, int videoWidth, int videoHeight);

        void onCancelled();
    }

    private Context context = null;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Last lifecycle value written by cancel or by player and recorder callbacks; notifyProgress
     * maps FINISHED to onSaved, CANCELED to onCancelled, and every other value, including FAILED
     * and STOPPED, to onStopped.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    private static final int STATE_PLAYING = 1; // 播放中
    private static final int STATE_RECORDING = 2; // 录制中
    private static final int STATE_FINISHED = 3; // 已完成
    private static final int STATE_STOPPED = 4; // 已中止
    private static final int STATE_CANCELED = 5; // 已取消
    private static final int STATE_FAILED = 6; // 失败

    /**
     * Request read by processCommands on each pass: START installs the readback target once and is
     * replaced by RECORDING, FINISH calls resumeReadback on every pass, and only EXIT ends the
     * loop.
     */
    private final AtomicInteger command = new AtomicInteger(0);
    private static final int COMMAND_START = 1;
    private static final int COMMAND_RECORDING = 2;
    private static final int COMMAND_FINISH = 3;
    private static final int COMMAND_EXIT = 4;

    private ProgressListener progressListener = null;

    /**
     * Holds run back before notifyProgress while the recorder is between onRecordStart, which
     * closes it, and onRecordReset, which reopens it; if recording never starts it stays open and
     * run does not wait.
     */
    private ConditionVariable recordingReady = new ConditionVariable();

    private PixelBuffer gpuImage = null;
    // 渲染器，持有滤镜管道和mediaPlayer
    private VideoFrameRenderer renderer = null;
    // 滤镜管道，负责实际的帧数据转换，是最终GPUImage所有的filter的组合体
    private CameraRenderer pipeline = null;

    /**
     * Auto-reset wake-up for the render loop: awaitFrame blocks until some callback opens it and
     * then closes it again, so several signals between two waits count as one.
     */
    private final ConditionVariable frameSignal = new ConditionVariable();

    private int watermarkResId = 0;
    // 上图样式：用户选择后显示的水印Bitmap
    private Bitmap overlayBitmap = null;
    // 自定义水印，作为pipeline的blendFilter
    private WatermarkInfo watermarkInfo = null;
    private ImageOverlayFilter overlayFilter = null;
    private WatermarkRenderer watermarkRenderer = null;

    private String videoSavePath = null;
    private PhotoTask mediaRecorder = null;
    private MediaPlayer mediaPlayer;
    // true表示已准备好并开始播放，false表示没有准备
    private AtomicBoolean playing = new AtomicBoolean(false);

    private int outputWidth = 0;
    private int outputHeight = 0;
    private Rotation rotation = null;
    private CameraUtil config = null;
    // 保存到外部而不是内部目录
    private boolean saveToExternal = false;

    public VideoWatermarkRecorder(final Context context, Rotation rotation, CameraUtil config,
                                  boolean saveToExternal) {
        this.context = context;
        this.rotation = rotation;
        this.config = config;
        this.saveToExternal = saveToExternal;

        // Quarter-turn rotations swap the output axes: a 1920x1080 config with ROTATION_90 gives
        // outputWidth 1080 and outputHeight 1920.
        boolean crop = (Rotation.ROTATION_90 == rotation)
                || (Rotation.ROTATION_270 == rotation);

        outputWidth = crop ? config.getHeight() : config.getWidth();
        outputHeight = crop ? config.getWidth() : config.getHeight();
    }

    public void setProgressListener(final ProgressListener onProgressListener) {
        this.progressListener = onProgressListener;
    }

    /**
     * The recorder takes over this bitmap: releaseResources recycles it when run ends, so the
     * caller must not draw it afterwards.
     */
    public void setOverlayBitmap(Bitmap offscreenBitmap) {
        overlayBitmap = offscreenBitmap;
    }

    public void setWatermarkResId(int watermarkResId) {
        this.watermarkResId = watermarkResId;
    }

    public void setWatermarkInfo(WatermarkInfo info) {
        watermarkInfo = info;
    }

    /**
     * Callable from any thread: STOPPED makes stopRecorder cancel instead of stop, FINISH switches
     * the loop to resumeReadback, and the signal wakes the loop if it is waiting for a frame; the
     * loop still only leaves after the readback callback sets EXIT.
     */
    public void cancel() {
        state.set(STATE_STOPPED);
        command.set(COMMAND_FINISH);
        signalFrame();
    }

    /**
     * 获取视频时长
     *
     * @return int 视频时长 -1: 结果不确定
     */
    public int getDuration() {
        // Once FINISHED both getters return 1, so a position-to-duration ratio reads as complete;
        // -1 covers the time before onPrepared and after stopPlayer.
        if (state.get() == STATE_FINISHED) {
            return 1;
        }

        // 播放视频
        if (playing.get()) {
            return mediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * 获取视频播放位置
     *
     * @return int 视频播放位置 -1: 结果不确定
     */
    public int getCurrentPosition() {
        if (state.get() == STATE_FINISHED) {
            return 1;
        }

        // 播放视频
        if (playing.get()) {
            return mediaPlayer.getCurrentPosition();
        }

        return -1;
    }

    /** Overrides of Thread */
    @Override
    public void run() {
        // 启动时open，录制器回调会close/open，结束前在此等待回调再次open
        recordingReady.open();
        setupPipeline();
        // If the recorder cannot start, playback and the loop are skipped, but resources are still
        // released and the listener still notified.
        if (prepareRecorder()) {
            // 预先初始化MediaPlayer
            setupPlayer();
            // 处理与录制相关的命令
            processCommands();
            stopPlayer();
            // stopRecorder decides between cancel and stop from the state reached once the loop
            // has ended.
            stopRecorder();
        }
        releaseResources();
        // Waits for onRecordReset when recording started, so the listener is only told after the
        // recorder has reset.
        recordingReady.block();
        notifyProgress();
    }


    /** Method of VideoWatermarkRecorder */
    private void setupPipeline() {
        // 准备滤镜管道
        pipeline = new CameraRenderer(RenderMode.VIDEO);
        pipeline.setMirrored(false);
        pipeline.a(rotation, false, false);
        // 准备所有的水印
        setupOverlays();
        // 准备renderer
        renderer = new VideoFrameRenderer(pipeline);
        renderer.setOutputWidth(outputWidth);
        // The renderer gets both the rotated output width and the unrotated config size.
        renderer.setOutputSize(config.getWidth(), config.getHeight());
        renderer.setRotation(rotation);
        // 准备gpuImage
        gpuImage = new PixelBuffer(outputWidth, outputHeight);
        gpuImage.a(renderer);
    }

    private void setupOverlays() {
        // 上图样式水印
        if (overlayBitmap != null) {
            // Each layer goes through a different pipeline method: the overlay bitmap through
            // addFilter, the logo through setMaskFilter, and the custom watermark later through
            // setBlendFilter.
            jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter bitmapFilter = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
            bitmapFilter.a(overlayBitmap);
            pipeline.addFilter(bitmapFilter);
        }
        // 固定水印Logo
        if (watermarkResId != 0) {
            // outputWidth is passed to the loader; the logo sits top-right for external saves and
            // bottom-right otherwise.
            Bitmap logo = BitmapLoader.loadBitmap(context, watermarkResId, outputWidth);
            int gravity = saveToExternal ? Gravity.RIGHT | Gravity.TOP : Gravity.RIGHT | Gravity.BOTTOM;
            ImageOverlayFilter logoFilter = new ImageOverlayFilter(logo, gravity, false);
            // 默认永久显示Logo
            logoFilter.setVisible(true);
            pipeline.setMaskFilter(logoFilter);
        }
    }

    private void startWatermark() {
        // Reached from onPrepared; the custom layer is built only when a WatermarkInfo was set.
        if (watermarkInfo != null && mediaPlayer != null) {
            // 自定义水印
            overlayFilter = new ImageOverlayFilter();
            pipeline.setBlendFilter(overlayFilter);
            watermarkRenderer = new WatermarkRenderer(overlayFilter, mediaPlayer);
            // 判断是否在主线程
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // The shorter output side is used: a 1080x1920 output gives 1080.
                int resolution = Math.min(outputWidth, outputHeight);
                watermarkRenderer.drawWatermark(context, watermarkInfo, resolution);
            } else {
                final ConditionVariable ready = new ConditionVariable();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int resolution = Math.min(outputWidth, outputHeight);
                        watermarkRenderer.drawWatermark(context, watermarkInfo, resolution);
                        ready.open();
                    }
                });
                ready.block();
            }
            watermarkRenderer.setTimestamp(watermarkInfo);
        }
    }

    /**
     * Every step is null-guarded because run calls this even when prepareRecorder failed; the
     * refresh thread is told to stop first, before the filters are torn down.
     */
    private void releaseResources() {
        if (watermarkRenderer !=null) {
            watermarkRenderer.stopRefresh();
        }
        // 释放视频纹理
        if (renderer != null) {
            renderer.release();
        }
        // 释放滤镜管道
        if (pipeline != null) {
            pipeline.Q();
            pipeline = null;
        }
        // 释放上图样式水印资源
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        // 删除 gpuImage
        if (gpuImage != null) {
            gpuImage.c();
            gpuImage = null;
        }
    }

    private boolean prepareRecorder() {
        videoSavePath = saveToExternal ? AppDirs.getExternalVideoPath() : AppDirs.getInternalVideoPath();

        // An empty path is thrown as an error on the recorder thread rather than returned as
        // false.
        if (TextUtils.isEmpty(videoSavePath)) {
            throw new IllegalStateException("mVideoSavePath is null!");
        }

        // 添加视频路径
        CameraUtil info = new CameraUtil(outputWidth, outputHeight,
                config.getBitRate(), config.getFrameRate(), config.getIFrameInterval(), videoSavePath);

        // 准备录制
        mediaRecorder = new PhotoTask(new RecorderListener());
        // A false start leaves mediaRecorder null and makes run skip playback and stopRecorder.
        if (!mediaRecorder.start(info)) {
            mediaRecorder = null;
            return false;
        }

        // 立即开始录制
        mediaRecorder.start();
        return true;
    }

    private void stopRecorder() {
        // stopRecorder is only called after prepareRecorder returned true, so this check guards
        // that order.
        if (mediaRecorder == null) {
            throw new IllegalStateException("mMediaRecorder == null!");
        }
        // 被中止时取消录制，否则正常结束
        if (state.get() == STATE_STOPPED) {
            mediaRecorder.cancel();
        } else {
            mediaRecorder.stop();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    private void setupPlayer() {
        playing.set(false);
        mediaPlayer = new MediaPlayer();
        try {
            // An IOException from the source path is rethrown unchecked on the recorder thread.
            mediaPlayer.setDataSource(config.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // 三种listener都放在同一类里
        PlayerListener mediaListener = new PlayerListener();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mediaListener);
        mediaPlayer.setOnCompletionListener(mediaListener);
        mediaPlayer.setOnErrorListener(mediaListener);
        // 有新的视频帧时唤醒渲染循环
        renderer.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                signalFrame();
            }
        });
        renderer.setMediaPlayer(mediaPlayer);
        // 在OnPrepared回调中才start
    }

    private void stopPlayer() {
        if (mediaPlayer != null) {
            // 不需要判断是否已经start，直接release
            playing.set(false);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void processCommands() {
        // 在COMMAND_EXIT之前，一直循环
        while (true) {
            if (command.get() == COMMAND_START) {
                command.set(COMMAND_RECORDING);
                // Done on the first pass after onPrepared sets START; moving to RECORDING keeps it
                // from being installed again.
                pipeline.setReadbackTarget(new EglListener());
            } else if (command.get() == COMMAND_FINISH) {
                // After completion, cancel or a recorder error the loop keeps rendering and
                // calling this until the readback callback's final call sets EXIT.
                pipeline.resumeReadback();
            } else if (command.get() == COMMAND_EXIT) {
                return;
            }
            // 渲染下一帧，并等待新帧
            gpuImage.a();
            awaitFrame();
        }
    }

    private void awaitFrame() {
        frameSignal.block();
        // Closing right after waking is what makes the next awaitFrame block; left open, the loop
        // would spin without waiting.
        frameSignal.close();
    }

    private void signalFrame() {
        frameSignal.open();
    }


    private void notifyProgress() {
        // The listener must be set before start(); otherwise this throws on the recorder thread
        // after resources were already released.
        if (progressListener == null) {
            throw new IllegalStateException("mOnProgressListener == null");
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state.get() == STATE_FINISHED) {
                    progressListener.onSaved(videoSavePath, outputWidth, outputHeight);
                } else if (state.get() == STATE_CANCELED) {
                    progressListener.onCancelled();
                } else {
                    progressListener.onStopped();
                }
            }
        });
    }

    /**
     * Forwards the pipeline's readback callbacks to the recorder's renderer; only the no-argument
     * callback ends the loop.
     */
    private class EglListener implements jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f {
        @Override
        public void a(EGLContext context) {
            mediaRecorder.getRenderer().a(context);
        }

        @Override
        public void a(int fb, FloatBuffer cube, FloatBuffer buffer,
                      jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
            mediaRecorder.getRenderer().a(fb, cube, buffer, matrix);
        }

        @Override
        public void a() {
            mediaRecorder.getRenderer().a();
            // Setting EXIT and waking the loop is the only way processCommands returns.
            command.set(COMMAND_EXIT);
            signalFrame();
        }
    }

    private class PlayerListener implements
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Rejects callbacks from any player other than the current one.
            if (mp != mediaPlayer) {
                throw new IllegalStateException("mediaPlayer != mMediaPlayer");
            }
            // The watermark is built and its refresh mode set before playing becomes true and
            // before playback starts.
            startWatermark();
            playing.set(true);
            // 循环立即开始播放
            command.set(COMMAND_START);
            mediaPlayer.start();
            state.set(STATE_PLAYING);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // 即将停止
            command.set(COMMAND_FINISH);
            // 唤醒渲染循环
            signalFrame();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            throw new IllegalStateException("MediaPlayer error. " +
                    "what = " + what + ", extra = " + extra);
        }
    }

    /**
     * Recorder callbacks mostly just record a state; only onRecordError also moves the loop to
     * FINISH and wakes it.
     */
    private class RecorderListener implements PhotoTask.RecorderCallback {
        @Override
        public void onRecordStart() {
            state.set(STATE_RECORDING);
            // Closing makes run wait at recordingReady.block until onRecordReset reopens it.
            recordingReady.close();
        }

        @Override
        public void onRecordFinish(CameraUtil info) {

            state.set(STATE_FINISHED);
        }

        @Override
        public void onRecordReset() {
            recordingReady.open();
        }

        @Override
        public void onRecordStopped() {
            // CANCELED here, unlike STOPPED from cancel(), is what makes notifyProgress call
            // onCancelled.
            state.set(STATE_CANCELED);
        }

        @Override
        public void onRecordError(int what, String point, String extra) {
            state.set(STATE_FAILED);
            command.set(COMMAND_FINISH);
            signalFrame();
        }
    }
}
