/*
 * Builds the sky filter described by a Filter record and serves as the common base of the built
 * filters. createFilter picks the class from the record's sky type: REPLACE builds a
 * LookupSkyFilter and REMAIN a FilterSkyRemain. Each built filter then gets its blend mode, blend
 * strength and adjust level from the record. The base setters do nothing, so subclasses override
 * only the ones they use, and createBlendFilter maps a BlendMode to a blend filter.
 */
package com.fensalor.eritrea.sky.camera.filter.pipeline;

import com.fensalor.eritrea.sky.camera.filter2.Filter;
import com.fensalor.eritrea.sky.camera.filter.BaseTextureFilter;
import com.fensalor.eritrea.sky.camera.filter.HardLightFilter;
import com.fensalor.eritrea.sky.camera.filter.MultiplyFilter;
import com.fensalor.eritrea.sky.camera.filter.OverlayFilter;
import com.fensalor.eritrea.sky.camera.filter.PassThroughFilter;
import com.fensalor.eritrea.sky.camera.filter.ScreenFilter;
import com.fensalor.eritrea.sky.camera.filter.SoftLightFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public abstract class BlendFilterFactory extends BaseTextureFilter {

	private static final String TAG = "c";

	public static BlendFilterFactory createFilter(Filter filter) {
		// valueOf matches the exact constant name and throws IllegalArgumentException for any
		// other sky type string.
		ApplyMode applyMode = ApplyMode.valueOf(filter.getSkyType());
		switch (applyMode){
			case REPLACE:
				return createLookupFilter(filter);
			case REMAIN:
				return createTwoLayerFilter(filter);
			default:
				return null;
		}
	}

	private static LookupSkyFilter createLookupFilter(Filter metadata) {
		LookupSkyFilter filter = new LookupSkyFilter(metadata.getLookupImagePath(), metadata.getColorImagePath(), metadata.getSkyImagePath(), metadata.isAssetFilter(), metadata.getAdjustLevel());
		filter.setBlendMode(parseBlendMode(metadata.getColorBlendType()), toStrength(metadata.getColorBlendValue()));
		// The adjust level goes to the constructor and again as a percent, so a level of 80 sets
		// strength 0.8.
		filter.setStrengthPercent(metadata.getAdjustLevel());
		return filter;
	}
	
	

	/**
	 * Case is ignored, so "soft_light" gives SOFT_LIGHT. An unknown name falls back to DEFAULT,
	 * while a null value throws from toUpperCase.
	 */
	private static BlendMode parseBlendMode(String value) {
		BlendMode mode = BlendMode.DEFAULT;
		try {
			mode = BlendMode.valueOf(value.toUpperCase());
		} catch (IllegalArgumentException e) {
			/* silent */
		}
		return mode;
	}

	private static float toStrength(int value) {
		// Converts a percent to a fraction: 75 becomes 0.75.
		return value / 100.0f;
	}

	private static FilterSkyRemain createTwoLayerFilter(Filter metadata) {
		FilterSkyRemain filter = new FilterSkyRemain(metadata.getLookupImagePath(), metadata.getColorImagePath(),
				metadata.getSkyLookupPath(), metadata.getSkyColorPath(),
				metadata.isAssetFilter(), metadata.getAdjustLevel());
		filter.setBlendMode(parseBlendMode(metadata.getColorBlendType()), toStrength(metadata.getColorBlendValue()));
		filter.setBlendModeStrength(parseBlendMode(metadata.getSkyColorBlendType()), toStrength(metadata.getSkyColorBlendValue()));
		filter.setStrengthPercent(metadata.getAdjustLevel());
		return filter;
	}


	/**
	 * These empty defaults let the factory call every setter on either subclass.
	 */
	public void setStrength(float strength) {

	}

	public void setBlendMode(BlendMode mode, float strength) {

	}

	public void setStrengthPercent(int value) {

	}

	public void setBlendModeStrength(BlendMode mode, float value) {

	}


	protected GPUImageMixBlendFilter createBlendFilter(BlendMode mode) {
		switch (mode) {
			case MULTIPLY:
				return new MultiplyFilter();
			case OVERLAY:
				return new OverlayFilter();
			case SOFT_LIGHT:
				return new SoftLightFilter();
			case SCREEN:
				return new ScreenFilter();
			case HARD_LIGHT:
				return new HardLightFilter();
			// DEFAULT, like any unmatched mode, yields a pass-through filter.
			case DEFAULT:
			default:
				return new PassThroughFilter();
		}
	}

	public enum BlendMode {
		DEFAULT,
		MULTIPLY,
		OVERLAY,
		SOFT_LIGHT,
		SCREEN,
		HARD_LIGHT,
	}

	public enum ApplyMode {
		REPLACE,
		REMAIN,
		
		;
	}
}
