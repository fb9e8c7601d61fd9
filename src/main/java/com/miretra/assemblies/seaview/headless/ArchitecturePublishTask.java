/*
 * Runs a headless architecture check of one project against its layering diagrams. execute reads
 * the arguments and wires the shared PageContext, then calls loadDiagrams, prepareGraphs and
 * collectViolations in that order. The first two store the calculator and the baseline and
 * collaboration graphs under string keys in the context, which collectViolations and the
 * unassociated check read back. collectViolations tests every collaboration edge, marks edges
 * absent from the baseline as new, and can write XML and PNG reports. execute then prints and
 * records the violations in a CSV report and a JSON summary, and can throw to fail the run.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.brands.Branding;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.AssociationFilter;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.DependencyPropagator;
import com.miretra.foundation.layering.runtime.EdgeDependency;
import com.miretra.foundation.layering.runtime.LSRDependency;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.NamedDependency;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.restructuring.history.ViewBuilder;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.LayeringViewSettings;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.Resources;
import com.miretra.util.xml.XmlWriter;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.diagram.LayeringDiagramView;
import com.miretra.widgets.relations.RelationBuilder;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Headless architecture task: checks the collaboration graph against the
 * layering diagrams of a project and reports the violations found.
 */
public class ArchitecturePublishTask extends HeadlessTask {

	private PageContext context;
	private Project repository;
	/**
	 * When set, only violations and unassociated items that are absent from the baseline are
	 * reported and counted.
	 */
	private boolean onlyNew;
	private String projectName, baselineLabel;
	private String reportFile;
	private String diagramsDir;
	private String sourcePathname;
	private boolean useBaselineTransforms;
	private boolean useBaselineExcludes;
	private boolean verbose;
	private boolean failOnViolations;
	/**
	 * Printed on its own line whenever violations or unassociated items are found; it stays empty
	 * unless the identifier-on-violation argument is given.
	 */
	private String identifierOnViolation = "";

	/**
	 * This helps us reuse the diagram rendering presentation code.
	 */
	private LayeringViewSettings diagramPage = null;

	public ArchitecturePublishTask(String rootKey) {
		super(rootKey);

		// The context writes to System.out, and every context.out message in this task goes there.
		context = new PageContext(new org.jdom.Element(getAppName()), System.out);

		// The goal decides whether violations fail the run: execute throws for violations only
		// when the goal equals "build".
		setGoal("build");
	}

	@Override
	protected void cleanup() {
		// Drops the context and project references once the run is over.
		context = null;
		repository = null;
	}

	@Override
	protected String getToolName() {
		return "Architecture";
	}

	@Override
	protected String getFeatureName() {
		// The feature name depends on the current goal and is resolved through the branding.
		return Branding.getBrand().getBrandedFeature(goal);
	}

