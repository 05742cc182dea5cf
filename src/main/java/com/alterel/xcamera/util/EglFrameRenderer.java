/*
 * Feeds rendered frames into a surface-based encoder on a separate recording thread. On the
 * producer GL thread, drawFrame renders the incoming texture through a transform filter into an
 * offscreen framebuffer and raises a frame flag. The recording thread started by startRecording
 * waits until setEglContext supplies a context to share, then copies the latest offscreen texture
 * onto the encoder's input surface and drains the encoder. setEglContext is accepted only once
 * after each prepare or releaseEncoder, and releaseGl waits for the recording thread to finish
 * before deleting the filter and framebuffer.
 */
package com.alterel.xcamera.util;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.view.Surface;

import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

class EglFrameRenderer implements FrameSink {

    public interface FrameListener {
        public void onFrameReady();
    }

    private final FrameListener mListener;
    private SurfaceEncoder mEncoder = null;

    /** 宽. */
    private int mWidth = 0;

    /** 高. */
    private int mHeight = 0;

    /** 共享EGL上下文. */
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;

    /** 显示画面用的纹理ID. */
    private int mTextureId = -1;

    /**
     * Guards mTextureId and the offscreen texture contents, so the recording thread never draws
     * while drawFrame is rendering into that texture.
     */
    private Object mFrameLock = new Object();

    /** 顶点坐标缓冲. */
    private FloatBuffer mVertexBuffer;

    /** 纹理坐标缓冲. */
    private FloatBuffer mTexCoordBuffer;

    private RecordThread mRecordThread = null;

    /** 关闭状态. */
    private final AtomicBoolean mStopRequested = new AtomicBoolean(true);

    /** EGL上下文就绪的信号. */
    private final ConditionVariable mEncoderReady = new ConditionVariable();

    /** 是否有新画面需要处理. */
    private final AtomicBoolean mFrameAvailable = new AtomicBoolean(false);

    /** drain()执行完毕的信号. */
    private final ConditionVariable mDrainDone = new ConditionVariable();

    private final AtomicBoolean mReleaseRequested = new AtomicBoolean(false);

    private jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter mFilter;
    private OffscreenFramebuffer mOffscreen;

    public EglFrameRenderer(FrameListener listener) {
        mListener = listener;

        // Vertex coordinates
        mVertexBuffer = GlBufferUtils.createQuadBuffer();

        // Texture coordinates (rotation, flipH, flipV)
        float[] textureCoords = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        // A direct buffer in native byte order, 4 bytes per float, as GL needs for client-side
        // vertex data.
        mTexCoordBuffer = ByteBuffer
                .allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTexCoordBuffer.put(textureCoords).position(0);
    }

    public void prepare(RecordSource source, int width, int height) throws EncoderException {
        mWidth = width;
        mHeight = height;

        // 创建编码器，此时没有有效的EGL上下文
        mEglContext = EGL14.EGL_NO_CONTEXT;
        try {
            mEncoder = new SurfaceEncoder(source);
            mEncoder.configure(width, height);
        } catch (EncoderException e) {
            // A partly built encoder is released before rethrowing, so a failed prepare leaves no
            // encoder behind.
            releaseEncoder();
            throw e;
        }
    }

