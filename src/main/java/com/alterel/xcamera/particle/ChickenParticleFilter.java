/*
 * Chicken effect. It loads the chicken texture and a VBO built by createGridVertices(1, 4), then
 * runs six BirdSprites in rounds paced by spawnIndex and a 200 ms gap.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.BirdSprite;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class ChickenParticleFilter extends ParticleFilter {

    private int spawnIndex = 0;
    private long lastSpawnTime = 0;

    @Override
    protected void loadResources() {
        Bitmap bm = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_chicken_texture);

        this.textureId = OpenGlUtils.a(bm, textureId, true);
        float[] vertices = GlBufferUtils.createGridVertices(1, 4);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(vertices));
    }
    
    protected void reset() {
        spawnIndex = 0;
        lastSpawnTime = 0;
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int kernelNumber = 6;
        // spawnIndex cycles from 0 to 5. At 0 and 5, the step waits until every sprite has
        // finished; an empty list passes at once. Starting empty, sprites 0 to 4 appear 200 ms
        // apart. Sprite 5 appears only once those five have all finished, with no time check. Each
        // later round then resets sprites 0 to 5 in the same order.
        if (spawnIndex == 0 || spawnIndex == kernelNumber - 1) {
            // wait until every sprite has finished
            for (MovingSprite sprite : sprites) {
                if (!sprite.isFinished()) {
                    return;
                }
            }
        }

        // keep at least 200 ms between spawns
        if (spawnIndex < kernelNumber - 1) {
            if (SystemClock.elapsedRealtime() - lastSpawnTime < 200) {
                return;
            }
            lastSpawnTime = SystemClock.elapsedRealtime();
        }

        if (sprites.size() < kernelNumber) {
            sprites.add(new BirdSprite(sprites.size(), width, height));
        } else {
            sprites.get(spawnIndex).reset();
        }

        // The pre-increment changes spawnIndex, then the modulo wraps it back into 0 to 5.
        spawnIndex = (++spawnIndex) % kernelNumber;
    }

}
