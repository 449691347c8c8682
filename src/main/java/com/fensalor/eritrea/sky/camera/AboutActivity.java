/*
 * Screen that shows the app's name and its installed version, read from the package manager. Back
 * goes through an InterstitialAd2 keyed "aboutInt" that opens MainActivity. The navigator is
 * created in onCreate and released in onDestroy, so Back handling relies on onCreate having run.
 */
package com.fensalor.eritrea.sky.camera;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.sky.camera.pro.skycamerapro.R;

/**
 * Shows the app's name and version. Back returns to MainActivity through an interstitial.
 */
public class AboutActivity extends AppCompatActivity {

    private final String aboutIntKey = "aboutInt";
    private InterstitialAd2 navigator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        navigator = new InterstitialAd2(this, aboutIntKey);

        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        // Stays empty, and the version line shows no number, when the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial's resources before the activity goes, and clears the field so
        // a second destroy does nothing.
        if (navigator != null) {
            navigator.destroy();
            navigator = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For Back, super.onKeyDown is not called, so navigating away is left to the
            // navigator.
            navigator.showAdThenOpen(MainActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
