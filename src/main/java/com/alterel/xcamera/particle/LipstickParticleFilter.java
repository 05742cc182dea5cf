/*
 * Lipstick effect. It loads the lipstick texture and a VBO built by createGridVertices(1, 2). It
 * grows the list to 18 FloatSprites, at most one per 400 ms, and then recycles finished sprites.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.FloatSprite;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class LipstickParticleFilter extends ParticleFilter {

    private long lastSpawnTime = 0;

    @Override
    protected void loadResources() {
        Bitmap bm = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_lipstick_texture);

        this.textureId = OpenGlUtils.a(bm, textureId, true);
        float[] vertices = GlBufferUtils.createGridVertices(1, 2);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(vertices));
    }
    
    protected void reset() {
        lastSpawnTime = 0;
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int maxNumber = 18;
        // Once the list is full, only the first finished sprite is reset per call, with no 400 ms
        // limit. Sprites receive their list index, 0 to 17.
        if (sprites.size() >= maxNumber) {
            for (MovingSprite sprite : sprites) {
                if (sprite.isFinished()) {
                    sprite.reset();
                    return;
                }
            }

            return;
        }

        // spawn at most one sprite every 400 ms
        if (SystemClock.elapsedRealtime() - lastSpawnTime > 400) {
            lastSpawnTime = SystemClock.elapsedRealtime();
            sprites.add(new FloatSprite(sprites.size(), width, height));
        }
    }

}
