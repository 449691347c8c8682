/*
 * Serves devices before API level 9 as a single back-facing camera whose presence is read from the
 * package manager's camera feature flag.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraManager.CameraBackend {

    private final Context context;

    public LegacyCameraBackend(Context context) {
        this.context = context;
    }

    private boolean hasCameraFeature() {
        PackageManager packageManager = this.context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getCameraCount() {
        // Reports at most one camera: 1 if the device declares the camera feature, otherwise 0.
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int cameraId) {
        // The id is ignored; the no-argument open returns the device's default camera.
        return Camera.open();
    }

    @Override
    public void readCameraInfo(int cameraId, CameraManager.CameraInfo cameraInfo) {
        // These are fixed values: a back-facing camera with an orientation of 90 degrees.
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 90;
    }

    @Override
    public boolean hasCamera(int facing) {
        // Front-facing and any unrecognised facing value both give false.
        switch (facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                return hasCameraFeature();
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                return false;
        }

        return false;
    }
}
