/*
 * Shows a row of ten face-beauty effects plus one slider, and keeps each effect's strength, a
 * fraction from 0 to 1, in ConfigStore. Tapping an effect makes it currentType, highlights it,
 * sends a selection report and reloads the slider through refreshSeekBar. Dragging the slider
 * writes the new fraction through setEffectValue, which forwards it to the EditorCallback unless
 * beauty is active and the type is in conflictingTypes. The default button writes every default
 * back at once. setCallback must be called before the slider moves, because setEffectValue calls
 * the callback with no null check.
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

import java.util.HashSet;
import java.util.Set;

/**
 * I am the beauty effects fragment
 */
public class BeautyFragment extends BaseFragment implements View.OnClickListener {
    //Enum of the beauty type
    public enum BeautyType {
        /**
         * The declared order matches the order of effectButtons and effectTexts, but nothing
         * indexes by ordinal. BEAUTY belongs to the buffing views, REMOVE_POUCH to the pouch views
         * and BLUSHER to the cheek color views.
         */
        BEAUTY,
        THIN_FACE,
        BIG_EYE,
        THIN_NOSE,
        TOP_NOSE,
        LIGHT_EYE,
        REMOVE_POUCH,
        BLUSHER,
        LIP_STICK,
        WHITE_TOOTH
    }
    //The root view
    private View rootView;
    //The conflict tip text view
    private TextView conflictTipView;
    //The seek bar
    private BubbleSeekBar seekBar;
    //Default button
    private ImageView defaultButton;
    //The outer container of effect views
    private RelativeLayout container;

    //The buffing effect layout
    private LinearLayout buffingLayout;
    /**
     * Starts selected in initViews because currentType starts as BEAUTY.
     */
    private AlphaBtn buffingButton;
    private TextView buffingText;

    //The thin face effect layout
    private LinearLayout thinFaceLayout;
    private AlphaBtn thinFaceButton;
    private TextView thinFaceText;

    //The big eye effect layout
    private LinearLayout bigEyeLayout;
    private AlphaBtn bigEyeButton;
    private TextView bigEyeText;

    //The thin nose effect layout
    private LinearLayout thinNoseLayout;
    private AlphaBtn thinNoseButton;
    private TextView thinNoseText;

    //The top nose effect layout
    private LinearLayout topNoseLayout;
    private AlphaBtn topNoseButton;
    private TextView topNoseText;

    //The light eye effect layout
    private LinearLayout lightEyeLayout;
    private AlphaBtn lightEyeButton;
    private TextView lightEyeText;

    //The remove face pouch effect layout
    private LinearLayout pouchLayout;
    private AlphaBtn pouchButton;
    private TextView pouchText;

    //The cheek color effect layout
    private LinearLayout cheekColorLayout;
    private AlphaBtn cheekColorButton;
    private TextView cheekColorText;

    //The lip stick effect layout
    private LinearLayout lipStickLayout;
    private AlphaBtn lipStickButton;
    private TextView lipStickText;

    //The white tooth effect layout
    private LinearLayout whiteToothLayout;
    private AlphaBtn whiteToothButton;
    private TextView whiteToothText;

    //The scroll view in which those effect layouts in
    private FilterHorizontalScrollView effectScroller;
    //Array includes all the buttons
    private AlphaBtn[] effectButtons;
    //Array includes all effects tips
    private TextView[] effectTexts;
    //The conflicting tips effect types
    private Set<BeautyType> conflictingTypes = new HashSet<>();
    //The typed enum of effect selected
    private BeautyType currentType = BeautyType.BEAUTY;
    //The callback of the editor
    private EditorCallback callback;
    //Whether the usage of the current effect has been reported
    private boolean usageReported = false;
    //Number of progress callbacks to skip before reporting the usage
    private int skipReportCount = 2;

