/*
 * Draws one text sticker over the frame. The setters queue their changes as Runnables passed to
 * a(...), and the draw call a(...) acts on them. When a name change is pending, the draw rebuilds
 * the texture with TextBitmapRenderer from the sticker's property and the pending text. It then
 * picks a frame index from the elapsed time and lets PositionCalculatorFactory place that frame.
 * Nothing is drawn while noFrames is set or while no texture exists.
 */
package com.alterel.xcamera.filter.sticker;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.filter.drawer.TextBitmapRenderer;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.grid.position.PositionCalculatorFactory;
import com.alterel.xcamera.mapping2.TimestampTracker;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * 绘制贴纸的filter，<br/>
 * 没有贴纸的时候，不绘制。<br/>
 * 每一帧贴纸在屏幕上的位置由坐标计算器给出。
 */

public class StickerFilter extends GPUImageFilter {

    private Element sticker;
    private CoordPair currentFrame;
    private TextBitmapRenderer textureLoader;
    /**
     * -1 means no texture exists; loadTexture, deleteTexture and the draw check all test for it.
     */
    private int textureId = -1;
    /** animation sequencer */
    private TimestampTracker sequencer;
    /**
     * Set when the current sticker's vertex array is null or empty; a(...) then skips drawFrame.
     */
    private boolean noFrames = false;
    /**
     * Never null, because setStickerName stores null as "". This is the text used at the next
     * texture rebuild.
     */
    private String pendingName = "";
    /**
     * Asks the next draw to rebuild the texture from pendingName; it is cleared as soon as the
     * rebuild starts.
     */
    private boolean pendingUpdate = false;
    /**
     * Handed to TextBitmapRenderer as the font directory on every texture rebuild.
     */
    protected String stickerDir;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;

    public StickerFilter() {
        sequencer = new TimestampTracker(1);
    }

    public void setStickerDir(final String dir) {
        a(new Runnable() {
            @Override
            public void run() {
                stickerDir = dir;
            }
        });
    }

    public void setSticker(final Element sticker) {
        a(new Runnable() {
            @Override
            public void run() {
                StickerFilter.this.sticker = sticker;
                if (null != sequencer) {
                    sequencer.reset();
                }

                // Any text already pending is dropped: pendingName becomes "" but pendingUpdate is
                // set, so the next draw rebuilds the texture with empty text.
                if (!TextUtils.isEmpty(pendingName)) {
                    pendingName = "";
                    pendingUpdate = true;
                }

                if (null == sequencer || null == sticker.getVertices()
                        || 0 == sticker.getVertices().length) {
                    noFrames = true;
                } else {
                    noFrames = false;
                }
            }
        });

    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
            MvpTransform matrix4f) {
        R();
        // Texture work happens here rather than in the setters, so the GL calls in loadTexture run
        // inside the draw call, and only when S() returns true.
        if (S()) {
            if (pendingUpdate && null != sticker) {
                pendingUpdate = false;
                loadTexture(pendingName);
            }

            if (!noFrames && -1 != this.textureId) {
                drawFrame(SystemClock.uptimeMillis(), matrix4f);
            }
        }
    }

    private void drawFrame(long eventTime, MvpTransform matrix4f) {
        if (null != sequencer && null != sticker.getVertices() && sticker.getVertices().length >= 0) {
            // The sequencer's elapsedPerUnit result is wrapped by the frame count: a result of 7
            // with 3 vertex entries gives frame 1. a(...) calls this method only while noFrames is
            // false, that is, when the sticker had a non-empty vertex array at the time it was
            // set.
            long currIndex =
                    sequencer.elapsedPerUnit(0, 0, eventTime, sticker.getProperty().getDuration())
                            % sticker.getVertices().length;
            // The calculator receives the frame index and this filter's z, A, J, D and E values. A
            // null result skips drawing for this frame.
            currentFrame = PositionCalculatorFactory
                    .obtain(null, sticker, (int) (currIndex), z, A, J, D, E);
            if (null != currentFrame) {
                drawWithCoords(textureId, currentFrame.getTexCoords(), currentFrame.getVertexCoords(),
                        matrix4f);
            }
        }
    }

    protected void drawWithCoords(int textureId, float[] vertexCoordinates, float[] textureCoordinates,
            MvpTransform matrix4f) {
        vertexBuffer = updateBuffer(vertexBuffer, vertexCoordinates);
        texCoordBuffer = updateBuffer(texCoordBuffer, textureCoordinates);
        super.a(textureId, vertexBuffer, texCoordBuffer, matrix4f);
    }

    /**
     * The buffer is allocated once, from the first array, and is then overwritten in place from
     * position 0. A later array longer than the first makes put throw BufferOverflowException. The
     * position is rewound afterwards so the draw reads from the start.
     */
    protected FloatBuffer updateBuffer(FloatBuffer buffer, float[] coords) {
        if (null == buffer) {
            buffer = GlBufferUtils.toFloatBuffer(coords);
        } else {
            buffer.position(0);
            buffer.put(coords).position(0);
        }
        return buffer;
    }

    /**
     * The old texture is deleted before a new one is made, so a rebuild never leaves the previous
     * one allocated. The renderer is created on first use and then reused.
     */
    private void loadTexture(String text) {
        if (-1 != textureId) {
            deleteTexture(textureId);
            textureId = -1;
        }
        if (null == textureLoader) {
            textureLoader = new TextBitmapRenderer();
        }
        textureLoader.setFontDirectory(stickerDir);
        textureId = OpenGlUtils.a(textureLoader.drawText(sticker.getProperty(), text), -1, true);
    }

    protected void deleteTexture(int textureId) {
        if (-1 != textureId) {
            int[] textures = {textureId};
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

    public void setStickerName(final String name) {
        // The comparison runs in the caller, before the Runnable, against pendingName at that
        // moment; an equal name queues nothing.
        if (!pendingName.equals(name)) {
            a(new Runnable() {
                @Override
                public void run() {
                    pendingUpdate = true;
                    if (null == name) {
                        pendingName = "";
                    } else {
                        pendingName = name;
                    }
                }
            });
        }
    }

    @Override
    public void b() {
        deleteTexture(textureId);
        // Clears the shared BitmapCache singleton, which affects every other user of that cache,
        // not only this filter.
        BitmapCache.getInstance().clear();
        super.b();
    }
}
