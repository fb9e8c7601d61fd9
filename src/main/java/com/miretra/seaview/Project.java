package com.miretra.seaview;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A repository: a set of depots (projects), each with its history of snapshots. The list is
 * kept in repository.xml at the root, one <code>project</code> element per depot holding one
 * <code>snapshot</code> element per snapshot, the most recent first. Subclasses say where the
 * files are: a local folder ({@link RepositoryFactory}) or a data servlet ({@link RemoteRepository}).
 */
public abstract class Project {

	public static final String REPOSITORY_FILE = "repository.xml";

	protected final SeaviewApplication application;
	private final List depots = new ArrayList();
	private Element root;

	protected Project(SeaviewApplication application) {
		this.application = application;
	}

	/**
	 * Opens a file of the repository, given by its path relative to the root. Files named
	 * *.hsx are stored deflated; with inflate set they are read inflated.
	 * @throws FileNotFoundException if the repository has no such file
	 */
	public abstract InputStream openStream(String path, boolean inflate) throws IOException;

	/**
	 * @return the URL of a file of the repository, given by its path relative to the root
	 */
	public abstract URL getURL(String path);

	/**
	 * @return where this repository is, as a location that opens it again
	 */
	public RepositoryLocation getLocation() {
		return new RepositoryLocation(getURL(""));
	}

	public final SeaviewApplication getApplication() {
		return application;
	}

	/**
	 * Reads repository.xml and returns its root element.
	 */
	public Element loadDefault() throws Exception {
		return readDocument(REPOSITORY_FILE, false).getRootElement();
	}

	public final Document readDocument(String path, boolean inflate) throws Exception {
		InputStream in = openStream(path, inflate);
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(in);
		} finally {
			in.close();
		}
	}

	/**
	 * (Re)reads the list of depots and snapshots from repository.xml.
	 */
	public void reload() throws Exception {
		root = loadDefault();
		depots.clear();
		for (Iterator it = root.getChildren("project").iterator(); it.hasNext();)
			depots.add(new Depot(this, (Element)it.next()));
	}

	public int getDepotCount() {
		return depots.size();
	}

	public Depot getDepot(int index) {
		return (Depot)depots.get(index);
	}

	/**
	 * @return the depot of that name, or null if there is none
	 */
	public Depot getDepot(String name) {
		for (int i = 0; i < depots.size(); i++)
			if (getDepot(i).getName().equals(name))
				return getDepot(i);
		return null;
	}

	public int indexOf(Depot depot) {
		return depots.indexOf(depot);
	}

	/**
	 * @return the root of repository.xml as last loaded; depots and snapshots keep their elements in it
	 */
	protected final Element getRootElement() {
		return root;
	}

	@Override
	public String toString() {
		return String.valueOf(getURL(""));
	}
}