    /**
     * Show up the conflict tip to tell user
     * the current selected effect has conflict
     * with enabled one
     */
    public void showConflictTip() {
        // Acts only when the selected type is one of the conflicting ones; for any other type the
        // slider and tip stay as they are.
        if (conflictingTypes.contains(currentType)) {
            seekBar.setVisibility(View.INVISIBLE);
            conflictTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the conflict tip
     */
    public void hideConflictTip() {
        // The slider becomes visible again even if it was not hidden. The tip uses GONE so it
        // takes no space, while showConflictTip uses INVISIBLE on the slider, which keeps the
        // slider's space.
        seekBar.setVisibility(View.VISIBLE);
        conflictTipView.setVisibility(View.GONE);
    }

    /**
     * A sticker was applied: the conflicting types show the tip
     */
    public void onStickerSelected() {
        // Through showConflictTip this has an effect only while THIN_FACE, BIG_EYE or THIN_NOSE is
        // selected.
        showConflictTip();
    }

    /**
     * The sticker was cleared: the seek bar is back
     */
    public void onStickerCleared() {
        // Brings the slider back whatever type is selected.
        hideConflictTip();
    }

    /**
     * Update the default button's bg
     */
    public void setActive(boolean isSelected) {
        // The framed background is used while active. Only while attached, as in
        // BeautyPanelFragment.setWideImage.
        if (!isAdded()) {
            // getResources() on a Fragment that is not attached throws IllegalStateException, so
            // the call is ignored until the fragment is added.
            return;
        }
        if (isSelected) {
            // Selected gets the framed background, unselected gets the plain one.
            defaultButton.setBackground(getResources().getDrawable(R.drawable.selector_origin_effect_btn_bg_frame));
        } else {
            defaultButton.setBackground(getResources().getDrawable(R.drawable.selector_origin_effect_btn_bg));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root is not attached here; the caller's
        // container attaches the returned view.
        rootView = inflater.inflate(R.layout.beauty_fragment_layout, null);
        // conflictingTypes is a set, so adding the same three types again when the view is
        // recreated leaves it unchanged.
        initConflictingEffects();
        initViews();
        return rootView;
    }

    /**
     * Init the conflicting effects that
     * shouldn't work in the same time
     */
    private void initConflictingEffects() {
        // While the callback reports beauty as active, these three types hide the slider and their
        // new values are not forwarded to the editor.
        conflictingTypes.add(BeautyType.THIN_FACE);
        conflictingTypes.add(BeautyType.BIG_EYE);
        conflictingTypes.add(BeautyType.THIN_NOSE);
    }

    /**
     * Used by refreshSeekBar, which treats null as inactive, and by setEffectValue, which needs it
     * to be non-null.
     */
    public void setCallback(EditorCallback callback) {
        this.callback = callback;
    }

    /**
     * Report the usage info according to
     * the chosen effect type
     */
    private void reportEffectUsage() {
        // The first argument is always 1, and each type maps to a fixed code. That code is always
        // one more than the code the same type sends when tapped in onClick; for example, BIG_EYE
        // sends 4 when selected and 5 when used.
        switch (currentType) {
            case REMOVE_POUCH:
                new BeautyUseReport().reportBeautyUse(1, 13);break;
            case BIG_EYE:
                new BeautyUseReport().reportBeautyUse(1, 5);break;
            case BEAUTY:
                new BeautyUseReport().reportBeautyUse(1, 3);break;
            case TOP_NOSE:
                new BeautyUseReport().reportBeautyUse(1, 15);break;
            case THIN_FACE:
                new BeautyUseReport().reportBeautyUse(1, 7);break;
            case THIN_NOSE:
                new BeautyUseReport().reportBeautyUse(1, 9);break;
            case BLUSHER:
                new BeautyUseReport().reportBeautyUse(1, 11);break;
            case LIGHT_EYE:
                new BeautyUseReport().reportBeautyUse(1, 19);break;
            case LIP_STICK:
                new BeautyUseReport().reportBeautyUse(1, 23);break;
            case WHITE_TOOTH:
                new BeautyUseReport().reportBeautyUse(1, 21);break;
        }
    }

    /**
     * Find the sub views and init them
     */
    private void initViews() {
        // findView searches rootView, so this must run after the layout is inflated in
        // onCreateView.
        conflictTipView = (TextView) findView(R.id.mapping_conflict_tip_tv);
        defaultButton = (ImageView) findView(R.id.beauty_default_btn);
        defaultButton.setOnClickListener(this);
        // The default button is selected whenever any of the ten stored values differs from its
        // default, so its state shows that custom values exist.
        if (isDefaultState()) {
            defaultButton.setSelected(false);
        } else {
            defaultButton.setSelected(true);
        }
        defaultButton.setOnClickListener(this);

        container = (RelativeLayout) findView(R.id.beauty_fragment_container);

        buffingLayout = (LinearLayout) findView(R.id.beauty_buffing_layout);
        buffingLayout.setOnClickListener(this);
        buffingButton = (AlphaBtn) findView(R.id.beauty_buffing_iv);
        // Matches the starting currentType of BEAUTY; every other effect begins unselected with
        // default text color.
        buffingButton.setSelected(true);
        buffingButton.setOnClickListener(this);
        buffingText = (TextView) findView(R.id.beauty_buffing_tv);
        // Green text marks the selected effect, and clearSelection turns it back to gray.
        buffingText.setTextColor(getResources().getColor(R.color.text_green));
        buffingText.setOnClickListener(this);

        thinFaceLayout = (LinearLayout) findView(R.id.beauty_thin_face_layout);
        thinFaceLayout.setOnClickListener(this);
        thinFaceButton = (AlphaBtn) findView(R.id.beauty_thin_face_iv);
        thinFaceButton.setOnClickListener(this);
        thinFaceText = (TextView) findView(R.id.beauty_thin_face_tv);
        thinFaceText.setOnClickListener(this);

        bigEyeLayout = (LinearLayout) findView(R.id.beauty_big_eye_layout);
        bigEyeLayout.setOnClickListener(this);
        bigEyeButton = (AlphaBtn) findView(R.id.beauty_big_eye_iv);
        bigEyeButton.setOnClickListener(this);
        bigEyeText = (TextView) findView(R.id.beauty_big_eye_tv);
        bigEyeText.setOnClickListener(this);

        thinNoseLayout = (LinearLayout) findView(R.id.beauty_thin_nose_layout);
        thinNoseLayout.setOnClickListener(this);
        thinNoseButton = (AlphaBtn) findView(R.id.beauty_thin_nose_iv);
        thinNoseButton.setOnClickListener(this);
        thinNoseText = (TextView) findView(R.id.beauty_thin_nose_tv);
        thinNoseText.setOnClickListener(this);

        // Listeners here are registered in a different order from the other effects, which makes
        // no difference to behavior.
        topNoseLayout = (LinearLayout) findView(R.id.beauty_top_nose_layout);
        topNoseButton = (AlphaBtn) findView(R.id.beauty_top_nose_iv);
        topNoseText = (TextView) findView(R.id.beauty_top_nose_tv);
        topNoseText.setOnClickListener(this);
        topNoseButton.setOnClickListener(this);
        topNoseLayout.setOnClickListener(this);

        lightEyeLayout = (LinearLayout) findView(R.id.beauty_light_eye_layout);
        lightEyeLayout.setOnClickListener(this);
        lightEyeButton = (AlphaBtn) findView(R.id.beauty_light_eye_iv);
        lightEyeButton.setOnClickListener(this);
        lightEyeText = (TextView) findView(R.id.beauty_light_eye_tv);
        lightEyeText.setOnClickListener(this);

        pouchLayout = (LinearLayout) findView(R.id.beauty_pouch_layout);
        pouchLayout.setOnClickListener(this);
        pouchButton = (AlphaBtn) findView(R.id.beauty_pouch_iv);
        pouchButton.setOnClickListener(this);
        pouchText = (TextView) findView(R.id.beauty_pouch_tv);
        pouchText.setOnClickListener(this);

        cheekColorLayout = (LinearLayout) findView(R.id.beauty_cheek_color_layout);
        cheekColorLayout.setOnClickListener(this);
        cheekColorButton = (AlphaBtn) findView(R.id.beauty_cheek_color_iv);
        cheekColorButton.setOnClickListener(this);
        cheekColorText = (TextView) findView(R.id.beauty_cheek_color_tv);
        cheekColorText.setOnClickListener(this);

        lipStickLayout = (LinearLayout) findView(R.id.beauty_lipstick_layout);
        lipStickLayout.setOnClickListener(this);
        lipStickButton = (AlphaBtn) findView(R.id.beauty_lipstick_iv);
        lipStickButton.setOnClickListener(this);
        lipStickText = (TextView) findView(R.id.beauty_lipstick_tv);
        lipStickText.setOnClickListener(this);

        whiteToothLayout = (LinearLayout) findView(R.id.beauty_white_tooth_layout);
        whiteToothLayout.setOnClickListener(this);
        whiteToothButton = (AlphaBtn) findView(R.id.beauty_white_tooth_iv);
        whiteToothButton.setOnClickListener(this);
        whiteToothText = (TextView) findView(R.id.beauty_white_tooth_tv);
        whiteToothText.setOnClickListener(this);

        effectScroller = (FilterHorizontalScrollView) findView(R.id.mainpage_bottom_lvjing_scroller);

        // The slider is set up from currentType, so it first shows the BEAUTY value.
        initSeekBar();

        // Built after every field above is assigned; building the arrays earlier would store nulls
        // and make clearSelection throw.
        effectButtons = new AlphaBtn[]{buffingButton, thinFaceButton, bigEyeButton, thinNoseButton, topNoseButton,
                lightEyeButton, pouchButton, cheekColorButton, lipStickButton, whiteToothButton};
        effectTexts = new TextView[]{buffingText, thinFaceText, bigEyeText, thinNoseText, topNoseText,
                lightEyeText, pouchText, cheekColorText, lipStickText, whiteToothText};
    }

    private void initSeekBar() {
        //Build the seekbar and listen for its events
        seekBar = (BubbleSeekBar) findView(R.id.beauty_seek_bar);
        // Turning auto fade off keeps the slider and its bubble on screen instead of letting them
        // fade.
        seekBar.setAutoFade(false);
        // The slider runs from 0 to 100, and stored fractions are multiplied by the max. For
        // example, the BEAUTY default of 0.6 puts the static section mark at 60.
        seekBar.getConfigBuilder()
                .trackColor(Color.parseColor("#1A2C2C2C"))
                .secondTrackColor(Color.parseColor("#2C2C2C"))
                .showThumb(true)
                .showSectionMark(true)
                .min(0.0F)
                .max(100.0F)
                .progress(seekBar.getMax() * getEffectValue(currentType))
                .staticSectionPos((int)(seekBar.getMax() * getDefaultValue(currentType)))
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
        // Both the changed and released callbacks store the value and share one skip counter and
        // one reported flag.
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                // The integer progress is scaled back to a fraction of the max, so 45 on a 0–100
                // bar stores 0.45.
                setEffectValue(currentType, progress / seekBar.getMax());
                // The first two callbacks of either kind after a type is chosen are consumed
                // without a report. After that, usage is reported once per selection. For example,
                // after THIN_FACE is tapped the counter goes 2, 1, 0, and the third callback sends
                // code 7 and sets the flag.
                if (skipReportCount > 0) {
                    skipReportCount--;
                } else {
                    if (!usageReported) {
                        reportEffectUsage();
                        usageReported = true;
                    }
                }
            }

            @Override
            public void onProgressReleased(int progress, float progressFloat) {
                // The released value is written again so the stored level matches where the thumb
                // was let go.
                setEffectValue(currentType, progress / seekBar.getMax());
                // After each release the default button is recomputed across all ten types, not
                // only the current one.
                if (isDefaultState()) {
                    defaultButton.setSelected(false);
                } else {
                    // Code 16 is sent only when values move from the all-default state to
                    // customized, not on every release.
                    if (!defaultButton.isSelected()) {
                        new BeautyUseReport().reportBeautyUse(1, 16);
                    }
                    defaultButton.setSelected(true);
                }
                if (skipReportCount > 0) {
                    skipReportCount--;
                } else {
                    if (!usageReported) {
                        reportEffectUsage();
                        usageReported = true;
                    }
                }
            }

            @Override
            public void onProgressFinished(int progress, float progressFloat) {
            }
        });
    }