	@Override
	protected void execute(HeadlessArguments args) throws Exception {
		super.execute(args);

		// The project must be loaded before the project name is read, because loadDiagrams and
		// prepareGraphs look up the depot in it by that name.
		repository = loadProject(args);
		// The trailing true marks the project name as required.
		projectName = getArgument("project", args, true);
		baselineLabel = getArgument("baseline", args);
		onlyNew = getBooleanArgument("onlyNew", false);
		useBaselineTransforms = getBooleanArgument("useBaselineTransforms", false);
		useBaselineExcludes = getBooleanArgument("useBaselineExcludes", false);
		verbose = getBooleanArgument("verbose", false);
		reportFile = getArgument(outputFileKey, args);
		diagramsDir = getArgument(outputDirKey, args);
		sourcePathname = getArgument("source-pathname", args);
		// A missing source path is normalised to the empty string, so the trailing-slash check
		// further down needs no null test.
		if (sourcePathname == null) {
			sourcePathname = "";
		}

		// Violations fail the run by default unless fail-on-violations is turned off.
		failOnViolations = getBooleanArgument("fail-on-violations", true);

		if (hasArgument("identifier-on-violation")) {
			identifierOnViolation = getArgument("identifier-on-violation", args);
		}

		// A project spec is mandatory here: without one the task stops before any graph is built.
		FileSource source = loadProjectSpec(args);

		if (source == null) {
			throw new IllegalStateException("project-spec needs to be defined when publishing.");
		}

		// The context must hold the application, spec and project before prepareGraphs runs,
		// because prepareGraphs reads the project source and application from it.
		context.setApplication(args.getContext().getApplication());
		context.setProjectSpec(source);
		context.setProject(repository);

		preparePublisher(args, repository, projectName, source);

		PrintWriter report = null;
		// Any failure while opening leaves report null. The run then continues without the CSV
		// report.
		if (reportFile != null) {
			try {
				// Parent directories are created first so the report can go to a path that does
				// not exist yet. The header lines start with '#', and one CSV row per dependency
				// follows.
				File parent = new File(reportFile);
				parent.getAbsoluteFile().getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(parent);
				report = new PrintWriter(out);
				report.println("#########################################################");
				report.println("# " + Branding.getBrand().getAppName() + " Violations Report");
				report.println("# Depot: " + projectName);
				report.println("# Date: " + DateFormat.getDateInstance().format(new Date()));
				report.println("#########################################################");
			}
			catch (Exception e) {
				// Log that this failed, but keep going
				HeadwayLogger.warning("Violations report could not be created. Error reported: " + e.getMessage());
				report = null;
			}
		}

		try {
		// loadDiagrams throws when the depot is missing, so nothing below runs for an unknown
		// project name.
		loadDiagrams(repository);
		// create collab graph
		ModelComponent element = prepareGraphs(repository);
		
		// This attribute measure supplies the labels that become the qualifiers of the named
		// dependencies.
		Measure app = element.view.getAttributes();
		
		// Collects the entries for the JSON summary; it stays empty when there are no violations.
		List namedDependencies = new ArrayList();

		List violations = collectViolations();

		if (violations.size() > 0) {
			/* note: using a weighted total of violations - 
			 * will be the sum of weights
			 */
			int runningTotal = 0;
			// The total adds edge weights, not counts. For example, three violations with weights
			// 2, 1 and 5 print "There were 3 violation(s) found (8 being the sum of weighted
			// violations)."
			for (int i = 0; i < violations.size(); i++) {
				runningTotal += ((ViolationDependency) violations.get(i)).edge.getWeight();
			}
			StringBuffer violationMessage = new StringBuffer("There were " + violations.size());
			if (onlyNew) {
				violationMessage.append(" *new* ");
			}
			violationMessage.append(" violation(s) found ");
			violationMessage.append("(" + runningTotal + " being the sum of weighted violations).");

			context.out.println("================== " + Branding.getBrand().getAppName() + " violations ===========================");
			context.out.println(violationMessage);

			LayeringSystem calculator = (LayeringSystem) context.get("layering-system-calculator");
			// In detailed mode each violating edge is unfolded into the internal edges of the
			// relationship between its two end elements.
			boolean detailed = getBooleanArgument("detailed", false);
			for (int i = 0; i < violations.size(); i++) {
				ViolationDependency vdep = (ViolationDependency) violations.get(i);

				Edge edge = vdep.edge;
				if (detailed) {
					// If either end element cannot be resolved, or the relationship has no edges,
					// control falls through to writeDependency for the outer edge, and no named
					// dependency is added in that case.
					Element2 fromElement = element.getElement(edge.nodeAt(Edge.START_SIDE));
					Element2 toElement = element.getElement(edge.nodeAt(Edge.END_SIDE));
					if (fromElement != null && toElement != null) {
						RelationBuilder relationBuilder = new RelationBuilder(fromElement, toElement);
							if (relationBuilder != null) {

								// unfold the dependency
								Relationship relationship = relationBuilder.toRelation();
								if (relationship != null) {
									List internalEdges = relationship.getEdges();
									if (internalEdges.size() > 0) {
		
										// add all of these internal dependencies to the named dependencies
										for (int ii = 0; ii < internalEdges.size(); ii++) {
											// Each internal edge is given weight 1 before it is
											// written, so CSV rows and the JSON summary count it
											// once.
											Edge internalEdge = (Edge) internalEdges.get(ii);
		
											/*... and give each one a weight of 1 ...*/
											internalEdge.setWeight(1);
		
											/*... write all internal ones too ...*/
											writeDependency(report, element, internalEdge);
		
											// The named dependency takes its qualifier from the
											// edge label, its tooltip from the source display name
											// and its title from the target display name.
											EdgeDependency violatingDependency = new EdgeDependency(
											        internalEdge);
		
											String s = app.labelOf(internalEdge);
		
											violatingDependency.setQualifier(s);
		
											Element2 sourceElement = element.getElement(internalEdge.nodeAt(Edge.START_SIDE));
											violatingDependency.setTooltip(sourceElement.getDisplayName(true));
		
											Element2 target = element.getElement(internalEdge.nodeAt(Edge.END_SIDE));
											violatingDependency.setTitle(target.getDisplayName(true));
		
											// After the inner loop, continue skips the
											// writeDependency call for the outer edge, so only the
											// internal edges appear in the report.
											namedDependencies.add(new NamedDependency(violatingDependency, vdep.getViolationText()));
		
										}
		
										// continue in the for loop
										continue;
									}
								}
							}
						}

					} else {

					// Outside detailed mode one named dependency is added per violating edge,
					// labelled through the same measure.
					EdgeDependency violatingDependency = new EdgeDependency(edge);

					String s = app.labelOf(edge);

					violatingDependency.setQualifier(s);

					namedDependencies.add(new NamedDependency(violatingDependency, vdep.getViolationText()));
				}

				// Writes the outer edge to the console when verbose is set, and to the CSV report
				// when it is open.
				writeDependency(report, element, edge);
			}

			// The report is closed here and set to null, so the later close calls skip it.
			if (report != null) {
				report.flush();
				report.close();
				context.out.println(" Violations report written to " + reportFile);
				report = null;
			}

			/*... non-zero validity and no-slash termination ...*/
			if (!"".equals(sourcePathname) && !sourcePathname.endsWith("/")) {
				sourcePathname = sourcePathname + "/";
			}
					
			// output a summary file, if applicable
			if (getArgument("json-output-file", args) != null) {
				// The JSON summary is written before the possible throw below, so it exists even
				// when the run fails.
				args.getContext().getApplication().
				generateViolationData(element, namedDependencies, getArgument("json-output-file", args), "JSON", this.getToolName(), sourcePathname, 
									getArgument("link-URL", args), getArgument("cme", args), getArgument("idir", args));
			}
						
			context.out.println(identifierOnViolation);

			// Under any goal other than "build" the violations are reported but the run does not
			// fail.
			if (failOnViolations && goal.equals("build")) {
				throw new S101HeadlessRuntimeException(violationMessage.toString());
			}

		}
		else {
			// The wording reflects whether only new violations were being looked for.
			if (onlyNew)
				context.out.println("[INFO] No *new* violations found.");
			else
				context.out.println("[INFO] No violations found.");
		}
		
		// output a summary file, if applicable
		if (getArgument("json-output-file", args) != null) {
			// This second write is reached when there were no violations, or when violations did
			// not fail the run.
			args.getContext().getApplication().
					generateViolationData(element, namedDependencies, getArgument("json-output-file", args), "JSON", getToolName(), sourcePathname, 
									getArgument("link-URL", args), getArgument("cme", args), getArgument("idir", args));
		}
		
		if (report != null) {
			report.flush();
			report.close();
		}
		} finally {
			// Closes the report if an exception skipped the earlier close.
			if (report != null) {
				report.close();
			}
		}

		// The unassociated check is reached only if the violation step did not throw.
		if (getBooleanArgument("check-unassociated", false)) {
			// now look for unmapped
			LayeringSystem calc = (LayeringSystem) context.get("layering-system-calculator");
			if (calc != null) {
				if (calc.getModelCount() > 0) {
					Graph gc = (Graph) context.get("layering-collab-graph");
					Graph baselineGraph = (Graph) context.get("layering-baseline-graph");
					// Only the first diagram's runtime is used to collect elements of the
					// collaboration graph that are not associated with any layer.
					LSRuntime lsr = new LSRuntime(calc, false);
					int index = 0;

					List unassociatedElements = new ArrayList();
					AssociationFilter filter = new com.miretra.foundation.layering.runtime.AssociationFilter.UnassociatedGlobalFilter();
					if (lsr.getModelCount() > 0) {
						LayeringRuntime calculator = lsr.getNode(0);

						NodeSet unmapped = filter.collect(gc, calculator, null);
						if (unmapped.size() > 0) {
							context.out.println("[INFO] Unassociated items found");
							for (Element2 element2 : (Iterable<Element2>) unmapped) {
								// Invisible elements are skipped before the index increments, so
								// they get no number in the listing.
								if (!element2.isVisible())
									continue;
								index++;

								// With onlyNew set, an element whose key is found in the baseline
								// graph is numbered and printed but not counted.
								if (baselineGraph != null && onlyNew) {
									if (baselineGraph.findNode(element2.getKey()) != null) {
										// matches something in the baseline
										context.out.println("[INFO] " + index + ". " + element2.getDisplayName(true) + " is NOT new. Ignoring.");
										continue;
									}

								}

								// The contains check keeps each element in the list once.
								if (!unassociatedElements.contains(element2))
									unassociatedElements.add(element2);

								context.out.println("[INFO] " + index + ". " + element2.getDisplayName(true));

							}
						}
					}

					if (unassociatedElements.size() > 0) {
						String unassociatedMessage = unassociatedElements.size() + " unassociated items found";
						context.out.println(unassociatedMessage);
						context.out.println(identifierOnViolation);
						// Unlike the violation failure, this throw does not depend on the goal.
						if (failOnViolations) {
							throw new S101HeadlessRuntimeException(unassociatedMessage);
						}
					} else {
						context.out.println("[INFO] No unassociated items to worry about.");
					}
				}
			}
		}

	}

