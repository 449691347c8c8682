/*
 * Robolectric tests that drive the ad code through its public entry points: remote settings are
 * written into shared preferences, loads and shows run against a fresh interstitial cache, and the
 * main looper is idled by hand so posted callbacks land before each assertion. Results are read
 * back from listener callbacks, the tag-filtered log, started intents and the view tree. Several
 * tests depend on call order, since a first request may only preload and a later one takes what
 * that preload brought in.
 */
package com.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensalor.eritrea.sky.camera.CollectionActivity;
import com.fensalor.eritrea.sky.camera.MainActivity;
import com.fensalor.eritrea.sky.camera.ads.AdConfig;
import com.fensalor.eritrea.sky.camera.ads.InterstitialAd2;
import com.google.android.gms.ads.InterstitialAd;
import com.sky.camera.pro.skycamerapro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Each key suffix is appended to a placement id, such as "p", to name a remote setting;
     * without its leading underscore the same text is the field name used inside config entries
     * and in logged events.
     */
    private static final String NETWORKS = "_NiNt3yYj9arErSI2AuReSw";
    private static final String FORMATS = "_Vs88MnfglsRGhwbweJXRvg";
    private static final String SIZE = "_9PkTj8IyOIhnHEWjf4tnbg";
    /**
     * Prefix of the logged impression message; the banner test checks that the first logged event
     * starts with it followed by a space.
     */
    private static final String IMPRESSION = "com.sky.camera.pro.skycamerapro_B4AVwN9KeiugRiTXXFeagg";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * The cache is a static singleton, so without clearing its private instance field an ad
     * preloaded by one test would be taken by the next.
     */
    @Before
    public void startWithAnEmptyInterstitialCache() throws Exception {
        Field instance = InterstitialCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the owner is how reflection sets a static field.
        instance.set(null, null);
    }

    /**
     * Runs every task queued on the paused main looper; tests call this after each load so that
     * posted work has run before they assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Edits the same preferences file the remote config reads, with mode 0 (private); each use
     * ends in commit, which writes at once, so a builder created right after sees the values.
     */
    private SharedPreferences.Editor remote() {
        return context.getSharedPreferences(RemoteConfig.PREFS_NAME, 0).edit();
    }

    /**
     * Collects, in logging order, the messages logged under the ad events tag, so tests can index
     * the first, second or last event.
     */
    private List<String> loggedEvents() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdEvents.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Loads the controller and shows what it loaded; the "network unitId" that reported its
     * impression, or null when nothing loaded.
     */
    private String loadAndShow(AdController controller) {
        // A one-element array lets the anonymous listener hand its value back out, since a
        // captured local must be effectively final.
        final String[] shown = new String[1];
        controller.load(context, new AdListener2() {});
        // Idles so the load's posted callbacks finish before show is called.
        idle();
        // show gets a container attached to a real activity's window.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(screen);
        screen.setContentView(container);
        controller.show(container, new AdShowListener() {
            @Override
            public void onAdImpression(AdNetwork network, AdType adType, String unitId, Object... extras) {
                shown[0] = network + " " + unitId;
            }
        });
        // Still null when no impression reached the listener by the time show returned.
        return shown[0];
    }

    @Test
    public void bannerLoadsIntoItsHolderAndLogsImpressionAndClick() {
        // Setup triggers the banner load; idling lets it finish so the view is in the holder
        // before the checks.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ViewGroup holder = home.findViewById(R.id.banner_holder);
        assertEquals(1, holder.getChildCount());
        TextView ad = (TextView) holder.getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
        // The view's unit id must be one of the configured banner ids.
        assertTrue(Arrays.asList(AdConfig.admobBannerIds).contains(((com.google.android.gms.ads.AdView) ad).getAdUnitId()));
        assertTrue(loggedEvents().toString(), loggedEvents().get(0).startsWith(IMPRESSION + " "));
        // The event carries key=value pairs; this one records the network as ADMOB.
        assertTrue(loggedEvents().get(0).contains("NiNt3yYj9arErSI2AuReSw=ADMOB"));

        // A click must add a second log entry after the impression.
        ad.performClick();
        assertTrue(loggedEvents().get(1).startsWith("gnUxRk8ND6J2v9WfFpKGAw "));
    }

    @Test
    public void admobInterstitialIsPreloadedByTheFirstRequestAndTakenByALaterOne() {
        // Only ADMOB is allowed for placement p.
        remote().putString("p" + NETWORKS, "[\"ADMOB\"]").commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd2 first = new InterstitialAd2(screen, "p");
        // With nothing cached, the first request opens the target at once while the cache
        // preloads; its false argument leaves the screen unfinished.
        first.showAdThenOpen(MainActivity.class, false);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After this idle the preloaded interstitial is ready in the cache.
        idle();

        InterstitialAd2 second = new InterstitialAd2(screen, "p");
        second.showAdThenOpen(CollectionActivity.class, true);
        // No activity starts yet because the ad is shown instead, and the last log entry records
        // the interstitial format.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(loggedEvents().toString(), loggedEvents().get(loggedEvents().size() - 1).contains("Vs88MnfglsRGhwbweJXRvg=INTERSTITIAL"));

        // Once the ad's posted work runs, the target opens and the screen finishes because true
        // was passed.
        idle();
        assertEquals(CollectionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPlacementOrActivityTheTargetStillOpens() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty placement id still opens the target and, with true, finishes the screen.
        new InterstitialAd2(screen, "").showAdThenOpen(MainActivity.class, true);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // With a null activity the start goes through the application context, and an activity
        // started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        new InterstitialAd2(null, "p").showAdThenOpen(CollectionActivity.class, true);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void remoteEntriesAreFilteredByNetworkFormatSizeAndIds() {
        // Worked trace: allowed networks are ADMOB, FACEBOOK and an unknown name, the only format
        // is BANNER and the size SMALL. The MOPUB entry fails on network, FACEBOOK NATIVE on
        // format, FACEBOOK MEDIUM on size and the entry with an empty id on its ids, leaving only
        // fb-small at priority 5.
        remote().putString("p" + NETWORKS, "[\"ADMOB\", \"FACEBOOK\", \"unknown\"]")
                .putString("p" + FORMATS, "[\"BANNER\"]")
                .putString("p" + SIZE, "SMALL")
                .putString("p_config", "["
                        + "{\"NiNt3yYj9arErSI2AuReSw\": \"MOPUB\", \"Vs88MnfglsRGhwbweJXRvg\": \"BANNER\", \"9PkTj8IyOIhnHEWjf4tnbg\": \"SMALL\", \"priority\": 9, \"ids\": [\"mopub\"]},"
                        + "{\"NiNt3yYj9arErSI2AuReSw\": \"FACEBOOK\", \"Vs88MnfglsRGhwbweJXRvg\": \"NATIVE\", \"9PkTj8IyOIhnHEWjf4tnbg\": \"SMALL\", \"priority\": 8, \"ids\": [\"fb-native\"]},"
                        + "{\"NiNt3yYj9arErSI2AuReSw\": \"FACEBOOK\", \"Vs88MnfglsRGhwbweJXRvg\": \"BANNER\", \"9PkTj8IyOIhnHEWjf4tnbg\": \"MEDIUM\", \"priority\": 7, \"ids\": [\"fb-medium\"]},"
                        + "{\"NiNt3yYj9arErSI2AuReSw\": \"FACEBOOK\", \"Vs88MnfglsRGhwbweJXRvg\": \"BANNER\", \"9PkTj8IyOIhnHEWjf4tnbg\": \"SMALL\", \"priority\": 6, \"ids\": [\"\"]},"
                        + "{\"NiNt3yYj9arErSI2AuReSw\": \"FACEBOOK\", \"Vs88MnfglsRGhwbweJXRvg\": \"BANNER\", \"9PkTj8IyOIhnHEWjf4tnbg\": \"SMALL\", \"priority\": 5, \"ids\": [\"fb-small\"]}"
                        + "]")
                .commit();

        // A fallback config is passed, yet the expected result comes from the remote entries.
        AdController controller = new AdController.Builder().setPlacementId("p")
                .setFallbackConfig(AdConfig.bannerNativeMediumConfig).build();

        assertEquals("FACEBOOK fb-small", loadAndShow(controller));
    }

    @Test
    public void aSizeLessEntryServesEverySizeAndADisabledPlacementHasNoController() {
        // The one entry has no size key, yet the controller built with the medium fallback config
        // still serves it.
        remote().putString("p_config", "[{\"NiNt3yYj9arErSI2AuReSw\": \"ADMOB\", \"Vs88MnfglsRGhwbweJXRvg\": \"BANNER\", \"priority\": 1, \"ids\": [\"any-size\"]}]")
                .putString("p" + NETWORKS, "[\"ADMOB\"]")
                .commit();
        AdController controller = new AdController.Builder().setPlacementId("p")
                .setFallbackConfig(AdConfig.bannerMediumConfig).build();
        assertEquals("ADMOB any-size", loadAndShow(controller));

        // A rewarded-video placement has no size at all.
        remote().putString("r" + FORMATS, "[\"REWARDEDVIDEO\"]")
                .putString("r_config", "[{\"NiNt3yYj9arErSI2AuReSw\": \"ADMOB\", \"Vs88MnfglsRGhwbweJXRvg\": \"REWARDEDVIDEO\", \"priority\": 1, \"ids\": [\"rewarded\"]}]")
                .commit();
        // Without any size setting, a rewarded-video placement still yields a controller.
        assertNotNull(new AdController.Builder().setPlacementId("r").build());

        // Disabling the placement through p_enable makes the builder return null instead of a
        // controller.
        remote().putBoolean("p_enable", false).commit();
        assertNull(new AdController.Builder().setPlacementId("p").setFallbackConfig(AdConfig.bannerMediumConfig).build());
    }

    @Test
    public void withoutRemoteConfigTheAppOptionsTakeTheDefaultSlots() {
        // With no remote values stored, the fallback interstitial config decides the networks and
        // ids.
        AdController controller = new AdController.Builder().setPlacementId("p")
                .setFallbackConfig(AdConfig.interstitialFullscreenConfig).build();
        // AdMob's first interstitial request only preloads, so the waterfall moves on to Facebook.
        String shown = loadAndShow(controller);
        assertTrue(shown, shown.startsWith("FACEBOOK "));
        // The unit id after the "FACEBOOK " prefix must be one of the configured interstitial ids.
        assertTrue(Arrays.asList(AdConfig.facebookInterstitialIds).contains(shown.substring("FACEBOOK ".length())));
    }

    @Test
    public void waterfallFallsThroughFailuresByPriorityAndReportsOneFailureWhenAllFail() {
        // Records each listener callback in order, so a test can check both which network loaded
        // and that only one callback arrived.
        final List<String> results = new ArrayList<>();
        AdListener2 listener = new AdListener2() {
            @Override
            public void onAdLoaded(AdNetwork network, AdType adType, Object ad, Object... extras) {
                results.add("loaded " + network);
            }

            @Override
            public void onAdFailed(String message) {
                results.add("failed");
            }
        };
        // Worked trace: for the later comment to hold, the sort puts higher priority values first,
        // so the order is ADMOB native 4, ADMOB banner 3 with no ids, FACEBOOK 2 with an empty id,
        // then MOPUB 1, the only entry that loads.
        List<MediationConfig.WaterfallEntry> slots = new MediationConfig.Builder()
                .addEntry(AdNetwork.MOPUB, AdType.BANNER, AdSize2.SMALL, 1, new String[]{"mopub"})
                .addEntry(AdNetwork.ADMOB, AdType.BANNER, AdSize2.SMALL, 3, new String[0])
                .addEntry(AdNetwork.ADMOB, AdType.NATIVE, AdSize2.SMALL, 4, new String[]{"admob-native"})
                .addEntry(AdNetwork.FACEBOOK, AdType.BANNER, AdSize2.SMALL, 2, new String[]{""})
                .build().getEntries();
        new SequentialAdLoader().load(context, slots, AdSize2.SMALL, listener, false);
        idle();
        // One success ends the waterfall with a single onAdLoaded and no failure callback.
        assertEquals(Arrays.asList("loaded MOPUB"), results);

        results.clear();
        // The loader sorted the slots in place: the first three are the failing ones.
        new SequentialAdLoader().load(context, slots.subList(0, 3), AdSize2.SMALL, listener, false);
        idle();
        // When every slot fails, the listener gets one onAdFailed, not one per slot.
        assertEquals(Arrays.asList("failed"), results);
    }

    @Test
    public void interstitialCacheTakesALoadedAdOrPreloads() {
        // Keeps each ad the listener reports, to compare by identity with what takeAd returned.
        final List<Object> reported = new ArrayList<>();
        AdListener2 listener = new AdListener2() {
            @Override
            public void onAdLoaded(AdNetwork network, AdType adType, Object ad, Object... extras) {
                reported.add(ad);
            }
        };
        InterstitialCache cache = InterstitialCache.getInstance();
        // An empty cache returns null and starts loading the requested unit.
        assertNull(cache.takeAd("unit-a", listener));
        idle();

        InterstitialAd ad = cache.takeAd("unit-a", listener);
        assertEquals("unit-a", ad.getAdUnitId());
        // Taking the ad reported it once to the listener, and it is the same instance takeAd
        // returned.
        assertEquals(Arrays.asList((Object) ad), reported);
        // Taking a unit's own ad loads its replacement.
        idle();
        assertEquals("unit-a", cache.takeAd("unit-a", listener).getAdUnitId());
        // Straight after taking, without an idle, the replacement has not loaded, so nothing is
        // available.
        assertNull(cache.takeAd("unit-a", listener));

        // Another unit's loaded ad is taken while the requested unit is preloaded.
        idle();
        InterstitialAd other = cache.takeAd("unit-b", listener);
        assertEquals("unit-a", other.getAdUnitId());
        idle();
        // After the idle, unit-b's own preload is there.
        assertEquals("unit-b", cache.takeAd("unit-b", listener).getAdUnitId());
    }

    @Test
    public void deviceIdIsKeptInPrefsStore() throws Exception {
        // The provider is a singleton whose id stays empty until it has been fetched.
        DeviceIdProvider provider = DeviceIdProvider.getInstance();
        // Polls up to 100 times, 20 ms apart (two seconds in all), because the id is filled in
        // asynchronously rather than during getInstance.
        for (int i = 0; i < 100 && provider.getAdvertisingId().isEmpty(); i++) {
            Thread.sleep(20);
        }
        String id = provider.getAdvertisingId();
        assertFalse(id.isEmpty());
        // Storing the id under this preferences key can lag behind the fetch, so it is polled the
        // same way.
        for (int i = 0; i < 100 && !id.equals(PrefsStore.getInstance().getString("ptnvL3JT5eVlnORRbhmZ5g", "")); i++) {
            Thread.sleep(20);
        }
        assertEquals(id, PrefsStore.getInstance().getString("ptnvL3JT5eVlnORRbhmZ5g", ""));
        // Repeated getInstance calls return the same provider.
        assertSame(provider, DeviceIdProvider.getInstance());
    }

    @Test
    public void deviceUtilsAnswerFromTheDevice() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // No active network is set on the shadow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Without the permission to read it, the network is taken to be there.
        assertTrue(DeviceUtils.isNetworkAvailable(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // With the permission and no active network the answer is false; a connected Wi-Fi network
        // then makes it true.
        assertFalse(DeviceUtils.isNetworkAvailable(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DeviceUtils.isNetworkAvailable(context));

        // Marks the device non-interactive, which isScreenOn reports as off.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(DeviceUtils.isScreenOn(context));
        // A service name that nothing runs is reported as not running.
        assertFalse(DeviceUtils.isServiceRunning(context, "com.example.NoSuchService"));
    }
}
