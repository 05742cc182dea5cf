/*
 * Builds vertex and texture coordinate arrays for sticker rendering: triangle-fan ellipses,
 * flipped or cropped texture rectangles, rectangles from a corner and a size, circle crop boxes
 * scaled for the frame's aspect, and letterbox crops. setCropTextureBuffer ties them to a
 * TextureRenderer, filling its texture coordinate buffer once from the region's crop, with the
 * ellipse for crop style 1 and the flipped rectangle otherwise.
 */
package com.alterel.xcamera.mapping2;

import com.alterel.xcamera.sticker.Regions;
import com.alterel.xcamera.effect.render.TextureRenderer;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;

public class TextureCoords {

    /**
     * One centre plus 121 rim points; 360 / 120 is 3 degrees, so the rim runs from 0 to 360
     * degrees and its last point repeats the first, closing the fan. The step uses integer
     * division, so a count whose step does not divide 360 is truncated and the rim stops short.
     */
    public static int VERTEX_NUM = 122;

    public static float[] circleVertexCoords(float[] dstCoord) {
        float angleStep = 360 / (VERTEX_NUM - 2);

        // Indices 0 and 2 are read as the x of two side corners and 1 and 5 as the y of two
        // vertical corners; the ellipse is inscribed in that box.
        float centerX = (dstCoord[0] + dstCoord[2]) / 2;
        float centerY = (dstCoord[1] + dstCoord[5]) / 2;
        float radiusWidth = Math.abs(dstCoord[2] - dstCoord[0]) / 2;
        float radiusHeight = Math.abs(dstCoord[5] - dstCoord[1]) / 2;

        float[] dst = new float[VERTEX_NUM * 2];
        dst[0] = centerX;
        dst[1] = centerY;

        for (int i = 0; i < VERTEX_NUM - 1; i++) {
            dst[(i + 1) * 2] = (float) (centerX + radiusWidth * Math.cos(i * angleStep * Math.PI / 180));
            dst[(i + 1) * 2 + 1] = (float) (centerY + radiusHeight * Math.sin(i * angleStep * Math.PI / 180));
        }
        return dst;
    }

