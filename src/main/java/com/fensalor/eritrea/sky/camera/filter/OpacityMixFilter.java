/*
 * Mixes the second input over the first, weighted by the overlay alpha times the mixturePercent
 * uniform of the GPUImage mix blend filter.
 */
package com.fensalor.eritrea.sky.camera.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

/**
 * Filter that mixes the overlay over the base image by the overlay alpha scaled by the mix percent.
 */

public class OpacityMixFilter extends GPUImageMixBlendFilter {

    public OpacityMixFilter() {
        super(SHADER);
    }

    /**
     * min(..., 0.0) is at most 0, so max(..., 1.0) gives noMean 1.0 for any finite sum and the
     * weight reduces to mixturePercent * overlay.a; with mixturePercent 0.5 and overlay alpha 0.8
     * the result is 40% overlay.
     */
    private final static String SHADER =
            " varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinate2;\n" +
                    " \n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2;\n" +
                    "\n" +
                    " uniform highp float mixturePercent;\n" +
                    " \n" +
                    " void main()\n" +
                    " {\n" +
                    "   mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "   mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "   \n" +
                    "   mediump vec3 trash; \n" +
                    "    if (overlay.r < 1000.0 && base.r < 1000.0) { trash.r = base.r + overlay.r; }\n" +
                    "    if (overlay.g < 1000.0 && base.g < 1000.0) { trash.g = base.g + overlay.g; }\n" +
                    "    if (overlay.b < 1000.0 && base.b < 1000.0) { trash.b = base.b + overlay.b; }\n" +
                    "   mediump float noMean = max(min(trash.r + trash.b + trash.g, 0.0), 1.0);\n" +
                    "    \n" +
                    "   gl_FragColor = mix(base, overlay, mixturePercent * overlay.a * noMean);\n" +
                    " }";
}
