package com.miretra.flavor;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.license.LicenseSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Loads every flavor home found directly under one directory and registers any licence files lying
 * beside them.
 */
public class FlavorLoader extends FlavorList {

    public FlavorLoader(File dir, LicenseSettings ls) throws FileNotFoundException {

        // A missing directory is reported as FileNotFoundException; only null is rejected here.
        if (dir == null) throw new IllegalArgumentException();

        if (dir.exists() && dir.isDirectory()) {
            this.directory = dir;

            File[] dirs = dir.listFiles();

            // Sorted so that loading order, and the version choice below, are the same on every
            // run.
            Arrays.sort(dirs);//sort names so we have determinism

            for (int i = 0; i < dirs.length; i++) {
                // A flavor that fails to load is reported and skipped, so the others still load.
                if (dirs[i].isDirectory() && DirectoryFlavor.isFlavorHome(dirs[i]))
                    try {
                        DirectoryFlavor f = new DirectoryFlavor(dir, dirs[i].getName(), ls);
                        flavors.add(f);
                    } catch (Exception e) {
                        reportLoadError(dirs[i], e);//note we don't rethrow
                    }
                else if (dirs[i].isFile()) if ((dirs[i].getName()).endsWith(".lic")) {
                    // Licence files are only registered when settings were given; a failed
                    // registration is only warned about.
                    if (ls != null)
                        try {
                            ls.setHost(dirs[i].getAbsolutePath());
                        } catch (Exception e) {
                            System.err.println("[WARNING] Registration of potential licence file failed");
                        }
                }
            }

            //we only have the name of a flavor - here we find the most recent version of each
            for (int i = 0; i < flavors.size(); i++) {
                // Scans from the end back to the start, keeping the strictly higher version of the same
                // name. Example: A 1.0 then A 2.0 gives A 2.0 at i=0, which is skipped at i=1.
                Flavor m = ((Flavor) flavors.get(i));

                if (!namedFlavors.contains(m)) {
                    for (int j = (flavors.size() - 1); j >= 0; j--) {
                        Flavor r = ((Flavor) flavors.get(j));

                        if (
                                (m.getName()).equals(r.getName())
                                        && m.getVersion().compareTo(r.getVersion()) < 0
                        )

                            m = r;
                    }

                    if (!namedFlavors.contains(m))
                        namedFlavors.add(m);
                }
            }

        } else
            throw new FileNotFoundException(dir.getAbsolutePath());
    }


    /**
     * Shows a modal error dialog and logs the stack trace; it does not rethrow.
     */
    protected void reportLoadError(File f, Exception e) {
        String errorTxt = "<html>There was a problem initialising flavor " + f.getAbsolutePath() + ".<br><br>"
                + e.getMessage() + "<br><br>"
                + "Please contact support.";

        JOptionPane.showMessageDialog(null, errorTxt, Branding.getBrand().getAppName(), JOptionPane.ERROR_MESSAGE);

        HeadwayLogger.info("Error loading flavor " + f.getName() + ". Stack trace follows");
        HeadwayLogger.logStackTrace(e);

    }

    /**
     * @return the flavor whose runner made the element: that of the nearest item above it, or of
     *         the first item below it; null if it has none
     */
    public static Flavor flavorOf(com.miretra.foundation.model.Element2 e) {
        for (com.miretra.foundation.model.Element2 p = e; p != null; p = p.getParent())
            if (p instanceof com.miretra.flavor.metrics.MetricNode)
                return ((com.miretra.flavor.metrics.MetricNode) p).getElement().node.flavor;
        for (int i = 0; i < e.getChildCount(); i++) {
            Flavor f = flavorOf((com.miretra.foundation.model.Element2) e.getChildren().get(i));
            if (f != null)
                return f;
        }
        return null;
    }

    public File getDirectory() {
        return directory;
    }

    private final File directory;
}
