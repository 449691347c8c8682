/*
 * Runs a whole shot on CameraActivity under Robolectric: three shadows replace Camera.takePicture,
 * GPUImage's PixelBuffer and MediaScannerConnection.scanFile, and the gpuimage package is
 * instrumented so the PixelBuffer shadow reaches it. The test grants permissions, turns off the
 * camera interstitial, rotates the display, clicks the shutter and fires autofocus, then pumps a
 * loop that feeds GPUImage's waiting save and idles the main looper until the gallery is started.
 * It ends by checking the one saved file, the empty second folder, the restarted preview and the
 * finishing activity.
 */
package com.fensalor.eritrea.sky.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.ads.mediation.RemoteConfig;
import com.sky.camera.pro.skycamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Taking a picture, with stand-ins for the device parts the host lacks: the camera's JPEG bytes,
 * the GPU of GPUImage's offscreen save, and the media scanner's callback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TakePictureTest.JpegCamera.class, TakePictureTest.OffscreenGpu.class, TakePictureTest.CallingBackScanner.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class TakePictureTest {

    /**
     * A camera that stops its preview and hands its picture callback a real 8x6 JPEG.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow is attached to; it is passed to the callback and its preview is
         * stopped.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // An 8x6 blue frame compressed at quality 90 gives a small JPEG that decodes back to a
            // real image.
            Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // The preview is stopped before the JPEG callback as a device camera does, so the
            // final isPreviewing check shows the app restarted it. The shutter and raw callbacks
            // are never called.
            camera.stopPreview();
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    /**
     * GPUImage's offscreen surface: it runs the renderer and reads back a picture of its size.
     */
    @Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer", isInAndroidSdk = false)
    public static class OffscreenGpu {
        /**
         * Size from the constructor and the renderer given later; getBitmap needs setRenderer to
         * have run first.
         */
        private int width;
        private int height;
        private GLSurfaceView.Renderer renderer;

        /**
         * Replaces PixelBuffer's constructor, so no EGL surface is made; only the requested size
         * is kept.
         */
        @Implementation
        protected void __constructor__(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            // Surface created, then sized, the order GLSurfaceView uses, so the renderer sets up
            // its filter and viewport before any frame.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        }

        @Implementation
        protected Bitmap getBitmap() {
            // Drawing one frame runs the renderer's queued work and its filter; the returned
            // bitmap is a blank one of the buffer's size, so the saved picture's pixels are not
            // checked.
            renderer.onDrawFrame(null);
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Implementation
        protected void destroy() {
        }
    }

    /**
     * A media scanner that reports each scanned file.
     */
    @Implements(MediaScannerConnection.class)
    public static class CallingBackScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back on the calling thread for each path at once with a file URI; the mime
            // types are ignored.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * True while GPUImage's save waits for the preview's GL thread, which the host does not run.
     */
    private static boolean saveWaitsForGlThread() {
        // Takes a snapshot of all live threads; only a thread in WAITING whose stack holds
        // getBitmapWithFilterApplied counts, so TIMED_WAITING or a thread that has moved on gives
        // false.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() != Thread.State.WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("getBitmapWithFilterApplied")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pictureIsSavedToTheAppFolderAndTheGalleryOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared helpers from CameraScreenTest prepare the phone and read private fields by
        // name.
        CameraScreenTest.preparePhone(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the camera interstitial off, the shot path does not wait on an ad.
        context.getSharedPreferences(RemoteConfig.PREFS_NAME, 0).edit().putBoolean("cameraInt_enable", false).commit();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GPUImage gpuImage = (GPUImage) CameraScreenTest.field(camera, "gpuImage");

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Turned to landscape, the back camera's JPEG turns with the display: 90 - 270 gives 180.
        shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Without continuous focus, the click only requests autofocus; no picture is taken yet.
        camera.findViewById(R.id.camera_iv_take).performClick();
        // Without continuous focus the shot waits for one autofocus pass.
        Camera device = (Camera) CameraScreenTest.field(CameraScreenTest.field(camera, "cameraController"), "camera");
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        // No file is written before the focus callback, so the app folder does not exist yet.
        assertFalse(new File(pictures, "MyCameraApp").exists());
        // Focus is reported as failed, and the shot still goes ahead.
        shadowOf(device).invokeAutoFocusCallback(false, device);
        assertEquals(180, shadowOf(device.getParameters()).getRotation());

        // At most 500 rounds of 10 ms, about five seconds. peekNextStartedActivity leaves the
        // intent queued for getNextStartedActivity below, and the loop stops as soon as an
        // activity is started. Each round idles the main looper so results posted from the save
        // thread are delivered.
        for (int i = 0; i < 500 && shadowOf(camera).peekNextStartedActivity() == null; i++) {
            if (saveWaitsForGlThread()) {
                // Drawing a frame on this thread runs the work GPUImage queued for its GL thread,
                // which releases the waiting save.
                gpuImage.getRenderer().onDrawFrame(null);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent gallery = shadowOf(camera).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), gallery.getComponent().getClassName());
        String[] saved = new File(pictures, "Sky Filter Camera").list();
        assertEquals(1, saved.length);
        // list() returns null for a missing folder, so this also requires that folder to exist
        // while holding no files.
        assertEquals(0, new File(pictures, "MyCameraApp").list().length);
        assertTrue(shadowOf(device).isPreviewing());
        assertTrue(camera.isFinishing());
    }
}