    /**
     * Returns null for every id before onCreateView has set rootView.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the base class behavior runs here.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does nothing, so callers may call it at any time.
     */
    public void refresh() {
        //Nothing to do
    }

    /**
     * To check if is at default state or not
     */
    private boolean isDefaultState() {
        // Uses exact float equality across all ten types. It holds after resetAllEffects because
        // the same constants are stored. It also holds after dragging to the default mark, since
        // 60f / 100f rounds to the same float as 0.6f.
        return getDefaultValue(BeautyType.BEAUTY) == getEffectValue(BeautyType.BEAUTY)
                && getDefaultValue(BeautyType.THIN_FACE) == getEffectValue(BeautyType.THIN_FACE)
                && getDefaultValue(BeautyType.BIG_EYE) == getEffectValue(BeautyType.BIG_EYE)
                && getDefaultValue(BeautyType.THIN_NOSE) == getEffectValue(BeautyType.THIN_NOSE)
                && getDefaultValue(BeautyType.REMOVE_POUCH) == getEffectValue(BeautyType.REMOVE_POUCH)
                && getDefaultValue(BeautyType.TOP_NOSE) == getEffectValue(BeautyType.TOP_NOSE)
                && getDefaultValue(BeautyType.LIP_STICK) == getEffectValue(BeautyType.LIP_STICK)
                && getDefaultValue(BeautyType.LIGHT_EYE) == getEffectValue(BeautyType.LIGHT_EYE)
                && getDefaultValue(BeautyType.WHITE_TOOTH) == getEffectValue(BeautyType.WHITE_TOOTH)
                && getDefaultValue(BeautyType.BLUSHER) == getEffectValue(BeautyType.BLUSHER);
    }

