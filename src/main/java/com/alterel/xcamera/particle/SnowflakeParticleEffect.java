/*
 * Particle effect that loads a snowflake bitmap as a texture and a grid VBO in loadResources.
 * updateParticles adds one SpinParticle per call until the list holds 70, and after that it only
 * resets particles that report finished.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.particle2.SpinParticle;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.app.context.AppContextHolder;

public class SnowflakeParticleEffect extends ParticleFilter {
    @Override
    protected void loadResources() {
        Bitmap particle = BitmapFactory.decodeResource(AppContextHolder
                        .context.getResources(),
                R.drawable.particle_snowflake_texture);
        // With GPUImage's loadTexture, the current textureId is reused when set, and true recycles
        // the bitmap after upload.
        textureId = OpenGlUtils.loadTexture(particle, textureId, true);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(
                GlBufferUtils.createGridVertices(2,4)));
    }

    @Override
    protected void updateParticles(List<MovingSprite> particles,int width,int height) {
        // Example: starting from an empty list, it takes 70 calls to fill it, and no finished
        // particle is reset before then.
        if(particles.size() < 70) {
            particles.add(new SpinParticle(width,height));
        }else{
            for(MovingSprite particle : particles) {
                if(particle.isFinished()) {
                    particle.reset();
                }
            }
        }
    }
}
