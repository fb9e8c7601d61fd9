package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.license.License;
import com.miretra.util.license.LicenseReader;
import com.miretra.util.license.LicenseSettings;
import com.miretra.util.license.RsaDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * The "licenses" service of the GUI: the licenses found as brand-suffixed files (".lic") in one
 * folder. A license counts only while it is for this host and not expired; a feature is licensed
 * only if such a license carries it. With no license file, nothing is licensed.
 */
public class FolderLicenseSettings implements LicenseSettings {

	private final File folder;
	private final List licenses = new ArrayList();
	private String host;
	private boolean strict = true;

	public FolderLicenseSettings(File folder) {
		this.folder = folder;
		resetDefaults();
	}

	public void clearSettings() {
		licenses.clear();
	}

	/** Reads the license files of the folder again. */
	public void resetDefaults() {
		clearSettings();
		File[] files = folder == null ? null : folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().endsWith(Branding.getBrand().getLicenseFileSuffix()))
				continue;
			License l = readLicense(files[i].getAbsolutePath());
			if (l != null)
				licenses.add(l);
		}
	}

	/** Takes the host, a license file that the flavors register, into the licenses. */
	public void setHost(String host) {
		this.host = host;
		if (host != null && new File(host).isFile()) {
			License l = readLicense(host);
			if (l != null)
				licenses.add(l);
		}
	}

	public String getHost() {
		return host;
	}

	public String getLicensee() {
		License l = getDefaultLicense();
		return l == null ? null : l.getLicensee();
	}

	public String getVendor() {
		return Branding.getBrand().getVendor();
	}

	/** The number of valid licenses. */
	public int getLicenseType() {
		return validLicenses().size();
	}

	public License getLicenseByType(int type) {
		List valid = validLicenses();
		return type >= 0 && type < valid.size() ? (License)valid.get(type) : null;
	}

	public License getDefaultLicense() {
		return getLicenseByType(0);
	}

	public String getSerial() {
		return getStringProperty(License.SERIAL);
	}

	public boolean hasProperty(String key) {
		return getStringProperty(key) != null;
	}

	public String getStringProperty(String key) {
		for (Iterator it = validLicenses().iterator(); it.hasNext();) {
			String v = ((License)it.next()).getProperty(key);
			if (v != null)
				return v;
		}
		return null;
	}

	public int getIntProperty(String key) {
		String v = getStringProperty(key);
		return v == null ? 0 : Integer.parseInt(v.trim());
	}

	/**
	 * @return the license in the file if it is valid, or, where no such file is, the valid license
	 * that carries the feature of that name (a flavor's id); null if there is none
	 */
	public License loadLicense(String filename) {
		if (!new File(filename).isFile())
			return findLicense(filename);
		License l = readLicense(filename);
		return l != null && isValid(l) ? l : null;
	}

	/**
	 * @return the license in the file, valid or not; null if the file holds none
	 */
	private License readLicense(String filename) {
		try {
			InputStream in = new FileInputStream(filename);
			try {
				return new LicenseReader(RsaDecoder.getInstance()).load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			HeadwayLogger.warning("Cannot read license file " + filename + ": " + ex.getMessage());
			return null;
		}
	}

	public boolean isEnabled(String feature) {
		return hasProperty(feature);
	}

	public Calendar getExpiryDate(String feature) {
		License l = findLicense(feature);
		return l == null ? null : l.getExpiryDate();
	}

	public Calendar getCreatedDate(String feature) {
		License l = findLicense(feature);
		return l == null ? null : l.getCreatedDate();
	}

	public String getFilename(String feature) {
		License l = findLicense(feature);
		return l == null ? null : l.getProperty(License.FILENAME);
	}

	public String getMacAddress(String feature) {
		License l = findLicense(feature);
		return l == null ? null : l.getProperty(License.MAC);
	}

	public void setStrict(boolean v) {
		strict = v;
	}

	public boolean isStrict() {
		return strict;
	}

	public boolean isValidHost(String feature) {
		License l = findLicense(feature);
		return l != null && l.isValidHost();
	}

	public boolean isExpired(String feature) {
		License l = findLicense(feature);
		return l == null || l.isExpired();
	}

	/**
	 * @return true if the feature's value, read as a number, is at least the flag
	 */
	public boolean matchesFlag(String feature, int flag) {
		try {
			return hasProperty(feature) && getIntProperty(feature) >= flag;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public String getLanguage(String feature) {
		return getStringProperty(feature);
	}

	public String getSettingsName() {
		return folder == null ? null : folder.getAbsolutePath();
	}

	/** Releases nothing: these licenses are not borrowed from a server. */
	public void release() {
		HeadwayLogger.info("Licenses released");
	}

	public String getStatusMessage(String feature) {
		String f = Branding.getBrand().getBrandedFeature(feature);
		if (hasProperty(f))
			return "Licensed";
		if (findAnyLicense(f) != null)
			return "The license for " + f + " has expired or is for another machine";
		return "No license for " + f + " found in " + getSettingsName();
	}

	private List validLicenses() {
		List valid = new ArrayList();
		for (Iterator it = licenses.iterator(); it.hasNext();) {
			License l = (License)it.next();
			if (isValid(l))
				valid.add(l);
		}
		return valid;
	}

	/** A license is valid while it is in its dates and, when strict, for this host. */
	boolean isValid(License l) {
		return !l.isExpired() && !l.isNotYetValid() && (!strict || l.isValidHost());
	}

	private License findLicense(String feature) {
		for (Iterator it = validLicenses().iterator(); it.hasNext();) {
			License l = (License)it.next();
			if (l.getProperty(feature) != null)
				return l;
		}
		return null;
	}

	private License findAnyLicense(String feature) {
		for (Iterator it = licenses.iterator(); it.hasNext();) {
			License l = (License)it.next();
			if (l.getProperty(feature) != null)
				return l;
		}
		return null;
	}
}
