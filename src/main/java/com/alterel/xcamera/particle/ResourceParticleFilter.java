/*
 * Particle effect whose texture comes from the drawable id given to the constructor, with a
 * single-frame VBO from createGridVertices(1, 1). Its 15 DropSprites run in waves, so no sprite
 * restarts before the whole wave has finished.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.xcamera.particle2.DropSprite;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class ResourceParticleFilter extends ParticleFilter {

    private int resourceId = 0;

    public ResourceParticleFilter(int resId) {
        resourceId = resId;
    }

    @Override
    protected void loadResources() {
        Bitmap bm = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                resourceId);

        this.textureId = OpenGlUtils.a(bm, textureId, true);
        float[] vertices = GlBufferUtils.createGridVertices(1, 1);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(vertices));

    }

    protected void reset() {
        resourceId = 0;
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int maxNumber = 15;
        // An empty list, as after ParticleFilter clears it, is refilled with all 15 sprites at
        // once, indices 0 to 14, rather than one per call.
        if (sprites.size() == 0) {
            for (int i = 0; i < maxNumber; i++) {
                sprites.add(new DropSprite(sprites.size(), width, height));
            }
            return;
        }

        // restart all sprites only once every one of them has finished
        for (MovingSprite sprite : sprites) {
            if (!sprite.isFinished()) {
                return;
            }
        }

        for (MovingSprite sprite : sprites) {
            sprite.reset();
        }
    }

}
