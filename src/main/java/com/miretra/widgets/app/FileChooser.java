package com.miretra.widgets.app;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser that keeps its settings (selection mode, filters, last directory) between uses,
 * so the user comes back to where they last were. It wraps one {@link JFileChooser}.
 */
public class FileChooser {

    private JFileChooser chooser;

    private boolean saveMode = false;

    private boolean allowCreate = true;

    public FileChooser() {
        this(new JFileChooser());
    }

    public FileChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    public JFileChooser getChooser() {
        return chooser;
    }

    /**
     * Uses another Swing chooser from now on, for example one shown inside a panel.
     */
    public void setChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * @param mode JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
     */
    public void setSelectionMode(int mode) {
        chooser.setFileSelectionMode(mode);
    }

    public void setMultiSelection(boolean multi) {
        chooser.setMultiSelectionEnabled(multi);
    }

    /**
     * In save mode {@link #chooseFile} shows a save dialog.
     */
    public void setSaveMode(boolean save) {
        this.saveMode = save;
    }

    /**
     * Whether a file or directory that does not exist yet may be chosen.
     */
    public void setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    public void setFileHidingEnabled(boolean hide) {
        chooser.setFileHidingEnabled(hide);
    }

    /**
     * Whether "All files" is offered besides the added filters.
     */
    public void setShowAllFilesFilter(boolean show) {
        chooser.setAcceptAllFileFilterUsed(show);
    }

    /**
     * Removes the added filters.
     */
    public void clearFilters() {
        chooser.resetChoosableFileFilters();
    }

    public void addFilter(FileFilter filter) {
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
    }

    /**
     * Adds a filter for an extension such as ".xml" or "xml" (directories always pass).
     */
    public void addFilter(String extension, final String description) {
        final String suffix = (extension.startsWith(".") ? extension : "." + extension).toLowerCase();
        addFilter(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(suffix);
            }

            public String getDescription() {
                return description;
            }
        });
    }

    /**
     * Selects the filter at the index among the filters offered.
     */
    public void setFilterIndex(int index) {
        FileFilter[] filters = chooser.getChoosableFileFilters();
        if (index >= 0 && index < filters.length) chooser.setFileFilter(filters[index]);
    }

    public FileFilter getSelectedFilter() {
        return chooser.getFileFilter();
    }

    public void setSelectedFile(File file) {
        if (file != null && file.isDirectory() && chooser.getFileSelectionMode() == JFileChooser.FILES_ONLY) {
            chooser.setCurrentDirectory(file);
        } else {
            chooser.setSelectedFile(file);
        }
    }

    /**
     * The directory the next dialog opens in.
     */
    public void setCurrentDirectory(File dir) {
        chooser.setCurrentDirectory(dir);
    }

    public File getSelectedFile() {
        return chooser.getSelectedFile();
    }

    /**
     * Shows an open (or, in save mode, a save) dialog.
     *
     * @return the chosen file, or null if the user cancelled or chose a missing file where
     *         creating is not allowed.
     */
    public File chooseFile(Component parent, String title) {
        return saveMode ? showSaveDialog(parent, title) : show(parent, title, false);
    }

    /**
     * Shows an open dialog that accepts several files.
     *
     * @return the chosen files, or null if the user cancelled.
     */
    public File[] chooseFiles(Component parent, String title) {
        boolean multi = chooser.isMultiSelectionEnabled();
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle(title);
        try {
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
            File[] files = chooser.getSelectedFiles();
            if (files.length == 0 && chooser.getSelectedFile() != null) files = new File[] {chooser.getSelectedFile()};
            return files;
        } finally {
            chooser.setMultiSelectionEnabled(multi);
        }
    }

    public File showSaveDialog(Component parent, String title) {
        return show(parent, title, true);
    }

    private File show(Component parent, String title, boolean save) {
        chooser.setDialogTitle(title);
        int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        if (answer != JFileChooser.APPROVE_OPTION) return null;
        File file = chooser.getSelectedFile();
        if (file != null && !save && !allowCreate && !file.exists()) return null;
        return file;
    }
}
