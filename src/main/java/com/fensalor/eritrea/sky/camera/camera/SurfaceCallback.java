/*
 * Receives surface size changes and new camera textures that CameraView relays from its renderer.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.graphics.SurfaceTexture;

public interface SurfaceCallback {
    void onSurfaceChanged(int width, int height);

    void onFrameAvailable(int surfaceWidth, int surfaceHeight, SurfaceTexture surface);
}
