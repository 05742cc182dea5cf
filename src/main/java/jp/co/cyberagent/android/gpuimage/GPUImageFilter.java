/*
 * A base filter draws one texture onto a four-vertex triangle strip with a program built from its
 * two shader sources. P() builds the program and runs the initialized hook, and Q() deletes it.
 * Each onDraw binds the program and drains the tasks queued with a(Runnable). Then, only if
 * initialized, it sets the attributes, binds the texture and draws between the e() and e_() hooks.
 * Uniform setters queue their GL calls, so they may be called from any thread and take effect at
 * the next draw with this program bound.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Base GL filter: draws a texture on a quad with a pass-through program. Each hook has a short
 * name (b_, a, b, e, e_, a(...)) that calls its readable name (onInit, onInitialized, onDestroy,
 * onDrawArraysPre, onPostDrawArrays, onOutputSizeChanged, onRotationChanged, onDraw), which does
 * the work, so a subclass may override either one. The short and readable fields hold the same
 * values; the base keeps both in step.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Tasks queued from any thread and run on the GL thread at the start of each draw; the list
     * itself is the lock.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
    // vertex and fragment shader source
    protected String t_2;
    protected String u;
    // program, position attribute, inputImageTexture uniform, texture coordinate attribute
    protected int v;
    protected int w;
    protected int x_2;
    protected int y;
    // output size
    protected int z;
    protected int A;
    /**
     * Initialized flag: set by onInit and again by P(), cleared by Q(); onDraw draws nothing while
     * it is false. mIsInitialized mirrors it.
     */
    protected boolean B;
    // uMvpMatrix uniform
    protected int C;
    // display size
    protected int D;
    protected int E;
    // clear colour
    protected float F;
    protected float G;
    protected float H;
    /**
     * Render mode, rotation and flip flags are only stored by the base; its drawing does not read
     * them.
     */
    protected RenderMode I = RenderMode.DEFAULT;
    protected Rotation J = Rotation.NORMAL;
    protected boolean K;
    protected boolean L;

    /**
     * Readable mirrors of v, w, x_2, y, C and B, copied whenever those are set, so subclasses may
     * read either set.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mvpMatrixLocation;
    protected boolean mIsInitialized;
    /**
     * Two readable pairs that mirror the output size z and A, all written together in
     * onOutputSizeChanged.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected int outputWidth;
    protected int outputHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        t_2 = vertexShader;
        u = fragmentShader;
    }

    /**
     * Builds the program (b_), marks the filter initialized, then calls a(). Calling it again
     * builds a new program.
     */
    public final void P() {
        // b_ runs before a() so that the initialized hook sees the new program, as
        // GPUImageLookupFilter does when it reads a uniform location from X().
        b_();
        B = true;
        mIsInitialized = true;
        a();
    }

    public final void init() {
        P();
    }

    public void b_() {
        onInit();
    }

    public void onInit() {
        v = OpenGlUtils.a(t_2, u);
        w = GLES20.glGetAttribLocation(v, "position");
        x_2 = GLES20.glGetUniformLocation(v, "inputImageTexture");
        y = GLES20.glGetAttribLocation(v, "inputTextureCoordinate");
        // The pass-through shaders declare no uMvpMatrix, so for them GL returns -1 here, and GL
        // ignores uniform calls on -1.
        C = GLES20.glGetUniformLocation(v, "uMvpMatrix");
        mGLProgId = v;
        mGLAttribPosition = w;
        mGLUniformTexture = x_2;
        mGLAttribTextureCoordinate = y;
        mvpMatrixLocation = C;
        B = true;
        mIsInitialized = true;
    }

    public void a() {
        onInitialized();
    }

    public void onInitialized() {
    }

    /**
     * Marks the filter uninitialized, deletes the program, then calls b().
     */
    public final void Q() {
        B = false;
        mIsInitialized = false;
        // v keeps the deleted program's id until P() replaces it with a new one.
        GLES20.glDeleteProgram(v);
        b();
    }

    public final void destroy() {
        Q();
    }

    public void b() {
        onDestroy();
    }

    public void onDestroy() {
    }

    public void a(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    public void onOutputSizeChanged(int width, int height) {
        z = width;
        A = height;
        mOutputWidth = width;
        mOutputHeight = height;
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Sets only the display size; unlike a(int, int) it has no readable-named hook to override.
     */
    public void b(int width, int height) {
        D = width;
        E = height;
    }

    /**
     * Size and format of the camera preview frames; the base keeps nothing.
     */
    public void a(int width, int height, int format) {
    }

    public void a(float red, float green, float blue) {
        F = red;
        G = green;
        H = blue;
    }

    public void a(RenderMode mode) {
        I = mode;
    }

    public void a(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        onRotationChanged(rotation, flipHorizontal, flipVertical);
    }

    public void onRotationChanged(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        J = rotation;
        K = flipHorizontal;
        L = flipVertical;
    }

    // animation stop and start hooks
    public void c_() {
    }

    public void d_() {
    }

    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        onDraw(textureId, cubeBuffer, textureBuffer, transform);
    }

    /**
     * Runs the pending tasks with the program bound; draws only once initialized.
     */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // The program is bound before the queue drains so that queued glUniform calls apply to
        // this program.
        GLES20.glUseProgram(v);
        // Tasks run even before initialization and the draw is then skipped, so queued work is
        // never held back by the flag.
        R();
        if (!B) {
            return;
        }
        ((Buffer) cubeBuffer).position(0);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(w);
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(y);
        // NO_TEXTURE means a subclass binds its own texture in e(), as the external-texture filter
        // does.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(x_2, 0);
        }
        // Hook for subclass uniforms and extra textures, after the input texture is on unit 0 and
        // before the draw.
        e();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        e_();
    }

    protected void e() {
        onDrawArraysPre();
    }

    protected void onDrawArraysPre() {
    }

    protected void e_() {
        onPostDrawArrays();
    }

    protected void onPostDrawArrays() {
    }

    public final void R() {
        // The lock is held while tasks run. Another thread's a(Runnable) waits until the queue
        // drains, and a task that queues more on this thread re-enters the monitor, so the new
        // task runs in the same pass.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    public final void runPendingOnDrawTasks() {
        R();
    }

    public void a(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public void runOnDraw(Runnable runnable) {
        a(runnable);
    }

    public boolean S() {
        return B;
    }

    public boolean isInitialized() {
        return S();
    }

    public int T() {
        return z;
    }

    public int U() {
        return A;
    }

    public int V() {
        return D;
    }

    public int W() {
        return E;
    }

    public int X() {
        return v;
    }

    public int getProgram() {
        return X();
    }

    /**
     * The uniform is set only when the next onDraw drains the queue with this filter's program
     * bound.
     */
    public void a(final int location, final float value) {
        a(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    public void setFloat(int location, float value) {
        a(location, value);
    }

    /**
     * Same deferral for an int uniform, such as a sampler unit number.
     */
    public void d(final int location, final int value) {
        a(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, value);
            }
        });
    }
}