    /**
     * Refresh the seekbar according to the current
     * effect value and conflict check.
     */
    private void refreshSeekBar() {
        //Init the current value
        seekBar.showBubble();
        // Moves the thumb to the stored fraction of the newly selected type.
        seekBar.setProgress(seekBar.getMax() * getEffectValue(currentType));
        // The section mark is placed at the default for the selected type; for example, THIN_FACE
        // at 0.4 gives 40.
        seekBar.getConfigBuilder().staticSectionPos((int)(100.0F * getDefaultValue(currentType))).build();
        //Check and show/hide the conflict tip
        boolean isActive = callback != null ? callback.isBeautyActive() : false;
        // The tip appears only when beauty is active and the type conflicts. A null callback
        // counts as inactive, so the slider is shown.
        if (isActive) {
            if (conflictingTypes.contains(currentType)) {
                showConflictTip();
            } else {
                hideConflictTip();
            }
        } else {
            hideConflictTip();
        }
        // Forces a redraw after the progress and section mark have changed.
        seekBar.invalidate();
    }

    /**
     * Return the current value of the specified
     * BeautyType effect via ConfigStore
     */
    public float getEffectValue(final BeautyType type) {
        // Every enum value has a case, so 0 is returned only for a type added to the enum without
        // a case here.
        float result = 0;
        switch (type) {
            case REMOVE_POUCH:
                result = ConfigStore.getPouchLevel();
                break;
            case BIG_EYE:
                result = ConfigStore.getBigEyeLevel();
                break;
            case BEAUTY:
                result = ConfigStore.getBeautyLevel();
                break;
            case TOP_NOSE:
                result = ConfigStore.getTopNoseLevel();
                break;
            case THIN_FACE:
                result = ConfigStore.getThinFaceLevel();
                break;
            case THIN_NOSE:
                result = ConfigStore.getThinNoseLevel();
                break;
            case BLUSHER:
                result = ConfigStore.getCheekColorLevel();
                break;
            case LIGHT_EYE:
                result = ConfigStore.getLightEyeLevel();
                break;
            case LIP_STICK:
                result = ConfigStore.getLipStickLevel();
                break;
            case WHITE_TOOTH:
                result = ConfigStore.getWhiteToothLevel();
                break;
        }

        return result;
    }

