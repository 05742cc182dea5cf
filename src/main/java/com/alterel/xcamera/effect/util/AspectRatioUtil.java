/*
 * Enlarges one side of a size so its width-to-height ratio snaps to the nearest of 9:16, 3:4 or
 * 1:1, and returns [width, height]. A zero height or an exact match is returned unchanged.
 */
package com.alterel.xcamera.effect.util;

import com.alterel.xcamera.util2.Logger;

public class AspectRatioUtil {
    public static int[] fitAspectRatio(int newWidth, int newHeight){

        Logger.info("onOutputSizeChanged: width=" + newWidth + "/height=" + newHeight);

        do{
            if(0 == newHeight){
                break;
            }

            float currentRatio = (float) newWidth * 1.0f / (float) newHeight;
            if(1.0f == currentRatio || 0.75f == currentRatio || 0.5625f == currentRatio){
                break;
            }

            // The thresholds 0.65625 and 0.875 are midpoints between the targets. Examples:
            // 1080x1800 (ratio 0.6) becomes 1080x1920, and 700x1000 (ratio 0.7) becomes 750x1000.
            // Every ratio above 1 ends square.
            if(currentRatio < 0.65625f){
                if(currentRatio > 0.5625f){
                    newHeight = newWidth * 16 / 9;
                }else{
                    newWidth = newHeight * 9 / 16;
                }
            }else if(currentRatio < 0.875f){
                if(currentRatio > 0.75f){
                    newHeight = newWidth * 4 / 3;
                }else{
                    newWidth = newHeight * 3 / 4;
                }
            }else{
                if(currentRatio > 1.0f){
                    newHeight = newWidth;
                }else{
                    newWidth = newHeight;
                }
            }
        }while(false);

        return new int[]{newWidth, newHeight};
    }
}
