/*
 * Finds the edges of the project's current dependency graph that break the layering diagrams
 * stored in its depot, and reports them. execute reads the options and then calls
 * loadLayeringSystem and loadCollabGraphs. These two methods put the layering system, the current
 * collaboration graph and, for onlyNew, a baseline graph into the shared PageContext under string
 * keys. collectViolations reads those keys back, so both loaders must run first. Each edge is
 * wrapped in a ViolationRecord and checked by an LSRuntime. The results go to a printed summary,
 * an XML document, PNG renderings of the diagrams and, when asked, JSON violation data produced by
 * the application.
 */
package com.miretra.assemblies.seaview.headless;

import com.miretra.brands.Branding;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.EdgeDependency;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.NamedDependency;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.history.ViewBuilder;
import com.miretra.foundation.xb.XbModel;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.Resources;
import com.miretra.util.keys.Keyed;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.layering.ViewSettings;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Headless publisher that checks each edge of the current project's dependency graph against the
 * depot's layering diagrams. It prints a summary; given an output file, it writes the violations
 * there as XML and one PNG per diagram beside it; optionally it also writes them as JSON.
 */
public class ArchitectureViolationPublisher extends HeadlessPublisher {
	/**
	 * Shared store between the loaders and collectViolations, under the keys
	 * "layering-system-calculator", "layering-collab-graph" and "layering-baseline-graph". cleanup
	 * sets it to null, after which collectViolations throws IllegalStateException.
	 */
	private PageContext pages;
	private Project project;
	private String projectName, baselineLabel, outputFile;
	/**
	 * When true, loadCollabGraphs loads a baseline graph, and collectViolations keeps only
	 * violating edges that the baseline lacks.
	 */
	private boolean onlyNew;
	private boolean useBaselineTransforms;
	private boolean useBaselineExcludes;
	private HeadlessArguments arguments;
	/**
	 * Printed on its own line after the summary whenever violations exist. It stays empty unless
	 * the identifier-on-violation option is given.
	 */
	private String identifierOnViolation = "";

	/**
	 * Built lazily by getLayeringPanel and reused for every rendered diagram.
	 */
	private com.miretra.seaview.pages.LayeringViewSettings layeringPanel = null;

	public ArchitectureViolationPublisher(String appName) {
		super(appName);
		// Output goes to System.out through pages.out, so every summary line below is printed on
		// standard output.
		pages = new PageContext(new Element(getAppName()), System.out);
		if (hasArgument("identifier-on-violation"))
			identifierOnViolation = getArgument("identifier-on-violation",
					arguments);
	}

	@Override
	protected void cleanup() {
		pages = null;

		project = null;
	}

	@Override
	protected String getToolName() {
		return "AA";
	}

	@Override
	protected String getFeatureName() {
		return Branding.getBrand().getBrandedFeature("build");
	}

