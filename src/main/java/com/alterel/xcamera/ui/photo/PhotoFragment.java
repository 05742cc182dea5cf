/*
 * Shows one media item on one page: a still image in a zoomable PhotoView loaded through Universal
 * Image Loader, a video as a thumbnail with a play button that swaps to a VideoView, or a GIF
 * decoded into a Movie for GifView. The host configures it through setters (loader, display
 * options, target size, view bounds, position, tap listener) and hands over the item with
 * setMediaItem. The item is bound at once if the views exist, otherwise in bindViews after
 * creation. bindMediaItem picks the media type from the MIME type, toggles which child view is
 * visible, and records sizes that the host reads through getDisplaySize and getLoadedSize.
 * Lifecycle callbacks, pauseMedia and releaseResources stop playback, and taps are forwarded to
 * TapListener.
 */
package com.alterel.xcamera.ui.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Movie;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.util2.BitmapUtils;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.ThumbnailLoader;
import com.alterel.xcamera.ui.view.GifView;
import com.alterel.xcamera.ui.widget.photoview.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Values of mediaType, chosen from the item's MIME type in bindMediaItem and returned by
     * getMediaType.
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_GIF = 2;

    /**
     * Optional; each tap path checks it for null before calling onTap.
     */
    private TapListener tapListener;

    private RelativeLayout rootLayout;
    private VideoView videoView;
    private ImageView playButton;
    private PhotoView photoView;
    private ImageView videoThumb;
    private GifView gifView;
    /**
     * Used only for still images; bindMediaItem passes both to the size computation and the image
     * loader, so they should be set before an image is bound.
     */
    private DisplayImageOptions displayOptions;
    private ImageSize targetSize;

    /**
     * Needed before a video item is bound; bindMediaItem calls it without a null check.
     */
    private ThumbnailLoader thumbLoader;
    private MediaItem mediaItem;

    /**
     * Both animators are created on first use and reused; each fade cancels the other animator
     * before starting, so the two never run together.
     */
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    /**
     * Stays 0, i.e. MEDIA_TYPE_IMAGE, until bindMediaItem runs.
     */
    private int mediaType;
    /**
     * Non-null means the VideoView already has its path and listeners; onDestroyView and
     * releaseResources clear it so the next playVideo sets them up again.
     */
    private MediaController mediaController;
    private GestureDetector gestureDetector;
    /**
     * Set only when a tap pauses a playing video; the play button then resumes with start()
     * instead of going through playVideo.
     */
    private boolean paused = false;

    /**
     * Width at index 0 and height at index 1 in pixels. getDisplaySize hands out this same array,
     * so later binds change what a caller already holds.
     */
    private int[] displaySize = new int[2];
    /**
     * Width and height actually requested from the image loader; written only for still images.
     */
    private int[] loadedSize = new int[2];
    private int position;
    /**
     * Bounds given to computeScaledSize in updateSize; left unset they are 0.
     */
    private int viewWidth;
    private int viewHeight;

    public void setViewWidth(int width) {
        viewWidth = width;
    }

    public void setViewHeight(int height) {
        viewHeight = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_photoview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be bound before initListeners, which dereferences them; bindViews also binds
        // an item that arrived before the view existed.
        bindViews(view);
        initListeners();
    }

    public void setLoader(ThumbnailLoader loader) {
        thumbLoader = loader;
    }

    public int getMediaType() {
        return mediaType;
    }

    private void initListeners() {
        playButton.setOnClickListener(this);
        photoView.setOnClickListener(this);
        videoThumb.setOnClickListener(this);

        // Touches on the video go through a GestureDetector so single taps can be told apart; the
        // detector is built on the first touch.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {

                            // On a playing video a tap pauses it and shows the button; on a
                            // stopped video it toggles the button's visibility instead.
                            if (videoView.isPlaying()) {
                                paused = true;
                                videoView.pause();
                                fadeInPlayButton();
                            }else{
                                if (playButton.getVisibility() == View.VISIBLE) {
                                    fadeOutPlayButton();
                                }else{
                                    fadeInPlayButton();
                                }
                            }

                            if (tapListener != null) {
                                tapListener.onTap();
                            }
                            return true;
                        }
                    });
                }

                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public interface TapListener {
        public void onTap();
    }

    private void bindViews(View view) {

        rootLayout      = (RelativeLayout) view.findViewById(R.id.item_photoview_root);
        videoView       = (VideoView) view.findViewById(R.id.item_photoview_vv);
        playButton      = (ImageView) view.findViewById(R.id.item_photoview_iv_play);
        photoView       = (PhotoView) view.findViewById(R.id.item_photoview_pv);
        videoThumb      = (ImageView) view.findViewById(R.id.item_photoview_iv_video);
        gifView         = (GifView) view.findViewById(R.id.item_photoview_gif);

        // Covers setMediaItem being called before onCreateView, when the views were still null.
        if (mediaItem != null) {
            bindMediaItem(mediaItem);
        }
    }

    public void resetBackground() {
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        photoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("Fragment Photo onPause " + position);
        // The video is hidden behind its thumbnail and play button, and paused is cleared, so the
        // next click on the play button goes through playVideo rather than a plain start().
        if (videoView != null && videoView.canPause()) {
            paused =false;
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            videoThumb.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }

        // GIF playback is paused only when a Movie was actually decoded.
        if (gifView != null) {
            if (gifView.getMovie() != null) {
                gifView.setPaused(true);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(gifView != null) {
            if (gifView.getMovie() != null && gifView.canResume()) {
                gifView.setPaused(false);
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the player and drops the controller, so playVideo configures the player again the
        // next time it runs.
        videoView.stopPlayback();
        mediaController = null;
    }

    @Override
    public void onClick(View v) {
        // Taps on the image or the video thumbnail only notify the listener; the play button also
        // resumes or starts the video first.
        switch (v.getId()) {
            case R.id.item_photoview_iv_video:
            case R.id.item_photoview_pv:
                if (tapListener != null) {
                    tapListener.onTap();
                }
                break;
            case R.id.item_photoview_iv_play:
                if(paused) {
                    paused = false;
                    videoView.start();
                    fadeOutPlayButton();
                }else{
                    playVideo();
                }
                if (tapListener != null) {
                    tapListener.onTap();
                }
                break;
        }
    }


    /**
     * Unlike onPause, the video stays visible and neither the play button nor the paused flag is
     * touched.
     */
    public void pauseMedia() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }

        if (gifView != null) {
            if (gifView.getMovie() != null) {
                gifView.setPaused(true);
            }
        }

    }

    public void hidePlayButton() {
        Logger.debug("hidePlayButtonImmediately mIvPlay.setVisibility(View.GONE);");
        playButton.setVisibility(View.GONE);
    }

    public void fadeOutPlayButton() {
        if (hideAnimator == null) {
            // Fades alpha from 1 to 0 over 200 ms. The end callback also runs when
            // fadeInPlayButton cancels it, setting GONE, which is why the fade-in sets VISIBLE in
            // its start callback.
            hideAnimator = ObjectAnimator.ofFloat(playButton, "alpha", 1.0f, 0);
            hideAnimator.setDuration(200);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    playButton.clearAnimation();
                    playButton.setVisibility(View.GONE);
                }
            });
        }

        if (showAnimator != null) {
            showAnimator.cancel();
        }
        // Re-points the reused animator at the current button before each start.
        hideAnimator.setTarget(playButton);
        hideAnimator.start();
    }

    public void fadeInPlayButton() {
        if (showAnimator == null) {
            // Fades alpha from 0 to 1 over 200 ms, making the button visible as the animation
            // starts.
            showAnimator = ObjectAnimator.ofFloat(playButton, "alpha", 0, 1.0f);
            showAnimator.setDuration(200);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    playButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    playButton.clearAnimation();
                }
            });
        }

        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        showAnimator.setTarget(playButton);
        showAnimator.start();
    }

    /**
     * Hides the play button, shows the VideoView and starts playback, configuring the player on
     * the first call after it was cleared.
     */
    private void playVideo() {
        playButton.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        paused = false;
        // The controller, path and listeners are set up whenever no controller exists; other calls
        // just start the existing player.
        if (mediaController == null) {
            mediaController = new MediaController(getActivity());
            mediaController.setVisibility(View.GONE);
            videoView.setMediaController(mediaController);
            // Reads mediaItem.path, so an item must be bound before the first play.
            videoView.setVideoPath(mediaItem.path);
            mediaController.setMediaPlayer(videoView);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mp.start();
                    // The thumbnail stays on top until 200 ms after preparation, then is hidden.
                    videoThumb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoThumb.setVisibility(View.GONE);
                        }
                    }, 200);
                    mp.setLooping(false);
                }
            });
            // Completion returns the page to its thumbnail state; mediaController stays set, so
            // the next play just calls start() on the same VideoView.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                    videoThumb.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Shows a short toast; returning false reports the error as not handled by
                    // this listener.
                    Toast.makeText(getActivity(), "格式错误", Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
        // Runs on every call, including right after the player was configured above.
        videoView.start();
    }

    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        // Binds at once if the views exist; otherwise bindViews binds the stored item later.
        if (photoView != null) {
            bindMediaItem(item);
        }
    }

    public void resetZoom() {
        if (photoView != null) {
            // Scale 1 is the unzoomed state.
            photoView.setScale(1.f);
        }
    }

    /**
     * Before the page shrinks into its grid cell: unzoomed, and with no background around it.
     */
    public void prepareExit() {
        resetZoom();
        resetBackground();
    }

    /**
     * Stops the player; a video page shows its thumbnail again.
     */
    public void releaseResources() {
        videoView.stopPlayback();
        mediaController = null;
        if (mediaType == MEDIA_TYPE_VIDEO) {
            videoView.setVisibility(View.GONE);
            videoThumb.setVisibility(View.VISIBLE);
        }
    }

    private void bindMediaItem(MediaItem item) {

        // Only jpeg, jpg and png count as still images and gif as animated; any other MIME type,
        // null included, is treated as video.
        if ("image/jpeg".equalsIgnoreCase(item.mimeType)
                || "image/png".equalsIgnoreCase(item.mimeType)
                || "image/jpg".equalsIgnoreCase(item.mimeType)) {
            mediaType = MEDIA_TYPE_IMAGE;
        }else if("image/gif".equalsIgnoreCase(item.mimeType)) {
            mediaType = MEDIA_TYPE_GIF;
        }else{
            mediaType = MEDIA_TYPE_VIDEO;
        }


        if (mediaType == MEDIA_TYPE_IMAGE) {
            ImageViewAware imageAware = new ImageViewAware(photoView);

            // Fills the item's width and height before they are parsed; both must then hold
            // integer strings or parseInt throws.
            BitmapUtils.fillImageSize(item);

            // This local shadows the targetSize field, which serves only as the bound; the
            // computed size is what the loader decodes to and what loadedSize records.
            ImageSize targetSize = BitmapUtils.computeTargetSize(Integer.parseInt(item.width), Integer.parseInt(item.height), this.targetSize);
            loadedSize[0] = targetSize.getWidth();
            loadedSize[1] = targetSize.getHeight();

            // The file path is wrapped as a file URI for Universal Image Loader.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item.path), imageAware, displayOptions, targetSize, null, null);

            photoView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            Logger.debug("setImageData mIvPlay.setVisibility(View.GONE);");
            playButton.setVisibility(View.GONE);
            videoThumb.setVisibility(View.GONE);
            gifView.setVisibility(View.GONE);
            // displaySize becomes the item's size scaled into viewWidth by viewHeight.
            updateSize(item);
        }else if(mediaType == MEDIA_TYPE_VIDEO){
            videoThumb.setTag(item.path);
            gifView.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            videoThumb.setVisibility(View.VISIBLE);

            // A square screen-width placeholder, for example 1080 by 1080 on a 1080 px screen,
            // until the thumbnail callback recomputes it through updateSize.
            int size = ScreenUtils.getScreenWidth(getActivity());
            displaySize[0] = size;
            displaySize[1] = size;

            thumbLoader.display(item, videoThumb, new ThumbnailLoader.ThumbnailCallback() {
                @Override
                public void onThumbnailLoaded(String path, MediaItem item) {
                    updateSize(item);
                }
            });
        }else{
            gifView.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            videoThumb.setVisibility(View.GONE);
            // The GIF box is the screen width less 120 dp. Example: a 1080 px screen at density 3
            // gives 1080 - 360 = 720, square until the movie's proportions are known.
            int size = ScreenUtils.getScreenWidth(getActivity()) - DensityUtil2.dp2px(120.0f);
            displaySize[0] = size;
            displaySize[1] = size;
            try {
                Movie movie = Movie.decodeFile(item.path);
                // Some GIFs decode to an empty movie from the file; retry from the raw bytes
                if (movie == null || movie.duration() == 0 || movie.width() == 0 || movie.height() == 0) {
                    FileInputStream in = new FileInputStream(item.path);
                    byte[] bytes;
                    try {
                        bytes = readBytes(in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    // readBytes returns whatever it read before any read error, so this may decode
                    // a partial file.
                    movie = Movie.decodeByteArray(bytes, 0, bytes.length);
                    Logger.debug("Movie decode By Array");
                }

                if (movie != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)gifView.getLayoutParams();
                    layoutParams.width = size;
                    layoutParams.height = size;

                    // Height follows the movie's aspect at width size: a 400 by 300 GIF with size
                    // 720 gives 720 * 300 / 400 = 540. The layout params themselves stay square.
                    displaySize[1] = (int)(size * movie.height() * 1.0f / movie.width());
                    gifView.setLayoutParams(layoutParams);
                    gifView.setMovie(movie);
                    gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (FileNotFoundException e) {
                // A missing file leaves gifView visible without a movie, and displaySize stays
                // square.
                e.printStackTrace();
                Logger.error("gif file : " + item.path + ", is not exit!");
            }
        }
    }

    /**
     * Reads to end of stream in 16 KB chunks; read returns -1 only at the end, which ends the
     * loop. An IOException stops reading and the bytes so far are returned.
     */
    private byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(16384);
        int bufferSize = 16384;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) >= 0) {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
        }catch (IOException e) {

        }
        return byteBuffer.toByteArray();
    }

    private void updateSize(MediaItem item) {
        // The result is copied into the existing displaySize array rather than replacing it, so
        // callers holding the array see the new width and height.
        int[] scaleSize = BitmapUtils.computeScaledSize(item, viewWidth, viewHeight);
        displaySize[0] = scaleSize[0];
        displaySize[1] = scaleSize[1];
    }

    public int[] getDisplaySize() {
        // Returns the live array; its values change whenever an item is rebound or a video
        // thumbnail finishes loading.
        return displaySize;
    }

    public int[] getLoadedSize() {
        // Also the live array, filled only when a still image is bound.
        return loadedSize;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public void setDisplayOptions(DisplayImageOptions options) {
        this.displayOptions = options;
    }

    public void setTargetSize(ImageSize size) {
        this.targetSize = size;
    }

    public void setTapListener(TapListener listener) {
        tapListener = listener;
    }
}
