package com.miretra.widgets.filelist;

import com.miretra.util.paths.FileEntry;
import com.miretra.util.paths.PathEntry;
import com.miretra.util.paths.PathList;
import com.miretra.util.thread.TaskListener;
import com.miretra.util.thread.Task;
import com.miretra.widgets.WindowUtils;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;
import com.miretra.widgets.layout.ButtonBars;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * List-based panel for managing a set of files and/or directories.
 */

public class ClasspathPanel extends JPanel implements TaskListener {

    // the list and its model

    private final JList list;

    /**
     * Field initializers run before the constructor body, so the model exists when the JList is
     * built from it.
     */
    private final FileListModel model = new FileListModel();

    // the file chooser used for selecting files to be added

    private final FileChooser addChooser;

    private final FileChooser modifyChooser;

    /**
     * Creates a panel with or without additional search options for jar files and workspace
     * directories.
     */

    public ClasspathPanel(boolean withExtendedSearchOptions) {

        this(withExtendedSearchOptions, null);

    }

    /**
     * Creates a panel with or without additional search options for jar files and workspace
     * directories and with a specific chooser key.
     */

    public ClasspathPanel(boolean withExtendedSearchOptions, final String chooserKey) {

        super(new BorderLayout());
        list = new JList(model);
        addChooser = FileChooserRegistry.getInstance().getChooser(chooserKey);
        addChooser.setSelectionMode(1);
        addChooser.setFileHidingEnabled(true);
        addChooser.addFilter(new DirectoryFilter());

        if (withExtendedSearchOptions) {
            addChooser.addFilter(new JarDirFilter());
            addChooser.addFilter(new WorkspaceFilter());
        }
        // Edits use the default chooser with a single selection and only the directory filter,
        // whatever options were used for adding.
        modifyChooser = FileChooserRegistry.getInstance().getDefaultChooser();
        modifyChooser.setSelectionMode(1);
        modifyChooser.setMultiSelection(false);
        modifyChooser.setFileHidingEnabled(true);
        modifyChooser.addFilter(new DirectoryFilter());

        add(new JScrollPane(list), BorderLayout.CENTER);
        add(createButtonBar(), BorderLayout.EAST);
        if (withExtendedSearchOptions) {
            JLabel tip = new JLabel("<html><b>Tip: </b><br>The file type dropdown in the <b>Add...</b> dialog " +
                    "contains the specialist options <b>Directory for jar search</b> (to search for multiple jar files distributed across different subdirectories) and " +
                    "<b>Workspace directory</b> (to search for multiple nested 'bin' or 'classes' or 'build' directories).");
            tip.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            add(tip, BorderLayout.SOUTH);
        }

        // listen for double-clicks, to edit individual entries

        list.addMouseListener(new DoubleClickListener());

    }

    /**
     * Creates a button bar containing the list actions.
     */

    private Box createButtonBar() {

        return ButtonBars.createVertical(new JButton[]{
                new JButton(new AddAction()),
                new JButton(new EditAction()),
                new JButton(new RemoveAction()),
                new JButton(new MoveUpAction()),
                new JButton(new MoveDownAction()),
                null});

    }

    /**
     * Returns the list of entries represented.
     */

    public PathList getItems() {

        // The live list is returned; changing it directly bypasses fireChanged, so the view is not
        // notified.
        return model.items;

    }

    /**
     * Sets the items to be represented.
     */

    public void setItems(PathList itemList) {

        model.items.copyFrom(itemList);
        model.fireChanged();

    }

    /**
     * Returns the file chooser used for adding files.
     */

    public FileChooser getAddChooser() {

        return addChooser;

    }

    /**
     * Delegates to the corresponding model method.
     */

    public void addListDataListener(ListDataListener l) {

        model.addListDataListener(l);

    }

    /**
     * Delegates to the corresponding model method.
     */

    public void removeListDataListener(ListDataListener l) {

        model.removeListDataListener(l);

    }

    /**
     * Performs an in-place edit of the entry at the specified index.
     */

    private void editEntry(int index) {

        try {

            // Any failure, such as a stale index, is silently ignored. Entries that are not
            // FileEntry instances cannot be edited.
            PathEntry d = (PathEntry) model.items.getList().get(index);

            if (d instanceof FileEntry) {

                modifyChooser.setSelectedFile(((FileEntry) d).getFile());
                File f = modifyChooser.chooseFile(WindowUtils.getOwner(list), "Modify");

                if (f != null) {

                    // If f is already in the list, nothing changes. The add chooser then starts
                    // from the edited location.
                    if (!model.items.contains((Object) f)) model.items.getList().remove(index);
                    model.insertFile(index, f);
                    addChooser.setSelectedFile(f);

                }

            }

        } catch (Exception ex) {
            // here: do nothing...
        }

    }

