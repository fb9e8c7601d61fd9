package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.CustomPaths;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.BrowserApp;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.util.args.OptionSet;
import com.miretra.util.license.LicenseSettings;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.Version;

import java.io.File;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * The start of the GUI: finds the application folder (the one holding paths.ini), reads the
 * options, makes the "licenses" license space from the license folder, and opens the main window,
 * then the project named by the first argument (a project file or a link to one), if any.
 * Arguments: <code>[project-spec] [-key=license-key] [-app-dir=folder]</code>.
 */
public abstract class LauncherBase {

	public static final Version VERSION = SeaviewGlobals.version;

	/** The window layout in the application folder. */
	public static final String LAYOUT = "conf/browser.xml";

	protected final BrowserApp browserApp;
	protected final OptionSet options;
	/** The language pack, which opens the projects. */
	protected final SeaviewApplication launcher;
	protected final File appDir;
	protected final LicenseSettings licenses;
	private S101Gui gui;

	protected LauncherBase(BrowserApp browserApp, OptionSet os) throws Exception {
		this.browserApp = browserApp;
		this.options = os;
		this.launcher = browserApp.getLanguagePack();
		String dir = os.getOptionalValue("app-dir");
		this.appDir = dir != null ? new File(dir) : getInstallDir();
		HeadwayLogger.info(getProductName() + " " + VERSION + ", application folder " + appDir);
		this.licenses = supportsLicense() ? new FolderLicenseSettings(CustomPaths.getLicenseDir(appDir, false, getProductName())) : null;
	}

	/**
	 * @return the folder of the application files: the class-path folder holding paths.ini, or
	 *         the working folder
	 */
	public static File getInstallDir() {
		URL url = LauncherBase.class.getResource("/paths.ini");
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).getParentFile();
			} catch (Exception ex) {
				HeadwayLogger.warning("Cannot read the application folder from " + url);
			}
		}
		return new File(System.getProperty("user.dir"));
	}

	protected abstract String getProductName();

	/** @return true if the product runs under a license */
	protected boolean supportsLicense() {
		return false;
	}

	/** @return the license key given as -key=..., or null */
	protected String getLicenseKey() {
		return options.getOptionalValue("key");
	}

	/** @return the options file in the options folder that paths.ini names */
	protected File getOptionsFile() {
		File dir = CustomPaths.getOptionsDir(appDir, false, getProductName());
		return new File(dir, "." + Branding.getBrand().getINIFilePrefix() + "-options.ini");
	}

	/**
	 * @return the user's options; the first time, those the application folder ships
	 *         (conf/options.ini), to be saved as the user's
	 */
	protected Options loadOptions() throws Exception {
		File file = getOptionsFile();
		File defaults = new File(appDir, "conf/options.ini");
		Options opts = Options.load(file.exists() || !defaults.exists() ? file : defaults);
		opts.setFile(file);
		return opts;
	}

	/**
	 * Opens the main window on the GUI thread, then the project given, if any.
	 */
	public void start() throws Exception {
		final Options opts = loadOptions();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					gui = new S101Gui(browserApp, appDir, opts, licenses);
					gui.show();
					gui.checkSetup();
				} catch (Exception ex) {
					throw new IllegalStateException("Cannot open the main window: " + ex.getMessage(), ex);
				}
			}
		});
		if (options.countPositional() > 0)
			openProjectSpec(options.getPositional(0).value);
	}

	/**
	 * Opens a project file, a link file or a model data file; a missing one is reported and the
	 * window stays empty.
	 */
	protected void openProjectSpec(final String spec) {
		final File f = new File(spec);
		final ProjectBrowser browser = gui.getBrowser();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!f.exists()) {
					HeadwayLogger.warning("Project " + f.getAbsolutePath() + " does not exist");
					browser.getApplication().getMessenger().showWarning("The project " + f.getAbsolutePath() + " does not exist.");
				} else
					browser.openFile(f);
			}
		});
	}
}
