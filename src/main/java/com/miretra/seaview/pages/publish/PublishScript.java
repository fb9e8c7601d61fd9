package com.miretra.seaview.pages.publish;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.util.HeadwayException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A publish script: a list of snapshots to publish, each a project file with the depot and the
 * label to publish it under. Project files are found relative to the script's folder.
 * <pre>
 * &lt;publish-script&gt;
 *   &lt;publish project="alpha.hsp" depot="alpha" label="1.0"/&gt;
 * &lt;/publish-script&gt;
 * </pre>
 */
public class PublishScript {

	/** One snapshot to publish. */
	public static class Entry {
		public final File project;
		public final String depot;
		public final String label;

		public Entry(File project, String depot, String label) {
			this.project = project;
			this.depot = depot;
			this.label = label;
		}
	}

	private final SeaviewApplication application;
	private final List entries = new ArrayList();

	/**
	 * @throws HeadwayException if the file is not a valid script
	 */
	public PublishScript(SeaviewApplication application, File file) throws HeadwayException {
		this.application = application;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = builder.build(file).getRootElement();
			for (Iterator it = root.getChildren("publish").iterator(); it.hasNext();) {
				Element e = (Element)it.next();
				String project = e.getAttributeValue("project");
				String depot = e.getAttributeValue("depot");
				String label = e.getAttributeValue("label");
				if (project == null || depot == null || label == null)
					throw new HeadwayException("Each publish entry needs project, depot and label");
				File f = new File(project);
				entries.add(new Entry(f.isAbsolute() ? f : new File(file.getAbsoluteFile().getParentFile(), project), depot, label));
			}
		} catch (HeadwayException e) {
			throw e;
		} catch (Exception e) {
			throw new HeadwayException("Cannot read the script " + file + ": " + e.getMessage(), e);
		}
		if (entries.isEmpty())
			throw new HeadwayException("The script " + file + " publishes nothing");
	}

	public final SeaviewApplication getApplication() {
		return application;
	}

	public List getEntries() {
		return entries;
	}

	public String getSummary() {
		return entries.size() + " snapshot(s) to publish";
	}

	public void dispose() {
		entries.clear();
	}
}
