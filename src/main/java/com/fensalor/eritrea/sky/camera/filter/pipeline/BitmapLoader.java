/*
 * Loads bitmaps from the app's assets, decoding each one twice over the same stream. The first
 * pass reads only the bounds; the second decodes the pixels with a power-of-two sample size chosen
 * so the result fits the requested box. loadAsset caps the box at 4096 on both sides, and
 * loadAssetScaled uses the caller's box. On an IOException the stack trace is printed and null is
 * returned.
 */
package com.fensalor.eritrea.sky.camera.filter.pipeline;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fensalor.eritrea.sky.camera.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	private static final String TAG = "a";

	// Doubles the sample size until the scaled image fits the requested bounds
	// (keepAspect: both sides must fit, otherwise one side is enough).
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean keepAspect) {
		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;
		int sampleSize = 1;

		// For 4000x3000 and a 512x512 box with keepAspect, sizes 1, 2 and 4 fail and 8 gives
		// 500x375, so 8 is returned. If the bounds decode failed, outWidth and outHeight are -1
		// and the loop stops at 1.
		while (true) {
			boolean stop = keepAspect ? originalHeight / sampleSize <= reqHeight && originalWidth / sampleSize <= reqWidth : originalHeight / sampleSize <= reqHeight || originalWidth / sampleSize <= reqWidth;
			if (stop) {
				break;
			}
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap decodeSampled(InputStream stream, int reqWidth, int reqHeight, boolean keepAspect) {
		try {
			BitmapFactory.Options bitmapOptions = decodeBounds(stream);
			// Rewinding lets the second decode read the file from its start; an IOException here
			// returns null.
			stream.reset();
			int sampleSize = calculateSampleSize(bitmapOptions, reqWidth, reqHeight, keepAspect);
			bitmapOptions.inSampleSize = sampleSize;
			bitmapOptions.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(stream, null, bitmapOptions);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "png", "jpeg", "gif", "bmp"};

	public static Bitmap loadAsset(String path) {
		AssetManager assets = App.getContext().getAssets();
		// Try-with-resources closes the asset stream after decoding, whether or not decoding
		// succeeds.
		try (InputStream stream = assets.open(path)) {
			return decodeSampled(stream, 4096, 4096, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap loadAssetScaled(String path, int width, int height) {
		AssetManager assets = App.getContext().getAssets();
		try (InputStream stream = assets.open(path)) {
			return decodeSampled(stream, width, height, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}


	private static BitmapFactory.Options decodeBounds(InputStream stream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		return options;
	}
}
