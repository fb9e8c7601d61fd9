/*
 * Command-line entry point. It reads the output-dir option, initialises the window utilities and
 * opens a BuildDataWindow titled with the brand's application name and that directory.
 */
package com.miretra.assemblies.plugin.viewer;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.args.OptionSet;
import com.miretra.widgets.WindowUtils;

/**
 * Simple wrapper class for viewing the build data.
 * 
 */
public class BuildDataViewer {

	public static void main(final String[] args) {
		
		HeadwayLogger.info("Starting Build Visualization ..." );

		// Startup failures are logged with their stack trace. "Finished..." is logged as soon as
		// the window constructor returns, while the window is still open.
		try {
			OptionSet opts = new OptionSet(args);
			final String viewDir = opts.getValue("output-dir", false);
			WindowUtils.initialize();

			new BuildDataWindow(Branding.getBrand().getAppName()+" Build Data Visualization (pilot): ", viewDir);
		} catch (final Exception e) {
			HeadwayLogger.logStackTrace(e);
		} finally {
			HeadwayLogger.info("Finished..." );
		}

	}
}
