/*
 * Compares a baseline snapshot from the project's depot with the project as currently loaded from
 * its spec, and writes the differences as XML. execute checks that output-file and project-spec
 * are present, then loadSnapshots builds the baseline model and the local model. Only when both
 * models exist does it write one project-compare element. That element holds the run's parameters,
 * the chosen snapshot label, the spec settings and the ComparisonWriter output. If either model is
 * missing, it prints hints and writes no file.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.brands.Branding;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.compare.ComparisonWriter;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.xml.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

import org.jdom.Element;

public class HeadlessBaselineCompare extends HeadlessCommand {
	/**
	 * Set by loadSnapshots. execute reads its display name only when baselineModel exists, and
	 * baselineModel is built only from a non-null snapshot.
	 */
	private Snapshot baselineSnapshot;
	private ModelComponent baselineModel, localModel;
	private PageContext pages;
	private Project repository;
	private String projectName, baselineLabel;
	private boolean useBaselineTransforms;
	private boolean useBaselineExcludes;

	public HeadlessBaselineCompare(String appName) {
		super(appName);
		pages = new PageContext(new Element(getAppName()), System.out);
	}

	@Override
	protected void cleanup() {
		baselineModel = null;
		localModel = null;
		pages = null;
		repository = null;
	}

	@Override
	protected String getToolName() {
		return "Headless compare";
	}

	@Override
	protected String getFeatureName() {
		return null;
	}

	@Override
	protected void execute(HeadlessArguments args) throws Exception {
		super.execute(args);

		// Checked before anything is loaded, so a missing output file fails fast.
		String outputPath = getArgument("output-file", args);
		if (outputPath == null)
			throw new IllegalStateException(
					"output-file needs to be defined to store differences");

		this.repository = loadProject(args);
		this.projectName = getArgument("project", args);
		this.baselineLabel = getArgument("baseline", args);
		useBaselineTransforms = getBooleanArgument("useBaselineTransforms",
				false);
		useBaselineExcludes = getBooleanArgument("useBaselineExcludes", false);

		FileSource spec = loadProjectSpec(args);
		if (spec == null)
			throw new IllegalStateException("project-spec needs to be defined when comparing.");

		pages.setApplication(args.getContext().getApplication());
		pages.setProjectSpec(spec);
		pages.setProject(repository);

		// load snapshots
		loadSnapshots(this.repository);
		// A missing model is reported on standard output rather than thrown, so the command still
		// finishes and logs its final line.
		if (baselineModel == null || localModel == null) {
			pages.out.println("Cannot compare please verify input settings.");
			if (baselineModel == null)
				pages.out
						.println("Could not load baseline snapshot. Is baseline specified?");
			if (localModel == null)
				pages.out
						.println("Could not load local project. Are all the project settings okay?");
		} else {
			pages.out.println("Comparing... baseline ("
					+ baselineModel.graph.getNodeCount() + ") to local ("
					+ localModel.graph.getNodeCount() + ")");
			File targetFile = new File(outputPath);
			HeadwayLogger.info("Target file: " + targetFile);

			// Creates missing parent directories so the FileOutputStream can be opened.
			targetFile.getAbsoluteFile().getParentFile().mkdirs();

			FileOutputStream fos = new FileOutputStream(targetFile);
			// Start and end element calls must pair up in order. The stream is closed in finally
			// even if writing fails part way.
			try {

			XmlWriter xout = new XmlWriter(fos);
			xout.startElement("project-compare");
			xout.writeElement("domain", Branding.getBrand().getAppName());
			xout.writeElement("generated-at", new Date());
			xout.startElement("parameters");
			xout.writeElement("output-file", outputPath);
			xout.writeElement("repository", repository.toString());
			xout.writeElement("project", projectName);
			xout.writeElement("baseline", baselineLabel);
			xout.writeElement("useBaselineTransforms", useBaselineTransforms);
			xout.writeElement("useBaselineExcludes", useBaselineExcludes);
			xout.endElement("parameters");

			xout.startElement("selected-baseline");
			xout.writeElement("snapshot-label", baselineSnapshot.getDisplayName());
			xout.endElement("selected-baseline");

			xout.writeContent(spec.getSettings().toSettingsElement(targetFile, false));
			ComparisonWriter ccj = new ComparisonWriter(
					baselineModel, localModel);
			ccj.write(xout);
			xout.endElement("project-compare");
			} finally {
				fos.close();
			}
		}

		HeadwayLogger.info("Finished. Bye bye");
	}

	/**
	 * Builds baselineModel and then localModel with the same default view builder and project
	 * settings.
	 */
	private void loadSnapshots(Project project) throws Exception {

		SeaviewApplication app = pages.getApplication(true);

		ProjectSource ps = pages.getProjectSource(true);

		// shorthand
		com.miretra.foundation.model.ViewBuilder bmb = app.getDefaultViewBuilder();

		// 1. create baselineModel
		Depot depot = project.getDepot(this.projectName);
		if (depot != null) {

			// Same choice as the publisher: the latest snapshot unless a different label is found.
			// The fallback to latest is announced on the output.
			baselineSnapshot = depot.getLatestSnapshot();
			if (baselineLabel != null) {
				if (!baselineLabel.toLowerCase().equals("latest")) {
					pages.out.print("Trying to override latest baseline with "
							+ baselineLabel);
					baselineSnapshot = depot.findSnapshotByLabel(baselineLabel);
					if (baselineSnapshot != null)
						pages.out.println("... found " + baselineLabel);
					else {
						baselineSnapshot = depot.getLatestSnapshot();
						pages.out
								.println("... reverting to latest, didn't find " + baselineLabel);
					}
				}
			}

			if (baselineSnapshot != null) {
				// A lite local project forces the baseline to lite too, so both models are built
				// at the same granularity.
				if (ps.isLiteView()) {
					pages.out.println("Loading lite baseline "
							+ baselineSnapshot.getDisplayName());
					baselineSnapshot.setLiteView(true);
				} else
					pages.out.println("Loading baseline "
							+ baselineSnapshot.getDisplayName());
				try {
					XbModel xbModel = baselineSnapshot
							.new Loader().load();
					pages.out.println("Creating baseline HiView");
					baselineModel = com.miretra.foundation.restructuring.history.ViewBuilder
							.build(xbModel, bmb, ps.getSettings());
				} catch (FileNotFoundException fnfe) {
					baselineSnapshot.setLiteView(true);
					XbModel xbModel = baselineSnapshot
							.new Loader().load();
					pages.out.println("Creating lite baseline HiView");
					baselineModel = com.miretra.foundation.restructuring.history.ViewBuilder
							.build(xbModel, bmb, ps.getSettings());
				}
			}
			// Applied after the baseline model is built but before the local model loads, so the
			// copied transformations and excludes affect only the local model.
			if (baselineSnapshot != null && useBaselineTransforms)
				ps.getSettings().setTransformations(
						baselineSnapshot.getSettings().getTransformations());
			if (baselineSnapshot != null && useBaselineExcludes)
				ps.getSettings().setExcludes(
						baselineSnapshot.getSettings().getExcludes());
			if (baselineSnapshot != null && baselineSnapshot.isLiteView() && !ps.isLiteView())
				throw new RuntimeException(
						"Cannot compare a lite baseline with a detailed local project");
		}

		// 2. create localModel

		XbModel xbModel = ps.new Loader()
				.load();

		localModel = com.miretra.foundation.restructuring.history.ViewBuilder
				.build(xbModel, bmb, ps.getSettings());
	}
}
