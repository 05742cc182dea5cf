/*
 * Shows a bottom panel of ten face-beauty categories that share one slider, keeps a level from 0
 * to 1 for each category in a map, and passes changes on to a BeautyListener. Levels are loaded
 * from ConfigStore when the view is created. After that they change through the slider, through
 * the restore-defaults button, or are zeroed by resetBeauty. Tapping a category's layout, icon or
 * label selects it, highlights it, logs a use event and re-syncs the slider to that category's
 * level and default mark. For three categories, while the listener reports a mapping conflict, the
 * slider gives way to a tip and changes are stored but not forwarded. The listener must be set
 * before any level change, since setLevel calls it without a null check.
 */
package com.alterel.xcamera.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.BeautyUseReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.FilterHorizontalScrollView;
import com.alterel.xcamera.ui.widget.bubbleSeekBar.BubbleSeekBar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <美颜开关的fragment>
 */
public class BeautyPanelFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Receiver for panel changes. onLevelChanged gets the new fraction from 0 to 1 and its
     * category. onDefaultLevelsRestored replaces per-category updates when defaults are applied.
     * hasMappingConflict decides whether the three slider-hidden categories are forwarded and
     * whether the tip is shown.
     */
    public interface BeautyListener {
        void onLevelChanged(float progress, BeautyType type);
        void onDefaultLevelsRestored();
        boolean hasMappingConflict();
    }

    private View rootView;
    private BubbleSeekBar beautySeekBar;

    private LinearLayout buffingLayout, thinFaceLayout, bigEyeLayout, pouchLayout, thinNoseLayout, topNoseLayout, cheekColorLayout, lightEyeLayout, lipstickLayout, whiteToothLayout;
    private ImageView defaultBtn;
    private AlphaBtn buffingBtn, thinFaceBtn, bigEyeBtn, pouchBtn, thinNoseBtn, topNoseBtn, cheekColorBtn, lightEyeBtn, lipstickBtn, whiteToothBtn;
    private TextView buffingText, thinFaceText, bigEyeText, pouchText, thinNoseText, topNoseText, cheekColorText, lightEyeText, lipstickText, whiteToothText, mappingConflictTip;
    private FilterHorizontalScrollView filterScroller;
    private RelativeLayout container;
    private BeautyListener listener;

    /**
     * Filled at the end of bindViews so that clearSelection can reset all ten categories; both
     * arrays list the categories in the same order.
     */
    private AlphaBtn[] allBtns;
    private TextView[] allTexts;

    /**
     * Current level per category as a fraction of the slider's 100. initLevels, resetBeauty and
     * applyDefaultLevels each fill all ten keys, and readLevel unboxes with no fallback, so a
     * missing key throws.
     */
    private Map<BeautyType, Float> levels = new HashMap<>();
    /**
     * Categories whose slider gives way to mappingConflictTip, and whose changes are not
     * forwarded, while the listener reports a conflict. It is filled in initLevels with thin face,
     * big eye and thin nose.
     */
    private Set<BeautyType> sliderHiddenTypes = new HashSet<>();
    /**
     * Category the slider currently edits; it starts on BEAUTY to match the buffing button that
     * bindViews highlights.
     */
    private BeautyType selectedType = BeautyType.BEAUTY;
    /**
     * True once the slider adjustment for the current selection has been reported; it is reset
     * together with remainingSkips only when a different category is picked.
     */
    private boolean hintShown = false;
    /**
     * Progress callbacks still to ignore for the current selection; with 2, the third changed or
     * released callback is the one reported.
     */
    private int remainingSkips = 2;

    /**
     * Zeroes every category and returns the panel to BEAUTY at the scroll start. Each level goes
     * through setLevel, so the listener hears ten zero updates, subject to the conflict filter.
     * The default button ends selected because no default is 0, which matches how the release
     * handler marks non-default levels. remainingSkips and hintShown are left unchanged. Views
     * must be bound and the listener set.
     */
    public void resetBeauty() {
        clearSelection();
        filterScroller.scrollTo(0, 0);
        selectedType = BeautyType.BEAUTY;
        buffingBtn.setSelected(true);
        buffingText.setTextColor(getResources().getColor(R.color.text_green));
        defaultBtn.setSelected(true);
        levels.clear();
        levels.put(BeautyType.BEAUTY, 0.0f);
        setLevel(BeautyType.BEAUTY, 0.0f);
        levels.put(BeautyType.THIN_FACE, 0.0f);
        setLevel(BeautyType.THIN_FACE, 0.0f);
        levels.put(BeautyType.BIG_EYE, 0.0f);
        setLevel(BeautyType.BIG_EYE, 0.0f);
        levels.put(BeautyType.THIN_NOSE, 0.0f);
        setLevel(BeautyType.THIN_NOSE, 0.0f);
        levels.put(BeautyType.TOP_NOSE, 0.0f);
        setLevel(BeautyType.TOP_NOSE, 0.0f);
        levels.put(BeautyType.REMOVE_POUCH, 0.0f);
        setLevel(BeautyType.REMOVE_POUCH, 0.0f);
        levels.put(BeautyType.BLUSHER, 0.0f);
        setLevel(BeautyType.BLUSHER, 0.0f);
        levels.put(BeautyType.LIGHT_EYE, 0.0f);
        setLevel(BeautyType.LIGHT_EYE, 0.0f);
        levels.put(BeautyType.WHITE_TOOTH, 0.0f);
        setLevel(BeautyType.WHITE_TOOTH, 0.0f);
        levels.put(BeautyType.LIP_STICK, 0.0f);
        setLevel(BeautyType.LIP_STICK, 0.0f);
        refreshSlider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beauty_fragment_gallery_enter_layout, null);
        // Levels must exist before bindViews, which reads them through isDefaultLevels and
        // setupSeekBar.
        initLevels();
        bindViews();
        return rootView;
    }

    private void storeLevel(BeautyType type, float value) {
        levels.put(type, value);
    }

    /**
     * Unboxes the stored Float, so a category with no entry throws here instead of returning 0.
     */
    private float readLevel(BeautyType type) {
        return levels.get(type);
    }

    /**
     * Loads each category's saved level from ConfigStore and marks the three slider-hidden
     * categories; because the set is only added to, calling this again adds no duplicates.
     */
    private void initLevels() {
        levels.clear();
        levels.put(BeautyType.BEAUTY, ConfigStore.getBeautyLevel());
        levels.put(BeautyType.THIN_FACE, ConfigStore.getThinFaceLevel());
        levels.put(BeautyType.BIG_EYE, ConfigStore.getBigEyeLevel());
        levels.put(BeautyType.THIN_NOSE, ConfigStore.getThinNoseLevel());
        levels.put(BeautyType.TOP_NOSE, ConfigStore.getTopNoseLevel());
        levels.put(BeautyType.REMOVE_POUCH, ConfigStore.getPouchLevel());
        levels.put(BeautyType.BLUSHER, ConfigStore.getCheekColorLevel());
        levels.put(BeautyType.LIP_STICK, ConfigStore.getLipStickLevel());
        levels.put(BeautyType.LIGHT_EYE, ConfigStore.getLightEyeLevel());
        levels.put(BeautyType.WHITE_TOOTH, ConfigStore.getWhiteToothLevel());
        sliderHiddenTypes.add(BeautyType.THIN_FACE);
        sliderHiddenTypes.add(BeautyType.BIG_EYE);
        sliderHiddenTypes.add(BeautyType.THIN_NOSE);
    }

    public void setListener(BeautyListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when the selected category is in the hidden set, so a call made while any other
     * category is selected does nothing. INVISIBLE keeps the slider's space, so the layout does
     * not shift.
     */
    public void showMappingTip() {
        if (sliderHiddenTypes.contains(selectedType)) {
            beautySeekBar.setVisibility(View.INVISIBLE);
            mappingConflictTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showMappingTip; GONE takes the tip out of the layout entirely.
     */
    public void showSlider() {
        beautySeekBar.setVisibility(View.VISIBLE);
        mappingConflictTip.setVisibility(View.GONE);
    }

    private void bindViews() {
        mappingConflictTip = (TextView)findView(R.id.mapping_conflict_tip_tv);
        defaultBtn = (ImageView) findView(R.id.beauty_default_btn);
        defaultBtn.setOnClickListener(this);
        // The default button is selected when the levels differ from the defaults, so it starts
        // unselected only when every loaded level equals its default exactly.
        if (isDefaultLevels()) {
            defaultBtn.setSelected(false);
        } else {
            defaultBtn.setSelected(true);
        }
        defaultBtn.setOnClickListener(this);
        container = (RelativeLayout) findView(R.id.beauty_fragment_container);
        buffingLayout = (LinearLayout) findView(R.id.beauty_buffing_layout);
        buffingLayout.setOnClickListener(this);
        buffingBtn = (AlphaBtn) findView(R.id.beauty_buffing_iv);
        // BEAUTY is the initial selectedType, so its icon and label start highlighted.
        buffingBtn.setSelected(true);
        buffingBtn.setOnClickListener(this);
        buffingText = (TextView) findView(R.id.beauty_buffing_tv);
        buffingText.setTextColor(getResources().getColor(R.color.text_green));
        buffingText.setOnClickListener(this);
        thinFaceLayout = (LinearLayout) findView(R.id.beauty_thin_face_layout);
        thinFaceLayout.setOnClickListener(this);
        thinFaceBtn = (AlphaBtn) findView(R.id.beauty_thin_face_iv);
        thinFaceBtn.setOnClickListener(this);
        thinFaceText = (TextView) findView(R.id.beauty_thin_face_tv);
        thinFaceText.setOnClickListener(this);
        bigEyeLayout = (LinearLayout) findView(R.id.beauty_big_eye_layout);
        bigEyeLayout.setOnClickListener(this);
        bigEyeBtn = (AlphaBtn) findView(R.id.beauty_big_eye_iv);
        bigEyeBtn.setOnClickListener(this);
        bigEyeText = (TextView) findView(R.id.beauty_big_eye_tv);
        bigEyeText.setOnClickListener(this);
        thinNoseLayout = (LinearLayout) findView(R.id.beauty_thin_nose_layout);
        thinNoseLayout.setOnClickListener(this);
        thinNoseBtn = (AlphaBtn) findView(R.id.beauty_thin_nose_iv);
        thinNoseBtn.setOnClickListener(this);
        thinNoseText = (TextView) findView(R.id.beauty_thin_nose_tv);
        thinNoseText.setOnClickListener(this);
        topNoseLayout = (LinearLayout) findView(R.id.beauty_top_nose_layout);
        topNoseBtn = (AlphaBtn) findView(R.id.beauty_top_nose_iv);
        topNoseText = (TextView) findView(R.id.beauty_top_nose_tv);
        topNoseText.setOnClickListener(this);
        topNoseBtn.setOnClickListener(this);
        topNoseLayout.setOnClickListener(this);
        pouchLayout = (LinearLayout) findView(R.id.beauty_pouch_layout);
        pouchLayout.setOnClickListener(this);
        pouchBtn = (AlphaBtn) findView(R.id.beauty_pouch_iv);
        pouchBtn.setOnClickListener(this);
        pouchText = (TextView) findView(R.id.beauty_pouch_tv);
        pouchText.setOnClickListener(this);
        cheekColorLayout = (LinearLayout) findView(R.id.beauty_cheek_color_layout);
        cheekColorLayout.setOnClickListener(this);
        cheekColorBtn = (AlphaBtn) findView(R.id.beauty_cheek_color_iv);
        cheekColorBtn.setOnClickListener(this);
        cheekColorText = (TextView) findView(R.id.beauty_cheek_color_tv);
        cheekColorText.setOnClickListener(this);
        lightEyeLayout = (LinearLayout) findView(R.id.beauty_light_eye_layout);
        lightEyeLayout.setOnClickListener(this);
        lightEyeBtn = (AlphaBtn) findView(R.id.beauty_light_eye_iv);
        lightEyeBtn.setOnClickListener(this);
        lightEyeText = (TextView) findView(R.id.beauty_light_eye_tv);
        lightEyeText.setOnClickListener(this);
        lipstickLayout = (LinearLayout) findView(R.id.beauty_lipstick_layout);
        lipstickLayout.setOnClickListener(this);
        lipstickBtn = (AlphaBtn) findView(R.id.beauty_lipstick_iv);
        lipstickBtn.setOnClickListener(this);
        lipstickText = (TextView) findView(R.id.beauty_lipstick_tv);
        lipstickText.setOnClickListener(this);
        whiteToothLayout = (LinearLayout) findView(R.id.beauty_white_tooth_layout);
        whiteToothLayout.setOnClickListener(this);
        whiteToothBtn = (AlphaBtn) findView(R.id.beauty_white_tooth_iv);
        whiteToothBtn.setOnClickListener(this);
        whiteToothText = (TextView) findView(R.id.beauty_white_tooth_tv);
        whiteToothText.setOnClickListener(this);

        allBtns = new AlphaBtn[]{buffingBtn, thinFaceBtn, bigEyeBtn, thinNoseBtn, topNoseBtn,
                pouchBtn, cheekColorBtn, lightEyeBtn, lipstickBtn, whiteToothBtn};
        allTexts = new TextView[]{buffingText, thinFaceText, bigEyeText, thinNoseText, topNoseText,
                pouchText, cheekColorText, lightEyeText, lipstickText, whiteToothText};

        filterScroller = (FilterHorizontalScrollView) findView(R.id.mainpage_bottom_lvjing_scroller);

        // Configured last because its initial progress and default mark read the selected
        // category's level.
        setupSeekBar();
    }

    private void setupSeekBar() {
        beautySeekBar = (BubbleSeekBar) findView(R.id.beauty_seek_bar);
        beautySeekBar.setAutoFade(false);
        // The bar runs from 0 to 100 and levels are fractions, so progress is level times max; a
        // BEAUTY level of 0.6 starts the thumb at 60. staticSectionPos draws the category default
        // as a fixed mark, and touchToSeek false keeps a tap on the track from jumping the thumb.
        beautySeekBar.getConfigBuilder()
                .trackColor(Color.parseColor("#1A2C2C2C"))
                .secondTrackColor(Color.parseColor("#2C2C2C"))
                .showThumb(true)
                .showSectionMark(true)
                .min(0.0f)
                .max(100.0f)
                .progress(beautySeekBar.getMax() * (getLevel(selectedType)))
                .staticSectionPos((int) (beautySeekBar.getMax() * defaultLevel(selectedType)))
                .sectionCount(3)
                .touchToSeek(false)
                .thumbTextSize(18)
                .trackSize(3)
                .secondTrackSize(3)
                .bubbleTextSize(12)
                .bubbleTextColor(Color.parseColor("#2C2C2C"))
                .bubbleColor(Color.parseColor("#2C2C2C"))
                .alwaysShowBubble(true)
                .build();
        // The first callbacks after a type is selected are skipped; the adjustment is then reported once.
        beautySeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressOffset) {
                // Every step of a drag is stored and forwarded through setLevel, not just the
                // final value.
                setLevel(selectedType, progress / beautySeekBar.getMax());
                // Changed and released callbacks share this counter, so a drag that fires two
                // changed callbacks uses up both skips before release.
                if (remainingSkips > 0) {
                    remainingSkips--;
                } else if (!hintShown) {
                    reportSliderAdjust();
                    hintShown = true;
                }
            }

            @Override
            public void onProgressReleased(int progress, float progressOffset) {
                // Stores the final value again before checking whether all levels still equal
                // their defaults.
                setLevel(selectedType, progress / beautySeekBar.getMax());
                // Keeps the default button selected whenever any level differs from its default.
                // Code 16 is logged only on the change from default to custom, not on every
                // release.
                if (isDefaultLevels() == false) {
                    if (!defaultBtn.isSelected()) {
                        new BeautyUseReport().reportBeautyUse(2, 16);
                    }
                    defaultBtn.setSelected(true);
                } else {
                    defaultBtn.setSelected(false);
                }
                if (remainingSkips > 0) {
                    remainingSkips--;
                } else if (!hintShown) {
                    reportSliderAdjust();
                    hintShown = true;
                }
            }

            @Override
            public void onProgressFinished(int progress, float progressOffset) {
            }
        });
    }

    /**
     * Logs that the selected category's slider was adjusted. Each adjust code is one above the
     * code onClick logs when that category is selected, for example BEAUTY 2 then 3 and LIP_STICK
     * 22 then 23.
     */
    private void reportSliderAdjust() {
        switch (selectedType) {
            case BEAUTY:
                new BeautyUseReport().reportBeautyUse(2, 3);
                break;
            case THIN_FACE:
                new BeautyUseReport().reportBeautyUse(2, 7);
                break;
            case BIG_EYE:
                new BeautyUseReport().reportBeautyUse(2, 5);
                break;
            case THIN_NOSE:
                new BeautyUseReport().reportBeautyUse(2, 9);
                break;
            case REMOVE_POUCH:
                new BeautyUseReport().reportBeautyUse(2, 13);
                break;
            case TOP_NOSE:
                new BeautyUseReport().reportBeautyUse(2, 15);
                break;
            case BLUSHER:
                new BeautyUseReport().reportBeautyUse(2, 11);
                break;
            case LIGHT_EYE:
                new BeautyUseReport().reportBeautyUse(2, 19);
                break;
            case WHITE_TOOTH:
                new BeautyUseReport().reportBeautyUse(2, 21);
                break;
            case LIP_STICK:
                new BeautyUseReport().reportBeautyUse(2, 23);
                break;
        }
    }

    private View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void refresh() {
    }

    /**
     * Compares all ten categories using exact float equality, so a level that is only close to its
     * default counts as changed.
     */
    private boolean isDefaultLevels() {
        return defaultLevel(BeautyType.BEAUTY) == getLevel(BeautyType.BEAUTY) &&
                defaultLevel(BeautyType.THIN_FACE) == getLevel(BeautyType.THIN_FACE) &&
                defaultLevel(BeautyType.BIG_EYE) == getLevel(BeautyType.BIG_EYE) &&
                defaultLevel(BeautyType.THIN_NOSE) == getLevel(BeautyType.THIN_NOSE) &&
                defaultLevel(BeautyType.REMOVE_POUCH) == getLevel(BeautyType.REMOVE_POUCH) &&
                defaultLevel(BeautyType.TOP_NOSE) == getLevel(BeautyType.TOP_NOSE) &&
                defaultLevel(BeautyType.BLUSHER) == getLevel(BeautyType.BLUSHER) &&
                defaultLevel(BeautyType.LIP_STICK) == getLevel(BeautyType.LIP_STICK) &&
                defaultLevel(BeautyType.LIGHT_EYE) == getLevel(BeautyType.LIGHT_EYE) &&
                defaultLevel(BeautyType.WHITE_TOOTH) == getLevel(BeautyType.WHITE_TOOTH);
    }

    private void refreshSlider() {
        beautySeekBar.showBubble();
        // Moves the thumb to the newly selected category's level; big eye at 0.35 gives 35.
        beautySeekBar.setProgress(beautySeekBar.getMax() * (getLevel(selectedType)));
        // Moves the fixed default mark; multiplying by 100 matches the bar maximum set in
        // setupSeekBar.
        beautySeekBar.getConfigBuilder().staticSectionPos((int) (defaultLevel(selectedType) * 100)).build();
        // The tip replaces the slider only when a listener exists, it reports a conflict and the
        // selected category is one of the three hidden ones. Otherwise the slider is shown again,
        // even if a tip was visible before.
        boolean sliderDisabled = listener != null && listener.hasMappingConflict();
        boolean typeHidden = sliderHiddenTypes.contains(selectedType);
        if (sliderDisabled && typeHidden) {
            showMappingTip();
        } else {
            showSlider();
        }
        beautySeekBar.invalidate();
    }

    public enum BeautyType {
        BEAUTY, THIN_FACE, BIG_EYE, THIN_NOSE, LIGHT_EYE, REMOVE_POUCH, BLUSHER, LIP_STICK, TOP_NOSE, WHITE_TOOTH
    }

    public float getLevel(BeautyType type) {
        return readLevel(type);
    }

    /**
     * The value is always stored, but it is forwarded only when there is no mapping conflict or
     * the category is not slider-hidden. During a conflict, a thin face change is kept locally and
     * sent nowhere.
     */
    public void setLevel(BeautyType type, float level) {
        storeLevel(type, level);
        if (!listener.hasMappingConflict() || !sliderHiddenTypes.contains(type)) {
            listener.onLevelChanged(level, type);
        }
    }

    /**
     * Default fraction for each category; each of the ten constants has its own case, so the 0
     * fallback is not reached. applyDefaultLevels repeats these numbers and must stay equal to
     * them, or isDefaultLevels would return false right after a restore.
     */
    public float defaultLevel(BeautyType type) {
        float i;
        switch (type) {
            case BEAUTY:
                i = 0.6f;
                break;
            case THIN_FACE:
                i = 0.4f;
                break;
            case BIG_EYE:
                i = 0.35f;
                break;
            case THIN_NOSE:
                i = 0.35f;
                break;
            case TOP_NOSE:
                i = 0.3f;
                break;
            case REMOVE_POUCH:
                i = 0.5f;
                break;
            case LIGHT_EYE:
                i = 0.25f;
                break;
            case BLUSHER:
                i = 0.2f;
                break;
            case WHITE_TOOTH:
                i = 0.5f;
                break;
            case LIP_STICK:
                i = 0.15f;
                break;
            default:
                i = 0.0f;
        }

        return i;
    }

    /**
     * Writes the defaults straight into the map without setLevel, so no per-category
     * onLevelChanged is sent; onClick follows with onDefaultLevelsRestored instead. The button is
     * deselected because the levels now equal the defaults.
     */
    private void applyDefaultLevels() {
        defaultBtn.setSelected(false);

        levels.clear();
        levels.put(BeautyType.BEAUTY, 0.6f);
        levels.put(BeautyType.THIN_FACE, 0.4f);
        levels.put(BeautyType.BIG_EYE, 0.35f);
        levels.put(BeautyType.THIN_NOSE, 0.35f);
        levels.put(BeautyType.TOP_NOSE, 0.3f);
        levels.put(BeautyType.REMOVE_POUCH, 0.5f);
        levels.put(BeautyType.BLUSHER, 0.2f);
        levels.put(BeautyType.LIP_STICK, 0.15f);
        levels.put(BeautyType.LIGHT_EYE, 0.25f);
        levels.put(BeautyType.WHITE_TOOTH, 0.5f);
    }

    @Override
    public void onClick(View v) {
        // A category's layout, icon and label all land in the same case. Every branch, including
        // the default button, ends with refreshSlider.
        switch (v.getId()) {
            case R.id.beauty_default_btn:
                // Code 17 is logged only when the restore actually changes a level.
                if (isDefaultLevels() == false) {
                    new BeautyUseReport().reportBeautyUse(2, 17);
                }
                applyDefaultLevels();
                if (listener != null) {
                    listener.onDefaultLevelsRestored();
                }
                break;
            case R.id.beauty_buffing_layout:
            case R.id.beauty_buffing_iv:
            case R.id.beauty_buffing_tv:
                clearSelection();
                // Comparing before selectedType is assigned is what detects a switch, so tapping
                // the current category again leaves the counters alone and cannot log a second
                // adjustment.
                if (selectedType != BeautyType.BEAUTY) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.BEAUTY;
                buffingBtn.setSelected(true);
                buffingText.setTextColor(getResources().getColor(R.color.text_green));
                // The selection code is logged on every tap, even on the category that is already
                // selected.
                new BeautyUseReport().reportBeautyUse(2, 2);
                break;

            case R.id.beauty_thin_face_layout:
            case R.id.beauty_thin_face_iv:
            case R.id.beauty_thin_face_tv:
                clearSelection();
                if (selectedType != BeautyType.THIN_FACE) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.THIN_FACE;
                thinFaceBtn.setSelected(true);
                thinFaceText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 6);
                break;
            case R.id.beauty_big_eye_layout:
            case R.id.beauty_big_eye_iv:
            case R.id.beauty_big_eye_tv:
                clearSelection();
                if (selectedType != BeautyType.BIG_EYE) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.BIG_EYE;
                bigEyeBtn.setSelected(true);
                bigEyeText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 4);
                break;
            case R.id.beauty_pouch_layout:
            case R.id.beauty_pouch_iv:
            case R.id.beauty_pouch_tv:
                clearSelection();
                if (selectedType != BeautyType.REMOVE_POUCH) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.REMOVE_POUCH;
                pouchBtn.setSelected(true);
                pouchText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 12);
                break;
            case R.id.beauty_lipstick_layout:
            case R.id.beauty_lipstick_iv:
            case R.id.beauty_lipstick_tv:
                clearSelection();
                if (selectedType != BeautyType.LIP_STICK) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.LIP_STICK;
                lipstickBtn.setSelected(true);
                lipstickText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 22);
                break;

            case R.id.beauty_cheek_color_layout:
            case R.id.beauty_cheek_color_iv:
            case R.id.beauty_cheek_color_tv:
                clearSelection();
                if (selectedType != BeautyType.BLUSHER) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.BLUSHER;
                cheekColorBtn.setSelected(true);
                cheekColorText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 10);
                break;
            case R.id.beauty_light_eye_layout:
            case R.id.beauty_light_eye_iv:
            case R.id.beauty_light_eye_tv:
                clearSelection();
                if (selectedType != BeautyType.LIGHT_EYE) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.LIGHT_EYE;
                lightEyeBtn.setSelected(true);
                lightEyeText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 18);
                break;
            case R.id.beauty_white_tooth_layout:
            case R.id.beauty_white_tooth_iv:
            case R.id.beauty_white_tooth_tv:
                clearSelection();
                if (selectedType != BeautyType.WHITE_TOOTH) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.WHITE_TOOTH;
                whiteToothBtn.setSelected(true);
                whiteToothText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 20);
                break;
            case R.id.beauty_thin_nose_layout:
            case R.id.beauty_thin_nose_iv:
            case R.id.beauty_thin_nose_tv:
                clearSelection();
                if (selectedType != BeautyType.THIN_NOSE) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.THIN_NOSE;
                thinNoseBtn.setSelected(true);
                thinNoseText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 8);
                break;
            case R.id.beauty_top_nose_layout:
            case R.id.beauty_top_nose_iv:
            case R.id.beauty_top_nose_tv:
                clearSelection();
                if (selectedType != BeautyType.TOP_NOSE) {
                    remainingSkips = 2;
                    hintShown = false;
                }
                selectedType = BeautyType.TOP_NOSE;
                topNoseBtn.setSelected(true);
                topNoseText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(2, 14);
                break;
        }
        refreshSlider();
    }

    /**
     * Greys every label and unselects every icon; each selection case calls this first and then
     * highlights only its own pair.
     */
    private void clearSelection() {
        for (TextView tv : allTexts) {
            tv.setTextColor(Color.parseColor("#992C2C2C"));
        }
        for (AlphaBtn btn : allBtns) {
            btn.setSelected(false);
        }
    }

    /**
     * container stays null until onCreateView has bound the views, hence the check.
     */
    public void setContainerColor(int color) {
        if (container != null) {
            container.setBackgroundColor(color);
        }
    }

    /**
     * Skipped while the fragment is not attached, when getResources is unavailable; the flag picks
     * the framed background over the plain one.
     */
    public void setWideImage(boolean isAutoScene) {
        if (isAdded()) {
            if (isAutoScene) {
                defaultBtn.setBackground(getResources().getDrawable(R.drawable.selector_origin_effect_btn_bg_frame));
            } else {
                defaultBtn.setBackground(getResources().getDrawable(R.drawable.selector_origin_effect_btn_bg));
            }
        }
    }
}
