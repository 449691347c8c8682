/*
 * Checks the launch path: the application object is the app's App class, the package's launch
 * intent names MainActivity, and the home screen built from that same intent shows its three entry
 * labels.
 */
package com.fensalor.eritrea.sky.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sky.camera.pro.skycamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void appStartsAtHomeWithGalleryCameraAndAboutEntries() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the layout is inflated before the views are
        // looked up by id.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Gallery", ((TextView) home.findViewById(R.id.main_gallery)).getText().toString());
        assertEquals("Camera", ((TextView) home.findViewById(R.id.main_camera)).getText().toString());
        assertEquals("About", ((TextView) home.findViewById(R.id.about)).getText().toString());
    }
}
