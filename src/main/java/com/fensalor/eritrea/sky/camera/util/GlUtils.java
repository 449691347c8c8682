package com.fensalor.eritrea.sky.camera.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.fensalor.eritrea.sky.camera.camera.CameraRenderer.TextureType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Texture, framebuffer and vertex buffer helpers of the renderer and the filter chains. The GL
 * calls must run on the GL thread.
 */
public class GlUtils {

    /**
     * A full-screen quad as a triangle strip of x,y pairs.
     */
    public static final float[] CUBE_VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * One external OES texture, the kind a SurfaceTexture of the camera writes into.
     */
    public static int[] createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Parameters apply to the bound texture, so it is bound first and unbound afterwards.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return textures;
    }

    public static int[] createSizedTexture(int width, int height) {
        return createSizedTextures(width, height, 1);
    }

    /**
     * Empty RGBA textures of the given size, to render into through a framebuffer.
     */
    public static int[] createSizedTextures(int width, int height, int count) {
        int[] textures = new int[count];
        GLES20.glGenTextures(count, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // A null pixel pointer allocates the storage without contents; rendering through a
            // framebuffer fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            setParameters(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures;
    }

    public static int[] createFramebuffers(int count) {
        int[] framebuffers = new int[count];
        // No attachment is made here; callers attach a texture before drawing.
        GLES20.glGenFramebuffers(count, framebuffers, 0);
        return framebuffers;
    }

    /**
     * A direct buffer holding the quad vertices for the cube types, or the texture coordinates
     * turned by the given angle for the texture types.
     */
    public static FloatBuffer createFloatBuffer(TextureType type) {
        float[] values;
        switch (type) {
            case TEXTURE_0:
                values = TextureRotationUtil.TEXTURE_NO_ROTATION;
                break;
            case TEXTURE_90:
                values = TextureRotationUtil.TEXTURE_ROTATED_90;
                break;
            case TEXTURE_180:
                values = TextureRotationUtil.TEXTURE_ROTATED_180;
                break;
            case TEXTURE_270:
                values = TextureRotationUtil.TEXTURE_ROTATED_270;
                break;
            case CUBE_OES:
            case CUBE_2D:
            // Both cube types, and any other type, share the same quad.
            default:
                values = CUBE_VERTICES;
                break;
        }
        // The buffer is direct and in native order, at four bytes per float, as GLES20 reads
        // vertex data from direct buffers; the 8 quad values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // The position is reset to 0 so that GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    private static void setParameters(int target) {
        // Linear filtering without mipmaps and clamping to the edge are what OpenGL ES 2.0 allows
        // for non-power-of-two textures, such as camera-sized ones.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
