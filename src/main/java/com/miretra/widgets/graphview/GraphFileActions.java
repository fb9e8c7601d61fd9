/*
 * Provides an open action and a save action, plus menu entries bound to them, that move a graph
 * between an XML file and a ViewOptions. Both actions share one file chooser limited to .xml files
 * and run GraphXmlIO on a new thread. A graph that was read is handed to ViewOptions.setGraph from
 * that thread, which notifies its listeners there. Errors are shown through an ErrorDialog on the
 * event thread.
 */
package com.miretra.widgets.graphview;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.GraphXmlIO;
import com.miretra.util.StreamUtil;
import com.miretra.widgets.SwingUtils;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.actions.MenuEntry;
import com.miretra.widgets.app.ErrorDialog;
import com.miretra.widgets.app.FileChooser;
import com.miretra.widgets.app.FileChooserRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Simple actions and menus for saving and loading graphs from file.
 */
public class GraphFileActions {

  private final ViewOptions options;
  private final JFrame frame;

  private final BaseAction openAction, saveAction;
  private final FileChooser fileChooser;

  public GraphFileActions(ViewOptions options) {
    // With no frame, the chooser and the error dialogs are given a null parent.
    this(options, null);
  }

  public GraphFileActions(ViewOptions options, JFrame frame) {

    this.options = options;
    this.frame = frame;

    openAction = new OpenAction();
    saveAction = new SaveAction();

    fileChooser = FileChooserRegistry.getInstance().createChooser();
    // Only this XML filter is offered, because the all-files filter is switched off on the next
    // line.
    fileChooser.addFilter(".xml", "XML files (*.xml)");
    fileChooser.setShowAllFilesFilter(false);
  }

  public FileChooser getFileChooser() {
    return fileChooser;
  }

  public BaseAction getOpenAction() {
    return openAction;
  }

  public BaseAction getSaveAction() {
    return saveAction;
  }

  public MenuEntry createOpenMenuItem() {
    MenuEntry menu = new MenuEntry("Open");
    menu.setHandler(openAction);
    return menu;
  }

  public MenuEntry createSaveMenuItem() {
    MenuEntry menu = new MenuEntry("Save");
    menu.setHandler(saveAction);
    return menu;
  }

  //--------- Open action ---------//

  private class OpenAction extends BaseAction {

    private ErrorDialog dialog = new ErrorDialog("Open XML", GraphFileActions.this.frame);

    @Override
    public void perform(Action action) {
      // A null file, as from a cancelled chooser, makes the action do nothing.
      final File file = fileChooser.chooseFile(frame, "Select file");

      if(file != null) {

        new Thread() {
          @Override
          public void run() {
            FileReader reader = null;
            try {
              reader = new FileReader(file);
              Graph g = new GraphXmlIO().read(reader);
              // The file name becomes the graph's name, and no undo manager is passed, so
              // PathFinder receives null for it.
              options.setGraph(g, file.getName(), null);
            } catch(final Exception x) {

              // The dialog is posted with invokeLater because this catch runs on the worker
              // thread; x is final so the Runnable can capture it.
              SwingUtils.invokeLater(new Runnable() {
                public void run() {
                  dialog.showError("Error reading file " + file, x);
                }
              });
            } finally {
              if(reader != null) {
                try {
                  reader.close();
                } catch(Exception ignored) {
                }
              }
            }
          }
        }.start();
      }
    }
  }

  //--------- Save action ---------//

  private class SaveAction extends BaseAction {

    private ErrorDialog dialog = new ErrorDialog("Save as XML", GraphFileActions.this.frame);

    @Override
    public void perform(Action action) {

      // Needs a current graph: getCurrentGraph stays null until setGraph has been given a non-null
      // graph.
      final Graph graph = options.getCurrentGraph().getGraph();

      // An empty graph only shows a message and never opens the save dialog.
      if(graph.getNodes().size() == 0) {
        dialog.showMessage("The graph is empty!");
        return;
      }

      final File file = fileChooser.showSaveDialog(frame, "Save as XML");

      if(file != null) {

        new Thread() {

          @Override
          public void run() {

            FileOutputStream output = null;

            try {
              output = new FileOutputStream(file);
              new GraphXmlIO().write(graph, output);

            } catch(final Exception x) {

              SwingUtils.invokeLater(new Runnable() {
                public void run() {
                  dialog.showError("Error writing file", x);
                }
              });

            } finally {
              // Runs whether or not writing failed, so the stream opened above is closed either
              // way.
              StreamUtil.closeQuietly(output);
            }
          }
        }.start();
      }
    }
  }
}
