/*
 * Base for operations that write a single output file. It adds an output-file row to the inherited
 * panel and registers it under output-file. Subclasses set defaultFileName in their constructors.
 * initialize then puts that name in the config's output directory, and toElement stores the
 * field's path, relativized, before the superclass builds the element.
 */
package com.miretra.tools.build;

import com.miretra.widgets.wizard.WizardPage;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdom.Element;

public abstract class OutputFileOperation extends AbstractBuildOperation {

    protected JTextField outputFileField = WizardPage.createTextField(64, null);
    protected String defaultFileName;
    
    public OutputFileOperation() {
        
        outputFileField.putClientProperty("isAOutput", Boolean.TRUE);
        WizardPage.addRow(panel, new Object[]{new JLabel("Output file:"), outputFileField}, 5);
        controls.put("output-file", outputFileField);
        outputFileField.putClientProperty("isAPath", Boolean.TRUE);
        
    }
    
    @Override
    public void initialize(BuildConfig config) {
        super.initialize(config);
        // defaultFileName is already set here, because subclass constructors finish before
        // initialize can be called.
        outputFile = new File(config.getOutputDir(), defaultFileName);
        outputFileField.setText(outputFile.getAbsolutePath());
    }
    
    
    @Override
    public Element toElement(BuildConfig config) {
    	// Made relative to the config file's directory when paths are made relative, so the config
    	// file must be set before this runs.
    	settings.put("output-file", config.toWrittenPath(outputFileField.getText()));
        return super.toElement(config);
    }
    
}
