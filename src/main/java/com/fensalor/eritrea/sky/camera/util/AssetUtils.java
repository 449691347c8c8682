package com.fensalor.eritrea.sky.camera.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text files bundled in the assets.
 */
public class AssetUtils {

    /**
     * Returns the asset's text, its lines joined with a line break when keepLineBreaks is true and
     * without one otherwise, or null when the asset cannot be read.
     */
    public static String readAssetText(Context context, String fileName, boolean keepLineBreaks) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so without keepLineBreaks the lines "a" and "b" come
                // back as "ab".
                text.append(line);
                if (keepLineBreaks) {
                    text.append('\n');
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset gives null, not an empty string.
            return null;
        }
        return text.toString();
    }
}
