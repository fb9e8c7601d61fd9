package com.miretra.assemblies.seaview.headless;

import com.miretra.assemblies.seaview.FolderLicenseSettings;
import com.miretra.assemblies.seaview.SeaviewGlobals;
import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.CustomPaths;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.license.LicenseSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The headless driver: <code>HeadlessMain config.xml</code>, or <code>HeadlessMain
 * operation=check-architecture name=value ...</code>. It runs each operation in turn with the
 * language pack of this edition and the licenses of the license folder (as paths.ini in the
 * working folder names it), and exits with {@link #STATUS_OK}, {@link #STATUS_WARNING} when an
 * operation is not available, or {@link #STATUS_ERROR} when one failed.
 */
public class HeadlessMain {

	/** Exit statuses, ordered by severity, as the launchers give them. */
	public static final int STATUS_OK = 0, STATUS_WARNING = 1, STATUS_ERROR = 2;

	/** Operation names and the classes that carry them out. */
	private static final HashMap OPERATIONS = new HashMap();

	static {
		OPERATIONS.put("check-architecture", "com.miretra.assemblies.seaview.headless.ArchitecturePublishTask");
		OPERATIONS.put("architecture-violations", "com.miretra.assemblies.seaview.headless.ArchitectureViolationPublisher");
		OPERATIONS.put("compare-baseline", "com.miretra.assemblies.seaview.headless.HeadlessBaselineCompare");
		OPERATIONS.put("compare-sandboxes", "com.miretra.assemblies.seaview.headless.HeadlessSandboxCompare");
		OPERATIONS.put("machine-id", "com.miretra.assemblies.seaview.headless.HeadlessMachineIdRetriever");
	}

	private final SeaviewApplication application;
	private final LicenseSettings licenses;

	/**
	 * @param application the language pack, or null for that of this edition
	 */
	public HeadlessMain(SeaviewApplication application, LicenseSettings licenses) {
		this.application = application;
		this.licenses = licenses;
	}

	/**
	 * @return the language pack given, or else that of this edition, made on first use
	 */
	public SeaviewApplication getApplication() {
		return application != null ? application : SeaviewGlobals.getLanguagePack();
	}

	public LicenseSettings getLicenses() {
		return licenses;
	}

	/**
	 * @return the command for the operation, or null if this edition has none
	 */
	public HeadlessCommand createCommand(String operation) throws Exception {
		String className = (String) OPERATIONS.get(operation);
		if (className == null)
			return null;
		try {
			return (HeadlessCommand) Class.forName(className).getConstructor(String.class).newInstance(operation);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Runs every operation; one that fails or is missing does not stop the next.
	 * @return the worst status
	 */
	public int run(HeadlessArguments args) {
		int status = STATUS_OK;
		for (Iterator it = args.getOperations().iterator(); it.hasNext();) {
			HeadlessOperation op = (HeadlessOperation) it.next();
			try {
				HeadlessCommand command = createCommand(op.getName());
				if (command == null) {
					HeadwayLogger.warning("[WARNING] Operation " + op.getName() + " is not available; going on with the next.");
					status = Math.max(status, STATUS_WARNING);
					continue;
				}
				command.setParameters(op.getParameters());
				command.run(args);
				HeadwayLogger.info("[INFO] Operation " + op.getName() + " done.");
			} catch (Exception ex) {
				HeadwayLogger.severe("[ERROR] Operation " + op.getName() + " failed: " + ex.getMessage());
				HeadwayLogger.logStackTrace(ex);
				status = STATUS_ERROR;
			}
		}
		return status;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: HeadlessMain config.xml | operation=<name> [name=value ...]");
			System.exit(STATUS_ERROR);
		}
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		String product = Branding.getBrand().getAppName();
		LicenseSettings licenses = new FolderLicenseSettings(CustomPaths.getLicenseDir(new File(System.getProperty("user.dir")), false, product));
		HeadlessMain driver = new HeadlessMain(null, licenses);
		HeadlessArguments ha;
		try {
			ha = args.length == 1 && args[0].indexOf('=') < 0
					? new HeadlessArguments(driver, new File(args[0])) : new HeadlessArguments(driver, args);
		} catch (Exception ex) {
			System.err.println("[ERROR] " + ex.getMessage());
			System.exit(STATUS_ERROR);
			return;
		}
		int status = driver.run(ha);
		licenses.release();
		System.exit(status);
	}
}
