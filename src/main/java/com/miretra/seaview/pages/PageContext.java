package com.miretra.seaview.pages;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.restructuring.history.RestructureSets;
import com.miretra.seaview.Depot;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.Snapshot;
import com.miretra.util.xml.XmlContext;
import com.miretra.util.xml.XmlException;

import java.io.PrintStream;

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

	public PageContext(Element root, PrintStream out) {
		super(root, out);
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