    /**
     * Handler threads that are started and monitored on demand when
     * adding files.
     */

    private class ScanThread extends Task {

        final File[] files;

        final List results = new ArrayList();

        ScanThread(File[] files) {

            super(ClasspathPanel.this);

            this.files = files;

        }

        public void perform() {

            for (int i = 0; i < files.length; i++) {

                File f = files[i];

                // If the chooser returns a missing file named like its parent, the parent is used,
                // e.g. /a/lib/lib becomes /a/lib.
                if (!f.exists() && f.getName().equals(f.getParentFile().getName())) {

                    f = f.getParentFile();

                }

                if (!f.exists()) continue;

                // The filter chosen in the dialog decides how each chosen file is expanded. Any
                // other filter adds the file itself.
                if (addChooser.getSelectedFilter() instanceof JarDirFilter) {

                    collectJars(f, 0);

                } else if (addChooser.getSelectedFilter() instanceof WorkspaceFilter) {

                    collectWorkspaceDirs(f, 0);

                } else {

                    results.add(f);

                }

            }

        }

        /**
         * Recurses into every subdirectory with no depth limit and collects files ending in ".jar"
         * in any letter case. The level is not used here.
         */
        private void collectJars(File dir, int level) {

            File[] files = dir.listFiles();
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {

                    collectJars(files[i], level + 1);

                } else if (files[i].getName().toLowerCase().endsWith(".jar")) {

                    results.add(files[i]);

                }

            }

        }

