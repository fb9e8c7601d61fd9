/*
 * Form for the check-xs operation, built into the inherited panel: three flag buttons, an output
 * file field and an offender identifier field. Each control is also registered in controls under
 * the same name its setting is written with. initialize lets the superclass run first, then sets
 * the output file to xs-offenders.xml in the config's output directory. toElement copies every
 * widget value into settings as a string, then lets the superclass build the element. Flags are
 * written as "true" or "false", and output-file and output-dir go through the config's path
 * relativization.
 */
package com.miretra.tools.build;

import com.miretra.widgets.wizard.WizardPage;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdom.Element;

public class CheckXsOperation extends AbstractBuildOperation {

	private JTextField outputFileField;
	private JTextField identifierField;

	/**
	 * Starts selected, which matches the default of true stated in its tooltip text.
	 */
	private JRadioButton failOnOffendersButton = new LabeledRadioButton(
			"fail-on-offenders:", 
			"Default value is true, if fail-on-violation is set to true then a runtime exception will be thrown if a violation is found.", 
			true);
	private JRadioButton verboseButton;
	private JRadioButton allButton;

	public CheckXsOperation() {

		WizardPage.addRow(panel, new Object[] {
				
				failOnOffendersButton
				
						
		}, 5);
		
		verboseButton = new LabeledRadioButton("verbose","If set to true then the detected offenders will be output to the console.",false);
		
		WizardPage.addRow(panel, new Object[] { verboseButton, }, 16);

		allButton = new LabeledRadioButton("all","Increase the KALOI",false);
		
		WizardPage.addRow(panel, new Object[] {  allButton, }, 16);

		outputFileField = WizardPage.createTextField(64, null);
		outputFileField.putClientProperty("isAOutput", Boolean.TRUE);
		
		WizardPage.addRow(panel, new Object[] { new JLabel("Output file:"),
				outputFileField, }, 5);
		
		identifierField = WizardPage.createTextField(64, null);
		WizardPage.addRow(panel, new Object[] { "identifier-on-offender:",
				identifierField, }, 5);

		registerComponents();
	}

	private void registerComponents() {
		// output-dir is written by toElement but has no control here; every other setting key has
		// a matching control.
		controls.put("verbose", verboseButton);
		controls.put("all", allButton);
		controls.put("fail-on-offenders", failOnOffendersButton);
		controls.put("output-file", outputFileField);
		controls.put("identifier-on-offender", identifierField);
	}

	public String getType() {
		return "check-xs";
	}

	public String getTitle() {
		return "check-xs";
	}

	public String getDescription() {
    

		return "The check-xs operation is most likely to be useful when you wish to enforce KALOI (keep a lid on it) in a continuous build environment. KALOI promotes the idea that where a codebase has XS (or not) it is undesirable for items with XS to increase, "
				+ "or to be introduced, even if that codebase has a large accumulative XS value to begin with.";
	}

	/**
	 * Both enabled accessors just read or write the inherited enabled field.
	 */
	@Override
	public Boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public void setEnabled(Boolean b) {
		enabled = b;
	}

	@Override
	public Element toElement(BuildConfig config) {
		// Boolean.toString gives "true" or "false", so a selected button becomes the setting value
		// "true".
		settings.put("verbose", Boolean.toString(verboseButton.isSelected()));
		settings.put("all", Boolean.toString(allButton.isSelected()));
		settings.put("fail-on-offenders", Boolean.toString(failOnOffendersButton.isSelected()));
		// The output paths are made relative to the config file's directory when paths are made
		// relative; the config file must be set before this runs.
		settings.put("output-file", config.toWrittenPath(outputFileField.getText()));
		// When no output directory is set, an empty path is passed to relativization instead of a
		// null.
		settings.put("output-dir", config.toWrittenPath(outputDirectory!=null?outputDirectory.getAbsolutePath():""));
		// The identifier is stored exactly as typed, with no path handling.
		settings.put("identifier-on-offender", identifierField.getText());
		return super.toElement(config);
	}
	
	@Override
	public void initialize(BuildConfig config) {
		super.initialize(config);
		// For example, an output directory /work/out gives /work/out/xs-offenders.xml. If the
		// output directory is null, the plain file name is resolved against the working directory
		// by getAbsolutePath.
		outputFile  = new File(config.getOutputDir(),"xs-offenders.xml");
		outputFileField.setText(outputFile.getAbsolutePath());
	}

}
