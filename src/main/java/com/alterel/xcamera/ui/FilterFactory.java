/*
 * Turns a FilterType into a fresh, ordered list of GPUImage filters for one camera effect.
 * createFilters builds the types that need a chain of filters or a particle effect itself and
 * sends every other type to createFilter, which returns exactly one filter or throws
 * IllegalStateException. A normal return therefore always holds at least one filter, and every
 * filter in it is newly constructed on that call, so no two calls share filter objects. getFilters
 * and getConfig take an integer index instead of a FilterType and hand it straight to
 * FilterRegistry.
 */
package com.alterel.xcamera.ui;

import android.content.Context;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.beauty2.FloatPoint;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.filter.AmaroFilter;
import com.alterel.xcamera.filter.AssetFragmentFilter;
import com.alterel.xcamera.filter.AssetImageFilter;
import com.alterel.xcamera.filter.AssetLookupFilter;
import com.alterel.xcamera.filter.ClarendonFilter;
import com.alterel.xcamera.filter.GinghamFilter;
import com.alterel.xcamera.filter.LoFiFilter;
import com.alterel.xcamera.filter.LookupFilter;
import com.alterel.xcamera.filter.MayfairFilter;
import com.alterel.xcamera.filter.PerpetuaFilter;
import com.alterel.xcamera.filter.SierraFilter;
import com.alterel.xcamera.filter.ValenciaFilter;
import com.alterel.xcamera.filter.WillowFilter;
import com.alterel.xcamera.particle.CakeParticleFilter;
import com.alterel.xcamera.particle.ChickenParticleFilter;
import com.alterel.xcamera.particle.DogParticleFilter;
import com.alterel.xcamera.particle.LeafParticleFilter;
import com.alterel.xcamera.particle.LipstickParticleFilter;
import com.alterel.xcamera.particle.PeachParticleFilter;
import com.alterel.xcamera.particle.ResourceParticleFilter;
import com.alterel.xcamera.particle.SnowflakeParticleEffect;
import com.alterel.xcamera.particle.SnowflakeParticleEffect2;
import com.alterel.xcamera.particle.StarParticleEffect;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.AssetUtil;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Has only static methods and no fields, so callers need no instance and calls share no state.
 */
public class FilterFactory {

