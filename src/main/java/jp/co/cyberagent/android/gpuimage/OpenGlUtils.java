/*
 * Static helpers for GL textures and shader programs, each needing a GL context current on the
 * calling thread. loadTexture either creates a new texture with linear filtering and edge clamping
 * or overwrites an existing one, and the a overloads forward to it, the two-argument form always
 * recycling. a(String, String) compiles both sources through loadShader, links them, and reports
 * any failure as 0.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class OpenGlUtils {
    /**
     * Sentinel that callers compare against to decide whether a texture still has to be created.
     */
    public static final int NO_TEXTURE = -1;

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when usedTexId is NO_TEXTURE, and
     * returns the texture id. With recycle the bitmap is recycled afterwards.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        // A picture that could not be decoded leaves the texture as it was.
        if (bitmap == null) {
            return usedTexId;
        }
        int[] textures = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            // Bound first because glTexParameterf and texImage2D act on the texture currently
            // bound.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Allocates storage sized to this bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            // Writes into the existing storage from offset (0, 0); a bitmap larger than the
            // texture's storage makes GL report an error and nothing is written.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = usedTexId;
        }
        // Recycled only after upload, since GLUtils reads the pixels during the call.
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    public static int a(Bitmap bitmap, int usedTexId, boolean recycle) {
        return loadTexture(bitmap, usedTexId, recycle);
    }

    public static int a(Bitmap bitmap, int usedTexId) {
        // This overload always recycles the bitmap after upload.
        return loadTexture(bitmap, usedTexId, true);
    }

    /**
     * Links a program from the two shader sources; returns 0 when a shader fails to compile or
     * the program fails to link.
     */
    public static int a(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        // Deleting attached shaders is allowed; GL frees them only once the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // GL_LINK_STATUS is GL_TRUE (1) on success and 0 on failure.
        if (link[0] <= 0) {
            Log.d("OpenGlUtils", "link failed: " + GLES20.glGetProgramInfoLog(program));
            return 0;
        }
        return program;
    }

    private static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.d("OpenGlUtils", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            return 0;
        }
        return shader;
    }
}
