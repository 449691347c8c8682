package com.fensalor.eritrea.sky.camera.filter;

import android.opengl.GLES20;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

/**
 * Filter that blends the overlay image over the base image using the overlay alpha.
 */

public class AlphaBlendFilter extends GPUImageMixBlendFilter {

    private final static String TAG = "b";

    public AlphaBlendFilter() {
        super(SHADER);
    }

    /**
     * Texture id of the second input, handed in by the filter chain that draws this filter.
     */
    public int secondTextureId;

    /**
     * Binds the handed texture in place of the bitmap texture as the second input.
     */
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
    }

    /**
     * Exceptions from pending tasks are logged here instead of propagating into the draw.
     */
    @Override
    protected void runPendingOnDrawTasks() {
        try {
            super.runPendingOnDrawTasks();
        } catch (Exception e) {
            Log.d(TAG, "runPendingOnDrawTasks: " + e.getMessage());
        }
    }

    /**
     * noMean is always 1.0, since max(min(x, 0.0), 1.0) is 1.0. The overlay is therefore blended
     * by its own alpha.
     */
    private final static String SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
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
            "   gl_FragColor = mix(base, overlay, overlay.a * noMean);\n" +
            " }";
}
