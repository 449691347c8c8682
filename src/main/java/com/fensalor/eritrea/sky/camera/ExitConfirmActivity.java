/*
 * Exit confirmation with a medium banner: yes opens ExitActivity and no opens MainActivity, both
 * through the interstitial.
 */
package com.fensalor.eritrea.sky.camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ads.mediation.AdSize2;
import com.fensalor.eritrea.sky.camera.ads.AdBanner;
import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.sky.camera.pro.skycamerapro.R;

public class ExitConfirmActivity extends AppCompatActivity {

    private final String exitConfirmInnerKey = "exitConfirmInner";
    private AdBanner bannerAd = null;

    private final String exitConfirmIntKey = "exitConfirmInt";
    private InterstitialAd2 navigator = null;

    /**
     * Must run after setContentView so inner_ad_holder is found in the layout; both click
     * listeners below use navigator.
     */
    void initAds() {
        navigator = new InterstitialAd2(this, exitConfirmIntKey);
        bannerAd = new AdBanner((ViewGroup) findViewById(R.id.inner_ad_holder), exitConfirmInnerKey, AdSize2.MEDIUM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit_confirm);

        initAds();

        findViewById(R.id.exitc_confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming leads on to ExitActivity rather than closing the app here.
                navigator.showAdThenOpen(ExitActivity.class, true);
            }
        });

        findViewById(R.id.exitc_confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining returns to MainActivity.
                navigator.showAdThenOpen(MainActivity.class, true);
            }
        });


    }

    /**
     * Both ads are destroyed and nulled before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if(navigator != null) {
            navigator.destroy();
            navigator = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }


}
