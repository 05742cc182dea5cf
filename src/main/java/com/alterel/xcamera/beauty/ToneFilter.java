/*
 * Lifts the dark shade under each eye and whitens teeth in one GPUImage pass, for up to four
 * faces. onFaces turns each face's landmark regions into two under-eye centres, a mouth centre and
 * a reach, and writes them under a lock into eyes and mouths. e() uploads those arrays with both
 * levels and binds the blur and detail textures. The shader weights each effect by a pixel's
 * distance to the nearest centre, so a level of 0 turns that effect off.
 */
package com.alterel.xcamera.beauty;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Pouch removal and white teeth over the whole frame. Under each eye the dark shade is lifted
 * towards the blurred frame, keeping the detail (the frame less its narrow blur); in the mouth,
 * bright colourless pixels are whitened. Both follow the faces given to onFaces.
 */
public class ToneFilter extends GPUImageFilter {
    /**
     * Per pixel, pouch and mouth take the largest falloff over the face slots whose reach r is
     * above 0: 1 at a centre, 0 at distance r. The eye weight moves color towards max(color, blur
     * + color - detail), so it can only brighten. The teeth weight needs grey of at least 0.45 and
     * a channel spread under 0.25 (full below 0.05), and pulls the pixel towards min(grey * 1.2,
     * 1). Example: with reach 0.06, a pixel 0.03 from an under-eye centre gets pouch 1 -
     * smoothstep(0, 0.06, 0.03) = 0.5.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D blurTexture;\n" +
            "uniform sampler2D detailBlurTexture;\n" +
            "uniform highp vec4 eyes[4];\n" +
            "uniform highp vec3 mouths[4];\n" +
            "uniform lowp float whitenLevel;\n" +
            "uniform lowp float ruddyLevel;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 blur = texture2D(blurTexture, textureCoordinate).rgb;\n" +
            "    lowp vec3 detail = texture2D(detailBlurTexture, textureCoordinate).rgb;\n" +
            "    highp float pouch = 0.0;\n" +
            "    highp float mouth = 0.0;\n" +
            "    for (int i = 0; i < 4; i++) {\n" +
            "        highp float r = mouths[i].z;\n" +
            "        if (r > 0.0) {\n" +
            "            pouch = max(pouch, 1.0 - smoothstep(0.0, r, distance(textureCoordinate, eyes[i].xy)));\n" +
            "            pouch = max(pouch, 1.0 - smoothstep(0.0, r, distance(textureCoordinate, eyes[i].zw)));\n" +
            "            mouth = max(mouth, 1.0 - smoothstep(0.0, r, distance(textureCoordinate, mouths[i].xy)));\n" +
            "        }\n" +
            "    }\n" +
            "    lowp vec3 result = mix(color.rgb, max(color.rgb, blur + color.rgb - detail), whitenLevel * pouch);\n" +
            "    lowp float grey = dot(result, vec3(0.299, 0.587, 0.114));\n" +
            "    lowp float spread = max(result.r, max(result.g, result.b)) - min(result.r, min(result.g, result.b));\n" +
            "    lowp float teeth = mouth * step(0.45, grey) * (1.0 - smoothstep(0.05, 0.25, spread));\n" +
            "    gl_FragColor = vec4(mix(result, vec3(min(grey * 1.2, 1.0)), ruddyLevel * teeth), color.a);\n" +
            "}";

    private int blurLocation;
    private int detailBlurLocation;
    private int eyesLocation;
    private int mouthsLocation;
    private int whitenLocation;
    private int ruddyLocation;

    /**
     * Texture ids start at -1 for unset. Only the source texture is skipped while unset; the two
     * blur textures are bound as they stand.
     */
    private int sourceTexture = -1;
    private int blurTexture = -1;
    private int detailBlurTexture = -1;
    private float whitenLevel = 0f;
    private float ruddyLevel = 0f;

    // per face: the two under-eye centres, then mouth centre and reach (0..1 of the frame)
    private final float[] eyes = new float[16];
    /**
     * Four vec3 per upload, holding mouth x, y and reach. A reach of 0 makes the shader skip the
     * whole slot, under-eye points included.
     */
    private final float[] mouths = new float[12];

