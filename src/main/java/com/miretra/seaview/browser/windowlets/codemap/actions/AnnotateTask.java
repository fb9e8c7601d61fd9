/*
 * Attaches one typed text comment to each selected cell's element, or to the browser's current
 * element when nothing is selected. apply gathers the target elements and asks for the text in a
 * modal prompt on the event dispatch thread. It then runs one comment action per element through
 * the browser's restructuring engine and records each successfully commented target in getChanges.
 * Failure messages and exceptions are shown in error dialogs posted with invokeLater. locked is
 * set when the prompt is cancelled or when no element could be commented.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.CommentAction;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class AnnotateTask extends RestructuringAction {

    private final BrowserContext browser;
    /**
     * Raw list whose items are cast to Cell in apply; a null or empty list makes the browser's
     * current element the only target.
     */
    private final List selection;

    AnnotateTask(BrowserContext browser, List selection, LayerCollection layerCollection) {
        super(layerCollection);
        this.browser = browser;
        this.selection = selection;
    }


    @Override
    public boolean isApplicable() {
        return false;
    }


    @Override
    public boolean isEditable() {
        return false;
    }


    @Override
    public void apply() {
        try {
			
            Element2[] elements = null;
            // One element per selected cell, in selection order, e.g. three selected cells give an
            // array of length 3.
            if (this.selection != null && this.selection.size() > 0) {
                elements = new Element2[this.selection.size()];
                for (int i = 0; i < this.selection.size(); i++) {
                    elements[i] = ((Cell)this.selection.get(i)).getElement();
                }

            } else {
                elements = new Element2[1];
                elements[0] = browser.getCurrentElement();
            }
            
            String comment = null;
            
			// The input dialog must be shown on the event dispatch thread; on any other thread the
			// exception thrown below is caught by the outer handler, logged and shown as an error
			// dialog, and nothing is commented.
			if (SwingUtilities.isEventDispatchThread()) {				
                comment = JOptionPane.showInputDialog(browser.getFrame(),
                  "Text", "Annotate", JOptionPane.INFORMATION_MESSAGE);
            } else {
                throw new RuntimeException("Opps, wrong thread");
            }
            

            // showInputDialog returns null when the user cancels, so a null comment skips all
            // work; an empty string still comments every element.
            if (comment != null) {
                
                int count = 0;

                for (int i = 0; i < elements.length; i++) {

                    CommentAction action = Chain.createComment(elements[i], comment);
                    // execute returns null on success and a message on failure; a failed element
                    // does not stop the rest, e.g. three elements with one failure leave count at
                    // 2 and two targets in the changes.
                    final String message = this.browser.getRestructuring().execute(action);

                    if (message != null) {
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                        JOptionPane.showMessageDialog(browser.getFrame(),
                                            message, "Annotate", JOptionPane.ERROR_MESSAGE);
                                    }
                            }
                        );
                    } else {
                        this.getChanges().add(action.getTarget());
                        count++;
                    }

                }

                addChildrenFromLayering();
                
                // count is 0 only when every execute call returned a message.
                if (count == 0) locked = true;
                

            } else locked = true; //no comment


        } catch (final Exception e) {

            HeadwayLogger.info("[Error] " + e.getMessage());
            HeadwayLogger.logStackTrace(e);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(browser.getFrame(),
                            e.getMessage(), "Annotate", JOptionPane.ERROR_MESSAGE);
                }
            });

        }
    }
}
