/*
 * Sets up a servlet's language pack, repository directory and default project from configuration.
 * init copies every String-valued servlet-context attribute into Properties. If those do not make
 * a loaded ServletProperties, it reads a properties file named by the init parameter or found at
 * WEB-INF/servlet.conf. It then creates the language pack class by reflection and checks that the
 * repository path holds a repository, turning each failure into a ServletException prefixed with
 * the brand's application name. Subclasses read the three protected fields, which are set only
 * once init succeeds.
 */
package com.miretra.assemblies.seaview;

import com.miretra.brands.Branding;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.SeaviewApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public abstract class SeaviewServlet extends HttpServlet {

	protected java.io.File repositoryDir;
	protected SeaviewApplication languagePack;
	protected String defaultProject;

	public SeaviewServlet() {
		super();
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Properties props = new Properties();
		// Context attributes that are not Strings are skipped.
		Enumeration e = getServletContext().getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			Object value = getServletContext().getAttribute(name);
			if (value instanceof String) {
				props.setProperty(name, (String)value);
			}
		}
		ServletProperties servletProps = new ServletProperties(props);
		// The file lookup runs only when the context attributes do not load, and its exceptions
		// are wrapped.
		if (!servletProps.isLoaded())
			try {
				servletProps = findServletProperties();
			} catch (Exception ex) {
				throw new ServletException("[" + Branding.getBrand().getAppName() + "Servlet] Error loading servlet properties", ex);
			}

		try {
			// Class.newInstance needs an accessible no-argument constructor, and any failure,
			// including a failed cast, becomes a ServletException.
			languagePack = (SeaviewApplication)Class.forName(servletProps.getLanguagePackClass()).newInstance();
		} catch (Exception ex) {
			throw new ServletException("[" + Branding.getBrand().getAppName() + "Servlet] Bad property setting for 'language-pack'", ex);
		}

		try {
			repositoryDir = new java.io.File(servletProps.getRepositoryPath());
			// This ServletException is not a RuntimeException, so it passes the catch below
			// unchanged; a runtime failure, such as a null path given to File, is wrapped instead.
			if (!RepositoryFactory.isRepository(repositoryDir))
				throw new ServletException("[" + Branding.getBrand().getAppName() + "Servlet] Bad property setting for 'repository' (not a valid "+
										   Branding.getBrand().getAppName()+
										   " repository. Does dir exist? Does it contain a repository XML file? If not, create repository via client.)");
		} catch (RuntimeException ex) {
			throw new ServletException("[" + Branding.getBrand().getAppName() + "Servlet] Bad property setting for 'repository'", ex);
		}

		defaultProject = servletProps.getDefaultProject();
	}

	/**
	 * Obtains the servlet properties from a file specified by the
	 * <init-param> parameter named 'servlet-properties-file'.  If this
	 * parameter does not exist, we look for the file in WEB-INF/servlet.conf.
	 */
	private ServletProperties findServletProperties() throws IOException {
		String propertiesFile = getServletContext().getInitParameter("servlet-properties-file");

		if (propertiesFile == null) {
			// getRealPath returns null when the container cannot map WEB-INF to a directory, and
			// the init parameter is the way around that.
			String webInfDir = getServletContext().getRealPath("WEB-INF");

			if (webInfDir == null)
				throw new IllegalStateException("Unable to discover location of web-inf directory. Please use init parameter 'servlet-properties-file'");

			propertiesFile = webInfDir + "/servlet.conf";
		}

		java.io.File propsFile = new java.io.File(propertiesFile);
		// A missing file raises FileNotFoundException, which init wraps.
		if (propsFile.exists()) {
			return loadProperties(propsFile);
		} else {
			throw new FileNotFoundException(propsFile.getAbsolutePath());
		}
	}

	private ServletProperties loadProperties(java.io.File propFile) throws IOException {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			// The stream is assigned inside the call so that the finally block can close it,
			// whether loading succeeds or throws.
			props.load(fis = new FileInputStream(propFile));
			return new ServletProperties(props);
		} finally {
			com.miretra.util.StreamUtil.closeQuietly(fis);
		}
	}

}
