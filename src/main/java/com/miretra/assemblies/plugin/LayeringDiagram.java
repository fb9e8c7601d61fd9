/*
 * Adapts a layering runtime model to the diagram interface, giving its name, its violation counts
 * and a rendered snapshot image. The constructor builds headless view settings while walking the
 * model's grid and every expanded nested grid. generateImage then paints an off-screen diagram
 * view with those settings into an RGB image, always on the Swing event thread. getImage returns
 * null until generateImage has succeeded, and getDescription always returns null.
 */
package com.miretra.assemblies.plugin;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.api.IDiagram;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.pages.LayeringViewSettings;
import com.miretra.widgets.layering.diagram.LayeringDiagramView;
import com.miretra.widgets.layering.ViewSettings;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class LayeringDiagram implements IDiagram {

	private LayeringRuntime model;
	private String name;
	private SeaviewApplication seaviewContext;
	private ViewSettings viewSettings;
	private LayeringViewSettings pageHandler;
	private BufferedImage image;
	
	public LayeringDiagram(LayeringRuntime model, SeaviewApplication seaviewContext, ViewSettings viewSettings) {
		// A null model leaves every field unset and makes no view settings.
		if (model == null) return;
		this.model = model;
		this.seaviewContext = seaviewContext;
		this.viewSettings = viewSettings;
		this.name = model.getName();		
		addLayerModels(model);
	}

	/**
	 * Makes the headless view settings for the given model and descends into
	 * every expanded nested model.
	 */
	private void addLayerModels(Grid m) {
		
		// Each call, recursive ones included, replaces pageHandler with a new instance, so only
		// the instance made by the last call is kept.
		pageHandler= new LayeringViewSettings(seaviewContext, viewSettings.getPalette(), true);
		// Headless because the settings only feed the off-screen panel in renderImage.
		pageHandler.setHeadless(true);
		for (int i = 0; i < m.getRowCount(); i++) {
			CellGroup lwl= m.getRow(i);
			if (lwl.getCellCount() == 0) {
				//empty layer, nothing to descend into
				continue;
			}
			for (int j = 0; j < lwl.getCellCount(); j++) {
				Cell lwtlbc = lwl.getCell(j);				
				// Only nested grids that are both present and expanded are visited; a collapsed
				// cell skips its whole subtree.
				if (lwtlbc.hasNestedGrid() && lwtlbc.isExpanded()) {
					//this item is being opened
					addLayerModels(lwtlbc.getNestedGrid());
				}
			}
		}		
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {		
		return null;
	}

	@Override
	public int getNumViolations() {
		return model.countViolations();
	}

	@Override
	public int getNumWeightedViolations() {
		return model.getTotalEdgeCount();
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public void generateImage() {
		// Rendering builds Swing components, so it runs on the event dispatch thread;
		// invokeAndWait blocks the caller until the image is set.
		if (EventQueue.isDispatchThread()) {
			renderImage();
		} else {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						renderImage();
					}
				});
			} catch (Exception e) {
				// If the wait is interrupted or rendering throws, the trace is printed and image
				// keeps its previous value, which is null on the first call.
				e.printStackTrace();
			}			
		}
	}

	private BufferedImage renderImage() {
		LayeringDiagramView panel = new LayeringDiagramView(model, null, null, pageHandler, true, null);
		// Sizing, addNotify and validate lay the panel out without a window, so its width and
		// height are set before the image is sized from them.
		panel.setSize(panel.getPreferredSize());
		panel.addNotify();
		panel.setVisible(true);
		panel.validate();
	
		// TYPE_INT_RGB has no alpha, and pixels start at zero, so any area the panel leaves
		// unpainted comes out black.
		image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		
		panel.printAll(g);
		g.dispose();
		
		return image;	   
	}	
}
