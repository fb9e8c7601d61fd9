/*
 * Starts the GUI program by turning the command-line arguments into an option set for the
 * inherited launcher, with the brand's application name as the product name.
 */
package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.util.args.OptionSet;

/**
 * The GUI program: <code>SeaviewMain [project-spec] [-key=license-key] [-app-dir=folder]</code>.
 */
public class SeaviewMain extends SeaviewLauncher {

	public SeaviewMain(OptionSet os) throws Exception {
		super(os);
	}

	@Override
	protected String getProductName() {
		return Branding.getBrand().getAppName();
	}

	public static void main(String[] args) throws Exception {
		new SeaviewMain(new OptionSet(args)).start();
	}
}