        /**
         * A matching directory is added and not descended into. Others are searched while the
         * level is below 3, so matches are found at most four levels down. For example,
         * root/a/b/c/bin is found, but root/a/b/c/d/bin is not.
         */
        private void collectWorkspaceDirs(File dir, int level) {

            File[] files = dir.listFiles();
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {

                    String name = files[i].getName().toLowerCase();
                    if ("bin".equals(name) || "classes".equals(name) || "build".equals(name)) {

                        results.add(files[i]);

                    } else if (level < 3) {

                        collectWorkspaceDirs(files[i], level + 1);

                    }

                }

            }

        }
        // end inner class

    }

    /**
     * Filters for directories only.
     */

    private class DirectoryFilter extends FileFilter {

        public boolean accept(File f) {

            if (!f.isDirectory()) return false;

            return true;

        }

        public String getDescription() {

            return "Directories containing relevant files";

        }
        // end inner class

    }

    /**
     * Filters for directories which may contain arbitrary numbers of jar files.
     */

    private class JarDirFilter extends FileFilter {

        public boolean accept(File f) {

            if (!f.isDirectory()) return false;

            return true;

        }

        public String getDescription() {

            return "Directory for jar search";

        }
        // end inner class

    }

    /**
     * Filters for workspace directories, which may contain nested 'bin' etc. directories.
     */

    private class WorkspaceFilter extends FileFilter {

        public boolean accept(File f) {

            if (!f.isDirectory()) return false;

            return true;

        }

        public String getDescription() {

            return "Workspace directory";

        }

    }

    /**
     * Dynamic list model for holding file entries.
     */

    private class FileListModel extends AbstractListModel {

        /**
         * The underlying list of files which are represented.
         */

        final PathList items = new PathList();

        public int getSize() {

            return items.getList().size();

        }

        public Object getElementAt(int index) {

            return items.getList().get(index);

        }

        /**
         * Moves the selected entry up or down.
         */

        void moveSelected(boolean up) {

            int index = list.getSelectedIndex();
            // This relies on the actions enabling the move only for one selected entry that has a
            // neighbour in that direction.
            int newIndex = up ? index - 1 : index + 1;
            Object o = getElementAt(index);
            items.getList().remove(index);
            items.getList().add(newIndex, o);
            fireChanged();
            list.setSelectedIndex(newIndex);

        }

        /**
         * Removes the selected entries.
         */

        void removeSelected() {

            Object[] o = list.getSelectedValues();

            for (int i = 0; i < o.length; i++) {

                // Entries are removed by equality, not position. Duplicates cannot occur because
                // insertFile and addFiles skip files already present.
                items.getList().remove(o[i]);

            }

            fireChanged();
            list.getSelectionModel().clearSelection();

        }

        /**
         * Inserts a new file at the given index. If the file already
         * exists in the list, no action is taken.
         */

        void insertFile(int index, File newFile) {

            if (items.contains((Object) newFile)) return;

            items.insert(index, newFile);
            fireChanged();

        }

        /**
         * Adds files in the given set to the list, excluding any which
         * are already present.
         */

        void addFiles(Collection c) {

            int i = 0;

            for (Iterator it = c.iterator(); it.hasNext(); ) {

                File f = (File) it.next();

                if (items.contains((Object) f)) continue;

                items.add(f);
                i++;

            }

            if (i > 0) {

                fireChanged();
                // New files are appended, so the last i rows are exactly the added ones. For
                // example, a size of 5 after adding 2 selects rows 3 to 4.
                list.getSelectionModel().setSelectionInterval(getSize() - i, getSize() - 1);

            }

        }

        /**
         * Notifies the view after changes to the underlying list.
         */

        void fireChanged() {

            // The whole list is reported as changed rather than tracking the affected indices.
            fireContentsChanged(this, 0, getSize());

        }

        // end inner class

    }

    /**
     * Base class for watched actions.
     */

    private abstract class SelectionAction extends AbstractAction
            implements ListSelectionListener {

        SelectionAction(String label) {

            super(label);
            // Each action registers itself here, so its enabled state follows the selection from
            // construction on.
            list.addListSelectionListener(this);

        }

        public final void actionPerformed(ActionEvent e) {

            perform();

        }

        public final void valueChanged(ListSelectionEvent e) {

            // Intermediate events during a drag are ignored; the state is updated once the
            // selection settles.
            if (!e.getValueIsAdjusting()) {

                updateEnabled(list.getSelectedIndices(), list.getModel().getSize());

            }

        }

        /**
         * Called when the list selection changes.
         */

        abstract void updateEnabled(int[] index, int listSize);

        /**
         * Handles the action.
         */

        abstract void perform();

        // end inner class

    }

    /**
     * Adds the chosen files, scanning them in a background thread.
     */

    private class AddAction extends SelectionAction {

        AddAction() {

            super("Add...");

        }

        /**
         * Add does not depend on the selection and stays enabled.
         */
        void updateEnabled(int[] index, int listSize) {



        }

        void perform() {

            File[] files = addChooser.chooseFiles(WindowUtils.getOwner(list), "Path");

            if (files != null) {

                // Scanning runs on a worker thread; results reach the model only through
                // threadCompleted.
                new ScanThread(files).start();

            }

        }

        // end inner class

    }

    /**
     * Removes the selected entries.
     */

    private class RemoveAction extends SelectionAction {

        RemoveAction() {

            super("Remove");
            setEnabled(false);

        }

        void updateEnabled(int[] index, int listSize) {

            setEnabled(index.length > 0);

        }

        void perform() {

            model.removeSelected();

        }

        // end inner class

    }

    /**
     * Edits the selected entry.
     */

    private class EditAction extends SelectionAction {

        EditAction() {

            super("Edit...");
            setEnabled(false);

        }

        void updateEnabled(int[] index, int listSize) {

            setEnabled(index.length == 1);

        }

        void perform() {

            editEntry(list.getSelectedIndex());

        }

        // end inner class

    }

    /**
     * Moves the selected entry up.
     */

    private class MoveUpAction extends SelectionAction {

        MoveUpAction() {

            super("Move up");
            setEnabled(false);

        }

        void updateEnabled(int[] index, int listSize) {

            // The first row cannot move up.
            setEnabled(index.length == 1 && index[0] > 0);

        }

        void perform() {

            model.moveSelected(true);

        }

        // end inner class

    }

    /**
     * Same as above but for moving down.
     */

    private class MoveDownAction extends SelectionAction {

        MoveDownAction() {

            super("Move down");
            setEnabled(false);

        }

        void updateEnabled(int[] index, int listSize) {

            // The last row cannot move down, e.g. with 4 entries, index 3 is disabled.
            setEnabled(index.length == 1 && index[0] < (listSize - 1));

        }

        void perform() {

            model.moveSelected(false);

        }

        // end inner class

    }

    /**
     * Listens for double-clicks and edits the entry at the corresponding index, if any.
     */

    private class DoubleClickListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) return;

            int index = list.locationToIndex(e.getPoint());
            // The index is -1 only when there is no entry to hit; JList maps other points to the
            // nearest row.
            if (index < 0) return;

            editEntry(index);

        }

        // end inner class

    }

    public void threadStarted(Task thread) {
    }

    public void threadMessage(Task thread, String message) {
    }

    public void threadCompleted(Task thread) {

        // Only ScanThreads are started with this panel as their listener, so the cast holds.
        ScanThread t = (ScanThread) thread;

        // Cancelled or failed scans add nothing; only a completed scan changes the list.
        model.addFiles(t.results);

    }

    public void threadCancelled(Task thread) {
    }

    public void threadFailed(Task thread, Throwable t) {
    }

}
