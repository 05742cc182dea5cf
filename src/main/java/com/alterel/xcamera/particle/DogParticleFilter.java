/*
 * Dog effect. Each call adds one BubbleSprite until 30 exist, so the list is full after 30 calls.
 * From then on, every finished sprite is reset on each call, with no timer, using a single-frame
 * VBO.
 */
package com.alterel.xcamera.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.particle2.BubbleSprite;
import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class DogParticleFilter extends ParticleFilter {

    @Override
    protected void loadResources() {
        Bitmap bm = BitmapFactory.decodeResource(jp.co.cyberagent.app.context.AppContextHolder.context.getResources(),
                R.drawable.particle_dog_texture);

        this.textureId = OpenGlUtils.a(bm, textureId, true);

        float[] vertices = GlBufferUtils.createGridVertices(1, 1);
        vboId = VboUtil.createVbo(GlBufferUtils.toFloatBuffer(vertices));
    }

    @Override
    protected void updateParticles(List<MovingSprite> sprites, int width, int height) {
        int maxNumber = 30;
        if (sprites.size() < maxNumber) {
            sprites.add(new BubbleSprite(width, height));
            return;
        }

        for (MovingSprite sprite : sprites) {
            if (sprite.isFinished()) {
                sprite.reset();
            }
        }
    }

}
