package com.ads.mediation;

/**
 * Receives what happens to a shown ad; override the callbacks of interest.
 */
public abstract class AdShowListener {
  /**
   * No-op defaults, so subclasses override only the callbacks they need.
   */
  public void onAdImpression(AdNetwork network, AdType adType, String unitId, Object... extras) {}
  /**
   * The varargs let a caller pass extra values; ShowForwarder passes none.
   */
  public void onAdClicked(AdNetwork network, AdType adType, String unitId, Object... extras) {}
  public void onAdClosed(AdNetwork network, AdType adType, String unitId, Object... extras) {}
}
