/*
 * Renders camera preview frames through GL filters onto a GLSurfaceView, and serves screenshot and
 * scaled capture requests. onSurfaceCreated builds the programs and the SurfaceTexture and hands
 * the texture to the callback. onSurfaceChanged sizes the offscreen textures from the preview size
 * given earlier to setPreviewSize, then recomputes vertex and texture coordinates. Each
 * onDrawFrame draws the camera texture into an offscreen texture, filters it and draws the result
 * to the screen. frameAvailable and pendingSave are shared between the camera callback thread and
 * the GL thread under the renderer's own monitor, and a positive delayFrames routes frames through
 * a ring of textures so each appears that many frames later.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.fensalor.eritrea.sky.camera.App;
import com.fensalor.eritrea.sky.camera.c.GlContextSetup;
import com.fensalor.eritrea.sky.camera.filter.BaseTextureFilter;
import com.fensalor.eritrea.sky.camera.filter.ShaderProgram;
import com.fensalor.eritrea.sky.camera.util.FileUtils;
import com.fensalor.eritrea.sky.camera.util.GlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Custom renderer for camera and filters rendering.
 */
@SuppressWarnings("WeakerAccess")
public class CameraRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    private static float DEFAULT_SCALE = 40;

    public static final String TAG = "e";

    /**
     * Input & output image size
     */
    protected int previewWidth, previewHeight;
    /**
     * Offscreen image size, set in onSurfaceChanged to the preview size with its sides swapped;
     * every offscreen texture and image-size viewport uses it.
     */
    protected int imageWidth, imageHeight;

    /**
     * GL surface size from onSurfaceChanged; the screen viewport, saveFrame and captures all read
     * this area.
     */
    protected int surfaceWidth, surfaceHeight;

    /**
     * List of textures that will hold camera frame capture data
     */
    private int[] frameTextures;
    /**
     * Texture buffers for rendering (in and out for camera frames manipulations)
     */
    protected int[] outputTextureIds,
            /**
             * Texture buffer for camera preview
             */
            oesTextureIds;
    /**
     * A single framebuffer whose colour attachment onDrawFrame switches between frame textures and
     * the output texture.
     */
    private int[] framebuffers;

    /**
     * Vertex buffers for rendering
     */
    protected FloatBuffer cubeBuffer,
            screenCubeBuffer,
            textureBuffer,
            flatTextureBuffer;

    /**
     * updateBuffers turns rotation, flips and scale type into texture coordinates and quad
     * vertices.
     */
    private Rotation rotation;
    private boolean flipX, flipY;
    private GPUImage.ScaleType scaleType;

    /**
     * Filters used for rendering
     */
    protected ShaderProgram inputProgram;
    /**
     * outputFilter draws the final image to the screen, and also does the offscreen filter pass
     * when extraFilter is null.
     */
    protected GPUImageFilter outputFilter;
    protected BaseTextureFilter extraFilter;

    /**
     * Texture and frame synchronization
     */
    protected SurfaceTexture surfaceTexture;
    /**
     * ready gates onDrawFrame; frameAvailable is set by onFrameAvailable and consumed in
     * onDrawFrame, both under this object's monitor.
     */
    protected boolean ready, frameAvailable;

    /**
     * Marks that the current frame should be saved to disk on next renderer loop
     */
    protected boolean pendingSave;

    /**
     * Number of frames and last frame index
     */
    private int delayFrames, delayIndex;

    /**
     * Queue to hold indices of previous frames
     */
    private ArrayDeque<Integer> delayQueue;

    /**
     * Runnables queue for synchronized GL thread usage
     */
    protected Queue<Runnable> runOnDraw, runOnDrawEnd;

    /**
     * Queue to hold frame capture requests
     */
    protected Queue<PendingCapture> captureQueue;

    /**
     * onSurfaceChanged calls this without a null check, so it must be set before the surface is
     * sized.
     */
    protected RendererCallback callback;

    protected float clearRed, clearGreen, clearBlue, clearAlpha;

    /**
     * Maps a corner texture coordinate onto a crop inset: a non-zero coordinate becomes 1 - a and
     * zero becomes a. With a = 0.1, 0 becomes 0.1 and 1 becomes 0.9, so the quad samples the
     * centre 80% of the texture.
     */
    protected float adjustCoordinate(float f, float a) {
        return f != 0.0f ? 1.0f - a : a;
    }

    /**
     * Stops texture update if set to false
     */
    public void pause() {
        // ready is cleared outside the lock, so onDrawFrame returns early from its next call;
        // frameAvailable is cleared under the same monitor onFrameAvailable holds.
        ready = false;
        synchronized (this) {
            frameAvailable = false;
        }
    }

    /**
     * Each call creates fresh textures and a framebuffer at the given size. frameTextures gets
     * delayFrames + 1 entries: with delayFrames 3, slots 0 to 2 form the delay ring; with 0, slot
     * 0 is drawn into directly.
     */
    protected void initFramebuffers(int width, int height) {
        // Helper textures needed for rendering

        // Camera output texture
        outputTextureIds = GlUtils.createSizedTexture(width, height);

        // Context textures that hold previous frames for delayed rendering
        frameTextures = GlUtils.createSizedTextures(width, height, delayFrames + 1);

        // Local framebuffers
        framebuffers = GlUtils.createFramebuffers(1);
    }

    /**
     * Sets camera preview size
     */
    public void setPreviewSize(Size size) {
        previewWidth = size.getWidth();
        previewHeight = size.getHeight();
    }

    /**
     * Drains the queue in order while holding its lock, so anything else locking the queue waits
     * until the drain ends; tasks added during the drain on this thread run in the same call.
     */
    protected void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Initialize surface texture for camera previews.
     */
    private void initSurfaceTexture() {
        // Each call makes a new OES texture for the camera stream and binds a new SurfaceTexture
        // to it, whose frame notifications arrive at onFrameAvailable.
        oesTextureIds = GlUtils.createTexture();
        // The texture of an earlier surface is released before its replacement is made.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(oesTextureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Default on destroy implementation.
     */
    public void onDestroy() {
        // Proper destroying of GL thread not implemented
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    /**
     * Needs a current GL context, so it runs from onSurfaceCreated; each filter is initialised
     * here before onSurfaceChanged gives it a size.
     */
    protected void initGl() {
        String glVersion = GLES20.glGetString(GLES20.GL_VERSION);

        if (glVersion != null) {
            Log.d(TAG, "OpenGL ES version: " + glVersion);
        }

        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        inputProgram.initialize();
        outputFilter.ifNeedInit();
        if (extraFilter != null) {
            extraFilter.ifNeedInit();
        }
    }

    // Capture code section

    public interface RendererCallback {
        void onTextureReady(SurfaceTexture texture);
        void onSizeChanged(int width, int height);
        /**
         * Called from onFrameAvailable while the renderer's monitor is held.
         */
        void onFrameUpdated();
    }

    public enum TextureType {
        CUBE_OES, CUBE_2D,
        TEXTURE_0, TEXTURE_90, TEXTURE_180, TEXTURE_270
    }

    /**
     * Captures current GLES buffer to disk.
     */
    public void saveFrame() {
        // Reads the whole surface from the framebuffer bound at the time, which in onDrawFrame is
        // the default one; the rows arrive bottom first and saveBitmap flips them.
        int[] screenshotBuffer = readFullFrame();
        saveBitmap(screenshotBuffer, surfaceWidth, surfaceHeight);
    }

    /**
     * Takes the centre half of the given size and downsamples it by nearest neighbour to
     * outputSize pixels wide, keeping the crop's aspect. For 1080 x 1920 and outputSize 270, the
     * crop is 540 x 960 at (270, 480), outputHeight is 480 and both scale factors are 2.
     */
    private Bitmap captureScaledFrame(int x, int y, int w, int h, int outputSize) {

        int xCropped = w / 4,
                yCropped = h / 4;

        int cropWidth = w / 2,
                cropHeight = h / 2;

        int outputHeight = (int) (outputSize * ((float)cropHeight / (float)cropWidth));

        int[] pixelsBuffer = new int[cropWidth * cropHeight];
        int[] bitmapBuffer = new int[outputSize * outputHeight];

        IntBuffer buffer = IntBuffer.wrap(pixelsBuffer);
        buffer.position(0);

        float scaleWidthFactor = (float)cropWidth / (float)outputSize;
        float scaleHeightFactor = (float)cropHeight / (float)outputHeight;

        try {
            GLES20.glReadPixels(xCropped, yCropped, cropWidth, cropHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

            int pixel;
            for (int yO = 0; yO < outputHeight; yO++) {
                // The source row yO*scale is truncated before it is scaled by cropWidth, the ints a
                // row spans, so the offset lands on a row's start.
                int oRow = (int)(yO * scaleHeightFactor) * cropWidth;
                // GL rows run bottom-up, so output row yO is written to bitmap row outputHeight -
                // yO - 1.
                int bitmapRow = (outputHeight - yO - 1) * outputSize;

                for (int xO = 0; xO < outputSize; xO++) {
                    // xO * scaleWidthFactor stays below cropWidth, so the index does not leave the
                    // current source row.
                    int resultIndex = (int)(oRow + xO * scaleWidthFactor);
                    pixel = pixelsBuffer[resultIndex];

                    // Swaps the lowest and third bytes, exchanging R and B so the RGBA bytes read
                    // by GL fit the ARGB int layout Bitmap uses.
                    bitmapBuffer[bitmapRow + xO] = (pixel & 0xff00ff00) | ((pixel & 0x000000ff) << 16) | ((pixel & 0x00ff0000) >> 16);
                }
            }
            return Bitmap.createBitmap(bitmapBuffer, outputSize, outputHeight, Bitmap.Config.RGB_565);
        } catch (GLException e) {
            return null;
        }
    }

    /**
     * Attaches the given slot as colour target of whichever framebuffer is bound, so callers bind
     * framebuffers[0] first.
     */
    private void attachFrameTexture(int delayIndex) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTextures[delayIndex], 0);
    }

    /**
     * Flips the image vertically and swaps R and B, as in captureScaledFrame, then writes a JPEG
     * at quality 90. Errors are printed.
     */
    private void saveBitmap(int[] bitmap, int width, int height) {
        int[] requestBitmap = new int[width * height];

        int pixel;
        for (int yOff = 0, i = 0; yOff < height; yOff++) {
            int lineOffset = yOff * width;
            int iOff = (height - yOff - 1) * width;
            for (int xOff = 0; xOff < width; xOff++) {
                i = xOff + lineOffset;
                pixel = bitmap[i];

                requestBitmap[xOff + iOff] = (pixel & 0xff00ff00) | ((pixel & 0x000000ff) << 16) | ((pixel & 0x00ff0000) >> 16);
            }
        }

        Bitmap image = Bitmap.createBitmap(requestBitmap, width, height, Bitmap.Config.ARGB_8888);

        try {
            File outputFile = FileUtils.createOutputFile();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
                image.recycle();
                // The finished file is handed to the media scanner with a listener that does
                // nothing on completion.
                MediaScannerConnection.scanFile(App.getContext(), new String[]{outputFile.getAbsolutePath()}, null, new MediaScanListener());
                outputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
                image.recycle();
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Converts a rectangle with a top-left origin to GL's bottom-left origin: with surfaceHeight
     * 1920, rows 100 to 300 are read from GL y 1620, 200 rows high.
     */
    private int[] readPixels(int fromX, int fromY, int toX, int toY) {

        int width = toX - fromX,
                height = toY - fromY;

        int[] buffer = new int[width * height];

        IntBuffer ib = IntBuffer.wrap(buffer);
        ib.position(0);

        GLES20.glReadPixels(fromX, surfaceHeight - toY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        return buffer;
    }

    private int[] readFullFrame() {
        return readPixels(0, 0, surfaceWidth, surfaceHeight);
    }

    protected void updateBuffers() {
        // These locals shadow the image-size fields and hold the surface size, turned to match the
        // rotation.
        float imageWidth = surfaceWidth;
        float imageHeight = surfaceHeight;

        // Swap dimensions for 90 and 270 degree rotations

        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            imageWidth = surfaceHeight;
            imageHeight = surfaceWidth;
        }

        // The imageHeight field was set to previewWidth, so wScale and hScale hold the preview's
        // own width and height.
        int wScale = this.imageHeight;
        int hScale = this.imageWidth;

        // With rotation 90, a 1080 x 1920 surface and a 1920 x 1080 preview, the locals become
        // 1920 x 1080, both ratios are 1, and ratioWidth and ratioHeight are 1, so there is no
        // inset and the quad is unchanged.
        float ratio1 = imageWidth / wScale;
        float ratio2 = imageHeight / hScale;

        float ratioMax = Math.max(ratio1, ratio2);
        float ratioDivider = 1f;

        int imageWidthNew = Math.round(wScale * ratioMax);

        float ratioWidth = imageWidthNew / ratioDivider / imageWidth;

        int imageHeightNew = Math.round(hScale * ratioWidth);

        float ratioHeight = imageHeightNew / ratioDivider / imageHeight;

        float[] cube = GlUtils.CUBE_VERTICES;
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipX, flipY);
        float distVertical = 0;
        float distHorizontal = 0;

        // Centre crop keeps the full-screen quad and pulls the texture coordinates inwards by half
        // the share cut off; other scale types keep the coordinates and shrink the quad instead.
        if (scaleType == GPUImage.ScaleType.CENTER_CROP) {
            distHorizontal = (1 - 1f / ratioWidth) / 2;
            distVertical = (1 - 1f / ratioHeight) / 2;
            textureCords = new float[]{
                    adjustCoordinate(textureCords[0], distHorizontal), adjustCoordinate(textureCords[1], distVertical),
                    adjustCoordinate(textureCords[2], distHorizontal), adjustCoordinate(textureCords[3], distVertical),
                    adjustCoordinate(textureCords[4], distHorizontal), adjustCoordinate(textureCords[5], distVertical),
                    adjustCoordinate(textureCords[6], distHorizontal), adjustCoordinate(textureCords[7], distVertical),
            };
        } else {
            cube = new float[]{
                    GlUtils.CUBE_VERTICES[0] / ratioHeight, GlUtils.CUBE_VERTICES[1] / ratioWidth,
                    GlUtils.CUBE_VERTICES[2] / ratioHeight, GlUtils.CUBE_VERTICES[3] / ratioWidth,
                    GlUtils.CUBE_VERTICES[4] / ratioHeight, GlUtils.CUBE_VERTICES[5] / ratioWidth,
                    GlUtils.CUBE_VERTICES[6] / ratioHeight, GlUtils.CUBE_VERTICES[7] / ratioWidth,
            };
        }

        // The buffers are rewritten in place and rewound to 0 so the next draw reads from the
        // first float.
        cubeBuffer.clear();
        cubeBuffer.put(cube).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Serves at most one request per frame, reading the surface-sized area from whichever
     * framebuffer onDrawFrame left bound; a null bitmap from a failed read is still passed to
     * onBitmapReady.
     */
    private void processCaptureQueue() {
        if (!captureQueue.isEmpty()) {
            PendingCapture capture = captureQueue.poll();
            capture.callback.onCaptureStart();
            Bitmap bitmap = captureScaledFrame(0, 0, surfaceWidth, surfaceHeight, capture.size);
            capture.callback.onBitmapReady(bitmap);
        }
    }

    // Render section

    @Override
    public void onDrawFrame(GL10 gl) {

        if (!ready) {
            return;
        }

        synchronized (this) {
            // Binding the default framebuffer first makes saveFrame read the screen rather than an
            // offscreen texture.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            if (pendingSave) {
                saveFrame();
                pendingSave = false;
            }
        }

        runAll(runOnDraw);
        runAll(runOnDrawEnd);

        int requestedTexture = -1;
        boolean drawOutput = true;

        // Without delay, the camera frame goes into slot delayFrames, which is 0 here, and is used
        // at once as the filter input.
        if (delayFrames <= 0) {

            GLES20.glViewport(0, 0, imageWidth, imageHeight);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
            attachFrameTexture(delayFrames);

            inputProgram.draw(oesTextureIds[0], cubeBuffer, textureBuffer);
            requestedTexture = frameTextures[delayFrames];
        } else if (delayQueue.size() < delayFrames) {
            // While the ring fills, frames are stored but nothing is drawn to the screen.
            drawOutput = false;
        } else {
            // Takes the oldest stored slot; with delayFrames 3 the frame shown was stored three
            // calls earlier.
            int delayedIndex = delayQueue.poll();
            requestedTexture = frameTextures[delayedIndex];
        }

        if (drawOutput) {
            GLES20.glViewport(0, 0, imageWidth, imageHeight);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, outputTextureIds[0], 0);

            if (extraFilter != null) {
                // The extra filter gets the framebuffer handle through setTextureId and draws from
                // its own inputs rather than requestedTexture.
                extraFilter.setTextureId(framebuffers[0]);
                extraFilter.onDraw(requestedTexture, cubeBuffer, flatTextureBuffer);
            } else {
                outputFilter.onDraw(requestedTexture, cubeBuffer, flatTextureBuffer);
            }

            // Second pass: the filtered output texture is drawn over the whole surface using
            // screenCubeBuffer.
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            outputFilter.onDraw(outputTextureIds[0], screenCubeBuffer, flatTextureBuffer);
            // With drawOutput reset, the store step below runs on every call when delayFrames is
            // positive, not only while the ring fills.
            drawOutput = false;
        }

        if (delayFrames > 0) {
            if (!drawOutput) {
                // Stores the current camera frame into slot delayIndex after that slot's older
                // frame was drawn above, then queues the slot.
                GLES20.glViewport(0, 0, imageWidth, imageHeight);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
                attachFrameTexture(delayIndex);

                inputProgram.draw(oesTextureIds[0], cubeBuffer, textureBuffer);
                delayQueue.offer(delayIndex);
            }

            // delayIndex wraps at delayFrames, so with 3 it cycles 0, 1, 2, 0.
            delayIndex++;
            if (delayIndex % delayFrames == 0) {
                delayIndex = 0;
            }
        }

        synchronized (this) {
            if (frameAvailable) {
                // The image latched here is what the next call draws, so the drawn camera texture
                // lags by one onDrawFrame call.
                surfaceTexture.updateTexImage();
                frameAvailable = false;
            }
        }

        processCaptureQueue();
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Synchronized on the renderer, the same monitor onDrawFrame holds while consuming the
        // flag and calling updateTexImage.
        frameAvailable = true;
        if (callback != null) {
            callback.onFrameUpdated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        surfaceWidth = width;
        surfaceHeight = height;

        callback.onSizeChanged(surfaceWidth, surfaceHeight);

        // A 1920 x 1080 preview gives a 1080 x 1920 image; setPreviewSize must have run before
        // this.
        imageWidth = previewHeight;
        imageHeight = previewWidth;

        initFramebuffers(imageWidth, imageHeight);

        GLES20.glViewport(0, 0, width, height);

        inputProgram.setOutputSize(imageWidth, imageHeight);
        outputFilter.onOutputSizeChanged(imageWidth, imageHeight);

        if (extraFilter != null) {
            extraFilter.onOutputSizeChanged(imageWidth, imageHeight);
        }

        // Runs last because it needs both the surface size and the image size set above.
        updateBuffers();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlContextSetup.queryInfo(gl);

        // The programs are built before the SurfaceTexture, and the clear colour set after initGl
        // replaces the white it sets.
        initGl();
        initSurfaceTexture();
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        if (callback != null) {
            callback.onTextureReady(surfaceTexture);
        }
        // Set last so onDrawFrame only runs once the programs and SurfaceTexture exist.
        ready = true;
    }
}
