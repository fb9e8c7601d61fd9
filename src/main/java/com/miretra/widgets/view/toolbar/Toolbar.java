package com.miretra.widgets.view.toolbar;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The toolbar above a diagram: zoom in, zoom out and fit to window, with the zoom shown in the
 * info panel.
 */
public class Toolbar extends JToolBar implements DiagramToolbar {

  private PCanvas canvas;

  private ZoomControl zoom;

  private InfoPanel infoPanel;

  final JButton zoomIn = new JButton("+"), zoomOut = new JButton("-"), fit = new JButton("Fit");

  public Toolbar(PCanvas canvas) {
    setFloatable(false);
    add(zoomIn);
    add(zoomOut);
    add(fit);
    zoomIn.setToolTipText("Zoom in");
    zoomOut.setToolTipText("Zoom out");
    fit.setToolTipText("Fit to window");
    ActionListener zoomer = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (zoom == null)
          return;
        if (e.getSource() == zoomIn)
          zoom.zoomIn();
        else if (e.getSource() == zoomOut)
          zoom.zoomOut();
        else
          zoom.fit();
        refresh();
      }
    };
    zoomIn.addActionListener(zoomer);
    zoomOut.addActionListener(zoomer);
    fit.addActionListener(zoomer);
    bind(canvas);
  }

  /**
   * Makes the buttons act on the canvas.
   */
  public void bind(PCanvas canvas) {
    if (canvas != this.canvas) {
      this.canvas = canvas;
      this.zoom = canvas != null ? ZoomControl.of(canvas) : null;
    }
    refresh();
  }

  /**
   * Detaches the toolbar from its canvas.
   */
  public void clear() {
    bind(null);
  }

  public void setInfoPanel(InfoPanel infoPanel) {
    this.infoPanel = infoPanel;
    refresh();
  }

  /**
   * Enables the buttons while a canvas is bound and shows its zoom.
   */
  public void refresh() {
    boolean on = canvas != null;
    zoomIn.setEnabled(on);
    zoomOut.setEnabled(on);
    fit.setEnabled(on);
    if (infoPanel != null)
      infoPanel.setText(on ? "Zoom " + Math.round(zoom.getScale() * 100) + "%" : null);
  }

  public void update(PCanvas canvas) {
    bind(canvas);
  }
}
