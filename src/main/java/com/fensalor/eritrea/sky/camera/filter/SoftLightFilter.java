/*
 * Blends an overlay texture onto the base with the soft light formula on each RGB channel, mixing
 * toward the result by the overlay's alpha times mixturePercent and keeping the base alpha.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class SoftLightFilter extends GPUImageMixBlendFilter {

  public SoftLightFilter() {
    // Below an overlay of 0.5 a channel becomes 2bo + b²(1−2o), otherwise sqrt(b)(2o−1) + 2b(1−o).
    // For base 0.25 and overlay 0.75 that gives 0.25 + 0.125 = 0.375.
    super("#define SOFTLIGHT(base, overlay) (overlay < 0.5) ? 2.0 * base * overlay + base * base * (1.0 - 2.0 * overlay) : sqrt(base) * (2.0 * overlay - 1.0) + 2.0 * base * (1.0 - overlay)\n\nvarying highp vec2 textureCoordinate;\nvarying highp vec2 textureCoordinate2;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n\nuniform lowp float mixturePercent;\n\nvoid main()\n{\n    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n    \n    gl_FragColor = vec4(mix(base.rgb, vec3(SOFTLIGHT(base.r, overlay.r), SOFTLIGHT(base.g, overlay.g), SOFTLIGHT(base.b, overlay.b)), overlay.a * mixturePercent), base.a);\n}\n");
	}
}
