/*
 * Leaf effect. It loads the leaf texture and a VBO built by createGridVertices(1, 2), and keeps up
 * to 8 SwingSprites.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.particle2.SwingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class LeafParticleFilter extends ParticleFilter {

    private long lastSpawnTime = 0;

    @Override
    protected void loadResources() {
        Bitmap bm = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_leaf_texture);

        this.textureId = OpenGlUtils.a(bm, textureId, true);
        float[] vertices = GlBufferUtils.createGridVertices(1, 2);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(vertices));
    }
    
    protected void reset() {
        lastSpawnTime = 0;
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int maxNumber = 8;
        // act at most once every 400 ms
        if (SystemClock.elapsedRealtime() - lastSpawnTime >= 400) {
            lastSpawnTime = SystemClock.elapsedRealtime();
            // The timer restarts even when the list is full and nothing has finished, so a
            // finished leaf can wait up to 400 ms before being reset. At most one sprite is reset
            // or added per step, with indices 0 to 7.
            if (sprites.size() >= maxNumber) {

                for (MovingSprite sprite : sprites) {
                    if (sprite.isFinished()) {
                        sprite.reset();
                        return;
                    }
                }

                return;
            }

            sprites.add(new SwingSprite(sprites.size(), width, height));
        }
    }

}
