package com.fensalor.eritrea.sky.camera.filter;

import android.opengl.GLES20;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

/**
 * Filter that mixes two images depending on their colors (but not alpha level)
 */

public class MixtureFilter extends GPUImageMixBlendFilter {

    private final static String TAG = "a";

    public MixtureFilter() {
        super(SHADER);
    }

    public MixtureFilter(float mixturePercent) {
        super(SHADER, mixturePercent);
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
     * Exceptions from pending on-draw tasks are logged and dropped, so one failed task does not
     * abort the draw.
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
     * Every branch writes only trash.r, and trash starts uninitialised. Because max(min(x, 0.0),
     * 1.0) is always 1.0, noMean is 1, and the output is mix(base, overlay, mixturePercent).
     */
    private final static String SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float mixturePercent;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   \n" +
            "   mediump vec3 trash; \n" +
            "    if (overlay.r < 1000.0 && base.r < 1000.0) { trash.r = base.r + overlay.r; }\n" +
            "    if (overlay.g < 1000.0 && base.g < 1000.0) { trash.r = base.g + overlay.g; }\n" +
            "    if (overlay.b < 1000.0 && base.b < 1000.0) { trash.r = base.b + overlay.b; }\n" +
            "   mediump float noMean = max(min(trash.r + trash.b + trash.g, 0.0), 1.0);\n" +
            "    \n" +
            "   gl_FragColor = mix(base, overlay, noMean * mixturePercent);\n" +
            " }";
}
