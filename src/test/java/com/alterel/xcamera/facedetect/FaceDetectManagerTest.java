package com.alterel.xcamera.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectManagerTest {

    private static final int W = 320, H = 240;
    private final List<FaceLandmarks[]> heard = new ArrayList<>();
    private final FaceTracker.FaceListener listener = new FaceTracker.FaceListener() {
        @Override
        public void onFaces(int frameIndex, FaceLandmarks[] faces) {
            heard.add(faces.clone());
        }
    };

    // Robolectric ends every test with Application.onTerminate, which releases the process-wide
    // manager for good; each test starts with none, as a new process does.
    @Before
    public void newProcess() throws Exception {
        Field instance = FaceDetectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Nor any picture editor's face-detecting loop left running by an earlier test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ImageRenderer")) {
                thread.interrupt();
                thread.join(1000);
            }
        }
    }

    // An NV21 preview frame, grey, with a skin-coloured patch at x 100-180, y 40-200 if asked.
    private static byte[] frame(boolean face) {
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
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
    public void aFaceInThePreviewReachesTheListenersWithItsSixtyOnePointsTurnedUpright() {
        FaceDetectManager manager = FaceDetectManager.getInstance();
        manager.addListener(listener);
        manager.setRotation(90);
        final int[] count = {-2};
        manager.detectWithCallback(frame(true), W, H, false, new FaceTracker.ResultCallback() {
            @Override
            public void onResult(int faceCount) {
                count[0] = faceCount;
            }
        });
        manager.removeListener(listener);
        assertEquals(1, count[0]);
        assertNull(heard.get(0)[1]);
        float[] points = heard.get(0)[0].getOriginalLandmarks();
        assertEquals(122, points.length);
        // Turned a quarter: camera (x, y) is shown at (H - y, x).
        for (int i = 0; i < 61; i++) {
            assertTrue(points[2 * i] >= H - 200 && points[2 * i] <= H - 40);
            assertTrue(points[2 * i + 1] >= 100 && points[2 * i + 1] <= 180);
        }
    }

    @Test
    public void aFaceSeenWithThePhoneHeldSidewaysStaysInsideTheFrame() {
        // Held turned three quarters clockwise: the back camera's frame is turned half round.
        ReflectionHelpers.setStaticField(CameraOrientation.class, "orientation", 3);
        FaceDetectManager manager = FaceDetectManager.getInstance();
        manager.addListener(listener);
        manager.setRotation(90);
        assertEquals(1, manager.detect(frame(true), W, H, false));
        manager.removeListener(listener);
        ReflectionHelpers.setStaticField(CameraOrientation.class, "orientation", 0);
        float[] points = heard.get(0)[0].getOriginalLandmarks();
        // Camera (x, y) is shown at (W - x, H - y).
        for (int i = 0; i < 61; i++) {
            assertTrue(points[2 * i] >= W - 180 && points[2 * i] <= W - 100);
            assertTrue(points[2 * i + 1] >= H - 200 && points[2 * i + 1] <= H - 40);
        }
    }

    @Test
    public void aBlankFrameHasNoFaceAndOnlyRegisteredListenersHear() {
        FaceDetectManager manager = FaceDetectManager.getInstance();
        manager.addListener(listener);
        assertEquals(0, manager.detect(frame(false), W, H, false));
        assertEquals(1, heard.size());
        assertNull(heard.get(0)[0]);
        manager.removeListener(listener);
        assertEquals(-1, manager.detect(frame(true), W, H, false));
        assertEquals(1, heard.size());
    }
}