    /**
     * Set the current value of the specified
     * BeautyType effect via ConfigStore
     */
    public void setEffectValue(final BeautyType type, final float value) {
        // The value is stored first, so ConfigStore keeps it even when the editor is not told
        // below.
        switch (type) {
            case REMOVE_POUCH:
                ConfigStore.setPouchLevel(value);
                break;
            case BIG_EYE:
                ConfigStore.setBigEyeLevel(value);
                break;
            case BEAUTY:
                ConfigStore.setBeautyLevel(value);
                break;
            case TOP_NOSE:
                ConfigStore.setTopNoseLevel(value);
                break;
            case THIN_FACE:
                ConfigStore.setThinFaceLevel(value);
                break;
            case THIN_NOSE:
                ConfigStore.setThinNoseLevel(value);
                break;
            case BLUSHER:
                ConfigStore.setCheekColorLevel(value);
                break;
            case LIGHT_EYE:
                ConfigStore.setLightEyeLevel(value);
                break;
            case LIP_STICK:
                ConfigStore.setLipStickLevel(value);
                break;
            case WHITE_TOOTH:
                ConfigStore.setWhiteToothLevel(value);
                break;
        }
        //Effect value changed, inform the editor.
        //If it is in conflict state now, do NOT inform it
        //for a conflicting effect type
        if (!callback.isBeautyActive()) {
            // When beauty is not active, every type is forwarded.
            callback.onValueChanged(value, type);
        } else {
            // When beauty is active, conflicting types are stored but not sent, so the editor
            // keeps its previous value for them.
            if (!conflictingTypes.contains(type)) {
                callback.onValueChanged(value, type);
            }
        }
    }