	/**
	 * Returns "uses" unless the source element's own model attributes give a label. Any exception
	 * during the lookup also yields "uses".
	 */
	public String getDependencyLabel(ModelComponent element, Edge edge) {
		String label = "uses";

		try {
			Element2 fromElement = element.getElement(edge.nodeAt(Edge.START_SIDE));
			// The instanceof test is also false when the element is null, which keeps the default
			// label.
			if (fromElement instanceof Element2) {

				Measure m = fromElement.getModel().view.getAttributes();

				label = m.labelOf(edge);
			}
		}
		catch (Exception e) {
			// best effort ... but just swallow any lingering exception
		}
		return label;
	}

	/**
	 * Console line format is "From,label,To,weight", plus " (lineno=N)" when the edge has a from
	 * index. The CSV row quotes both names, for example "A",uses,"B",1,42.
	 */
	private void writeDependency(PrintWriter out, ModelComponent element, Edge edge) {
		if (verbose) {
			context.out.print(element.getElement(edge.nodeAt(Edge.START_SIDE)).getDisplayName(true) + "," +
					getDependencyLabel(element, edge) + "," +
					element.getElement(edge.nodeAt(Edge.END_SIDE)).getDisplayName(true) + "," +
					edge.getWeight());
			if (edge.getFromIndex() > -1) {
				context.out.print(" (lineno=" + edge.getFromIndex() + ")");
			}
			context.out.println();
		}

		if (out != null) {
			out.print("\"" + element.getElement(edge.nodeAt(Edge.START_SIDE)).getDisplayName(true) + "\"," +
					getDependencyLabel(element, edge) + "," +
					"\"" + element.getElement(edge.nodeAt(Edge.END_SIDE)).getDisplayName(true) + "\"," +
					edge.getWeight());
			if (edge.getFromIndex() > -1) {
				out.print("," + edge.getFromIndex());
			}
			out.println();

		}
	}

