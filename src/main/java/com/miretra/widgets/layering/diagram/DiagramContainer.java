package com.miretra.widgets.layering.diagram;

import com.miretra.widgets.components.HideablePanel;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.layering.actions.DiagramCanvas;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Holds a diagram with its overview (the whole diagram, small) on the right and, above it, the
 * warning shown while the diagram is filtered.
 */
public class DiagramContainer extends JPanel {

	/**
	 * The warning shown while the diagram does not show every item.
	 */
	public static class Exclamation extends JLabel {
		/** whether the diagram is filtered and the warning shown */
		public boolean canRestructure = false;

		void refresh() {
			setText(canRestructure ? "The map is filtered: not every item is shown" : "");
		}
	}

	public final Exclamation exclamation = new Exclamation();

	private final DiagramCanvas diagram;

	private final PCanvas overviewCanvas = new PCanvas();

	private final HideablePanel overview;

	/**
	 * @param header shown above the diagram, or null
	 */
	public DiagramContainer(DiagramCanvas diagram, Palette theme, JComponent header) {
		super(new BorderLayout());
		this.diagram = diagram;
		overviewCanvas.getCamera().addLayer(diagram.getLayer());
		overviewCanvas.setPanEventHandler(null);
		overviewCanvas.setZoomEventHandler(null);
		overviewCanvas.setPreferredSize(new Dimension(150, 150));
		overview = new HideablePanel(overviewCanvas);
		exclamation.setForeground(Color.RED);
		JPanel top = new JPanel(new BorderLayout());
		top.add(exclamation, BorderLayout.CENTER);
		if (header != null)
			top.add(header, BorderLayout.NORTH);
		add(top, BorderLayout.NORTH);
		add(diagram, BorderLayout.CENTER);
		add(overview, BorderLayout.EAST);
	}

	public HideablePanel getOverview() {
		return overview;
	}

	/** Fits the overview to the whole diagram and shows the warning, or not. */
	public void refresh() {
		exclamation.refresh();
		overviewCanvas.getCamera().setViewBounds(diagram.getLayer().getFullBounds());
		repaint();
	}

	/** Fits the diagram to its view, and keeps it fitted. */
	public void resetView() {
		diagram.navigator.zoomControl.fit();
	}
}
