/*
 * Runs a multi-pass filter on one offscreen framebuffer, writing each pass into the next of a row
 * of same-sized textures. The passes are a colour lookup table, an optional colour blend, and,
 * when a sky bitmap is loaded, a sky mask plus a composite of that sky over the filtered image. A
 * last pass mixes the camera frame with the final result at the chosen strength. The calls go in
 * this order: construction, setBlendMode, setUpSubFilters, then setOutputSize, which sizes the
 * textures from textureCount and loads the bitmaps, before onDraw.
 */
package com.fensalor.eritrea.sky.camera.filter.pipeline;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import com.fensalor.eritrea.sky.camera.camera.CameraRenderer.TextureType;
import com.fensalor.eritrea.sky.camera.util.GlUtils;
import com.fensalor.eritrea.sky.camera.filter.AlphaBlendFilter;
import com.fensalor.eritrea.sky.camera.filter.MixtureFilter;
import com.fensalor.eritrea.sky.camera.filter.PassThroughFilter;
import com.fensalor.eritrea.sky.camera.filter.SkyBlendFilter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public class LookupSkyFilter extends BlendFilterFactory {

	private static final String TAG = "b";

	private GPUImageLookupFilter lookupFilter;
	private GPUImageMixBlendFilter colorFilter;

	private SkyBlendFilter skyFilter;
	private AlphaBlendFilter skyOverFilter;
	private MixtureFilter adjustFilter;

	private final String lookupPath;
	private final String colorPath;
	private final String skyPath;
	private boolean keepAspect;

	private boolean skyEnabled = true;
	private boolean adjustEnabled = true;

	private float strength;
	/**
	 * Number of textures allocated for each output size; it starts at 4 and grows by one with
	 * every setBlendMode call.
	 */
	private int textureCount;
	/**
	 * Set by setOutputSize from whether each bitmap loaded; onDraw skips the colour pass and the
	 * sky passes when their flags are false.
	 */
	private boolean hasLookupBitmap;
	private boolean hasColorBitmap;
	private boolean hasSkyBitmap;
	private boolean downsample;

	private Size outputSize;

	private FloatBuffer cubeBuffer;
	private FloatBuffer textureBuffer;
	private FloatBuffer textureBuffer2;

	private int[] framebuffers;
	private int[] textures;

	private boolean texturesAllocated;
	private boolean initialized;
	private boolean firstFrameDone;

	/**
	 * The constructor sets downsample, so bitmaps are decoded to fit 512x512.
	 */
	private Bitmap loadBitmap(String path) {
		if (downsample) {
			return BitmapLoader.loadAssetScaled(path, 512, 512);
		} else {
			return BitmapLoader.loadAsset(path);
		}
	}

	private void resizeFramebuffers(int width, int height, int availableTextures, boolean force) {
		// setOutputSize passes force, so on that path the textures and framebuffer are always
		// rebuilt at the new size.
		if (!force && outputSize != null && (outputSize.getWidth() == width || outputSize.getHeight() == height))
			return;
		outputSize = new Size(width, height);
		if (framebuffers != null) {
			GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
		}
		if (textures != null) {
			GLES20.glDeleteTextures(textures.length, textures, 0);
		}
		// A single framebuffer is reused, and each pass attaches a different texture as its colour
		// target.
		framebuffers = GlUtils.createFramebuffers(1);
		textures = GlUtils.createSizedTextures(width, height, availableTextures);
		texturesAllocated = true;
	}

	private void logBitmap(Bitmap bitmap, String step) {
		if (bitmap != null && !bitmap.isRecycled()) {
			Log.d(TAG, "debugLog: " + step + " \t/ Size = " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	public LookupSkyFilter(String lookupPath, String colorPath, String skyPath, boolean keepAspect, float strength) {
		this.lookupPath = lookupPath;
		this.colorPath = colorPath;
		this.skyPath = skyPath;
		this.keepAspect = keepAspect;
		this.strength = strength;

		cubeBuffer = GlUtils.createFloatBuffer(TextureType.CUBE_OES);
		textureBuffer = GlUtils.createFloatBuffer(TextureType.TEXTURE_0);
		textureBuffer2 = GlUtils.createFloatBuffer(TextureType.TEXTURE_0);
		downsample = true;
		initFilters();
	}

	/**
	 * Needs the shared framebuffer bound; the draws that follow land in textures[index].
	 */
	private void attachTexture(int index) {
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[index], 0);
	}

	private void initFilters() {
		lookupFilter = new GPUImageLookupFilter();
		colorFilter = new PassThroughFilter();
		skyFilter = new SkyBlendFilter();
		skyOverFilter = new AlphaBlendFilter();
		adjustFilter = new MixtureFilter(strength);
		textureCount = 4;
	}

	@Override
	public void setStrength(float strength) {
		// Only values above 1 are clamped; the result sets the mix between the camera frame and
		// the filtered image.
		this.strength = strength > 1.0f? 1.0f : strength;
		adjustFilter.setMix(this.strength);
	}

	@Override
	public void setOutputSize(int width, int height) {
		super.setOutputSize(width, height);
		resizeFramebuffers(width, height, textureCount, true);
		skyFilter.setImageSize(new Point(width, height));

		if (lookupPath != null) { // FILTER;
			// Each sub-filter drops its old bitmap and GL state before taking the bitmap loaded
			// for the new size.
			lookupFilter.recycleBitmap();
			lookupFilter.onDestroy();
			Bitmap bitmap = loadBitmap(lookupPath); 
			lookupFilter.setBitmap(bitmap);
			hasLookupBitmap = (bitmap != null);
			logBitmap(bitmap, lookupPath);
		}
		if (skyPath != null) { // sky
			skyFilter.recycleBitmap();
			skyFilter.onDestroy();
			Bitmap bitmap = loadBitmap(skyPath);
			skyFilter.setBitmap(bitmap);
			hasSkyBitmap = (bitmap != null);
			logBitmap(bitmap, skyPath);
		}
		if (colorPath != null) { // BLEND MODE
			colorFilter.recycleBitmap();
			colorFilter.onDestroy();
			Bitmap bitmap = loadBitmap(colorPath);
			colorFilter.setBitmap(bitmap);
			hasColorBitmap = (bitmap != null);
			logBitmap(bitmap, colorPath);
		}
	}

	@Override
	public void onDraw(final int textureId, FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
		try {
			// idx tracks the last texture written. With colour and sky: the LUT goes to 0, colour
			// to 1 reading 0, the sky mask to 2 from the camera frame, and the composite to 3 over
			// 1 and 2, so the adjust pass reads 3. Without colour the composite goes to 2 over 0
			// and 1. Without sky the adjust pass reads the LUT or colour result.
			int idx = 0;
			// draw LUT
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
			attachTexture(idx);
			{
				lookupFilter.onDraw(textureId, this.cubeBuffer, this.textureBuffer);
				if (!firstFrameDone)
					Log.d(TAG, "onDraw: " + lookupPath + " / STEP 1 - LOOKUP ");
			}
			if (hasColorBitmap) {
				attachTexture(++idx);
				{
					colorFilter.onDraw(textures[idx - 1], this.cubeBuffer, this.textureBuffer);
					if (!firstFrameDone)
						Log.d(TAG, "onDraw: " + lookupPath + " / STEP 2 - COLOR ");
				}
			} else {
				if (!firstFrameDone)
					Log.d(TAG, "onDraw: " + lookupPath + " / STEP 2 - COLOR SKIP ");
			}

			// draw sky
			if (hasSkyBitmap && skyEnabled) {
				attachTexture(++idx);
				{
					// The sky pass reads the original camera texture, so its blue-based mask comes
					// from unfiltered colours.
					skyFilter.onDraw(textureId, this.cubeBuffer, this.textureBuffer);
					if (!firstFrameDone)
						Log.d(TAG, "onDraw: " + lookupPath + " / STEP 3 - SKY ");
				}
				// composite the sky over the filtered image
				attachTexture(++idx);
				{
					
					skyOverFilter.secondTextureId = textures[idx-1];
					skyOverFilter.onDraw(textures[idx-2], this.cubeBuffer, this.textureBuffer);
					if (!firstFrameDone)
						Log.d(TAG, "onDraw: " + lookupPath + " / STEP 3 - SKY Source Over");
					
				}
			}


			// Adjust
			{
				// The final pass draws into the framebuffer named by getTextureId(), using the
				// caller's vertex buffer instead of this filter's own.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getTextureId());
				adjustFilter.secondTextureId = textures[idx];
				adjustFilter.onDraw(textureId, cubeBuffer, this.textureBuffer2);
				if (!firstFrameDone)
					Log.d(TAG, "onDraw: " + lookupPath +" / STEP 4 - ADJUSTING"); 
			}

			// From here on the per-pass logs are skipped, so they print only for the first frame.
			firstFrameDone = true;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException in any pass skips the remaining passes of that frame.
			e.printStackTrace();
		}
	}


	@Override
	public void setBlendMode(BlendMode blendMode, float strength) {
		if (strength > 1.0f) strength = 1.0f;
		if (colorFilter != null){
			// The previous colour filter is destroyed before it is replaced, so its resources are
			// released.
			colorFilter.destroy();
		}
		colorFilter = this.createBlendFilter(blendMode);
		colorFilter.setMix(strength);
		// Each call reserves one more texture, which takes effect when setOutputSize next
		// allocates.
		textureCount++;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Textures and framebuffers are deleted only once setOutputSize has allocated them.
		if (texturesAllocated) {
			GLES20.glDeleteTextures(textures.length, textures, 0);
			GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
		}
		Log.d(TAG, "onDestroy: Recycling");
		lookupFilter.recycleBitmap();
		lookupFilter.destroy();
		colorFilter.recycleBitmap();
		colorFilter.destroy();
		skyFilter.recycleBitmap();
		skyFilter.destroy();
		skyOverFilter.destroy();
		adjustFilter.destroy();
	}

	@Override
	public void setStrengthPercent(int value) {
		// A value of 80 becomes strength 0.8.
		setStrength(value / 100.0f);
	}

	@Override
	public void setUpSubFilters() {
		super.setUpSubFilters();
		// Initialises each sub-filter that is not yet initialised, so all five are ready before
		// the first onDraw.
		lookupFilter.ifNeedInit();
		skyFilter.ifNeedInit();
		colorFilter.ifNeedInit();
		skyOverFilter.ifNeedInit();
		adjustFilter.ifNeedInit();
		initialized = true;
	}

	@Override
	public String toString() {
		return "FilterApplied{" +
				"FILE_NAME_LOOKUP='" + lookupPath + '\'' +
				", FILE_NAME_COLOR='" + colorPath + '\'' +
				", FILE_NAME_SKY='" + skyPath + '\'' +
				'}';
	}
}
