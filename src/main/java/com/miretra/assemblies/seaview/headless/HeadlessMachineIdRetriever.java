/*
 * Headless command that only logs this machine's id as returned by MachineId. It has no state to
 * clean up and no feature name.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.logging.HeadwayLogger;
import com.miretra.util.license.MachineId;

public class HeadlessMachineIdRetriever extends HeadlessCommand {

	public HeadlessMachineIdRetriever(String appName) {
		super(appName);
	}

	@Override
	protected void cleanup() {

	}

	@Override
	protected String getToolName() {
		return "Headless machine id retriever";
	}

	@Override
	protected String getFeatureName() {
		return null;
	}

	@Override
	protected void execute(HeadlessArguments args) throws Exception {
		super.execute(args);
		HeadwayLogger.info("Machine id is " + MachineId.getInstance().toString());
	}

}
