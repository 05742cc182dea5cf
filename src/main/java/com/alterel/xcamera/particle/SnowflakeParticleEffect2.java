/*
 * Particle effect that loads a second snowflake bitmap as a texture and a 1-by-4 grid VBO.
 * updateParticles adds one FlakeParticle per call until the list holds 60, and from then on it
 * only resets particles that report finished.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.FlakeParticle;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.app.context.AppContextHolder;

public class SnowflakeParticleEffect2 extends ParticleFilter {
    @Override
    protected void loadResources() {
        Bitmap particle = BitmapFactory.decodeResource(AppContextHolder
                        .context.getResources(),
                R.drawable.particle_snowflake_texture_2);
        // The current textureId is handed back to loadTexture for reuse, and true recycles the
        // bitmap once it is uploaded.
        textureId = OpenGlUtils.loadTexture(particle, textureId, true);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(
                GlBufferUtils.createGridVertices(1,4)));
    }

    @Override
    protected void updateParticles(List<MovingSprite> particles, int width, int height) {
        // While the list is still growing, finished particles are not reset; the first reset can
        // come only on the 61st call.
        if(particles.size() < 60) {
            particles.add(new FlakeParticle(width,height));
        }else{
            for(MovingSprite particle : particles) {
                if(particle.isFinished()) {
                    particle.reset();
                }
            }
        }
    }
}