	/**
	 * Collect the run-time violations between the existing architectural
	 * elements and their collaborations.
	 */
	private List collectViolations() throws Exception {

		// collectViolations depends on the keys that loadDiagrams and prepareGraphs put into the
		// context, so it must run after both.
		if (context == null)
			throw new IllegalStateException("Context not set!");

		List violations = new ArrayList();

		LayeringSystem ls = (LayeringSystem) context.get("layering-system-calculator");
		// Without a calculator, for example when the depot has no diagrams, or when there are no
		// models, the list returned is empty and no XML reports are written.
		if (ls != null && ls.getModelCount() > 0) {

			LSRuntime runtime = null;

			Graph collab = (Graph) context.get("layering-collab-graph");
			Graph baseline = (Graph) context.get("layering-baseline-graph");

			runtime = new LSRuntime(ls, false);
			// The weighting listener reads each dependency's fresh flag, so it matters when
			// notifyListener is called.
			runtime.setListener(new ViolationWeighting());

			if (verbose)
				context.out.println("Checking for violations");
			EdgeIterator i = collab.edgeIterator();
			while (i.hasNext()) {
				Edge next = i.next();

				ViolationDependency dv = new ViolationDependency(next);
				// A null text means the layering allows this edge, and the edge is dropped.
				String violation = runtime.getViolationText(dv, null);
				if (violation != null) {
					dv.setViolationText(violation);

					if (baseline != null) {
						/* an edge is new if it is not present in the baseline */
						boolean isNew = false;
						// An edge counts as new if its source node, its target node or the edge
						// between them is missing from the baseline copy.
						Node fromNode = baseline.findCopy(next.from);
						if (fromNode != null) {
							Node toNode = baseline.findCopy(next.to);
							if (toNode == null || fromNode.getEdgeTo(toNode) == null) {
								// the edge is missing from the baseline
								isNew = true;
							}
						} else {
							isNew = true;
						}

						// With a baseline but without onlyNew every violation is kept, while the
						// fresh flag still records whether it is new.
						if (onlyNew) {
							if (isNew)
								violations.add(dv);
						} else {
							// include all
							violations.add(dv);
						}

						// Without a baseline, fresh stays false for every dependency.
						dv.fresh = isNew;
					} else {
						// no baseline
						violations.add(dv);
					}
				}
			}

			// Called only after the loop, so every fresh flag is set before the listener computes
			// weights.
			runtime.notifyListener();

			// The directory is created if needed, and reports are written only when it is then a
			// directory.
			if (diagramsDir != null) {
				File ddir = new File(diagramsDir);
				ddir.mkdirs();
				if (ddir.exists() && ddir.isDirectory()) {
					writeXmlReports(runtime, ddir);
				}
			}

		}

		return violations;
	}

