/*
 * Declares the queries the application makes about its licenses. These cover identity fields such
 * as host, licensee and vendor, and lookup of a License by type or as the default. Per-file checks
 * are keyed by filename, such as whether a license is enabled, its dates, expiry and language. The
 * interface also has a strict-mode switch, a status message per feature, and a call that gives
 * back borrowed licenses.
 */
package com.miretra.util.license;

import java.util.Calendar;

/**
 * License settings and queries on the licenses available to the application.
 *
 */
public interface LicenseSettings {
	
	/**
	 * FLAG_ONE to FLAG_EIGHT are the consecutive integers 1 to 8, not bit masks. FLAG_THREE equals
	 * FLAG_ONE | FLAG_TWO, so combining flags with OR gives an ambiguous value.
	 */
	public static final int FLAG_ONE= 1;
	
	public static final int FLAG_TWO = 2;
	
	public static final int FLAG_THREE = 3;
	
	public static final int FLAG_FOUR = 4;
	
	public static final int FLAG_FIVE = 5;
	
	public static final int FLAG_SIX = 6;
	
	public static final int FLAG_SEVEN = 7;
	
	public static final int FLAG_EIGHT = 8;
	
	
	public void clearSettings();
	
	public void setHost(String host);
	
	public void resetDefaults();
	public String getHost();
	public String getLicensee();
	public String getVendor();
	
	
	public int getLicenseType();
	
	public License getLicenseByType(int type);
	public License getDefaultLicense();
	public String getSerial();
	public boolean hasProperty(String key);
	public String getStringProperty(String key);
	public int getIntProperty(String key);
	public License loadLicense(String filename);
	public boolean isEnabled(String filename);
	public Calendar getExpiryDate(String filename);
	public Calendar getCreatedDate(String filename);
	public String getFilename(String macAddress);
	public String getMacAddress(String mac);
	
	public void setStrict(boolean v);
	public boolean isStrict();
	
	
	public boolean isValidHost(String host);
	public boolean isExpired(String filename);
	public boolean matchesFlag(String settingsLanguageFlag, int licenseFlag);
	
	public String getLanguage(String filename);
	
	public String getSettingsName();

	/** Gives back licenses that were borrowed for this run. */
	public void release();

	/** A message telling the user the state of the feature's license. */
	public String getStatusMessage(String feature);
	
}
