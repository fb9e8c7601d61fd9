/*
 * Check-architecture operation: a panel of option radio buttons, two output file fields, a source
 * folder chooser and two free-text fields, each registered under the parameter name it is saved
 * with. initialize points the output files at the configuration's output directory, the base
 * applySettings then restores saved values by name, and toElement copies every control into
 * settings as strings before the base class builds the element. The operation counts as valid only
 * when it is disabled or a source folder has been chosen.
 */
package com.miretra.tools.build;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdom.Element;

import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.chooser.FileChooserField;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.wizard.WizardPage;

public class CheckArchitectureOperation extends AbstractBuildOperation {

    private JRadioButton onlyNewRadio;

    private JRadioButton checkUnassociatedRadio;

    private JRadioButton useBaselineTransformsRadio;

    private JRadioButton useBaselineExcludesRadio;

    private JRadioButton failOnViolationsRadio;

    private JRadioButton verboseRadio;

    private JTextField outputFileField;

    private JTextField jsonOutputFileField;
    
    private JTextField identifierOnViolationField;
    
    private JTextField linkUrlField;

    /**
     * Held here rather than in the base field; the base applySettings and toElement still reach it
     * through setEnabled and isEnabled.
     */
    private Boolean enabled = true;

    /**
     * Set by initialize and by typing in the JSON output field.
     */
    private File jsonFile;

    private FileChooserField sourcePathChooser;

    private FileChooser fileChooser;

