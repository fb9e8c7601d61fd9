package com.miretra.seaview;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.assemblies.seaview.SeaviewProject;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.xb.LiteModel;
import com.miretra.foundation.xb.ModelSource;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;

import java.io.InputStream;
import java.util.Date;

import org.jdom.Element;

/**
 * One published state of a depot: a folder of components (model data, settings, summary,
 * offenders, violations, diagram images), described by a <code>snapshot</code> element of
 * repository.xml with its label, location (folder name), timestamp and size (number of classes).
 */
public class Snapshot extends ProjectSource {

	public static final String MODEL_FILE = "model.hsx";
	public static final String LITE_MODEL_FILE = "lite.hsx";
	public static final String SETTINGS_FILE = "settings.hsx";
	public static final String SUMMARY_FILE = "summary.hsx";

	private final Depot depot;
	private final Element xml;
	private boolean liteView = false;
	private ProjectSettings settings;

	Snapshot(Depot depot, Element xml) {
		super(false, depot.getProject().getApplication());
		this.depot = depot;
		this.xml = xml;
	}

	/**
	 * A snapshot of the depot known only by its label, not (yet) listed in repository.xml.
	 */
	public Snapshot(Depot depot, String label) {
		this(depot, new Element("snapshot").setAttribute("label", label));
	}

	public final Depot getDepot() {
		return depot;
	}

	public String getLabel() {
		return xml.getAttributeValue("label");
	}

	/**
	 * @return the name of the snapshot's folder in the depot's folder
	 */
	public String getLocation() {
		return xml.getAttributeValue("location");
	}

	public Date getTimestamp() {
		return new Date(Long.parseLong(xml.getAttributeValue("timestamp", "0")));
	}

	/**
	 * @return the number of (outer) classes, or 0 if unknown
	 */
	public int getSize() {
		return Integer.parseInt(xml.getAttributeValue("size", "0"));
	}

	public SnapshotComponent getComponent(String name) {
		return new SnapshotComponent(this, name);
	}

	/**
	 * @return the model data, full or lite
	 */
	public SnapshotComponent getXBaseComponent(boolean lite) {
		return getComponent(lite ? LITE_MODEL_FILE : MODEL_FILE);
	}

	/**
	 * Marks the snapshot's settings as changed in a way that needs the model read again, which
	 * also makes it dirty.
	 */
	public void setVeryDirty(boolean veryDirty) {
		this.veryDirty = veryDirty;
		setDirty(veryDirty);
	}

	private boolean veryDirty = false;

	public void setLiteView(boolean liteView) {
		this.liteView = liteView;
	}

	@Override
	public boolean isLiteView() {
		return liteView;
	}

	@Override
	public String getDisplayName() {
		return depot.getName() + " [" + getLabel() + "]";
	}

	@Override
	public String getShortName() {
		return getLabel();
	}

	/**
	 * Reads the model data with the language pack's reader. The source of the model is the
	 * executable of the project the snapshot was made from, which names its flavor.
	 */
	@Override
	protected XbModel loadModel(Job task) throws Exception {
		ModelSource runner = ((SeaviewProject)getSettings()).createExecutable();
		InputStream in = getXBaseComponent(liteView).openStream();
		try {
			Graph graph = application.getXBReaderWriter().getReader().read(in, runner);
			return liteView ? new LiteModel(graph, runner) : new XbModel(graph, runner);
		} finally {
			in.close();
		}
	}

	@Override
	public Graph getGraph(Dicer dicer) throws Exception {
		return new Loader().load().graph;
	}

	/**
	 * @return the project settings the snapshot was made with (settings.hsx)
	 */
	@Override
	public ProjectSettings getSettings() throws Exception {
		if (settings == null)
			settings = application.getProjectFactory().openXml(getComponent(SETTINGS_FILE).getContent()).getSettings();
		return settings;
	}

	@Override
	public ProjectProxy getProxy() {
		return new RepositoryProxy(this);
	}

	/**
	 * @return a description of the snapshot for the report pages
	 */
	public Element asElement() {
		return (Element)xml.clone();
	}
}
