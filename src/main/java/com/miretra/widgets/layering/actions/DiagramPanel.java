/*
 * Builds a bordered panel around a diagram canvas. The canvas sits in a CanvasScroller at the
 * centre, with the toolbar on top, an optional warning label below and an optional caller-supplied
 * component on the left. An info panel's components run along the south and east edges. The panel
 * registers itself with the canvas through setPanel and with the canvas camera as a listener,
 * forwards the canvas's key listeners, and routes resize events through a ResizeHandler. refresh
 * and repaintAll repaint at once and then queue refreshLater, which rebinds or clears the toolbar
 * on the Swing event thread depending on whether the canvas has a model.
 */
package com.miretra.widgets.layering.actions;

import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.scroll.CanvasScroller;
import com.miretra.widgets.view.toolbar.InfoPanel;
import com.miretra.widgets.view.toolbar.ResizeHandler;
import com.miretra.widgets.view.toolbar.Toolbar;
import com.miretra.widgets.view.toolbar.WarningLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *         A convenient class that wraps a canvas, scroller and toolbar.
 * 
 */
public class DiagramPanel extends JPanel implements PropertyChangeListener, ResizeHandler.Target {

	final DiagramCanvas diagram;
	
	final Toolbar toolbar;
	
	/**
	 * Receives this panel's component events once it is added as a listener at the end of the
	 * constructor.
	 */
	final ResizeHandler resizeHandler;
	
	
	private InfoPanel infoPanel;

	
	private CanvasScroller scroller;

	public final WarningLabel warningLabel;
	
	public DiagramPanel(DiagramCanvas diagram, Palette palette, JComponent leftComponent) {
	
		setLayout(new BorderLayout());
		  
		scroller = new CanvasScroller();
	    add(scroller, BorderLayout.CENTER);
		
		this.diagram = diagram;
		this.diagram.getCamera().addPropertyChangeListener(this);
		this.setBackground(Color.WHITE);
		this.setBorder(BorderFactory.createEtchedBorder());

		// Forward the key listeners attached to the diagram.
		if (diagram.getKeyListeners() != null)
			for (int i = 0; i < diagram.getKeyListeners().length; i++)
				this.addKeyListener(diagram.getKeyListeners()[i]);

		// The handler is given the canvas, this panel as its target, and the zoom control of the
		// canvas navigator.
		resizeHandler = new ResizeHandler(this.diagram, this, this.diagram.navigator.zoomControl);

		toolbar = new Toolbar(diagram);
		// The toolbar is bound straight away with no model check, whereas refreshLater clears it
		// when the canvas has no model.
		toolbar.bind(diagram);
		
		this.diagram.setPanel(this);

		scroller.setCanvas(diagram);
		scroller.addSide(toolbar, CanvasScroller.TOP);

		ImageIcon warningIcon = null;
		// The warning label exists only when a palette is given and it yields the icon. Otherwise
		// warningLabel stays null, which is why every later use checks it.
		if (palette != null)
			warningIcon = palette.getIcon("exclamation.png", 32, 32);

		if (warningIcon != null) {
			warningLabel = new WarningLabel(warningIcon,
					"Some LSM content has been hidden by filter and/or slice commands");

			scroller.addSide(warningLabel, CanvasScroller.BOTTOM);
			// The label starts hidden, and updateVisibility in refresh and refreshLater decides
			// when it appears.
			warningLabel.setVisible(false);
		} else
			warningLabel = null;

		if (leftComponent != null)
			scroller.addSide(leftComponent, CanvasScroller.LEFT);

		infoPanel = new InfoPanel();
		// The scroller holds CENTER, so the info panel's two components take the remaining SOUTH
		// and EAST slots of the BorderLayout.
		add(infoPanel.getSouthComponent(), BorderLayout.SOUTH);
		add(infoPanel.getEastComponent(), BorderLayout.EAST);

		toolbar.setInfoPanel(infoPanel);
		// The resize listener is attached last, after all child components are in place.
		this.addComponentListener(resizeHandler);

	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	public void refresh() {
		toolbar.refresh();
		if (warningLabel != null)
			warningLabel.updateVisibility();

		// The repaint happens only while the toolbar is visible. After hideToolbar, refresh still
		// updates toolbar and label state but does not repaint.
		if (toolbar.isVisible())
			this.repaintAll();

	}

	public JComponent getToolbar() {
		return toolbar;
	}

	public void repaintAll() {
		diagram.repaint();
		this.revalidate();
		this.repaint();
		// Each repaintAll ends by queuing one more deferred toolbar update.
		refreshLater();
	}

	@Override
	protected void processComponentEvent(ComponentEvent evt) {
		// The canvas is prepared before any component listener, including resizeHandler, sees the
		// event.
		diagram.prepareResize();
		super.processComponentEvent(evt);
	}

	public void refreshLater() {

		// Posting to the event queue makes this run after events already pending, such as work
		// triggered by the revalidate in repaintAll.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				diagram.updateView();
				if (diagram.getModel() != null)
					toolbar.bind(diagram);
				else
					toolbar.clear();
				toolbar.refresh();
				if (warningLabel != null)
					warningLabel.updateVisibility();
			}

		});

	}
	

	public void hideToolbar() {
		toolbar.clear();
		// The toolbar is emptied before it is hidden, and the warning label is told not to show.
		toolbar.setVisible(false);
		if (warningLabel != null)
			warningLabel.setShown(false);
	}

}
