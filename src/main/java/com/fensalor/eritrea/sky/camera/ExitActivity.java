/*
 * Exit screen with a medium banner: one button opens MainActivity through the interstitial, and
 * the cancel button just finishes the activity.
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

public class ExitActivity extends AppCompatActivity {

    private final String exitInnerKey = "exitInner";
    private AdBanner bannerAd = null;

    private final String exitIntKey = "exitInt";
    private InterstitialAd2 navigator = null;

    /**
     * Runs after setContentView, since the banner's holder inner_ad_holder is looked up in the
     * layout.
     */
    void initAds() {
        navigator = new InterstitialAd2(this, exitIntKey);
        bannerAd = new AdBanner((ViewGroup) findViewById(R.id.inner_ad_holder), exitInnerKey, AdSize2.MEDIUM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit);

        initAds();

        findViewById(R.id.exit_submit_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the button's id, the tap opens MainActivity through the interstitial.
                navigator.showAdThenOpen(MainActivity.class, true);
            }
        });

        findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen without showing an ad.
                finish();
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