    public static FloatBuffer circleBuffer (TextureRenderer render) {
        FloatBuffer mCircleVectorVB;

        float angleStep = 360 / (VERTEX_NUM - 2);
        Regions.Region config = render.getConfig();
        // Any crop style other than 1, including the -1 left by a missing config, returns null.
        int cropStyle = -1;
           if (config != null) {
               cropStyle = config.getCropStyle();
           }
           // 1 is the circle crop style
           if (cropStyle != 1) {
               return null;
           }

           float[] configPos = config.getCrop();
           float[] tmp = new float[4 * 2];
           for (int i = 0; i < 4 * 2; i++) {
               // Maps crop corners from the -1..1 range to the 0..1 texture range: -1 becomes 0, 0
               // becomes 0.5 and 1 becomes 1.
               tmp[i] = (configPos[i] + 1) / 2;
           }
        float centerX = (tmp[0] + tmp[2]) / 2;
        float centerY = (tmp[1] + tmp[5]) / 2;
        float radiusWidth = Math.abs(tmp[2] - tmp[0]) / 2;
        float radiusHeight = Math.abs(tmp[1] - tmp[5]) / 2;

        float[] dst = new float[VERTEX_NUM * 2];
        dst[0] = centerX;
        dst[1] = centerY;

        for (int i = 0; i < VERTEX_NUM - 1; i++) {
            dst[(i + 1) * 2] = (float) (centerX + radiusWidth * Math.cos(i * angleStep * Math.PI / 180));
            dst[(i + 1) * 2 + 1] = (float) (centerY + radiusHeight * Math.sin(i * angleStep * Math.PI / 180));
        }
        mCircleVectorVB = GlBufferUtils.toFloatBuffer(dst);
        return mCircleVectorVB;
    }
    
	
	/**
	 * get a flipped texture rect
	 */
	public static FloatBuffer flippedBuffer(float[] fullCoord)
	{
		float[] tmp = new float[8];
		for (int i = 0; i < 8; i++) {
			if (i % 2 == 0) {
				// Shifting the index by 4 swaps the first corner pair with the last, x goes from
				// -1..1 to 0..1 and y is inverted by (1 - y) / 2; the full quad -1,-1, 1,-1, -1,1,
				// 1,1 becomes 0,0, 1,0, 0,1, 1,1.
				tmp[i] = (fullCoord[(i + 4) % 8] + 1) / 2;
			} else {
				tmp[i] = (1 - fullCoord[(i + 4) % 8]) / 2;
			}
		}

		FloatBuffer mTextureVectorVB = GlBufferUtils.toFloatBuffer(tmp);
		
		return mTextureVectorVB;
	}
	
	
	public static boolean setCropTextureBuffer(TextureRenderer render, FloatBuffer buffer)
	{
		boolean isMatch = true;
        
        // Only a renderer without a texture buffer is filled, so one set earlier is kept; false
        // comes back only when the crop array has a length other than 8.
        if (render.getTexCoordBuffer() == null) {
            float[] textureWorldCoord = render.getConfig().getCrop();
             if(textureWorldCoord == null)
            {
                render.setTexCoordBuffer(buffer);
                Logger.info("setCropTextureBuffer, the textureWorldCoord is null,use the src Texture");
            }
            else
            {
                if(textureWorldCoord.length != 8)
                {
                    render.setTexCoordBuffer(buffer);
                    Logger.info("setCropTextureBuffer, the textureWorldCoord.length is not 8,use the src Texture");
                    isMatch = false;
                }
                else if (render.getConfig().getCropStyle() == 1) {
                    // circleBuffer returns null for any style but 1, so this branch depends on the
                    // style check it sits under.
                    render.setTexCoordBuffer(TextureCoords.circleBuffer(render));
                } else {
                    // Same flip and range mapping as flippedBuffer.
                    float[] tmp = new float[8];
                    for (int i = 0; i < 8; i++) {
                        if (i % 2 == 0) {
                            tmp[i] = (textureWorldCoord[(i + 4) % 8] + 1) / 2;
                        } else {
                            tmp[i] = (1 - textureWorldCoord[(i + 4) % 8]) / 2;
                        }
                    }

                    FloatBuffer mTextureVectorVB = GlBufferUtils.toFloatBuffer(tmp);
                    render.setTexCoordBuffer(mTextureVectorVB);
                }
            }

        }

		return isMatch;
	}

    
    public static float[] rectCoords(Regions.Region.Rect2 r)
    {        
        float left = r.getLeftBottom()[0];
        float bottom = r.getLeftBottom()[1];
        float width = r.getSize()[0];
        float height = r.getSize()[1];
        // Corner order is left-bottom, right-bottom, left-top, right-top.
        float[] coords = new float[]{
            left, bottom, 
            left + width, bottom,
            
            left, bottom + height,
            left + width, bottom + height
        };
        
        return coords;
    }
    
    
	/**
	 * convert from circle boundaries to standard resizing texture coords. <br/>
	 * the resizing should keep aspect ratio, and covers the specific area. 
	 * radiusType decides which side the resize based on.
	 */
	public static float[] cropCoords(Regions.Region.Circle circle, int srcW, int srcH) {
		
		float[] center = circle.getCircleCenter();
		float radius = circle.getRadius();
		float verticalRadius = 0;
		// The radius is in units of one side and the other axis is rescaled by the frame size.
		// With srcW 720, srcH 1280 and radius 0.5, type 0 gives a vertical radius of 720 * 0.5 /
		// 1280 = 0.28125; type 2 follows type 0 for portrait frames and type 1 otherwise; an
		// unknown type collapses the box to the centre point.
		switch (circle.getRadiusType()) {
		case 0: // radius by width
			verticalRadius = srcW * radius / srcH;
			break;
		case 1: // radius by height
			verticalRadius = radius;
			radius = srcH * radius / srcW;
			break;
		case 2: // radius by the smaller side
			if (srcH > srcW) {
				verticalRadius = srcW * radius / srcH;
				break;
			}
			verticalRadius = radius;
			radius = srcH * radius / srcW;
			break;
		default:
			radius = 0;
			break;
		}
		
		float left = center[0] - radius;
		float right = center[0] + radius;
		// top takes the smaller y value and bottom the larger.
		float top = center[1] - verticalRadius;
		float bottom = center[1] + verticalRadius;
		
		float[] coords = new float[] { 
				left, top, right, top,		
				left, bottom, right, bottom, };
		
		return coords;
	}
    
    public static float[] letterboxCoords(int srcWidth, int srcHeight,
                                          int targetWidth, int targetHeight)
    {
        float scaledW, scaledH;
        // Compares width over height and keeps the whole of the relatively narrower side. Source
        // 720x1280 with target 1x1: 0.5625 is below 1, so the width is kept, scaledH is 720,
        // ratioH is 0.5625, and y spans 0.21875 to 0.78125 while x spans 0 to 1.
        if (srcWidth * 1.0f / srcHeight < targetWidth * 1.0f / targetHeight) {
        	scaledW = srcWidth;
        	scaledH = targetHeight  * 1.0f / targetWidth * scaledW;
        } else {
        	scaledH = srcHeight;
        	scaledW = targetWidth * 1.0f / targetHeight * scaledH;
        }
        
        float ratioW = scaledW * 1.0f / srcWidth;
        float ratioH = scaledH * 1.0f / srcHeight;
        float[] coords = new float[] { 
        		(1 - ratioW) / 2, (1 - ratioH) / 2, 
        		(1 + ratioW) / 2, (1 - ratioH) / 2, 
        		(1 - ratioW) / 2, (1 + ratioH) / 2, 
        		(1 + ratioW) / 2, (1 + ratioH) / 2,         		
        		};
        
        return coords;
    }
}