    public void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }

    public void startRecording() {
        if (mRecordThread != null) {
            throw new IllegalStateException("mRecorderThread = " + mRecordThread);
        }

        mReleaseRequested.set(false);
        mStopRequested.set(false);
        // Closing both condition variables makes the new thread wait for a fresh context and makes
        // releaseGl wait for this run to end.
        mEncoderReady.close();
        mFrameAvailable.set(false);
        mDrainDone.close();

        mRecordThread = new RecordThread();
        mRecordThread.start();
    }

    public void stopRecording() {
        if (mRecordThread != null) {
            mStopRequested.set(true);
            // Opening mEncoderReady wakes a thread still blocked in setupSurface, which then sees
            // the stop flag and returns.
            mEncoderReady.open();

            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
            }

            mRecordThread = null;
        }
    }

    @Override
    public void setEglContext(EGLContext context) {
        if (mEglContext != EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("mEGLContext != EGL14.EGL_NO_CONTEXT");
        }

        mEglContext = context;
        mEncoderReady.open();
    }

    @Override
    public void drawFrame(int textureId, FloatBuffer vertex, FloatBuffer texCoords, MvpTransform transform) {

        // Created on the first frame, on the thread that calls drawFrame, at the size given to
        // prepare.
        if (mFilter == null) {
            mFilter = new jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter();
            mFilter.P();
            mFilter.a(mWidth, mHeight);

            mOffscreen = new OffscreenFramebuffer();
            mOffscreen.setSize(mWidth, mHeight);
        }

        synchronized (mFrameLock) {
            mOffscreen.clear();
            mFilter.a(textureId, vertex, texCoords, transform);
            mTextureId = mOffscreen.getTexture();
            // glFinish completes the offscreen rendering before the flag is raised, so the
            // recording thread's shared context reads a finished image.
            GLES20.glFinish();
        }

        // This is a flag, not a queue: if several frames are drawn before the recording thread
        // consumes it, only the latest texture contents are encoded.
        mFrameAvailable.set(true);
    }

    @Override
    public void releaseGl() {
        mReleaseRequested.set(true);
        // mDrainDone is opened only when the recording thread ends, so this blocks until the loop
        // has stopped reading the offscreen texture before it is deleted.
        mDrainDone.block();

        if (mFilter != null) {
            mFilter.Q();
            mFilter = null;
        }
        if (mOffscreen != null) {
            mOffscreen.release();
            mOffscreen = null;
        }

        mTextureId = -1;
    }

    // ===================== 在录制线程中调用 =====================

    private class RecordThread extends Thread {
        private EglWindowSurface mEglWindow = null;
        private TextureDrawer mDrawer = null;

        @Override
        public void run() {
            try {
                loopFrames();
            } catch (EncoderException e) {
                EncoderException.handle(e);
            } finally {
                // This covers the exception path; releaseResources sets to null whatever it frees,
                // so repeating it after a normal exit does nothing.
                releaseResources();
                mDrainDone.open();
            }
        }

        private void loopFrames() throws EncoderException {
            setupSurface(mEncoder.getInputSurface());

            boolean eisSet = false;
            while (!mStopRequested.get()) {
                boolean frameAvailable = drawPendingFrame();
                // A release request ends the loop only when no frame is pending, so the last drawn
                // frame still reaches the encoder.
                if (!frameAvailable && mReleaseRequested.get()) {
                    break;
                }

                // The listener fires once per run, on this thread, the first time drain returns a
                // positive value; otherwise the loop sleeps 1 ms instead of spinning.
                if (mEncoder.drain(false) > 0) {
                    if (!eisSet) {
                        mListener.onFrameReady();
                        eisSet = true;
                    }
                } else {
                    SystemClock.sleep(1);
                }
            }

            if (eisSet) {
                // The final drain with true runs only if an earlier drain returned a positive
                // value.
                mEncoder.drain(true);
            }

            releaseResources();

            mDrainDone.open();
        }

        private void setupSurface(Surface inputSurface) {
            // 等待EGL上下文初始化完毕
            mEncoderReady.block();
            // If stopRecording woke this wait, no surface is created, and the loop in loopFrames
            // does not run either because it checks the same flag.
            if (mStopRequested.get()) {
                return;
            }

            mEglWindow = new EglWindowSurface();
            mEglWindow.init(mEglContext, inputSurface);
            mEglWindow.makeCurrent();

            mDrawer = new TextureDrawer();
        }

        private void releaseResources() {
            if (mDrawer != null) {
                mDrawer.release();
                mDrawer = null;
            }
            if (mEglWindow != null) {
                mEglWindow.release();
                mEglWindow = null;
            }
        }

        public boolean drawPendingFrame() {
            // compareAndSet consumes the flag atomically, so each raised flag leads to at most one
            // draw.
            if (!mFrameAvailable.compareAndSet(true, false)) {
                return false;
            }

            mEglWindow.makeCurrent();

            GLES20.glClearColor(1f, 1f, 1f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            synchronized (mFrameLock) {
                mDrawer.draw(mTextureId, mVertexBuffer, mTexCoordBuffer);
            }

            mEglWindow.swapBuffers();
            return true;
        }
    }

    // ===================== 在录制线程中调用 =====================
}
