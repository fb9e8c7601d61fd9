/*
 * Studio variant of HeadwayBrandG: studio client feature, code map on, isStudio true and no
 * open-source address. It has its own update address and a build-check option shared with
 * HeadwayBrandStudio, and the environment override still applies.
 */
package com.miretra.brands;

/**
 * Structure101g Studio branding.
 */
public class HeadwayBrandGStudio extends HeadwayBrandG {

  @Override
  public String getAppName() { return "Structure101g Studio";  }

  @Override
  public String getClientFeature() {
    return "studio";
  }

  /**
   * The suffix is spliced into the file name, e.g. suffix "x" gives headway/studio101_x_32.png.
   */
  @Override
  public String getSmallLogoPath(String suffix) {
    return "headway/studio101_" + suffix + "_32.png";
  }

  @Override
  public String get16x16LogoPath(String suffix) {
    return "headway/studio101_" + suffix + "_16.png";
  }

  @Override
  public boolean isCodemapEnabled() {  return true;  }

  @Override
  public String getCheckForUpdatesURL() {

    String propValue = System.getenv("S101_CHECK_FOR_UPDATES_LOCAL_URL");

    if (propValue != null)
      return propValue;
    else
      return "http://www.vendor.example/releases/ss101";

  }

  @Override
  public String getLastBuildCheckedOption() {
    return "latest-s101s-build-accessed";
  }

  @Override
  public String getOpenSourceProjectsURL() {
    return null;
  }

  @Override
  public boolean isStudio() {
    return true;
  }

}
