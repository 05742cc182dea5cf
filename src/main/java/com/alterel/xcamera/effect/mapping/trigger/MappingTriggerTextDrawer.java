/*
 * Draws a text texture, rendered from a sticker element's property, either cycling through fixed
 * vertex sets or attached to up to four detected faces. setConfig picks the mode: a config with
 * vertices uses a single timing unit, while a config with paths gets one SpriteProducer per face
 * slot whose frames supply position, scale, rotation and alpha for the text quad. setFaceData
 * turns each face into four corner points and a scale, and drawTrigger rebuilds the texture when
 * the text changed before drawing one face slot. Producers are started and stopped per slot
 * through startTrigger and stopTrigger.
 */
package com.alterel.xcamera.effect.mapping.trigger;

import android.text.TextUtils;

import com.alterel.xcamera.facedetect.CameraOrientation;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.filter.drawer.TextBitmapRenderer;
import com.alterel.xcamera.sprite.SpriteFrame;
import com.alterel.xcamera.sprite.SpriteProducer;
import com.alterel.xcamera.filter.group.AlphaFilter;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.grid.position.AbstractPositionCalculator;
import com.alterel.xcamera.grid.position.PositionCalculatorFactory;
import com.alterel.xcamera.mapping2.TimestampTracker;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class MappingTriggerTextDrawer extends BaseDrawer {
    /**
     * Timing source; drawSpriteTrigger reads its unit 0, and setConfig rebuilds it with one unit
     * for vertex configs or one per path.
     */
    private TimestampTracker spriteProducer;
    /**
     * One producer per face slot, four slots; filled only for path configs.
     */
    private SpriteProducer[] textDrawers;

    private Element triggerConfig;
    private TextBitmapRenderer programBuilder;

    private int frameWidth, frameHeight;
    private AlphaFilter renderer;

    private boolean mirrored = false;

    /**
     * Text quad corners as x,y pairs, centred on the origin and rebuilt for each face in
     * drawFaceTrigger.
     */
    float[] quadVertices = new float[8];
    private int textureId = -1;

    private String triggerText = "";

    /**
     * Raised when triggerText changes, including when setConfig empties it.
     */
    private boolean textDirty = false;

    /**
     * Per face slot, four x,y points from setFaceData; a null row means no face there.
     */
    private float[][] facePoints = new float[4][8];

    /**
     * Per slot multiplier for frame offsets and scales; 1.0 for an absent face.
     */
    private float[] faceScales = new float[4];
    private int imageWidth;
    private int imageHeight;

    private boolean invalid;

    /**
     * drawFaceTrigger reads a slot through this array; copying one element copies the row
     * reference, not its floats.
     */
    private float[][] facePointsCopy = new float[4][8];

    public MappingTriggerTextDrawer(EffectPipeline renderer, GPUImageFilter drawer) {
        super(renderer, drawer);
        this.renderer = new AlphaFilter();
        addSubFilter(this.renderer);
        // A default one-unit tracker exists before any setConfig.
        spriteProducer = new TimestampTracker(1);
    }

    @Override
    public void a(int width, int height) {
        // Keeps every slot's producer sized to the new width and height.
        super.a(width, height);
        if (this.textDrawers != null) {
            for (SpriteProducer textDrawer : textDrawers) {
                if (textDrawer != null) {
                    textDrawer.resize(width, height);
                }
            }
        }
    }

    public void setConfig(Element triggerConfig, FrameManager textureSource, String configPath, boolean mirrored) {
        this.triggerConfig = triggerConfig;

        // Old text is cleared and marked dirty so its texture is rebuilt; a path config may set
        // its own text below.
        if (!TextUtils.isEmpty(triggerText)) {
            triggerText = "";
            textDirty = true;
        }

        if (textDrawers != null) {
            for (SpriteProducer textDrawer : textDrawers) {
                if (textDrawer != null) {
                    // Old producers are quit before their slots are discarded.
                    textDrawer.quit();
                }
            }
        }
        textDrawers = new SpriteProducer[4];

        this.textureSource = textureSource;
        this.configPath = configPath;
        if (this.textureSource != null) {
            this.textureSource.releaseResources();
        }
        this.mirrored = mirrored;
        // Vertices win over paths when a config has both.
        if (triggerConfig.getVertices() != null) {
            spriteProducer = new TimestampTracker(1, this.mirrored);
        } else if (triggerConfig.getPaths() != null) {
            spriteProducer = new TimestampTracker(triggerConfig.getPaths().length, this.mirrored);
            if (triggerConfig.getProperty() != null && !TextUtils.isEmpty(triggerConfig.getProperty().getText())) {
                setText(triggerConfig.getProperty().getText());
            }
            if (textDrawers == null) {
                textDrawers = new SpriteProducer[4];
            }
            for (int i = 0; i < 4; i++) {
                if (textDrawers[i] == null) {
                    // Every slot gets the same sprite paths and is sized with the base class's z
                    // and A.
                    textDrawers[i] = new SpriteProducer();
                }
                textDrawers[i].setSprites(triggerConfig.getPaths());
                textDrawers[i].resize(z, A);
            }
        }
        // A config with neither vertices nor paths keeps the previous tracker and leaves every
        // slot empty.
        invalid = (spriteProducer == null || triggerConfig == null);
    }

    /**
     * Text changes are applied here at draw time, not in setText. Drawing also needs a valid
     * config, a loaded texture and, for paths, a producer in this face's slot.
     */
    public void drawTrigger(int faceIndex, long presentationTimeMs, int i, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // Queued runOnDraw work runs before the checks below, so it applies to this frame.
        runPendingOnDrawTasks();

        if (isInitialized()) {
            if (textDirty) {
                textDirty = false;
                loadTexture(triggerText);
            }

            // The slot check is skipped for vertex configs, where faceIndex plays no part.
            if (!invalid && -1 != textureId && (triggerConfig.getVertices() != null || textDrawers[faceIndex] != null)) {
                // Argument order: faceIndex becomes drawFaceTrigger's slot index, and i becomes
                // its faceIndex, which only drawSpriteTrigger receives.
                drawFaceTrigger(presentationTimeMs, faceIndex, i, transform);
            }

        }
    }

    private void drawFaceTrigger(long timeMills, int index, int faceIndex, MvpTransform transform) {
        if (spriteProducer == null) {
            return;
        }
        // Only path configs use this slot, and drawTrigger has already checked it is non-null.
        SpriteProducer textDrawer = textDrawers[index];
        if (triggerConfig.getVertices() != null) {
            drawSpriteTrigger(timeMills, faceIndex, transform);
        } else if (triggerConfig.getPaths() != null) {
            if (!textDrawer.isActive()) {
                return;
            }
            if (textDrawer.getFrames() == null) {
                return;
            }
            float faceScale = faceScales[index];
            System.arraycopy(facePoints, index, facePointsCopy, index, 1);
            if (facePointsCopy[index] == null) {
                return;
            }
            // Half the distance from point 0 to point 1 gives the half width, and from point 0 to
            // point 2 the half height; e.g. corners (0,0), (4,0), (0,2), (4,2) give 2 and 1.
            float halfWidth = (float) (Math.hypot(facePointsCopy[index][0] - facePointsCopy[index][2], facePointsCopy[index][1] - facePointsCopy[index][3]) * 0.5);
            float halfHeight = (float) (Math.hypot(facePointsCopy[index][0] - facePointsCopy[index][4], facePointsCopy[index][1] - facePointsCopy[index][5]) * 0.5);
            // Base corners for that example: (-2,-1), (2,-1), (-2,1), (2,1).
            quadVertices[0] = -halfWidth;
            quadVertices[1] = -halfHeight;
            quadVertices[2] = halfWidth;
            quadVertices[3] = -halfHeight;
            quadVertices[4] = -halfWidth;
            quadVertices[5] = halfHeight;
            quadVertices[6] = halfWidth;
            quadVertices[7] = halfHeight;

            // The quad's anchor is the average of the four points, (2,1) in the example.
            float x = 0.0f, y = 0.0f;
            for (int i = 0; i < 4; i++) {
                x += facePointsCopy[index][i * 2];
                y += facePointsCopy[index][i * 2 + 1];
            }
            x /= 4;
            y /= 4;
            // endUpdate sits in finally so the begin/end pair stays matched even if drawing
            // throws.
            textDrawer.beginUpdate();
            try {
                for (ArrayList<SpriteFrame> spriteFrames : textDrawer.getFrames()) {
                    if (spriteFrames == null) {
                        continue;
                    }
                    for (SpriteFrame spriteFrame : spriteFrames) {
                        if (spriteFrame == null) {
                            continue;
                        }
                        transform.b();
                        transform.a(x, y, 0.0f);
                        // Frames with no position or tag get only the centre, scale and rotation;
                        // "screen" adds the end position times faceScale in every orientation.
                        if (spriteFrame.getPosition() != null && !TextUtils.isEmpty(spriteFrame.getTag())) {
                            switch (spriteFrame.getTag()) {
                                case "screen":
                                    transform.a(1 * spriteFrame.getPosition().getEndX() * faceScale, 1 * spriteFrame.getPosition().getEndY() * faceScale, 0.0f);
                                    break;
                                case "mouse":
                                    // rotate the quad and offset to follow the camera orientation
                                    switch (CameraOrientation.getOrientation()) {
                                        // Orientation 1 keeps the base corners; 2 and 0 swap half
                                        // width and height with opposite signs, and 3 negates
                                        // both; e.g. case 2 turns the example into (1,-2), (1,2),
                                        // (-1,-2), (-1,2).
                                        case 1:
                                            transform.a(spriteFrame.getPosition().getEndX() * 1 * faceScale, spriteFrame.getPosition().getEndY() * 1 * faceScale, 0.0f);
                                            break;
                                        case 2:
                                            quadVertices[0] = halfHeight;
                                            quadVertices[1] = -halfWidth;
                                            quadVertices[2] = halfHeight;
                                            quadVertices[3] = halfWidth;
                                            quadVertices[4] = -halfHeight;
                                            quadVertices[5] = -halfWidth;
                                            quadVertices[6] = -halfHeight;
                                            quadVertices[7] = halfWidth;
                                            transform.a(-1 * spriteFrame.getPosition().getEndY() * faceScale, 1 * spriteFrame.getPosition().getEndX() * faceScale, 0.0f);
                                            break;
                                        case 3:
                                            quadVertices[0] = halfWidth;
                                            quadVertices[1] = halfHeight;
                                            quadVertices[2] = -halfWidth;
                                            quadVertices[3] = halfHeight;
                                            quadVertices[4] = halfWidth;
                                            quadVertices[5] = -halfHeight;
                                            quadVertices[6] = -halfWidth;
                                            quadVertices[7] = -halfHeight;
                                            transform.a(-1 * spriteFrame.getPosition().getEndX() * faceScale, -1 * spriteFrame.getPosition().getEndY() * faceScale, 0.0f);
                                            break;
                                        case 0:
                                            quadVertices[0] = -halfHeight;
                                            quadVertices[1] = halfWidth;
                                            quadVertices[2] = -halfHeight;
                                            quadVertices[3] = -halfWidth;
                                            quadVertices[4] = halfHeight;
                                            quadVertices[5] = halfWidth;
                                            quadVertices[6] = halfHeight;
                                            quadVertices[7] = -halfWidth;
                                            transform.a(1 * spriteFrame.getPosition().getEndY() * faceScale, -1 * spriteFrame.getPosition().getEndX() * faceScale, 0.0f);
                                            break;
                                    }
                            }
                        }
                        // Frame scale is multiplied by faceScale, so a face scale of 1.5 and a
                        // frame scale of 2 give 3.
                        if (spriteFrame.getScale() != null) {
                            transform.b(spriteFrame.getScale().getEndX() * faceScale, spriteFrame.getScale().getEndY() * faceScale, 1.0f);
                        }
                        transform.a(spriteFrame.getRotation(), 0.0f, 0.0f, 1.0f);
                        renderer.setAlpha(spriteFrame.getAlpha());
                        // Quad and texture coordinates are re-sent per frame because the quad can
                        // differ between frames.
                        vertexBuffer = updateBuffer(vertexBuffer, quadVertices);
                        textureBuffer = updateBuffer(textureBuffer, AbstractPositionCalculator.DEFAULT_TEXCOORDS);
                        renderer.a(textureId, vertexBuffer, textureBuffer, transform);
                        transform.c();
                    }
                }
            } finally {
                textDrawer.endUpdate();
            }
        }
    }

    private void drawSpriteTrigger(long timeMills, int i, MvpTransform transform) {
        if (triggerConfig.getVertices() != null && triggerConfig.getVertices().length > 0) {
            // Example: four vertex sets and an elapsed count of 9 give index 9 % 4 = 1, so the
            // sets repeat in order.
            int index = (int) (spriteProducer.elapsedPerUnit(0, 0, timeMills, triggerConfig.getProperty().getDuration()) % triggerConfig.getVertices().length);
            // frameWidth and frameHeight here are those set by the last loadTexture.
            CoordPair coordPair = PositionCalculatorFactory.obtain(null, triggerConfig, index, z, A, J, frameWidth, frameHeight);
            if (coordPair != null) {
                vertexBuffer = updateBuffer(vertexBuffer, coordPair.getTexCoords());
                textureBuffer = updateBuffer(textureBuffer, coordPair.getVertexCoords());
                renderer.a(textureId, vertexBuffer, textureBuffer, transform);
            }
        }
    }

    private void loadTexture(String text) {
        // The previous text texture is deleted before a new one is made, so only one exists at a
        // time.
        if (-1 != textureId) {
            deleteTexture(textureId);
            textureId = -1;
        }
        if (programBuilder == null) {
            programBuilder = new TextBitmapRenderer();
        }
        // These sizes also shape the mouth box in setFaceData; before the first load they are 0.
        frameWidth = triggerConfig.getProperty().getWidth();
        frameHeight = triggerConfig.getProperty().getHeight();
        programBuilder.setFontDirectory(configPath);
        // The rendered text bitmap becomes textureId, which renderer receives for each frame.
        textureId = OpenGlUtils.a(programBuilder.drawText(triggerConfig.getProperty(), text), -1, true);
    }

    public void setText(String text) {
        // null is stored as ""; because equals(null) is false, passing null always marks the text
        // dirty, even when it is already empty.
        if (!triggerText.equals(text)) {
            textDirty = true;
            if (text == null) {
                triggerText = "";
            } else {
                triggerText = text;
            }
        }
    }

    public void startTrigger(int i) {
        // Slots hold producers only for path configs, so for vertex configs these calls do
        // nothing.
        if (textDrawers != null && textDrawers[i] != null) {
            textDrawers[i].start();
        }
    }

    public void stopTrigger(int i) {
        if (textDrawers != null && textDrawers[i] != null) {
            textDrawers[i].stop();
        }
    }

    @Override
    public void onPrepareDraw() {
        Logger.log("onPause: mappingTriggerTextDrawer and pause spriteProducer.");
        // Producers are resumed here and paused in onInitialized.
        super.onPrepareDraw();
        if (textDrawers != null) {
            for (SpriteProducer textDrawer : textDrawers) {
                if (textDrawer != null) {
                    textDrawer.resume();
                }
            }
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (textDrawers != null) {
            for (SpriteProducer textDrawer : textDrawers) {
                if (textDrawer != null) {
                    textDrawer.pause();
                }
            }
        }
    }

    @Override
    public void b() {
        // Texture and producers go first, then the BitmapCache singleton is cleared for all its
        // users, and the base release runs last.
        deleteTexture(textureId);
        if (this.textDrawers != null) {
            for (SpriteProducer textDrawer : textDrawers) {
                if (textDrawer != null) {
                    textDrawer.quit();
                }
            }
        }
        BitmapCache.getInstance().clear();
        super.b();
    }

    @Override
    public void setFaceData(int faceCount, FaceLandmarks[] faces) {
        super.setFaceData(faceCount, faces);
        // No faces: every slot is cleared and the image size reset, while faceScales keep their
        // last values.
        if (faces == null) {
            for (int i = 0; i < facePoints.length; i++) {
                facePoints[i] = null;
            }
            imageHeight = 0;
            imageWidth = 0;
            return;
        }
        // A non-null array is read at indices 0 to 3, so it must have at least four entries.
        for (int i = 0; i < 4; i++) {
            if (faces[i] == null) {
                facePoints[i] = null;
                faceScales[i] = 1.0f;
            } else {
                imageWidth = faces[i].width;
                imageHeight = faces[i].height;
                // The eight floats are four x,y corners, read by drawFaceTrigger as points 0 to 3.
                float[] points = faces[i].getMouthBox(frameWidth * 0.5f, frameWidth * 0.5f, frameHeight * 0.5f, frameHeight * 0.5f, 1.0f);
                FaceWarp.warp(points, imageWidth, imageHeight, z, A, J);
                FaceWarp.warp(points, (float) z, (float) A);
                faceScales[i] = faces[i].getFaceScale();
                facePoints[i] = points;
            }
        }
    }
}
