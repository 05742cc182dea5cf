/*
 * Peach effect drawn through SpiritEffect rather than through this filter's own program. b_ loads
 * the peach texture and sets up SpiritEffect's program. Each drawContent adds or recycles
 * FadeSprites. For every unfinished sprite, it sets SpiritEffect's alpha from the sprite, lets the
 * sprite update mvpMatrix, and has SpiritEffect draw the texture with that matrix. Sizing and the
 * animating flag follow the ParticleFilter pattern, without a reset hook or d_ override.
 */
package com.alterel.xcamera.particle;

import android.opengl.GLES20;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.effect.SpiritEffect;
import com.alterel.xcamera.particle2.FadeSprite;
import com.alterel.xcamera.particle2.MovingSprite;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class PeachParticleFilter extends BlendableFilter {

    private int textureId = -1;
    private List<MovingSprite> particles = new ArrayList<>();
    private float lastRatio = 0.0f;
    private int width = 0;
    private int height = 0;
    private boolean animating = false;
    private SpiritEffect spiritEffect;

    public PeachParticleFilter() {
        // The vertex shader passes position through unchanged and forwards the xy of the texture
        // coordinate. The fragment shader outputs the sampled inputImageTexture colour.
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "uniform mat4 uMvpMatrix;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "" +
                        "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
        // Per channel, the result is src + dst × (1 − srcColor), so brighter source pixels cover
        // more of what lies beneath.
        setBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        spiritEffect = new SpiritEffect(0.1f, 0.1f);
    }

    @Override
    public void setAnimating(final boolean animating) {
        a(new Runnable() {
            @Override
            public void run() {
                PeachParticleFilter.this.animating = animating;
                for (MovingSprite sprite : particles) {
                    sprite.setPaused(animating);
                }
            }
        });
    }

    @Override
    public void b_() {
        super.b_();
        Bitmap bitmap = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_peach);
        textureId = OpenGlUtils.a(bitmap, this.textureId);
        // Runs after super.b_ and the texture load; b() releases it.
        spiritEffect.initProgram();
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Invalid parameter. width = " + width +
                    ", height = " + height);
        }

        final float ratio = (float) width / height;

        // projection matrix for the current aspect ratio
        mvpMatrix.a(-ratio, ratio, -1.0f, 1.0f, 1.0f, 10.0f);
        // camera at z = 3, looking toward the origin
        mvpMatrix.a(0.0f, 0.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        // An unchanged ratio keeps the existing sprites. The first nonzero call always rebuilds,
        // because lastRatio starts at 0.
        if (lastRatio == ratio) {
            return;
        }

        lastRatio = ratio;
        this.width = width;
        this.height = height;
        particles.clear();
        updateParticles(particles, this.width, this.height);
    }

    @Override
    protected void drawContent(MvpTransform mvpMatrix) {
        // R() runs only after this check, so nothing at all happens before b_ has stored a
        // texture.
        if (textureId == -1) {
            return;
        }

        R();

        if (!animating) {
            updateParticles(particles, width, height);
        }

        for (MovingSprite particle : particles) {
            drawParticle(textureId, particle, mvpMatrix);
        }
    }

    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        // Adds one FadeSprite per call until 15 exist, then resets only the first finished sprite
        // per call. With no timer and animating false, the list fills within 15 frames.
        int maxNumber = 15;
        if (sprites.size() >= maxNumber) {
            for (MovingSprite sprite : sprites) {
                if (sprite.isFinished()) {
                    sprite.reset();
                    return;
                }
            }
            return;
        }
        sprites.add(new FadeSprite(width, height));
    }

    private void drawParticle(int textureId, MovingSprite particle, MvpTransform mvpMatrix) {
        if (particle != null && !particle.isFinished()) {
            // The sprite's alpha is set before update, and SpiritEffect draws with the matrix as
            // it stands after update, before c() is called.
            mvpMatrix.b();
            spiritEffect.setAlpha(particle.getAlpha());
            particle.update(mvpMatrix);
            spiritEffect.draw(textureId, mvpMatrix);
            mvpMatrix.c();
        }
    }

    @Override
    public void b() {
        // super.b runs first, then the texture is deleted and its marker reset, then spiritEffect
        // is released. b_ must run again before anything is drawn.
        super.b();
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {
                    textureId
            }, 0);
            textureId = -1;
        }
        spiritEffect.release();
    }

}
