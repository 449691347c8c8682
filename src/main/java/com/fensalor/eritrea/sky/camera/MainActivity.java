/*
 * Home screen: the gallery, camera and about buttons each open their activity through the
 * interstitial, and back opens ExitConfirmActivity the same way. A medium banner sits in
 * banner_holder, and ShortcutHelper.shareApp is called on each creation.
 */
package com.fensalor.eritrea.sky.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ads.mediation.AdSize2;
import com.fensalor.eritrea.sky.camera.ads.AdBanner;
import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.fensalor.eritrea.sky.camera.util.ShortcutHelper;
import com.sky.camera.pro.skycamerapro.R;

public class MainActivity extends Activity {

    private final String mainInnerKey = "mainInner";
    private AdBanner bannerAd = null;

    private final String mainIntKey = "mainInt";
    private InterstitialAd2 navigator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads are created before the click listeners, which all use navigator.
        initAds();

        // Runs on every creation of this activity, not once per install.
        ShortcutHelper.shareApp(this);

        findViewById(R.id.main_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.showAdThenOpen(CollectionActivity.class, true);
            }
        });

        findViewById(R.id.main_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.showAdThenOpen(CameraActivity.class, true);
            }
        });
        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.showAdThenOpen(AboutActivity.class, true);
            }
        });
    }

    private void initAds() {
        navigator = new InterstitialAd2(this, mainIntKey);
        bannerAd = new AdBanner((ViewGroup) findViewById(R.id.banner_holder), mainInnerKey, AdSize2.MEDIUM);
    }

    /**
     * The banner is destroyed before the interstitial, both before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if(navigator != null) {
            navigator.destroy();
            navigator = null;
        }
        super.onDestroy();
    }


    /**
     * Back goes to ExitConfirmActivity instead of closing. super is skipped for that key, so the
     * default back action is not started.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigator.showAdThenOpen(ExitConfirmActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
