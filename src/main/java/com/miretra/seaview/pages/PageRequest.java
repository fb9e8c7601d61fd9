package com.miretra.seaview.pages;

import java.util.HashMap;
import java.util.Map;

/**
 * A request for a report page: its name and form come from the path ("summary.html" is page
 * "summary" as "html"), with the request's parameters and the servlet request it came in.
 */
public class PageRequest {

	private final String basePath;
	private final String pageName;
	private final String extension;
	private final Map parameters;
	private final Object request;
	private String error;

	/**
	 * @param path the page path, such as "/summary.html"
	 * @param parameters parameter name to value (a String)
	 * @param request the servlet request, or null
	 */
	public PageRequest(String path, Map parameters, Object request) {
		int dot = path.lastIndexOf('.');
		this.basePath = dot < 0 ? path : path.substring(0, dot);
		this.extension = dot < 0 ? "" : path.substring(dot + 1);
		this.pageName = basePath.substring(basePath.lastIndexOf('/') + 1);
		this.parameters = parameters != null ? parameters : new HashMap();
		this.request = request;
	}

	public String getPageName() {
		return pageName;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * @return the path without the extension, to link to other forms of the same page
	 */
	public String getBasePath() {
		return basePath;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public String getString(String name) {
		Object value = parameters.get(name);
		return value == null ? null : value.toString();
	}

	public int getInt(String name, int defaultValue) {
		String value = getString(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the servlet request this page request came in, or null
	 */
	public Object getRequest() {
		return request;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
