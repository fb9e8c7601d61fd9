/*
 * Redoes the last undone step of the browser's restructuring engine and, on success, refreshes the
 * task's changes from the layering. When nothing can be redone, apply returns with no effect. A
 * failure message or an exception is shown as a warning dialog posted with invokeLater.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.logging.HeadwayLogger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class RedoTask extends RestructuringAction {

    protected final com.miretra.seaview.browser.BrowserContext browser;

    RedoTask(com.miretra.seaview.browser.BrowserContext browser, LayerCollection layerCollection) {
        super(layerCollection);
        this.browser = browser;
    }

    @Override
    public boolean isEditable() {
        return false;
    }


    @Override
    public boolean isTrackable() {
        return true;
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    @Override
    public void apply() {
        try {

            // Returning here leaves the changes untouched and shows no dialog.
            if (!browser.getRestructuring().canRedo()) return;
            
            final String message = this.browser.getRestructuring().redo();
            // A non-null message means the redo failed; with filtering on, the message is wrapped
            // in a hint to unfilter items, otherwise it is shown as is.
            if (message != null) {
                if (this.browser.getRestructuring().isFiltered()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(browser.getFrame(), "Cannot redo beyond this point, I'm afraid. Try unfiltering items\n[" + message + "].", "Redo", JOptionPane.WARNING_MESSAGE);
                        }
                    });
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(browser.getFrame(), message, "Redo", JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }

            } else {
                // Only a successful redo refreshes the changes from the layering.
                addChildrenFromLayering();
            }
        } catch (final Exception e) {
            // Exceptions are logged, then shown with the unfilter hint whether or not filtering is
            // on.
            HeadwayLogger.info("[Error] " + e.getMessage());
            HeadwayLogger.logStackTrace(e);
            SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(browser.getFrame(), "Cannot redo beyond this point, I'm afraid. Try unfiltering items \n[" + e.getMessage() + "].", "Redo", JOptionPane.WARNING_MESSAGE);
                        }
                    });
        }

    }
}
