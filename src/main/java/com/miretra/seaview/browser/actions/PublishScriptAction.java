package com.miretra.seaview.browser.actions;

import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.wizard.SinglePageDialog;

import javax.swing.JFrame;

public class PublishScriptAction extends BrowserAction {

  public PublishScriptAction(final ProjectBrowser browser, MenuEntry entry) {
    super(browser, entry, 0);
  }

  @Override
  protected void perform() {

    // The panel is only built when the publisher license check passes.
    if (browser.checkPublisherLicense()) {
      PublishScriptPanel scriptPanel = new PublishScriptPanel(browser);
      ScriptDialog publishDialog = new ScriptDialog(browser.getApplication().getFrame(), scriptPanel);
      publishDialog.show((Object) null);
    }

  }

  private class ScriptDialog extends SinglePageDialog {

    private PublishScriptPanel scriptPanel;

    public ScriptDialog(JFrame frame, PublishScriptPanel content) {

      super(frame, content);

      this.scriptPanel = content;
    }

    /**
     * Hiding the dialog clears its data; a cancelled dialog also disposes the panel's script, which
     * after OK the started publisher still reads. The panel reference is then dropped, so the
     * dialog is not reused.
     */
    @Override
    public void setVisible(boolean ok) {

      super.setVisible(ok);

      if (!ok) {
        clearData();
        if (isCancelled())
          scriptPanel.clearScript();
        scriptPanel = null;
      }
    }
  }

}
