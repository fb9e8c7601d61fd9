/*
 * Wizard page for choosing the project's flavor from the installed flavors that have a runner.
 * Selecting a flavor updates statusMessage, which getError returns, and redraws an HTML label with
 * the flavor's name, version, description and parameter names. loadData puts the page into its
 * starting state from the project settings and, for a new project, from the choices stored in the
 * dialog result. validate writes the choice back into the project and the result, but only when
 * statusMessage is null.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Flavor;
import com.miretra.flavor.FlavorInfo;
import com.miretra.flavor.FlavorList;
import com.miretra.flavor.Runner;
import com.miretra.brands.Branding;
import com.miretra.util.options.Options;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ProjectTypePanel extends WizardPage {
    final private AnyLanguagePack languagePack;
    final private JComboBox flavorCombo;
    final private JLabel infoLabel;
    final private boolean isNewProject;

    private Flavor selectedFlavor;
    private FlavorInfo savedFlavorInfo;
    /**
     * Stays non-null until onFlavorChanged first runs, so getError reports a problem for a page
     * that was never loaded.
     */
    private String statusMessage = "Not initialized!";

    public ProjectTypePanel(AnyLanguagePack languagePack, boolean isNewProject) {
        // set the pack and dialog
        this.languagePack = languagePack;
        this.isNewProject = isNewProject;

        FileChooser chooser = FileChooserRegistry.getInstance().createChooser();
        chooser.setFilterIndex(0);
        chooser.setAllowCreate(false);
        chooser.addFilter("xml", Branding.getBrand().getAppName() + " data files (*.xml)");

        // create the controls
        flavorCombo = createFlavorCombo(languagePack.getFlavors());
        Box box = Box.createVerticalBox();
        JLabel l4 = new JLabel("Project type: ");
        addRow(box, new Object[] { l4, flavorCombo }, 10);

        // info panel
        infoLabel = new JLabel("Flavor info goes here");

        // build layout
        setLayout(new BorderLayout());
        add(box, BorderLayout.NORTH);
        add(infoLabel, BorderLayout.SOUTH);
    }

    private JComboBox createFlavorCombo(final FlavorList flavors) {
        // create combo of installed flavors
        JComboBox flavorCombo = new JComboBox();

        for (int i = 0; i < flavors.getFlavorCount(); i++) {
            // only add dynamic flavors
            Flavor flav = flavors.getFlavor(i);

            // Flavors without a runner are left out of the combo. If none qualify, the combo is
            // empty and no flavor can be selected.
            if (flav.getRunner() != null) {
                flavorCombo.addItem(flav);
            }
        }

        flavorCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFlavorChanged();
            }
        });

        return flavorCombo;
    }

    @Override
    public String getTitle() {
        return "Project type";
    }

    @Override
    public String getDescription() {
        return "";
    }

    private void onFlavorChanged() {
        // A null selection, such as an empty combo, sets an error message instead, so getError and
        // validate block the page.
        selectedFlavor = getSelectedFlavor();

        if (selectedFlavor != null) {
            statusMessage = null;
        } else {
            statusMessage = "Sorry, none of your flavors support dynamic loading";
        }

        refreshInfo();
    }

    private void refreshInfo() {
        infoLabel.setText(buildInfoText());
        refresh();
        // Tells the wizard to check the page again, since statusMessage may have just changed.
        fireValidityChanged();
    }

    private String buildInfoText() {
        if (selectedFlavor != null) {
            StringBuffer text = new StringBuffer("<html>");
            text.append("<b>Flavor: ").append(selectedFlavor.getName()).append("</b><br>");
            text.append("<b>Version: ").append(selectedFlavor.getVersion()).append("</b><br>");

            String dscr = selectedFlavor.getDescription();

            if (dscr != null) {
                // hack: we assume the description is wrapped in an html (ie: "<html></html>")
                // and this removes the closing "</html>" so we can control it
                text.append(dscr.substring(0, dscr.length() - 7));
            } else {
                text.append("Sorry. No description available for this flavor.");
            }

            // append parameter usage
            if (!usesRunner()) {
                Runner r = selectedFlavor.getRunner();

                if (r != null) {
                    text.append("<br>Parameters: ");

                    if (r.getCount() > 0) {
                        final int MAXSHOW = 3;

                        // At most three names are shown. With five parameters, names 0 to 2 are
                        // added, then at i == 2 the test 3 < 5 holds, so ", ..." is added and the
                        // loop stops. With exactly three parameters, that test fails and the loop
                        // ends once all three names are shown.
                        for (int i = 0; (i < r.getCount()) && (i <= MAXSHOW); i++) {
                            if (i > 0) {
                                text.append(", ");
                            }

                            text.append("<i>").append(r.getParam(i).getParamName()).append("</i>");

                            if ((i == (MAXSHOW - 1)) && (MAXSHOW < r.getCount())) {
                                text.append(", ...");

                                break;
                            }
                        }
                    } else {
                        text.append("none");
                    }
                }
            }

            return text.toString();
        } else if (savedFlavorInfo != null) {
            StringBuffer text = new StringBuffer("<html>");
            text.append("<b>Flavor: ").append(savedFlavorInfo.name).append("</b><br>");

            text
                    .append("<b>Version: ").append((savedFlavorInfo.version != null) ? savedFlavorInfo.version.toString()
                            : "unknown").append("</b><br>");

            text
                    .append("<b>Site: ").append((savedFlavorInfo.site != null) ? savedFlavorInfo.site : "unknown")
                    .append("</b><br>");

            return text.toString();
        } else if (statusMessage != null) {
            return "<html><font color=red>" + statusMessage;
        } else {
            // Returning null leaves the label with no text.
            System.err.println("Bad state in ProjectTypePanel. Probably not critical...");

            return null;
        }
    }

    public boolean usesRunner() {
        // This is a fixed value, so the method always returns false.
        boolean skip = true;

        return !skip;
    }

    public Flavor getSelectedFlavor() {
        return (Flavor) flavorCombo.getSelectedItem();
    }

    @Override
    public void loadData(Object data) {
        AnyProject settings = (AnyProject) data;
        Options result = getResult();
        // last data file, from the settings or the dialog result
        String dataFile = settings.getSetting("datafile");

        // For a new project, the last data file comes from the dialog result only when the
        // settings have none.
        if ((dataFile == null) && isNewProject && (result != null))
        {
            dataFile = result.get("last-file");
        }
        boolean useRunner = settings.getBooleanSetting("use-runner");

        if (isNewProject && (result != null)) {
            // retrieve the last flavor user choice and set the panel to use the flavor
            useRunner = result.getBoolean("last-use-runner", false);
            // For a new project, the remembered use-runner flag and the last flavor, looked up by
            // name, override the stored values. A name that is no longer installed is skipped.
            Flavor f = languagePack.getFlavors().findFlavorByName(result.get("last-use-flavor"));

            if (f != null) {
                flavorCombo.setSelectedItem(f);
            }
        }

        // Runs once directly, so statusMessage and the label are right even when the selection
        // above did not change.
        onFlavorChanged();

        if (useRunner && (settings.getFlavor() != null)) {
            // The project's own flavor is restored last, so it overrides the remembered one when
            // use-runner is set.
            flavorCombo.setSelectedItem(settings.getFlavor());
        }
    }

    @Override
    public String getError() {
        return statusMessage;
    }

    @Override
    public boolean validate(Object data) {
        if (statusMessage == null) {
            AnyProject settings = (AnyProject) data;
            Options result = getResult();
            // Because usesRunner returns false, this stores true. ProjectDialog.show reads that
            // flag next time to skip past this page.
            settings.setBooleanSetting("use-runner", !usesRunner());

            if (isNewProject && (result != null)) {
                // remember the choice in the dialog result for the next new project
                result.putBoolean("last-use-runner", !usesRunner());

                if (getSelectedFlavor() != null) {
                    // Only the name is stored; loadData finds the flavor by this name again.
                    result.put("last-use-flavor", getSelectedFlavor().getName());
                }
            }

            if (selectedFlavor != null) {
                settings.setAssociate(selectedFlavor);
            }

            return true;
        } else {
            // Reached only while statusMessage is set. The page then returns false and the wizard
            // stays on it.
            ErrorDialog dlg = new ErrorDialog(dialog.getTitle(), dialog);
            dlg
                    .showMessage("Whoops. Internal state error. \nTry changing a setting and see if that helps...");

            return false;
        }
    }
}