	/**
	 * Loads the layering diagrams of the project into the context.
	 * @param project
	 */
	private void loadDiagrams(Project project) throws Exception {

		// A missing depot is an error. A depot without diagrams leaves no calculator in the
		// context, and collectViolations then reports nothing.
		Depot depot = project.getDepot(projectName);

		if (depot != null) {

			// as a minimum, set up the calculator ...

			Element diagrams = depot.getDiagramsAsElement();
			if (diagrams != null) {

				LayeringSystem calculator = new LayeringSystem(diagrams, true);

				context.put("layering-system-calculator", calculator);

			}

		} else {
			throw new S101HeadlessRuntimeException("Project not found in repository. Please check for typos and case sensitivity.");
		}
	}

	/**
	 * Create the collaboration graph.
	 * @param repository
	 * @throws Exception
	 */
	private ModelComponent prepareGraphs(Project repository) throws Exception {
		// The baseline defaults to the latest snapshot. A label other than "latest" (compared
		// case-insensitively) replaces it when such a snapshot exists, and otherwise the latest is
		// kept.
		Snapshot baseline = null;
		Depot depot = repository.getDepot(projectName);

		if (depot != null) {

			if (verbose)
				context.out.println("Defaulting to latest baseline snapshot");

			// default to latest
			baseline = depot.getLatestSnapshot();

			if (baselineLabel != null && !baselineLabel.toLowerCase().equals("latest")) {
				context.out.print("Trying to override latest baseline with " + baselineLabel);
				/*... allow overriding the "default" baseline with a snapshot with a given label ...*/
				Snapshot newSnapshot = depot.findSnapshotByLabel(baselineLabel);
				if (newSnapshot != null) {
					baseline = newSnapshot;
					context.out.println("... found " + baselineLabel);
				} else {
					context.out.println("... reverting to latest, didn't find " + baselineLabel);
					baseline = depot.getLatestSnapshot();
				}
			}

			if (baseline != null) {
				// Lite view is switched on before the baseline graph is loaded and stored for the
				// newness checks.
				baseline.setLiteView(true);
				Graph ng = baseline.new Loader().load().graph;

				context.put("layering-baseline-graph", ng);
			}

			// Transformations and excludes are copied into the project source settings before the
			// XBase is loaded from that same project source below.
			if (baseline != null && useBaselineTransforms) {
				if (verbose)
					context.out.println("Importing transformations from baseline snapshot");

				context.getProjectSource(true).getSettings().setTransformations(
				 baseline.getSettings().getTransformations());
			}

			if (baseline != null && useBaselineExcludes) {
				if (verbose)
					context.out.println("Importing excludes from baseline snapshot");

				context.getProjectSource(true).getSettings().setExcludes(
				 baseline.getSettings().getExcludes());
			}

		}

		if (verbose)
			context.out.println("Creating applied XBase");

		ProjectSource newFile = context.getProjectSource(true);
		XbModel xbase = newFile.new Loader().load();

		SeaviewApplication application = context.getApplication(true);

		if (verbose)
			context.out.println("Creating collaboration graph");

		// The view is built with the project source settings, and the collaboration graph is cut
		// from it by the application's collaboration slicer.
		ModelComponent element = ViewBuilder.build(xbase, application.getDefaultViewBuilder(), newFile.getSettings());
		Graph collabGraph = element.createGraph(application.getCollaborationSlicer(), true);
		context.put("layering-collab-graph", collabGraph);
		return element;
	}

