/*
 * Covers three sticker engine pieces: FilterFactory.createDrawer choosing a drawer class from the
 * shape of a sticker's JSON, TextBitmapRenderer redrawing text on a reused renderer, and
 * MusicPlayer's looping and pausing. MusicPlayer timing is run with Robolectric's main looper,
 * advanced in simulated time by idleFor. Sticker JSON is written with single quotes and turned
 * into double quotes before parsing.
 */
package com.alterel.xcamera.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.util.MusicPlayer;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.filter.drawer.BitmapOverlayFilter;
import com.alterel.xcamera.filter.drawer.FaceAwareFilter;
import com.alterel.xcamera.filter.drawer.MultiLayerFilter;
import com.alterel.xcamera.filter.drawer.StickerDrawer;
import com.alterel.xcamera.filter.drawer.TextBitmapRenderer;
import com.alterel.xcamera.filter.drawer.factory.FilterFactory;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class StickerEngineTest {

    /**
     * Parses the sticker, then asks the factory for a drawer built on a fresh GPUImageFilter and
     * EffectPipeline, with a FrameManager rooted at "/s/". out is a one-slot array the factory
     * writes into: after a new MultiLayerFilter is made it holds 1, and when the current drawer is
     * kept it holds 0.
     */
    private static BaseDrawer drawerFor(String json, BaseDrawer current, int[] out) {
        Sticker sticker = JsonUtils.fromJson(json.replace('\'', '"'), Sticker.class);
        return FilterFactory.createDrawer(new GPUImageFilter(), new EffectPipeline(), sticker,
                new FrameManager(sticker, false, "/s/"), "/s/", current, out);
    }

    @Test
    public void eachKindOfStickerGetsItsDrawer() {
        int[] out = new int[1];
        // The test maps JSON shapes to classes. A trigger holding mappings gives FaceAwareFilter;
        // a resource with fit fitXY gives BitmapOverlayFilter; facetype 1 gives StickerDrawer; a
        // plain resource gives MultiLayerFilter.
        assertTrue(drawerFor("{'trigger':{'mappings':[{}]}}", null, out) instanceof FaceAwareFilter);
        assertTrue(drawerFor("{'mappings':[{'resources':[{'fit':'fitXY'}]}]}", null, out) instanceof BitmapOverlayFilter);
        assertTrue(drawerFor("{'facetype':1}", null, out) instanceof StickerDrawer);
        BaseDrawer layers = drawerFor("{'mappings':[{'resources':[{}]}]}", null, out);
        assertTrue(layers instanceof MultiLayerFilter);
        assertArrayEquals(new int[] {1}, out);
        // The same kind again keeps the current drawer.
        assertSame(layers, drawerFor("{}", layers, out));
        // Reusing the current drawer resets the out slot from 1 to 0.
        assertArrayEquals(new int[] {0}, out);
    }

    @Test
    public void aTextStickerGivenNewTextShowsOnlyTheNewText() {
        Element.TextProperty property = JsonUtils.fromJson(
                "{'width':200,'height':60,'maxFontSize':30,'minFontSize':10}".replace('\'', '"'), Element.TextProperty.class);
        TextBitmapRenderer renderer = new TextBitmapRenderer();
        // The wide text is drawn first so the renderer has something to clear. The second bitmap
        // must match, via sameAs, what a fresh renderer draws for "i", with nothing of "WWWWWW"
        // left behind.
        renderer.drawText(property, "WWWWWW");
        Bitmap redrawn = renderer.drawText(property, "i");
        assertTrue(new TextBitmapRenderer().drawText(property, "i").sameAs(redrawn));
    }

    @Test
    public void stickerAudioPlaysItsLoopCountThenStops() {
        host.MediaLengths.install();
        MusicPlayer player = new MusicPlayer();
        int[] finished = new int[1];
        player.setListener((p, loops) -> finished[0]++);
        // With a loop count of 2, the player must still be playing after 1500 ms of looper time
        // and stopped by 2500 ms. The listener must be counted once in total.
        player.playFile("/files/mapping/cat/cat.wav", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(player.isPlaying());
        assertEquals(1, finished[0]);
    }

    @Test
    public void stickerAudioPausedBeforeItIsPreparedStaysSilentUntilResumed() {
        host.MediaLengths.install();
        MusicPlayer player = new MusicPlayer();
        // Here the loop count is 0. Pausing straight after playFile, before any looper time
        // passes, must keep the player silent through 500 ms. resume() must then start playback
        // within 100 ms.
        player.playFile("/files/mapping/cat/cat.wav", 0);
        player.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.isPlaying());
        player.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.isPlaying());
    }
}
