/*
 * Runs a two-step entry screen: the user picks a gender on one panel, which slides off to the left
 * while a name panel slides in from the right, then types a name. The capture button is enabled
 * only while the trimmed name is non-empty. Pressing it converts the name to per-character
 * uppercase, toneless pinyin and starts SimpleCaptureActivity with the gender, the name and the
 * pinyin list as extras. The captured flag links that click to onResume, which snaps the panels
 * back to the gender step without animation when the user returns. Back on the name step animates
 * back to gender; otherwise it closes the screen.
 */
package com.alterel.xcamera.ui.activity.national;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.activity.BaseCameraActivity;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;
import com.alterel.xcamera.util2.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class NationDayActivity extends BaseCameraActivity implements View.OnClickListener
{
    private AlphaBtn closeButton;
    private Button   captureButton;

    private CircleImageView boyButton;
    private CircleImageView girlButton;

    private RelativeLayout genderLayout;
    private RelativeLayout nameLayout;


    private ImageView topBanner;

    private EditText nameEditText;

    private TextView boyLabel;
    private TextView girlLabel;

    /**
     * Set when capture starts SimpleCaptureActivity, so that onResume resets the panels only when
     * returning from it, then cleared.
     */
    private boolean captured = false;

    /**
     * Either "boy" or "girl" once a gender view is tapped, null before that; passed unchanged as
     * PARAM_GENDER.
     */
    private String gender = null;
    /**
     * Latest full text of the name field, refreshed on every edit.
     */
    private String name = null;

    /**
     * Set true after the first text change, reset to false on capture and when back leaves the
     * name step.
     */
    private boolean nameEdited = false;

    /**
     * Configured in onCreate before any click can reach the capture branch that uses it.
     */
    private HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nation_day);
        if (getIntent() != null)
        {

        }

        // Must run after setContentView so the lookups find the inflated views, and before
        // bindListeners, which dereferences every field it fills.
        enableOrientationListener();
        bindListeners();

        // Toneless, uppercase output with ü written as v.
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Looks up every view field from the inflated layout; it registers no listeners itself.
     */
    private void enableOrientationListener()
    {

        topBanner = (ImageView) findViewById(R.id.national_enter_top_banner);
        closeButton = (AlphaBtn) findViewById(R.id.national_enter_btn_close);

        boyButton = (CircleImageView) findViewById(R.id.national_enter_btn_boy);
        girlButton = (CircleImageView) findViewById(R.id.national_enter_btn_girl);

        genderLayout = (RelativeLayout) findViewById(R.id.national_enter_gender_layout);
        nameLayout = (RelativeLayout) findViewById(R.id.national_enter_name_layout);

        nameEditText = (EditText) findViewById(R.id.national_enter_name_edt);
        captureButton = (Button) findViewById(R.id.national_enter_capture_btn);

        boyLabel = (TextView) findViewById(R.id.national_enter_tv_boy);
        girlLabel = (TextView) findViewById(R.id.national_enter_tv_girl);

    }

    private void bindListeners()
    {
        topBanner.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        girlLabel.setOnClickListener(this);
        boyLabel.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        // Taps on the background areas and the tip are routed to onClick, which hides the
        // keyboard.
        findViewById(R.id.national_enter_input_tip).setOnClickListener(this);


        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after)
            {

            }

            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count)
            {
            }

            @Override public void afterTextChanged(Editable s)
            {
                name = s.toString();
                // Whitespace-only input counts as empty: "  " leaves capture disabled, while " A"
                // enables it.
                if ("".equalsIgnoreCase(name.trim()))
                {
                    captureButton.setEnabled(false);
                }
                else
                {
                    captureButton.setEnabled(true);
                }

                if (!nameEdited) {
                    nameEdited = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.national_enter_input_tip:
            case R.id.national_enter_top_banner:
            case R.id.national_enter_gender_layout:
            case R.id.national_enter_name_layout:
            {

                // Tapping outside the name field dismisses the soft keyboard by its window token.
                InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

                break;
            }

            case R.id.national_enter_btn_close:
                this.finish();
                break;
            case R.id.national_enter_btn_boy:
            case R.id.national_enter_tv_boy:
                // Both the round image and its text label choose the same gender and advance to
                // the name step.
                gender = "boy";
                showNameInput();
                break;
            case R.id.national_enter_btn_girl:
            case R.id.national_enter_tv_girl:
                gender = "girl";
                showNameInput();
                break;

            case R.id.national_enter_capture_btn:
            {
                Intent intent = new Intent(this, SimpleCaptureActivity.class);
                intent.putExtra("PARAM_GENDER",gender);

                // The name is split into one-element strings so each character is converted on its
                // own, keeping the pinyin list index-aligned with the name's characters.
                char[] charArray = name.toCharArray();
                String[] strArray = new String[charArray.length];

                int i = 0;
                for (char ch: charArray)
                {
                    strArray[i] = Character.toString(ch);
                    i++;
                }



                // Convert each character of the name separately
                String[] pinyinArray = new String[strArray.length];

                i = 0;
                for (String ch: strArray)
                {
                    try {
                        // Empty separator, and each call handles one character, so each element is
                        // that character's pinyin alone.
                        pinyinArray[i]=PinyinHelper.toHanYuPinyinString(ch, pinyinFormat, "", true);
                    } catch (BadHanyuPinyinOutputFormatCombination e) {
                        // On a format error the raw character is kept, so the list never has a
                        // gap.
                        pinyinArray[i]=ch;
                    }
                    i++;
                }

                intent.putExtra("PARAM_NAME",name);
                intent.putStringArrayListExtra("PARAM_NAME_PINYIN",new ArrayList<String>(Arrays.asList(pinyinArray)));

                startActivity(intent);
                // Marks that the panels must be reset when this screen resumes.
                captured = true;
                nameEdited = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * With show false, jumps straight back to the gender step with no animation; with show true,
     * slides the gender panel in from the left edge while the name panel slides out to the right
     * over 300 ms.
     */
    private void animateBackToGender(boolean show)
    {
        if (!show) {
            genderLayout.setTranslationX(0);
            nameLayout.setTranslationX(0);
            nameLayout.setVisibility(View.GONE);
        } else {

            ObjectAnimator animSlideInLeft = ObjectAnimator.ofFloat(genderLayout,"translationX",-ScreenUtils
                    .getScreenWidth(this), 0);
            animSlideInLeft.addListener(new AnimatorListenerAdapter()
            {
                @Override public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);

                }
            });
            animSlideInLeft.setDuration(300);
            animSlideInLeft.start();


            nameLayout.setVisibility(View.VISIBLE);

            ObjectAnimator animSlideOutRight = ObjectAnimator.ofFloat(nameLayout, "translationX", 0, ScreenUtils
                    .getScreenWidth(this));
            animSlideOutRight.addListener(new AnimatorListenerAdapter()
            {
                @Override public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);

                    // After sliding out, the name panel's offset is cleared and it is hidden,
                    // leaving it ready for the next showNameInput.
                    nameLayout.setTranslationX(0);
                    nameLayout.setVisibility(View.GONE);
                }
            });
            animSlideOutRight.setDuration(300);
            animSlideOutRight.start();
        }

    }

    /**
     * Slides the gender panel from its current position to one screen width left, and slides the
     * name panel in from one screen width right to zero, both over 300 ms. The name panel is made
     * visible first so its slide-in can be seen.
     */
    private void showNameInput()
    {
        ObjectAnimator animSlideOutLeft = ObjectAnimator.ofFloat(genderLayout,
                "translationX", -ScreenUtils.getScreenWidth(this));
        animSlideOutLeft.addListener(new AnimatorListenerAdapter()
        {
            @Override public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
            }
        });
        animSlideOutLeft.setDuration(300);
        animSlideOutLeft.start();

        nameLayout.setVisibility(View.VISIBLE);
        ObjectAnimator animSlideInRight = ObjectAnimator.ofFloat(nameLayout,
                "translationX", ScreenUtils.getScreenWidth(this), 0);
        animSlideInRight.addListener(new AnimatorListenerAdapter()
        {
            @Override public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
            }
        });
        animSlideInRight.setDuration(300);
        animSlideInRight.start();
    }

    @Override public void onBackPressed()
    {
        // A visible name panel means the user is on the second step, so back returns to gender
        // instead of closing.
        if (nameLayout.getVisibility() == View.VISIBLE)
        {
            nameEdited = false;
            animateBackToGender(true);
        }
        else
        {
            finish();
        }
    }

    @Override public void finish()
    {
        super.finish();

    }

    /**
     * Runs the instant reset only after a capture launch, then clears the flag so later resumes
     * leave the panels alone.
     */
    @Override protected void onResume()
    {
        super.onResume();
        if (captured) {
            animateBackToGender(false);
            captured = false;
        }
    }
}
