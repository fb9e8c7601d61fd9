/*
 * Menu action that opens a saved build configuration and starts the build wizard on it. The chosen
 * file is loaded into one reused BuildConfig; a load failure is shown in an error dialog and ends
 * the action. The repository and project parameters, when present, seed the recent repositories
 * and the last-project preference, then the wizard steps are built and shown with that
 * BuildConfig.
 */
package com.miretra.tools.build;

import com.miretra.assemblies.seaview.headless.HeadlessArguments;
import com.miretra.assemblies.seaview.headless.HeadlessParameter;
import com.miretra.seaview.RepositoryLocation;
import com.miretra.seaview.repository.RecentRepositories;
import com.miretra.seaview.repository.RepositoryContext;
import com.miretra.util.Resources;
import com.miretra.util.options.Options;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.wizard.StepSequence;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class OpenConfigurationAction implements Action {
    private JFileChooser fileChooser = new JFileChooser();

    private JDialog dialog;

    /**
     * One BuildConfig is reused for every open; each open loads its file into it afresh.
     */
    private BuildConfig configuration = new BuildConfig();

    private final JLabel statusLabel;

    public OpenConfigurationAction(JDialog dialog, JLabel statusLabel) {
        this.dialog = dialog;
        this.statusLabel = statusLabel;
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setAcceptAllFileFilterUsed(true);
        // Lists .xml files and folders so the user can still browse into folders; the all-files
        // filter stays available.
        fileChooser.addChoosableFileFilter(new FileFilter() {

            public String getDescription() {
                return "XML configuration files";
            }

            public boolean accept(File f) {
                return (f != null && (f.getName().endsWith(".xml") || f.isDirectory()));
            }
        });

    }

    public void actionPerformed(ActionEvent e) {
        if(fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {

            // Built anew on each open and handed to the repository step's context.
            Options preferences = new Options();
            Options recentProjects = preferences.getSection("recents");
            RecentRepositories recentRepos = new RecentRepositories(1);
            // A file that cannot be read is reported to the user and the wizard is not opened.
            try {
                // An exception from any of these three calls aborts the open.
                configuration.setConfigFile(fileChooser.getSelectedFile());
                configuration.loadConfig(fileChooser.getSelectedFile());
                new HeadlessArguments(null, configuration.getConfigFile());
            }
            catch(Exception e2) {
                JOptionPane.showMessageDialog(dialog, "Could not open configuration "
                        + fileChooser.getSelectedFile() + ": " + e2, "Open",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Without a repository or project the wizard still opens. The recent repositories
            // and last project are then left unset from this file.
            try {
                // A missing repository or project parameter throws here and is silently ignored;
                // the push comes before the project is read, so a file with a repository but no
                // project still fills the recent list.
                String repository = ((HeadlessParameter) configuration.getParameterMap().get(
                        "repository")).value;
                // With the config file at /work/build.xml, const(THIS_FILE)/repo becomes
                // /work/repo.
                if(repository!=null && repository.indexOf("const(THIS_FILE)")>-1) {
                    repository = repository.replace("const(THIS_FILE)",
                            configuration.getConfigFile().getParent());
                }
                recentRepos.push(new RepositoryLocation(repository.startsWith("http://") ? new URL(
                        repository)
                        : new File(repository).toURI().toURL()));
                recentProjects.put("last-project",
                        ((HeadlessParameter) configuration.getParameterMap()
                                .get("project")).value);
            }
            catch(Exception e2) {
            }

            // The wizard gets its steps from this list, with the shared configuration passed to
            // show.
            List panels = new ArrayList();
            IconCache iconCache = new IconCache(Resources.getResourcePath("/images/"));
            RepositoryContext repositoryContext = new RepositoryContext(
                    new BuildHandlerFactory(), iconCache);
            repositoryContext.setOptions(preferences);
            repositoryContext.setRecentRepositories(recentRepos);
            panels.add(new RepositoryPanel(repositoryContext));
            panels.add(new OutputLocationStep());
            panels.add(new GeneralSettingsPanel());
            panels.add(new ConfigFilePanel());
            panels.add(new OperationSelectionStep());
            StepSequence sequence = new WizardDialog(null, panels, statusLabel);
            sequence.resizeBy(200, 4);
            sequence.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            sequence.show(configuration);

        }

    }

    /**
     * Only the NAME key, matched without case, yields a value; putValue, setEnabled and the
     * listener methods ignore their input and the action always reports itself enabled.
     */
    public Object getValue(String key) {
        if(key.equalsIgnoreCase(Action.NAME)) {
            return "Open";
        }
        return null;
    }

    public void putValue(String key, Object value) {

    }

    public void setEnabled(boolean b) {

    }

    public boolean isEnabled() {
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {

    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {

    }

}
