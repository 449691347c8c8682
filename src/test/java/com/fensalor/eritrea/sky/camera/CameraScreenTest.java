/*
 * Robolectric tests of the camera screen on a simulated phone with OpenGL ES 2, a back camera at
 * orientation 90 and a front camera at 270. Private fields such as the GPUImage instance and the
 * camera controller are read by reflection, so tests can check the opened camera id, the
 * renderer's rotation and flip, and the preview filter's class after taps on the filter strip,
 * effect dialog and switch. Permissions are granted before the activity is built unless a test
 * checks the request flow, and the main looper is idled so posted work runs.
 */
package com.fensalor.eritrea.sky.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.fensalor.eritrea.sky.camera.camera.CameraManager;
import com.fensalor.eritrea.sky.camera.filter.pipeline.FilterSkyRemain;
import com.fensalor.eritrea.sky.camera.filter.pipeline.LookupSkyFilter;
import com.fensalor.eritrea.sky.camera.tilt.FloatStore;
import com.sky.camera.pro.skycamerapro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * The three permissions the screen asks for, in the order the request is expected to list
     * them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks only at fields declared by the object's runtime class, not inherited ones; a missing
     * name throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Registers a camera id with its facing and sensor orientation in the shadow camera list,
     * which is what Camera.getCameraInfo then reports.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The phone: OpenGL ES 2 and a back and a front camera.
     */
    static void preparePhone(Context context) {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in the lower,
        // so 0x20000 reads as ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        // The shadow activity manager reports this through getDeviceConfigurationInfo.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /**
     * Each test starts from this phone.
     */
    @Before
    public void phone() {
        preparePhone(context);
    }

    /**
     * Granting first lets the screen open the camera during setup; idling then runs what it
     * posted.
     */
    private CameraActivity openWithPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private static GPUImageFilter previewFilter(CameraActivity camera) throws Exception {
        // The preview filter lives in GPUImage's private filter field.
        return (GPUImageFilter) field(field(camera, "gpuImage"), "filter");
    }

    @Test
    public void previewStripAndFiltersWork() throws Exception {
        CameraActivity camera = openWithPermissions();

        // The back camera, id 0, opens first; its rotation follows its sensor orientation of 90,
        // with no flip.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        GPUImage gpuImage = (GPUImage) field(camera, "gpuImage");
        assertEquals(Rotation.ROTATION_90, gpuImage.getRenderer().getRotation());
        assertFalse(gpuImage.getRenderer().isFlippedVertically());

        RecyclerView strip = camera.findViewById(R.id.filter_rv);
        // Four entries, labelled Original, Sunset, Clear and Haze; the first thumbnail must have a
        // background.
        assertEquals(4, strip.getAdapter().getItemCount());
        String[] labels = {"Original", "Sunset", "Clear", "Haze"};
        for (int i = 0; i < labels.length; i++) {
            View item = strip.getChildAt(i);
            assertEquals(labels[i], ((TextView) item.findViewById(R.id.filter_item_text)).getText().toString());
        }
        assertNotNull(strip.getChildAt(0).findViewById(R.id.filter_item_img).getBackground());

        // Taps switch the preview filter: Sunset gives LookupSkyFilter, Clear gives
        // FilterSkyRemain and Original a plain GPUImageFilter.
        strip.getChildAt(1).performClick();
        assertEquals(LookupSkyFilter.class, previewFilter(camera).getClass());
        strip.getChildAt(2).performClick();
        assertEquals(FilterSkyRemain.class, previewFilter(camera).getClass());
        strip.getChildAt(0).performClick();
        assertEquals(GPUImageFilter.class, previewFilter(camera).getClass());
    }

    @Test
    public void effectDialogAppliesThePickedFilterOnce() throws Exception {
        CameraActivity camera = openWithPermissions();

        // Opens the effect list dialog; performItemClick at position 1 picks grayscale.
        camera.findViewById(R.id.camera_iv_change_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        GPUImageFilter grayscale = previewFilter(camera);
        assertEquals(GPUImageGrayscaleFilter.class, grayscale.getClass());

        // Picking the same entry again must keep the same filter object rather than build a new
        // one.
        camera.findViewById(R.id.camera_iv_change_filter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertSame(grayscale, previewFilter(camera));
    }

    @Test
    public void withoutPermissionsAllThreeAreAskedAndTheCameraWaitsForThem() throws Exception {
        // Without granted permissions no camera controller is built during setup.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();

        assertNull(field(camera, "cameraController"));
        // The request uses code 1 and lists all three permissions.
        assertEquals(1, shadowOf(camera).getLastRequestedPermission().requestCode);
        assertEquals(java.util.Arrays.asList(PERMISSIONS),
                java.util.Arrays.asList(shadowOf(camera).getLastRequestedPermission().requestedPermissions));
        // Before the answer, taps on take and switch and an interrupted request set nothing up.
        camera.findViewById(R.id.camera_iv_take).performClick();
        camera.findViewById(R.id.camera_tv_switch).performClick();
        // An empty result, as an interrupted request delivers, leaves the camera unset.
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(field(camera, "cameraController"));

        // The request's dialog pauses the screen; the result comes before it resumes.
        controller.pause();
        camera.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // After resume the controller exists and has opened the back camera.
        assertNotNull(field(camera, "cameraController"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The controller's private camera field holds the opened device.
        Camera device = (Camera) field(field(camera, "cameraController"), "camera");
        controller.pause();
        // Pausing must release the camera device.
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void switchShowsOnlyWithFrontAndBackCamerasAndCyclesThem() throws Exception {
        CameraActivity camera = openWithPermissions();
        GPUImage gpuImage = (GPUImage) field(camera, "gpuImage");
        View switchView = camera.findViewById(R.id.camera_tv_switch);
        // Both facings are present, so the switch is visible.
        assertEquals(View.VISIBLE, switchView.getVisibility());
        switchView.performClick();
        // Each tap moves to the other camera: 0 to 1, then back to 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera's preview is mirrored: GPUImage keeps that mirror as a flip of the
        // turned camera texture.
        assertTrue(gpuImage.getRenderer().isFlippedVertically());
        // The front camera's sensor orientation of 270 becomes the rotation.
        assertEquals(Rotation.ROTATION_270, gpuImage.getRenderer().getRotation());
        switchView.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(gpuImage.getRenderer().isFlippedVertically());

        // With only a back camera left, a fresh screen hides the switch.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera = openWithPermissions();
        assertEquals(View.GONE, camera.findViewById(R.id.camera_tv_switch).getVisibility());
    }

    @Test
    public void gridButtonShowsAndHidesTheGrid() {
        CameraActivity camera = openWithPermissions();
        View grid = camera.findViewById(R.id.camera_grid);
        // The grid starts invisible.
        assertEquals(View.INVISIBLE, grid.getVisibility());
        // A touch at the control's centre, where its word lies over it, reaches the control.
        View control = camera.findViewById(R.id.camera_iv_grid);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // Window coordinates of the control's centre, where its label overlaps it.
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        View screen = camera.getWindow().getDecorView();
        // A down and an up 10 ms later at that point form a tap routed through the window's view
        // tree, so whichever view wins the hit test receives it.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // A tap's click is posted to the looper rather than run during dispatch, so it must be
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A second click hides the grid again.
        camera.findViewById(R.id.camera_iv_grid).performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());
    }

    @Test
    public void pictureButtonOpensTheGalleryAndBackOpensHome() {
        CameraActivity camera = openWithPermissions();
        camera.findViewById(R.id.camera_iv_picture).performClick();
        // Idles so the posted activity start happens before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CollectionActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen, so getNextStartedActivity sees only this screen's starts.
        camera = openWithPermissions();
        // Back must open the home screen rather than just finish.
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayOrientationCountsRotationAgainstBackAndWithFrontCamera() {
        CameraActivity camera = openWithPermissions();
        // A separate CameraManager is built on the running screen only to compute orientations.
        CameraManager manager = new CameraManager(camera);
        ShadowDisplay display = shadowOf(camera.getWindowManager().getDefaultDisplay());

        // Worked numbers: the expectations match (orientation − degrees + 360) % 360 for the back
        // camera and (orientation + degrees) % 360 for the front; at rotation 0 that gives 90 and
        // 270.
        display.setRotation(Surface.ROTATION_0);
        assertEquals(90, manager.getDisplayOrientation(camera, 0));
        assertEquals(270, manager.getDisplayOrientation(camera, 1));

        display.setRotation(Surface.ROTATION_270);
        // At 270 degrees: back (90 − 270 + 360) % 360 = 180, front (270 + 270) % 360 = 180.
        assertEquals(180, manager.getDisplayOrientation(camera, 0));
        assertEquals(180, manager.getDisplayOrientation(camera, 1));
    }

    @Test
    public void tiltIsReadFromTheAccelerometerWhileTheScreenIsInFront() {
        // The accelerometer is added before the screen is built, so the screen can find it and
        // register during setup.
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // No permissions are granted; the tilt reading does not wait for them.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();

        // Gravity along +x, −x and +y; the expected rolls are 90, 270 and 0 degrees, compared
        // within 1e-4.
        float[][] gravities = {{9.81f, 0f, 0f}, {-9.81f, 0f, 0f}, {0f, 9.81f, 0f}};
        float[] rolls = {90f, 270f, 0f};
        for (int i = 0; i < rolls.length; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravities[i]).build());
            // Each event reaches the registered listeners at once, and the roll is read back from
            // the static FloatStore.
            assertEquals(rolls[i], FloatStore.getValue(), 1e-4f);
        }

        controller.pause();
        // Pausing must unregister the sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
