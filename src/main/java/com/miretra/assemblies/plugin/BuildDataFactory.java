package com.miretra.assemblies.plugin;

/**
 *  Creates build data read from the XML files in the given directory.
 */
public class BuildDataFactory {

	
	private BuildDataFactory() {		
	}
	
	/**
	 * Returns build data that reads diagrams, violations, actions and offenders from XML files
	 * under the given directory path.
	 */
	public static IBuildData getInstance(String remoteBaseURIPath) {
		return new XmlBuildData(remoteBaseURIPath);
	}

}
