package com.miretra.assemblies.seaview.headless;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;
import com.miretra.util.license.LicenseSettings;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of the operations of the headless driver. The driver hands each one the arguments of its
 * operation and calls {@link #run}: the feature license that {@link #getFeatureName()} names is
 * checked first, then {@link #execute} does the work and {@link #cleanup()} lets go of what it
 * loaded. An argument of the operation takes precedence over one of the whole run.
 */
public abstract class HeadlessCommand extends HeadlessConfigSupport {

	private final String appName;
	private HashMap parameters = new HashMap();
	private HeadlessArguments runArguments;

	protected HeadlessCommand(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * @param parameters the arguments of this operation: name to {@link HeadlessParameter}
	 */
	public void setParameters(HashMap parameters) {
		this.parameters = parameters;
	}

	protected abstract void cleanup();

	protected abstract String getToolName();

	/**
	 * @return the license feature this command needs, or null if it needs none
	 */
	protected abstract String getFeatureName();

	/**
	 * Checks the license, then executes; cleans up however it ends.
	 */
	public void run(HeadlessArguments args) throws Exception {
		checkLicense(args);
		try {
			execute(args);
		} finally {
			cleanup();
		}
	}

	/**
	 * Throws unless the licenses of the driver carry the feature of this command.
	 */
	protected void checkLicense(HeadlessArguments args) {
		String feature = getFeatureName();
		if (feature == null)
			return;
		LicenseSettings licenses = args.getContext() == null ? null : args.getContext().getLicenses();
		if (licenses == null || !licenses.hasProperty(feature))
			throw new S101HeadlessRuntimeException(getToolName() + " needs a valid license for \"" + feature + "\": "
					+ (licenses == null ? "no licenses were loaded" : licenses.getStatusMessage(feature)));
	}

	protected void execute(HeadlessArguments args) throws Exception {
		runArguments = args;
		HeadwayLogger.info("Running " + getToolName());
	}

	/**
	 * @return the value of the argument, const(THIS_FILE) resolved, or null if it is not given
	 */
	protected String getArgument(String name, HeadlessArguments args) {
		HeadlessParameter p = (HeadlessParameter) parameters.get(name);
		if (p == null && args != null)
			p = (HeadlessParameter) args.getArguments().get(name);
		if (p == null)
			return null;
		return args == null ? p.value : args.resolve(p.value);
	}

	protected String getArgument(String name, HeadlessArguments args, boolean required) {
		String value = getArgument(name, args);
		if (required && value == null)
			throw new IllegalArgumentException("Required argument " + name + " not present in configuration file.");
		return value;
	}

	/**
	 * @return true if the operation, or the run once it is executing, gives the argument
	 */
	protected boolean hasArgument(String name) {
		return parameters.containsKey(name) || runArguments != null && runArguments.getArguments().containsKey(name);
	}

	/**
	 * @return the argument read as true or false (any case), or the default if it is not given
	 */
	protected boolean getBooleanArgument(String name, boolean defaultValue) {
		String value = getArgument(name, runArguments);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	/**
	 * Opens the repository of the repository= argument, a folder or an http URL.
	 */
	protected Project loadProject(HeadlessArguments args) throws Exception {
		return openRepository(getArgument(repositoryKey, args, true), args);
	}

	/**
	 * Opens the local project (local-project=) with the project factory of the language pack, or
	 * gives null if none is given.
	 */
	protected FileSource loadProjectSpec(HeadlessArguments args) throws Exception {
		if (getArgument(localProjectKey, args) == null)
			return null;
		HashMap all = new HashMap(args.getArguments());
		all.putAll(parameters);
		HashMap resolved = new HashMap();
		for (Iterator it = all.values().iterator(); it.hasNext();) {
			HeadlessParameter p = (HeadlessParameter) it.next();
			resolved.put(p.name, new HeadlessParameter(p.name, args.resolve(p.value)));
		}
		return args.getContext().getApplication().getProjectFactory().openWithOptions(args, resolved);
	}

	/**
	 * @return the name of the sandbox that the argument names
	 */
	protected String findSandbox(String name, HeadlessArguments args, boolean required) {
		return getArgument(name, args, required);
	}
}