    /**
     * Get the default effect value of the specified BeautyType
     *
     * @return The default value of the specified type
     */
    public float getDefaultValue(final BeautyType type) {
        // Defaults are fractions of the 0–1 range, and the slider shows them times 100.
        float result = 0;
        switch (type) {
            case REMOVE_POUCH:
            // These two cases fall through together, so both share 0.5.
            case WHITE_TOOTH: {
                result = 0.5f;
            } break;
            case TOP_NOSE: {
                result = 0.3f;
            } break;
            case LIGHT_EYE: {
                result = 0.25f;
            } break;
            case LIP_STICK: {
                result = 0.15f;
            } break;
            case BEAUTY: {
                result = 0.6f;
            } break;
            case THIN_FACE: {
                result = 0.4f;
            } break;
            case BIG_EYE: {
                result = 0.35f;
            } break;
            case THIN_NOSE: {
                result = 0.35f;
            } break;
            case BLUSHER: {
                result = 0.2f;
            } break;
        }

        return result;
    }

    /**
     * Reset all the current effect values
     * to the default one
     */
    private void resetAllEffects() {
        //Reset the default btn state
        defaultButton.setSelected(false);
        //Come back to default effect values
        ConfigStore.setBeautyLevel(getDefaultValue(BeautyType.BEAUTY));
        // Writes go straight to ConfigStore rather than through setEffectValue, so no
        // onValueChanged is sent per type. The editor learns of the reset only through
        // onEffectCommitted.
        ConfigStore.setThinFaceLevel(getDefaultValue(BeautyType.THIN_FACE));
        ConfigStore.setBigEyeLevel(getDefaultValue(BeautyType.BIG_EYE));
        ConfigStore.setThinNoseLevel(getDefaultValue(BeautyType.THIN_NOSE));
        ConfigStore.setPouchLevel(getDefaultValue(BeautyType.REMOVE_POUCH));
        ConfigStore.setCheekColorLevel(getDefaultValue(BeautyType.BLUSHER));
        ConfigStore.setTopNoseLevel(getDefaultValue(BeautyType.TOP_NOSE));
        ConfigStore.setLightEyeLevel(getDefaultValue(BeautyType.LIGHT_EYE));
        ConfigStore.setLipStickLevel(getDefaultValue(BeautyType.LIP_STICK));
        ConfigStore.setWhiteToothLevel(getDefaultValue(BeautyType.WHITE_TOOTH));
    }

