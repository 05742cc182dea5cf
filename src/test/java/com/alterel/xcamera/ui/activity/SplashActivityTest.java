/*
 * Robolectric tests for SplashActivity's intro and its exits to the camera screen.
 * ShadowDeviceMemory replaces DeviceMemory.isHighMemoryDevice with a static flag that each test
 * sets before launch; the flag chooses between the three-page intro and a single blur page.
 * firstLaunch clears the intro-shown flag because ConfigStore keeps it between tests.
 * cameraStarted checks that the next started intent targets ActivityCamera3 and that the splash is
 * finishing. Two tests give the device an OpenGL ES 1.0 configuration to reach the
 * unsupported-device dialog instead.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.filter.DeviceMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashActivityTest.ShadowDeviceMemory.class)
public class SplashActivityTest {

    /** The device's memory as the test sets it: under the limit, beauty is off. */
    @Implements(DeviceMemory.class)
    public static class ShadowDeviceMemory {
        /**
         * A static field, so its value carries between tests; every test that launches the intro
         * sets it first.
         */
        static boolean high;

        @Implementation
        protected static boolean isHighMemoryDevice() {
            return high;
        }
    }

    // The app's settings outlive a test (ConfigStore's store is a process-wide singleton).
    @Before
    public void firstLaunch() {
        // Clearing the flag makes every launch in a test start as a first launch.
        ConfigStore.setHasShowIntroPage1311(false);
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static int pages(SplashActivity splash, int pagerId) {
        // Counts the pages from the pager's adapter, so the layout does not have to be scrolled.
        return ((ViewPager) splash.findViewById(pagerId)).getAdapter().getCount();
    }

    /** The intent the splash started, checked to open the camera screen, with the splash closing. */
    private static Intent cameraStarted(SplashActivity splash) {
        // getNextStartedActivity removes the intent it returns, so each call checks a fresh start.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityCamera3.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchShowsTheIntroOnceAndEnterOpensTheCamera() {
        ShadowDeviceMemory.high = true;
        SplashActivity first = launch();
        // The high-memory intro has three video pages and three title pages, and its skip button
        // is hidden.
        assertEquals(3, pages(first, R.id.viewPager_title));
        assertEquals(3, pages(first, R.id.viewPager_vv));
        assertEquals(View.GONE, first.findViewById(R.id.intro_skip_iv).getVisibility());
        assertFalse(first.isFinishing());

        first.findViewById(R.id.intro_page_enter_btn).performClick();
        // Entering from the full intro does not ask the camera to try blur.
        assertFalse(cameraStarted(first).hasExtra("IMMD_TRY_BLUR"));

        SplashActivity later = launch();
        // After entering, the intro flag is stored, so the next launch inflates no intro pager and
        // goes straight to the camera.
        assertNull(later.findViewById(R.id.viewPager_vv));
        cameraStarted(later);
    }

    @Test
    public void swipingTheVideosMovesTheTitlesAndThePageDots() {
        ShadowDeviceMemory.high = true;
        SplashActivity splash = launch();
        ViewPager videos = (ViewPager) splash.findViewById(R.id.viewPager_vv);
        ViewGroup dots = (ViewGroup) splash.findViewById(R.id.viewGroup);
        int width = videos.getWidth();
        long now = SystemClock.uptimeMillis();
        // A drag from 80% to 20% of the pager's width. The moves pass through 68%, 56%, 44%, 32%
        // and 20%, 10 ms apart, a leftward swipe across 60% of the page.
        videos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.8f, 100, 0));
        for (int i = 1; i <= 5; i++) {
            videos.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    width * (0.8f - i * 0.12f), 100, 0));
        }
        videos.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, width * 0.2f, 100, 0));
        // The pager settles as frames are drawn, which the host does not do by itself.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Sixty 16 ms frames, about one second; each computeScroll advances the pager's
            // scroller one step.
            videos.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, videos.getCurrentItem());
        // The title pager follows the video pager to page 1.
        assertEquals(1, ((ViewPager) splash.findViewById(R.id.viewPager_title)).getCurrentItem());
        // The page dots are checked by the drawable resource each background was created from.
        assertEquals(R.drawable.icon_intro_round_down, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_intro_round_normal, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void blurOnlyIntroHasOnePageAndEnterAsksTheCameraToTryBlur() {
        ShadowDeviceMemory.high = false;
        SplashActivity splash = launch();
        // The low-memory intro has one page, hides the dots and shows skip.
        assertEquals(1, pages(splash, R.id.viewPager_vv));
        assertEquals(View.GONE, splash.findViewById(R.id.viewGroup).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.intro_skip_iv).getVisibility());

        splash.findViewById(R.id.intro_page_enter_btn).performClick();
        // Entering from the blur-only intro asks the camera to try blur through the IMMD_TRY_BLUR
        // extra.
        assertTrue(cameraStarted(splash).getBooleanExtra("IMMD_TRY_BLUR", false));
    }

    @Test
    public void skipAndBackLeaveTheIntroForTheCamera() {
        ShadowDeviceMemory.high = false;
        SplashActivity skipped = launch();
        skipped.findViewById(R.id.intro_skip_iv).performClick();
        assertFalse(cameraStarted(skipped).hasExtra("IMMD_TRY_BLUR"));

        // Cleared again so the second launch shows the intro too.
        ConfigStore.setHasShowIntroPage1311(false);
        SplashActivity backed = launch();
        // Back is sent as a key-down then key-up pair, as a device delivers it.
        backed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        backed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        cameraStarted(backed);
    }

    @Test
    public void unsupportedDeviceGetsADialogThatClosesTheApp() {
        ConfigurationInfo gles1 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower,
        // so 0x10000 is OpenGL ES 1.0.
        gles1.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles1);
        SplashActivity splash = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button is the dialog's only action here. Idling runs the click handling
        // posted to the main looper.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The app closes without opening the camera and without marking the intro as shown.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(ConfigStore.isHasShowIntroPage1311());
    }

    @Test
    public void onAnUnsupportedDeviceBackAfterTheWarningDoesNotOpenTheCamera() {
        ConfigurationInfo gles1 = new ConfigurationInfo();
        gles1.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles1);
        SplashActivity splash = launch();

        // The first back closes the warning, the second reaches the splash.
        ShadowDialog.getLatestDialog().onBackPressed();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Neither back press starts the camera, and the splash ends up finishing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
