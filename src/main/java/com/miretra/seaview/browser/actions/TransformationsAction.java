/*
 * Menu action that edits the current model's transformation list in a single-page dialog and
 * writes changes back into the model settings. If the confirmed list differs from the original,
 * the model is marked dirty and the browser reloads it.
 */
package com.miretra.seaview.browser.actions;

import com.miretra.seaview.FileSource;
import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.BrowserAction;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.listedit.EntryForm;
import com.miretra.widgets.listedit.ListEditorPage;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.wizard.SinglePageDialog;

import java.util.List;

import javax.swing.WindowConstants;

public class TransformationsAction extends BrowserAction {

  private final ErrorDialog errorLog;

  public TransformationsAction(final ProjectBrowser browser, MenuEntry entry) {
    super(browser, entry, 1);

    errorLog = new ErrorDialog("Transformations", browser.getApplication().getFrame());
  }

  @Override
  protected void perform() {

    ListEditorPage panel = browser.getWorkspace().getLanguage().getProjectFactory().createTransformationsPage();
    // change the captions to suit
    try {
      EntryForm pp = panel.editor.getForm();
      pp.getLabel(0).setText("<html>Pattern to match:");
      pp.getLabel(1).setText("<html>Output pattern to apply to matches:");
    } catch (Exception ex) {
    }

    ProjectSource model = browser.getModel();

    ProjectSettings settings = null;
    // Any failure while reading settings, including the lack of a model, is reported the same way
    // as null settings.
    try {
      settings = model.getSettings();
    } catch (Exception pX) {
    }

    if (settings == null) {
      errorLog.showMessage("Error retrieving model settings");
      return;
    }

    List transformations = settings.getTransformations();
    panel.editor.getListModel().setItems(transformations);
    SinglePageDialog dialog = new SinglePageDialog(browser.getApplication().getFrame(), panel);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.show((Object) null);
    if (!dialog.isCancelled()) {
      List edited = panel.editor.getListModel().getItems();
      // An unchanged list leaves the model untouched and skips the reload.
      if (!edited.equals(transformations)) {
        settings.setTransformations(edited);
        // File sources use setDirty; any other model is cast to Snapshot and marked very dirty.
        if (model instanceof FileSource)
          model.setDirty(true);
        else
          ((Snapshot) model).setVeryDirty(true);
        browser.reloadModel(false);
      }
    }

  }
}