    public ToneFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        blurLocation = GLES20.glGetUniformLocation(X(), "blurTexture");
        detailBlurLocation = GLES20.glGetUniformLocation(X(), "detailBlurTexture");
        eyesLocation = GLES20.glGetUniformLocation(X(), "eyes");
        mouthsLocation = GLES20.glGetUniformLocation(X(), "mouths");
        whitenLocation = GLES20.glGetUniformLocation(X(), "whitenLevel");
        ruddyLocation = GLES20.glGetUniformLocation(X(), "ruddyLevel");
    }

    @Override
    protected void e() {
        super.e();
        if (sourceTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        }
        // Sampler uniforms take unit numbers, not texture ids: blurTexture reads unit 1 and
        // detailBlurTexture reads unit 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
        GLES20.glUniform1i(blurLocation, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, detailBlurTexture);
        GLES20.glUniform1i(detailBlurLocation, 2);
        // Leaves unit 0 active, so a texture bind later in this draw goes to the input's unit
        // instead of replacing the detail blur on unit 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Uses the same lock as onFaces, so a draw never uploads a face set that is only half
        // rewritten.
        synchronized (eyes) {
            GLES20.glUniform4fv(eyesLocation, 4, eyes, 0);
            GLES20.glUniform3fv(mouthsLocation, 4, mouths, 0);
        }
        GLES20.glUniform1f(whitenLocation, whitenLevel);
        GLES20.glUniform1f(ruddyLocation, ruddyLevel);
    }

    public void setSourceTexture(int texture) {
        sourceTexture = texture;
    }

    public void setBlurTexture(int texture) {
        blurTexture = texture;
    }

    public void setDetailBlurTexture(int texture) {
        detailBlurTexture = texture;
    }

    public void setWhitenLevel(float level) {
        whitenLevel = level;
    }

    public float getWhitenLevel() {
        return whitenLevel;
    }

    public void setRuddyLevel(float level) {
        ruddyLevel = level;
    }

    public float getRuddyLevel() {
        return ruddyLevel;
    }

    /**
     * Up to four faces; a missing face gets reach 0, which the shader skips.
     */
    public void onFaces(int frameIndex, FaceLandmarks[] faces) {
        // Every slot from 0 to 3 is written on each call, so faces from an earlier, longer array
        // do not stay active.
        synchronized (eyes) {
            for (int i = 0; i < 4; i++) {
                FaceLandmarks face = faces != null && i < faces.length ? faces[i] : null;
                if (face == null) {
                    // Only the reach is cleared. The old centres remain but go unread while the
                    // reach is 0.
                    mouths[3 * i + 2] = 0f;
                    continue;
                }
                float[] eyeA = centre(face.getRegionPoints(FaceRegion.EYE_A, z, A, J));
                float[] eyeB = centre(face.getRegionPoints(FaceRegion.EYE_B, z, A, J));
                float[] mouth = centre(face.getRegionPoints(FaceRegion.MOUSE, z, A, J));
                // The reach is 0.3 of the distance between the eye centres, in frame units. Eyes
                // at (0.4, 0.4) and (0.6, 0.4) are 0.2 apart, which gives 0.06, and each under-eye
                // y becomes 0.46.
                float reach = (float) Math.hypot(eyeB[0] - eyeA[0], eyeB[1] - eyeA[1]) * 0.3f;
                eyes[4 * i] = eyeA[0];
                eyes[4 * i + 1] = eyeA[1] + reach;
                eyes[4 * i + 2] = eyeB[0];
                eyes[4 * i + 3] = eyeB[1] + reach;
                mouths[3 * i] = mouth[0];
                mouths[3 * i + 1] = mouth[1];
                mouths[3 * i + 2] = reach;
            }
        }
    }

    /**
     * Takes the mean of flat (x, y) pairs, dividing each term by count as it is added. An empty
     * array gives (0, 0), and an odd trailing value is ignored.
     */
    private static float[] centre(float[] points) {
        float x = 0, y = 0;
        int count = points.length / 2;
        for (int i = 0; i < count; i++) {
            x += points[2 * i] / count;
            y += points[2 * i + 1] / count;
        }
        return new float[]{x, y};
    }
}