	@Override
	protected void execute(HeadlessArguments args) throws Exception {

		super.execute(args);

		project = loadProject(args);
		projectName = this.getArgument("project", args);
		outputFile = this.getArgument("output-file", args);
		this.onlyNew = this.getBooleanArgument("onlyNew", false);
		baselineLabel = this.getArgument("baseline", args);
		useBaselineTransforms = getBooleanArgument("useBaselineTransforms",
				false);
		useBaselineExcludes = getBooleanArgument("useBaselineExcludes", false);
		// Read again here from the arguments actually passed to execute, replacing any value taken
		// in the constructor.
		if (hasArgument("identifier-on-violation"))
			identifierOnViolation = getArgument("identifier-on-violation",
					args);

		FileSource spec = loadProjectSpec(args);
		if (spec == null)
			throw new IllegalStateException(
					"project-spec needs to be defined when publishing.");

		pages.setApplication(args.getContext().getApplication());
		pages.setProjectSpec(spec);
		pages.setProject(project);
		preparePublisher(args, project, this.projectName, spec);
		PrintWriter fileOut = null;
		Element e = new Element("architecture-violations");
		Document xmlDoc = new Document(e);
		// The parent directories are created before the writer is opened. Any failure while
		// opening becomes an IllegalArgumentException, so nothing is computed for an output file
		// that cannot be written.
		if (this.outputFile != null) {
			try {
				File f = new File(outputFile);
				f.getAbsoluteFile().getParentFile().mkdirs();

				fileOut = new PrintWriter(f);

			} catch (Exception ex) {
				fileOut = null;
				throw new IllegalArgumentException(
						"Architecture violations cannot be calculated.");
			}
		}
		ModelComponent producerModel = null;
		// Must run before collectViolations, which reads the layering system and the graphs from
		// pages and returns an empty list when the layering system is absent.
		loadLayeringSystem(project);
		loadCollabGraphs(project);

		List l = this.collectViolations();
		List named = new ArrayList();
		// Set even when the count is zero, so an output file still receives a valid, empty report.
		e.setAttribute("violationCount", "" + l.size());
		if (l.size() > 0) {
			// Sums the edge weights of the kept violations. For example, three violations with
			// weights 1, 4 and 2 print "There were 3 violation(s) found (7 being the sum of
			// weighted violations)."
			int totalWeight = 0;
			for (int i = 0; i < l.size(); i++)
				totalWeight += ((ViolationRecord) l.get(i)).getWeight();
			StringBuffer sb = new StringBuffer("There were " + l.size());
			if (this.onlyNew)
				sb.append(" *new* ");
			sb.append(" violation(s) found ");
			sb
					.append("("
							+ totalWeight
							+ " being the sum of weighted violations).");
			pages.out
					.println("================== "
							+ Branding.getBrand().getAppName()
							+ " violations ===========================");
			pages.out.println(sb);

			pages.out.println(identifierOnViolation);

			pages.out
					.println("======================================================================");
			for (int i = 0; i < l.size(); i++) {
				ViolationRecord vr = (ViolationRecord) l.get(i);
				// Pairs each record with the name of the diagram it broke; this list is what the
				// JSON output receives.
				named.add(new NamedDependency(vr, vr.diagram));

				Element ve = new Element("violation");
				ve.setAttribute("from", vr.edge.nodeAt(Edge.START_SIDE).describe());
				ve.setAttribute("type",
						this.describeDependency(vr.edge));
				ve.setAttribute("to", vr.edge.nodeAt(Edge.END_SIDE).describe());
				ve.setAttribute("new", vr.isNew + "");
				ve.setAttribute("weight", vr.getWeight() + "");

				// The lineno attribute is added only for a non-negative index, so a value of -1
				// leaves it out.
				if (vr.edge.getFromIndex() > -1)
					ve.setAttribute("lineno", vr.edge.getFromIndex() + "");
				e.addContent(ve);
			}
		} else {
			if (this.onlyNew)
				pages.out.println("[INFO] No *new* violations found.");
			else
				pages.out.println("[INFO] No violations found.");
		}
		// fileOut is non-null only when output-file was given and opened, so without it the XML is
		// built but not written.
		if (fileOut != null) {
			XmlUtil.OUTPUTTER.output(xmlDoc, fileOut);
			fileOut.close();
		}

		// if we publish in json then output json structure
		if (this.getArgument("json-output-file", args) != null) {
			args
					.getContext()
					.getApplication()
					.generateViolationData(
							producerModel,
							named,
							this.getArgument("json-output-file", args),
							"JSON",
							this.getToolName(),
							this.getArgument("source-pathname",
									args),
							this
									.getArgument("link-URL", args),
							null, null);
		}

	}

	/**
	 * Asks the model view of the start node's element to label the edge. If that element is not an
	 * Element2, or any step of the lookup throws, the exception is swallowed and the default
	 * "uses" is returned.
	 */
	public String describeDependency(Edge edge) {
		String rel = "uses";

		try {
			Keyed kf = edge.nodeAt(Edge.START_SIDE).element;
			if (kf instanceof Element2) {
				Measure measure = ((Element2) kf).getModel().view
						.getAttributes();
				rel = measure.labelOf(edge);
			}
		} catch (Exception e) {
		}
		return rel;
	}

