/*
 * Blends the second input over the first with the hard light formula, as a GPUImage mix blend
 * filter whose mixturePercent uniform scales the blend.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class HardLightFilter extends GPUImageMixBlendFilter {
    /**
     * For base 0.6, overlay 0.3 gives 2 * 0.6 * 0.3 = 0.36, and overlay 0.8 gives 1 - 2 * 0.4 *
     * 0.2 = 0.84.
     */
    public HardLightFilter() {
        // Hard light picks its branch from overlay below 0.5 per channel, and the result is mixed
        // by overlay.a * mixturePercent. The base alpha is kept.
        super("" +
                "#define HARDLIGHT(base, overlay) overlay < 0.5 ? 2.0 * base * overlay : 1.0 - 2.0 * (1.0 - base) * (1.0 - overlay)\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "uniform lowp float mixturePercent;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    \n" +
                "    gl_FragColor = vec4(mix(base.rgb, vec3(HARDLIGHT(base.r, overlay.r), HARDLIGHT(base.g, overlay.g), HARDLIGHT(base.b, overlay.b)), overlay.a * mixturePercent), base.a);\n" +
                "}\n");
    }
}
