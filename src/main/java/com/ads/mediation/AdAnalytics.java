/*
 * Records ad lifecycle events (load, show, click, impression, failure) by building a parameter map
 * for each and handing it to AdEvents.track. Every map holds the user id, the network name and the
 * whole hours since first install, and all but the load event also hold the ad type. Parameter
 * keys, event names and enum names pass through Strs.get before use. Show and click also send a
 * second record through AdEvents, carrying a fixed per-impression estimate from estimateRevenue.
 */
package com.ads.mediation;

import java.util.HashMap;
import java.util.Map;

public class AdAnalytics {

  /**
   * Passed through Strs.get to name the user-id parameter in every event map.
   */
  private static String idKey = "bM0dgnFSQBz3D7BsFEzNaQ";

  // Fixed estimated revenue per impression for each network and ad type
  private static double estimateRevenue(AdNetwork network, AdType adType) {
    // The three Facebook network values share one price table.
    if (AdNetwork.FACEBOOK.equals(network) ||
        AdNetwork.FACEBOOK_ALT1.equals(network) ||
        AdNetwork.FACEBOOK_ALT2.equals(network)) {
      if (AdType.INTERSTITIAL.equals(adType)) {
        return 0.69;
      } else if (AdType.NATIVE.equals(adType)) {
        return 0.63;
      } else if (AdType.BANNER.equals(adType)) {
        return 0.35;
      }
    } else if (AdNetwork.ADMOB.equals(network)) {
      if (AdType.INTERSTITIAL.equals(adType)) {
        return 1.0;
      } else if (AdType.REWARDEDVIDEO.equals(adType)) {
        return 1.89;
      } else if (AdType.BANNER.equals(adType)) {
        return 0.32;
      }
    } else if (AdNetwork.MOPUB.equals(network)) {
      if (AdType.INTERSTITIAL.equals(adType)) {
        return 0.42;
      } else if (AdType.REWARDEDVIDEO.equals(adType)) {
        return 0.85;
      } else if (AdType.NATIVE.equals(adType)) {
        return 0.24;
      } else if (AdType.BANNER.equals(adType)) {
        return 0.02;
      }
    }
    // Any pair not listed returns this float zero, widened to 0.0. For example, FACEBOOK with
    // REWARDEDVIDEO returns 0.0.
    return 0.0f;
  }
  
  /**
   * Load events carry no ad type, since none is passed in.
   */
  public static void logLoad(String userId, AdNetwork network) {
    Map<String, String> params = new HashMap<>();
    params.put(Strs.get(idKey), userId);
    params.put(Strs.get("NiNt3yYj9arErSI2AuReSw"), Strs.get(network.toString()));
    // Whole hours since first install, truncated by long division by 3,600,000 ms; 90 minutes
    // (5,400,000 ms) gives 1.
    params.put("retentionH", String.valueOf((System.currentTimeMillis() - AppUtils.getFirstInstallTime()) / (1000l * 60l * 60l)));
    AdEvents.track(Strs.get("3oLQW0ahvTldGRoF+EQ8bQ"), params);
  }

  public static void logShow(String userId, AdNetwork network, AdType adType) {
    Map<String, String> params = new HashMap<>();
    params.put(Strs.get(idKey), userId);
    params.put(Strs.get("NiNt3yYj9arErSI2AuReSw"), Strs.get(network.toString()));
    params.put(Strs.get("Vs88MnfglsRGhwbweJXRvg"), Strs.get(adType.toString()));
    params.put("retentionH", String.valueOf((System.currentTimeMillis() - AppUtils.getFirstInstallTime()) / (1000l * 60l * 60l)));
    AdEvents.track(Strs.get("B4AVwN9KeiugRiTXXFeagg"), params);
    // The label joins the user id and the ad type name with "_". The value comes from the fixed
    // table, so ADMOB with REWARDEDVIDEO always reports 1.89 per show.
    AdEvents.trackRevenue(Strs.get(network.toString()), userId + "_" + Strs.get(adType.toString()), Strs.get("B4AVwN9KeiugRiTXXFeagg"), "times", estimateRevenue(network, adType));
  }

  public static void logClick(String userId, AdNetwork network, AdType adType) {
    Map<String, String> params = new HashMap<>();
    params.put(Strs.get(idKey), userId);
    params.put(Strs.get("NiNt3yYj9arErSI2AuReSw"), Strs.get(network.toString()));
    params.put(Strs.get("Vs88MnfglsRGhwbweJXRvg"), Strs.get(adType.toString()));
    params.put("retentionH", String.valueOf((System.currentTimeMillis() - AppUtils.getFirstInstallTime()) / (1000l * 60l * 60l)));
    AdEvents.track(Strs.get("gnUxRk8ND6J2v9WfFpKGAw"), params);
    // Click records carry the same per-impression estimate as shows, not a separate click value.
    AdEvents.trackClick(Strs.get(network.toString()), userId + "_" + Strs.get(adType.toString()), Strs.get("gnUxRk8ND6J2v9WfFpKGAw"), "times", estimateRevenue(network, adType));
  }

  public static void logImpression(String userId, AdNetwork network, AdType adType) {
    Map<String, String> params = new HashMap<>();
    params.put(Strs.get(idKey), userId);
    params.put(Strs.get("NiNt3yYj9arErSI2AuReSw"), Strs.get(network.toString()));
    params.put(Strs.get("Vs88MnfglsRGhwbweJXRvg"), Strs.get(adType.toString()));
    params.put("retentionH", String.valueOf((System.currentTimeMillis() - AppUtils.getFirstInstallTime()) / (1000l * 60l * 60l)));
    // The event name is AdLauncher's key prefix joined by "_" to the same key logShow tracks. This
    // keeps it apart from the unprefixed show event.
    AdEvents.track(AdLauncher.getKeyPrefix() + "_" + Strs.get("B4AVwN9KeiugRiTXXFeagg"), params);
  }

  public static void logFailure(String userId, AdNetwork network, AdType adType) {
    Map<String, String> params = new HashMap<>();
    params.put(Strs.get(idKey), userId);
    params.put(Strs.get("NiNt3yYj9arErSI2AuReSw"), Strs.get(network.toString()));
    params.put(Strs.get("Vs88MnfglsRGhwbweJXRvg"), Strs.get(adType.toString()));
    params.put("retentionH", String.valueOf((System.currentTimeMillis() - AppUtils.getFirstInstallTime()) / (1000l * 60l * 60l)));
    // Prefixed in the same way, here with the key logClick uses.
    AdEvents.track(AdLauncher.getKeyPrefix() + "_" + Strs.get("gnUxRk8ND6J2v9WfFpKGAw"), params);
  }
}
