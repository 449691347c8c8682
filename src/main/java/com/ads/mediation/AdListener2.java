package com.ads.mediation;

/**
 * Listener for ad runtime events and messages.
 */
public abstract class AdListener2 {
  /**
   * No-op defaults, so subclasses override only the callbacks they need.
   */
  public void onAdFailed(String message) {}
  public void onAdLoaded(AdNetwork network, AdType adType, Object nativeAdObject, Object... args) {}
}
