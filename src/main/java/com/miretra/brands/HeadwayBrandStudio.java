/*
 * Studio brand over the base: studio client feature, code map on, isStudio true and logos named
 * from the caller's suffix. It has a separate update address and build-check option, and the
 * environment variable can still override the address.
 */
package com.miretra.brands;

/**
 * Structure101 Studio branding.
 */
public class HeadwayBrandStudio extends HeadwayBrand {

  @Override
  public String getAppName() { return "Structure101 Studio";  }

  @Override
  public String getClientFeature() {
    return "studio";
  }

  /**
   * For example, suffix "x" yields headway/studio101_x_32.png, and a null suffix becomes the text
   * null in the name.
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
  public boolean isStudio() {
    return true;
  }

}
