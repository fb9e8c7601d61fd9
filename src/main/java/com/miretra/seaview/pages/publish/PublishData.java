package com.miretra.seaview.pages.publish;

import com.miretra.assemblies.seaview.SeaviewGlobals;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.Depot;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.pages.PageContext;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One publication into a repository: the session holds the repository and the project to
 * publish; this says into which depot, under which label and date, and what goes in (a snapshot,
 * the architecture diagrams, the restructuring actions).
 */
public class PublishData {

	/** The key of the publisher's extra Java options in the publisher settings. */
	public static final String PROPERTY_KEY = "publisher-java-options";

	private final PageContext session;
	private final String depotName;
	private boolean publishSnapshot = true;
	private boolean publishArchitecture = false;
	private boolean publishActions = false;
	private String label;
	private Date date = new Date();

	public PublishData(PageContext session, String depotName) {
		this.session = session;
		this.depotName = depotName;
	}

	public PageContext getSession() {
		return session;
	}

	public String getDepotName() {
		return depotName;
	}

	public void setPublishSnapshot(boolean publishSnapshot) {
		this.publishSnapshot = publishSnapshot;
	}

	public void setPublishArchitecture(boolean publishArchitecture) {
		this.publishArchitecture = publishArchitecture;
	}

	public void setPublishActions(boolean publishActions) {
		this.publishActions = publishActions;
	}

	/**
	 * @param publishOptions the project's publish settings, such as whether the architecture's
	 *        artifacts are published
	 */
	public void setPublishOptions(Options publishOptions) {
		this.publishOptions = publishOptions;
	}

	public Options getPublishOptions() {
		return publishOptions;
	}

	private Options publishOptions;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Publishes into the session's repository, which must be a local one: the snapshot (the
	 * model data, and the settings with the restructuring actions if they are published) and the
	 * architecture diagrams.
	 * @return the new snapshot, or null if no snapshot was published
	 */
	public Snapshot publish() throws Exception {
		RepositoryFactory repository = (RepositoryFactory)session.getProject(true);
		Snapshot snapshot = null;
		if (publishSnapshot) {
			ProjectSource source = session.getProjectSource(true);
			XbModel model = source.new Loader().load();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			XmlWriter writer = new XmlWriter(data);
			source.getModelSpace().getXBReaderWriter().createWriter().write(writer, model.graph);
			Element settings = source.getSettings().toSnapshotElement(label, date, null, true);
			if (publishActions && settings.getChild("restructuring") == null)
				settings.addContent(source.getSettings().getRestructuringElement(true));
			Map components = new HashMap();
			components.put(Snapshot.MODEL_FILE, data.toByteArray());
			components.put(Snapshot.SETTINGS_FILE, new Document(settings));
			Element summary = new Element("summary");
			summary.addContent(new Element("size").setText(String.valueOf(model.graph.getNodes().size())));
			summary.addContent(new Element("dependencies").setText(String.valueOf(model.graph.getEdges().size())));
			components.put(Snapshot.SUMMARY_FILE, new Document(summary));
			snapshot = repository.publish(depotName, label, date, model.graph.getNodes().size(), components);
		}
		LayeringSystem architecture = session.getArchitecture(false);
		Depot depot = repository.getDepot(depotName);
		if (publishArchitecture && architecture != null && depot != null)
			repository.setDiagrams(depot, architecture.toElement(0, SeaviewGlobals.version.toString()));
		return snapshot;
	}
}
