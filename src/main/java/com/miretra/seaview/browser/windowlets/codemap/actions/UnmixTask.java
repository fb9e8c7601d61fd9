/*
 * Runs one unmix restructuring on a single element through the browser's restructuring engine. On
 * success it records the affected target in getChanges. apply builds the group action from the
 * target and flag and executes it once. Any failure message or exception is shown in an error
 * dialog posted with invokeLater.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.GroupAction;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class UnmixTask extends RestructuringAction {

    private final BrowserContext browser;
    private final Element2 target;
    /**
     * Passed unchanged to Chain.createUnmix, which decides its meaning.
     */
    private final boolean flag;

    public UnmixTask(BrowserContext browser, Element2 target, LayerCollection layerCollection, boolean flag) {
        super(layerCollection);
        this.browser = browser;
        this.target = target;
        this.flag = flag;
    }


    @Override
    public boolean isRecordable() {
        return true;
    }


    @Override
    public boolean isApplicable() {
        return true;
    }


    @Override
    public void apply() {
        // Built before the try, so an exception thrown by createUnmix is not caught here and
        // reaches the caller.
        GroupAction unmixAction = Chain.createUnmix(target, flag);
        try {
            final String message = this.browser.getRestructuring().execute(unmixAction);
            // A non-null message means the unmix failed, and nothing is added to the changes.
            if (message != null) {
                SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(browser.getFrame(),
                                message, "Unmix", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                );
            } else {
                this.getChanges().add(unmixAction.getTarget());
            }
        } catch (final Exception e) {
            HeadwayLogger.info("[Error] " + e.getMessage());
            HeadwayLogger.logStackTrace(e);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(browser.getFrame(),
                        e.getMessage(), "Unmix", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }
}
