/*
 * A horizontally scrolling strip of three mode labels (normal, emoji, video) that centers the
 * chosen label on the screen and reports the selected mode. Both a touch release and a tap on a
 * label lead to the three select methods. Either path is first refused when the listener disallows
 * switching or is busy, or when actions are disabled. Each select method posts its work, reads the
 * label's on-screen rectangle and scrolls so the label's center meets the screen center. It then
 * dims the other labels and notifies the listener only when the mode value changes.
 */
package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.ScreenUtils;

public class HorizonScrollView extends HorizontalScrollView implements View.OnClickListener {

    private TextView placeHolderLeft;
    private TextView placeHolderRight;
    private TextView normalView;
    private TextView emojiView;
    private TextView videoView;
    /**
     * When true, touch and click handling both return early, so the strip can neither be dragged
     * nor switch modes.
     */
    private boolean actionDisabled = false;
    // 1 = emoji, 2 = normal, 3 = video
    private int mode = 3;

    /**
     * Half the screen width, computed once in initViews. Labels' global visible rectangles are
     * compared against it to find which one sits at the horizontal middle of the screen.
     */
    private int centerX;

    private ModelChangedListener listener;

    /**
     * -1 means no press has been recorded; a MOVE that arrives without a preceding DOWN fills it
     * in.
     */
    private float downX = -1f;

    /**
     * Callbacks supplied by the host. The two boolean queries veto touch and click input, and
     * onModelChanged receives the new mode value 1, 2 or 3.
     */
    public interface ModelChangedListener {
        boolean isModeSwitchAllowed();

        void onModelChanged(int curMode);

        boolean isBusy();
    }

    public void setDisableAction (boolean disable){
        actionDisabled = disable;
    }

    public HorizonScrollView(Context context) {
        super(context);
        initViews();
    }

    public HorizonScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflates the label row as the scroll view's single child and routes clicks on the three
     * labels to onClick. The placeholders are kept so onMeasure can size the padding at both ends
     * of the row.
     */
    private void initViews() {
        View mainView = View.inflate(getContext(), R.layout.mainpage_bottom_scrollbar, null);
        addView(mainView);
        placeHolderLeft = findViewById(R.id.place_holder_left);
        placeHolderRight = findViewById(R.id.place_holder_right);
        normalView = findViewById(R.id.mainpage_model_normal);
        emojiView = findViewById(R.id.mainpage_model_emoji);
        videoView = findViewById(R.id.mainpage_model_video);
        normalView.setOnClickListener(this);
        emojiView.setOnClickListener(this);
        videoView.setOnClickListener(this);

        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        centerX = screenWidth/2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Padding each end by half the view width minus half a label width lets a label at either
        // end of the row scroll to the center. Example: a 1080 px view and a 200 px label give 540
        // - 100 = 440 px. The left pad uses the normal label's width and the right pad uses the
        // emoji label's width.
        placeHolderLeft.getLayoutParams().width = (int)(getMeasuredWidth() * 0.5f - normalView.getMeasuredWidth() * 0.5f);
        placeHolderRight.getLayoutParams().width = (int)(getMeasuredWidth() * 0.5f - emojiView.getMeasuredWidth() * 0.5f);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // A refused event returns false before the scroll view sees it, so the strip does not move
        // at all.
        if ((listener != null && !listener.isModeSwitchAllowed()) || actionDisabled || (listener != null && listener.isBusy())) {
            return result;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downX < 0) {
                    downX = ev.getX();
                }
                break;
            }
            // The rectangles are read at the moment the finger lifts or the gesture is cancelled.
            // When no label covers the screen center, no mode is selected.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Rect videoRect = new Rect();
                videoView.getGlobalVisibleRect(videoRect);

                Rect emojiRect = new Rect();
                emojiView.getGlobalVisibleRect(emojiRect);

                Rect normalRect = new Rect();
                normalView.getGlobalVisibleRect(normalRect);

                // select the mode whose label lies under the screen center
                if ( videoRect.left < centerX && videoRect.right > centerX){
                    selectVideoMode();
                } else if ( normalRect.left < centerX && normalRect.right > centerX){
                    selectNormalMode();
                } else if ( emojiRect.left < centerX && emojiRect.right > centerX){
                    selectEmojiMode();
                }


