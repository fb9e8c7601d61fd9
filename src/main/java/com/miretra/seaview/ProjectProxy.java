package com.miretra.seaview;

import com.miretra.logging.HeadwayLogger;

import java.io.File;
import java.net.MalformedURLException;

/**
 * This represents a location of a project which somehow needs to be accessed. Sub-classes of this can represent different
 * ways of connecting to a project.
 *
 */
public abstract class ProjectProxy {

	/**
	 * Gets a proxy for the given source
	 * 
	 * @param source
	 * @return A proxy, or null if one is not available
	 */
	public static ProjectProxy fromSource(ProjectSource source) {
		// A FileSource with no file gives null, not a proxy. Every other source is cast to
		// Snapshot, so another ProjectSource subtype throws ClassCastException.
		if(source instanceof FileSource) {
			FileSource fsrc = (FileSource)source;
			return fsrc.getFile()!=null?new FileProxy(fsrc.getFile()):null;
		} else {
			return new RepositoryProxy((Snapshot)source);
		}
	}
	
	/**
	 * Create a proxy from a string representing either a file or a repository location
	 * 
	 * @param str
	 * @return A proxy, or null if the string doesn't correspond to a valid repository/file
	 */
	public static ProjectProxy fromString(String str) {
		// The repository form is tried first. Only a string that RepositoryProxy rejects as a
		// malformed URL is tried as a path, and that path must already exist as a regular file.
		try {
			return new RepositoryProxy(str);
		} catch (MalformedURLException e) {
			try {
				File file = new File(str);
				if(file.exists() && file.isFile()) {
					return new FileProxy(file);
				}
			} catch(Exception e1) {
				//do nothing: not a usable file
			}
			HeadwayLogger.info("Bad project proxy string: " + str);
			return null;
		}
	}

	/**
	 * @return A human readable one line string representing the project
	 */
	public abstract String getLabel();

	/**
	 * Two proxies of one kind with one label reach the same project, so that a recent list holds
	 * each project once.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && getLabel().equals(((ProjectProxy)o).getLabel());
	}

	@Override
	public int hashCode() {
		return getLabel().hashCode();
	}
}
