/*
 * Cake effect. It loads the cake texture and a VBO built by createGridVertices(1, 3). It then
 * grows the list to 18 WaveSprites, at most one per 400 ms, and afterwards recycles finished
 * sprites.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.particle2.WaveSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class CakeParticleFilter extends ParticleFilter {

    private long lastSpawnTime = 0;

    @Override
    protected void loadResources() {
        Bitmap cake = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_cake_texture);
        textureId = OpenGlUtils.a(cake, textureId, true);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(GlBufferUtils.createGridVertices(1, 3)));
    }
    
    /**
     * A zero spawn time lets the first sprite after a rebuild appear at once, since
     * elapsedRealtime minus 0 exceeds 400.
     */
    protected void reset() {
        lastSpawnTime = 0;
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int maxNumber = 18;
        // Once the list is full, only the first finished sprite is reset on each call, so at most
        // one restarts per frame, with no 400 ms limit. Sprites receive their list index, 0 to 17.
        if (sprites.size() >= maxNumber) {
            for (MovingSprite sprite : sprites) {
                if (sprite.isFinished()) {
                    sprite.reset();
                    break;
                }
            }
            return;
        }

        // spawn at most one sprite every 400 ms
        if (SystemClock.elapsedRealtime() - lastSpawnTime > 400) {
            lastSpawnTime = SystemClock.elapsedRealtime();
            sprites.add(new WaveSprite(sprites.size(), width, height));
        }
    }

}
