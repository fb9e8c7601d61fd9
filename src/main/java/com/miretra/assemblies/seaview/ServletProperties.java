package com.miretra.assemblies.seaview;

import java.util.Properties;

/**
 * The settings of the servlets: the language pack class ("language-pack"), the repository folder
 * ("repository") and the project shown when a request names none ("default-project").
 */
public class ServletProperties {

	public static final String LANGUAGE_PACK = "language-pack";
	public static final String REPOSITORY = "repository";
	public static final String DEFAULT_PROJECT = "default-project";

	private final Properties props;

	public ServletProperties(Properties props) {
		this.props = props;
	}

	/**
	 * @return whether the language pack and the repository are set
	 */
	public boolean isLoaded() {
		return getLanguagePackClass() != null && getRepositoryPath() != null;
	}

	public String getLanguagePackClass() {
		return props.getProperty(LANGUAGE_PACK);
	}

	public String getRepositoryPath() {
		return props.getProperty(REPOSITORY);
	}

	public String getDefaultProject() {
		return props.getProperty(DEFAULT_PROJECT);
	}
}
