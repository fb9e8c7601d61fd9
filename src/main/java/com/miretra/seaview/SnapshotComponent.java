package com.miretra.seaview;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;

/**
 * One file of a snapshot: the model data, settings, summary, offenders, violations or a diagram
 * image. Files named *.hsx are stored deflated.
 */
public class SnapshotComponent {

	private final Snapshot snapshot;
	private final String name;

	public SnapshotComponent(Snapshot snapshot, String name) {
		this.snapshot = snapshot;
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final Snapshot getSnapshot() {
		return snapshot;
	}

	public final String getPath() {
		return snapshot.getDepot().getPath(snapshot.getLocation() + "/" + name);
	}

	public URL getURL() {
		return snapshot.getDepot().getProject().getURL(getPath());
	}

	/**
	 * Opens the content, inflated if the file is stored deflated.
	 * @throws FileNotFoundException if the snapshot has no such file
	 */
	public InputStream openStream() throws IOException {
		return openStream(name.endsWith(".hsx"));
	}

	public InputStream openStream(boolean deflated) throws IOException {
		return snapshot.getDepot().getProject().openStream(getPath(), deflated);
	}

	/**
	 * Reads the file, stored deflated, as XML.
	 */
	public Document getDocument() throws Exception {
		return getDocument(true);
	}

	public Document getDocument(boolean deflated) throws Exception {
		return snapshot.getDepot().getProject().readDocument(getPath(), deflated);
	}

	/**
	 * Reads the file as XML, inflating it if its name says it is stored deflated.
	 * @throws FileNotFoundException if the snapshot has no such file
	 */
	public Document load() throws Exception {
		return getDocument(name.endsWith(".hsx"));
	}

	/**
	 * @return the root element of the file
	 */
	public Element getContent() throws Exception {
		return load().getRootElement();
	}

	public BufferedImage getImage(boolean deflated) throws IOException {
		InputStream in = openStream(deflated);
		try {
			return ImageIO.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		return getPath();
	}
}
