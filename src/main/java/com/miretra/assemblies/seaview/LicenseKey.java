package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;

import java.io.File;

/**
 * Checks a licence key given on the command line: a key is valid when it is the serial of a
 * valid licence in the licence folder.
 */
public class LicenseKey {

	private LicenseKey() {
	}

	/**
	 * @return the folder the program reads its licence files from: the "licenses" folder of the
	 *         program's folder in the user's home
	 */
	public static File getLicenseFolder() {
		return new File(new File(System.getProperty("user.home"), "." + Branding.getBrand().getAppFilePrefix()), "licenses");
	}

	/** @return where the licences of this product are looked for */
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
			return "The licence key is empty";
		String serial = new FolderLicenseSettings(getLicenseFolder()).getSerial();
		if (serial == null)
			return "No valid licence was found for the key " + key;
		if (!serial.equals(key.trim()))
			return "The licence key " + key + " does not match the licence";
		return null;
	}
}
