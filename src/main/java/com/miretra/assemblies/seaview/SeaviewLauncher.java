/*
 * Base for command-line launchers of this edition. It is built with a browser application, by
 * default one made from the global language pack and LAYOUT, and it logs a warning when a given
 * license key fails validation. It offers helpers to open an indexed project, to check or create
 * directories, and to print usage blocks whose titles are padded to a 16-column field. main prints
 * the project-spec block with no opener, which logs only the failure line.
 */
package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.ProjectOpener;
import com.miretra.seaview.browser.BrowserApp;
import com.miretra.util.args.OptionSet;

import java.util.Arrays;

public abstract class SeaviewLauncher extends LauncherBase {

	public static final int STATUS_OK = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_ERROR = 2;
	
	/**
	 * The width of the title column in printBlock, filled with spaces once by the static block.
	 */
	static final char[] PADDING = new char[16];
	
	static {
		Arrays.fill(PADDING, ' ');
	}

	protected SeaviewLauncher(OptionSet os) throws Exception {
		this(getDefaultBrowserApp(), os);
	}
	
	protected SeaviewLauncher(BrowserApp browserApp, OptionSet os) throws Exception {
		super(browserApp, os);
		// Only a non-null key that fails validation is reported, and construction continues either
		// way.
		if (getLicenseKey()!=null && !LicenseKey.isValid(getLicenseKey())) {
			String error = LicenseKey.describeError(getLicenseKey());
			HeadwayLogger.warning(Branding.getBrand().getLicenseErrorMessage(LicenseKey.getProductCode(), Branding.getBrand().getBuyText(false), error));
		}
	}

	@Override
	protected abstract String getProductName();
	
	@Override
	protected boolean supportsLicense() {
		return true;
	}
	
	protected static boolean startProject(ProjectOpener po, int i, OptionSet os) {
		return po.isOpenable(i, os);
	}
	
	protected FileSource createProject(int i, OptionSet os) throws Exception {
		try {
			// A failure is logged with its stack trace and then rethrown unchanged.
			return launcher.getProjectFactory().openIndexed(i, os);
		} catch (Exception ex) {
			HeadwayLogger.logStackTrace(ex);
			throw ex;
		}
	}
	
	protected java.io.File ensureDirectory(String dirName, boolean create) throws Exception {
		java.io.File dir = new java.io.File(dirName);
		// An existing directory is returned; an existing file throws IllegalArgumentException; a
		// missing path throws FileNotFoundException unless create is set; mkdirs also creates
		// missing parents.
		if (dir.exists() && dir.isDirectory())
			return dir;
		else if (dir.exists())
			throw new IllegalArgumentException(dir.getAbsolutePath()+" is not a directory!");
		else if (!create)
			throw new java.io.FileNotFoundException(dir.getAbsolutePath());
		else if (dir.mkdirs())
			return dir;
		else
			throw new RuntimeException("Unable to create directory "+dir.getAbsolutePath());
	}
	
	/**
	 * @return the browser application of this edition: its language pack, named by
	 *         S101Environment, and the window layout
	 */
	protected static BrowserApp getDefaultBrowserApp() {
		return new BrowserApp((SeaviewModuleBase)SeaviewGlobals.getLanguagePack(), LAYOUT);
	}

	static void printEntry(String title, String item) {
		printBlock(title, new String [] { item });
	}
	static void printBlock(String title, String [] items) {
		// The title is padded to 16 columns, e.g. by 4 for "project-spec", and followed by the first
		// item; each further item gets a line of its own in the same column.
		int indent = Math.max(1, PADDING.length - title.length());
		// A title of 16 or more characters still gets one space, since indent is at least 1, and
		// an empty items array prints the title alone.
		HeadwayLogger.info(title + new String(PADDING, 0, indent) + (items.length > 0 ? items[0] : ""));
		for (int i=1; i<items.length; i++) {
			// Further items are indented by the full 16 columns.
			HeadwayLogger.info(new String(PADDING) + items[i]);
		}
	}
	
	static void printProjectSpec(ProjectOpener po) {
		if (po!=null) {
			String [] names = po.getNames();
			printBlock("project-spec", names);
		} else
			HeadwayLogger.info("Unable to determine project usage!");
	}
	
	static void printExamples(ProjectOpener po) {
		if (po!=null) {
			String [] labels = po.getLabels();
			printBlock("[EXAMPLES]", labels);
		} else
			HeadwayLogger.info("Unable to determine project [EXAMPLES]!");
	}

	public static void main(String [] args) throws Exception {
		// With a null opener this only logs "Unable to determine project usage!".
		printProjectSpec((ProjectOpener)null);
	}
}
