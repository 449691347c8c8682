/*
 * Shows a live camera preview drawn through GPUImage onto a GLSurfaceView, with a filter strip, a
 * filter dialog, a grid overlay, a camera switch and a shutter. The inner CameraController owns
 * the one open Camera: onResume opens it and hands it to GPUImage, and onPause releases it. Both
 * run only once the camera, write and read permissions are granted, which is when cameraManager
 * and cameraController are created. A shot goes to a temporary JPEG, is decoded and saved through
 * GPUImage with the current filter under a folder named after the app; then the temporary file is
 * deleted, the preview restarts and CollectionActivity opens behind an interstitial. An
 * accelerometer listener, live between onResume and onPause, keeps FloatStore set to the screen
 * roll.
 */
package com.fensalor.eritrea.sky.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensalor.eritrea.sky.camera.ads.AdBanner;
import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.fensalor.eritrea.sky.camera.camera.CameraManager;
import com.fensalor.eritrea.sky.camera.filter.pipeline.BlendFilterFactory;
import com.fensalor.eritrea.sky.camera.filter2.Filter;
import com.fensalor.eritrea.sky.camera.filter2.FilterLoader;
import com.fensalor.eritrea.sky.camera.tilt.FloatStore;
import com.fensalor.eritrea.sky.camera.util.AssetUtils;
import com.fensalor.eritrea.sky.camera.util.FilterHelper;
import com.sky.camera.pro.skycamerapro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays null until all three permissions are granted. Every handler that reaches the camera
     * first checks cameraController, which is created at the same time as this field.
     */
    private CameraManager cameraManager;
    private GPUImage gpuImage;
    /**
     * Null while permissions are missing, so onResume, onPause, the switch and the shutter do
     * nothing until then.
     */
    private CameraController cameraController;
    private View switchView;
    /**
     * Rebuilt by applyFilter around each filter it accepts.
     */
    private FilterHelper.FilterSession filterSession;
    /**
     * Last filter accepted from the dialog. The strip in FilterAdapter sets GPUImage's filter
     * directly and leaves this field unchanged, so applyFilter compares only against dialog
     * choices.
     */
    private GPUImageFilter filter;
    private ImageView pictureButton, takeButton, changeFilterButton, gridButton;
    private ImageView gridView;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;
    private List<Filter> filterItems;

    // Camera controller
    private class CameraController {

        /**
         * Null before the first start and after each releaseCamera.
         */
        private Camera camera;
        /**
         * Index of the open camera in cameraManager's list. It starts at the first camera and is
         * cycled by switchCamera.
         */
        private int cameraId;

        public CameraController() {
            cameraId = 0;
        }

        /**
         * Turns on continuous picture focus when the camera offers it, which lets the shutter skip
         * autoFocus. It then gives the camera to GPUImage with the display orientation, and with a
         * horizontal flip for a front camera. The orientation and facing lookups read the cameraId
         * field; every caller passes that same field as the argument, so both agree.
         */
        private void openCamera(int cameraId) {
            camera = openCameraById(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            int orientation = cameraManager.getDisplayOrientation(CameraActivity.this, this.cameraId);
            CameraManager.CameraInfo outInfo = new CameraManager.CameraInfo();
            cameraManager.readCameraInfo(this.cameraId, outInfo);
            boolean isFlipHorizontal = outInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            gpuImage.setUpCamera(camera, orientation, isFlipHorizontal, false);
        }

        /**
         * Returns null when cameraManager.openCamera throws, after printing the stack trace.
         */
        private Camera openCameraById(int cameraId) {
            Camera camera = null;
            try {
                camera = cameraManager.openCamera(cameraId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        /**
         * The preview callback is detached before release so no frame is delivered for a camera
         * that is gone. The field is nulled to mark that nothing is open.
         */
        private void releaseCamera() {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        public void start() {
            openCamera(cameraId);
        }

        public void stop() {
            releaseCamera();
        }

        /**
         * The open camera is released before the next one is opened. The index wraps: with two
         * cameras, 0 goes to 1 and 1 goes back to 0; with one camera it stays 0 and the same
         * camera is reopened.
         */
        public void switchCamera() {
            releaseCamera();
            cameraId = (cameraId + 1) % cameraManager.getCameraCount();
            openCamera(cameraId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView builds the window's content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        initNavigator();
        // Views are looked up before checkPermissions, which may hide switchView.
        initViews();
        checkPermissions();
    }
    /**
     * Interstitial wrapper used for every navigation out of this screen, keyed by cameraIntKey.
     */
    private InterstitialAd2 navigator = null;
    private void initNavigator() {
        navigator = new InterstitialAd2(this, cameraIntKey);
    }

    /**
     * If all three permissions are already granted, builds cameraManager and cameraController and
     * hides the switch button unless the device has both a back and a front camera. Otherwise it
     * asks for all three under request code 1. The rationale check leads to the same request
     * either way, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions(){
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED
            && hasWritePermission == PackageManager.PERMISSION_GRANTED
            && hasReadPermission == PackageManager.PERMISSION_GRANTED) {
            cameraManager = new CameraManager(this);
            cameraController = new CameraController();
            if (!cameraManager.hasBackCamera() || !cameraManager.hasFrontCamera())
                switchView.setVisibility(View.GONE);
        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        1);
            } else {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result indexes follow the order of the request list: camera, write, read. An
        // interrupted request gives no results.
        if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            cameraManager = new CameraManager(CameraActivity.this);
            cameraController = new CameraController();
        }
    }

    /**
     * Takes the new filter when none has been taken yet, or when its class differs from the
     * current one. A filter of the same class as the current one is ignored even if its settings
     * differ, and so is a null once a filter is set. The accepted filter goes to GPUImage and gets
     * a new FilterSession.
     */
    private void applyFilter(GPUImageFilter filter) {
        if (this.filter == null || filter != null && !this.filter.getClass().equals(filter.getClass())) {
            this.filter = filter;
            gpuImage.setFilter(this.filter);
            filterSession = new FilterHelper.FilterSession(this.filter);
        }
    }

    private void initViews() {
        gpuImage = new GPUImage(this);
        // GPUImage gets its surface here, before openCamera hands it a camera in onResume.
        gpuImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));
        switchView = findViewById(R.id.camera_tv_switch);
        switchView.setOnClickListener(this);
        pictureButton = (ImageView) findViewById(R.id.camera_iv_picture);
        takeButton = (ImageView) findViewById(R.id.camera_iv_take);
        changeFilterButton = (ImageView) findViewById(R.id.camera_iv_change_filter);
        gridButton = (ImageView) findViewById(R.id.camera_iv_grid);
        gridView = (ImageView) findViewById(R.id.camera_grid);

        takeButton.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        changeFilterButton.setOnClickListener(this);
        gridButton.setOnClickListener(this);

        filterList = (RecyclerView) findViewById(R.id.filter_rv);
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(this);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(filterLayoutManager);
        // The strip's entries come from the DefaultFiltersJson asset, parsed by FilterLoader;
        // FilterAdapter copies this list.
        filterItems = FilterLoader.parseFilters(AssetUtils.readAssetText(App.getContext(), "DefaultFiltersJson", false));
        filterAdapter = new FilterAdapter(this, filterItems);
        filterList.setAdapter(filterAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_iv_picture:
                // Opens CollectionActivity through the interstitial.
                navigator.showAdThenOpen(CollectionActivity.class, true);
                break;
            case R.id.camera_iv_grid:
                // INVISIBLE rather than GONE keeps the grid's place in the layout while it is
                // hidden.
                gridView.setVisibility(gridView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                break;
            case R.id.camera_iv_take:
                // Without the permissions there is no camera to take with.
                if (cameraController == null)
                    break;
                // If openCamera managed to set continuous picture focus, the shot is taken at
                // once. Otherwise autoFocus runs first, and takePicture follows whether focusing
                // succeeded or not.
                Camera.Parameters camParams = cameraController.camera.getParameters();
                if(camParams.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            takePicture();
                        }
                    });
                }
                break;
            case R.id.camera_tv_switch: {
                // Does nothing until permissions are granted; switchView is also hidden when the
                // device lacks a back or a front camera.
                if (cameraController != null)
                    cameraController.switchCamera();
            }
            break;
            case R.id.camera_iv_change_filter:
                // Dialog choices go through applyFilter, which skips a filter of the same class as
                // the last one taken.
                FilterHelper.showFilterDialog(CameraActivity.this, new FilterHelper.FilterSelectListener() {
                    @Override
                    public void onFilterSelected(GPUImageFilter filter) {
                        applyFilter(filter);
                    }
                });
                break;
        }
    }

    /**
     * Sets the JPEG rotation and takes the picture; the callback then saves it through GPUImage.
     * The camera stops its preview for each capture, so the preview is restarted after the save,
     * or when the written file cannot be decoded.
     */
    private void takePicture(){

        Camera.Parameters params = cameraController.camera.getParameters();
        // The JPEG turns with the camera's mounting and the display, as the preview does. GPUImage
        // saves a front camera's picture flipped vertically, so that one turns 180 degrees more
        // to come out upright.
        int rotation = cameraManager.getDisplayOrientation(this, cameraController.cameraId);
        CameraManager.CameraInfo info = new CameraManager.CameraInfo();
        cameraManager.readCameraInfo(cameraController.cameraId, info);
        // Example: with a display orientation of 90, a back camera's JPEG is rotated 90 and a
        // front camera's 270.
        params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (rotation + 180) % 360 : rotation);
        cameraController.camera.setParameters(params);
        // The supported picture sizes are only logged; the picture size itself is left as the
        // camera has it.
        final List<Camera.Size> supportedSizes = params.getSupportedPictureSizes();
        for (Camera.Size sw: supportedSizes) {
            Log.i("ASDF", "Supported: " + sw.width + "x" + sw.height );
        }
        // Only the JPEG callback is given; no shutter or raw callback is used.
        cameraController.camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // A temporary file in Pictures/MyCameraApp. Null means its folder could not be
                // created, and nothing is saved.
                File pictureFile = createImageFile(MEDIA_TYPE_IMAGE);
                if (pictureFile == null){
                    Log.d("ASDF", "Error creating media file, check storage permissions");
                    return;
                }

                // A write failure is only logged; the decode below then finds no image, and the
                // branch that follows removes the file.
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    fos.write(data);
                } catch (FileNotFoundException e) {
                    Log.d("ASDF", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("ASDF", "Error accessing file: " + e.getMessage());
                }

                Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
                if (bitmap == null) {
                    // Nothing readable was written: the preview that takePicture stopped goes on.
                    pictureFile.delete();
                    camera.startPreview();
                    return;
                }
                final GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
                // The surface stops redrawing every frame until the save completes, when the
                // listener sets continuous rendering again.
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // The saved file is named by the current time in milliseconds, under a folder
                // named after the app, which is the folder CollectionActivity lists.
                gpuImage.saveToPictures(bitmap, getResources().getString(R.string.app_name), System.currentTimeMillis() + ".jpg", new GPUImage.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        // The temporary JPEG is no longer needed once GPUImage has written its own
                        // copy.
                        pictureFile.delete();
                        camera.startPreview();
                        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                        navigator.showAdThenOpen(CollectionActivity.class, true);
                    }
                });
            }
        });
    }

    /**
     * Position 0 is the "original" entry: it shows a fixed drawable and resets to the plain GPUImage
     * filter. Every other position loads its thumb.jpg from the filter's asset folder.
     */
    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        private Context context;
        private List<Filter> filterItems;

        /**
         * The entries are copied into the adapter's own list, so later changes to the caller's
         * list don't reach it.
         */
        public FilterAdapter(Context context, List<Filter> filters) {
            super();
            this.context = context;
            filterItems = new ArrayList<>();
            filterItems.addAll(filters);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_filter_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final FilterViewHolder holder, final int position) {
            if (position == 0) {
                holder.thumbnail.setBackground(context.getResources().getDrawable(R.drawable.origin));
            } else {
                String path = "file:///android_asset/" + filterItems.get(position).getContainFolder() + "thumb.jpg";
                // With DiskCacheStrategy.ALL, Glide keeps both the source and the resized
                // thumbnail on disk, so rebinding does not decode the asset again.
                Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumbnail);
            }
            // Position 0 also takes its label from the list, so the first parsed filter stands for
            // the original entry.
            holder.label.setText(filterItems.get(position).getCodeName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The position captured at bind time stays valid because the adapter's list is
                    // never changed after construction.
                    if (position == 0) {
                        gpuImage.setFilter(new GPUImageFilter());
                        return;
                    }
                    // A fresh blend filter is built from the entry on every tap.
                    gpuImage.setFilter(BlendFilterFactory.createFilter(filterItems.get(position)));
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView thumbnail;

            public FilterViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.filter_item_img);
                label = (TextView) itemView.findViewById(R.id.filter_item_text);
            }
        }
    }
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Builds Pictures/MyCameraApp/IMG_ followed by the local date and time to the second and .jpg,
     * creating the folder when it is missing. It returns only a File path and creates no file. It
     * returns null when the folder cannot be made or when type is anything but MEDIA_TYPE_IMAGE.
     * Two shots in the same second get the same name, so the second overwrites the first.
     */
    private static File createImageFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }

        return mediaFile;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedImage = data.getData();
                int sdkInt = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes the roll of the screen, from the accelerometer's gravity vector, to FloatStore for
     * the sky filter: 0 upright, 90 or 270 on its side.
     */
    private final SensorEventListener tiltListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // atan2 of the x and y gravity components: upright, with x near 0 and y near 9.8,
            // gives 0; turned so that x is near 9.8 and y near 0, it gives 90. A negative angle
            // such as -90 is moved up by 360 to 270.
            float degrees = (float) Math.toDegrees(Math.atan2(event.values[0], event.values[1]));
            FloatStore.setValue(degrees < 0 ? degrees + 360 : degrees);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera whenever the screen leaves the foreground; onResume
        // opens it again.
        if (cameraController != null)
            cameraController.stop();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(tiltListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera at the stored cameraId, so a switched camera stays selected across
        // pause and resume.
        if (cameraController != null)
            cameraController.start();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // SENSOR_DELAY_UI gives a rate suited to updating the screen; the listener is removed in
        // onPause.
        sensorManager.registerListener(tiltListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    private final String cameraInnerKey = "cameraInner";
    private AdBanner bannerAd = null;


    /**
     * Key passed to InterstitialAd2 in initNavigator.
     */
    private final String cameraIntKey = "cameraInt";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(navigator != null) {
            navigator.destroy();
            navigator = null;
        }
    }

    /**
     * For back, the interstitial opens MainActivity and super is skipped, so the default back
     * action is not started. Other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigator.showAdThenOpen(MainActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
