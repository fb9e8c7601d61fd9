package com.miretra.widgets.app;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

/**
 * Hands out the program's file choosers: one default chooser, one kept chooser per key (so each
 * place that chooses files remembers its own directory), and new ones on request.
 */
public class FileChooserRegistry {

    private static FileChooserRegistry instance;

    private final Map choosers = new HashMap();

    private FileChooser defaultChooser;

    public static synchronized FileChooserRegistry getInstance() {
        if (instance == null) instance = new FileChooserRegistry();
        return instance;
    }

    public synchronized FileChooser getDefaultChooser() {
        if (defaultChooser == null) defaultChooser = createChooser();
        return defaultChooser;
    }

    /**
     * @return the chooser kept under the key, created on first use.
     */
    public synchronized FileChooser getChooser(String key) {
        FileChooser chooser = (FileChooser) choosers.get(key);
        if (chooser == null) {
            chooser = createChooser();
            choosers.put(key, chooser);
        }
        return chooser;
    }

    public FileChooser createChooser() {
        return new FileChooser(create());
    }

    /**
     * @return a new Swing file chooser that starts in the user's working directory.
     */
    public JFileChooser create() {
        return new JFileChooser(System.getProperty("user.dir"));
    }
}
