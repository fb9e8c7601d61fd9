/*
 * Combo box with four fixed severities from Ignore to Error; setSeverity stores the string and
 * selects the matching item.
 */
package com.miretra.assemblies.plugin.settings;

import javax.swing.JComboBox;

public class SeverityComboBox extends JComboBox {
	private String severity = "Ignore";

	public SeverityComboBox() {
		super();
		addItem("Ignore");
		addItem("Info");
		addItem("Warn");
		addItem("Error");
	}

	public void setSeverity(String severity) {
		this.severity = severity;
		setSelectedItem(this.severity);
	}

	
}