	/**
	 * Violation weighting for headless use.
	 */
	private class ViolationWeighting extends DependencyPropagator {

		@Override
		public int getDependencyWeight(LSRDependency dep) {
			// Returns one fixed weight for a violated and new dependency, and another for every
			// other dependency.
			ViolationDependency vd = (ViolationDependency) dep;
			if (vd.violated && vd.isNew()) {
				return 16777216;
			}
			return 67108864;
		}

		@Override
		public int getSourceFlags(Object item) {
			// No source flags are set for any item.
			return 0;
		}

	}

	/**
	 * Wraps a collaboration edge. The layering runtime sets violated through violates,
	 * collectViolations sets fresh, and the weight is always the edge's own weight.
	 */
	private class ViolationDependency extends EdgeDependency {

		/*... true if an architecture dependency is violated by this collab ...*/
		boolean violated;

		boolean fresh;

		String violationText;

		ViolationDependency(Edge edge) {
			super(edge);
		}

		@Override
		public Element toElement() {
			return null;
		}

		@Override
		public boolean isNew() {
			return fresh;
		}

		@Override
		public void violates(CellDependency d, LayeringRuntime c) {
			violated = true;
		}

		@Override
		public int getWeight() {
			return edge.getWeight();
		}

		@Override
		public String toString() {
			return edge.toString();
		}

		public void setViolationText(String violation) {
			violationText = violation;
		}

		public String getViolationText() {
			return violationText;
		}

	}

	private ViewSettings getDiagramPage() throws Exception {
		// Built once and reused for every diagram rendered, with headless mode suppressing tips.
		if (diagramPage == null) {
			Resources resources = Resources.getDefault().resolve("/images/");
			IconCache iconCache = new IconCache(resources);
			diagramPage = new LayeringViewSettings(
			 context.getApplication(true),
			 iconCache, false);

			// suppress tips
			diagramPage.setHeadless(true);

		}
		return diagramPage;
	}

