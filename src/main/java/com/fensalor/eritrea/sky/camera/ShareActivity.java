/*
 * Screen that decodes the picture whose path comes in the "imageSaveLocation" extra and shows it,
 * and shares it as a JPEG through a chooser. The file goes out as a content URI from the
 * "<package>.fileprovider" FileProvider authority, with read access granted to the receiver,
 * rather than as a raw path. Back goes through an InterstitialAd2 keyed "shareInt" to
 * CollectionActivity. The navigator lives from onCreate to onDestroy.
 */
package com.fensalor.eritrea.sky.camera;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.sky.camera.pro.skycamerapro.R;

import java.io.File;

/**
 * Shows one saved picture, given in the "imageSaveLocation" extra, and shares it. Back returns to
 * the gallery through an interstitial.
 */
public class ShareActivity extends AppCompatActivity {

    private final String shareIntKey = "shareInt";
    private InterstitialAd2 navigator = null;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);

        navigator = new InterstitialAd2(this, shareIntKey);

        // The extra must be present, because new File throws NullPointerException for a null path.
        picture = new File(getIntent().getStringExtra("imageSaveLocation"));
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath()));

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUriForFile throws IllegalArgumentException unless the authority matches a
                // FileProvider declared in the manifest and the file lies under one of its
                // configured paths.
                Uri uri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".fileprovider", picture);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this flag the app chosen from the chooser could not open the content
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A chooser is shown on every share, titled with the share string, so no default
                // target is remembered.
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (navigator != null) {
            navigator.destroy();
            navigator = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For Back, super.onKeyDown is not called, so the navigator alone decides when
            // CollectionActivity opens.
            navigator.showAdThenOpen(CollectionActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
