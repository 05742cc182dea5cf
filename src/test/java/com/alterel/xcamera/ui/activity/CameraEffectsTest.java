/*
 * Runs the camera screen on Robolectric's fake camera devices and checks that its controls reach
 * the renderer. Covered are background blur, the filter strip and preview swipes, the black
 * corner, sticker particle overlays, beauty levels and face detection on preview frames. The
 * renderer and its filter lists are private, so they are read by reflection and compared by class,
 * in order, against what FilterRegistry builds. Taps are followed by two seconds of main-looper
 * time so posted work has run before the checks.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.particle.ParticleFilter;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.bubbleSeekBar.BubbleSeekBar;
import com.alterel.xcamera.util2.PermissionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraEffectsTest {

    /**
     * Size of the preview frames fed to onPreviewFrame2.
     */
    private static final int W = 320, H = 240;
    private ActivityCamera3 camera;
    private CameraRenderer renderer;

    private static void idle() {
        // Advances the paused main looper by two seconds, running every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    // As ActivityCamera3Test: a device set up before; the camera and face manager start free.
    @Before
    public void setUp() {
        // Both singletons live across tests, so the camera is released and the face manager's
        // instance cleared, and each test starts without them.
        CameraHelper.getInstance().releaseCamera();
        ReflectionHelpers.setStaticField(FaceDetectManager.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionConfig.setRequestAllPermissions(true);
        ConfigStore.setHasShowMainpageTransAnim(true);
        ConfigStore.setOpenBgBlur(false);
        // Camera ids 0 and 1 get facing equal to their id, which in Camera.CameraInfo means back,
        // then front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        camera = Robolectric.buildActivity(ActivityCamera3.class, new Intent()).setup().get();
        idle();
        // cameraController2 holds the CameraRenderer that the checks inspect.
        renderer = ReflectionHelpers.getField(camera, "cameraController2");
    }

    private void tap(View view) {
        view.performClick();
        idle();
    }

    /**
     * Reduces a filter list to its classes, so comparisons ignore instance identity.
     */
    private static List<Class<?>> classes(List<?> filters) {
        List<Class<?>> result = new ArrayList<>();
        for (Object filter : filters) {
            result.add(filter.getClass());
        }
        return result;
    }

    private List<Class<?>> rendererFilters() {
        return classes(ReflectionHelpers.<List<?>>getField(renderer, "filters2"));
    }

    private void assertShowing(int index) {
        // The renderer's chain must match, class for class and in order, a fresh chain built for
        // that index, and the label must show that filter's name.
        assertEquals(classes(FilterRegistry.createGpuFilters(camera, index)), rendererFilters());
        assertEquals(FilterRegistry.getFilterName(index),
                ((TextView) camera.findViewById(R.id.filter_name)).getText().toString());
    }

    private boolean blurring() {
        // Blur counts whether it sits in the separate extraFilter slot or inside the main filter
        // list.
        return ReflectionHelpers.getField(renderer, "extraFilter") instanceof MaskedBlurFilter
                || rendererFilters().contains(MaskedBlurFilter.class);
    }

    @Test
    public void backgroundBlurIsInTheRendererExactlyWhileItIsOnAndOnTheFrontCamera() {
        View blur = camera.findViewById(R.id.bg_blur);
        // setUp stored blur as off, so the three taps turn it on, off and on, and the renderer
        // must follow each time.
        for (boolean on : new boolean[]{true, false, true}) {
            tap(blur);
            assertEquals(on, ConfigStore.isOpenBgBlur());
            assertEquals(on, blurring());
        }
        View switchCamera = camera.findViewById(R.id.img_switch_camera);
        // With blur on, switching camera takes it out of the renderer, and switching back puts it
        // in again.
        tap(switchCamera);
        assertFalse(blurring());
        tap(switchCamera);
        assertTrue(blurring());
    }

    @Test
    public void filterPanelSwipeBlackCornerAndParticleReachTheRenderer() {
        tap(camera.findViewById(R.id.button_filter));
        FilterPageFragment panel = (FilterPageFragment) camera.getFragmentManager()
                .findFragmentById(R.id.filter_fragment_layout);
        LinearLayout strip = (LinearLayout) panel.getView().findViewById(R.id.mainpage_bottom_lvjing_container);
        // An art filter that lays a picture over the frame, two portrait filters, then a landscape one.
        for (int index : new int[]{FilterRegistry.indexOfName("Diamond"), 2, 4, FilterRegistry.portraitEnd + 1}) {
            // Each child of the strip is the filter with the same index, so tapping child index
            // must show filter index.
            tap(strip.getChildAt(index));
            assertShowing(index);
        }
        long now = SystemClock.uptimeMillis();
        View touch = camera.findViewById(R.id.touch_view);
        // A leftward swipe at y 200 with x going 250, 150, 50. Its times are (250 - x) / 5 = 0, 20
        // and 40 ms after now. It moves one filter on from the last pick.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_MOVE, 150},
                {MotionEvent.ACTION_UP, 50}}) {
            touch.dispatchTouchEvent(MotionEvent.obtain(now, now + (250 - step[1]) / 5, step[0], step[1], 200, 0));
        }
        idle();
        assertShowing(FilterRegistry.portraitEnd + 2);

        View corner = panel.getView().findViewById(R.id.filter_black_corner_btn);
        // The corner button puts BlackCornerFilter into the chain, and a second tap takes it out.
        tap(corner);
        assertTrue(rendererFilters().contains(BlackCornerFilter.class));
        tap(corner);
        assertFalse(rendererFilters().contains(BlackCornerFilter.class));

        // A sticker that brings a particle effect, as the sticker panel previews it, then none.
        StickerInfo info = new StickerInfo(1L);
        info.setName("star");
        Sticker sticker = new Sticker();
        sticker.setParticle("particle_star");
        // The sticker carries a particle name and is previewed as the sticker panel would.
        camera.onItemPreview(info, sticker);
        idle();
        // The same list object is checked after clearing, so the renderer must empty it in place
        // rather than replace it.
        List<?> overlays = ReflectionHelpers.getField(renderer, "overlayFilters");
        assertTrue(overlays.get(0) instanceof ParticleFilter);
        // A ParticleFilter comes first, and the overlays match by class what the registry builds
        // for that particle name.
        assertEquals(classes(FilterRegistry.createGpuFiltersByName(camera, "particle_star")), classes(overlays));
        // Null info and null sticker end the preview.
        camera.onItemPreview(null, null);
        idle();
        assertTrue(overlays.isEmpty());
    }

    // Drags the slider's thumb from where it is to the given part of its width.
    private void slide(BubbleSeekBar bar, float part) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The drag starts where the thumb is, at width * progress / max, then moves and lifts at
        // part of the width. For example, a 100 px bar with progress 0 and part 0.5 gives x 0, 50,
        // 50.
        float[] xs = {bar.getWidth() * bar.getProgress() / bar.getMax(), bar.getWidth() * part, bar.getWidth() * part};
        for (int k = 0; k < 3; k++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[k], xs[k], bar.getHeight() / 2f, 0));
        }
        idle();
    }

    // An NV21 preview frame, grey, with a skin-coloured patch if asked (as FaceDetectManagerTest).
    private static byte[] frame(boolean face) {
        // NV21 layout: a W*H luma plane, then W*H/2 bytes of interleaved V and U, one pair per 2x2
        // block, so 320*240*3/2 = 115200 bytes. The value 128 everywhere gives flat grey.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        // The patch covers x 100..179 and y 40..199 with luma 160. Each pixel also sets its
        // block's chroma pair at W*H + (y/2)*W + (x/2)*2, with V 150 and U 110.
        for (int y = 40; face && y < 200; y++) {
            for (int x = 100; x < 180; x++) {
                data[y * W + x] = (byte) 160;
                data[W * H + y / 2 * W + x / 2 * 2] = (byte) 150;
                data[W * H + y / 2 * W + x / 2 * 2 + 1] = (byte) 110;
            }
        }
        return data;
    }

    @Test
    public void beautyPanelLevelsReachTheRendererAndPreviewFramesTheFaceListeners() {
        tap(camera.findViewById(R.id.button_beauty));
        BeautyFragment panel = (BeautyFragment) camera.getFragmentManager()
                .findFragmentById(R.id.beauty_fragment_layout);
        BubbleSeekBar bar = (BubbleSeekBar) panel.getView().findViewById(R.id.beauty_seek_bar);
        // Three items get a quarter, a half and three quarters, so a mix-up between the items
        // would show.
        tap(panel.getView().findViewById(R.id.beauty_thin_face_layout));
        slide(bar, 0.25f);
        tap(panel.getView().findViewById(R.id.beauty_big_eye_layout));
        slide(bar, 0.5f);
        tap(panel.getView().findViewById(R.id.beauty_lipstick_layout));
        slide(bar, 0.75f);
        // Each renderer level equals the level the panel stored, and neighbouring levels differ by
        // more than 0.1.
        assertEquals(ConfigStore.getThinFaceLevel(), renderer.getThinFace(), 0f);
        assertEquals(ConfigStore.getBigEyeLevel(), renderer.getBigEye(), 0f);
        assertEquals(ConfigStore.getLipStickLevel(), renderer.getLipStick(), 0f);
        assertNotEquals(renderer.getThinFace(), renderer.getBigEye(), 0.1f);
        assertNotEquals(renderer.getBigEye(), renderer.getLipStick(), 0.1f);

        // Reset: the renderer goes back to the defaults the panel keeps.
        tap(panel.getView().findViewById(R.id.beauty_default_btn));
        assertEquals(ConfigStore.getThinFaceLevel(), renderer.getThinFace(), 0f);
        assertEquals(ConfigStore.getBigEyeLevel(), renderer.getBigEye(), 0f);
        assertEquals(ConfigStore.getLipStickLevel(), renderer.getLipStick(), 0f);
        // After reset, big eye is no longer the 0.5 set before.
        assertNotEquals(0.5f, renderer.getBigEye(), 0.01f);

        final List<Integer> faces = new ArrayList<>();
        // Counts the non-null landmarks on each callback, adding one entry per processed frame.
        FaceDetectManager.getInstance().addListener(new FaceTracker.FaceListener() {
            @Override
            public void onFaces(int frameIndex, FaceLandmarks[] found) {
                int count = 0;
                for (FaceLandmarks face : found) {
                    count += face == null ? 0 : 1;
                }
                faces.add(count);
            }
        });
        // The renderer's beauty chain listens too, as its levels are on.
        Object beautyChain = ReflectionHelpers.getField(renderer, "adjustFilter");
        // The patch frame must set hasFace on the beauty chain, and the grey frame must clear it.
        // The listener sees 1, then 0.
        camera.onPreviewFrame2(frame(true), W, H);
        idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(beautyChain, "hasFace"));
        camera.onPreviewFrame2(frame(false), W, H);
        idle();
        assertFalse(ReflectionHelpers.<Boolean>getField(beautyChain, "hasFace"));
        assertEquals(Arrays.asList(1, 0), faces);
    }

    @Test
    public void bigEyesAloneFollowTheFace() {
        // The panel's other face-shape levels at zero, big eyes on.
        camera.onValueChanged(0f, BeautyFragment.BeautyType.THIN_FACE);
        camera.onValueChanged(0f, BeautyFragment.BeautyType.THIN_NOSE);
        camera.onValueChanged(0f, BeautyFragment.BeautyType.TOP_NOSE);
        camera.onValueChanged(0.5f, BeautyFragment.BeautyType.BIG_EYE);
        Object beautyChain = ReflectionHelpers.getField(renderer, "adjustFilter");
        // With big eye the only face-shape level above zero, the chain still sees the face.
        camera.onPreviewFrame2(frame(true), W, H);
        idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(beautyChain, "hasFace"));
    }
}
