/*
 * Reads the renderer, vendor, version, extension list and maximum texture size of the current GL
 * context into public static fields shared by the whole process. queryInfo needs a GL context
 * current on the calling thread, and each call overwrites the fields. The version string is also
 * parsed into a GlVersion through the nested enum's exact lookup.
 */
package com.fensalor.eritrea.sky.camera.c;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Manages information about current GLES context.
 */
public class GlContextSetup {
    public static String renderer;
    public static String vendor;
    public static String versionString;
    /**
     * Stays UNKNOWN until a version string parses to a listed value.
     */
    public static GlVersion glVersion = GlVersion.UNKNOWN;
    public static String extensions;
    public static int maxTextureSize;
    private static final String TAG = GlContextSetup.class.getSimpleName();

    private static void setMaxTextureSize(int maxTextureSize) {
        GlContextSetup.maxTextureSize = maxTextureSize;
    }

    private static void setRenderer(String renderer) {
        GlContextSetup.renderer = renderer;
    }


    public static void queryInfo(GL10 gl) {
        setRenderer(gl.glGetString(GL10.GL_RENDERER));
        setVendor(gl.glGetString(GL10.GL_VENDOR));
        setVersionString(gl.glGetString(GL10.GL_VERSION));
        parseGlVersion(gl.glGetString(GL10.GL_VERSION));
        setExtensions(gl.glGetString(GL10.GL_EXTENSIONS));

        IntBuffer buffer = IntBuffer.allocate(1);
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, buffer);
        try {
            setMaxTextureSize(buffer.get());
        } catch (BufferUnderflowException e) {
            // If the GL call left the buffer position at its limit, the relative get throws, so
            // the absolute read of index 0 fetches the same slot.
            if (buffer.capacity() >= 1) {
                setMaxTextureSize(buffer.get(0));
            }
        }
        Log.d(TAG, "GL_RENDERER = " + renderer);
        Log.d(TAG, "GL_VENDOR = " + vendor);
        Log.d(TAG, "GL_VERSION = " + glVersion);
        Log.d(TAG, "GL_EXTENSIONS = " + extensions);
        Log.d(TAG, "GL_MAX_TEXTURE_SIZE = " + maxTextureSize);
    }

    private static void setVendor(String vendor) {
        GlContextSetup.vendor = vendor;
    }

    private static void setVersionString(String versionString) {
        GlContextSetup.versionString = versionString;
    }

    private static void setExtensions(String extensions) {
        GlContextSetup.extensions = extensions;
    }

    private static void parseGlVersion(String glVersionString) {
        try {
            // ES version strings read as "OpenGL ES 3.1 ...", so the number is the third
            // space-separated token, here "3.1", which maps to ES_3_1.
            String[] components = glVersionString.split(" ");
            float value;
            // Fewer than three tokens yields 0, which maps to UNKNOWN.
            if (components.length >= 3) {
                value = Float.parseFloat(components[2]);
            } else {
                value = 0.f;
            }
            glVersion = GlVersion.fromValue(value);
        } catch (Exception e) {
            // A null string or a non-numeric third token ends up here, and glVersion keeps its
            // earlier value.
            e.printStackTrace();
        }
    }

    enum GlVersion {
        ES_1_0(1.f),
        ES_2_0(2.f),
        ES_2_1(2.1f),
        ES_3_0(3.f),
        ES_3_1(3.1f),
        ES_3_2(3.2f),
        ES_4_0(4.f),

        UNKNOWN(0.f);

        private final float value;

        GlVersion(float value) {
            this.value = value;
        }

        /**
         * Exact float equality works because parsing "3.2" gives the same float as the 3.2f
         * constant; unlisted versions such as "3.3" return UNKNOWN.
         */
        public static GlVersion fromValue(float value) {
            GlVersion[] glVersions = GlVersion.values();
            for (GlVersion next : glVersions) {
                if (next.getValue() == value)
                    return next;
            }
            return UNKNOWN;
        }

        public float getValue() {
            return value;
        }
    }
}
