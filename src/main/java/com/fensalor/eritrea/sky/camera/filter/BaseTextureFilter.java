package com.fensalor.eritrea.sky.camera.filter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Filter that could be used as extra filter in CameraRenderer.
 */

public abstract class BaseTextureFilter extends GPUImageFilter {
    
    private static final String TAG = "c";

    /**
     * The value stored here is not read by onDraw in this class.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    private int textureId = 0;

    private int textureIdCache = 0;

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setOutputSize(width, height);
    }

    /**
     * Called on every output size change; subclasses size their own textures here.
     */
    public void setOutputSize(int width, int height) {
    }

    /**
     * Called once the filter is set up; subclasses set up their sub-filters here.
     */
    public void setUpSubFilters() {
    }

    /**
     * The passed texture and buffers are ignored. Only the pending on-draw tasks run, and
     * subclasses must bind their own inputs.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        isInitialized();
    }

    public int getTextureId() {
        return textureId;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setUpSubFilters();
    }

    @Override
    public void ifNeedInit() {
        super.ifNeedInit();
    }
}
