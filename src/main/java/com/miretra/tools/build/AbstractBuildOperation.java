/*
 * Base for the build operations in the wizard: it builds each operation's panel header and an
 * <operation> XML element, restores control values from a loaded configuration, and writes
 * settings back as <argument> children. Subclasses add rows to panel, register controls by
 * parameter name in controls, and fill settings before calling toElement here. initialize is meant
 * to run before applySettings so saved values overwrite its defaults, and toElement returns null
 * for a disabled operation.
 */
package com.miretra.tools.build;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdom.Element;

import com.miretra.assemblies.seaview.headless.HeadlessOperation;
import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.widgets.chooser.FileChooserField;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.wizard.WizardPage;

public abstract class AbstractBuildOperation implements BuildOperation {

    public static final String OUTPUT_PROPERTY = "isAOutput";

    public static final String PATH_PROPERTY = "isAPath";

    public AbstractBuildOperation() {
        // getType, getTitle and getDescription are called before any subclass constructor body
        // runs, so overrides must not depend on subclass fields; a null type leaves the element
        // without a type attribute.
        operationElement = new Element("operation");
        if(getType() != null) {
            operationElement.setAttribute("type", getType());
        }

        panel = Box.createVerticalBox();
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        WizardPage.addRow(panel, new Object[] { "<html><b>" + getTitle() }, 4);
        WizardPage.addRow(panel, new Object[] { "<html><font size='3'>" + getDescription() },
                8);

        outputDirChooser = new FileChooserField(FileChooserRegistry.getInstance()
                .getDefaultChooser());

        outputDirChooser.setMaximumSize(new Dimension(512, 32));

    }

    protected Box panel;

    protected Boolean enabled = true;

    protected File outputDirectory;

    protected File outputFile;

    protected String version = "1.0.0";

    protected File jsonOutputFile = null;

    protected FileChooserField outputDirChooser;

    protected final Element operationElement;

    /**
     * Argument name to string value, read by toElement; entries with a null key or value are
     * skipped.
     */
    protected final Map settings = new HashMap();

    /**
     * Parameter name from a saved configuration to the component that shows it, looked up by
     * applySettings.
     */
    protected final Map controls = new HashMap();

    @Override
    public Box getPanel() {
        return panel;
    }

    @Override
    public void initialize(BuildConfig config) {
        outputDirectory = config.getOutputDir();
        outputDirChooser.getChooser().setCurrentDirectory(outputDirectory);
        // version takes the configuration's operation name, replacing the 1.0.0 default.
        version = config.getOperationName();
    }

    @Override
    public void applySettings(BuildConfig buildConfig) {
        // The saved operation is found by getType(). An operation that an opened file leaves out
        // was off when it was written; with no parameters, the controls keep their values.
        HeadlessOperation operation = (HeadlessOperation) buildConfig.getOperationMap().get(
                getType());
        if(operation == null || operation.getParameters() == null) {
            // With an empty operation map the flag is left as it is; a map holding other
            // operations but not this one turns this one off.
            if(operation == null && !buildConfig.getOperationMap().isEmpty()) {
                setEnabled(false);
            }
            return;
        }
        for(Object key:operation.getParameters().keySet()) {
            HeadlessParameter parameter = (HeadlessParameter) operation.getParameters().get(key);
            
            // const(THIS_FILE) becomes the folder holding the config file: with /work/build.xml,
            // const(THIS_FILE)/out/a.csv becomes /work/out/a.csv, so the config file must already
            // be set.
            String value = parameter.value.replace("const(THIS_FILE)",buildConfig.getConfigFile().getParent());
            JComponent control = (JComponent) controls.get(parameter.name);
            if(control instanceof JRadioButton) {
                ((JRadioButton) control).setSelected(parameter.isSelected());
            }
            else if(control instanceof JTextField) {
                ((JTextField) control).setText(value);
                // The null check keeps the Boolean from being unboxed as null on fields without
                // the property.
                if(control.getClientProperty(OUTPUT_PROPERTY) != null
                        && ((Boolean) control.getClientProperty(OUTPUT_PROPERTY))) {
                    // An output file whose folder differs from the current output directory keeps
                    // its name but moves there: /old/x.csv with output directory /new becomes
                    // /new/x.csv.
                    if(buildConfig.getOutputDir()!=null&&!buildConfig.getOutputDir().getAbsolutePath().equals(
                            (new File(value)).getParent()))
                        ((JTextField) control).setText(new File(buildConfig.getOutputDir(),
                                (new File(value)).getName()).getAbsolutePath());
                }
            }
            else if(control instanceof FileChooserField) {
                File file = (new File(value));
                ((FileChooserField) control).getChooser().setSelectedFile(file);
                if(file.isDirectory()) {
                    ((FileChooserField) control).getChooser().setCurrentDirectory(file);                    
                }
                ((FileChooserField) control).refresh();
            }
            else if(control != null) {
                // A registered component of another type, or a parameter with no registered
                // control, is only logged to standard output and skipped.
                System.out.println("Control not supported " + control.getClass());
            }
            else {
                System.out.println("Control not matching for this argument." + parameter.name);
            }
        }
        
    }

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        return null;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public void addArgument(Element operationElement, String name, String value) {
        Element element = new Element("argument");
        element.setAttribute("name", name);
        element.setAttribute("value", value);
        operationElement.addContent(element);
    }

    @Override
    public Element toElement(BuildConfig config) {
        // A disabled operation contributes no element and its previous arguments are not cleared.
        if(!isEnabled()) {
            return null;
        }
        // Clearing earlier arguments lets toElement run repeatedly without duplicating them.
        operationElement.removeContent();

        // HashMap iteration has no fixed order, so argument order in the element can differ
        // between runs.
        for(String key:(Set<String>) settings.keySet()) {
            if(key != null && settings.get(key) != null)
                addArgument(operationElement, key, (String) settings.get(key));
        }

        return operationElement;
    }

}
