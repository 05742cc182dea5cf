/*
 * Blue picks two neighbouring tiles and red and green pick a cell in each; the two lookups blend
 * by blue's fraction and then mix with the input by intensity, a uniform sent again after each
 * program build.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Colour lookup: the second image is a 512x512 table of 8x8 tiles of 64x64, the tile chosen by
 * blue and the cell by red and green. The intensity mixes the looked-up colour with the input.
 */
public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
    private int intensityLocation;
    private float intensity = 1.0f;

    public GPUImageLookupFilter() {
        // For example, blue 0.5 gives 31.5: floor 31 is tile row 3, column 7, ceil 32 is row 4,
        // column 0, mixed half and half. The cell offset maps red and green 0 and 1 to the centres
        // of a tile's first and last texels (0.5/512 and 0.125 - 0.5/512), so samples stay inside
        // the tile.
        super("varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform lowp float intensity;\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    highp float blueColor = textureColor.b * 63.0;\n" +
                "    highp vec2 quad1;\n" +
                "    quad1.y = floor(floor(blueColor) / 8.0);\n" +
                "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
                "    highp vec2 quad2;\n" +
                "    quad2.y = floor(ceil(blueColor) / 8.0);\n" +
                "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
                "    highp vec2 cell = vec2(0.5 / 512.0) + ((0.125 - 1.0 / 512.0) * textureColor.rg);\n" +
                "    highp vec2 texPos1 = quad1 * 0.125 + cell;\n" +
                "    highp vec2 texPos2 = quad2 * 0.125 + cell;\n" +
                "    lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);\n" +
                "    lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);\n" +
                "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
                "    gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), intensity);\n" +
                "}");
    }

    @Override
    public void a() {
        super.a();
        // The location belongs to the program just built, so it is fetched again after each P();
        // the stored intensity is then queued for it.
        intensityLocation = GLES20.glGetUniformLocation(X(), "intensity");
        a(intensity);
    }

    public void a(float intensity) {
        this.intensity = intensity;
        // Before initialization only the value is kept; a() sends it once the program exists.
        if (S()) {
            a(intensityLocation, intensity);
        }
    }
}
