package com.ads.mediation;

/**
 * Receives ad log messages; override the methods of interest.
 */
public abstract class AdLogger {
  /**
   * No-op defaults, so subclasses override only the levels they need.
   */
  public void logDebug(AdNetwork network, AdType adType, String format, Object... args) {}
  public void logWarning(AdNetwork network, AdType adType, String format, Object... args) {}
  public void logError(AdNetwork network, AdType adType, String format, Object... args) {}
}
