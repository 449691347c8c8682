/*
 * Blends the second input over the first with the screen formula per colour channel, mixed by
 * overlay alpha times mixturePercent, keeping the base alpha.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class ScreenFilter extends GPUImageMixBlendFilter {
    /**
     * Base 0.5 and overlay 0.5 give 1 - 0.5 * 0.5 = 0.75; for inputs between 0 and 1 the result is
     * never darker than either input.
     */
    public ScreenFilter() {
        super("" +
                "#define SCREEN(base, overlay) 1.0 - (1.0 - base) * (1.0 - overlay)\n" +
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
                "    gl_FragColor = vec4(mix(base.rgb, vec3(SCREEN(base.r, overlay.r), SCREEN(base.g, overlay.g), SCREEN(base.b, overlay.b)), overlay.a * mixturePercent), base.a);\n" +
                "}\n");
    }
}
