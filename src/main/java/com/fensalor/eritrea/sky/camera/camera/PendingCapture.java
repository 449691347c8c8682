package com.fensalor.eritrea.sky.camera.camera;

import android.graphics.Bitmap;

/**
 * Контекст, держащий данные о запрошенном захвате кадра из текущего GL контекста.
 */

public class PendingCapture {

    public interface CaptureCallback {
        void onCaptureStart();
        void onBitmapReady(Bitmap preview);
    }

    /**
     * The output width in pixels passed to captureScaledFrame.
     */
    protected int size;
    protected CaptureCallback callback;
}
