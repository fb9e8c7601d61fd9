package com.miretra.seaview.browser.common;

import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.widgets.actions.BaseAction;
import com.miretra.widgets.canvas.tools.CanvasHighlighter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.Action;

/**
 * An action that copies what a view shows to the system clipboard: the picture of its canvas,
 * with a text (such as a diagram's name) when one was given first.
 */
public class SourceAction extends BaseAction {

  protected final ProjectBrowser browser;

  protected final ClipboardHelper clipboardHelper = new ClipboardHelper();

  public SourceAction(ProjectBrowser browser) {
    super(browser.getApplication().getToolbarModel().createAction("Copy name", "copy.gif"));
    this.browser = browser;
  }

  /**
   * Copies the picture alone.
   */
  public void copy() {
    clipboardHelper.text = null;
    clipboardHelper.put();
  }

  /**
   * Copies the text given to the helper, if any, with the picture.
   */
  public void perform(Action action) {
    clipboardHelper.put();
    clipboardHelper.text = null;
  }

  /**
   * What goes on the clipboard: a text and the picture of a canvas.
   */
  public static class ClipboardHelper {

    private CanvasHighlighter target;

    private String text;

    public void setTarget(CanvasHighlighter target) {
      this.target = target;
    }

    /** The text copied with the picture by the next copy. */
    public void copyText(String text) {
      this.text = text;
    }

    void put() {
      final Image image = target != null ? target.toImage() : null;
      final String s = text;
      if (image == null && s == null)
        return;
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
        public DataFlavor[] getTransferDataFlavors() {
          if (image == null)
            return new DataFlavor[] { DataFlavor.stringFlavor };
          if (s == null)
            return new DataFlavor[] { DataFlavor.imageFlavor };
          return new DataFlavor[] { DataFlavor.stringFlavor, DataFlavor.imageFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return flavor.equals(DataFlavor.stringFlavor) ? s != null
              : flavor.equals(DataFlavor.imageFlavor) && image != null;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
          if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
          return flavor.equals(DataFlavor.stringFlavor) ? (Object) s : image;
        }
      }, null);
    }
  }
}
