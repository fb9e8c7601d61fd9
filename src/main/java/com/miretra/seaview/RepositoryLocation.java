package com.miretra.seaview;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Where a repository is: a file URL for a local folder, or the web URL of a data servlet.
 */
public class RepositoryLocation {

	private final URL url;

	public RepositoryLocation(URL url) {
		this.url = url;
	}

	public URL getLocation() {
		return url;
	}

	public String getUrlString() {
		return url.toExternalForm();
	}

	/**
	 * @return the folder of a local repository, or the URL of a remote one
	 */
	public String getPath() {
		try {
			if ("file".equals(url.getProtocol()))
				return folder().getAbsolutePath();
		} catch (Exception e) {
			// not a folder: fall back to the URL
		}
		return getUrlString();
	}

	/**
	 * Connects to the repository and reads its list of depots and snapshots.
	 */
	public Project open(SeaviewApplication application) throws Exception {
		if ("file".equals(url.getProtocol()))
			return new RepositoryFactory(application, folder());
		return new RemoteRepository(application, url);
	}

	/**
	 * @return the folder of a file URL; a relative one ("file:target/repository") is taken from
	 *         the working folder
	 */
	private File folder() throws Exception {
		URI uri = url.toURI();
		return uri.isOpaque() ? new File(uri.getSchemeSpecificPart()) : new File(uri);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepositoryLocation && getUrlString().equals(((RepositoryLocation)o).getUrlString());
	}

	@Override
	public int hashCode() {
		return getUrlString().hashCode();
	}

	@Override
	public String toString() {
		return getUrlString();
	}
}
