/*
 * Keeps a fixed, ordered catalogue of filter entries built once in a static initializer, where an
 * entry's position in the list is its index everywhere else. The first 61 entries are thumbnail
 * filters grouped 0 to 5, and the public end fields mark where each group stops. After them come
 * particle and blend entries without thumbnails. Callers look entries up by index or name and turn
 * them into GPUImage filter lists through FilterFactory, while nextIndex and previousIndex cycle
 * only through the thumbnail part.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.beauty2.FloatPoint;
import com.alterel.xcamera.ui.FilterFactory;
import com.alterel.xcamera.ui.FilterFactory.FilterType;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterRegistry {
    /**
     * One catalogue entry: type feeds createGpuFilters and blendType feeds createBlendGpuFilters.
     * Entries added by addParticle leave group and thumbnailRes at 0 and blendType null.
     */
    public static class FilterInfo {
        public int group;
        public String name;
        public int thumbnailRes;
        public FilterFactory.FilterType type;
        public FilterFactory.FilterType blendType;
    }

    /**
     * Shared list filled only by the static block; its order defines every index that other code
     * stores or passes back.
     */
    private static final List<FilterInfo> filters = new ArrayList<FilterInfo>();

    /**
     * Number of leading thumbnail entries, 61 once the static block has run; indices from here on
     * are outside the thumbnail cycle.
     */
    private static int thumbnailCount = 0;

    /**
     * Exclusive end indices, filled in by the static block as 1, 23, 38, 45 and 50. A group starts
     * where the one before it ends, so film covers 45 to 49 and art runs from 50 up to
     * thumbnailCount.
     */
    public static int originalEnd;
    public static int portraitEnd;
    public static int landscapeEnd;
    public static int foodEnd;
    public static int filmEnd;

    private static int currentSize() {
        return filters.size();
    }

    /**
     * Groups 0 and 1 share one name, and any group outside 0 to 5 gets an empty string, never
     * null.
     */
    public static String getGroupName(int group) {
        String name = "";
        switch (group) {
        case 0:
        case 1:
            name = "\u4eba\u50cf";
            break;
        case 2:
            name = "\u98ce\u666f";
            break;
        case 3:
            name = "\u7f8e\u98df";
            break;
        case 4:
            name = "\u7535\u5f71";
            break;
        case 5:
            name = "\u827a\u672f";
            break;
        }
        return name;
    }

    static {
        /*************** For filters thumbnail list ******************/

        addFilter(0, "\u539f\u56fe",
                R.drawable.filter_thumbnail_original, FilterType.ORIGINAL);
        // Taking the size right after a group's adds makes each end field exclusive, so adding or
        // removing a filter above shifts every later end and index.
        originalEnd = currentSize();

        /*------------ portrait filters ------------*/
        addFilter(1, "Baby",
                R.drawable.filter_thumbnail_baby, FilterType.BABY);
        addFilter(1, "Beauty",
                R.drawable.filter_thumbnail_ziran, FilterType.BEAUTY);
        addFilter(1, "Fairy",
                R.drawable.filter_thumbnail_fairy, FilterType.FAIRY);
        addFilter(1, "Blonde",
                R.drawable.filter_thumbnail_baixi, FilterType.BLONDE);
        addFilter(1, "Ruddy",
                R.drawable.filter_thumbnail_hongrun, FilterType.RUDDY);
        addFilter(1, "Nature",
                R.drawable.filter_thumbnail_nature, FilterType.NATURE);
        addFilter(1, "Child",
                R.drawable.filter_thumbnail_child, FilterType.CHILD);
        addFilter(1, "Cake",
                R.drawable.filter_thumbnail_cake, FilterType.CAKE);
        addFilter(1, "Alice",
                R.drawable.filter_thumbnail_alice, FilterType.ALICE);
        addFilter(1, "Pink",
                R.drawable.filter_thumbnail_pink, FilterType.PINK);
        addFilter(1, "Muse",
                R.drawable.filter_thumbnail_muse, FilterType.MUSE);
        addFilter(1, "Candy",
                R.drawable.filter_thumbnail_rounen, FilterType.CANDY);
        addFilter(1, "Scent",
                R.drawable.filter_thumbnail_scent, FilterType.SCENT);
        addFilter(1, "Alga",
                R.drawable.filter_thumbnail_alga, FilterType.ALGA);
        addFilter(1, "Ice",
                R.drawable.filter_thumbnail_ice, FilterType.ICE);
        addFilter(1, "Ballet",
                R.drawable.filter_thumbnail_ballet, FilterType.BALLET);
        addFilter(1, "Morn",
                R.drawable.filter_thumbnail_morn, FilterType.MORN);
        addFilter(1, "Dew",
                R.drawable.filter_thumbnail_qingxin, FilterType.DEW);
        addFilter(1, "Peach",
                R.drawable.filter_thumbnail_vivid, FilterType.PEACH);
        addFilter(1, "Solid",
                R.drawable.filter_thumbnail_solid, FilterType.SOLID);
        addFilter(1, "Bluish",
                R.drawable.filter_thumbnail_bluish, FilterType.BLUISH);
        addFilter(1, "Ancient",
                R.drawable.filter_thumbnail_fugu, FilterType.ANCIENT);
        // portraitEnd becomes 23: the 22 portrait entries occupy indices 1 to 22.
        portraitEnd = currentSize();

        /*------------ Landscape filters ------------*/
        addFilter(2, "Shade",
                R.drawable.filter_thumbnail_shade, FilterType.CLARENDON);
        addFilter(2, "Dream",
                R.drawable.filter_thumbnail_dream, FilterType.GINGHAM);
        addFilter(2, "Profile",
                R.drawable.filter_thumbnail_profile, FilterType.JUNO);
        addFilter(2, "Glaucous",
                R.drawable.filter_thumbnail_glaucous, FilterType.LARK);
        addFilter(2, "Fishe",
                R.drawable.filter_thumbnail_fishe, FilterType.VALENCIA);
        addFilter(2, "Fading",
                R.drawable.filter_thumbnail_fading, FilterType.SIERRA);
        addFilter(2, "Night",
                R.drawable.filter_thumbnail_night, FilterType.AMARO);
        addFilter(2, "B&W",
                R.drawable.filter_thumbnail_bw, FilterType.WILLOW);
        addFilter(2, "Pet",
                R.drawable.filter_thumbnail_pet, FilterType.SLUMBER);

        /*------------ More Landscape filters ------------*/
        addFilter(2, "Build",
                R.drawable.filter_thumbnail_build, FilterType.LUDWIG);
        addFilter(2, "Landform",
                R.drawable.filter_thumbnail_landform, FilterType.LANDFORM);
        addFilter(2, "Plants",
                R.drawable.filter_thumbnail_plants, FilterType.MAYFAIR);
        addFilter(2, "Ocean",
                R.drawable.filter_thumbnail_ocean, FilterType.PERPETUA);
        addFilter(2, "Mountain",
                R.drawable.filter_thumbnail_mountain, FilterType.LOFI);
        addFilter(2, "Sakura",
                R.drawable.filter_thumbnail_sakura, FilterType.SAKURA);
        // Both landscape blocks use group 2, so they form one range, 23 to 37.
        landscapeEnd = currentSize();

        /*------------ Food filters ------------*/
        addFilter(3, "Delicacy",
                R.drawable.filter_thumbnail_delicacy, FilterType.DELICACY);
        addFilter(3, "Tasty",
                R.drawable.filter_thumbnail_meiwei, FilterType.TASTY);
        addFilter(3, "Sweety",
                R.drawable.filter_thumbnail_xiangtian, FilterType.SWEETY);
        addFilter(3, "Lemonade",
                R.drawable.filter_thumbnail_yinpin, FilterType.LEMONADE);
        addFilter(3, "Fresh",
                R.drawable.filter_thumbnail_xinxian, FilterType.FRESH);
        addFilter(3, "BBQ",
                R.drawable.filter_thumbnail_naijiao, FilterType.BBQ);
        addFilter(3, "Mellow",
                R.drawable.filter_thumbnail_mellow, FilterType.MELLOW);
        // foodEnd is 45, so the seven food entries sit at 38 to 44.
        foodEnd = currentSize();

        /*------------ Film filters ------------*/
        addFilter(4, "Calm",
                R.drawable.filter_thumbnail_l1, FilterFactory.FilterType.CALM);
        addFilter(4, "Youth",
                R.drawable.filter_thumbnail_s1, FilterFactory.FilterType.YOUTH);
        addFilter(4, "Sadness",
                R.drawable.filter_thumbnail_r1, FilterFactory.FilterType.SADNESS);
        addFilter(4, "Sunshine",
                R.drawable.filter_thumbnail_f1, FilterFactory.FilterType.SUNSHINE);
        addFilter(4, "Summer",
                R.drawable.filter_thumbnail_f2, FilterFactory.FilterType.SUMMER);
        filmEnd = currentSize();

        /*------------ Art filters ------------*/
        addFilter(5, "Lamp",
                R.drawable.filter_thumbnail_stage, FilterType.STAGE);
        addFilter(5, "Unreal",
                R.drawable.filter_thumbnail_unreal, FilterType.UNREAL);
        // Dual entries build their normal chain from the first type and their blend chain from the
        // second.
        addDualFilter(5, "Glisten",
                R.drawable.filter_thumbnail_glisten, FilterType.MAPPING_FILTER_STAR, FilterType.GLISTEN);
        addFilter(5, "Diamond",
                R.drawable.filter_thumbnail_diamond, FilterType.DIAMOND);
        addFilter(5, "Mottled",
                R.drawable.filter_thumbnail_mottled, FilterType.MOTTLED);
        addDualFilter(5, "Halo",
                R.drawable.filter_thumbnail_halo, FilterType.MAPPING_FILTER_SUNSHINE, FilterType.HALO);
        addFilter(5, "Tree",
                R.drawable.filter_thumbnail_tree, FilterType.TREE);
        addFilter(5, "Oilpaint",
                R.drawable.filter_thumbnail_oilpaint, FilterType.OILPAINT);
        addFilter(5, "Violet",
                R.drawable.filter_thumbnail_monroe, FilterType.MONROE);
        addFilter(5, "Cyan",
                R.drawable.filter_thumbnail_royalblue, FilterType.ROYALBLUE);
        addFilter(5, "Rainbow",
                R.drawable.filter_thumbnail_rainbow, FilterType.RAINBOW);

        // Everything added after this point is left out of the thumbnail count and out of
        // nextIndex and previousIndex.
        thumbnailCount = currentSize();

        /*************** For filters list ******************/
        addParticle("Original", FilterType.ORIGINAL);
        // These entries start at index 61 with a second ORIGINAL entry and are reached only by
        // index or name; indexOfName("particle_star") gives 62.
        addParticle("particle_star", FilterType.PARTICLE_STAR);
        addParticle("particle_peach", FilterType.PARTICLE_PEACH);
        addParticle("particle_snowflake", FilterType.PARTICLE_SNOWFLAKE);
        addParticle("particle_lipstick", FilterType.PARTICLE_LIPSTICK);
        addParticle("particle_cake", FilterType.PARTICLE_CAKE);
        addParticle("particle_dog", FilterType.PARTICLE_DOG);

        addParticle("particle_emoji_tomas", FilterType.PARTICLE_EMOJI_TOMAS);
        addParticle("particle_emoji_shit", FilterType.PARTICLE_EMOJI_SHIT);
        addParticle("particle_emoji_kiss", FilterType.PARTICLE_EMOJI_KISS);
        addParticle("particle_emoji_anger", FilterType.PARTICLE_EMOJI_ANGER);
        addParticle("particle_chicken", FilterType.PARTICLE_CHICKEN);
        addParticle("particle_leaf", FilterType.PARTICLE_LEAF);
        addParticle("particle_snowflake2", FilterType.PARTICLE_SNOWFLAKE2);

        // The four blend entries end the list at indices 75 to 78, making 79 entries in all.
        addParticle("blend_mul_1", FilterType.BLEND_MUL_1);
        addParticle("blend_mul_2", FilterType.BLEND_MUL_2);
        addParticle("blend_mul_3", FilterType.BLEND_MUL_3);
        addParticle("blend_mul_4", FilterType.BLEND_MUL_4);
    }

    /**
     * Copies type into blendType, so normal and blend chains are built from the same type.
     */
    private static void addFilter(int group, String name, int thumbnailRes, FilterType type) {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.group = group;
        filterInfo.name = name;
        filterInfo.thumbnailRes = thumbnailRes;
        filterInfo.type = type;
        filterInfo.blendType = type;
        filters.add(filterInfo);
    }

    /**
     * Leaves group 0, thumbnailRes 0 and blendType null, so createBlendGpuFilters hands null to
     * FilterFactory for these entries.
     */
    private static void addParticle(String name, FilterType type) {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.name = name;
        filterInfo.type = type;
        filters.add(filterInfo);
    }

    private static void addDualFilter(int group, String name, int thumbnailRes, FilterType type, FilterType blendType) {
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.group = group;
        filterInfo.name = name;
        filterInfo.thumbnailRes = thumbnailRes;
        filterInfo.type = type;
        filterInfo.blendType = blendType;
        filters.add(filterInfo);
    }

    public static String getFilterName(int index) {
        FilterInfo filterInfo = getFilterInfo(index);
        return filterInfo != null ? filterInfo.name : "";
    }

    /**
     * Returns null instead of throwing for a negative index or one at or past the list size.
     */
    public static FilterInfo getFilterInfo(int index) {
        return filters.size() > index && index >= 0 ? filters.get(index) : null;
    }

    /**
     * Needs an in-range index: getFilterInfo returns null otherwise and the switch dereferences
     * its type. Seven types have set values; every other type gets the no-argument FloatPoint.
     */
    public static FloatPoint getFilterParams(int index) {
        FilterInfo filterInfo = getFilterInfo(index);
        FloatPoint fp;
        switch (filterInfo.type) {
        case ORIGINAL:
            fp = new FloatPoint(1.0f, 0.4f);
            break;
        case BEAUTY:
            fp = new FloatPoint(0, 0.0f);
            break;
        case BLONDE:
            fp = new FloatPoint(0.5f, 0);
            break;
        case CHILD:
            fp = new FloatPoint(1f, 0);
            break;
        case ANCIENT:
            fp = new FloatPoint(1f, 0.2f);
            break;
        case BLUISH:
            fp = new FloatPoint(0.5f, 0.4f);
            break;
        case SOLID:
            fp = new FloatPoint(1.0f, 0.2f);
            break;
        default:
            fp = new FloatPoint();
            break;
        }
        return fp;
    }

    /**
     * Matches names exactly and returns the first hit, so of two entries sharing a name only the
     * earlier is found. Null or empty input gives -1.
     */
    public static int indexOfName(String filterName) {
        if (!TextUtils.isEmpty(filterName)) {
            int index = 0;
            for (FilterInfo filterInfo : filters) {
                if (filterInfo.name.equals(filterName)) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    /**
     * Out-of-range indices give a new empty list rather than null, unlike the by-name lookups.
     */
    public static List<GPUImageFilter> createGpuFilters(Context context, int index) {
        if (index < filters.size() && index >= 0) {
            return FilterFactory.createFilters(context, filters.get(index).type);
        } else {
            return new ArrayList<GPUImageFilter>();
        }
    }

    /**
     * Returns null when the name is null, empty or unknown, and uses only the first entry with
     * that name.
     */
    public static List<GPUImageFilter> createGpuFiltersByName(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            for (FilterInfo filterInfo : filters) {
                if (filterInfo.name.equals(name)) {
                    return FilterFactory.createFilters(context, filterInfo.type);
                }
            }
        }

        return null;
    }

    public static List<GPUImageFilter> createGpuFiltersByNames(Context context, String[] filterNames) {
        if (filterNames != null) {
            List<GPUImageFilter> gpuFilters = new ArrayList<GPUImageFilter>();
            for (String filterName : filterNames) {
                // This local filters shadows the static catalogue, so inside the loop it means one
                // name's result.
                List<GPUImageFilter> filters = createGpuFiltersByName(context, filterName);
                if (filters != null) {
                    gpuFilters.addAll(filters);
                }
            }
            // Unknown names are skipped. If none matched, or the array was empty, the result is
            // null rather than an empty list; {"Baby", "nope"} yields only Baby's filters.
            return gpuFilters.isEmpty() ? null : gpuFilters;
        }

        return null;
    }

    /**
     * Same bounds rule as createGpuFilters, but builds from blendType. Among thumbnail entries it
     * differs from type only for Glisten and Halo, and it is null for the particle and blend
     * entries.
     */
    public static List<GPUImageFilter> createBlendGpuFilters(Context context, int index) {
        if (index < filters.size() && index >= 0) {
            return FilterFactory.createFilters(context, filters.get(index).blendType);
        } else {
            return new ArrayList<GPUImageFilter>();
        }
    }

    /**
     * Obtain the number of thumbnails to be displayed.
     */
    public static int getThumbnailCount(){
        // Class initialization runs the static block before this can be called, so callers see 61.
        return thumbnailCount;
    }

    /**
     * Wraps at the top of the thumbnail range: nextIndex(60) is 0, and any index of 60 or more
     * also returns 0.
     */
    public static int nextIndex(int index) {
        return index >= thumbnailCount - 1 ? 0 : index + 1;
    }
    
    /**
     * Wraps the other way: previousIndex(0) is 60 and a negative index also gives 60, but an index
     * past the range such as 70 just returns 69.
     */
    public static int previousIndex(int index) {
        return index <= 0 ? thumbnailCount - 1 : index - 1;
    }
}
