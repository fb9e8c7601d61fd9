package com.miretra.util.trial;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.options.Options;
import com.miretra.util.license.License;
import com.miretra.util.license.LicenseFile;
import com.miretra.util.license.MachineId;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Helper class for generating and installing trial licenses
 * 
 */
public class TrialLicense {

	private static final TrialLicenseWriter writer = new TrialLicenseWriter();
	
	/**
	 * Checks that a trial license may still be created - if not then we throw an exception.
	 * Leaves a marker file in the temp directory so that only one trial can be created.
	 * @param userDir -- the directory holding the marker files
	 * @param productName -- name of the marker file that shows the application has been started before
	 * @param version -- name of the marker file that shows the application has been run before
	 * @param installerFile -- a file whose last modified time gives the installation date
	 * @throws Exception
	 */
	public static void checkAndMarkTrial(File userDir, String productName, String version, File installerFile) 
	throws Exception {
	
		File useThisFile = new File(userDir, productName);
		if (useThisFile.exists())
			throw new RuntimeException("This is not the first time you've started our application!");
		
		useThisFile = new File(userDir, version);
		if (useThisFile.exists())
			throw new RuntimeException("This is not the first time you've run our application!");
		
		// Has installation file been created more than 30 days ago?
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(installerFile.lastModified());
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		if (daysBetween(today, c) > 30)
			throw new RuntimeException("You installed our application a while ago!");

		// Check for the marker file in the temp directory
		String csm = "." + "1082376109478910" + ".";
		File f = new File(System.getProperty("java.io.tmpdir"), "000514CD" + csm + "0x0");
		if (f.exists())
			throw new RuntimeException("You've already created a trial license!");
		
		FileOutputStream stream = new FileOutputStream(f);
		stream.write(9411);
		stream.close();
	}
		
	/**
	 * Generate a trial license
	 * 
	 * @param licenseFile
	 *            name of final trial license file
	 * @param version
	 *            value of the features property, to which ",publisher" is appended.
	 * @param edition
	 *            value of the language property.
	 * @throws Exception
	 */
	public static void generateTrialLicense(String licenseFile, String version, String edition) throws Exception {
		Options o = new Options();
		File f = new File(licenseFile).getAbsoluteFile();
		
		o.put(License.VENDOR, "headway");
		o.put(License.LICENSEE, "Trial User");
		o.put(License.EXPIRES, resolveProperty(License.EXPIRES, "30")); //expires in 30 days from now
		o.put(License.HOST, MachineId.getInstance());
		o.put(License.FILENAME, f.getName());
		o.put(License.CREATED, System.currentTimeMillis());
		o.put("features", version + "," + "publisher");
		o.put("language", edition);
		
		LicenseFile lic = new LicenseFile(o);
		writer.writeLicense(lic, new FileOutputStream(f));
		HeadwayLogger.info("Successfully generated trial license file: " + f);
	}

	private static String resolveProperty(String n, String v) {
		if (License.EXPIRES.equals(n)) {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DAY_OF_YEAR, Integer.parseInt(v));
			long ts = now.getTimeInMillis();
			return String.valueOf(ts);
		}
		return v;
	}
	
	
	public static int daysBetween(Calendar d1, Calendar d2) {
		if (d1.after(d2)) { // swap dates so that d1 is start and d2 is end
			Calendar swap = d1;
			d1 = d2;
			d2 = swap;
		}
		int days = d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR);
		int y2 = d2.get(Calendar.YEAR);
		if (d1.get(Calendar.YEAR) != y2) {
			d1 = (Calendar) d1.clone();
			do {
				days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
				d1.add(Calendar.YEAR, 1);
			} while (d1.get(Calendar.YEAR) != y2);
		}
		return days;
	}
}
