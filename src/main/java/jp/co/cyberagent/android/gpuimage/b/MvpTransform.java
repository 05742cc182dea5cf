package jp.co.cyberagent.android.gpuimage.b;

import android.opengl.Matrix;

import java.util.LinkedList;

/**
 * The 4x4 model-view-projection transform, column-major as GLES expects. Projection and view are
 * set whole; translate, scale and rotate multiply the model matrix, which b() saves and c()
 * restores. d() gives projection * view * model.
 */
public class MvpTransform {
    private float[] projection = new float[16];
    private float[] view = new float[16];
    private float[] model = new float[16];
    private final LinkedList<float[]> stack = new LinkedList<float[]>();

    public MvpTransform() {
        Matrix.setIdentityM(projection, 0);
        Matrix.setIdentityM(view, 0);
        Matrix.setIdentityM(model, 0);
    }

    /**
     * A copy with the same three matrices and an empty stack.
     */
    public MvpTransform a() {
        MvpTransform copy = new MvpTransform();
        copy.projection = projection.clone();
        copy.view = view.clone();
        copy.model = model.clone();
        return copy;
    }

    // push the model matrix
    public void b() {
        stack.push(model.clone());
    }

    // pop the model matrix; an empty stack leaves it as it is
    public void c() {
        if (!stack.isEmpty()) {
            model = stack.pop();
        }
    }

    public float[] d() {
        float[] viewModel = new float[16];
        float[] result = new float[16];
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0);
        Matrix.multiplyMM(result, 0, projection, 0, viewModel, 0);
        return result;
    }

    // translate
    public void a(float x, float y, float z) {
        Matrix.translateM(model, 0, x, y, z);
    }

    // scale
    public void b(float x, float y, float z) {
        Matrix.scaleM(model, 0, x, y, z);
    }

    // rotate by angle degrees about (x, y, z)
    public void a(float angle, float x, float y, float z) {
        Matrix.rotateM(model, 0, angle, x, y, z);
    }

    // perspective projection
    public void b(float fovy, float aspect, float near, float far) {
        Matrix.perspectiveM(projection, 0, fovy, aspect, near, far);
    }

    // orthographic projection
    public void a(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(projection, 0, left, right, bottom, top, near, far);
    }

    // view from the eye, looking at the centre, with the up vector
    public void a(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                  float upX, float upY, float upZ) {
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }
}