                break;
            }

        }
        // Only accepted events reach normal scrolling, and its return value becomes this method's
        // result.
        result = super.onTouchEvent(ev);
        return result;
    }

    /**
     * Covers three cases for the label's global rectangle: wholly right of center, wholly left of
     * it, or straddling it. Example with centerX 540: a label spanning 600 to 800 scrolls by 60 +
     * 100 = 160 px, moving its center from 700 to 540. A label spanning 500 to 700 straddles the
     * center and scrolls by 600 - 540 = 60 px.
     */
    public void selectNormalMode() {
        // Posting runs the measurement and scroll from the UI thread's message queue after the
        // current event has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                Rect normalRect = new Rect();
                normalView.getGlobalVisibleRect(normalRect);

                if (normalRect.left > centerX) {
                    float offsetF = (normalRect.left - centerX) + normalRect.width() * 0.5f;
                    int offset = (int)offsetF;
                    smoothScrollBy(offset, 0);
                } else if (normalRect.right < centerX){
                    float offsetF = (centerX - normalRect.right) + normalRect.width() * 0.5f;
                    int offset = (int)offsetF;
                    smoothScrollBy(offset * -1, 0);
                } else if ( normalRect.left < centerX && normalRect.right > centerX){
                    int offset = normalRect.centerX() - centerX;
                    smoothScrollBy(offset,0);
                }

                normalView.setAlpha(1f);
                emojiView.setAlpha(0.7f);
                videoView.setAlpha(0.7f);
                // The listener fires only on a real change. Re-selecting the current mode still
                // re-centers the label and re-applies the alpha values.
                if (2 != mode) {
                    mode = 2;
                    notifyModeChanged();
                }
            }
        });
    }

    /**
     * Scrolls only when the video label lies left of center or straddles it. When the label is
     * wholly right of center, no scroll happens but the mode is still set.
     */
    public void selectVideoMode() {
        post(new Runnable() {
            @Override
            public void run() {
                Rect videoRect = new Rect();
                videoView.getGlobalVisibleRect(videoRect);

                if ( videoRect.right < centerX) {
                    float increase = videoRect.width() * 0.5f;
                    float offsetF = (centerX - videoRect.right) + increase;
                    int offset = ((int) offsetF) * -1;
                    smoothScrollBy(offset, 0);
                } else if ( videoRect.left < centerX && videoRect.right > centerX){
                    int offset = videoRect.centerX() - centerX;
                    smoothScrollBy(offset,0);
                }

                videoView.setAlpha(1f);
                emojiView.setAlpha(0.7f);
                normalView.setAlpha(0.7f);
                if (3 != mode) {
                    mode = 3;
                    notifyModeChanged();
                }
            }
        });
    }

    /**
     * Mirror of selectVideoMode: scrolls only when the emoji label lies right of center or
     * straddles it.
     */
    public void selectEmojiMode() {
        post(new Runnable() {
            @Override
            public void run() {
                Rect emojiRect = new Rect();
                emojiView.getGlobalVisibleRect(emojiRect);

                if ( emojiRect.left > centerX) {
                    float increase = emojiRect.width() * 0.5f;
                    float offsetF = (emojiRect.left - centerX) + increase;
                    int offset = ((int) offsetF);
                    smoothScrollBy(offset, 0);
                } else if ( emojiRect.left < centerX && emojiRect.right > centerX){
                    int offset = emojiRect.centerX() - centerX;
                    smoothScrollBy(offset,0);
                }

                normalView.setAlpha(0.7f);
                videoView.setAlpha(0.7f);
                emojiView.setAlpha(1f);
                if (1 != mode) {
                    mode = 1;
                    notifyModeChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Same gate as in onTouchEvent, so a tap cannot switch modes while the host is busy or
        // disallows switching.
        if ((listener != null && !listener.isModeSwitchAllowed()) || actionDisabled || (listener != null && listener.isBusy())) {
            return;
        }

        switch (v.getId()) {
            case R.id.mainpage_model_video: {
                selectVideoMode();
                break;
            }
            case R.id.mainpage_model_normal: {
                selectNormalMode();

                break;
            }
            case R.id.mainpage_model_emoji: {
                selectEmojiMode();
                break;
            }
            default:
                break;
        }
    }


    public ModelChangedListener getOnModelChangedListener() {
        return listener;
    }

    public int getCurMode() {
        return mode;
    }

    public void setOnModelChangedListener(ModelChangedListener listener) {
        this.listener = listener;
    }

    private void notifyModeChanged() {
        if (listener != null) {
            listener.onModelChanged(mode);
        }
    }
}
