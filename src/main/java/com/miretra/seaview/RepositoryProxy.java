package com.miretra.seaview;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A project reached through a repository: the repository's location and the depot's name.
 * Its label is "&lt;repository url&gt;#&lt;depot&gt;", with "#lite" added for the lite view.
 */
public class RepositoryProxy extends ProjectProxy {

	private static final String LITE = "lite";

	public final RepositoryLocation location;
	public final String depotName;
	public final boolean liteView;

	public RepositoryProxy(Snapshot snapshot) {
		this.location = snapshot.getDepot().getProject().getLocation();
		this.depotName = snapshot.getDepot().getName();
		this.liteView = snapshot.isLiteView();
	}

	/**
	 * Parses a label made by {@link #getLabel()}.
	 * @throws MalformedURLException if the string does not start with a URL
	 */
	public RepositoryProxy(String label) throws MalformedURLException {
		String[] parts = label.split("#");
		this.location = new RepositoryLocation(new URL(parts[0]));
		if (parts.length < 2)
			throw new MalformedURLException("No project given in " + label);
		this.depotName = parts[1];
		this.liteView = parts.length > 2 && LITE.equals(parts[2]);
	}

	@Override
	public String getLabel() {
		return location + "#" + depotName + (liteView ? "#" + LITE : "");
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
