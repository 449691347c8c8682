/*
 * GPUImage two-input blend that multiplies the base image by the second texture. The effect is
 * weighted by the overlay's alpha times mixturePercent. Example: b=0.5, o=0.5, overlay alpha 1 and
 * mixturePercent 0.5 give mix(0.5, 0.25, 0.5) = 0.375.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class MultiplyFilter extends GPUImageMixBlendFilter {
    /**
     * Per channel: b*o, which only ever darkens. Example: b=0.5, o=0.5 gives 0.25. The base alpha
     * is kept.
     */
    private static String fragmentShader =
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
        "    gl_FragColor = vec4(mix(base.rgb, base.rgb * overlay.rgb, overlay.a * mixturePercent), base.a);\n" +
        "}\n";

    public MultiplyFilter() {
        // The shader reads mixturePercent, which the GPUImageMixBlendFilter base class supplies
        // through its mix value.
        super(fragmentShader);
    }
}
