/*
 * Draws a bitmap as a blended quad over what is already in the framebuffer, placed within the
 * surface by an Android Gravity value and faded in or out over time. updateLayout turns the bitmap
 * size, the gravity, the value of J and the stored view size into four corner vertices through
 * GravityLayout.computeRect and ContourFitter. Changes to the bitmap, the view size or the
 * rotation are wrapped in Runnables handed to a(...), and each one ends by rebuilding the vertex
 * buffer. The draw override runs only while the quad is visible or a fade is running. A fade
 * advances by animation time, read on each drawn frame.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.Gravity;
import android.view.animation.AnimationUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;
import com.alterel.xcamera.util2.ContourFitter;
import com.alterel.xcamera.util2.GlBufferUtils;

public class ImageOverlayFilter extends GPUImageFilter {
    /**
     * Location of the shader's aParams uniform, which the draw sets to the current fade mix; it is
     * -1 until b_ looks it up.
     */
    private int paramsLocation = -1;

    /**
     * GL id of the uploaded bitmap, -1 while none is loaded; releaseTexture deletes only ids other
     * than -1.
     */
    private int watermarkTexture = -1;

    private Bitmap watermark;
    /**
     * Volatile, so a write made on another thread is seen by the thread that draws; fadeIn,
     * fadeOut and setVisible all change it.
     */
    private volatile boolean visible = false;
    private int gravity = Gravity.CENTER;
    /**
     * Passed to TextureCoords.a each time the texture coordinates are rebuilt.
     */
    private boolean keepAspect = false;

    /**
     * vertexBuffer holds the four placed corners in normalized coordinates and is rebuilt only by
     * updateLayout; textureBuffer holds the matching texture coordinates.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * Set by setViewSize; updateLayout passes them, swapped on quarter turns, to computeRect,
     * where they act as offsets from the chosen edge.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * While animating is true, each drawn frame mixes fadeFrom toward fadeTo over fadeDuration
     * milliseconds counted from fadeStartMillis.
     */
    private boolean animating = false;
    private long fadeStartMillis;
    private int fadeDuration;
    private float fadeFrom;
    private float fadeTo;

    public ImageOverlayFilter() {
        // With no bitmap, nothing is drawn and no layout is computed until setWatermark supplies
        // one.
        this(null);
    }

    public ImageOverlayFilter(Bitmap watermark) {
        this(watermark, Gravity.CENTER);
    }

    public ImageOverlayFilter(Bitmap watermark, int gravity) {
        this(watermark, gravity, false);
    }

    public ImageOverlayFilter(Bitmap watermark, int gravity, boolean keepAspect) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 uMvpMatrix;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/watermark_fragment.glsl"));
        this.watermark = watermark;
        this.gravity = gravity;
        this.keepAspect = keepAspect;
    }

    @Override
    public void b_() {
        super.b_();
        paramsLocation = GLES20.glGetUniformLocation(v, "aParams");
        a(paramsLocation, 1.0f);
        // A texture is uploaded only when a bitmap was given, and the current id is passed along
        // as the one to reuse.
        if (watermark != null) {
            watermarkTexture = OpenGlUtils.loadTexture(watermark, watermarkTexture, false);
        }

        // Starts with unrotated, unflipped coordinates; the rotation override replaces this
        // buffer.
        textureBuffer = GlBufferUtils.toFloatBuffer(TextureCoords.a(Rotation.NORMAL, false, keepAspect));
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        // Vertex positions are normalized against the surface size, so any size change needs a new
        // layout.
        updateLayout(width, height);
    }

    private void releaseTexture() {
        if (watermarkTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { watermarkTexture }, 0);
            watermarkTexture = -1;
        }
    }

    @Override
    public void d_() {
        super.d_();
        // Re-runs setWatermark with the same bitmap, which releases and re-uploads the texture and
        // rebuilds the layout.
        setWatermark(watermark);
    }

    public void setVisible(boolean visible) {
        // Only an actual change does anything, so repeated calls with the same value are ignored.
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                a(paramsLocation, 1.0f);
            }
        }
    }

    /**
     * Does nothing if already visible. Visibility is set after the fade state so the first frame
     * drawn is part of the fade, and the quad keeps drawing once the fade ends.
     */
    public void fadeIn(int duration) {
        if (!visible) {
            fadeFrom = 0.0f;
            fadeTo = 1.0f;
            fadeDuration = duration;
            fadeStartMillis = AnimationUtils.currentAnimationTimeMillis();
            animating = true;
            setVisible(true);
        }
    }

    public void fadeOut(int duration) {
        // visible turns false at once but animating stays true, so the draw check (animating ||
        // visible) keeps drawing until the fade reaches 0; after that both are false and drawing
        // stops.
        if (visible) {
            animating = true;
            fadeFrom = 1.0f;
            fadeTo = 0.0f;
            fadeDuration = duration;
            fadeStartMillis = AnimationUtils.currentAnimationTimeMillis();
            setVisible(false);
        }
    }

    public void setWatermark(Bitmap watermark) {
        this.watermark = watermark;
        // The field changes now and the texture changes inside the Runnable. Releasing first
        // resets the id to -1, so the upload starts from a fresh texture. A null bitmap only
        // releases the texture and keeps the old vertices, and the draw's null check then skips
        // drawing.
        a(new Runnable() {
            @Override
            public void run() {
                releaseTexture();
                if (ImageOverlayFilter.this.watermark != null) {
                    watermarkTexture = OpenGlUtils.loadTexture(ImageOverlayFilter.this.watermark, watermarkTexture, false);
                    updateLayout(z, A);
                }
            }
        });
    }

    public void setViewSize(final int width, final int height) {
        // Both sizes are stored inside the Runnable together with the layout rebuild, so no layout
        // sees one new value and one old value.
        a(new Runnable() {
            @Override
            public void run() {
                viewWidth = width;
                viewHeight = height;
                updateLayout(z, A);
            }
        });
    }

    private void updateLayout(int surfaceWidth, int surfaceHeight) {
        // With no bitmap the previous vertexBuffer is kept.
        if (watermark != null) {
            int width = watermark.getWidth();
            int height = watermark.getHeight();

            Rect outer = new Rect(0, 0, surfaceWidth, surfaceHeight);
            int adjustedGravity = gravity;

            // On a quarter turn the bitmap's sides are swapped so they are measured along the
            // surface axes: a 200x100 bitmap is laid out as 100x200.
            if (J == Rotation.ROTATION_90 || J == Rotation.ROTATION_270) {
                int t = width;
                width = height;
                height = t;
            }

            // Each corner and edge gravity is turned a quarter turn, so BOTTOM|LEFT becomes
            // LEFT|TOP; any value not listed, such as CENTER or a plain LEFT, keeps its value.
            if (J == Rotation.ROTATION_90) {
                if (gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                    adjustedGravity = Gravity.LEFT | Gravity.TOP;
                } else if (gravity == (Gravity.LEFT | Gravity.TOP)) {
                    adjustedGravity = Gravity.TOP | Gravity.RIGHT;
                } else if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.LEFT;
                } else if (gravity == (Gravity.TOP | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.RIGHT;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.TOP)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                }
            } else if (J == Rotation.ROTATION_270) {
                // The opposite quarter turn: BOTTOM|LEFT becomes BOTTOM|RIGHT, and
                // CENTER_HORIZONTAL|TOP becomes CENTER_VERTICAL|LEFT.
                if (gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.RIGHT;
                } else if (gravity == (Gravity.LEFT | Gravity.TOP)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.LEFT;
                } else if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.TOP | Gravity.RIGHT;
                } else if (gravity == (Gravity.TOP | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.LEFT | Gravity.TOP;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.TOP)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                }
            } else if (J == Rotation.ROTATION_180) {
                // A half turn sends each listed gravity to the opposite corner or edge, so
                // LEFT|TOP becomes BOTTOM|RIGHT.
                if (gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                    adjustedGravity = Gravity.TOP | Gravity.RIGHT;
                } else if (gravity == (Gravity.LEFT | Gravity.TOP)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.RIGHT;
                } else if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.LEFT | Gravity.TOP;
                } else if (gravity == (Gravity.TOP | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.BOTTOM | Gravity.LEFT;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                } else if (gravity == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {
                    adjustedGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.TOP)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                } else if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)) {
                    adjustedGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                }
            }

            int viewWidth, viewHeight;
            // The stored view size is swapped the same way as the bitmap size; these locals shadow
            // the fields.
            if (J == Rotation.ROTATION_90 || J == Rotation.ROTATION_270) {
                viewWidth = this.viewHeight;
                viewHeight = this.viewWidth;
            } else {
                viewWidth = this.viewWidth;
                viewHeight = this.viewHeight;
            }

            // outer is the whole surface, so computeRect clamps the quad to it.
            Rect bound = GravityLayout.computeRect(adjustedGravity, width, height, viewWidth, viewHeight, outer);


            // Corners go in the order bottom-left, bottom-right, top-left, top-right, the order
            // the four-vertex triangle strip draws them; in Rect pixels, bottom is the larger y.
            float target[] = new float[] { bound.left, bound.bottom,
                    bound.right, bound.bottom,
                    bound.left, bound.top,
                    bound.right, bound.top };

            // Converted in place against the surface size before being copied into a float buffer.
            ContourFitter.toNormalizedCoords(target, surfaceWidth, surfaceHeight);
            vertexBuffer = GlBufferUtils.toFloatBuffer(target);
        }
    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        GLES20.glUseProgram(v);
        R();

        // Nothing is drawn when the quad is hidden and not fading, or when there is no bitmap; B
        // must also be true.
        if (B && (animating || visible) && watermark != null) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // ONE with ONE_MINUS_SRC_ALPHA composites over the framebuffer on the assumption that
            // colors are already multiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            final int texSlot = 0;
            // Each field is read once, so the whole draw uses one texture id and one pair of
            // buffers.
            final int texture = watermarkTexture;
            FloatBuffer vb = this.vertexBuffer;
            FloatBuffer tb = this.textureBuffer;

            if (animating) {
                // Elapsed time divided by duration, clamped to 1. With 300 ms and 150 ms elapsed,
                // t is 0.5 and a fade-in mix is 0 × 0.5 + 1 × 0.5 = 0.5. At 450 ms, t clamps to 1
                // and the mix equals fadeTo.
                float t = (AnimationUtils.currentAnimationTimeMillis() - fadeStartMillis) * 1.0f / fadeDuration;
                if (t >= 1.0f) {
                    t = 1.0f;
                }
                float mix = fadeFrom * (1.0f - t) + fadeTo * t;
                GLES20.glUniform1f(paramsLocation, mix);
                // The frame that reaches the end still draws with exactly fadeTo, and only then is
                // the fade state cleared.
                if (t >= 1.0f) {
                    animating = false;
                    a(paramsLocation, 1.0f);
                }
            }

            vb.position(0);
            GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, vb);
            GLES20.glEnableVertexAttribArray(w);

            tb.position(0);
            GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, tb);
            GLES20.glEnableVertexAttribArray(y);

            // texSlot is 0, so unit GL_TEXTURE0 is used and the sampler is given 0.
            if (texture != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texSlot);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glUniform1i(x_2, texSlot);
            }

            e();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(w);
            GLES20.glDisableVertexAttribArray(y);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // Blending is turned off again so draws after this one are not blended.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void a(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        super.a(rotation, flipHorizontal, flipVertical);
        // The texture coordinates are rebuilt from the new rotation, and updateLayout is re-run in
        // the same Runnable.
        a(new Runnable() {
            @Override
            public void run() {
                float[] buffer = TextureCoords.a(rotation, K, keepAspect);
                textureBuffer = GlBufferUtils.toFloatBuffer(buffer);
                updateLayout(z, A);
            }
        });
    }

    /**
     * Integer-only placement of a width by height box inside a Rect, with no GL calls.
     */
    public static class GravityLayout {
        /**
         * parentWidth and parentHeight act as offsets from the chosen edge, or as a shift of the
         * centered position.
         */
        public static Rect computeRect(int gravity, int width, int height, int parentWidth, int parentHeight, Rect drawable) {
            Rect out = new Rect();
            // horizontal axis bits: 2 pulls to the left, 4 to the right, neither centers
            switch (gravity & 6) {
                // With Android's constants, LEFT (3) masks to 2, RIGHT (5) to 4 and
                // CENTER_HORIZONTAL (1) to 0, while FILL_HORIZONTAL (7) masks to 6 and falls to
                // the default case.
                case 2:
                    // Start-aligned, with the offset as a margin and only the right end clamped:
                    // an offset of 20 and a width of 200 give 20 to 220.
                    out.left = drawable.left + parentWidth;
                    out.right = out.left + width;
                    if (out.right > drawable.right) {
                        out.right = drawable.right;
                    }
                    break;
                case 4:
                    // The end-aligned mirror clamps only the left end, so an oversize box keeps
                    // its right edge.
                    out.right = drawable.right - parentWidth;
                    out.left = out.right - width;
                    if (out.left < drawable.left) {
                        out.left = drawable.left;
                    }
                    break;
                case 0:
                    // Centered, then shifted by the offset: in a 0 to 1080 Rect, a 200-wide box
                    // with offset 0 starts at (1080 − 200) / 2 = 440 and ends at 640, and both
                    // ends are clamped.
                    out.left = drawable.left + (drawable.width() - width) / 2 + parentWidth;
                    out.right = out.left + width;
                    if (out.left < drawable.left) {
                        out.left = drawable.left;
                    }
                    if (out.right > drawable.right) {
                        out.right = drawable.right;
                    }
                    break;
                default:
                    // With both bits set, the box spans the whole Rect shifted by the offset,
                    // ignoring width, with no clamping.
                    out.left = drawable.left + parentWidth;
                    out.right = drawable.right + parentWidth;
                    break;
            }

            // vertical axis bits: 32 pulls to the top, 64 to the bottom, neither centers
            switch (gravity & 0x60) {
                // TOP (48) masks to 32, BOTTOM (80) to 64 and CENTER_VERTICAL (16) to 0, while
                // FILL_VERTICAL (112) masks to 0x60 and takes the default case.
                case 32:
                    out.top = drawable.top + parentHeight;
                    out.bottom = out.top + height;
                    if (out.bottom > drawable.bottom) {
                        out.bottom = drawable.bottom;
                    }
                    break;
                case 64:
                    out.bottom = drawable.bottom - parentHeight;
                    out.top = out.bottom - height;
                    if (out.top < drawable.top) {
                        out.top = drawable.top;
                    }
                    break;
                case 0:
                    // The same centering applies vertically: in a 1920-high Rect, a 100-high box
                    // with offset 0 spans 910 to 1010.
                    out.top = drawable.top + (drawable.height() - height) / 2 + parentHeight;
                    out.bottom = out.top + height;
                    if (out.top < drawable.top) {
                        out.top = drawable.top;
                    }
                    if (out.bottom > drawable.bottom) {
                        out.bottom = drawable.bottom;
                    }
                    break;
                default:
                    out.top = drawable.top + parentHeight;
                    out.bottom = drawable.bottom + parentHeight;
                    break;
            }
            return out;
        }
    }
}
