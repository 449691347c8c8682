/*
 * Lists the pictures saved under the app-named folder in Pictures as a grid of downsampled
 * thumbnails. Tapping one opens ShareActivity with its path as imageSaveLocation. loadWithDialog
 * reads the folder on a background thread behind a non-cancelable progress dialog, and loadImages
 * builds new path and thumbnail lists and swaps them in on the UI thread. ImageAdapter reads both
 * lists by matching index. Back, from the key or the back view, opens MainActivity through the
 * interstitial, and onDestroy dismisses the dialog and destroys both ads.
 */
package com.fensalor.eritrea.sky.camera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensalor.eritrea.sky.camera.ads.AdBanner;
import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.ads.mediation.AdSize2;
import com.sky.camera.pro.skycamerapro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends AppCompatActivity {
    private GridView gridView;
    private ImageAdapter adapter;
    private TextView emptyView;

    private final String collectInnerKey = "collectInner";
    private AdBanner bannerAd = null;

    private final String collectIntKey = "collectInt";
    private InterstitialAd2 navigator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_collection);
        emptyView = (TextView)findViewById(R.id.no_image);

        gridView = (GridView) findViewById(R.id.gridView);
        initViews();

        // The adapter must exist before loadWithDialog, since the load's UI-thread runnable and
        // the dialog's dismiss listener both call notifyDataSetChanged on it.
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        loadWithDialog();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.showAdThenOpen(MainActivity.class, true);
            }
        });

    }

    /**
     * Must run after setContentView, since the banner's holder is looked up in the layout.
     */
    private void initViews() {
        navigator = new InterstitialAd2(this, collectIntKey);
        bannerAd = new AdBanner((ViewGroup) findViewById(R.id.banner_holder), collectInnerKey, AdSize2.SMALL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request code 1001 reloads the grid.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            loadWithDialog();
        }
    }

    private void loadWithDialog() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                this,
                "",
                getString(R.string.plzwait),
                true);
        // Kept so onDestroy can dismiss a dialog that is still showing.
        loadingDialog = progressDialog;
        progressDialog.setCancelable(false);
        // Images load on a background thread, and loadImages hands the new lists to the adapter
        // on the UI thread. Dismissing the progress dialog triggers notifyDataSetChanged again
        // through the dismiss listener, so the adapter only refreshes after loading ends.
        new Thread(new Runnable() {
            public void run() {
                try {
                    loadImages();
                    // The dialog stays up one second after loading ends. An exception from loading
                    // is printed, and the dialog is still dismissed.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dialog.dismiss can be called off the UI thread; it passes the work to the
                // dialog's own thread, where the dismiss listener runs.
                progressDialog.dismiss();
            }
        }).start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * imagePaths and thumbnails share indexes: entry i of each belongs to the same file.
     * loadImages replaces both lists whole rather than editing them in place.
     */
    private List<String> imagePaths = new ArrayList<String>();
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    private boolean loading = false;
    private ProgressDialog loadingDialog;

    /**
     * Stored as each grid cell's tag so a recycled cell skips findViewById.
     */
    class ImageViewHolder {
        ImageView imageView;
    }

    private class ImageAdapter extends BaseAdapter {


        private LayoutInflater inflater;

        ImageAdapter() {
            inflater = LayoutInflater.from(CollectionActivity.this);
        }

        @Override
        public int getCount() {
            // thumbnails and imagePaths are filled in the same loop and swapped together, so their
            // sizes match.
            return thumbnails.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                holder = new ImageViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_grid, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            holder.imageView.setId(position);
            Log.e("position =", position + "");
            if (getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                Log.e("VISIBLE att ", position + "");
            } else {
                emptyView.setVisibility(View.INVISIBLE);
                Log.e("INVISIBLE att ", position + "");
            }
            // A file that BitmapFactory cannot decode leaves a null thumbnail, so its cell shows
            // no image.
            holder.imageView.setImageBitmap(thumbnails.get(position));
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CollectionActivity.this,ShareActivity.class);
                    // The tap passes the full path of the file at this position.
                    intent.putExtra("imageSaveLocation",imagePaths.get(position));
                    navigator.showAdThenOpen(intent, true);
                }
            });
            return convertView;
        }
    }

    public void loadImages() {
        String folderPath = String.valueOf(Environment
                .getExternalStoragePublicDirectory((Environment.DIRECTORY_PICTURES)));
        folderPath += "/" + getResources().getString(R.string.app_name);
        File targetDirectory = new File(folderPath);
        // If the folder does not exist, the previous lists are left untouched. New lists are filled
        // here and handed to the grid on the UI thread, which alone reads them.
        if (targetDirectory.isDirectory()) {
            File[] files = targetDirectory.listFiles();

            final List<String> imagePaths = new ArrayList<String>();
            final List<Bitmap> thumbnails = new ArrayList<Bitmap>();
            int count = files.length;
            // Walks the listing backwards, so files returned as a, b, c appear as c, b, a in the
            // grid; File.listFiles itself promises no order.
            for (int i = count - 1; i >= 0; i--) {
                imagePaths.add(files[i].getAbsolutePath());
                Log.e("count =", count + "");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory rounds 5 down to the power of two 4, so a 4000x3000 photo decodes
                // to 1000x750.
                options.inSampleSize = 5;
                thumbnails.add(BitmapFactory.decodeFile(files[i].getAbsolutePath(), options));
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    CollectionActivity.this.imagePaths = imagePaths;
                    CollectionActivity.this.thumbnails = thumbnails;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // A load still running must not leave its dialog on the destroyed window.
        loadingDialog.dismiss();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, the interstitial opens MainActivity and super is skipped, so the default back
        // action is not started.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigator.showAdThenOpen(MainActivity.class, true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
