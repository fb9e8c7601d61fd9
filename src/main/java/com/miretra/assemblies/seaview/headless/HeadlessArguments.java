package com.miretra.assemblies.seaview.headless;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a headless run is asked to do: its operations and the arguments they share, read from a
 * configuration file or from the command line (<code>operation=check-architecture
 * repository=... project=...</code>), and the driver that runs them. A value may begin with
 * <code>const(THIS_FILE)</code>, which stands for the folder of the configuration file.
 */
public class HeadlessArguments {

	public static final String THIS_FILE = "const(THIS_FILE)";

	private final HeadlessMain context;
	private final File baseDir;
	private final List operations;
	private final HashMap arguments;

	/**
	 * Reads a configuration file; it fails on a file that is missing or not a headless
	 * configuration.
	 */
	public HeadlessArguments(HeadlessMain context, File configFile) throws Exception {
		HeadlessConfiguration config = new HeadlessConfiguration(configFile.getAbsolutePath());
		this.context = context;
		this.baseDir = configFile.getAbsoluteFile().getParentFile();
		this.operations = config.getOperations();
		this.arguments = config.getArguments();
	}

	/**
	 * Reads <code>name=value</code> pairs; each <code>operation=name</code> adds an operation.
	 */
	public HeadlessArguments(HeadlessMain context, String[] args) {
		this.context = context;
		this.baseDir = new File(System.getProperty("user.dir"));
		this.operations = new ArrayList();
		this.arguments = new HashMap();
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("Argument " + args[i] + " is not of the form name=value");
			String name = args[i].substring(0, eq);
			String value = args[i].substring(eq + 1);
			if ("operation".equals(name))
				operations.add(new HeadlessOperation(value));
			else
				arguments.put(name, new HeadlessParameter(name, value));
		}
	}

	public HeadlessMain getContext() {
		return context;
	}

	/**
	 * @return the folder that const(THIS_FILE) stands for
	 */
	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * @return the {@link HeadlessOperation}s in the order given
	 */
	public List getOperations() {
		return operations;
	}

	/**
	 * @return the arguments shared by all operations: name to {@link HeadlessParameter}
	 */
	public HashMap getArguments() {
		return arguments;
	}

	/**
	 * @return the value with const(THIS_FILE) replaced by the base folder; null stays null
	 */
	public String resolve(String value) {
		return value == null ? null : value.replace(THIS_FILE, baseDir.getAbsolutePath());
	}
}
