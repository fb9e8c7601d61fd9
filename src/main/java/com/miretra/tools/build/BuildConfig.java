package com.miretra.tools.build;

import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.assemblies.seaview.headless.HeadlessConfiguration;
import com.miretra.assemblies.seaview.headless.HeadlessOperation;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class BuildConfig extends Element {

	private static final long serialVersionUID = -3995202791473965261L;
	

	private Element operations = new Element("operations");
	private Element arguments = new Element("arguments");

	private Map operationMap = new HashMap();
	private Map parameterMap = new HashMap();

	private File configFile;
	private boolean relativePaths = true;

	private String operationName;

	private File outputDir;

	public BuildConfig() {
		super("headless");
		this.addContent(operations);
		this.addContent(arguments);
	}

	public void makePathsRelative() {
		for (Iterator iter = arguments.getChildren().iterator(); iter.hasNext();) {
			Element arg = (Element) iter.next();
			if (arg!=null && "local-project".equals(arg.getAttributeValue("name"))) {
				arg.setAttribute("value", toWrittenPath(arg.getAttributeValue("value")));
			} else if (arg!=null && "output-dir".equals(arg.getAttributeValue("name"))) {
				arg.setAttribute("value", toWrittenPath(arg.getAttributeValue("value")));	 
			}
		}
	}

	/**
	 * Returns the path as the config file holds it: relative to the config file's directory when
	 * paths are made relative, otherwise as given.
	 */
	public String toWrittenPath(String path) {
		return relativePaths ? PathRelativizer.relativePath(getConfigFile().getParent(), path) : path;
	}

	public void removeOperation(Element e) {
		operations.removeContent(e);
	}

	public void setOperationName(String text) {
		operationName = text;
	}

	public String getOperationName() {
		return operationName;
	}

	public File getConfigFile() {
		return configFile;
	}
	
	public void setConfigFile(File file) {
		configFile = file;
	}

	public boolean isRelativePaths() {
		return relativePaths;
	}

	public void setRelativePaths(boolean b) {
		relativePaths = b;
	}

	public Element addOperation(Element o) {
		return operations.addContent(o);
	}

	public Element addArgument(String name, String value) {
		Element argument = new Element("argument");
		argument.setAttribute("name", name);
		argument.setAttribute("value", value);
		for (Iterator iter = arguments.getChildren().iterator(); iter.hasNext();) {
			Element arg = (Element) iter.next();
			if (arg.getAttributeValue("name").equals(name)) {
				arguments.removeContent(arg);
				break;
			}
		}
		arguments.addContent(argument);
		return argument;
	}

	public void setOutputDir(File dir) {
		outputDir = dir;
	}
	
	public File getOutputDir() {
		return outputDir;
	}

	public Map getOperationMap() {
		return operationMap;
	}

	public Map getParameterMap() {
		return parameterMap;
	}

	public void loadConfig(File file) throws Exception {
		
		// an open after another holds only this file's operations and parameters, not the last one's
		operationMap.clear();
		parameterMap.clear();
		operations.removeContent();
		HeadlessConfiguration headless = new HeadlessConfiguration(file.getAbsolutePath());
		for (Iterator iter = headless.getOperations().iterator(); iter.hasNext();) {
			HeadlessOperation op = (HeadlessOperation) iter.next();
			operationMap.put(op.getName(), op);
		}
		for (Iterator iter = headless.getArguments().keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			HeadlessParameter param = (HeadlessParameter) headless.getArguments().get(key);
			parameterMap.put(key, param);
		}
		if (headless.getArguments().get("output-dir")!=null) {
			String dirpath = ((HeadlessParameter) headless.getArguments().get("output-dir")).value;
			dirpath = dirpath.replace("const(THIS_FILE)", file.getParent());
			this.setOutputDir(new File(dirpath));
		}
	}

}