    @Override
    public void onClick(View v) {
        // Every branch, including the default button, falls through to refreshSeekBar at the end.
        switch (v.getId()) {
            case R.id.beauty_default_btn: {
                //If it is not at default state, report user's operation
                if (!isDefaultState()) {
                    // Code 17 is reported only when the reset actually changes something.
                    new BeautyUseReport().reportBeautyUse(1, 17);
                }
                //Reset all the values to the default one
                resetAllEffects();
                //Inform the editor
                if (callback != null) {
                    // Without a callback the values are still reset, but no editor is told.
                    callback.onEffectCommitted();
                }
            } break;
            case R.id.beauty_buffing_layout:
            case R.id.beauty_buffing_iv: case R.id.beauty_buffing_tv: {
                // All effects are unhighlighted first, then only the tapped one is highlighted
                // again.
                clearSelection();
                // Counters reset only on a switch to a different type. Tapping the selected effect
                // again keeps usageReported, so its usage is not sent twice.
                if (currentType != BeautyType.BEAUTY) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.BEAUTY;
                buffingButton.setSelected(true);
                buffingText.setTextColor(getResources().getColor(R.color.text_green));
                // The selection report goes out on every tap, even when the effect was already
                // selected.
                new BeautyUseReport().reportBeautyUse(1, 2);
            } break;
            case R.id.beauty_thin_face_layout:
            case R.id.beauty_thin_face_iv: case R.id.beauty_thin_face_tv: {
                // Same pattern as buffing: the counters reset only when the type changes.
                clearSelection();
                if (currentType != BeautyType.THIN_FACE) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.THIN_FACE;
                thinFaceButton.setSelected(true);
                thinFaceText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(1, 6);
            } break;
            case R.id.beauty_big_eye_layout:
            case R.id.beauty_big_eye_iv: case R.id.beauty_big_eye_tv: {
                clearSelection();
                if (currentType != BeautyType.BIG_EYE) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.BIG_EYE;
                bigEyeButton.setSelected(true);
                bigEyeText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 4, one less than the usage code 5 sent by reportEffectUsage.
                new BeautyUseReport().reportBeautyUse(1, 4);
            } break;
            case R.id.beauty_pouch_layout:
            case R.id.beauty_pouch_iv: case R.id.beauty_pouch_tv: {
                clearSelection();
                if (currentType != BeautyType.REMOVE_POUCH) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.REMOVE_POUCH;
                pouchButton.setSelected(true);
                pouchText.setTextColor(getResources().getColor(R.color.text_green));
                new BeautyUseReport().reportBeautyUse(1, 12);
            } break;
            case R.id.beauty_lipstick_layout:
            case R.id.beauty_lipstick_iv: case R.id.beauty_lipstick_tv: {
                clearSelection();
                if (currentType != BeautyType.LIP_STICK) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.LIP_STICK;
                lipStickButton.setSelected(true);
                lipStickText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 22, paired with usage code 23.
                new BeautyUseReport().reportBeautyUse(1, 22);
            } break;
            case R.id.beauty_cheek_color_layout:
            case R.id.beauty_cheek_color_iv: case R.id.beauty_cheek_color_tv: {
                clearSelection();
                if (currentType != BeautyType.BLUSHER) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.BLUSHER;
                cheekColorButton.setSelected(true);
                cheekColorText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 10, paired with usage code 11.
                new BeautyUseReport().reportBeautyUse(1, 10);
            } break;
            case R.id.beauty_light_eye_layout:
            case R.id.beauty_light_eye_iv: case R.id.beauty_light_eye_tv: {
                clearSelection();
                if (currentType != BeautyType.LIGHT_EYE) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.LIGHT_EYE;
                lightEyeButton.setSelected(true);
                lightEyeText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 18, paired with usage code 19.
                new BeautyUseReport().reportBeautyUse(1, 18);
            } break;
            case R.id.beauty_white_tooth_layout:
            case R.id.beauty_white_tooth_iv: case R.id.beauty_white_tooth_tv: {
                clearSelection();
                if (currentType != BeautyType.WHITE_TOOTH) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.WHITE_TOOTH;
                whiteToothButton.setSelected(true);
                whiteToothText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 20, paired with usage code 21.
                new BeautyUseReport().reportBeautyUse(1, 20);
            } break;
            case R.id.beauty_thin_nose_layout:
            case R.id.beauty_thin_nose_iv: case R.id.beauty_thin_nose_tv: {
                clearSelection();
                if (currentType != BeautyType.THIN_NOSE) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.THIN_NOSE;
                thinNoseButton.setSelected(true);
                thinNoseText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 8, paired with usage code 9.
                new BeautyUseReport().reportBeautyUse(1, 8);
            } break;
            case R.id.beauty_top_nose_layout:
            case R.id.beauty_top_nose_iv: case R.id.beauty_top_nose_tv: {
                clearSelection();
                if (currentType != BeautyType.TOP_NOSE) {
                    skipReportCount = 2;
                    usageReported = false;
                }
                currentType = BeautyType.TOP_NOSE;
                topNoseButton.setSelected(true);
                topNoseText.setTextColor(getResources().getColor(R.color.text_green));
                // Selection code 14, paired with usage code 15.
                new BeautyUseReport().reportBeautyUse(1, 14);
            } break;
        }
        // Runs after every click, so after a reset the slider shows the default of whichever type
        // is selected, and the conflict tip is rechecked.
        refreshSeekBar();
    }

    /**
     * Clear all the button's selection
     * and tip's color state
     */
    private void clearSelection() {
        // Relies on the arrays that initViews builds, so this works only after onCreateView.
        for (TextView tv : effectTexts) {
            tv.setTextColor(Color.parseColor("#2C2C2C"));
        }
        for (AlphaBtn btn : effectButtons) {
            btn.setSelected(false);
        }
    }

    /**
     * I am the callback interface of the editor
     */
    public interface EditorCallback {
        //Called after all effects were reset to defaults
        void onEffectCommitted();

        //Observe beauty effects' changing
        void onValueChanged(float value, BeautyType type);

        //If beauty effect active or not
        boolean isBeautyActive();
    }

    /**
     * Before onCreateView the container is null and the color is ignored.
     */
    public void setContainerColor(int color) {
        if (container != null) {
            container.setBackgroundColor(color);
        }
    }
}
