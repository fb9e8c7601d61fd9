/*
 * Supplies the default answers for every Brand query: fixed names, resource paths, web addresses,
 * styles and message texts, plus a few derived values. An environment variable can replace the
 * update-check address at run time. Both canCheckForUpdates and getReleaseNotesURL go through
 * getCheckForUpdatesURL, so a subclass that overrides only that method changes all three.
 * Subclasses override single methods and inherit the rest. getTrialGuideResources calls
 * getAppName, so an overridden name also shows in its mail subjects. The component-map and
 * headless-argument hooks do nothing here.
 */
package com.miretra.brands;

import com.miretra.util.license.LicenseSettings;
import com.miretra.util.license.MachineId;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

/**
 * The default (Structure101) branding.
 */
public class HeadwayBrand implements Brand {
  /**
   * This brand supplies no license space, so callers get null and must cope with it.
   */
  public LicenseSettings getPrimaryLicenseSpace(File licenseFile, String featureName, String requiredVersion) {
    return null;
  }

  /**
   * True whenever an update address exists. Here getCheckForUpdatesURL never yields null, so this
   * stays true unless a subclass overrides that method to return null.
   */
  public boolean canCheckForUpdates() {
    return getCheckForUpdatesURL() != null;
  }

  public String getNameMapOptionName() { return "name-map-location";  }

  public String getLicenseFileSuffix() { return ".lic";  }

  public String getBrandedFeature(String unbrandedFeature) { return unbrandedFeature;  }

  public String getVendor() { return "headway"; }

  public String getAppFilePrefix() { return "structure101"; }

  public String getDefaultRepository() { return "structure101-repository"; }

  public String getINIFilePrefix() { return "structure101"; }

  public String getAppName() { return "Structure101";  }

  public String getClientFeature() { return "client";  }

  public String getAppURL() { return "http://www.vendor.example/products/structure101"; }

  public String getAbbrevName() { return "s101"; }

  /**
   * A new array is built on each call, so callers may change it without affecting later calls. The
   * first entry is the primary extension.
   */
  public String[] getProjectExtn() {
    return new String[] { "hsp" };
  }

  public String getAboutBoxCopyright() { return "Copyright &copy; 1999-2011 Example Vendor Inc and is Protected by U.S. Patents 7,409,679. All Rights Reserved"; }

  public String getLegalBoxCopyright() {
    return "This product is Copyright &copy; 1999-2011 Example Vendor Inc.  All Rights Reserved";
  }

  public String getLogoPath() { return "headway/s101-logo-2013.png"; }

  public String getSmallLogoPath(String suffix) {
    return "headway/s101_32.png";
  }

  public String get16x16LogoPath(String suffix) {
    return "headway/s101_16.gif";
  }

  /**
   * The second path is built from the argument, e.g. "java" gives headway/doc_java_80.png, and a
   * null argument becomes the text null in the path. The other three entries are fixed.
   */
  public String[] getWelcomePageIconPath(String secondFlavourName) {
    return new String[] {
      "headway/s101-logo-2013.png",
      "headway/doc_" + secondFlavourName + "_80.png",
      "headway/doc_java_eclipse_80.png",
      "headway/doc_java_maven_80.png"
    };
  }

  public String getOpenProjectIconPath() { return "headway/project-filesystem.gif"; }

  public String getRepositoryIconPath() { return "headway/project-repo.gif"; }

  public String getDefaultPluginRepository() { return "file:///structure101-repository"; }

  public String getPluginHelpURL() { return "http://vendor.example/help/java/ideplugin/ideplugin_configuration.html"; }

  public String getDevGuideURL() { return null; }

  public String getFlavorHelpURL() { return null; }

  public String getTutorialURL() {  return "http://vendor.example/resources"; }

  public String getDemosURL() { return "http://vendor.example/resources"; }

  public String getWebAppProductURL() { return "http://www.vendor.example/products/structure101/webapp"; }

  public String getOpenSourceProjectsURL() { return "http://www.vendor.example/"; }

  public String getEmailForInfo() { return "info@vendor.example"; }

  public String getEmailForSupport() { return "support@vendor.example"; }

  public String getPrimaryColorAsHexString() { return "#E65A1D"; }

