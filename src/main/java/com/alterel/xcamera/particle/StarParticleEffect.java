/*
 * Particle effect that loads a star bitmap as a texture and a 1-by-1 grid VBO. The first
 * updateParticles call on an empty list adds 80 particles at once, and each is picked by a coin
 * flip between PulseParticle and WaveParticle. Later calls only reset particles that report
 * finished.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.particle2.PulseParticle;
import com.alterel.xcamera.particle2.WaveParticle;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.app.context.AppContextHolder;

public class StarParticleEffect extends ParticleFilter {
    @Override
    protected void loadResources() {
        Bitmap particle = BitmapFactory.decodeResource(AppContextHolder
                        .context.getResources(),
                R.drawable.particle_star_texture);
        // The current textureId is passed back for reuse, and true recycles the bitmap after
        // upload.
        textureId = OpenGlUtils.loadTexture(particle, textureId, true);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(
                GlBufferUtils.createGridVertices(1,1)));
    }

    @Override
    protected void updateParticles(List<MovingSprite> particles,int width,int height) {
        // The list is filled only when empty, so clearing it elsewhere causes a fresh batch of 80
        // with a new random mix.
        if(particles.size() == 0) {
            Random r = new Random();
            for(int i = 0; i < 80; i++) {
                // nextInt(2) returns 0 or 1, so each particle has an even chance of either type,
                // and the split varies from fill to fill.
                if(r.nextInt(2) == 0)
                    particles.add(new PulseParticle(width,height));
                else{
                    particles.add(new WaveParticle(width,height));
                }
            }
        }else{
            for(MovingSprite particle : particles) {
                // Finished particles are reset in place rather than replaced, so the count stays
                // at 80.
                if(particle.isFinished()) {
                    particle.reset();
                }
            }
        }
    }
}
