package com.miretra.assemblies.seaview.headless;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A headless configuration file as the build wizard writes it:
 * <code>&lt;headless&gt;&lt;operations&gt;&lt;operation type="..."&gt;&lt;argument .../&gt;...
 * &lt;/operations&gt;&lt;arguments&gt;&lt;argument name="..." value="..."/&gt;...&lt;/arguments&gt;&lt;/headless&gt;</code>.
 */
public class HeadlessConfiguration {

	private final File file;
	private final List operations = new ArrayList();
	private final HashMap arguments = new HashMap();

	public HeadlessConfiguration(String path) throws Exception {
		file = new File(path);
		Element root = new SAXBuilder().build(file).getRootElement();
		if (!"headless".equals(root.getName()))
			throw new IllegalArgumentException(path + " is not a headless configuration: its root is <" + root.getName() + ">");
		Element ops = root.getChild("operations");
		if (ops != null) {
			for (Iterator it = ops.getChildren("operation").iterator(); it.hasNext();)
				operations.add(new HeadlessOperation((Element) it.next()));
		}
		Element args = root.getChild("arguments");
		if (args != null)
			readArguments(args, arguments);
	}

	static void readArguments(Element parent, HashMap map) {
		for (Iterator it = parent.getChildren("argument").iterator(); it.hasNext();) {
			Element a = (Element) it.next();
			String name = a.getAttributeValue("name");
			map.put(name, new HeadlessParameter(name, a.getAttributeValue("value")));
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return the operations in the order of the file
	 */
	public List getOperations() {
		return operations;
	}

	/**
	 * @return the arguments of the whole run: name to {@link HeadlessParameter}
	 */
	public HashMap getArguments() {
		return arguments;
	}
}
