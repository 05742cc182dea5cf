/*
 * Base for textured sprite effects. b_ looks up the shader locations, builds a tiny quad, and then
 * calls loadResources so the subclass can create textureId and vboId. a(width, height) sets the
 * matrix and, when the aspect ratio changes, rebuilds the sprite list through reset and
 * updateParticles. Each drawContent calls updateParticles unless animating, then draws every
 * unfinished sprite as a four-vertex strip. Each sprite's texture coordinates are read from the
 * VBO at an offset chosen by its frame.
 */
package com.alterel.xcamera.particle;

import android.opengl.GLES20;

import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public abstract class ParticleFilter extends BlendableFilter {

    private int uMatrixLocation;
    private int aPositionLocation;
    private int aTexCoordLocation;
    private int uAlphaLocation;
    private int uTextureLocation;
    /**
     * Filled and recycled only by the subclass's updateParticles; this class clears it before each
     * rebuild and in b().
     */
    private List<MovingSprite> particles = new ArrayList<MovingSprite>();
    private FloatBuffer quadBuffer = null;
    protected int textureId = -1;
    /**
     * -1 and 0 mean not created. drawContent draws nothing until loadResources sets both, and b()
     * puts them back to these values.
     */
    protected int vboId = 0;
    /**
     * Starts at 0, so the first a(...) with nonzero sizes always builds the sprites.
     */
    private float lastRatio = 0.0f;
    private int width = 0;
    private int height = 0;
    /**
     * When true, drawContent and d_ skip updateParticles, and each sprite receives setPaused with
     * the same value.
     */
    private boolean animating = false;

    public ParticleFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                "shaders/particle_base_2d_vertex_shader.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                        "shaders/particle_base_2d_fragment_shader.glsl"));
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA yields src + dst × (1 − srcAlpha).
        setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void setAnimating(final boolean animating) {
        a(new Runnable() {
            @Override
            public void run() {
                ParticleFilter.this.animating = animating;
                for (MovingSprite sprite : particles) {
                    sprite.setPaused(animating);
                }
            }
        });
    }

    @Override
    public void b_() {
        super.b_();
        uMatrixLocation = GLES20.glGetUniformLocation(v, "u_Matrix");
        aPositionLocation = GLES20.glGetAttribLocation(v, "a_Position");
        aTexCoordLocation = GLES20.glGetAttribLocation(v, "a_TextureCoordinates");
        uAlphaLocation = GLES20.glGetUniformLocation(v, "u_alpha");
        uTextureLocation = GLES20.glGetUniformLocation(v, "u_TextureUnit");

        float radius = 0.0043f;
        // Strip order is (−r, r), (−r, −r), (r, r), (r, −r), which gives a square 0.0086 wide
        // centred on the origin.
        float[] coords = {
                -radius, radius, -radius, -radius, radius, radius, radius, -radius
        };
        quadBuffer = GlBufferUtils.toFloatBuffer(coords);

        // Runs after the locations and quad exist, and again on every b_, so subclasses create
        // their GL objects here.
        loadResources();
    }

    protected void reset() {
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        // The check runs after super.a has already received the sizes. A zero size throws instead
        // of producing an infinite or NaN ratio.
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Invalid parameter. width = " + width +
                    ", height = " + height);
        }
        final float ratio = (float) width / height;

        // projection matrix for the current aspect ratio
        mvpMatrix.a(-ratio, ratio, -1.0f, 1.0f, 1.0f, 10.0f);
        // camera at z = 3, looking toward the origin
        mvpMatrix.a(0.0f, 0.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        // An unchanged ratio keeps the sprites. For example, 1080 × 1920 followed by 540 × 960
        // both give 0.5625, so width and height keep their first values. 1920 × 1080 gives about
        // 1.78 and triggers a rebuild.
        if (lastRatio == ratio) {
            return;
        }

        lastRatio = ratio;
        this.width = width;
        this.height = height;
        reset();
        particles.clear();
        updateParticles(particles, this.width, this.height);
    }

    @Override
    public void d_() {
        // Restarts the sprite set from empty with the saved width and height, unless animating.
        if (animating) {
            return;
        }

        reset();
        particles.clear();
        updateParticles(particles, width, height);
    }

    @Override
    protected void drawContent(MvpTransform mvpMatrix) {
        if (textureId == -1 || vboId == 0) {
            return;
        }
        R();

        // quadBuffer is attached as a client-side array before vboId is bound. The
        // texture-coordinate pointer set for each particle is instead a byte offset into vboId.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uTextureLocation, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        // Updating before the loop means a sprite added this frame is also drawn this frame.
        if (!animating) {
            updateParticles(particles, width, height);
        }

        for (MovingSprite particle : particles) {
            drawParticle(particle, mvpMatrix);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(aPositionLocation);
    }

    private void drawParticle(MovingSprite particle, MvpTransform mvpMatrix) {
        if (particle != null && !particle.isFinished()) {

            // Each frame's texture coordinates take 4 vertices × 2 floats × 4 bytes, which is 32
            // bytes, so frame 2 starts at byte 64. The VBO must hold as many frames as getFrame
            // can return.
            int offset = particle.getFrame() * 8 * 4;
            GLES20.glVertexAttribPointer(aTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, offset);
            GLES20.glEnableVertexAttribArray(aTexCoordLocation);

            GLES20.glUniform1f(uAlphaLocation, particle.getAlpha());

            // particle.update receives mvpMatrix between b() and c(), and the array from d() at
            // that point is uploaded as u_Matrix. The same matrix object is reused for every
            // particle.
            mvpMatrix.b();
            particle.update(mvpMatrix);
            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix.d(), 0);
            mvpMatrix.c();

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aTexCoordLocation);
        }
    }

    @Override
    public void b() {
        // After super.b, the texture and VBO are deleted and their markers reset, so drawContent
        // draws nothing until b_ runs loadResources again.
        super.b();
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {
                    textureId
            }, 0);
            textureId = -1;
        }
        if (vboId != 0) {
            GLES20.glDeleteBuffers(1, new int[] {
                    vboId
            }, 0);
            vboId = 0;
        }
        particles.clear();
    }

    protected abstract void updateParticles(List<MovingSprite> sprites, int width, int height);

    protected abstract void loadResources();

}
