/*
 * Robolectric tests of the gallery and share screens with real bitmap encoding. Pictures are
 * written as small JPEGs into a subfolder of the public Pictures directory, the gallery is opened
 * and polled until its wait dialog closes, and the grid, its thumbnails and the intents started by
 * taps and the back key are checked.
 */
package com.fensalor.eritrea.sky.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sky.camera.pro.skycamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Bitmap compress and decode do real work, so saved JPEGs decode to
 * 10-pixel-wide bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * The subfolder of the public Pictures directory the gallery lists and the share screen reads
     * from.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sky Filter Camera");
    }

    /**
     * Writes a 10×10 picture filled with one color as a JPEG at quality 90; mkdirs does nothing
     * when the folder already exists.
     */
    private static File savePicture(String name, int color) throws Exception {
        folder().mkdirs();
        File file = new File(folder(), name);
        Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Opens the gallery and waits until its "please wait" dialog is gone.
     */
    private static ActivityController<CollectionActivity> openGallery() throws Exception {
        // Setup shows the wait dialog at once while the pictures are read.
        ActivityController<CollectionActivity> gallery = Robolectric.buildActivity(CollectionActivity.class).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Up to 100 rounds of 50 ms (five seconds in all): sleeping gives the reading time, and
        // idling runs whatever it posted back, which is what closes the dialog.
        for (int i = 0; i < 100 && wait.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(wait.isShowing());
        return gallery;
    }

    @Test
    public void picturesAreListedLastFirstAndATapOpensTheShareScreen() throws Exception {
        savePicture("a.jpg", Color.RED);
        savePicture("b.jpg", Color.GREEN);
        // Listed after saving, so the expected order is taken from what listFiles returns.
        File[] listing = folder().listFiles();

        CollectionActivity gallery = openGallery().get();
        GridView grid = gallery.findViewById(R.id.gridView);
        // Two pictures give two cells, and the empty-folder text is hidden.
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds the cell directly; its first child is the thumbnail.
        View first = grid.getAdapter().getView(0, null, grid);
        ImageView thumbnail = (ImageView) ((android.view.ViewGroup) first).getChildAt(0);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.no_image).getVisibility());

        thumbnail.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Cell 0 opens the file that listFiles returned second.
        assertEquals(listing[1].getAbsolutePath(), share.getStringExtra("imageSaveLocation"));
    }

    @Test
    public void aReloadReachesTheGridOnTheUiThreadAndLeavingClosesItsDialog() throws Exception {
        savePicture("a.jpg", Color.RED);
        ActivityController<CollectionActivity> gallery = openGallery();
        GridView grid = gallery.get().findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());

        // Back from a screen that changed the folder, the grid reloads.
        savePicture("b.jpg", Color.GREEN);
        // Request code 1001 with RESULT_OK is the return that starts the reload.
        shadowOf(gallery.get()).callOnActivityResult(1001, Activity.RESULT_OK, null);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The pictures are read within this time, but reach the grid only on the UI thread.
        Thread.sleep(500);
        // Until the main looper is idled the adapter still holds the old count.
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());

        // The reload's dialog is still up; destroying the screen must dismiss it.
        assertTrue(wait.isShowing());
        gallery.pause().stop().destroy();
        assertFalse(wait.isShowing());
    }

    @Test
    public void emptyGalleryShowsItsTextAndBackOpensHome() throws Exception {
        CollectionActivity gallery = openGallery().get();
        // An empty folder gives zero cells and shows the no-image text.
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.no_image).getVisibility());

        // The back control and, below, the back key both open the home screen.
        gallery.findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        gallery = openGallery().get();
        gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareScreenShowsThePictureAndSendsItsContentUri() throws Exception {
        // On a phone the public Pictures folder lies in the external storage; the host keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(folder().getParentFile().getParentFile().toPath());
        File picture = savePicture("c.jpg", Color.BLUE);
        Intent open = new Intent().putExtra("imageSaveLocation", picture.getAbsolutePath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        // The shown picture keeps the saved 10-pixel width.
        assertEquals(10, ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_image)).getDrawable()).getBitmap().getWidth());

        // Share wraps an ACTION_SEND intent in a chooser.
        share.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture goes out as a content URI under the app's FileProvider authority, not as a
        // file path, with read permission granted to the receiver.
        assertEquals("content", uri.getScheme());
        assertEquals("com.sky.camera.pro.skycamerapro.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/Pictures/Sky Filter Camera/c.jpg"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Back opens the gallery.
        share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CollectionActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }
}