	/**
	 * Writes diagrams.xml and one PNG per diagram into f, and violations.xml into diagramsDir. If
	 * either XML file cannot be opened, its writer stays null and only that XML is skipped.
	 */
	private void writeXmlReports(LSRuntime runtime, File f) throws Exception {

		// diagrams: diagrams.xml plus one PNG per diagram
		FileOutputStream dos = null;
		XmlWriter doc2 = null;

		if (diagramsDir != null) {
			try {
				File df = new File(f, "diagrams.xml");
				df.getParentFile().mkdirs();
				dos = new FileOutputStream(df);
				doc2 = new XmlWriter(dos);
				doc2.startElement("diagrams");
				doc2.addAttribute("domain", Branding.getBrand().getAppName());
				doc2.addAttribute("generated-at", new Date());
			}
			catch (Exception e) {
				// Log that this failed, but keep going
				HeadwayLogger.warning("Diagrams XML report could not be created. Error reported: " + e.getMessage());
				doc2 = null;
			}
		}

		// violations
		FileOutputStream vos = null;
		XmlWriter doc = null;

		if (diagramsDir != null) {
			try {
				File vf = new File(diagramsDir, "violations.xml");
				vf.getParentFile().mkdirs();
				vos = new FileOutputStream(vf);

				doc = new XmlWriter(vos);
				doc.startElement("architecture-violations");
				doc.addAttribute("domain", Branding.getBrand().getAppName());
				// The count attribute takes the violation count, and count-weighted takes the
				// dependency count.
				doc.addAttribute("count", runtime.countViolations());
				doc.addAttribute("count-weighted", runtime.countDependencies());
			}
			catch (Exception e) {
				// Log that this failed, but keep going
				HeadwayLogger.warning("Violations XML report could not be created. Error reported: " + e.getMessage());
				doc = null;
			}
		}

		// loop ...
		try {

		for (int i = 0; i < runtime.getModelCount(); i++) {
			// Images are named by model index: diagram0.png, diagram1.png and so on.
			File ff = new File(f, "diagram" + i + ".png");
			FileOutputStream fos = new FileOutputStream(ff);

			LayeringRuntime diagram = runtime.getNode(i);

			try {
				LayeringDiagramView ldv = new LayeringDiagramView(diagram, null, null,
				 getDiagramPage(),
				 true, null);

				// The view is sized, given a peer, shown and validated before printAll, so it is
				// laid out when it is painted into the image.
				ldv.setSize(ldv.getPreferredSize());
				ldv.addNotify();
				ldv.setVisible(true);
				ldv.validate();

				BufferedImage image = new BufferedImage(ldv.getWidth(), ldv.getHeight(), BufferedImage.TYPE_INT_RGB);

				Graphics g = image.createGraphics();
				ldv.printAll(g);

				// image write failures are logged and otherwise ignored
				try {
					javax.imageio.ImageIO.write(image, "png", fos);
				}
				catch (java.io.IOException e) {
					HeadwayLogger.warning(e.getMessage());
				}

				g.dispose();
			}
			catch (Error err) {
				HeadwayLogger.warning(err.getMessage());
			}
			catch (Exception exc) {
				HeadwayLogger.warning(exc.getMessage());
			}
			finally {
				// The image stream is closed in every case, even when rendering failed.
				fos.close();
			}

			// Each diagram entry names its image file, so diagrams.xml and the PNGs can be matched
			// up.
			if (doc2 != null) {
				doc2.startElement("diagram");
				doc2.addAttribute("name", diagram.getName());
				doc2.addAttribute("num-violations", diagram.countViolations());
				doc2.addAttribute("num-weighted-violations", diagram.getTotalEdgeCount());
				doc2.addAttribute("image", ff.getName());
				doc2.endElement("diagram");
			}

			if (doc != null) {
				// include an entry per violation
				List entries = diagram.getViolations();
				for (int ii = 0; ii < entries.size(); ii++) {
					LSRDependency dep = (LSRDependency) entries.get(ii);
					doc.startElement("violation");
					doc.addAttribute("from", dep.getNavigatableSourceName());
					doc.addAttribute("to", dep.getNavigatableTargetName());
					doc.addAttribute("new", dep.isNew());
					doc.addAttribute("weight", dep.getWeight());
					doc.addAttribute("diagram", diagram.getName());
					doc.endElement("violation");
				}
			}

		}

		if (doc != null) {

			// The root element is ended before its stream is closed, so the XML is complete.
			doc.endElement("architecture-violations");
			vos.close();
		}

		if (doc2 != null) {
			doc2.endElement("diagrams");
			dos.close();
		}
		} finally {
			if (vos != null) {
				vos.close();
			}
			if (dos != null) {
				dos.close();
			}
		}
	}

}
