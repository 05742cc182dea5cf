/*
 * Checks the filter registry against the thumbnail strip and the factory that builds GPU filters
 * for each entry. It covers the group end markers, swiping that wraps only at the ends of the
 * strip, and the filter classes built for a few named entries. It also checks lookup by name for
 * an entry that lies past the strip. Robolectric supplies the application Context that every build
 * call needs.
 */
package com.alterel.xcamera.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alterel.xcamera.filter.AmaroFilter;
import com.alterel.xcamera.particle.StarParticleEffect;
import com.alterel.xcamera.ui.FilterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

@RunWith(RobolectricTestRunner.class)
public class FilterRegistryTest {

    /**
     * The one Robolectric application Context, handed to every FilterFactory and FilterRegistry
     * build call below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // The classes of what the camera screen builds for the named entry, in order.
    private List<Class<?>> classesOf(String name) {
        List<Class<?>> list = new ArrayList<>();
        // The name is resolved to an index first, and the list keeps the order of the filters as
        // built, so callers compare whole chains in order.
        for (GPUImageFilter filter : FilterFactory.getFilters(context, FilterRegistry.indexOfName(name))) {
            list.add(filter.getClass());
        }
        return list;
    }

    @Test
    public void eachThumbnailLiesInTheGroupItsEndMarkersGive() {
        // Each marker is the exclusive end of its group, and the thumbnail count closes the last
        // group, so group 5 runs from filmEnd (50) to 61.
        int[] ends = {FilterRegistry.originalEnd, FilterRegistry.portraitEnd, FilterRegistry.landscapeEnd,
                FilterRegistry.foodEnd, FilterRegistry.filmEnd, FilterRegistry.getThumbnailCount()};
        assertEquals(Arrays.toString(new int[]{1, 23, 38, 45, 50, 61}), Arrays.toString(ends));
        for (int index = 0, group = 0; index < ends[5]; index++) {
            // A while, not an if, so two equal markers, which would make an empty group, are
            // stepped over too. With ends 1, 23, 38…, index 0 stays in group 0, and index 1 moves
            // to group 1 because 1 >= 1.
            while (index >= ends[group]) {
                group++;
            }
            // The entry's name is the failure message, so a misplaced thumbnail is reported by
            // name.
            assertEquals(FilterRegistry.getFilterName(index), group, FilterRegistry.getFilterInfo(index).group);
        }
    }

    @Test
    public void swipingWrapsWithinTheThumbnails() {
        // With 61 thumbnails, 60 is the last one and wraps to 0. The step from 23 to 24 crosses
        // the portrait/landscape boundary without wrapping.
        assertEquals(0, FilterRegistry.nextIndex(60));
        assertEquals(24, FilterRegistry.nextIndex(23));
        assertEquals(60, FilterRegistry.previousIndex(0));
        assertEquals(22, FilterRegistry.previousIndex(23));
    }

    @Test
    public void everyEntryBuildsItsFilters() {
        // The loop stops at the first index with no info, so it also reaches entries past the
        // strip, such as particle_star.
        for (int index = 0; FilterRegistry.getFilterInfo(index) != null; index++) {
            String name = FilterRegistry.getFilterName(index);
            assertTrue(name, !FilterFactory.getFilters(context, index).isEmpty());
        }
        assertEquals(Arrays.asList(GPUImageToneCurveFilter.class, GPUImageNormalBlendFilter.class), classesOf("Lamp"));
        assertEquals(Arrays.asList(GPUImageLookupFilter.class, GPUImageGrayscaleFilter.class, GPUImageLightenBlendFilter.class), classesOf("Unreal"));
        assertEquals(Arrays.<Class<?>>asList(AmaroFilter.class), classesOf("Night"));
        assertEquals(Arrays.<Class<?>>asList(StarParticleEffect.class), classesOf("particle_star"));
        // An index 100 past the strip gives an empty list, not an exception.
        assertTrue(FilterRegistry.createGpuFilters(context, FilterRegistry.getThumbnailCount() + 100).isEmpty());
    }

    @Test
    public void aStickersParticleIsFoundByNamePastTheStrip() {
        // The particle entry sits past the strip, so swiping never reaches it, but a lookup by
        // name does.
        assertTrue(FilterRegistry.indexOfName("particle_star") >= FilterRegistry.getThumbnailCount());
        assertEquals(1, FilterRegistry.createGpuFiltersByName(context, "particle_star").size());
        // Names match case-sensitively: a different capital gives -1.
        assertEquals(-1, FilterRegistry.indexOfName("Particle_star"));
        // An unknown name gives null here, whereas an out-of-range index gives an empty list.
        assertNull(FilterRegistry.createGpuFiltersByName(context, "no such filter"));
    }

    @Test(expected = IllegalStateException.class)
    public void aTypeWithoutABuilderThrows() {
        FilterFactory.createFilters(context, FilterFactory.FilterType.NORMAL);
    }
}
