package com.alterel.xcamera.filter.drawer;

import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.filter.group.PointArrayFilter;
import com.alterel.xcamera.sticker.FaceInfo;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.ConfigUtils;

import java.io.File;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Draws the input, then a PointArrayFilter pass fed with mapped points from two faces.
 */
public class MappingFaceDrawer extends BaseDrawer {

    private PointArrayFilter mappingFilter;
    private float[] leftCoords;
    private float[] rightCoords;
    // Used for 2 faces detection.
    private int orientation;

    // Mapping settings.
    private int[] mappingIndices = FaceRegion.MAPPING_PIXIE.getIndices(); // Default is pixie.
    private int mappingMode = 0;

    public MappingFaceDrawer(EffectPipeline context, GPUImageFilter filter) {
        super(context, filter);
        orientation = 0;
    }

    /**
     * Loads a shader by its path, which can be an external or internal path.
     *
     * @param configRoot the root of config files
     * @param shaderPath the relative path of shader file
     * @return the shader
     */
    private String resolveShaderPath(String configRoot, String shaderPath) {
        // Paths under "shaders/", in any case, load through the second loader with shaderPath
        // alone. All others, including an empty path, are joined to configRoot.
        if (TextUtils.isEmpty(shaderPath) || !shaderPath.toLowerCase().startsWith("shaders/")) {
            // External path.
            return jp.co.cyberagent.android.gpuimage.util.AssetUtil.a(configRoot + File.separator + shaderPath);
        } else {
            // Internal path.
            return jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, shaderPath);
        }
    }

    @Override
    public boolean updateConfig(Sticker sticker, FrameManager source, String settingsPath) {
        boolean ret = false;

        // Returns false and keeps the previous config and filter when the sticker is null, has no
        // face config, or has an invalid face config.
        if (null == sticker) {
            Log.d("MappingFaceDrawer", "config cannot be null.");
        } else if (null == sticker.getFace()) {
            // Missing face config.
        } else {
            if (!sticker.getFace().isValid()) {
                Log.d("MappingFaceDrawer", "MappingFace is invalid.");
            } else {
                this.filterConfig = sticker;
                this.textureSource = source;
                this.configPath = settingsPath;
                // A null result still removes the previous filter and leaves mappingFilter null,
                // so drawFrame draws only the base pass.
                PointArrayFilter mappingFilter = createMappingFilter(sticker, source, settingsPath);
                addMappingFilter(mappingFilter);
                removeFilterOnGlThread(this.mappingFilter);
                this.mappingFilter = mappingFilter;
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Adds the filter on the GL thread and passes it the current coordinates.
     */
    protected void addMappingFilter(final PointArrayFilter filter) {
        if (null != filter) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.a(J, K, L);
                        filter.setValues(leftCoords, rightCoords);
                        filters.add(filter);
                    }
                }
            });
        }
    }

    private PointArrayFilter createMappingFilter(Sticker sticker, FrameManager source, String settingsPath) {
        PointArrayFilter mappingFilter;
        // Reads the configPath field rather than settingsPath; updateConfig assigns the field
        // first, so both are equal.
        String vertexShader = resolveShaderPath(configPath, sticker.getFace().getName());
        if (TextUtils.isEmpty(vertexShader)) {
            Log.d("MappingFaceDrawer", "load shader failed.");
            mappingFilter = null;
        } else {
            mappingFilter = new PointArrayFilter(vertexShader);
            FaceInfo faceInfo = sticker.getFace();
            // Indices and mode change here, so coordinates computed after this use the new
            // selection.
            mappingIndices = faceInfo.getPoints();
            mappingMode = faceInfo.getAdditionPoint();
            mappingFilter.setPointCount(faceInfo.getParam());

            // Update other settings.
            mappingFilter.setAlpha(ConfigUtils.getDisplayConfig(sticker).alpha);
        }
        return mappingFilter;
    }

    @Override
    public void setFaceData(int count, FaceLandmarks[] landmarks) {
        super.setFaceData(count, landmarks);

        // Update current coords.
        if (null == landmarks || landmarks.length < 2) {
            leftCoords = null;
            rightCoords = null;
        } else {
            computeCoords(landmarks);
        }

        // Try updating value immediately, or it may get updated when filter added.
        if (null != mappingFilter) {
            mappingFilter.setValues(leftCoords, rightCoords);
        }
    }

    /**
     * Sets the orientation of the two faces.
     *
     * @param orientation  the face orientation; an even value takes the first face as left,
     *                     an odd value takes the second one.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Computes mapping point coordinates of the two faces.
     *
     * @param landmarks the facial points, holding at least two faces
     */
    public void computeCoords(FaceLandmarks[] landmarks) {
        // Any odd value, including a negative one (-1 % 2 is -1), takes the second face as left.
        if (orientation % 2 == 0) {
            leftCoords = mapFacePoints(landmarks[0]);
            rightCoords = mapFacePoints(landmarks[1]);
        } else {
            leftCoords = mapFacePoints(landmarks[1]);
            rightCoords = mapFacePoints(landmarks[0]);
        }
    }

    /**
     * Maps the face points selected by {@link #mappingIndices} using the current mapping mode.
     *
     * @param landmark the facial points of one face
     */
    private float[] mapFacePoints(FaceLandmarks landmark) {
        float[] points = null;
        if (null != landmark && null != mappingIndices) {
            // Modes 0 and 1 differ only in the last argument; any other mode yields null points.
            switch (mappingMode) {
                case 0:
                    points = landmark.getTransformedPoints(mappingIndices, J, z, A, true);
                    break;
                case 1:
                    points = landmark.getTransformedPoints(mappingIndices, J, z, A, false);
                    break;
                default:
                    break;
            }
        }
        return points;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (null != mappingFilter) {
            mappingFilter.setAlpha(alpha);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        leftCoords = null;
        rightCoords = null;
    }

    @Override
    public void drawFrame(long timeUs, int textureId,
                          FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mat) {
        super.drawFrame(timeUs, textureId, vertexBuffer, textureBuffer, mat);

        if (!S()) {
            return;
        }

        // The second pass runs only when hasValues() reports coordinates.
        if (null != mappingFilter && mappingFilter.hasValues()) {
            mappingFilter.a(textureId, vertexBuffer, textureBuffer, mat);
        }
    }
}
