/*
 * Turns one vertex of a type-3 element into a quad placed on the width by height area that setup
 * stored. buildPoint branches first on the element type and then on its orientation letter. It
 * copies that vertex's eight location values, scales each through MappingUtils.doubleWidth, and
 * places them relative to the centre or an edge of the area. The result is passed to FaceWarp.warp
 * and stored as the pair's texture coordinates, while the fixed unit square goes in as vertex
 * coordinates.
 */
package com.alterel.xcamera.grid.position;

import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.util2.DensityUtil2;

public class OrientedPositionCalculator extends AbstractPositionCalculator {

    @Override
    public boolean supports(int type) {
        return 3 == type;
    }

    /**
     * The argument is used as an index into element.getVertices(), not as a type, so an
     * out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public CoordPair createVertices(int type) {
        return buildPoint(type);
    }

    /**
     * Only "l", "r", "t" and "b" give coordinates. Any other letter returns null, which makes
     * buildPoint throw, and a null orientation throws in the string switch.
     */
    private float[] computeForOrientation(int index) {
        float[] texcoords = null;
        switch (element.getOrientation()) {
            case "l":
                texcoords = computeLeft(index);
                break;
            case "r":
                texcoords = computeRight(index);
                break;
            case "t":
                texcoords = computeTop(index);
                break;
            case "b":
                texcoords = computeBottom(index);
                break;
        }
        return texcoords;
    }

    private float[] computeBottom(int index) {
        Element.Vertex halfVer = element.getVertices()[index];
        // The location is copied so the element's own array is left unchanged. The code below
        // reads indices 0 to 7, so it needs at least four x,y pairs, with x at even indices and y
        // at odd ones.
        float[] texcoords = new float[halfVer.getLocation().length];
        System.arraycopy(halfVer.getLocation(), 0, texcoords, 0, texcoords.length);

        for (int i = 0; i < texcoords.length; i++) {
            texcoords[i] = MappingUtils.doubleWidth(texcoords[i]);
        }
        // The x values of points 0 and 2 are mirrored to the left of the horizontal centre, and
        // those of points 1 and 3 are offset to the right. With width 720 the centre is 360, so a
        // scaled x of 100 becomes 260 for point 0 and 460 for point 1.
        float horizonCenterL = width * 0.5f;
        texcoords[0] = horizonCenterL - texcoords[0];
        texcoords[4] = horizonCenterL - texcoords[4];
        texcoords[2] = texcoords[2] + horizonCenterL;
        texcoords[6] = texcoords[6] + horizonCenterL;


        // lift the element for aspect ratios other than 1:1 and 3:4
        float marginHeight = 0;
        // A lift is applied only when the element asks for it, height is positive, and
        // width/height is exactly neither 1 nor 0.75. For 720 by 1280 the ratio is 0.5625, so it
        // qualifies.
        if (element.isIncrease() && height > 0) {
            float ratio = width * 1.0f / height;
            if (1.0f != ratio
                    && 0.75f != ratio) {
                float margin;
                // The lift is 120 dip when orientation is zero or negative; otherwise it is scaled
                // by width / orientation. For example, width 720 with orientation 1080 gives 80
                // dip, which DensityUtil2 converts to pixels.
                if (this.orientation <= 0) {
                    margin = 120;
                } else {
                    margin = (width * 1.0f / this.orientation) * 120;
                }
                marginHeight = DensityUtil2.dipToPx(margin);
            }
        }
        // The y values are flipped to count from the bottom edge and then raised by the lift:
        // height 1280, y 100 and no lift give 1180.
        texcoords[1] = height - texcoords[1] - marginHeight;
        texcoords[3] = height - texcoords[3] - marginHeight;
        texcoords[5] = height - texcoords[5] - marginHeight;
        texcoords[7] = height - texcoords[7] - marginHeight;

        return texcoords;
    }

    private float[] computeTop(int index) {
        Element.Vertex halfVer = element.getVertices()[index];
        float[] texcoords = new float[halfVer.getLocation().length];
        System.arraycopy(halfVer.getLocation(), 0, texcoords, 0, texcoords.length);

        for (int i = 0; i < texcoords.length; i++) {
            texcoords[i] = MappingUtils.doubleWidth(texcoords[i]);
        }
        // Horizontal placement matches computeBottom, but the y values stay measured from the top
        // edge and no lift is applied.
        float horizonCenterL = width * 0.5f;
        texcoords[0] = horizonCenterL - texcoords[0];
        texcoords[4] = horizonCenterL - texcoords[4];
        texcoords[2] = texcoords[2] + horizonCenterL;
        texcoords[6] = texcoords[6] + horizonCenterL;

        return texcoords;
    }

    private float[] computeLeft(int index) {
        Element.Vertex halfVer = element.getVertices()[index];
        float[] texcoords = new float[halfVer.getLocation().length];
        System.arraycopy(halfVer.getLocation(), 0, texcoords, 0, texcoords.length);
        for (int i = 0; i < texcoords.length; i++) {
            texcoords[i] = MappingUtils.doubleWidth(texcoords[i]);
        }
        // The y values of points 0 and 1 move below the vertical centre and those of points 2 and
        // 3 above it, while x stays measured from the left edge.
        float verticalCenterL = height * 0.5f;
        texcoords[7] = verticalCenterL - texcoords[7];
        texcoords[5] = verticalCenterL - texcoords[5];
        texcoords[3] = texcoords[3] + verticalCenterL;
        texcoords[1] = texcoords[1] + verticalCenterL;

        return texcoords;
    }


    private float[] computeRight(int index) {
        Element.Vertex halfVer = element.getVertices()[index];
        float[] texcoords = new float[halfVer.getLocation().length];
        System.arraycopy(halfVer.getLocation(), 0, texcoords, 0, texcoords.length);
        for (int i = 0; i < texcoords.length; i++) {
            texcoords[i] = MappingUtils.doubleWidth(texcoords[i]);
        }
        // Vertical placement matches computeLeft. The x values are then mirrored across the width
        // so they count from the right edge: width 720 and x 50 give 670.
        float verticalCenterL = height * 0.5f;
        texcoords[7] = verticalCenterL - texcoords[7];
        texcoords[5] = verticalCenterL - texcoords[5];
        texcoords[3] = texcoords[3] + verticalCenterL;
        texcoords[1] = texcoords[1] + verticalCenterL;

        texcoords[0] = width - texcoords[0];
        texcoords[2] = width - texcoords[2];
        texcoords[4] = width - texcoords[4];
        texcoords[6] = width - texcoords[6];

        return texcoords;
    }

    /**
     * Only element type 3 is handled; any other type yields null.
     */
    private float[] computeByType(int index) {
        float[] texcoords = null;
        switch (element.getType()) {
            case 3:
                texcoords = computeForOrientation(index);
                break;
        }
        return texcoords;
    }

    private CoordPair buildPoint(int index) {
        CoordPair pair = new CoordPair();
        float[] texCoordinates = computeByType(index);

        // A null result becomes a NullPointerException, which PositionCalculatorFactory.obtain
        // catches and reports as a null CoordPair.
        if (texCoordinates == null) {
            throw new NullPointerException();
        }
        // The array is handed to FaceWarp.warp together with the area size before it is stored;
        // the call's return value is not used.
        FaceWarp.warp(texCoordinates, (float) width, (float) height);

        pair.setTexCoords(texCoordinates);
        // The computed positions go into the texture coordinates, and the constant unit square
        // goes into the vertex coordinates.
        pair.setVertexCoords(DEFAULT_TEXCOORDS);
        return pair;
    }

}
