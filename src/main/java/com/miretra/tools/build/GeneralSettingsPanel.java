/*
 * Wizard page for the project file and a baseline label. loadData fills the project chooser from
 * the local-project parameter, swapping the const(THIS_FILE) marker for the config file's
 * directory. It takes the baseline from check-architecture's baseline parameter when that exists.
 * validate writes local-project as an absolute path, or as an empty string when none is chosen,
 * and stores the baseline text as the config's operation name. Validation passes only when a
 * project file is chosen.
 */
package com.miretra.tools.build;

import com.miretra.assemblies.seaview.headless.HeadlessOperation;
import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.chooser.FileChooserField;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.JTextField;

public class GeneralSettingsPanel extends WizardPage {
    
    private JTextField baselineField;
    protected Box formBox;
    /**
     * Shown until loadData finds a saved baseline.
     */
    protected String defaultBaseline = "1.0.0";
    protected FileChooserField projectFileChooser = new FileChooserField(FileChooserRegistry.getInstance().createChooser());
    public GeneralSettingsPanel() {
	projectFileChooser.setMaximumSize(new Dimension(512, 32));
        formBox = Box.createVerticalBox();
        baselineField = super.createTextField(10, null);
        
        addRow(formBox, new Object[] { "<html>Project file:", projectFileChooser, "(required)" }, 5);
        addRow(formBox, new Object[] { "Baseline:", baselineField }, 5);
        
        baselineField.setText(defaultBaseline);
        add(formBox);
        
    }
    
    public String getPanelName() {
        return "General";
    }

    @Override
    public String getDescription() {
        return "General Settings.";
    }
    
    @Override
    public String toString() {
        return getPanelName();
    }

    
    
	public boolean hasProjectFile() {
		return projectFileChooser.getFile() != null;
	}
	
    /**
     * Returns a message only when no project file is chosen, otherwise null.
     */
    public String getValidationError() {

    	if (!hasProjectFile()) {
    		return "Project file parameter missing in General setting.";
    	} else {
    		return null;
    	}
    	
    }

    
    @Override
    public void loadData(Object data) {
        
        BuildConfig config = (BuildConfig) data;
        if (config.getParameterMap().get("local-project")!=null) {
            // This needs the config file to be set, because its parent directory replaces the
            // marker. For example, const(THIS_FILE)/proj/app.hsp with the config in /work becomes
            // /work/proj/app.hsp.
            projectFileChooser.getChooser().setSelectedFile(new File(((HeadlessParameter) config.getParameterMap().get("local-project")).value.replace("const(THIS_FILE)", config.getConfigFile().getParent()))); 
            projectFileChooser.refresh();
        }
        // The baseline is saved as the "baseline" argument of check-architecture.
        HeadlessOperation check = (HeadlessOperation) config.getOperationMap().get("check-architecture");
        if (check != null && check.getParameters().get("baseline") != null) {
            baselineField.setText(((HeadlessParameter) check.getParameters().get("baseline")).value);
        }

    }

    @Override
    public String getTitle() {
	return getPanelName();
    }

    @Override
    public String getError() {
	return null;
    }

    @Override
    public boolean validate(Object data) {
        BuildConfig config = (BuildConfig) data;
        // addArgument drops any earlier local-project argument first, so validating again still
        // leaves just one.
        config.addArgument("local-project", 
        						(projectFileChooser.getFile() != null ?
        							projectFileChooser.getFile().getAbsolutePath() :
        							""));
        config.setOperationName(baselineField.getText());
        // The argument and the operation name are written even when this returns false.
        return projectFileChooser.getFile() != null;
    }
    
}
