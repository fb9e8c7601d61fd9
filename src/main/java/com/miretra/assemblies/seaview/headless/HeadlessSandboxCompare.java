/*
 * Builds two models from the same project spec, applies a named sandbox's restructuring actions to
 * each, and compares the results. execute stores the spec in projectSpec, which buildModel reads,
 * so it must be set before any model is built. The sandbox names come from the sandbox1 and
 * sandbox2 options. A missing spec or an unknown sandbox ends the run with an exception.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.compare.SandboxComparison;
import com.miretra.foundation.restructuring.history.ActionSequence;
import com.miretra.foundation.restructuring.history.TangleAnalyzer;
import com.miretra.foundation.restructuring.history.ViewBuilder;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.util.job.Job;

public class HeadlessSandboxCompare extends HeadlessCommand {
	protected FileSource projectSpec;
	protected ModelComponent firstModel;
	protected ModelComponent secondModel;

	public HeadlessSandboxCompare(String appName) {
		super(appName);
	}

	@Override
	protected void cleanup() {
		firstModel = null;
		secondModel = null;
	}

	@Override
	protected String getToolName() {
		return "Headless compare sandboxes";
	}

	@Override
	protected String getFeatureName() {
		return null;
	}

	/**
	 * Uses the application's codemap view builder and the spec settings. Being protected, it lets
	 * a subclass build the models differently.
	 */
	protected ModelComponent buildModel(HeadlessArguments arguments,
			XbModel pm) throws Exception {
		return ViewBuilder.build(pm, arguments.getContext().getApplication().getCodemapViewBuilder(),
				projectSpec.getSettings());
	}

	@Override
	protected void execute(HeadlessArguments args) throws Exception {
		super.execute(args);

		projectSpec = loadProjectSpec(args);
		if (projectSpec == null)
			throw new IllegalStateException(
					"project-spec needs to be defined when publishing.");

		HeadwayLogger.info("Parsing 1...");
		// build first model
		firstModel = buildModel(args, projectSpec
				.new Loader().load());
		ActionSequence sequence1 = projectSpec.getSettings().getRestructuring()
				.findSet(findSandbox("sandbox1", args, true));
		if (sequence1 == null)
			throw new RuntimeException("sandbox1 not found in project");
		// Applied without a tangle analyzer or a job.
		sequence1.apply(firstModel, (TangleAnalyzer) null, (Job) null);

		HeadwayLogger.info("Parsing 2...");
		// build second model
		secondModel = buildModel(args, projectSpec
				.new Loader().load());
		ActionSequence sequence2 = projectSpec.getSettings().getRestructuring()
				.findSet(findSandbox("sandbox2", args, true));
		if (sequence2 == null)
			throw new RuntimeException("sandbox2 not found in project");
		sequence2.apply(secondModel, (TangleAnalyzer) null, (Job) null);

		// and compare
		SandboxComparison ca = new SandboxComparison(firstModel,
				secondModel);

		// The comparison is run against the second sandbox's view.
		ca.compare(sequence2.getView());

		HeadwayLogger.info("Finished. Bye bye");
	}
}
