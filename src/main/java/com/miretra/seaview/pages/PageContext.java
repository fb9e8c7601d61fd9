package com.miretra.seaview.pages;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;
import com.miretra.util.job.PseudoJob;
import com.miretra.util.xml.XmlContext;
import com.miretra.util.xml.XmlException;

import java.io.PrintStream;
import java.util.Properties;

import org.jdom.Element;

/**
 * What a report page is made from: the language pack, the request, the repository, depot,
 * snapshot and baseline the page is about or a project file, and the values the collectors leave
 * for one another. The page's XML grows under the root element.
 */
public class PageContext extends XmlContext {

	public static final String APPLICATION = "application";
	public static final String REQUEST = "request";
	public static final String PROJECT = "project";
	public static final String DEPOT = "depot";
	public static final String SNAPSHOT = "snapshot";
	public static final String BASELINE = "baseline";
	public static final String FILE_SOURCE = "file-source";
	public static final String DICER = "dicer";
	public static final String GRAPH = "graph";
	public static final String RESTRUCTURE_SETS = "restructure-sets";
	public static final String ARCHITECTURE = "architecture";
	public static final String SELECTOR = "selector";

	public PageContext(Element root, PrintStream out) {
		super(root, out);
	}

	/**
	 * Reports the steps of making the page on the context's stream.
	 */
	public final Monitor monitor = new Monitor();

	/**
	 * Reports a step when it begins, and the time it took when it ends.
	 */
	public class Monitor {

		private String task;
		private long start;

		public void begin(String task) {
			this.task = task;
			this.start = System.currentTimeMillis();
			out.println(task + "...");
		}

		public void end() {
			out.println(task + ": done in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	private final Properties properties = new Properties();

	/**
	 * Sets a value that the page's style sheet gets as a parameter of that name.
	 */
	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Makes a depot or a snapshot the current one, for the collectors below; any other value is
	 * kept under its class name.
	 */
	public void put(Object value) {
		if (value instanceof Depot)
			setDepot((Depot)value);
		else if (value instanceof Snapshot)
			setSnapshot((Snapshot)value);
		else
			put(value.getClass().getName(), value);
	}

	public SeaviewApplication getApplication(boolean required) throws XmlException {
		return (SeaviewApplication)get(APPLICATION, required);
	}

	public void setApplication(SeaviewApplication application) {
		put(APPLICATION, application);
	}

	public PageRequest getRequest(boolean required) throws XmlException {
		return (PageRequest)get(REQUEST, required);
	}

	public void setRequest(PageRequest request) {
		put(REQUEST, request);
	}

	public Project getProject(boolean required) throws XmlException {
		return (Project)get(PROJECT, required);
	}

	public void setProject(Project project) {
		put(PROJECT, project);
	}

	public Depot getDepot(boolean required) throws XmlException {
		return (Depot)get(DEPOT, required);
	}

	public void setDepot(Depot depot) {
		put(DEPOT, depot);
	}

	public Snapshot getSnapshot(boolean required) throws XmlException {
		return (Snapshot)get(SNAPSHOT, required);
	}

	public void setSnapshot(Snapshot snapshot) {
		put(SNAPSHOT, snapshot);
	}

	public Snapshot getBaseline(boolean required) throws XmlException {
		return (Snapshot)get(BASELINE, required);
	}

	public void setBaseline(Snapshot baseline) {
		put(BASELINE, baseline);
	}

	/**
	 * @return the snapshot whose components the page reads
	 */
	public Snapshot getSource(boolean required) throws XmlException {
		return getSnapshot(required);
	}

	public void setProjectSpec(FileSource source) {
		put(FILE_SOURCE, source);
	}

	/**
	 * @return the project file if one is set, else the current snapshot
	 */
	public ProjectSource getProjectSource(boolean required) throws XmlException {
		ProjectSource source = (ProjectSource)get(FILE_SOURCE, false);
		return source != null ? source : getSnapshot(required);
	}

	public Dicer getDicer(boolean required) throws XmlException {
		return (Dicer)get(DICER, required);
	}

	public void setDicer(Dicer dicer) {
		put(DICER, dicer);
	}

	/**
	 * @return the selector that picks the elements a filtered view keeps
	 */
	public Selector getSelector(boolean required) throws XmlException {
		return (Selector)get(SELECTOR, required);
	}

	/**
	 * @return the graph of the project source's model, loaded once
	 */
	public Graph getGraph(boolean required) throws Exception {
		Graph graph = (Graph)get(GRAPH, false);
		if (graph == null) {
			ProjectSource source = getProjectSource(required);
			if (source != null) {
				graph = source.new Loader().load().graph;
				put(GRAPH, graph);
			}
		}
		return graph;
	}

	/**
	 * @return the model of the project source as the browser holds it, with the changes made to
	 *         it: its selected view, else its first; the source is loaded if it is not yet
	 */
	public ModelComponent getLiveModel(boolean required) throws Exception {
		ProjectSource source = getProjectSource(required);
		if (source == null)
			return null;
		if (source.getBuilder() == null)
			source.new LoadJob().run();
		ModelComponent[] views = source.getComponents();
		ModelComponent live = source.getSelectedComponent() != null ? source.getSelectedComponent()
				: views.length > 0 ? views[0] : null;
		if (live == null && required)
			throw new XmlException("No view of " + source);
		return live;
	}

	/**
	 * @return the root of the live model's view built afresh from the loaded model, as its flavor
	 *         made it, without the changes made since
	 */
	public Element2 getStaticRoot(boolean required) throws Exception {
		ModelComponent live = getLiveModel(required);
		return live == null ? null
				: live.view.createComponent(live.model, new PseudoJob("Build " + live.view.getLabel(), false, false),
						live.view.getSettings()).root;
	}

	/**
	 * @return the architecture diagrams of the current depot, read once; null if it has none
	 */
	public LayeringSystem getArchitecture(boolean required) throws XmlException {
		LayeringSystem architecture = (LayeringSystem)get(ARCHITECTURE, false);
		Depot depot = getDepot(required);
		if (architecture == null && depot != null) {
			try {
				Element diagrams = depot.getDiagramsAsElement();
				if (diagrams != null) {
					architecture = new LayeringSystem(diagrams, false);
					put(ARCHITECTURE, architecture);
				}
			} catch (Exception e) {
				throw new XmlException("Cannot read the diagrams of " + depot, e);
			}
		}
		return architecture;
	}

	/**
	 * @return the restructuring actions of the project source
	 */
	public RestructureSets getRestructureSets(boolean required) throws XmlException {
		RestructureSets sets = (RestructureSets)get(RESTRUCTURE_SETS, false);
		ProjectSource source = getProjectSource(required);
		if (sets == null && source != null) {
			try {
				sets = source.getSettings().getRestructuring();
			} catch (Exception e) {
				throw new XmlException("Cannot read the settings of " + source, e);
			}
		}
		return sets;
	}
}
