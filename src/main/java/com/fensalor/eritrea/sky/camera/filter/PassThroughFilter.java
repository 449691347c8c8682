/*
 * Draws the first input texture unchanged, alpha included, as a GPUImage mix blend filter so it
 * takes the same two inputs as the other blend filters.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

public final class PassThroughFilter extends GPUImageMixBlendFilter {
    public PassThroughFilter() {
        super("" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "\n" +
                "uniform highp float mixturePercent;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    \n" +
                "    gl_FragColor = base;\n" +
                "    \n" +
                "}\n");
    }
}