	/**
	 * Returns an empty list when no layering system was loaded or it has no models; diagrams are
	 * written only when there are models and an output file was given.
	 */
	private List collectViolations() throws Exception {
		if (pages == null) {
			throw new IllegalStateException("Context not set!");
		}
		List l = new ArrayList();
		LayeringSystem ls = (LayeringSystem) pages
				.get("layering-system-calculator");
		if (ls != null && ls.getModelCount() > 0) {
			Graph src = (Graph) pages.get("layering-collab-graph");
			Graph bl = (Graph) pages.get("layering-baseline-graph");
			// One runtime covers every diagram in the layering system. A true result from
			// checkDependency is treated as a violation, and the runtime's calls to
			// ViolationRecord.violates record which diagram it broke.
			LSRuntime lsRuntime = new LSRuntime(ls, false);
			EdgeIterator ei = src.edges();
			while (ei.hasNext()) {
				Edge e = ei.next();
				ViolationRecord vr = new ViolationRecord(e);
				if (lsRuntime.checkDependency(vr, null)) {
					// Without a baseline graph, every violating edge is kept and isNew stays
					// false.
					if (bl == null)
						l.add(vr);
					else {
						// only violations missing from the baseline graph count as new
						boolean isNewViolation = false;
						// The edge counts as new if the baseline has no copy of its start node, no
						// copy of its end node, or no edge between the two copies. For example, a
						// class added since the baseline makes findCopy return null, so the edge
						// is new.
						Node n1 = bl.findCopy(e.from);
						if (n1 == null)
							isNewViolation = true;
						else {
							Node n2 = bl.findCopy(e.to);
							if (n2 == null)
								isNewViolation = true;
							else {
								Edge x = n1.getEdgeTo(n2);
								if (x == null)
									isNewViolation = true;
							}
						}
						if (isNewViolation) {
							l.add(vr);
							vr.isNew = true;
						}
					}
				}
			}

			// Diagrams are written beside the output file whether or not any violation was found.
			if (this.outputFile != null)
				writeDiagrams(lsRuntime, new File(this.outputFile).getParentFile());
		}
		return l;
	}

