/*
 * Answers CameraManager's backend queries through the multi-camera android.hardware.Camera calls
 * available from API level 9, mapping camera ids to facing and mounting orientation.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Api9CameraBackend implements CameraManager.CameraBackend {
    /**
     * Scans ids in ascending order and returns the first whose facing matches, or -1 when none
     * does or the device reports no cameras.
     */
    private int findCameraByFacing(int facing) {
        int result = -1;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (facing == cameraInfo.facing) {
                result = i;
                break;
            }
        }

        return result;
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int cameraId) {

        return Camera.open(cameraId);
    }

    @Override
    public void readCameraInfo(int cameraId, CameraManager.CameraInfo cameraInfo) {
        // Reads into a fresh platform CameraInfo and copies only facing and orientation into the
        // caller's object.
        Camera.CameraInfo internal = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, internal);

        cameraInfo.facing = internal.facing;
        cameraInfo.orientation = internal.orientation;
    }

    @Override
    public boolean hasCamera(int facing) {
        return findCameraByFacing(facing) != -1;
    }
}
