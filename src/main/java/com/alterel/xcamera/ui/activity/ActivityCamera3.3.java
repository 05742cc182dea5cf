package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import blur.engine.core.BlurEngine;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ScreenUtils;

public class ActivityCamera3 extends BaseCameraActivity implements
        View.OnClickListener,
        View.OnLayoutChangeListener,
        CameraManager.FocusCallback,
        FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback,
        FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener,
        MappingCallback,
        MappingActionListener,
        PermissionDialog.PermissionDialogListener,
        jp.co.cyberagent.android.gpuimage.k.a_2{

    private enum CaptureState {
        IDLE,
        NORMAL_PIC,
        NORMAL_VIDEO,
        DELAY_PIC,
        DELAY_VIDEO,
        VIDEO_RECORDING,
        VOL_PIC,
        VOL_VIDEO,
        TOUCH_PIC,
        TOUCH_VIDEO,
        TAKE_EMOJI,
        BLINK,
    }

    private enum RecordState{
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE,
    }

    interface ActionListener{
        void onStart2();
        void onStop2();
    }

    CameraHandler handler = new CameraHandler(this);

    static class CaptureParams {
        public int focusX;
        public int focusY;
        public boolean beepOff;
        public boolean delayCountDown;
    }


    private View shutterView;
    private View focusView;
    private View emotionPanel;

    private GLSurfaceView glSurfaceView;

    private AlphaBtn backBtn;
    private AlphaBtn leftBtn;
    private AlphaBtn lightBtn;
    private AlphaBtn delayBtn;
    private AlphaBtn galleryBtn;
    private AlphaBtn effectBtn;
    private AlphaBtn effectBtn2;
    private ImageView auxIcon;
    private AlphaBtn filterBtn;
    private AlphaBtn filterBtn2;

    private AlphaBtn mappingBtn;

    private AlphaBtn blurBtn;
    private StyleTextView subtitleText;
    private TextView blurTipText;

    private TextView delayText;
    private TextView beautyLabel;
    private TextView beautyNameText;
    private TextView effectLabel;
    private TextView filterNameText;
    private TextView mappingLabel;
    private TextView bottomHint;//底部文字提示栏
    private TextView recordTimeText;//录制时间


    private LinearLayout lightLayout;
    private LinearLayout effectBar;
    private LinearLayout bottomLayout;
    private LinearLayout beautyBar;
    private LinearLayout blurLayout;
    private LinearLayout modeBar;

    private RelativeLayout bottomLayout2;
    private RelativeLayout topBar;
    private RelativeLayout rootLayout;
    private RelativeLayout bottomPanel2;

    private FrameLayout effectLayout;
    private FrameLayout beautyContainer;

    private ExposureView exposureView;
    private TakePhotoBtn takePhotoBtn;
    private TakeGifBtn takeGifBtn;
    private TakeVideoBtn takeVideoBtn;
    private KeyListener keyListener;
    private EmotionSubtitleEditText subtitleEdit;
    private ColorPicker colorPicker;
    private View colorPickerContainer;
    private MaskedBlurFilter blurFilter;
    private ObjectAnimator beautyAnimator;
    private int captureMode = 0;
    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();
    private boolean emotionShown =false;
    private com.alterel.xcamera.filter.CameraRenderer cameraController2;
    private EmotionTextFragment emotionEditorHelper;
    private boolean isEmojiMode=false;
    private View colorOverlay;
    private ObjectAnimator blinkAnimator2;
    private RelativeLayout bottomBar;
    private ImageView bottomPanelIcon;
    private ImageView bottomImage;

    /**
     * This only fades the preview mask. It is posted on the handler elsewhere and removed when a
     * new mask is shown.
     */
    private Runnable delayedShootTask =new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };

    private void initSettingViews() {
        leftBtn = (AlphaBtn) findViewById(R.id.img_setting);
        blurBtn = (AlphaBtn) findViewById(R.id.bg_blur);
        blurLayout = (LinearLayout) findViewById(R.id.bg_blur_layout);
        Intent intent = getIntent();
        boolean tryBlur = false;
        if (intent != null) {
            tryBlur = intent.getBooleanExtra("IMMD_TRY_BLUR", false);
        }
        // Blur starts on when the stored setting or the launching intent asks for it. In that case
        // cameraController2 must already exist, because the filter is added to it here.
        if (ConfigStore.isOpenBgBlur() || tryBlur) {
            blurBtn.setImageResource(R.drawable.mainpage_bg_blur_open);
            blurBtn.setSelected(true);
            // The blur state is recorded in captureInfo.virtual for the effects event. The two
            // values stay distinct for on and off.
            captureInfo.virtual = 1;

            blurFilter =new MaskedBlurFilter(getApplicationContext());
            cameraController2.addFilter(blurFilter);

            BlurEngine.getInstance().setup(jp.co.cyberagent.a.a.a_2.a);
        } else {
            if (isDisplayFixed()) {
                blurBtn.setImageResource(R.drawable.mainpage_bg_blur_black);
            } else {
                blurBtn.setImageResource(R.drawable.mainpage_bg_blur_white);
            }
            captureInfo.virtual = 2;
        }

        //toolbar开关区域
        effectBar = (LinearLayout) findViewById(R.id.mainpage_setting_layout);
        lightBtn = (AlphaBtn) findViewById(R.id.mainpage_setting_light);//闪光灯按钮
        lightLayout =(LinearLayout) findViewById(R.id.mainpage_setting_light_layout);

        delayBtn = (AlphaBtn) findViewById(R.id.mainpage_setting_delay_iv);//延迟拍摄
        delayText = (TextView) findViewById(R.id.mainpage_setting_delay_tv);
        // Only 0, 3 and 7 seconds have icons. Any other stored value leaves the layout's default
        // icon and alpha.
        switch (ConfigStore.getTakePhotoDelaySecond()) {
            case 0:
                delayBtn.setImageResource(R.drawable.ic_delay_capture_zero);
                delayText.setAlpha(0.5f);
                break;
            case 3:
                delayBtn.setImageResource(R.drawable.ic_delay_capture_three);
                delayText.setAlpha(1f);
                break;
            case 7:
                delayBtn.setImageResource(R.drawable.ic_delay_capture_seven);
                delayText.setAlpha(1f);
                break;
        }
        galleryBtn = (AlphaBtn) findViewById(R.id.mainpage_setting_touch_iv);//触摸拍摄
        mappingLabel = (TextView) findViewById(R.id.mainpage_setting_touch_tv);
        // Selected state and label alpha always move together: 1 when on, 0.5 when off.
        if (ConfigStore.isTakePhotoByTouch()) {
            galleryBtn.setSelected(true);
            mappingLabel.setAlpha(1f);
        } else {
            galleryBtn.setSelected(false);
            mappingLabel.setAlpha(0.5f);
        }


        effectBtn2 = (AlphaBtn) findViewById(R.id.button_gallery);
        effectLabel = (TextView) findViewById(R.id.name_gallery_tv);

        filterBtn2 = (AlphaBtn) findViewById(R.id.img_ratio);
        bottomLayout = (LinearLayout) findViewById(R.id.img_ratio_layout);
        backBtn = (AlphaBtn) findViewById(R.id.button_beauty);
        // Must run after backBtn is assigned, since it reads that button.
        updateBeautyButton();
        beautyNameText = (TextView) findViewById(R.id.name_beauty_tv);
        beautyBar = (LinearLayout)findViewById(R.id.button_beauty_layout);
        filterBtn = (AlphaBtn) findViewById(R.id.button_filter);//滤镜按钮
        filterNameText = (TextView) findViewById(R.id.name_filter_tv);

        // The red badge stays until the filter guide is marked clicked. Margins 0 pin it to the
        // corner.
        if (ConfigStore.isFilterGuideBudgeClicked()) {
            filterBtn.hideBadge();

        } else {
            filterBtn.showBadge();
            filterBtn.getBadgeViewHelper().setBadgeBgColor(getResources().getColor(R.color.badge_color_red));//设置小红点的背景色
            filterBtn.getBadgeViewHelper().setBadgeVerticalMargin(0);
            filterBtn.getBadgeViewHelper().setBadgeHorizontalMargin(0);
        }

        modeBar = (LinearLayout) findViewById(R.id.button_mapping_layout);
        mappingBtn = (AlphaBtn) findViewById(R.id.button_mapping);
        beautyLabel = (TextView) findViewById(R.id.name_mapping_tv);
        auxIcon = (ImageView) findViewById(R.id.mainpage_origin_effect_btn);
    }


    private void showBlurTip() {
        blurTipText = (TextView) findViewById(R.id.mainpage_top_bg_blur_tip);
        blurTipText.setVisibility(View.VISIBLE);

        //blurTipText的宽度是从字符串宽度转过来的,所以需要重新测量
        //需要显示在模糊图标正下方
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blurTipText.getLayoutParams();
        int[] values = measureView(blurTipText);
        int tipWidth = values[0];
        // Centres the tip under the blur button. For example, with button left 100, width 60 and
        // tip width 200: 100 - (100 - 30) = 30, so the tip spans 30..230 with centre 130, the same
        // as the button's centre. blurLayout must already be laid out, or getLeft/getWidth are 0.
        params.leftMargin = blurLayout.getLeft() - (tipWidth / 2 - blurLayout.getWidth() / 2);
        blurTipText.setLayoutParams(params);

        ObjectAnimator anim = ObjectAnimator.ofFloat(blurTipText, "alpha", 0f, 1f);
        anim.setDuration(300);
        anim.start();
    }

    private void hideBlurTip() {
        if (blurTipText != null && blurTipText.getVisibility() == View.VISIBLE) {
            blurTipText.setVisibility(View.GONE);
            // Dropping the reference makes showBlurTip look the view up again. Calling this again
            // after hiding does nothing.
            blurTipText = null;
        }
    }

    public void updateBeautyButton(){
        if (ConfigStore.isBeautyGuideBudgeClicked()) {//美颜
            backBtn.hideBadge();
        }else{
            backBtn.showBadge();
            backBtn.getBadgeViewHelper().setBadgeBgColor(getResources().getColor(R.color.badge_color_red));//设置小红点的背景色
            backBtn.getBadgeViewHelper().setBadgeVerticalMargin(0);
            backBtn.getBadgeViewHelper().setBadgeHorizontalMargin(0);
        }
    }

    private void initCaptureViews() {
        takePhotoBtn = (TakePhotoBtn) findViewById(R.id.button_take_photo);
        shutterView = takePhotoBtn;
        takeVideoBtn = (TakeVideoBtn) findViewById(R.id.button_take_video);
        takeGifBtn = (TakeGifBtn)findViewById(R.id.button_take_gif);

        //录制时间
        recordTimeText = (TextView)findViewById(R.id.mainpage_text_recode_time);
    }

    private void initHotTextViews() {
        focusView = findViewById(R.id.mainpage_hottext_ll);
        effectBtn = (AlphaBtn) findViewById(R.id.mainpage_hottext_btn);
        if(ConfigStore.isHasClickHotTextIcon()) {
            effectBtn.hideBadge();
        }else{
            effectBtn.showBadge();
            effectBtn.getBadgeViewHelper().setBadgeBgColor(getResources().getColor(R.color.badge_color_red));//设置小红点的背景色
            effectBtn.getBadgeViewHelper().setBadgeVerticalMargin(0);
            effectBtn.getBadgeViewHelper().setBadgeHorizontalMargin(0);
        }

        subtitleText = (StyleTextView) findViewById(R.id.mainpage_hottext_tv);
        colorPicker = (ColorPicker) findViewById(R.id.emotion_color_picker);
        Rect frame = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(frame);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        // Real metrics include the system decorations, while getRectSize gives the usable area.
        // The two only differ when some of the screen is reserved.
        int heightPixels = outMetrics.heightPixels;
        // usable area is shorter than the real display: place the hot text below the preview
        if(frame.bottom != heightPixels){
            RelativeLayout.LayoutParams textLayoutParams= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.BELOW,R.id.surfaceView);
            // -1 is RelativeLayout.TRUE, the value a verb rule with no anchor needs.
            textLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            textLayoutParams.topMargin = DensityUtil2.dip2px(5F);
            focusView.setLayoutParams(textLayoutParams);
            subtitleText.setPadding(0,0,0,0);
        }

        emotionPanel = findViewById(R.id.mainpage_emotionText_tab_layout);
        subtitleEdit = (EmotionSubtitleEditText) findViewById(R.id.emotionText_input);
        subtitleEdit.setBgTextSize(23);
        colorPickerContainer = findViewById(R.id.shadowCover);
        colorPickerContainer.setOnClickListener(this);

        // The field's own key listener is captured before disableSubtitleInput() runs, so it is
        // held whatever that call changes.
        keyListener  = subtitleEdit.getKeyListener();

        disableSubtitleInput();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        subtitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The helper can still be null. Typing then changes only the field itself.
                if(emotionEditorHelper != null){
                    emotionEditorHelper.updateText(editable.toString());
                }
            }
        });

        subtitleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Touching the subtitle field in this mode first closes whichever bottom panel is
                // open and restores the shutter layout.
                if(captureMode==1) {
                    if (bottomPanel2.getVisibility() == View.VISIBLE) {
                        restoreShutterLayout();
                        hideCaptureUi();
                    }
                    if (effectLayout.getVisibility() == View.VISIBLE) {
                        restoreShutterLayout();
                        hidePanel();
                    }

                    if (beautyContainer.getVisibility() == View.VISIBLE) {
                        hideBeautyPanel();
                        restoreShutterLayout();
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and caret.
                return false;
            }
        });

        colorPicker.setColorSelectCallback(new ColorPicker.ColorSelectCallback(){
            @Override
            public void onColorSelected(String color) {
                if(color != null){
                    // A black colour gets a white stroke and every other colour a black one, so
                    // the text stays readable. The match is by substring, so any string containing
                    // "#000000" counts.
                    if(color.contains("#000000")){
                        subtitleEdit.setStrokeColor(getResources().getColor(R.color.white));
                    }else{
                        subtitleEdit.setStrokeColor(getResources().getColor(R.color.black));
                    }
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    subtitleEdit.setTextColor(Color.parseColor(color));
                }
            }
        });

        takePhotoBtn.setOnClickListener(new PhotoShutterListener());
        takeVideoBtn.setOnClickListener(new VideoShutterListener());


        takeGifBtn.setCallback(new TakeGifCallback());

        exposureView.setProgressListener(new ExposureView.ExposureListener() {
            @Override
            public void onProgressChanged(float progress) {
                cameraController2.setSharpenLevel(progress);
            }
        });

        auxIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    {

                        // One-shot flag. Once set, the origin-button tip counts as shown.
                        if(!ConfigStore.isHasShowOriginEffectBtnTip()){
                            ConfigStore.setHasShowOriginEffectBtnTip(true);
                        }
                        dismissOverlays();
                        auxIcon.setImageResource(R.drawable.ic_origin_effect_touch);

                        // Locked on press and unlocked on UP, CANCEL or OUTSIDE. These two calls
                        // must stay paired.
                        lockCameraParams();
                        sendPreviewAction();
                        showOriginToast();
                    }

                    break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                    {
                        auxIcon.setImageResource(R.drawable.ic_origin_effect_normal);
                        unlockCameraParams();
                    }
                    break;

                }
                // Consuming ACTION_DOWN is what delivers the later UP/CANCEL here. Returning false
                // would stop them, and unlockCameraParams would never run.
                return true;
            }
        });

    }
    private void showOriginToast() {
        // Only one toast at a time. While one is showing or fading, it is still VISIBLE, so no
        // second view is added.
        if(bottomHint != null && bottomHint.getVisibility()==View.VISIBLE){
            return;
        }

        bottomHint = new TextView(getApplicationContext());
        bottomHint.setText("原图");
        bottomHint.setBackground(getResources().getDrawable(R.drawable.origin_toast_corner_bg));
        bottomHint.setTextColor(getResources().getColor(R.color.white));
        bottomHint.setTextSize(14F);
        bottomHint.setPadding(DensityUtil2.dip2px(13F), DensityUtil2.dip2px(8F),
                DensityUtil2.dip2px(13F), DensityUtil2.dip2px(8F));

        if(captureMode == 1){
            RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lytParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Places the toast 45dp above the preview's bottom edge. glSurfaceView must already be
            // laid out, or getBottom() is 0.
            lytParam.topMargin = glSurfaceView.getBottom()-DensityUtil2.dip2px(45F);
            lytParam.bottomMargin =DensityUtil2.dip2px(15F);
            bottomHint.setLayoutParams(lytParam);
        }else{
            RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lytParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lytParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Outside mode 1, the toast sits 230dp above the bottom of the root layout.
            lytParam.bottomMargin = DensityUtil2.dip2px(230F);
            bottomHint.setLayoutParams(lytParam);
        }
        rootLayout.addView(bottomHint);

        // The toast stays 1000 ms and then fades for 300 ms in hideOriginToast.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOriginToast();
            }
        }, 1000);
    }

    private void hideOriginToast() {
        // Returns early when the toast is already gone, so the delayed hide is harmless after a
        // removal.
        if (bottomHint == null || bottomHint.getVisibility() != View.VISIBLE) {
            return;
        }
        ObjectAnimator hintAnim = ObjectAnimator.ofFloat(bottomHint, "alpha", 1f, 0f);
        hintAnim.setAutoCancel(true);
        hintAnim.setDuration(300);
        hintAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomHint.setAlpha(1f);
                bottomHint.setVisibility(View.GONE);
                rootLayout.removeView(bottomHint);
                // Cleared only after removal, which lets showOriginToast build a fresh view next
                // time.
                bottomHint = null;
            }
        });
        hintAnim.start();
    }

    /**
     * Reports which panel was open when the original-image button was pressed. The effect panel
     * takes precedence over the beauty panel.
     */
    private void sendPreviewAction(){
        if(effectLayout!=null && effectLayout.getVisibility()== View.VISIBLE){
            reportCaptureMode((byte) 24);
        }else if(beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE){
            reportCaptureMode((byte) 25);
        }else{
            reportCaptureMode((byte) 26);
        }
    }

    private void showPreviewMask(int previewColor, int ratioStyle, boolean isLongClick, boolean showMargin) {
        // Cancels a pending fade posted earlier on the handler, so it cannot fade out the mask
        // being shown now.
        handler.removeCallbacks(delayedShootTask);

        // The flag is set before clearAnimation() so that any end callback from a running fade
        // sees true and keeps the bar visible.
        isEmojiMode=true;
        bottomBar.clearAnimation();
        bottomBar.setAlpha(1f);

        int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        int screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());
        RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Any ratioStyle other than 0 to 3 keeps MATCH_PARENT with no margins.
        if(ratioStyle == 0){
            lytParam.width=screenWidth;
            lytParam.height=screenHeight;
        }else if (ratioStyle==1){
            // 3:4 preview
            lytParam.width=screenWidth;
            // The height is 4/3 of the width: 1080 px wide gives 1080 / 3 * 4 = 1440. The float
            // result is truncated.
            lytParam.height=(int)(screenWidth*1.0f/3*4);
        }else if(ratioStyle==2 || ratioStyle==3){
            if(isLongClick) {
                if(showMargin){
                    // A square inset by 60dp on each side and 120dp from the top. At density 3 on
                    // a 1080 px screen this is 1080 - 360 = 720 px square, 180 px from the left
                    // and 360 px from the top.
                    int size = screenWidth - DensityUtil.dip2px(getBaseContext(), 60f) * 2;
                    lytParam.setMargins(DensityUtil.dip2px(getBaseContext(), 60f), DensityUtil.dip2px(getBaseContext(), 120f), DensityUtil.dip2px(getBaseContext(), 60f), 0);
                    lytParam.width = size;
                    lytParam.height = size;
                }else{
                    lytParam.width=screenWidth;
                    lytParam.height=screenHeight;
                }
            }else{
                // square preview below the toolbar
                lytParam.setMargins(0 , measureToolbarHeight(), 0,0 );
                lytParam.width=screenWidth;
                lytParam.height = screenWidth;
            }
        }

        // The overlay is resized and recoloured before the bar is made visible, so it never shows
        // with the old size.
        colorOverlay.setLayoutParams(lytParam);
        colorOverlay.setBackgroundColor(previewColor);
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void fadeOutPreviewMask() {

        isEmojiMode=false;
        // The fade lasts 350 ms. Alpha is reset to 1 after hiding so the next showPreviewMask
        // starts fully opaque.
        AlphaAnimation alphaAnimation=new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setDuration(350);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade only hides the bar if no new mask was shown meanwhile. showPreviewMask
                // sets isEmojiMode back to true, so a fade that started earlier and ends later
                // leaves the new mask on screen.
                if(bottomBar!=null && isEmojiMode==false){
                    bottomBar.setVisibility(View.GONE);
                    bottomBar.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bottomBar.startAnimation(alphaAnimation);
    }
}
