/*
 * Exercises core GPUImage pieces under Robolectric. It covers the matrix transform, the
 * texture-coordinate tables under rotation, flips and scaling, and the order in which
 * GPUImageFilter runs its lifecycle hooks and queued draw tasks. It also reads a bitmap back from
 * PixelBuffer. Expected values are worked out by hand for column-major 4x4 matrices and texture
 * coordinates in 0..1.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterCoreTest {

    /**
     * Tolerance for float comparisons; the trigonometry for 90 degrees leaves tiny residues rather
     * than exact zeros.
     */
    private static final float E = 1e-5f;

    @Test
    public void transformMatrixTranslatesScalesRotatesAndProjects() {
        jp.co.cyberagent.android.gpuimage.b.MvpTransform m = new jp.co.cyberagent.android.gpuimage.b.MvpTransform();
        m.b();
        m.a(1f, 2f, 3f);
        float[] d = m.d();
        // A column-major 4x4 matrix keeps its translation in elements 12 to 14, so 1, 2, 3 are
        // expected there.
        assertArrayEquals(new float[]{1f, 2f, 3f}, Arrays.copyOfRange(d, 12, 15), E);
        m.c();
        m.b(2f, 3f, 1f);
        // Elements 0 and 5 hold the x and y scale in column-major order.
        assertEquals(2f, m.d()[0], E);
        assertEquals(3f, m.d()[5], E);
        m.c(); // an empty stack leaves the model as it is
        assertEquals(2f, m.d()[0], E);

        jp.co.cyberagent.android.gpuimage.b.MvpTransform r = new jp.co.cyberagent.android.gpuimage.b.MvpTransform();
        r.a(90f, 0f, 0f, 1f);
        // A 90-degree turn about z puts cos 90 = 0 in element 0 and sin 90 = 1 in element 1.
        assertEquals(0f, r.d()[0], E);
        assertEquals(1f, r.d()[1], E);

        jp.co.cyberagent.android.gpuimage.b.MvpTransform p = new jp.co.cyberagent.android.gpuimage.b.MvpTransform();
        p.a(-2f, 2f, -1f, 1f, 0f, 10f);
        p.a(0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        // These match an orthographic projection over x -2..2 and z 0..10, times a view from eye
        // (0,0,1): 2/4 = 0.5, and element 14 = -0.2 * -1 - 1 = -0.8.
        assertEquals(0.5f, p.d()[0], E);
        assertEquals(-0.8f, p.d()[14], E);
    }

    @Test
    public void textureCoordinatesRotateFlipAndCentreCrop() {
        assertArrayEquals(TextureCoords.TEXTURE_ROTATION_90,
                TextureCoords.getCoords(Rotation.ROTATION_90, false, false), E);
        // The expected arrays are the unrotated corners with each x (this one) or each y (the
        // next) mirrored as 1 - value.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                TextureCoords.getCoords(Rotation.NORMAL, true, false), E);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1},
                TextureCoords.getCoords(Rotation.NORMAL, false, true), E);

        float[] crop = TextureCoords.getScaledCoords(Rotation.NORMAL, false, false,
                1000, 500, 500, 500, GPUImage.d.CENTER_CROP);
        // A 1000x500 image cropped to a square view shows half its width, so x is trimmed by 0.25
        // on each side: 0.25 to 0.75.
        assertArrayEquals(new float[]{0.25f, 1, 0.75f, 1, 0.25f, 0, 0.75f, 0}, crop, E);
        // Rotated by 90 the view's sides swap: a 500x1000 image fills a 500x500 view on t.
        float[] rotated = TextureCoords.getScaledCoords(Rotation.ROTATION_90, false, false,
                500, 1000, 500, 500, GPUImage.d.CENTER_CROP);
        assertEquals(0.25f, Math.min(rotated[1], rotated[3]), E);
        // With CENTER_INSIDE the texture coordinates keep the full unrotated 0..1 range.
        assertArrayEquals(TextureCoords.TEXTURE_NO_ROTATION, TextureCoords.getScaledCoords(
                Rotation.NORMAL, false, false, 1000, 500, 500, 500, GPUImage.d.CENTER_INSIDE), E);
    }

    @Test
    public void filterRunsItsLifecycleAndDrawQueueInOrder() {
        final List<String> calls = new ArrayList<>();
        // Each overridden hook appends its name to calls, so the final assertion checks the whole
        // order at once.
        GPUImageFilter filter = new GPUImageFilter() {
            @Override
            public void onInit() {
                super.onInit();
                calls.add("init");
            }

            @Override
            public void onInitialized() {
                calls.add("initialized");
            }

            @Override
            public void onOutputSizeChanged(int width, int height) {
                super.onOutputSizeChanged(width, height);
                calls.add("size " + width + "x" + height);
            }

            @Override
            protected void onDrawArraysPre() {
                calls.add("pre");
            }

            @Override
            protected void onPostDrawArrays() {
                calls.add("post");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }
        };
        // 32 bytes hold eight floats, four x,y corner pairs. Both buffers are direct and in native
        // order, as GL reads them.
        FloatBuffer cube = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer tex = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        filter.init();
        filter.a(640, 480);
        // The queued task shows up before the first "pre" and only once, though two draws follow.
        filter.runOnDraw(() -> calls.add("task"));
        filter.a(OpenGlUtils.NO_TEXTURE, cube, tex, null);
        filter.a(OpenGlUtils.NO_TEXTURE, cube, tex, null); // the task ran once
        filter.destroy();
        assertFalse(filter.isInitialized());
        // This call adds nothing to calls, so the list ends with "destroy".
        filter.onDraw(OpenGlUtils.NO_TEXTURE, cube, tex, null); // nothing is drawn after destroy
        assertEquals(Arrays.asList("init", "initialized", "size 640x480", "task", "pre", "post",
                "pre", "post", "destroy"), calls);
    }

    @Test
    public void pixelBufferGivesBackABitmapOfTheAskedSize() {
        PixelBuffer buffer = new PixelBuffer(300, 200, 150, 100);
        buffer.setRenderer(new GPUImageRenderer(new GPUImageFilter()));
        Bitmap bitmap = buffer.b();
        // The bitmap has the last two constructor arguments as its size, 150 x 100, not 300 x 200.
        assertEquals(150, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        buffer.c();
    }
}
