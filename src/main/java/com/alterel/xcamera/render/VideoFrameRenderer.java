package com.alterel.xcamera.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Renders a MediaPlayer's video through a pipeline (a CameraRenderer in VIDEO mode): the player
 * decodes into an external texture made when the surface is created, and each drawn frame takes
 * the newest decoded picture.
 */
public class VideoFrameRenderer extends jp.co.cyberagent.android.gpuimage.GPUImageRenderer {
    private final CameraRenderer pipeline;
    private final FloatBuffer cubeBuffer = GlBufferUtils.createQuadBuffer();
    private final FloatBuffer textureBuffer = GlBufferUtils.toFloatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private final jp.co.cyberagent.android.gpuimage.b.MvpTransform transform = new jp.co.cyberagent.android.gpuimage.b.MvpTransform();
    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private int videoWidth;
    private int videoHeight;

    public VideoFrameRenderer(CameraRenderer pipeline) {
        super(pipeline);
        this.pipeline = pipeline;
    }

    public void setOutputWidth(int width) {
        setRefWidth(width);
    }

    /** The size of the decoded video. */
    public void setOutputSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        frameListener = listener;
    }

    /**
     * Points the player at the texture and prepares it; playback is left to its prepared listener.
     * Must follow the surface's creation.
     */
    public void setMediaPlayer(MediaPlayer player) {
        Surface surface = new Surface(surfaceTexture);
        player.setSurface(surface);
        surface.release();
        player.prepareAsync();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        release();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    /** Releases the texture the player decodes into; the player must be released first. */
    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        frameAvailable.set(true);
        if (frameListener != null) {
            frameListener.onFrameAvailable(texture);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (frameAvailable.compareAndSet(true, false)) {
            surfaceTexture.updateTexImage();
        }
        GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        pipeline.a(textureId, cubeBuffer, textureBuffer, transform);
    }
}
