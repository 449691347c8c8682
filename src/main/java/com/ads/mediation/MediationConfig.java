/*
 * Holds the mediation setup: networks, ad types, a placement and a list of waterfall entries, all
 * assembled by Builder. The config keeps a reference to its builder and the getters read the
 * builder's fields, so changes made through the builder after build() show through the config.
 * networks, adTypes and placement stay null until set; entries starts as an empty list.
 */
package com.ads.mediation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Mediation configuration: networks, ad types, placement and waterfall entries.
 */
public class MediationConfig {

    private MediationConfig(Builder builder) {
        this.builder = builder;
    }

    public List<AdNetwork> getNetworks() {
        return builder.networks;
    }

    public List<AdType> getAdTypes() {
        return builder.adTypes;
    }

    public AdSize2 getPlacement() {
        return builder.placement;
    }

    public List<WaterfallEntry> getEntries() {
        return builder.entries;
    }

    private Builder builder;

    /**
     * One waterfall slot: a network and ad type at a placement, a weight, and candidate unit ids.
     */
    static class WaterfallEntry {
        private static final Random RANDOM = new Random();

        AdType adType;
        AdSize2 placement;
        AdNetwork network;
        int weight;
        String unitIds[];

        String pickUnitId() {
            // Without unit ids there is nothing to pick, so null is returned.
            if (unitIds == null || unitIds.length == 0) return null;
            // One shared Random, so picks in quick succession still spread over the ids. The
            // weight plays no part in the choice.
            return unitIds[RANDOM.nextInt(unitIds.length)];
        }
    }

    public static final class Builder {
        /**
         * Stays null unless setNetworks is called, so getNetworks can return null.
         */
        private List<AdNetwork> networks = null;
        private List<AdType> adTypes = null;
        private AdSize2 placement = null;
        /**
         * Entries keep the order of the addEntry calls.
         */
        private List<WaterfallEntry> entries = new ArrayList<>();

        /**
         * The weight orders the waterfall, highest first; it is not checked against unitIds.length.
         */
        public Builder addEntry(AdNetwork network, AdType adType, AdSize2 placement, int weight, String[] unitIds) {
            WaterfallEntry entry = new MediationConfig.WaterfallEntry();
            entry.network = network;
            entry.weight = weight;
            entry.adType = adType;
            // The caller's array is stored as given, so later changes to it show in pickUnitId.
            entry.unitIds = unitIds;
            entry.placement = placement;
            this.entries.add(entry);

            return this;
        }

        public Builder() {

        }

        public Builder setPlacement(AdSize2 placement) {
            this.placement = placement;
            return this;
        }

        public Builder setNetworks(AdNetwork... networks) {
            // Arrays.asList gives a fixed-size list backed by the varargs array; add or remove on
            // it throws UnsupportedOperationException.
            this.networks = Arrays.asList(networks);
            return this;
        }

        public Builder setAdTypes(AdType... adTypes) {
            this.adTypes = Arrays.asList(adTypes);
            return this;
        }

        public MediationConfig build() {
            // The config wraps this builder itself, not a snapshot of its fields.
            return new MediationConfig(this);
        }
    }

}