    public CheckArchitectureOperation() {

        checkUnassociatedRadio = new LabeledRadioButton("Check Unassociated",
                " If onlyNew is set to true then it will check baseline before reporting node as unassociated otherwise it will report all unassociated items in Architecture diagram or any new Item which is not associated to Architecture diagram."
                , false);
        
        onlyNewRadio = new LabeledRadioButton("Only New",
                "If set to true, then an exception is only raised if new violations are found when compared "
                        + "to the latest snapshot. If false, then an exception will be raised if ANY violations are found."
                , false);

        useBaselineExcludesRadio = new LabeledRadioButton("useBaselineExcludes"
                , "If useBaselineExcludes set to true, then the local-project will have its excludes overridden by the baseline"
                , false);

        useBaselineTransformsRadio = new LabeledRadioButton("useBaselineTransforms"
                , "If useBaselineTransforms set to true, then the local-project will have its transforms overridden by the baseline (where baseline could just be latest by default)."
                , false);

        failOnViolationsRadio = new LabeledRadioButton(
                "fail-on-violations",
                "If fail-on-violation is set to true then a runtime exception will be thrown if a violation is found."
                , false);

        outputFileField = WizardPage.createTextField(64, null);
        // These strings equal OUTPUT_PROPERTY and PATH_PROPERTY, so the base applySettings moves a
        // loaded output file into the current output directory.
        outputFileField.putClientProperty("isAOutput",true);
        outputFileField.putClientProperty("isAPath",true);
        // toElement reads the field text, so outputFile only tracks typing and is not what gets
        // written.
        outputFileField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                outputFile = new File(outputFileField.getText());
            }
        });
        jsonOutputFileField = WizardPage.createTextField(64, null);
        jsonOutputFileField.putClientProperty("isAOutput",true);
        jsonOutputFileField.putClientProperty("isAPath",true);
        jsonOutputFileField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                jsonFile = new File(jsonOutputFileField.getText());
            }
        });

        WizardPage.addRow(panel, new Object[] { onlyNewRadio }, 4);
        
        WizardPage.addRow(panel, new Object[] { checkUnassociatedRadio }, 4);
        
        WizardPage.addRow(panel, new Object[] { useBaselineExcludesRadio }, 4);

        WizardPage.addRow(panel, new Object[] { useBaselineTransformsRadio }, 4);

        WizardPage.addRow(panel, new Object[] { failOnViolationsRadio }, 4);

        verboseRadio = new LabeledRadioButton("verbose",
                "If set to true then the detected offenders will be output to the console.", false);

        WizardPage.addRow(panel, new Object[] { verboseRadio }, 16);

        WizardPage.addRow(panel, new Object[] { "Output file:", outputFileField }, 5);
        
        WizardPage.addRow(panel, new Object[] { "Json Output file:", jsonOutputFileField }, 5);

        // The registry's default chooser is switched to single folder selection before it backs
        // the source path field.
        fileChooser = FileChooserRegistry.getInstance().getDefaultChooser();
        fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        sourcePathChooser = new FileChooserField(fileChooser);
        fileChooser.setMultiSelection(false);
        
        WizardPage.addRow(panel, new Object[] { "source-pathname", sourcePathChooser }, 5);
        // As a FileChooserField it is restored through the chooser branch of applySettings, which
        // never relocates outputs, so the path flag has no effect there.
        sourcePathChooser.putClientProperty("isAPath",true);
        
        linkUrlField = WizardPage.createTextField(64, null); 
        WizardPage.addRow(panel, new Object[] { "link-URL:", linkUrlField }, 5);
        
        identifierOnViolationField = WizardPage.createTextField(64, null); 
        WizardPage.addRow(panel, new Object[] { "identifier-on-violation:", identifierOnViolationField }, 5);
        
        registerControls();
    }

    /**
     * Keys must match the argument names toElement writes, since applySettings matches saved
     * parameters against them; baseline and output-dir are written but have no control, so on load
     * they are logged and skipped.
     */
    private void registerControls() {
        controls.put("onlyNew", onlyNewRadio);
        controls.put("useBaselineTransforms", useBaselineTransformsRadio);
        controls.put("useBaselineExcludes", useBaselineExcludesRadio);
        controls.put("check-unassociated",checkUnassociatedRadio);

        controls.put("json-output-file", jsonOutputFileField);
        controls.put("output-file", outputFileField);

        controls.put("source-pathname", sourcePathChooser);

        controls.put("fail-on-violations", failOnViolationsRadio);
        controls.put("verbose", verboseRadio);

        controls.put("link-URL", linkUrlField);
        controls.put("identifier-on-violation", identifierOnViolationField);        
    }

    /**
     * Runs on each attach of the operation step, after the base sets outputDirectory: with output
     * directory /work/out the fields become /work/out/check-architecture.csv and
     * /work/out/check-architecture.json. With no output directory the bare names resolve against
     * the working directory.
     */
    @Override
    public void initialize(BuildConfig config) {
        super.initialize(config);

        outputFile = new File(outputDirectory, "check-architecture.csv");
        jsonFile = new File(outputDirectory, "check-architecture.json");
        outputFileField.setText(outputFile.getAbsolutePath());
        jsonOutputFileField.setText(jsonFile.getAbsolutePath());
        sourcePathChooser.getChooser().setCurrentDirectory(outputDirectory);
    }

    @Override
    public Box getPanel() {
        return panel;
    }

    public String getType() {
        return "check-architecture";
    }

    public String getTitle() {
        return "Check Architecture";
    }

    @Override
    public String getDescription() {
        return "This operation will compare the most recent codebase against the published architecture rules"
                + " and produce a report. ";
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A disabled operation never blocks the wizard; an enabled one needs a source folder.
     */
    @Override
    public boolean isValid() {
        if(!isEnabled()) {
            return true;
        }
        if(sourcePathChooser.getFile() == null) {
            return false;
        }
        return true;
    }

    @Override
    public String getValidationMessage() {
        // A missing source folder is the only way isValid fails, so this message covers every
        // failing case.
        if(!isValid() && sourcePathChooser.getFile() == null) {
            return "Source path is missing in " + getTitle() + " settings";
        }
        return null;
    }

    @Override
    public Element toElement(BuildConfig config) {
        // Radio states are written as the strings true or false.
        settings.put("onlyNew", Boolean.toString(onlyNewRadio.isSelected()));
        settings.put("useBaselineTransforms", Boolean.toString(useBaselineTransformsRadio
                .isSelected()));
        settings.put("useBaselineExcludes", Boolean.toString(useBaselineExcludesRadio
                .isSelected()));
        settings.put("check-unassociated", Boolean.toString(checkUnassociatedRadio
                .isSelected()));
        // version holds the configuration's operation name, set in the base initialize.
        settings.put("baseline", version);
        // Path settings are stored relative to the directory that holds the config file when paths
        // are made relative.
        settings.put("json-output-file", config.toWrittenPath(jsonOutputFileField.getText()));
        settings.put("output-file", config.toWrittenPath(outputFileField.getText()));
        // A missing output directory or source folder is passed to toWrittenPath as an empty
        // string.
        settings.put("output-dir", config.toWrittenPath(outputDirectory!=null?outputDirectory.getAbsolutePath():""));
        settings.put("source-pathname", config.toWrittenPath(sourcePathChooser.getFile()!=null?sourcePathChooser.getFile().getAbsolutePath():""));
        settings.put("fail-on-violations", Boolean.toString(failOnViolationsRadio.isSelected()));
        settings.put("verbose", Boolean.toString(verboseRadio.isSelected()));
        // The link and identifier are free text and bypass path conversion.
        settings.put("link-URL", linkUrlField.getText());
        settings.put("identifier-on-violation", identifierOnViolationField.getText());
        
        // settings are refreshed even when disabled; the base then returns null.
        return super.toElement(config);
    }

}
