/*
 * Drives each screen's buttons and back key under Robolectric, then checks which activity is
 * started next and that the screen it left is finishing. Interstitial behaviour is steered through
 * the preference file named by RemoteConfig.PREFS_NAME, which each test writes before it builds an
 * activity. assertOpened takes the next started intent off the shadow's queue, so a fresh activity
 * is built before each further click. Some paths post their navigation to the paused main looper,
 * and idle() runs those posts before the check.
 */
package com.fensalor.eritrea.sky.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ads.mediation.RemoteConfig;
import com.sky.camera.pro.skycamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Mode 0 is MODE_PRIVATE; commit() is used on the editor so values are written before the
     * activity under test reads them.
     */
    private static SharedPreferences remoteConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RemoteConfig.PREFS_NAME, 0);
    }

    /**
     * Runs the tasks queued on the main looper, so navigation posted from a click, key or callback
     * takes effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts the screen the activity started, and that the activity finished.
     */
    private static void assertOpened(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the following
        // start or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void homeEntriesAndBackOpenTheirScreens() {
        // With the home interstitial off, each entry is expected to start its screen straight from
        // the click.
        remoteConfig().edit().putBoolean("mainInt_enable", false).commit();
        int[] entries = {R.id.main_gallery, R.id.main_camera, R.id.about};
        Class<?>[] screens = {CollectionActivity.class, CameraActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // A new home per entry, because each click leaves the previous home finishing.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.findViewById(entries[i]).performClick();
            assertOpened(home, screens[i].asSubclass(Activity.class));
        }

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back on home does not leave the app; it is expected to open the exit confirmation
        // screen.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertOpened(home, ExitConfirmActivity.class);
    }

    @Test
    public void aboutShowsNameAndVersionAndBackGoesHome() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Sky Filter Camera", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // Back from About only starts home once the looper has run.
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertOpened(about, MainActivity.class);
    }

    @Test
    public void exitFlow() {
        ExitConfirmActivity confirm = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        confirm.findViewById(R.id.exitc_confirm_yes).performClick();
        idle();
        assertOpened(confirm, ExitActivity.class);

        // A second confirmation screen is built because the first one is finishing after the "yes"
        // click.
        confirm = Robolectric.buildActivity(ExitConfirmActivity.class).setup().get();
        confirm.findViewById(R.id.exitc_confirm_no).performClick();
        idle();
        assertOpened(confirm, MainActivity.class);

        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        exit.findViewById(R.id.exit_submit_review).performClick();
        idle();
        assertOpened(exit, MainActivity.class);

        // Cancel on the exit screen finishes it and starts nothing, unlike the review button
        // above.
        exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        exit.findViewById(R.id.exit_cancel).performClick();
        assertTrue(exit.isFinishing());
        assertNull(shadowOf(exit).getNextStartedActivity());
    }

    @Test
    public void homePublishesTheShareAppShortcutOnEachCreation() {
        // Two creations still leave one dynamic shortcut, so publishing replaces the earlier
        // shortcut rather than adding one.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        List<ShortcutInfo> shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        Intent share = shortcuts.get(0).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.sky.camera.pro.skycamerapro",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadedInterstitialShowsAndOpensTheScreenWhenItCloses() {
        // Seeds the remote-config entry this test relies on to have a home interstitial ready; the
        // idle after setup lets the load complete.
        remoteConfig().edit().putString("mainInt_NiNt3yYj9arErSI2AuReSw", "[\"FACEBOOK\"]").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // While the interstitial is up the click neither starts the gallery nor finishes home; the
        // gallery opens only after the next idle closes it.
        home.findViewById(R.id.main_gallery).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        idle();
        assertOpened(home, CollectionActivity.class);
    }

    @Test
    public void withoutInterstitialTheScreenOpensAtOnce() {
        // Same switch as the first test; here the camera entry checks that the click navigates
        // with no looper run.
        remoteConfig().edit().putBoolean("mainInt_enable", false).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.main_camera).performClick();
        assertOpened(home, CameraActivity.class);
    }
}
