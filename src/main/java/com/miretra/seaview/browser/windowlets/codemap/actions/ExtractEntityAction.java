/*
 * Builds one extract change from the element's grandparent and the element itself and submits it
 * through the browser's restructuring service. On success the change's target is recorded in the
 * inherited change list. On failure, from a returned message or from an exception, the reason
 * appears in a dialog queued on the event dispatch thread, and exceptions are logged as well.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.ExtractAction;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ExtractEntityAction extends RestructuringAction {
  private final BrowserContext browser;

  private final Element2 entity;

  ExtractEntityAction(BrowserContext browser, Element2 entity, LayerCollection layering) {

    super(layering);
    this.browser = browser;
    this.entity = entity;

  }

  @Override
  public boolean isApplicable() {

    return true;

  }

  @Override
  public boolean isEditable() {

    return false;

  }

  @Override
  public void apply() {

    try {

      // entity must have both a parent and a grandparent; a null at either step throws
      // NullPointerException, which the catch reports like any other failure.
      ExtractAction chg = Chain.createExtract(entity.getParent().getParent(), entity);

      // submit the change.
      String errMsg = browser.getRestructuring().execute(chg);
      if (errMsg != null) {

        final String reason = errMsg;
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            JOptionPane.showMessageDialog(browser.getFrame(),
                                          reason, "Extract",
                                          JOptionPane.ERROR_MESSAGE);

          }

        });

      } else {
        getChanges().add(chg.getTarget());

      }

    } catch (final Exception e) {

      HeadwayLogger.info("[Error] " + e.getMessage());
      HeadwayLogger.logStackTrace(e);
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          JOptionPane.showMessageDialog(browser.getFrame(),
                                        e.getMessage(), "Extract",
                                        JOptionPane.ERROR_MESSAGE);

        }

      });

    }

  }

}
