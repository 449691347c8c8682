package com.fensalor.eritrea.sky.camera.tilt;

/**
 * Holds the latest tilt angle of the device in degrees, which the sky filter turns the sky by.
 */
public class FloatStore {

    /**
     * The field is volatile, so a read on one thread sees the latest write from another.
     */
    private static volatile float value;

    public static float getValue() {
        return value;
    }

    public static void setValue(float value) {
        FloatStore.value = value;
    }
}
