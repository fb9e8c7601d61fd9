/*
 * Wizard page that asks for the local folder where flavors are kept and hands it to the language
 * pack. The chooser field only accepts directories and starts on a fixed folder under the user's
 * home; loadData can replace that with a File passed in. getError checks the choice, and validate
 * runs that check, creates the folder if needed and then calls setFlavorsDir. An error at either
 * step shows a dialog and keeps the wizard on this page.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.brands.Branding;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.chooser.FileChooserField;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.wizard.WizardPage;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FlavorHomePanel extends WizardPage {
    final FileChooserField dirChooser;
    final AnyLanguagePack languagePack;

    private final String noteText =
        "<html><b>Note:</b><br>" +
        "This step is a one-off configuration. If you ever need to change the value," +
        " you will need to edit the preferences file. See the Help for details.";

    public FlavorHomePanel(AnyLanguagePack languagePack) {
        // create the dir chooser
        FileChooser inner = FileChooserRegistry.getInstance().createChooser();
        // The chooser is limited to directories and may create new ones, so a folder that does not
        // exist yet can still be picked here.
        inner.setFilterIndex(1);
        inner.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        inner.setAllowCreate(true);
        dirChooser = new FileChooserField(inner);
        dirChooser.setDialogTitle("Please select the flavor home directory");

        // set the pack
        this.languagePack = languagePack;

        // create controls
        Box box = Box.createVerticalBox();
        addRow(box, new Object[] { "Flavors home directory:", null}, 3);
        addRow(box, new Object[] { dirChooser }, 20);

        // build layout
        setLayout(new BorderLayout());
        add(box, BorderLayout.NORTH);
        add(new JLabel(noteText), BorderLayout.SOUTH);

        // register event handlers
        dirChooser.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onDirChanged();
            }
        });

        // if we are going to default, set the choice manually
        try {
            // Any failure while building or setting this default is swallowed, so the field may
            // simply start empty.
            File flavorHome = new File(System.getProperty("user.home") + "/toolsuiteg/flavors");
            dirChooser.setPath(flavorHome.getAbsolutePath());
        } catch(Exception ex) {
        }
    }

    @Override
    public String getTitle() {
        return "Flavors home";
    }

    @Override
    public String getDescription() {
        return "At the heart of " + Branding.getBrand().getAppName() + " lies the notion of </b>flavors</b> or parser plugins, " +
            "mostly third-party developed, and available for download from our online flavors repository. <br><br>" +
            "Flavors are stored locally your machine, " +
            "so the first thing we need to know is where this should be.";
    }

    @Override
    public void loadData(Object data) {
        // Any other kind of data is ignored, which leaves the current path as it is.
        if(data instanceof File) {
            dirChooser.setPath(((File)data).getAbsolutePath());
        }
    }

    @Override
    public String getError() {
        File file = dirChooser.getFile();

        // do some quick checks
        if((file != null) && ((file.exists() == false) || file.isDirectory())) {
            return null;
        }

        return "Please select a valid directory";
    }

    @Override
    public boolean validate(Object data) {
        String err = getError();

        if(err == null) {
            File file = dirChooser.getFile();

            // The result of mkdirs is ignored; the exists check below decides whether creation
            // worked.
            if(file.exists() == false) {
                // make the dirs
                file.mkdirs();
            }

            // warn if failed
            if(file.exists() == false) {
                showError("Unable to select directory (might be a permissions problem or directory does not exist)");

                return false;
            }

            // set the flavors home directory
            try {
                // The pack is changed only after the directory is known to exist. Its exception
                // message, or the exception itself when there is no message, goes to the user.
                languagePack.setFlavorsDir(file);
            } catch(Exception ex) {
                showError(ex.getMessage() != null ? ex.getMessage() : ex.toString());

                return false;
            }

            return true;
        } else {
            showError(err);

            return false;
        }
    }

    private void showError(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void onDirChanged() {
        // Every path change in the chooser leads here, so the page refreshes for each new choice.
        refresh();
    }
}
