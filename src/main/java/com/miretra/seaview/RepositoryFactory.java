package com.miretra.seaview;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A repository in a local folder: repository.xml, and a folder per depot holding diagrams.xml
 * and a folder per snapshot. It also creates repositories and publishes snapshots into them.
 */
public class RepositoryFactory extends Project {

	private final File baseDirectory;

	/**
	 * Opens the repository in a folder.
	 * @throws FileNotFoundException if the folder holds no repository
	 */
	public RepositoryFactory(SeaviewApplication application, File baseDirectory) throws Exception {
		super(application);
		if (!isRepository(baseDirectory))
			throw new FileNotFoundException("No repository at " + baseDirectory);
		this.baseDirectory = baseDirectory;
		reload();
	}

	/**
	 * @return whether the folder holds a repository (a repository.xml file)
	 */
	public static boolean isRepository(File dir) {
		return dir != null && new File(dir, REPOSITORY_FILE).isFile();
	}

	/**
	 * Makes a new, empty repository in a folder, creating the folder if needed.
	 * @param configData the metrics configuration kept with the repository, or null
	 */
	public static RepositoryFactory create(SeaviewApplication application, File dir, Element configData) throws Exception {
		if (isRepository(dir))
			throw new IOException("There is already a repository at " + dir);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create the folder " + dir);
		Element root = new Element("repository");
		if (configData != null)
			root.addContent((Element)configData.clone());
		write(new Document(root), new File(dir, REPOSITORY_FILE), false);
		return new RepositoryFactory(application, dir);
	}

	public final File getBaseDirectory() {
		return baseDirectory;
	}

	@Override
	public InputStream openStream(String path, boolean inflate) throws IOException {
		File f = new File(baseDirectory, path);
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		return inflate ? new InflaterInputStream(in) : in;
	}

	@Override
	public URL getURL(String path) {
		try {
			return new File(baseDirectory, path).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces repository.xml with the given element and reads it again.
	 */
	public Document save(Element repository) throws Exception {
		Document doc = new Document(repository);
		write(doc, new File(baseDirectory, REPOSITORY_FILE), false);
		reload();
		return doc;
	}

	/**
	 * Publishes a snapshot: writes its components into a new folder of the depot, the depot
	 * being created if it is new, and lists it first in repository.xml.
	 * @param date when the snapshot was made
	 * @param size the number of classes
	 * @param components file name to content (a Document or a byte array); *.hsx files are stored deflated
	 */
	public Snapshot publish(String depotName, String label, Date date, int size, Map components) throws Exception {
		Element root = getRootElement();
		Element depot = null;
		for (Iterator it = root.getChildren("project").iterator(); it.hasNext();) {
			Element e = (Element)it.next();
			if (depotName.equals(e.getAttributeValue("name")))
				depot = e;
		}
		if (depot == null) {
			depot = new Element("project").setAttribute("name", depotName);
			root.addContent(depot);
		}
		File depotDir = new File(baseDirectory, depotName);
		long n = System.currentTimeMillis();
		while (new File(depotDir, "s" + n).exists())
			n++;
		String location = "s" + n;
		File dir = new File(depotDir, location);
		if (!dir.mkdirs())
			throw new IOException("Cannot create the folder " + dir);
		for (Iterator it = components.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			File f = new File(dir, name);
			if (entry.getValue() instanceof Document) {
				write((Document)entry.getValue(), f, name.endsWith(".hsx"));
			} else {
				OutputStream out = openOutput(f, name.endsWith(".hsx"));
				try {
					out.write((byte[])entry.getValue());
				} finally {
					out.close();
				}
			}
		}
		Element snapshot = new Element("snapshot");
		snapshot.setAttribute("label", label);
		snapshot.setAttribute("location", location);
		snapshot.setAttribute("timestamp", String.valueOf(date.getTime()));
		snapshot.setAttribute("size", String.valueOf(size));
		depot.addContent(0, snapshot);
		save((Element)root.detach());
		return getDepot(depotName).getSnapshotAt(0);
	}

	/**
	 * Stores the architecture diagrams of a depot.
	 */
	public void setDiagrams(Depot depot, Element diagrams) throws IOException {
		File dir = new File(baseDirectory, depot.getName());
		dir.mkdirs();
		write(new Document(diagrams), new File(dir, Depot.DIAGRAMS_FILE), false);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * @throws IOException with the given message if something cannot be deleted
	 */
	public static void deleteRecursively(File file, String message) throws IOException {
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteRecursively(children[i], message);
		if (file.exists() && !file.delete())
			throw new IOException(message + ": " + file);
	}

	private static OutputStream openOutput(File f, boolean deflate) throws IOException {
		OutputStream out = new FileOutputStream(f);
		return deflate ? new DeflaterOutputStream(out) : out;
	}

	private static void write(Document doc, File f, boolean deflate) throws IOException {
		OutputStream out = openOutput(f, deflate);
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
		} finally {
			out.close();
		}
	}
}
