/*
 * Studio brand that accepts a second project extension after the primary one and offers no
 * open-source projects address.
 */
package com.miretra.brands;

public class HeadwayBrandCPPStudio extends HeadwayBrandStudio {

  @Override
  public String getOpenSourceProjectsURL() {
    return null;
  }

  @Override
  public String[] getProjectExtn() {
    return new String[] {"hsp", "cap"};
  }

}
