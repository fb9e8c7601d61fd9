/*
 * Builds on HeadwayBrandG with a restructure client feature, its own logos, the code map enabled,
 * and a separate update address and build-check option. The logo methods ignore their suffix
 * argument. The update method keeps the environment-variable override, and the inherited
 * canCheckForUpdates and getReleaseNotesURL pick up the new address.
 */
package com.miretra.brands;

/**
 * Restructure101g branding.
 */
public class HeadwayBrandGRS extends HeadwayBrandG {

  @Override
  public String getAppName() {
    return "Restructure101g";
  }

  @Override
  public String getClientFeature() {
    return "restructure";
  }

  @Override
  public String getLogoPath() {
    return "headway/r101_tfs_blue_200.png";
  }

  @Override
  public String getSmallLogoPath(String suffix) {
    return "headway/rs101_32.png";
  }

  @Override
  public String get16x16LogoPath(String suffix) {
    return "headway/rs101_16.gif";
  }

  @Override
  public boolean isCodemapEnabled() { return true; }

  @Override
  public String getCheckForUpdatesURL() {

    String propValue = System.getenv("S101_CHECK_FOR_UPDATES_LOCAL_URL");

    if (propValue != null)
      return propValue;
    else
    return "http://www.vendor.example/releases/rs101";

  }

  /**
   * Same option name as HeadwayBrandRS, so both brands store the last checked build under one
   * preference key.
   */
  @Override
  public String getLastBuildCheckedOption() {
    return "latest-rs-build-accessed";
  }

  @Override
  public String getTutorialURL() {
    return "http://www.vendor.example/tour/restructure101/intro/";
  }

}
