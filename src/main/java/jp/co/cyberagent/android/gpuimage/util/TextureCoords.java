/*
 * Builds 8-float texture-coordinate arrays, four (u, v) pairs in the vertex order of
 * TEXTURE_NO_ROTATION, for drawing with rotation, mirroring and cropping. getCoords starts from
 * one of four fixed tables and inverts u or v for flips. rotateCoords instead reorders the
 * vertices of any given array. getScaledCoords calls getCoords and, for CENTER_CROP, pulls the
 * edges inward to cut off the overflow. The one-letter overloads and getRotation forward to these
 * methods.
 */
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImage;

public class TextureCoords {
    /**
     * These tables are public arrays that getCoords returns as they are when no flip is requested,
     * so writing into such a result changes them for every later caller.
     */
    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };
    /**
     * This is the same array instance as TEXTURE_NO_ROTATION, not a copy.
     */
    public static final float a[] = TEXTURE_NO_ROTATION;
    public static final float TEXTURE_ROTATION_90[] = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };
    public static final float TEXTURE_ROTATION_180[] = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };
    public static final float TEXTURE_ROTATION_270[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static float[] getCoords(Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] rotatedTex;
        switch (rotation) {
            case ROTATION_90:
                rotatedTex = TEXTURE_ROTATION_90;
                break;
            case ROTATION_180:
                rotatedTex = TEXTURE_ROTATION_180;
                break;
            case ROTATION_270:
                rotatedTex = TEXTURE_ROTATION_270;
                break;
            default:
                rotatedTex = TEXTURE_NO_ROTATION;
                break;
        }
        // Flips build new arrays, so the tables stay untouched. A horizontal flip inverts every u;
        // for example, the no-rotation table becomes {1,1, 0,1, 1,0, 0,0}.
        if (flipHorizontal) {
            rotatedTex = new float[] {
                    invertCoord(rotatedTex[0]), rotatedTex[1],
                    invertCoord(rotatedTex[2]), rotatedTex[3],
                    invertCoord(rotatedTex[4]), rotatedTex[5],
                    invertCoord(rotatedTex[6]), rotatedTex[7],
            };
        }
        // Runs after the horizontal flip. With both flips on the no-rotation table, the result
        // equals TEXTURE_ROTATION_180.
        if (flipVertical) {
            rotatedTex = new float[] {
                    rotatedTex[0], invertCoord(rotatedTex[1]),
                    rotatedTex[2], invertCoord(rotatedTex[3]),
                    rotatedTex[4], invertCoord(rotatedTex[5]),
                    rotatedTex[6], invertCoord(rotatedTex[7]),
            };
        }
        return rotatedTex;
    }

    /**
     * Moves whole (u, v) pairs between vertex slots instead of recomputing values, so it also
     * works on cropped or arbitrary coordinates. texturePoints must hold at least 8 floats.
     */
    public static float[] rotateCoords(float[] texturePoints, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float rotatedTex[];
        switch (rotation) {
            // Applied to TEXTURE_NO_ROTATION, this ordering gives {1,1, 1,0, 0,1, 0,0}, exactly
            // TEXTURE_ROTATION_90.
            case ROTATION_90:
                rotatedTex = new float[] {
                        texturePoints[2], texturePoints[3],
                        texturePoints[6], texturePoints[7],
                        texturePoints[0], texturePoints[1],
                        texturePoints[4], texturePoints[5],
                };
                break;
            case ROTATION_180:
                rotatedTex = new float[] {
                        texturePoints[6], texturePoints[7],
                        texturePoints[4], texturePoints[5],
                        texturePoints[2], texturePoints[3],
                        texturePoints[0], texturePoints[1],
                };
                break;
            case ROTATION_270:
                rotatedTex = new float[] {
                        texturePoints[4], texturePoints[5],
                        texturePoints[0], texturePoints[1],
                        texturePoints[6], texturePoints[7],
                        texturePoints[2], texturePoints[3],
                };
                break;
            default:
                // With no rotation and no flip, the input array itself is returned.
                rotatedTex = texturePoints;
                break;
        }
        // A horizontal flip swaps vertex 0 with 1 and vertex 2 with 3. The vertical flip below
        // swaps the pair 0-1 with the pair 2-3.
        if (flipHorizontal) {
            rotatedTex = new float[] {
                    rotatedTex[2], rotatedTex[3],
                    rotatedTex[0], rotatedTex[1],
                    rotatedTex[6], rotatedTex[7],
                    rotatedTex[4], rotatedTex[5],
            };
        }
        if (flipVertical) {
            rotatedTex = new float[] {
                    rotatedTex[4], rotatedTex[5],
                    rotatedTex[6], rotatedTex[7],
                    rotatedTex[0], rotatedTex[1],
                    rotatedTex[2], rotatedTex[3],
            };
        }
        return rotatedTex;
    }

    public static float[] a(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return getCoords(rotation, flipHorizontal, flipVertical);
    }

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return getCoords(rotation, flipHorizontal, flipVertical);
    }

    public static float[] a(float[] texturePoints, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return rotateCoords(texturePoints, rotation, flipHorizontal, flipVertical);
    }

    private static float invertCoord(float tex) {
        return 1.0f - tex;
    }

    /**
     * Get the texture coordinates array by rotation, flip, resolution and scale type.
     *
     * @param rotation        the rotation of the texture
     * @param flipHorizontal  whether flip horizontal
     * @param flipVertical    whether flip vertical
     * @param imageWidth      the image width
     * @param imageHeight     the image height
     * @param viewWidth       the view width
     * @param viewHeight      the view height
     * @param outputScaleType the scale type
     */
    public static float[] getScaledCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical,
                                          int imageWidth, int imageHeight, int viewWidth, int viewHeight, GPUImage.d outputScaleType) {
        float[] texture;
        if (outputScaleType == GPUImage.d.CENTER_INSIDE) {
            texture = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);
        } else {
            // For a 90 or 270 degree rotation the view sides are swapped, so the ratios below
            // compare sides in the image's own orientation.
            if (rotation==Rotation.ROTATION_270 || rotation==Rotation.ROTATION_90) {
                int tmp=viewWidth;
                viewWidth=viewHeight;
                viewHeight=tmp;
            }
            // The larger ratio scales the image until both of its sides reach the view, as a cover
            // fit does.
            float imScaleRatio=Math.max(viewWidth/(float)imageWidth,viewHeight/(float)imageHeight);
            int imScaleWidth=Math.round(imageWidth*imScaleRatio);
            int imScaleHeight=Math.round(imageHeight*imScaleRatio);

            float imRatioScale=imScaleWidth/(float)viewWidth;
            float imRatioScaleY=imScaleHeight/(float)viewHeight;

            texture = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);
            if (outputScaleType == GPUImage.d.CENTER_CROP) {
                // Fraction trimmed from each edge. For example, a 1000x500 image in a 500x500 view
                // at no rotation gives ratio 1, scaled size 1000x500 and imRatioScale 2. That
                // makes distHorizontal 0.25 and distVertical 0, so u runs from 0.25 to 0.75.
                float distHorizontal = (1f - 1f/imRatioScale) / 2f;
                float distVertical = (1f - 1f/imRatioScaleY) / 2f;
                texture = new float[] {
                        cropCoord(texture[0], distHorizontal), cropCoord(texture[1], distVertical),
                        cropCoord(texture[2], distHorizontal), cropCoord(texture[3], distVertical),
                        cropCoord(texture[4], distHorizontal), cropCoord(texture[5], distVertical),
                        cropCoord(texture[6], distHorizontal), cropCoord(texture[7], distVertical),
                };
            }
        }
        return texture;
    }

    public static float[] a(Rotation rotation, boolean flipHorizontal, boolean flipVertical,
                            int imageWidth, int imageHeight, int viewWidth, int viewHeight, GPUImage.d outputScaleType) {
        return getScaledCoords(rotation, flipHorizontal, flipVertical, imageWidth, imageHeight, viewWidth, viewHeight, outputScaleType);
    }

    /**
     * Maps 0 to the inset and any other value to 1 minus the inset, which relies on the
     * coordinates being exactly 0 or 1 as in the fixed tables.
     */
    private static float cropCoord(float textureCoord, float distValue) {
        return textureCoord == 0.0f ? distValue : 1f - distValue;
    }

    /**
     * Performs the same swap as the horizontal flip in rotateCoords, vertex 0 with 1 and 2 with 3,
     * and always returns a new array.
     */
    public static float[] mirrorCoords(float[] texturePoints) {
        return new float[] {
                texturePoints[2], texturePoints[3],
                texturePoints[0], texturePoints[1],
                texturePoints[6], texturePoints[7],
                texturePoints[4], texturePoints[5],
        };
    }

    public static float[] a(float[] texturePoints) {
        return mirrorCoords(texturePoints);
    }
}
