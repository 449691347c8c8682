package com.fensalor.eritrea.sky.camera.filter.pipeline;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.fensalor.eritrea.sky.camera.camera.CameraRenderer.TextureType;
import com.fensalor.eritrea.sky.camera.filter.AlphaBlendFilter;
import com.fensalor.eritrea.sky.camera.filter.MixtureFilter;
import com.fensalor.eritrea.sky.camera.filter.PassThroughFilter;
import com.fensalor.eritrea.sky.camera.util.GlUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Chain that keeps the real sky: lookup and optional colour blend over the whole picture; the sky,
 * the blue-dominant pixels as SkyBlendFilter finds them, is taken from the original and given the
 * sky lookup or the sky colour blend, then laid over it; a final strength mix. Each stage renders
 * into the next slot of the textures array through a single framebuffer.
 */
public class FilterSkyRemain extends BlendFilterFactory {

	private static final String TAG = "d";

	/**
	 * Keeps the colour and puts the sky mask in the alpha: it ramps from 0 to 1 as
	 * blue/length(rgba) goes from 0.44 to 0.52. The lookup and blend stages keep that alpha.
	 */
	private static final String SKY_MASK_SHADER = "varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"   mediump vec4 imageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"   gl_FragColor = vec4(imageColor.rgb, smoothstep(0.44, 0.52, imageColor.b / length(imageColor)));\n" +
			"}";

	/**
	 * Lookup, colour, sky mask, sky and composite.
	 */
	private static final int TEXTURE_COUNT = 5;