  /**
   * Each entry is one CSS rule string. Two of them contain a tab character between the font-size
   * property and its value.
   */
  public String[] getHtmlStyles() {
    return new String[] {
      "body { color: #000066 }",
      "body { font-family: Verdana, Tahoma, Helvetica, Sans-Serif }",
      "body { font-size:\t10 px; margin-bottom: 0; margin-top: 0}",

      "h1 { color: #000000; font-size: 18 px; FONT-WEIGHT: bold}",
      "h2 { color: #000000; font-size: 14 px; margin-bottom: 0; FONT-WEIGHT: bold }",

      "a { text-decoration:underline; color: #0088CC; }",
      "p { color: #000000; font-size:\t10 px; margin-bottom: 0; margin-top: 5}",
    };

  }

  /**
   * The plain form suits components that show raw text. The other form wraps the pricing page and
   * sales address in anchor tags.
   */
  public String getBuyText(boolean html) {

    if (!html)
      return "Please visit http://www.vendor.example/pricing or contact sales@vendor.example";

    return "Please visit <a href=http://www.vendor.example/pricing>http://www.vendor.example/pricing</a> or contact <a href=mailto:sales@vendor.example>sales@vendor.example</a>";
  }

  /**
   * Argument 0 is shown in bold and argument 1 goes in the click text. MessageFormat treats single
   * quotes as escapes, so any apostrophe added to this pattern must be doubled. A missing argument
   * leaves its placeholder in the output.
   */
  public String getMachineIDText(boolean html, Object[] args) {

    return new MessageFormat(
      "<p>Please note that our licensing requires your machine id when ordering." +
        " The id on this machine is <b>{0}</b>" +
        " (click {1} to copy to clipboard)").format(args);

  }

  /**
   * Delegates to getCheckForUpdatesURL, so the release notes follow the same address, including
   * any environment override and any subclass override.
   */
  public String getReleaseNotesURL() { return getCheckForUpdatesURL(); }

  /**
   * A set environment variable takes precedence over the built-in address. Each subclass that
   * overrides this repeats the same check with its own fallback.
   */
  public String getCheckForUpdatesURL() {

    String propValue = System.getenv("S101_CHECK_FOR_UPDATES_LOCAL_URL");

    if (propValue != null)
      return propValue;
    else
      return "http://www.vendor.example/releases/s101";

  }

  public String getLastBuildCheckedOption() {
    return "latest-build-accessed";
  }

  /**
   * Four entries in fixed order: resources page, help mail, pricing page, extension-request mail.
   * The mail subjects embed whatever getAppName returns for the runtime class.
   */
  public String[] getTrialGuideResources() {
    return new String[]{
      "http://vendor.example/resources",
      "mailto:support@vendor.example?subject=Please%20help%20with%20my%20evaluation%20of%20" + getAppName(),
      "http://vendor.example/pricing/",
      "mailto:support@vendor.example?subject=" + getAppName() + "%20evaluation%20license%20extenstion&body=Hi%20guys,%20I'd%20like%20to%20request%20an%20extension%20to%20my%20" + getAppName() + "%20evaluation%20because"
    };

  }

  /**
   * Returns Boolean.TRUE through autoboxing, so this brand prefers file-based licensing and never
   * reports the no-preference null.
   */
  public Boolean isFileBasedLicense() { return true; }

  /**
   *
   * @param licenseFolder Folder location
   * @param region Additional message
   * @param reason Reason of error
   */
  public String getLicenseErrorMessage(String licenseFolder, String region, String reason) {
    // Builds a plain-text message separated by blank lines: header, reason, license folder, region
    // text, then the machine id from the MachineId singleton. Null arguments appear as the word
    // null through string concatenation.
    StringBuilder builder = new StringBuilder();
    builder.append("There appears to be a problem with your license:\n\n");
    builder.append(reason + "\n\n");
    builder.append("Note: The license directory is " + licenseFolder + "\n\n");
    builder.append(region + "\n");
    builder.append("Please note that our licensing requires your machine id when ordering.\n");
    builder.append("The id on this machine is " + MachineId.getInstance().toString());
    return builder.toString();
  }

  public boolean externalSourceViewerAvailable() { return true; }

  public boolean isCodemapEnabled() { return false; }

  public boolean isStudio() { return false; }

  /**
   * Does nothing in this brand. The parameter names differ from the interface, but the six
   * arguments match by position.
   */
  public void makeComponentMap(List dArches, String depsFileName, String folderName, String systemName, String message, String confirmedName) {
  }

  /**
   * No headless options are checked here, and the map is left unchanged.
   */
  public void checkHeadlessArguments(HashMap options) {
  }
}
