/*
 * A GLSurfaceView that hosts a CameraRenderer, forwards its callbacks to a SurfaceCallback, and
 * routes touches to a gesture detector and optional listeners. The renderer and the
 * SurfaceCallback must be set before surface or lifecycle events arrive, because onPause,
 * surfaceDestroyed, setFrameSize and the renderer callbacks use them without null checks. Touches
 * pass through the gesture detector first, then an intercept listener that can stop them, then the
 * focus listener, and finally the exposure slider listener.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class CameraView extends GLSurfaceView implements CameraRenderer.RendererCallback {

    private CameraRenderer cameraRenderer;

    private FocusTouchListener focusTouchListener;
    private FocusTouchListener exposureSliderListener;

    /**
     * Set lazily on the first touch after layout and then kept, so later size changes do not
     * update it.
     */
    private Point viewCenter;
    private SurfaceCallback camera;
    private int frameDelay;

    private GestureDetector gestureDetector;
    private InterceptTouchListener interceptTouchListener;

    public final static String TAG = CameraView.class.getSimpleName();
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private boolean handleGestureTouch(MotionEvent event) {
        if (gestureDetector == null) {
            return false;
        }

        // Move events count as handled whatever the detector returns, so drags never reach the
        // focus listener.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            gestureDetector.onTouchEvent(event);
            return true;
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    private void initViewCenter() {
        if (this.viewCenter != null) {
            return;
        }
        // Before layout the size is 0, so the center stays null and the next touch tries again.
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            return;
        }

        // Integer division rounds down; for example, a 1081 by 1921 view gives (540, 960).
        this.viewCenter = new Point(this.getWidth() / 2, this.getHeight() / 2);
        Log.d(TAG, "initViewCenterPoint: center initialized\t" + this.viewCenter.x + "\t" + this.viewCenter.y);
    }

    @Override
    public void onFrameUpdated() {

        // Asks GLSurfaceView to schedule a draw each time the renderer reports a new camera frame.
        this.requestRender();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.camera.onSurfaceChanged(width, height);
    }

    @Override
    public void onTextureReady(SurfaceTexture surface) {
        // Passes the view's current size along with the texture, not the size last reported to
        // onSizeChanged.
        this.camera.onFrameAvailable(this.getWidth(), this.getHeight(), surface);
    }

    public CameraRenderer getCameraRenderer() {
        return this.cameraRenderer;
    }

    public Point getViewCenter() {
        return this.viewCenter;
    }

    @Override
    public void onPause() {
        // The renderer is paused before GLSurfaceView pauses its rendering thread.
        this.cameraRenderer.pause();
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.initViewCenter();

        boolean handled = handleGestureTouch(event);

        if (this.interceptTouchListener != null) {
            // The gesture detector has already seen the event by now; an intercept returns false
            // and skips both the focus and exposure listeners.
            if (this.interceptTouchListener.onInterceptTouch(event)) {
                return false;
            }
        }

        if (!handled && this.focusTouchListener != null && this.viewCenter != null) {
            this.focusTouchListener.onFocusTouch(event, this.viewCenter);
        }

        if (this.exposureSliderListener == null) {
            return handled;
        }

        // The exposure listener receives every event that was not intercepted, including ones the
        // gesture detector handled, always with a null center.
        this.exposureSliderListener.onFocusTouch(event, null);

        return handled;
    }

    public void setCamera(SurfaceCallback camera) {
        this.camera = camera;
    }

    public void setCameraRenderer(CameraRenderer cameraRenderer) {
        this.cameraRenderer = cameraRenderer;
    }

    public void setExposureSliderListener(FocusTouchListener exposureSliderListener) {
        this.exposureSliderListener = exposureSliderListener;
    }

    public void setFocusTouchListener(FocusTouchListener focusTouchListener) {
        this.focusTouchListener = focusTouchListener;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public void setFrameSize(Size frameSize) {
        this.cameraRenderer.setPreviewSize(frameSize);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setInterceptTouchListener(InterceptTouchListener interceptTouchListener) {
        this.interceptTouchListener = interceptTouchListener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        // Renderer cleanup runs after GLSurfaceView has handled the loss of the surface.
        this.cameraRenderer.onDestroy();
    }


    public interface InterceptTouchListener {
        /**
         * @param event
         * @return true if the touch event should not be passed on to the focus and exposure listeners
         */
        boolean onInterceptTouch(MotionEvent event);
    }

    public interface FocusTouchListener {

        /**
         * @param motionEvent to be handled
         * @param centerPoint center of the CameraView, or null
         */

        boolean onFocusTouch(MotionEvent motionEvent, Point centerPoint);
    }
}
