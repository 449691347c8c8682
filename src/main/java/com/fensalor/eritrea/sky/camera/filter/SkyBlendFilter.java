/*
 * Renders the sky layer for sky replacement. The fragment shader takes the camera frame as its
 * first texture and a sky bitmap as its second, and outputs the rotated sky colour with an alpha
 * that rises where the camera pixel is strongly blue. On the Java side, onInit looks up the three
 * uniform locations and seeds the angle from FloatStore. setImageSize uploads width and height,
 * and onDrawArraysPre recomputes and uploads the tilt before every draw.
 */
package com.fensalor.eritrea.sky.camera.filter;

import android.graphics.Point;
import android.opengl.GLES20;

import com.fensalor.eritrea.sky.camera.tilt.FloatStore;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

public class SkyBlendFilter extends GPUImageTwoInputFilter {

	private static final String TAG = "m";

	private boolean smoothEnabled = true;
	private float overrideAngle;
	private boolean overrideEnabled = false;

	private float smoothedAngle = 0;
	private int smoothingFactor = 3;

	private float currentAngle;
	private Point imageSize;

	private int widthLocation, heightLocation;
	private int tiltLocation;


	public SkyBlendFilter() {
		// The shader crops the sky to the output aspect at 0.8 zoom, centred, then rotates the
		// crop about its centre by tiltDegree. For 1080x1920 the ratio is 0.5625, which samples a
		// span of 0.45 by 0.8 starting at x 0.275, y 0.1. Alpha is a smoothstep over blue divided
		// by the RGBA length, so the sky is transparent below 0.44 and opaque above 0.52.
		super("varying highp vec2 textureCoordinate;\n" +
				"uniform sampler2D inputImageTexture;\n" +
				"uniform mediump float width;\n" +
				"uniform mediump float height;\n" +
				"uniform mediump float tiltDegree;\n" +
				"\n" +
				"varying highp vec2 textureCoordinate2;\n" +
				"uniform sampler2D inputImageTexture2;\n" +
				"\n" +
				"mediump vec4 getRotatedSky()\n" +
				"{\n" +
				"   mediump float zoom = 0.8;\n" +
				"   mediump float ratio = width / height;\n" +
				"   mediump float xRatio = ratio < 1.0 ? ratio : 1.0;\n" +
				"   mediump float yRatio = ratio < 1.0 ? 1.0 : 1.0 / ratio;\n" +
				"   mediump float x = textureCoordinate2.x * zoom * xRatio;\n" +
				"   mediump float y = textureCoordinate2.y * zoom * yRatio;\n" +
				"   x += (1.0 - zoom * xRatio) / 2.0;\n" +
				"   y += (1.0 - zoom * yRatio) / 2.0;\n" +
				"   mediump vec2 uv = vec2(x, y);\n" +
				"   mediump float rot = radians(tiltDegree);\n" +
				"   uv -= 0.5;\n" +
				"   mediump mat2 m = mat2(cos(rot), sin(rot), -sin(rot), cos(rot));\n" +
				"   uv = m * uv;\n" +
				"   uv += 0.5;\n" +
				"   return texture2D(inputImageTexture2, uv);\n" +
				"}\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"   mediump vec4 imageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
				"   mediump float blueAdjustedAlpha = smoothstep(0.44, 0.52, imageColor.b / length(imageColor));\n" +
				"\n" +
				"   mediump vec4 sky = getRotatedSky();\n" +
				"\n" +
				"   gl_FragColor = vec4(sky.rgb, blueAdjustedAlpha);\n" +
				"}");
	}

	/**
	 * Eases the stored angle toward the new reading by a third of the shortest signed difference
	 * each frame. Differences beyond ±180 are wrapped, so going from 350 toward 10 the difference
	 * is +20 and the angle becomes about 356.7. Negative readings, and changes under one degree,
	 * return the previous frame's angle unchanged.
	 */
	private float smoothAngle(float angle) {
		if (angle < 0) return currentAngle;
		float diff = angle - smoothedAngle;
		if (diff > 180) diff -= 360;
		if (diff < -180) diff += 360;
		float delta = diff / smoothingFactor;
		if (Math.abs(diff) < 1f) return currentAngle;
		smoothedAngle += delta;
		return smoothedAngle;
	}

	private void updateUniforms() {
		// Without a size the shader gets 1x1, a ratio of 1, so no aspect crop is applied.
		if (imageSize == null) imageSize = new Point(1, 1);
		setFloat(widthLocation, imageSize.x);
		setFloat(heightLocation, imageSize.y);
	}

	public void setImageSize(Point imageSize) {
		this.imageSize = imageSize;
		updateUniforms();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onInitialized(){
		super.onInitialized();
	}

	@Override
	public void onInit(){
		super.onInit();
		widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
		heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");
		tiltLocation = GLES20.glGetUniformLocation(getProgram(), "tiltDegree");
		// Seeding both angles with the current reading keeps the first frames from easing in from
		// zero.
		currentAngle = FloatStore.getValue();
		smoothedAngle = currentAngle;
	}

	@Override
	protected void onDrawArraysPre() {
		super.onDrawArraysPre();
		// With smoothing off the tilt is forced to 0, and an enabled override replaces either
		// result.
		currentAngle = smoothEnabled ? smoothAngle(FloatStore.getValue()) : 0;
		if (overrideEnabled) {
			currentAngle = overrideAngle;
		}
		GLES20.glUniform1f(tiltLocation, currentAngle);
	}
}
