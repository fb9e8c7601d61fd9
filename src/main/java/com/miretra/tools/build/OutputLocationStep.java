/*
 * Wizard step for picking the folder that receives build logs and reports, with the chooser
 * limited to folders. It preselects the configuration's output directory and, on validation,
 * stores the choice back into the configuration.
 */
package com.miretra.tools.build;

import com.miretra.brands.Branding;
import com.miretra.widgets.wizard.FileChooserPanel;

import java.text.MessageFormat;

import javax.swing.JFileChooser;

public class OutputLocationStep extends FileChooserPanel {

    private static final MessageFormat headerFormat = new MessageFormat(
            "<html><body><font face='Arial' weight=100>{0}");
    
    static final Object[] headerText = {"<font color=blue><i> "
            + Branding.getBrand().getAppName() + "</i>"
            + " Build Configuration Wizard: <font color=magenta>"
            +"Choose location of Build logs and reports output"};
    
    public OutputLocationStep() {
        super(new JFileChooser());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);        
    }

    @Override
    public String getTitle() {
        return "Choose location of Build logs and reports output";
    }

    @Override
    public String getDescription() {
        return "Please point at the location where you would like to place the Build operations results: the checking logs and reports files. "
                + "Depending on the operations you specify, these will be CSV, XML or text formatted reports. ";
    }

    @Override
    public void loadData(Object data) {
        super.loadData(data);
        
        BuildConfig config = (BuildConfig) data;
        // Without a saved output directory the chooser keeps its own selection.
        if(config.getOutputDir() != null) {
            setSelectedFile(config.getOutputDir());
        }
    }


    @Override
    public boolean validate(Object data) {
        BuildConfig config = (BuildConfig) data;
        // Fails when nothing is chosen or the choice is not an existing folder.
        if(getSelectedFile() == null || !getSelectedFile().isDirectory()) {
            return false;
        }
        else {
            // The folder is stored both as the output-dir argument and as the output directory
            // that each operation's initialize reads.
            config.addArgument("output-dir",getSelectedFile().getAbsolutePath());
            config.setOutputDir(getSelectedFile());
            return true;
        }
        
    }
}