	private final GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
	/**
	 * This starts as a pass-through and is replaced by setBlendMode; it draws only when a colour
	 * image has loaded.
	 */
	private GPUImageMixBlendFilter colorFilter = new PassThroughFilter();
	private final GPUImageFilter skyMaskFilter = new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, SKY_MASK_SHADER);
	/**
	 * This is chosen in the constructor and replaced only by setBlendModeStrength, so it is never
	 * null.
	 */
	private GPUImageTwoInputFilter skyFilter;
	private final AlphaBlendFilter skyOverFilter = new AlphaBlendFilter();
	private final MixtureFilter adjustFilter;

	private final String lookupPath;
	private final String colorPath;
	private final String skyLookupPath;
	private final String skyColorPath;

	private boolean hasColorBitmap;
	private boolean hasSkyBitmap;
	private boolean firstFrameDone;

	/**
	 * The stages draw with these buffers of their own, not the ones onDraw is given; only the
	 * final mix uses the caller's cube buffer.
	 */
	private final FloatBuffer cubeBuffer = GlUtils.createFloatBuffer(TextureType.CUBE_OES);
	private final FloatBuffer textureBuffer = GlUtils.createFloatBuffer(TextureType.TEXTURE_0);
	private final FloatBuffer textureBuffer2 = GlUtils.createFloatBuffer(TextureType.TEXTURE_0);

	private int[] framebuffers;
	private int[] textures;

	/**
	 * One of skyLookupPath and skyColorPath is set: the sky colour blend when its image is given,
	 * the sky lookup otherwise.
	 */
	public FilterSkyRemain(String lookupPath, String colorPath, String skyLookupPath, String skyColorPath,
						   boolean keepAspect, float strength) {
		this.lookupPath = lookupPath;
		this.colorPath = colorPath;
		this.skyLookupPath = skyLookupPath;
		this.skyColorPath = skyColorPath;
		// A blend filter takes the sky colour image as its second input; without that image, the
		// sky lookup image serves as the lookup table.
		skyFilter = skyColorPath != null ? new PassThroughFilter() : new GPUImageLookupFilter();
		adjustFilter = new MixtureFilter(strength);
	}

	private void attachTexture(int index) {
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[index], 0);
	}

	/**
	 * Gives the filter its image again; true when the image loaded.
	 */
	private boolean reloadBitmap(GPUImageTwoInputFilter filter, String path) {
		// The old bitmap and GL state are released before the new image is set, since every size
		// change calls this.
		filter.recycleBitmap();
		filter.onDestroy();
		Bitmap bitmap = BitmapLoader.loadAssetScaled(path, 512, 512);
		filter.setBitmap(bitmap);
		return bitmap != null;
	}

	@Override
	public void setStrength(float strength) {
		// Values above 1 are capped, so 150 percent gives 1.0; values below 0 pass through.
		adjustFilter.setMix(strength > 1.0f ? 1.0f : strength);
	}

	@Override
	public void setStrengthPercent(int value) {
		// For example, 75 gives 0.75.
		setStrength(value / 100.0f);
	}

	@Override
	public void setBlendMode(BlendMode blendMode, float strength) {
		// The old filter is destroyed first. The new one is set up in setUpSubFilters and gets the
		// colour image only on the next setOutputSize.
		colorFilter.destroy();
		colorFilter = createBlendFilter(blendMode);
		colorFilter.setMix(strength > 1.0f ? 1.0f : strength);
	}

	/**
	 * The sky colour blend's mode; a sky that takes the sky lookup has none.
	 */
	@Override
	public void setBlendModeStrength(BlendMode mode, float value) {
		if (skyColorPath == null) {
			return;
		}
		skyFilter.destroy();
		GPUImageMixBlendFilter blendFilter = createBlendFilter(mode);
		blendFilter.setMix(value > 1.0f ? 1.0f : value);
		skyFilter = blendFilter;
	}

	@Override
	public void setOutputSize(int width, int height) {
		super.setOutputSize(width, height);
		// Old targets are freed first so that a size change does not leave the previous textures
		// allocated.
		if (framebuffers != null) {
			GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
			GLES20.glDeleteTextures(textures.length, textures, 0);
		}
		// One framebuffer serves every stage; each stage attaches its target texture before
		// drawing.
		framebuffers = GlUtils.createFramebuffers(1);
		textures = GlUtils.createSizedTextures(width, height, TEXTURE_COUNT);

		reloadBitmap(lookupFilter, lookupPath);
		// With no colour path, or a failed load, onDraw leaves out the colour stage.
		hasColorBitmap = colorPath != null && reloadBitmap(colorFilter, colorPath);
		// A failed sky image load leaves out the whole sky part, so the output is the lookup plus
		// the colour only.
		hasSkyBitmap = reloadBitmap(skyFilter, skyColorPath != null ? skyColorPath : skyLookupPath);
	}

	@Override
	public void onDraw(final int textureId, FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
		// idx is the slot last drawn into; each stage reads the previous slot and writes the next.
		// With colour and sky the slots are 0 lookup, 1 colour, 2 mask, 3 sky, 4 composite;
		// without sky the final mix reads slot 0 or 1.
		int idx = 0;
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
		attachTexture(idx);
		lookupFilter.onDraw(textureId, this.cubeBuffer, this.textureBuffer);
		logStep("STEP 1 - LOOKUP");
		if (hasColorBitmap) {
			attachTexture(++idx);
			colorFilter.onDraw(textures[idx - 1], this.cubeBuffer, this.textureBuffer);
			logStep("STEP 2 - COLOR");
		}

		if (hasSkyBitmap) {
			// This is the filtered picture's slot, the base the sky is laid over.
			int filtered = idx;
			// The mask comes from the raw camera texture, like SkyBlendFilter's.
			attachTexture(++idx);
			skyMaskFilter.onDraw(textureId, this.cubeBuffer, this.textureBuffer);
			attachTexture(++idx);
			skyFilter.onDraw(textures[idx - 1], this.cubeBuffer, this.textureBuffer);
			logStep("STEP 3 - SKY");
			attachTexture(++idx);
			// The treated sky, whose alpha is the mask, is the overlay; the filtered picture is
			// the base.
			skyOverFilter.secondTextureId = textures[idx - 1];
			skyOverFilter.onDraw(textures[filtered], this.cubeBuffer, this.textureBuffer);
			logStep("STEP 3 - SKY Source Over");
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getTextureId());
		// The final mix takes the raw camera texture and the last slot drawn, whichever stages
		// ran.
		adjustFilter.secondTextureId = textures[idx];
		adjustFilter.onDraw(textureId, cubeBuffer, this.textureBuffer2);
		logStep("STEP 4 - ADJUSTING");
		// After the first frame logStep logs nothing, so logging does not repeat every frame.
		firstFrameDone = true;
	}

	private void logStep(String step) {
		if (!firstFrameDone) {
			Log.d(TAG, "onDraw: " + lookupPath + " / " + step);
		}
	}

	@Override
	public void setUpSubFilters() {
		super.setUpSubFilters();
		// ifNeedInit also covers filters swapped in by setBlendMode or setBlendModeStrength since
		// the last setup.
		lookupFilter.ifNeedInit();
		colorFilter.ifNeedInit();
		skyMaskFilter.ifNeedInit();
		skyFilter.ifNeedInit();
		skyOverFilter.ifNeedInit();
		adjustFilter.ifNeedInit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (framebuffers != null) {
			// The textures and the framebuffer exist only once setOutputSize has run.
			GLES20.glDeleteTextures(textures.length, textures, 0);
			GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
		}
		lookupFilter.recycleBitmap();
		lookupFilter.destroy();
		colorFilter.recycleBitmap();
		colorFilter.destroy();
		skyMaskFilter.destroy();
		skyFilter.recycleBitmap();
		skyFilter.destroy();
		skyOverFilter.destroy();
		adjustFilter.destroy();
	}
}
