/*
 * Blends the second input over the first with the overlay formula, which picks its branch from the
 * base value per channel, mixed by overlay alpha times mixturePercent with base alpha kept.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class OverlayFilter extends GPUImageMixBlendFilter {
    /**
     * Base 0.3, overlay 0.5 gives 2 * 0.3 * 0.5 = 0.3; base 0.7, overlay 0.5 gives 1 - 2 * 0.3 *
     * 0.5 = 0.7.
     */
    private static String fragmentShader =
        "#define OVERLAY(base, overlay) base < 0.5 ? (2.0 * base * overlay) : (1.0 - 2.0 * (1.0 - base) * (1.0 - overlay))\n\n" +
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
        "    gl_FragColor = vec4(mix(base.rgb, vec3(OVERLAY(base.r, overlay.r), OVERLAY(base.g, overlay.g), OVERLAY(base.b, overlay.b)), overlay.a * mixturePercent), base.a);\n" +
        "}\n";

    public OverlayFilter() {
        super(fragmentShader);
    }
}
