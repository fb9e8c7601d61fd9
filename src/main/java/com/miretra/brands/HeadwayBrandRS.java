/*
 * Restructure brand built directly on the base rather than HeadwayBrandG, so it keeps the base
 * file prefix and abbreviation. It stores its name map under its own option and enables the code
 * map. Its logos are fixed and ignore the suffix. It checks its own update address unless the
 * environment variable overrides it.
 */
package com.miretra.brands;

public class HeadwayBrandRS extends HeadwayBrand {

  /**
   * A distinct option name keeps this brand's name-map location apart from the base brand's
   * setting.
   */
  @Override
  public String getNameMapOptionName() {  return "rs-name-map-location";  }

  @Override
  public String getAppName() { return "Restructure101";  }

  @Override
  public String getClientFeature() {
    return "restructure";
  }
  
  @Override
  public String getLogoPath() {
    return "headway/r101-logo-2012.png";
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
  public boolean isCodemapEnabled() {  return true;  }

  @Override
  public String getCheckForUpdatesURL() {

    String propValue = System.getenv("S101_CHECK_FOR_UPDATES_LOCAL_URL");

    if (propValue != null)
      return propValue;
    else
    return "http://www.vendor.example/releases/rs101";

  }

  @Override
  public String getLastBuildCheckedOption() {
    return "latest-rs-build-accessed";
  }

  @Override
  public String getTutorialURL() {
    return "http://www.vendor.example/tour/restructure101/intro/";
  }
  
}
