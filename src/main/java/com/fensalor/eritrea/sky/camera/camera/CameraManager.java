/*
 * Wraps camera access behind a CameraBackend chosen once in the constructor by SDK level, and
 * forwards count, open, info and facing checks to it. getDisplayOrientation combines the display's
 * current rotation with the backend's camera info to compute the preview rotation.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

/**
 * Manages instances of {@link Camera}.
 */
public class CameraManager {

    private final CameraBackend backend;

    public CameraManager(Context context) {
        // API level 9 and up get per-camera ids; older devices fall back to a single-camera
        // backend built from the Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.backend = new Api9CameraBackend();
        } else {
            this.backend = new LegacyCameraBackend(context);
        }

    }

    public int getCameraCount() {
        return this.backend.getCameraCount();
    }

    public int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // A rotation outside the four Surface constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraInfo cameraInfo = new CameraInfo();
        readCameraInfo(cameraId, cameraInfo);

        int result;
        // Front cameras add the display rotation and back cameras subtract it, with +360 keeping
        // the result non-negative. For example, a back camera at 90 with the display at 270 gives
        // (90 - 270 + 360) % 360 = 180, and a front camera at 270 with the display at 90 gives 0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public Camera openCamera(int cameraId) {
        return this.backend.openCamera(cameraId);
    }

    public void readCameraInfo(int cameraId, CameraInfo cameraInfo) {
        this.backend.readCameraInfo(cameraId, cameraInfo);
    }

    public boolean hasFrontCamera() {
        return this.backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return this.backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Mutable holder filled in place by readCameraInfo; facing uses the Camera.CameraInfo facing
     * constants and orientation is in degrees.
     */
    public static class CameraInfo {
        public int facing;
        public int orientation;
    }

    public interface CameraBackend {
        int getCameraCount();

        Camera openCamera(int cameraId);

        void readCameraInfo(int cameraId, CameraInfo cameraInfo);

        boolean hasCamera(int facing);
    }
}
