/*
 * Parses .acv tone curves into four 256-entry integer curves, builds a 256x1 RGBA table from them
 * and draws with a shader that looks each channel up in that table on texture unit 3. The table
 * texture is created in b_ after the program and filled by a task queued from a(), or from
 * a(InputStream) once the filter is initialized. It is bound in e() before each draw and deleted
 * in b(). The curves are plain arrays, so they may be loaded before the filter is initialized.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Tone curves from a Photoshop .acv stream: the composite curve, then red, green and blue, each a
 * list of (output, input) points from 0 to 255. The curves become a 256x1 table texture: each
 * channel goes through its own curve, then through the composite one.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private int toneCurveTexture = OpenGlUtils.NO_TEXTURE;
    private int toneCurveLocation;
    /**
     * Index 0 is the composite curve and 1 to 3 are red, green and blue; each maps an input 0..255
     * to an output 0..255.
     */
    private int[][] curves = {identity(), identity(), identity(), identity()};

    public GPUImageToneCurveFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D toneCurveTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp float r = texture2D(toneCurveTexture, vec2(textureColor.r, 0.0)).r;\n" +
                "    lowp float g = texture2D(toneCurveTexture, vec2(textureColor.g, 0.0)).g;\n" +
                "    lowp float b = texture2D(toneCurveTexture, vec2(textureColor.b, 0.0)).b;\n" +
                "    gl_FragColor = vec4(r, g, b, textureColor.a);\n" +
                "}");
    }

    @Override
    public void b_() {
        // super goes first, so X() returns the new program when its uniform location is read.
        super.b_();
        toneCurveLocation = GLES20.glGetUniformLocation(X(), "toneCurveTexture");
        int[] textures = new int[1];
        // The texture has no contents until the upload task queued by a() runs at the next draw.
        GLES20.glGenTextures(1, textures, 0);
        toneCurveTexture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps lookups at 0.0 and 1.0 on the end entries instead of wrapping to the
        // other end.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void a() {
        super.a();
        uploadCurves();
    }

    /**
     * Reads the curves and closes the stream. A null or unreadable stream keeps the curves as
     * they were (identity at first); missing channel curves stay identity.
     */
    public void a(InputStream input) {
        if (input == null) {
            return;
        }
        DataInputStream in = new DataInputStream(input);
        try {
            // Version field, read and ignored.
            in.readShort();
            int count = in.readShort();
            int[][] read = {identity(), identity(), identity(), identity()};
            for (int curve = 0; curve < count; curve++) {
                int pointCount = in.readShort();
                float[] xs = new float[pointCount];
                float[] ys = new float[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    // Each point is stored output first, then input; ys holds the outputs and xs
                    // the inputs.
                    ys[i] = in.readShort();
                    xs[i] = in.readShort();
                }
                // Curves after the fourth are still read so the stream stays in step, but they are
                // dropped.
                if (curve < read.length) {
                    read[curve] = spline(xs, ys);
                }
            }
            // The curves are replaced only after every curve is read, so a stream cut short
            // (EOFException) leaves the previous curves wholly in place rather than half replaced.
            curves = read;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Before initialization the upload waits for a(), which uploads the current curves.
        if (S()) {
            uploadCurves();
        }
    }

    /**
     * The 256 RGBA table: entry i holds each channel curve's value at i, passed through the
     * composite curve.
     */
    byte[] getTable() {
        byte[] table = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            // Example: if red maps 128 to 160 and the composite maps 160 to 170, entry 128's red
            // byte is 170. Values above 127 turn negative as Java bytes, but GL reads them as
            // unsigned bytes, so 255 stays 255.
            table[i * 4] = (byte) curves[0][curves[1][i]];
            table[i * 4 + 1] = (byte) curves[0][curves[2][i]];
            table[i * 4 + 2] = (byte) curves[0][curves[3][i]];
            // Alpha is fixed at 255; the shader reads only r, g and b from the table and keeps the
            // input's alpha.
            table[i * 4 + 3] = (byte) 255;
        }
        return table;
    }

    private void uploadCurves() {
        // The table is built now, on the caller's thread, from the curves as they stand; only the
        // GL upload waits for the next draw.
        final byte[] table = getTable();
        a(new Runnable() {
            @Override
            public void run() {
                // Unit 3 keeps the table away from unit 0, where the base binds the input image.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(table));
            }
        });
    }

    @Override
    protected void e() {
        super.e();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
        // Bound on every draw rather than once, so the sampler reads this texture whatever unit 3
        // held before.
        GLES20.glUniform1i(toneCurveLocation, 3);
    }

    @Override
    public void b() {
        super.b();
        // Runs after the program is deleted; a later P() creates a new texture in b_.
        GLES20.glDeleteTextures(1, new int[]{toneCurveTexture}, 0);
        toneCurveTexture = OpenGlUtils.NO_TEXTURE;
    }

    private static int[] identity() {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = i;
        }
        return curve;
    }

    /**
     * Natural cubic spline through the points (x ascending), sampled at 0..255 and clamped to
     * 0..255; before the first and after the last point the end values hold. Fewer than two points
     * give the identity.
     */
    static int[] spline(float[] xs, float[] ys) {
        int n = xs.length;
        // A single point, or none, gives nothing to fit between.
        if (n < 2) {
            return identity();
        }
        float[] second = new float[n];
        // u holds the forward-sweep right-hand sides of the tridiagonal system for the second
        // derivatives; second[0] and u[0] stay 0, which is the natural end condition.
        float[] u = new float[n];
        for (int i = 1; i < n - 1; i++) {
            float sig = (xs[i] - xs[i - 1]) / (xs[i + 1] - xs[i - 1]);
            float p = sig * second[i - 1] + 2;
            second[i] = (sig - 1) / p;
            float slope = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) - (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
            u[i] = (6 * slope / (xs[i + 1] - xs[i - 1]) - sig * u[i - 1]) / p;
        }
        second[n - 1] = 0;
        // Back-substitution computes each second derivative from the next one, starting from
        // second[n-1] = 0 for the other natural end.
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        int[] curve = new int[256];
        int seg = 0;
        for (int x = 0; x < 256; x++) {
            float value;
            // Example: points (64,0) and (192,255) give 0 for every x up to 64 and 255 from 192
            // on. In between, with only two points the second derivatives are 0, so the curve is
            // linear.
            if (x <= xs[0]) {
                value = ys[0];
            } else if (x >= xs[n - 1]) {
                value = ys[n - 1];
            } else {
                // x only grows, so over the whole loop the segment index only moves forward.
                while (x > xs[seg + 1]) {
                    seg++;
                }
                float h = xs[seg + 1] - xs[seg];
                float a = (xs[seg + 1] - x) / h;
                float b = (x - xs[seg]) / h;
                // Cubic value from the segment's two end points and their second derivatives; a
                // and b weight the left and right point and sum to 1.
                value = a * ys[seg] + b * ys[seg + 1]
                        + ((a * a * a - a) * second[seg] + (b * b * b - b) * second[seg + 1]) * h * h / 6;
            }
            // With three or more points the cubic can overshoot past 0..255 between points, so the
            // value is clamped.
            curve[x] = Math.max(0, Math.min(255, Math.round(value)));
        }
        return curve;
    }
}
