package com.miretra.brands;

import com.miretra.util.license.LicenseSettings;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Allows re-branding and customization of the application.
 * <p>HeadwayBrand is used as a base class and existing methods can be 'overridden'.</p>
 */
public interface Brand
{
  /**
   * Returns a string that identifies the vendor.
   */
  String getVendor();

  /**
   * Some features have a different name when licensed.
   * @param feature the unbranded feature name
   * @return the branded feature name or by default returns the feature name passed
   */
  String getBrandedFeature(String feature);

  /**
   * <p> eg: structure101</p>
   *
   * @return the configured app file prefix
   */
  String getAppFilePrefix();

  /**
   * <p>Prefixes the ini file</p>
   *
   * @return the string used to prefix ini file name
   */
  String getINIFilePrefix();

  /**
   * @return The default repository for the branded app
   */
  String getDefaultRepository();

  /**
   * @return the application name eg: Structure101 Studio
   */
  String getAppName();

  /**
   * Returns the client feature (as a String) to be used for client licenses.
   * Eg. Structure101 has the feature key of "client" whereas
   * Restructure101 has the feature key of "restructure"
   *
   * @return The feature key
   */
  String getClientFeature();

  /**
   * <p>The product web page</p>
   *
   * @return the url as a string
   */
  String getAppURL();

  /**
   * @return the abbreviated name eg: s101
   */
  String getAbbrevName();

  /**
   * <p>N.B. primary extension first!</p>
   *
   * @return the array of specified project extensions for a brand
   */
  String[] getProjectExtn();

  /**
   * @return the about box copyright string
   */
  String getAboutBoxCopyright();

  /**
   * @return the legal box copyright string
   */
  String getLegalBoxCopyright();

  /**
   * <p>The main logo</p>
   *
   * @return the path to the main logo
   */
  String getLogoPath();

  /**
   * <p>The small (32x32) logo</p>
   *
   * @return the path to the small logo
   */
  String getSmallLogoPath(String suffix);

  /**
   * @param suffix - the suffix used by some brands to build the path
   * @return the 16x16 logo
   */
  String get16x16LogoPath(String suffix);

  /**
   * <p>The icon(s) for welcome page, etc</p>
   *
   * @return the path to the array of icons
   */
  String[] getWelcomePageIconPath(String flavor);

  /**
   * <p>The icon for open project</p>
   *
   * @return the path
   */
  String getOpenProjectIconPath();

  /**
   * <p>The icon for repository</p>
   *
   * @return the path
   */
  String getRepositoryIconPath();

  /**
   * @return the default plugin repository as a string
   */
  String getDefaultPluginRepository();

  /**
   * <p>the top level plugin help url for brand</p>
   *
   * @return the plugin help URL as a string
   */
  String getPluginHelpURL();

  /**
   * @return the dev guide URL as a string or null
   */
  String getDevGuideURL();

  /**
   * @return the flavor help URL as a string or null
   */
  String getFlavorHelpURL();

  /**
   * tutorial resource
   *
   * @return the tutorial resource string
   */
  String getTutorialURL();

  /**
   * @return the demo resource string
   */
  String getDemosURL();

  /**
   * @return the product page URL for the web application that uses this brand
   */
  String getWebAppProductURL();

  /**
   * @return the url as a string or null
   */
  String getOpenSourceProjectsURL();

  /**
   * @return the email as a string
   */
  String getEmailForInfo();

  /**
   * @return the email as a string
   */
  String getEmailForSupport();

  /**
   * #RRGGBB as a string
   *
   * @return the color as a string
   */
  String getPrimaryColorAsHexString();

  /**
   * A (partial) List of HTML styles to be used for application descriptions
   *
   * @return the array of HTML styles
   */
  String[] getHtmlStyles();

  /**
   * Extra information or notes added to "Buy Now" text
   *
   * @param supportsHTML whether output should be to HTML-supporting Swing components or not
   *
   * @return the buy as a string
   */
  String getBuyText(boolean supportsHTML);

  /**
   * Returns the contents of the machine id message
   * 
   * @param args
   * # 0 - String id
   * # 1 - String link
   * @return String message and links
   */
  String getMachineIDText(boolean html, Object[] args);

  /**
   * @return true if the brand will look for update information online
   */
  boolean canCheckForUpdates();

  /**
   * @return a url for checking new releases or null to disable new releases checking
   */
  String getCheckForUpdatesURL();

  /**
   * Gets the URL to display when accessing new release notes.
   * 
   * @return a url for displaying new code release notes
   */
  String getReleaseNotesURL();

  /**
   * The option that tracks the build of the last code release that was accessed
   * 
   * @return an extension to user_prefs to store the build number
   */
  String getLastBuildCheckedOption();

  /**
   * Trial guide resources
   * 
   * @return Array of trial Guide resources
   */
  String[] getTrialGuideResources();

  /**
   * Defines if this brand has the capability to use both a
   * file based and server based licensing scheme
   * 
   *
   * @return Boolean TRUE for file based licensing attempt
   * 	FALSE for server based licensing attempt
   * 	NULL for brands without any fixed preference
   */
  Boolean isFileBasedLicense();

  /**
   * Builds the text shown when a license check fails. In the default brand, region is printed on
   * its own line and the machine id is appended at the end.
   */
  String getLicenseErrorMessage(String licenseFolder, String region, String reason);

  /**
   * Tells callers whether source can be opened in an external viewer. The default brand always
   * answers true.
   */
  boolean externalSourceViewerAvailable();

  /**
   * @return the name of the option that holds the name map location
   */
  String getNameMapOptionName();

  /**
   * The suffix includes the leading dot (".lic" in the default brand), so callers append it
   * directly to a base name.
   */
  String getLicenseFileSuffix();

  /* If the codemap is enabled for the brand
   */
  boolean isCodemapEnabled();
  /* Is this a studio instance?
   */
  boolean isStudio();

  /*
   * Headless arguments
   */
  void checkHeadlessArguments(HashMap map);

  /*
   * Builds a component map; HeadwayBrand does nothing here
   */
  void makeComponentMap(List components, String layer, String jars, String newFile, String systemName, String overwriteLayerD);

  /**
   * Implementations may return null; the default brand always does, so callers must handle a
   * missing license space.
   */
  LicenseSettings getPrimaryLicenseSpace(File licenseFile, String featureName, String requiredVersion);
}
