/*
 * Builds a GPU filter group for the face-lift effect, with two possible paths chosen by
 * useFaceLift. In the path the constructor builds when the flag is false, drawing sends the camera
 * texture through BilateralFilter to get an intermediate texture. SkinSmoothFilter then draws
 * using both the original and that intermediate, and setIntensity becomes its opacity. In the
 * other path, all drawing and intensity go to a FaceLiftPipeline. An OffscreenFramebuffer is sized
 * on output changes and released on destroy, but it is never added as a sub-filter.
 */
package com.cmcm.xcamera.faceswap.lift;

import android.util.Log;

import com.alterel.xcamera.filter.BilateralFilter;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.filter.SkinSmoothFilter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FaceLiftFilter extends FilterGroup {

    /**
     * The constructor, a() and setIntensity must all branch on the same value, because each branch
     * creates only its own fields and leaves the others null.
     */
    private boolean useFaceLift = false;

    private SkinSmoothFilter warpFilter;
    private OffscreenFramebuffer outputFilter;
    private FaceLiftPipeline faceLiftPipeline; // face lift 1
    private BilateralFilter lowLevelFilter;

    public FaceLiftFilter() {
        if (useFaceLift) {
            faceLiftPipeline = new FaceLiftPipeline();
            addSubFilter(faceLiftPipeline);

            Log.d("ccx", "face lift 1");
        } else {
            lowLevelFilter = new BilateralFilter();
            addSubFilter(lowLevelFilter);

            warpFilter = new SkinSmoothFilter();
            addSubFilter(warpFilter);

            // Only this branch creates outputFilter, which is why the size and release calls below
            // check it for null.
            outputFilter = new OffscreenFramebuffer();

            Log.d("ccx", "face lift 2");
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        if (outputFilter != null)
            outputFilter.setSize(width, height);
    }

    @Override
    public void a(int cameraTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // Runs the tasks queued for the GL thread before this frame's passes, so queued changes
        // apply first.
        runPendingOnDrawTasks();

        if (useFaceLift) {
            faceLiftPipeline.a(cameraTexture, vertexBuffer, textureBuffer, transform);
        } else {
            // The intermediate texture from the bilateral passes is drawn together with the
            // untouched camera texture in the next step.
            int tempTexture = lowLevelFilter.renderPasses(cameraTexture, vertexBuffer, textureBuffer, transform);
            warpFilter.drawTexture(cameraTexture, tempTexture, vertexBuffer, textureBuffer, transform);
        }
    }



    public void setIntensity(float intensity) {
        if (useFaceLift) {
            faceLiftPipeline.setIntensity(intensity);
        } else {
            warpFilter.setOpacity(intensity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (outputFilter != null)
            outputFilter.release();
    }
}
