package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;

import java.io.File;

/**
 * Checks a license key given on the command line: a key is valid when it is the serial of a
 * valid license in the license folder.
 */
public class LicenseKey {

	private LicenseKey() {
	}

	/**
	 * @return the folder the program reads its license files from: the "licenses" folder of the
	 *         program's folder in the user's home
	 */
	public static File getLicenseFolder() {
		return new File(new File(System.getProperty("user.home"), "." + Branding.getBrand().getAppFilePrefix()), "licenses");
	}

	/** @return where the licenses of this product are looked for */
	public static String getProductCode() {
		return getLicenseFolder().getAbsolutePath();
	}

	public static boolean isValid(String key) {
		return describeError(key) == null;
	}

	/**
	 * @return why the key is not valid, or null if it is
	 */
	public static String describeError(String key) {
		if (key == null || key.trim().length() == 0)
			return "The license key is empty";
		String serial = new FolderLicenseSettings(getLicenseFolder()).getSerial();
		if (serial == null)
			return "No valid license was found for the key " + key;
		if (!serial.equals(key.trim()))
			return "The license key " + key + " does not match the license";
		return null;
	}
}
