/*
 * Renames the base brand's application, file prefix and abbreviation. It also adds developer-guide
 * and flavor help addresses, which the base leaves null. Everything else, including update checks,
 * is inherited.
 */
package com.miretra.brands;

/**
 * Structure101g branding.
 */
public class HeadwayBrandG extends HeadwayBrand {

  @Override
  public String getAppName() {
    return "Structure101g";
  }

  @Override
  public String getAppFilePrefix() {
    return "structure101g";
  }

  @Override
  public String getAbbrevName() { return "s101g";  }

  @Override
  public String getDevGuideURL() {
    return "http://www.vendor.example/help/s101g/";
  }

  @Override
  public String getFlavorHelpURL() {
    return "www.vendor.example/help/generic/flavors/" ;
  }

}
