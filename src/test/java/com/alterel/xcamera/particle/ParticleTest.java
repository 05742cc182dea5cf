/*
 * Runs particle effects and one sprite on Robolectric's paused main looper, so sprite ages and
 * positions follow only the time advance() idles. The two effect tests feed one shared list
 * through repeated updateParticles calls and then check how many sprites it holds and which are
 * finished. The sprite test samples position() at equal intervals, then pauses the sprite to show
 * that paused time is not counted.
 */
package com.alterel.xcamera.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alterel.xcamera.particle2.MovingSprite;
import com.alterel.xcamera.particle2.WaveParticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest {

    /**
     * Idling the main looper moves its clock forward and runs whatever was posted meanwhile; every
     * age in these tests comes from this clock.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Where the sprite is drawn now: the translation its update puts into a fresh matrix.
    private static float[] position(MovingSprite sprite) {
        MvpTransform matrix = new MvpTransform();
        sprite.update(matrix);
        return new float[]{matrix.d()[12], matrix.d()[13]};
    }

    @Test
    public void theStarEffectKeepsEightyParticlesAndRestartsTheFinishedOnes() {
        List<MovingSprite> sprites = new ArrayList<>();
        StarParticleEffect star = new StarParticleEffect();
        star.updateParticles(sprites, 1080, 1920);
        assertEquals(80, sprites.size());
        List<MovingSprite> first = new ArrayList<>(sprites);
        advance(10000);
        star.updateParticles(sprites, 1080, 1920);
        // The list still equals the copy taken before the 10 s, so after ten seconds no sprite was
        // added, removed or reordered, and none is left finished.
        assertEquals(first, sprites);
        for (MovingSprite sprite : sprites) {
            assertFalse(sprite.isFinished());
        }
    }

    @Test
    public void peachAddsOneSpriteAFrameUpToFifteenThenRestartsTheFirstFinished() {
        List<MovingSprite> sprites = new ArrayList<>();
        PeachParticleFilter peach = new PeachParticleFilter();
        // After sixteen calls the list holds fifteen sprites, so the sixteenth call added nothing;
        // sprite 0 is running again while sprite 1 is still finished.
        for (int frame = 0; frame < 16; frame++) {
            peach.updateParticles(sprites, 1080, 1920);
        }
        assertEquals(15, sprites.size());
        assertFalse(sprites.get(0).isFinished());
        assertTrue(sprites.get(1).isFinished());
    }

    @Test
    public void aSpriteMovesSteadilyFadesAndStopsAgeingWhilePaused() {
        WaveParticle sprite = new WaveParticle(1080, 1920);
        assertEquals(0.4f, sprite.getAlpha(), 1e-6f);
        float[] p0 = position(sprite);
        advance(400);
        float[] p1 = position(sprite);
        advance(400);
        float[] p2 = position(sprite);
        assertNotEquals(p0[0], p1[0]);
        // Two equal 400 ms spans give equal steps on both axes, which means the sprite moves
        // linearly in time; the 1e-5 tolerance absorbs float rounding.
        assertEquals(p1[0] - p0[0], p2[0] - p1[0], 1e-5f);
        assertEquals(p1[1] - p0[1], p2[1] - p1[1], 1e-5f);
        // A life is at most 2.5 s; paused time does not count.
        sprite.setPaused(true);
        advance(5000);
        assertFalse(sprite.isFinished());
        sprite.setPaused(false);
        // The 800 ms already run plus these 2500 ms come to 3.3 s, past the 2.5 s cap, so the
        // sprite must be finished whatever life it drew, and its alpha ends at 0.
        advance(2500);
        assertTrue(sprite.isFinished());
        assertEquals(0f, sprite.getAlpha(), 1e-6f);
    }
}
