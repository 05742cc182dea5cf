/*
 * Drives a face-mapping shader. updateConfig reads the face trigger from a sticker, loads its
 * fragment shader source, and builds a MappingShaderDrawer configured with the trigger's
 * parameter, point indices and mode. The new drawer is set up and appended to the filter list
 * inside a runOnDraw task, and the previous drawer is queued for removal. Face landmarks and alpha
 * are forwarded to the current drawer as they arrive, and drawMapping draws it only when it has
 * points and the caller passes enabled point groups.
 */
package com.alterel.xcamera.effect.mapping.trigger;

import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.sticker.FaceInfo;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * @function : 控制面部Shader类
 */
public class MappingFaceDrawer extends BaseDrawer {
    /**
     * Drawer currently in use; becomes null when the last config's shader failed to load.
     */
    private MappingShaderDrawer shaderDrawer;

    public MappingFaceDrawer(EffectPipeline renderer, GPUImageFilter drawer) {
        super(renderer, drawer);
    }

    /**
     * Names beginning with "shaders/" in any case are passed to AssetUtil.b with the app context;
     * other names go to AssetUtil.a as the config directory joined with the name, e.g. "/s/pack"
     * and "mouth.glsl" give "/s/pack/mouth.glsl".
     */
    private String resolveShaderPath(String path, String name) {
        if (!TextUtils.isEmpty(name) && name.toLowerCase().startsWith("shaders/")) {
            return jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, name);
        } else {
            return jp.co.cyberagent.android.gpuimage.util.AssetUtil.a(path + File.separator + name);
        }
    }

    @Override
    public boolean updateConfig(Sticker config, FrameManager textureSource, String configPath) {
        if (config == null) {
            Log.d("MappingFaceDrawer", "config cannot be null.");
            return false;
        }
        if (config.getTrigger() == null || config.getTrigger().getFace() == null) {
            return false;
        }
        FaceInfo faceInfo = config.getTrigger().getFace();
        // A rejected trigger leaves filterConfig and the current shader untouched.
        if ((!faceInfo.isValid())) {
            Log.d("MappingFaceDrawer", "Trigger MappingFace is invalid.");
            return false;
        }
        this.filterConfig = config;
        this.textureSource = textureSource;
        this.configPath = configPath;

        if (this.textureSource != null) {
            textureSource.setPosition(z, A);
            this.textureSource.releaseResources();
        }

        MappingShaderDrawer shaderDrawer = createTriggerShader(faceInfo);
        // A null drawer from a load failure is ignored by addShaderDrawer, but the old one is
        // still queued for removal and the field turns null, so nothing is drawn until a later
        // config loads.
        addShaderDrawer(shaderDrawer);
        removeFilterOnGlThread(this.shaderDrawer);
        this.shaderDrawer = shaderDrawer;
        return true;
    }

    private MappingShaderDrawer createTriggerShader(FaceInfo faceInfo) {
        MappingShaderDrawer shaderDrawer;
        String fragmentShader = resolveShaderPath(configPath, faceInfo.getName());
        if (TextUtils.isEmpty(fragmentShader)) {
            Log.d("MappingFaceDrawer", "load Trigger shader failed.");
            shaderDrawer = null;
        } else {
            shaderDrawer = new MappingShaderDrawer(fragmentShader);
            // configure allocates the location arrays that MappingShaderDrawer.b_ fills, so it
            // must come before the runOnDraw setup in addShaderDrawer.
            shaderDrawer.configure(faceInfo.getParam(), faceInfo.getPoints(), faceInfo.getAdditionPoint());
        }
        return shaderDrawer;
    }

    protected void addShaderDrawer(final MappingShaderDrawer shaderDrawer) {
        if (shaderDrawer != null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // The contains check keeps a re-run task from setting up or adding the same
                    // drawer twice.
                    if (!filters.contains(shaderDrawer)) {
                        shaderDrawer.P();
                        shaderDrawer.a(z, A);
                        shaderDrawer.a(J, K, L);
                        // Faces seen before the drawer existed are applied now, so hasPoints can
                        // be true on its first draw.
                        if (faceLandmarks != null) {
                            shaderDrawer.updatePoints(faceCount, faceLandmarks);
                        }
                        filters.add(shaderDrawer);
                    }
                }
            });
        }
    }

    @Override
    public void setFaceData(int faceCount, FaceLandmarks[] faces) {
        super.setFaceData(faceCount, faces);
        if (shaderDrawer != null) {
            // Fewer than two faces clears the drawer's points, after which drawMapping skips it.
            shaderDrawer.updatePoints(faceCount, faces);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (shaderDrawer != null) {
            shaderDrawer.setParameter(alpha);
        }
    }

    public void drawMapping(long presentationTimeMs, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform, ArrayList<Integer> enabledPoints) {
        super.drawFrame(presentationTimeMs, textureId, vertexBuffer, textureBuffer, transform);
        // enabledPoints picks which face groups (0, 1) get real points; the base frame above is
        // drawn regardless.
        if (isInitialized() && shaderDrawer != null && shaderDrawer.hasPoints() && enabledPoints != null) {
            shaderDrawer.setEnabledPoints(enabledPoints);
            shaderDrawer.a(textureId, vertexBuffer, textureBuffer, transform);
        }
    }
}