	/**
	 * Returns the filters in the order they are added. For STAGE the list is the tone curve
	 * followed by the normal blend, so callers that chain the list apply the curve before the
	 * overlay. A type with no case here or in createFilter makes createFilter throw, and that
	 * exception passes straight out of this method.
	 */
	public static List<GPUImageFilter> createFilters(Context context, FilterType type) {
		// A new list on every call, so the caller owns it and may change it without touching later
		// results.
		final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		// A null type throws NullPointerException here, because Java switches on an enum through
		// its ordinal.
		switch (type) {
		// Two-step chain: a tone curve read from an .acv asset, then a normal blend with a
		// vignette image loaded through AssetUtil.d.
		case STAGE: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			curveFilter.a(AssetUtil.c(context, "filters/curves/5.acv"));
			filters.add(curveFilter);
			GPUImageNormalBlendFilter overlayFilter = new GPUImageNormalBlendFilter();
			overlayFilter.a(AssetUtil.d(context,
					"filters/vignettes/light.png"));
			filters.add(overlayFilter);
		}
			break;
		// POSTER and BW build the same two filters (a tone curve, then grayscale) and differ only
		// in the curve file, 3.acv against 1.acv.
		case POSTER: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			curveFilter.a(AssetUtil.c(context, "filters/curves/3.acv"));
			filters.add(curveFilter);
			filters.add(new GPUImageGrayscaleFilter());
		}
			break;
		case BW: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			curveFilter.a(AssetUtil.c(context, "filters/curves/1.acv"));
			filters.add(curveFilter);
			filters.add(new GPUImageGrayscaleFilter());
		}
			break;
		// UNREAL and TREE build the same three-step chain from the gray LUT, grayscale and a
		// lighten blend, and differ only in the vignette image (city.png against tree.png). GRAY
		// in createFilter uses the same LUT on its own.
		case UNREAL: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			lutFilter.a(AssetUtil.e(context, "filters/lut/gray.png"));
			filters.add(lutFilter);
			filters.add(new GPUImageGrayscaleFilter());
			GPUImageLightenBlendFilter vignetteFilter = new GPUImageLightenBlendFilter();
			vignetteFilter.a(AssetUtil
					.d(context, "filters/vignettes/city.png"));
			filters.add(vignetteFilter);
		}
			break;
		case TREE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			lutFilter.a(AssetUtil.e(context, "filters/lut/gray.png"));
			filters.add(lutFilter);
			filters.add(new GPUImageGrayscaleFilter());
			GPUImageLightenBlendFilter vignetteFilter = new GPUImageLightenBlendFilter();
			vignetteFilter.a(AssetUtil
					.d(context, "filters/vignettes/tree.png"));
			filters.add(vignetteFilter);
		}
			break;
		// Both the lookup table and the overlay here come through AssetUtil.e. The other blend
		// overlays in this file use AssetUtil.d.
		case SOLID: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			lutFilter.a(AssetUtil.e(context, "filters/solid/lut.png"));
			filters.add(lutFilter);
			GPUImageNormalBlendFilter overlayFilter = new GPUImageNormalBlendFilter();
			overlayFilter.a(AssetUtil.e(context, "filters/solid/overlay.png"));
			filters.add(overlayFilter);
		}
			break;
		case OILPAINT: {
			// Unlike the AssetUtil cases, this filter is given a path, not a loaded asset.
			AssetImageFilter assetImageFilter = new AssetImageFilter(context);
			assetImageFilter.setImagePath("filters/oilpaint/overlay9_16.png");
			filters.add(assetImageFilter);
		}
			break;
		// The asset filters in HALO, GLISTEN and DIAMOND are each built from the Context plus a
		// path, so nothing is loaded in this method. Each of these cases adds a single filter but
		// still goes through this method rather than createFilter.
		case HALO: {
			AssetLookupFilter assetLookupFilter = new AssetLookupFilter(context);
			assetLookupFilter.setAssetPath("filters/halo/overlay.png");
			filters.add(assetLookupFilter);
		}
			break;
		// Mixes both lookup styles. The map is passed as an asset through AssetUtil.e, while the
		// overlay is given to AssetLookupFilter as a path string.
		case MOTTLED: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			lutFilter.a(AssetUtil.e(context, "filters/mottled/map.png"));
			filters.add(lutFilter);
			AssetLookupFilter assetLookupFilter = new AssetLookupFilter(context);
			assetLookupFilter.setAssetPath("filters/mottled/overlay9_16.png");
			filters.add(assetLookupFilter);
		}
			break;
		case GLISTEN: {
			AssetLookupFilter assetLookupFilter = new AssetLookupFilter(context);
			assetLookupFilter.setAssetPath("filters/glisten/overlay9_16.png");
			filters.add(assetLookupFilter);
		}
			break;
		case DIAMOND: {
			AssetLookupFilter assetLookupFilter = new AssetLookupFilter(context);
			assetLookupFilter.setAssetPath("filters/diamond/overlay9_16.png");
			filters.add(assetLookupFilter);
		}
			break;
		// Reuses the fairy LUT that FAIRY loads in createFilter, then adds a hard-light blend with
		// a rainbow overlay.
		case RAINBOW: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			lutFilter.a(AssetUtil.e(context, "filters/lut/fairy.png"));
			filters.add(lutFilter);
			GPUImageHardLightBlendFilter overlayFilter = new GPUImageHardLightBlendFilter();
			overlayFilter.a(AssetUtil.d(context, "filters/overlay/rainbow2.png"));
			filters.add(overlayFilter);
		}
			break;
		// The particle cases take neither the Context nor an asset path, so each adds one filter
		// whose setup happens entirely in its own constructor.
		case PARTICLE_STAR:
			filters.add(new StarParticleEffect());
			break;
		case PARTICLE_PEACH:
			filters.add(new PeachParticleFilter());
			break;
		case PARTICLE_SNOWFLAKE:
			filters.add(new SnowflakeParticleEffect());
			break;
		case PARTICLE_LIPSTICK:
			filters.add(new LipstickParticleFilter());
			break;
		case PARTICLE_CAKE:
			filters.add(new CakeParticleFilter());
			break;
		case PARTICLE_DOG:
			filters.add(new DogParticleFilter());
			break;
		// The four emoji types share ResourceParticleFilter and differ only in the drawable
		// resource id passed to it.
		case PARTICLE_EMOJI_TOMAS:
			filters.add(new ResourceParticleFilter(R.drawable.particle_emoji_tomas_texture));
			break;
		case PARTICLE_EMOJI_SHIT:
			filters.add(new ResourceParticleFilter(R.drawable.particle_emoji_shit_texture));
			break;
		case PARTICLE_EMOJI_KISS:
			filters.add(new ResourceParticleFilter(R.drawable.particle_emoji_kiss_texture));
			break;
		case PARTICLE_EMOJI_ANGER:
			filters.add(new ResourceParticleFilter(R.drawable.particle_emoji_anger_texture));
			break;
		case PARTICLE_CHICKEN:
			filters.add(new ChickenParticleFilter());
			break;
		case PARTICLE_LEAF:
			filters.add(new LeafParticleFilter());
			break;
		case PARTICLE_SNOWFLAKE2:
			filters.add(new SnowflakeParticleEffect2());
			break;
		// Every remaining type, NORMAL included, yields a one-element list, or the
		// IllegalStateException from createFilter.
		default:
			filters.add(createFilter(context, type));
			break;
		}
		return filters;
	}

	// Builds the single filter for types that are not a chain of filters
	private static GPUImageFilter createFilter(Context context, FilterType type) {
		// Every case below assigns filter and the default throws, so Java's definite-assignment
		// check holds at the return.
		GPUImageFilter filter;
		switch (type) {
		case ORIGINAL:
			filter = new GPUImageFilter();
			break;
		// filter is assigned before the lookup filter is configured. This is fine because both
		// variables refer to the same object, so the calls that follow still affect what is
		// returned.
		case NATURE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			// Most a(float) calls in this switch pass 0.80f, CAKE passes 0.60f, and some LUT cases
			// such as RUDDY, CANDY and DEW make no such call at all. Keep this pattern when adding
			// a case that should match one of the groups.
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/nature.png"));
		}
			break;
		case BEAUTY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/beauty.png"));
		}
			break;
		case TEST: {
			GPUImageMultiplyBlendFilter lutFilter = new GPUImageMultiplyBlendFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.d(context, "filters/overlay/multiply.png"));
		}
			break;
		case FAIRY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/fairy.png"));
		}
			break;
		case SCENT: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/scent.png"));
		}
			break;
		case BABY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/baby.png"));
		}
			break;
		case CHILD: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/child.png"));
		}
			break;
		// The only case here that passes 0.60f rather than 0.80f.
		case CAKE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.60f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/cake.png"));
		}
			break;
		case ALICE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/alice.png"));
		}
			break;
		case MUSE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/muse.png"));
		}
			break;
		case ALGA: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/alga.png"));
		}
			break;

		case ICE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/ice.png"));
		}
			break;
		case BALLET: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/ballet.png"));
		}
			break;
		case MORN: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/morn.png"));
		}
			break;
		// No a(float) call is made before the asset is set, unlike NATURE or BEAUTY.
		case RUDDY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/ruddy.png"));
		}
			break;
		case BLONDE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/blonde.png"));
		}
			break;
		case CANDY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/candy.png"));
		}
			break;
		case DEW: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/dew.png"));
		}
			break;
		case PINK: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/pink.png"));
		}
			break;
		case BBQ: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/bbq.png"));
		}
			break;
		case TASTY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/tasty.png"));
		}
			break;
		case SWEETY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/sweety.png"));
		}
			break;
		case FRESH: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/fresh.png"));
		}
			break;
		case LEMONADE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/lemonade.png"));
		}
			break;
		case LANDFORM: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/landform.png"));
		}
			break;
		case SAKURA: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/sakura.png"));
		}
			break;
		case SUNSHINE: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/sunshine.png"));
		}
			break;
		case SUMMER: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/summer.png"));
		}
			break;
		case CALM: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/calm.png"));
		}
			break;
		case SADNESS: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/sadness.png"));
		}
			break;
		case ANCIENT: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(0.80f);
			lutFilter.a(AssetUtil.e(context, "filters/lut/ancient.png"));
		}
			break;
		case YOUTH: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/youth.png"));
		}
			break;
		case GRAY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/gray.png"));
		}
			break;
		case PEACH: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/peach.png"));
		}
			break;
		// MONROE, ROYALBLUE and TOASTER each return a lone tone curve, using 2.acv, 4.acv and
		// 6.acv. These are different files from the curves used by the chained types in
		// createFilters.
		case MONROE: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			filter = curveFilter;
			curveFilter.a(AssetUtil.c(context, "filters/curves/2.acv"));
		}
			break;
		case ROYALBLUE: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			filter = curveFilter;
			curveFilter.a(AssetUtil.c(context, "filters/curves/4.acv"));
		}
			break;
		// The two mapping types build the same filter group and differ only in the name given to
		// StickerInfo.
		case MAPPING_FILTER_SUNSHINE: {
			MappingFilterGroup group = new MappingFilterGroup(0);
			filter = group;
			// The setters run before loadSticker because it receives this StickerInfo. The same
			// object then supplies getLocalPath and getLocalDir for the group.
			StickerInfo info = new StickerInfo(null);
			info.setFrom(0);
			info.setName("sunshine");
			info.setLocalDir("mapping/filter");
			info.setVersion(4);
			// The loaded sticker is used twice: it is handed to the FrameManager and, alongside
			// it, to setConfig.
			Sticker sticker = ConfigUtils.loadSticker(info);
			group.setConfig(sticker,
					new FrameManager(sticker, true, info.getLocalPath()),
					info.getLocalDir());
		}
			break;
		case MAPPING_FILTER_STAR: {
			MappingFilterGroup group = new MappingFilterGroup(0);
			filter = group;
			StickerInfo info = new StickerInfo(null);
			info.setFrom(0);
			info.setName("star");
			info.setLocalDir("mapping/filter");
			info.setVersion(4);
			Sticker sticker = ConfigUtils.loadSticker(info);
			group.setConfig(sticker,
					new FrameManager(sticker, true, info.getLocalPath()),
					info.getLocalDir());
		}
			break;
		case TOASTER: {
			GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
			filter = curveFilter;
			curveFilter.a(AssetUtil.c(context, "filters/curves/6.acv"));
		}
			break;
		// The shader is given only as an asset path string, and no Context is passed.
		case SKIN_DETECT1:
			filter = new AssetFragmentFilter("shaders/skin_detect_fragment.glsl");
			break;
		case SKIN_DETECT2:
			filter = new AssetFragmentFilter("shaders/skin_detect_fragment2.glsl");
			break;
		case WILLOW:
			filter = new WillowFilter();
			break;
		case VALENCIA:
			filter = new ValenciaFilter();
			break;
		case AMARO:
			filter = new AmaroFilter();
			break;
		// LARK, JUNO, SLUMBER and LUDWIG use LookupFilter with a map path and no Context. They
		// differ from the GPUImageLookupFilter cases, which are handed an asset loaded through
		// AssetUtil.e.
		case LARK:
			filter = new LookupFilter("filters/lark/map.png");
			break;
		case GINGHAM:
			filter = new GinghamFilter();
			break;
		case SIERRA:
			filter = new SierraFilter();
			break;
		case JUNO:
			filter = new LookupFilter("filters/juno/map.png");
			break;
		case CLARENDON:
			filter = new ClarendonFilter();
			break;
		// Goes through the same GPUImageLookupFilter route as the lut cases, but its image sits
		// under filters/bluish rather than filters/lut.
		case BLUISH: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/bluish/overlay.png"));
		}
			break;
		case SLUMBER:
			filter = new LookupFilter("filters/slumber/map.png");
			break;
		case LUDWIG:
			filter = new LookupFilter("filters/ludwig/map.png");
			break;
		case PERPETUA:
			filter = new PerpetuaFilter();
			break;
		case LOFI:
			filter = new LoFiFilter();
			break;
		case MAYFAIR:
			filter = new MayfairFilter();
			break;
		case DELICACY: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/delicacy.png"));
		}
			break;
		case MELLOW: {
			GPUImageLookupFilter lutFilter = new GPUImageLookupFilter();
			filter = lutFilter;
			lutFilter.a(AssetUtil.e(context, "filters/lut/mellow.png"));
		}
			break;
		// The four BLEND_MUL types build a multiply blend each and differ only in the overlay
		// file, mul_1.png through mul_4.png. TEST follows the same pattern with multiply.png.
		case BLEND_MUL_1: {
			GPUImageMultiplyBlendFilter blendFilter = new GPUImageMultiplyBlendFilter();
			filter = blendFilter;
			blendFilter.a(AssetUtil
					.d(context, "filters/overlay/mul_1.png"));
		}
			break;
		case BLEND_MUL_2: {
			GPUImageMultiplyBlendFilter blendFilter = new GPUImageMultiplyBlendFilter();
			filter = blendFilter;
			blendFilter.a(AssetUtil
					.d(context, "filters/overlay/mul_2.png"));
		}
			break;
		case BLEND_MUL_3: {
			GPUImageMultiplyBlendFilter blendFilter = new GPUImageMultiplyBlendFilter();
			filter = blendFilter;
			blendFilter.a(AssetUtil
					.d(context, "filters/overlay/mul_3.png"));
		}
			break;
		case BLEND_MUL_4: {
			GPUImageMultiplyBlendFilter blendFilter = new GPUImageMultiplyBlendFilter();
			filter = blendFilter;
			blendFilter.a(AssetUtil
					.d(context, "filters/overlay/mul_4.png"));
		}
			break;
		// Reached by any type with no case in this switch, including the chained and particle
		// types if they are passed here directly rather than through createFilters.
		default:
			throw new IllegalStateException("No filter of that type!");
		}
		return filter;

	}

	/**
	 * The filters of the registry entry at index; see FilterRegistry.createGpuFilters.
	 */
	public static List<GPUImageFilter> getFilters(Context context, int index) {
		// Unlike createFilters, no FilterType is involved here, and the index is passed on
		// unchanged.
		return FilterRegistry.createGpuFilters(context, index);
	}

	/**
	 * The effect parameters of the registry entry at index.
	 */
	public static FloatPoint getConfig(int index) {
		// The index is passed on unchanged, and the FloatPoint from FilterRegistry is returned as
		// is.
		return FilterRegistry.getFilterParams(index);
	}

	/**
	 * A type is buildable only if it has a case in createFilters or in createFilter. NORMAL, PET,
	 * BUILD, PLANTS, OCEAN and MOUNTAIN have a case in neither, so createFilters ends in the
	 * IllegalStateException for them. Each new constant needs a case in one of the two switches
	 * before it can be built.
	 */
	public enum FilterType {
		NORMAL, ORIGINAL, TEST,

		SCENT, BABY, FAIRY, CHILD, CAKE, ALICE, MORN,

		NATURE, BEAUTY, RUDDY, MUSE,

		BLONDE, CANDY, DEW, PINK,

		ALGA, ICE, BALLET,

		BBQ, TASTY, SWEETY, FRESH, LEMONADE,

		PET, LANDFORM, BUILD,

		PLANTS, OCEAN, MOUNTAIN,

		SAKURA, BW, SUNSHINE, SUMMER, CALM, SADNESS, YOUTH,

		ANCIENT, GRAY, PEACH,

		MONROE,

		POSTER,

		ROYALBLUE,

		RAINBOW,

		TOASTER,

		UNREAL, TREE, STAGE,

		GLISTEN,

		SKIN_DETECT1,

		SKIN_DETECT2,

		WILLOW,

		VALENCIA,

		AMARO,

		LARK,

		GINGHAM,

		SIERRA,

		JUNO,

		CLARENDON,

		SOLID,

		BLUISH,

		SLUMBER,

		LUDWIG,

		MAYFAIR,

		PERPETUA,

		LOFI,

		OILPAINT,

		HALO,

		MOTTLED,

		DELICACY,

		MELLOW,

		DIAMOND,

		MAPPING_FILTER_SUNSHINE,

		MAPPING_FILTER_STAR,

		PARTICLE_STAR, PARTICLE_PEACH, PARTICLE_SNOWFLAKE, PARTICLE_LIPSTICK, PARTICLE_CAKE, PARTICLE_DOG, PARTICLE_EMOJI_TOMAS, PARTICLE_EMOJI_SHIT, PARTICLE_EMOJI_KISS, PARTICLE_EMOJI_ANGER, PARTICLE_CHICKEN, PARTICLE_LEAF, PARTICLE_SNOWFLAKE2,

		BLEND_MUL_1, BLEND_MUL_2, BLEND_MUL_3, BLEND_MUL_4
	}
}
