/*
 * Mediates ads for one placement across the AdMob, Facebook and MoPub helpers. The nested Builder
 * reads per-placement values from RemoteConfig and merges them with an optional fallback config
 * and built-in defaults. It then filters the waterfall to entries that match the chosen formats,
 * networks and size; build returns null when the placement id is missing, the placement is
 * disabled, or no usable entry remains. The controller hands the entries to a SequentialAdLoader
 * and keeps the network, format and ad object reported on success. It routes show, isReady and
 * destroy to the helper for that network, and load destroys any earlier ad first.
 */
package com.ads.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController {
    /**
     * Contract for running a waterfall: load receives the entries, the size and a flag, and
     * reports back through the listener; destroy releases whatever the loader still holds.
     */
    interface AdLoader {
        void load(Context context, List<MediationConfig.WaterfallEntry> entries, AdSize2 size, AdListener2 listener, boolean started);
        void destroy();
    }

    /**
     * network, format and adObject are set together only from the loader's success callback, and
     * they tell show, isReady and destroy which helper owns adObject.
     */
    private AdNetwork network;
    private AdType format;
    private MediationConfig config = null;
    private Object adObject = null;
    /**
     * Fixed at construction from the config placement and passed unchanged to the loader and to
     * every show call.
     */
    private AdSize2 size;
    /**
     * Created on the first load and reused for later loads.
     */
    private AdLoader loader = null;
    /**
     * Forwarded to the loader and to the Facebook show call.
     */
    private boolean started = false;

    /**
     * Only Builder.build calls this, and always with a non-null config.
     */
    private AdController(MediationConfig config) {
        this.config = config;
        this.size = this.config.getPlacement();
    }

    /**
     * Starts a new waterfall run; listener may be null and is held only weakly.
     */
    public void load(@NonNull Context context, @Nullable AdListener2 listener) {
        // Releasing first drops both the previous ad and the ad object the loader is still waiting
        // on, before a new one can replace them.
        destroy();
        List<MediationConfig.WaterfallEntry> slots = this.config.getEntries();
        // With no entries nothing is requested and the listener is never called.
        if (slots == null || slots.isEmpty()) {
            return;
        }

        if (loader == null) {
            loader = new SequentialAdLoader();
        }

        loader.load(context, slots, size, new AdListener2() {
            // The weak reference lets the caller be collected while a load is pending; callbacks
            // that arrive after that are dropped, but the loaded ad is still stored.
            WeakReference<AdListener2> ref = new WeakReference(listener);

            @Override
            public void onAdLoaded(AdNetwork network,
                                   AdType format,
                                   Object ad,
                                   Object... extra) {
                // Stored before notifying so isReady and show already work inside the caller's
                // onAdLoaded.
                AdController.this.network = network;
                AdController.this.format = format;
                AdController.this.adObject = ad;
                AdListener2 adListener = ref.get();
                if (adListener != null) {
                    adListener.onAdLoaded(network, format, ad, extra);
                }
            }

            @Override
            public void onAdFailed(String error) {
                AdListener2 adListener = ref.get();
                if (adListener != null) {
                    adListener.onAdFailed(error);
                }
            }
        }, getStarted());
    }

    /**
     * Does nothing before a successful load; an unrecognised network also falls through without
     * showing anything.
     */
    public void show(ViewGroup container, @Nullable AdShowListener listener) {
        if (adObject == null) {
            return;
        }

        if (AdNetwork.ADMOB.equals(this.network)) {
            AdHelper.showAd(adObject, container, size, listener);
        } else if (AdNetwork.FACEBOOK.equals(this.network)) {
            FacebookHelper.showAd(adObject, container, size, listener, getStarted());
        } else if (AdNetwork.MOPUB.equals(this.network)) {
            MopubHelper.showAd(adObject, container, size, listener);
        }
    }

    public void setStarted(boolean started) {
        this.started = true;
    }

    public boolean getStarted() {
        return started;
    }

    /**
     * False when nothing is stored; otherwise the owning helper decides whether the ad object
     * still counts as loaded.
     */
    public boolean isReady() {
        if (adObject == null) {
            return false;
        }

        if (AdNetwork.ADMOB.equals(this.network)) {
            return AdHelper.isAdLoaded(adObject);
        } else if (AdNetwork.FACEBOOK.equals(this.network)) {
            return FacebookHelper.isAdLoaded(adObject);
        } else if (AdNetwork.MOPUB.equals(this.network)) {
            return MopubHelper.isAdLoaded(adObject);
        }

        return false;
    }

    /**
     * The loader is released even when no ad was delivered, so an ad object it was still waiting
     * on is destroyed too.
     */
    public void destroy() {
        if (loader != null) {
            loader.destroy();
        }

        if (adObject == null) {
            return;
        }

        if (AdNetwork.ADMOB.equals(this.network)) {
            AdHelper.destroyAd(adObject);
        } else if (AdNetwork.FACEBOOK.equals(this.network)) {
            FacebookHelper.destroyAd(adObject);
        } else if (AdNetwork.MOPUB.equals(this.network)) {
            MopubHelper.destroyAd(adObject);
        }

        // Cleared so isReady returns false and a repeated destroy only reaches loader.destroy.
        adObject = null;
    }

    /**
     * primaryConfig is filled from RemoteConfig during build and takes precedence; fallbackConfig
     * comes from the caller; placementId prefixes every remote key.
     */
    public static class Builder {
        private MediationConfig primaryConfig = null;
        private MediationConfig fallbackConfig = null;
        private String placementId = null;

        /**
         * Returns null when no formats are known, when the formats conflict, when a banner or
         * native placement lacks a usable size, when slots are absent, or when every slot is
         * filtered out.
         */
        private MediationConfig buildConfig() {
            List<AdType> formats = getFormats();
            if (formats == null || formats.isEmpty()) {
                return null;
            }

            AdSize2 size = getSize();
            // For formats [BANNER, INTERSTITIAL] the result is null, and for [BANNER] with a null
            // or FULLSCREEN size it is null too.
            if (formats.contains(AdType.BANNER) || formats.contains(AdType.NATIVE)) {
                if (formats.contains(AdType.INTERSTITIAL)) {
                    return null;
                }
                if (size == null || size == AdSize2.FULLSCREEN) {
                    return null;
                }
            } else if (formats.contains(AdType.INTERSTITIAL)) {
                // Interstitial without banner or native always uses FULLSCREEN, overriding any
                // merged size; a rewarded-video-only list keeps the merged size, which may be
                // null.
                size = AdSize2.FULLSCREEN;
            }

            MediationConfig.Builder builder = new MediationConfig.Builder();
            builder.setAdTypes(formats.toArray(new AdType[0]));
            builder.setPlacement(size);

            // A null or empty network list means no network filter is applied.
            List<AdNetwork> networks = getNetworks();
            List<MediationConfig.WaterfallEntry> slots = getSlots();
            if (slots == null) {
                return null;
            }

            // skipped stays true until at least one slot passes every filter.
            boolean skipped = true;
            // Example: with formats [BANNER], size SMALL and no networks, an AdMob BANNER SMALL
            // slot is kept, an AdMob BANNER MEDIUM slot fails the size check, and a Facebook
            // INTERSTITIAL slot fails the format check.
            for (MediationConfig.WaterfallEntry slot : slots) {
                boolean excluded = false;
                if (!formats.contains(slot.adType)) {
                    excluded = true;
                }
                if (networks != null && !networks.isEmpty()) {
                    if (!networks.contains(slot.network)) {
                        excluded = true;
                    }
                }
                // Size must match only for banner and native slots; fullscreen formats keep their
                // own size. This runs after the null checks above, so size is never null for
                // banner or native placements; a rewarded-video-only placement may have none.
                if (size != slot.placement) {
                    if (AdType.BANNER.equals(slot.adType) || AdType.NATIVE.equals(slot.adType)) {
                        excluded = true;
                    }
                }
                if (!excluded) {
                    builder.addEntry(slot.network, slot.adType, slot.placement, slot.weight, slot.unitIds);
                    skipped = false;
                }
            }

            if (skipped) {
                return null;
            }

            return builder.build();
        }

        /**
         * The primary list wins when it is non-empty; otherwise the fallback list is returned as
         * is, and it may be null or empty.
         */
        private List<AdType> getFormats() {
            List<AdType> formats = primaryConfig != null ? primaryConfig.getAdTypes(): null;
            if (formats != null && !formats.isEmpty()) {
                return formats;
            }

            if (fallbackConfig != null) {
                formats = fallbackConfig.getAdTypes();
            }
            return formats;
        }

        /**
         * The primary size wins when set, then the fallback size, then null.
         */
        private AdSize2 getSize() {
            AdSize2 size = primaryConfig != null ? primaryConfig.getPlacement() : null;
            if (size != null) {
                return size;
            }

            return fallbackConfig != null ? fallbackConfig.getPlacement() : size;
        }

        /**
         * Same precedence as getFormats.
         */
        private List<AdNetwork> getNetworks() {
            List<AdNetwork> networks = primaryConfig != null ? primaryConfig.getNetworks() : null;
            if (networks != null && !networks.isEmpty()) {
                return networks;
            }

            if (fallbackConfig != null) {
                networks = fallbackConfig.getNetworks();
            }
            return networks;
        }

        /**
         * Unlike the other getters, this falls back a third time to DefaultConfigs, so the
         * null-slot check in buildConfig only fires if the defaults are null.
         */
        private List<MediationConfig.WaterfallEntry> getSlots() {
            List<MediationConfig.WaterfallEntry> slots = primaryConfig != null ? primaryConfig.getEntries(): null;
            if (slots != null && !slots.isEmpty()) {
                return slots;
            }

            if (fallbackConfig != null) {
                slots = fallbackConfig.getEntries();
            }
            if (slots != null && !slots.isEmpty()) {
                return slots;
            }

            slots = DefaultConfigs.getDefaults();
            return slots;
        }

        /**
         * Reads four remote values, each keyed by the placement id, an underscore and a suffix: a
         * network list, a format list, a size and the waterfall array under the _config suffix.
         * Each one is parsed in its own try block, so a missing or malformed value leaves the
         * others intact.
         */
        private MediationConfig loadRemoteConfig() {
            if (TextUtils.isEmpty(placementId)) {
                return null;
            }

            MediationConfig.Builder builder = new MediationConfig.Builder();
            List<AdNetwork> defaultNetworks = new ArrayList<>();
            try {
                // The same Strs.get value serves as the key suffix here and as the network field
                // name inside each _config object.
                String networkKey = placementId + "_" + Strs.get("NiNt3yYj9arErSI2AuReSw");
                String networksStr = RemoteConfig.getInstance().getString(networkKey);
                JSONArray networksArr = new JSONArray(networksStr);

                for (int i = 0; i < networksArr.length(); ++i) {
                    // Names that are null or unknown are skipped instead of failing the whole
                    // list.
                    String networkName = networksArr.optString(i, null);
                    AdNetwork network = AdNetwork.fromName(networkName);
                    if (network != null) {
                        defaultNetworks.add(network);
                    }
                }

                // Set only when at least one name resolved; otherwise getNetworks treats the
                // primary list as absent and uses the fallback.
                if (!defaultNetworks.isEmpty()) {
                    builder.setNetworks(defaultNetworks.toArray(new AdNetwork[0]));
                }
            } catch (Throwable e) {
                // ignore
            }

            // Kept outside the try block so the waterfall parsing below can filter by it.
            List<AdType> defaultFormats = new ArrayList<>();
            try {
                String formatKey = placementId + "_" + Strs.get("Vs88MnfglsRGhwbweJXRvg");
                String formatsStr = RemoteConfig.getInstance().getString(formatKey);
                JSONArray formatsArr = new JSONArray(formatsStr);

                for (int i = 0; i < formatsArr.length(); ++i) {
                    String formatName = formatsArr.optString(i, null);
                    AdType format = AdType.fromName(formatName);
                    if (format != null) {
                        defaultFormats.add(format);
                    }
                }

                if (!defaultFormats.isEmpty()) {
                    builder.setAdTypes(defaultFormats.toArray(new AdType[0]));
                }
            } catch (Throwable e) {
                // ignore
            }

            // Kept outside the try block for the per-entry size check below.
            AdSize2 defaultSize = null;
            try {
                String sizeKey = placementId + "_" + Strs.get("9PkTj8IyOIhnHEWjf4tnbg");
                String sizeStr = RemoteConfig.getInstance().getString(sizeKey);
                defaultSize = AdSize2.fromName(sizeStr);
                if (defaultSize != null) {
                    builder.setPlacement(defaultSize);
                }
            } catch (Throwable e) {
                // ignore
            }

            try {
                String adsKey = placementId + "_config";
                String adsStr = RemoteConfig.getInstance().getString(adsKey);
                JSONArray adsArr = new JSONArray(adsStr);

                // Entries are added as they are parsed, so if a later element throws, the entries
                // already added stay and the rest are lost.
                for (int i = 0; i < adsArr.length(); ++i) {
                    JSONObject jsonAd = adsArr.getJSONObject(i);

                    // network
                    String networkName = jsonAd.optString(Strs.get("NiNt3yYj9arErSI2AuReSw"), null);
                    AdNetwork network = AdNetwork.fromName(networkName);
                    if (network == null) {
                        continue;
                    }

                    // format
                    String formatName = jsonAd.optString(Strs.get("Vs88MnfglsRGhwbweJXRvg"), null);
                    AdType format = AdType.fromName(formatName);
                    // With no remote format list, every entry passes this check.
                    if (!defaultFormats.isEmpty() && !defaultFormats.contains(format)) {
                        continue;
                    }

                    // size
                    String sizeName = jsonAd.optString(Strs.get("9PkTj8IyOIhnHEWjf4tnbg"), null);
                    AdSize2 size = AdSize2.fromName(sizeName);
                    // An entry with no size is kept even when defaultSize is set, and it is
                    // expanded below.
                    if (defaultSize != null && size != null && defaultSize != size) {
                        continue;
                    }

                    // priority
                    int priority = jsonAd.optInt("priority", 0);

                    // ids
                    List<String> adIds = new ArrayList<>();
                    JSONArray jsonIds = jsonAd.optJSONArray("ids");
                    if (jsonIds != null && jsonIds.length() > 0) {
                        for (int j = 0; j < jsonIds.length(); ++j) {
                            String adId = jsonIds.optString(j, null);
                            if (!TextUtils.isEmpty(adId)) {
                                adIds.add(adId);
                            }
                        }
                    }

                    // An entry without at least one non-empty id is dropped.
                    if (adIds.isEmpty()) {
                        continue;
                    }

                    // Size-less entries are expanded. AdMob banner or native and MoPub native get
                    // one SMALL and one MEDIUM entry, interstitial or rewarded video on any
                    // network gets one FULLSCREEN entry, and other combinations add nothing. For
                    // example, an AdMob BANNER with priority 2 becomes a SMALL and a MEDIUM entry,
                    // both with priority 2.
                    if (size == null) {
                        if (AdNetwork.ADMOB.equals(network)) {
                            if (AdType.BANNER.equals(format) || AdType.NATIVE.equals(format)) {
                                builder.addEntry(network, format, AdSize2.SMALL, priority,
                                        adIds.toArray(new String[adIds.size()]));
                                builder.addEntry(network, format, AdSize2.MEDIUM, priority,
                                        adIds.toArray(new String[adIds.size()]));
                            }
                        } else if (AdNetwork.MOPUB.equals(network)) {
                            if (AdType.NATIVE.equals(format)) {
                                builder.addEntry(network, format, AdSize2.SMALL, priority,
                                        adIds.toArray(new String[adIds.size()]));
                                builder.addEntry(network, format, AdSize2.MEDIUM, priority,
                                        adIds.toArray(new String[adIds.size()]));
                            }
                        }
                        if (AdType.INTERSTITIAL.equals(format) || AdType.REWARDEDVIDEO.equals(format)) {
                            builder.addEntry(network, format, AdSize2.FULLSCREEN, priority,
                                    adIds.toArray(new String[adIds.size()]));
                        }
                    } else {
                        builder.addEntry(network, format, size, priority,
                                adIds.toArray(new String[0]));
                    }
                }
            } catch (Throwable e) {
                // ignore
            }

            // Built even when every section failed, so primaryConfig is non-null whenever
            // placementId is set.
            return builder.build();
        }

        public Builder setFallbackConfig(MediationConfig config) {
            this.fallbackConfig = config;
            return this;
        }

        public Builder setPlacementId(@NonNull String placementId) {
            this.placementId = placementId;
            return this;
        }

        /**
         * Returns null for an empty placement id, when the remote placement-id-plus-_enable flag
         * is false (it defaults to true when unset), or when buildConfig finds nothing usable.
         */
        public AdController build() {
            if (TextUtils.isEmpty(placementId)) {
                return null;
            }

            String enableKey = placementId + "_enable";
            if (!RemoteConfig.getInstance().getBoolean(enableKey, true)) {
                return null;
            }

            // Reloaded on every build, so a reused Builder picks up newer remote values.
            primaryConfig = loadRemoteConfig();
            MediationConfig config = buildConfig();
            if (config != null) {
                return new AdController(config);
            } else {
                return null;
            }
        }
    }

    private AdController() {

    }
}
