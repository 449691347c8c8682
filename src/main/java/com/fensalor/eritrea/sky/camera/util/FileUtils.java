package com.fensalor.eritrea.sky.camera.util;

import android.os.Environment;

import com.fensalor.eritrea.sky.camera.App;
import com.sky.camera.pro.skycamerapro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * A new JPEG file named after the current time in Pictures/<app_name>, whose folder is made
     * when missing.
     */
    public static File createOutputFile() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                App.getContext().getString(R.string.app_name));
        // mkdirs also returns false when the folder already exists, so its result is not checked.
        folder.mkdirs();
        // Millisecond precision keeps shots taken within one second from sharing a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(folder, "IMG_" + timeStamp + ".jpg");
    }
}