	/**
	 * Renders each layering model off screen to a file named by its index: diagram0.png,
	 * diagram1.png and so on. The view is sized to its preferred size, then addNotify and validate
	 * lay it out without a window, and printAll paints it into an RGB image. Errors and exceptions
	 * from a diagram are logged as warnings so the remaining diagrams are still written. The
	 * stream is closed in finally.
	 */
	private void writeDiagrams(LSRuntime runtime, File outFolder)
			throws Exception {
		for (int i = 0; i < runtime.getModelCount(); i++) {

			FileOutputStream fos = new FileOutputStream(new File(outFolder,
					"diagram" + i + ".png"));
			LayeringRuntime r = runtime.getNode(i);
			try {

				com.miretra.widgets.layering.diagram.LayeringDiagramView lpwPanel = new com.miretra.widgets.layering.diagram.LayeringDiagramView(
						r, null, null, this.getLayeringPanel(), true, null);

				lpwPanel.setSize(lpwPanel.getPreferredSize());
				lpwPanel.addNotify();
				lpwPanel.setVisible(true);
				lpwPanel.validate();
				BufferedImage screenImage = new BufferedImage(lpwPanel
						.getWidth(), lpwPanel.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				Graphics graphics = screenImage.createGraphics();
				lpwPanel.printAll(graphics);
				// store to output
				try {
					ImageIO.write(screenImage, "png", fos);
				} catch (IOException e) {
					HeadwayLogger.warning(e.getMessage());
				}
				// dispose graphic object
				graphics.dispose();
			} catch (Error e) {
				HeadwayLogger.warning(e.getMessage());
			} catch (Exception e) {
				HeadwayLogger.warning(e.getMessage());
			} finally {
				fos.close();
			}
		}
	}

	private ViewSettings getLayeringPanel() throws Exception {
		// Created once with icons resolved from /images/, and marked headless so it can be used
		// without a display.
		if (layeringPanel == null) {
			Resources res = Resources.getDefault().resolve("/images/");
			IconCache icons = new IconCache(res);
			layeringPanel = new com.miretra.seaview.pages.LayeringViewSettings(
					pages.getApplication(true), icons, false);
			layeringPanel.setHeadless(true);
		}
		return layeringPanel;
	}

	private void loadLayeringSystem(Project project) throws Exception {
		Depot depot = project.getDepot(this.projectName);

		// The layering system is stored only when the depot exists and has a diagrams element.
		// Otherwise the key stays unset and no violations are reported.
		if (depot != null) {

			Element e = depot.getDiagramsAsElement();
			if (e != null) {
				LayeringSystem ls = new LayeringSystem(e, true);
				pages.put("layering-system-calculator", ls);
			}
		}

	}

	private void loadCollabGraphs(Project project) throws Exception {
		boolean isDetailedView = this.getBooleanArgument("detailed", false);

		ModelComponent aliasView = null;
		Depot depot = project.getDepot(this.projectName);
		if (depot != null) {
			// The latest snapshot is used unless a baseline label other than "latest" (in any
			// case) is given. A label that matches no snapshot falls back to the latest one.
			Snapshot baselineSnapshot = depot.getLatestSnapshot();
			if (baselineLabel != null) {
				if (!baselineLabel.toLowerCase().equals("latest")) {
					baselineSnapshot = depot.findSnapshotByLabel(baselineLabel);
					if (baselineSnapshot == null)
						baselineSnapshot = depot.getLatestSnapshot();
				}
			}

			// The baseline graph is loaded only for onlyNew. It uses the lite view unless the
			// detailed option is set, so it matches the granularity of the current graph.
			if (baselineSnapshot != null && onlyNew) {
				if (!isDetailedView)
					baselineSnapshot.setLiteView(true);

				XbModel xbModel = ((baselineSnapshot
						.new Loader().load()));

				Graph baselineGraph = xbModel.graph;
				pages.put("layering-baseline-graph",
						baselineGraph);
			}
			// The baseline's transformations and excludes are copied into the project settings
			// before the current model is loaded below, so they shape the current graph.
			if (baselineSnapshot != null && useBaselineTransforms)
				pages.getProjectSource(true).getSettings()
						.setTransformations(baselineSnapshot.getSettings().getTransformations());
			if (baselineSnapshot != null && useBaselineExcludes)
				pages.getProjectSource(true).getSettings()
						.setExcludes(baselineSnapshot.getSettings().getExcludes());
		}

		ProjectSource projectSettings = pages.getProjectSource(true);

		// gather information for the data-provider in terms of collaboration
		XbModel xbModel = projectSettings.new Loader()
				.load();

		SeaviewApplication app = pages.getApplication(true);

		ModelComponent producerModel = ViewBuilder.build(
				xbModel, app.getDefaultViewBuilder(), projectSettings.getSettings());

		// The collaboration slicer is used by default and the codemap slicer with detailed.
		// collectViolations compares this graph's edges against the baseline by node copies.
		Graph am = null;
		if (!isDetailedView)
			am = producerModel.createGraph(app.getCollaborationSlicer(), true);
		else
			am = producerModel.createGraph(app.getCodemapSlicer(), true);

		pages.put("layering-collab-graph", am);
	}

	/**
	 * Wraps a graph edge so the layering runtime can check it; isNew is set only when a baseline
	 * graph is present and lacks the edge, and diagram names the last diagram it violates.
	 */
	private class ViolationRecord extends EdgeDependency {
		boolean isNew = false;
		String diagram;

		ViolationRecord(Edge e) {
			super(e);
		}

		@Override
		public String getQualifier() {
			// Gives the layering runtime the same relation label that the XML type attribute uses.
			return ArchitectureViolationPublisher.this.describeDependency(edge);
		}

		@Override
		public Element toElement() {
			return null;
		}

		@Override
		public void violates(CellDependency dependency, LayeringRuntime layeringRuntime) {
			diagram = layeringRuntime.getName();
		}

		@Override
		public int getWeight() {
			// The edge's own weight; execute sums it for the summary.
			return edge.getWeight();
		}

		@Override
		public String toString() {
			return edge.toString();
		}
	}
}
