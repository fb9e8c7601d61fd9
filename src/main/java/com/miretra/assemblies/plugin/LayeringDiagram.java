package com.miretra.assemblies.plugin;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.runtime.RuntimeLayeringModel;
import com.miretra.foundation.layering.runtime.api.IDiagram;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.pages.PageHandler;
import com.miretra.widgets.layering.LWLayer;
import com.miretra.widgets.layering.LWLayerCell;
import com.miretra.widgets.layering.actions.LayerTree;
import com.miretra.widgets.layering.actions.LayeringPanel;
import com.miretra.widgets.layering.actions.LayoutContext;
import com.miretra.widgets.layering.ViewSettings;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Diagram of a runtime layering model, rendered off-screen into a BufferedImage that holds nothing
 * until generateImage runs.
 */
public class LayeringDiagram implements IDiagram {

	private RuntimeLayeringModel model;
	private String name;
	private SeaviewApplication seaviewContext;
	private ViewSettings viewSettings;
	private LayerTree layerTree;
	private BufferedImage image;
	
	public LayeringDiagram(RuntimeLayeringModel model, SeaviewApplication seaviewContext, ViewSettings viewSettings) {
		// A null model leaves every field unset and builds no layer tree.
		if (model == null) return;
		this.model = model;
		this.seaviewContext = seaviewContext;
		this.viewSettings = viewSettings;
		this.name = model.getName();		
		addLayerModels(model);
	}

	/**
	 * Builds the layer tree for the given model and descends into
	 * every expanded nested model.
	 */
	private void addLayerModels(LayeringModel m) {
		
		layerTree = new LayerTree();
		layerTree.pageHandler= new PageHandler(seaviewContext, viewSettings, true);
		// Headless because the tree only feeds the off-screen panel in renderImage.
		layerTree.pageHandler.setHeadless(true);
		LayoutContext context = new LayoutContext(layerTree, m, true);
		for (int i = 0; i < context.getLayers().size(); i++) {
			LWLayer lwl= (LWLayer)context.getLayers().get(i);
			if (lwl.getCells().size() == 0) {
				//empty layer, nothing to descend into
				continue;
			}
			for (int j = 0; j < lwl.getCells().size(); j++) {
				LWLayerCell lwtlbc = (LWLayerCell)lwl.getCells().get(j);				
				// Only expanded nodes that have a sub-model are descended into, recursively to any
				// depth.
				if (lwtlbc.getNode() != null && lwtlbc.getNode().hasSubModel() && lwtlbc.getNode().isExpanded()) {
					//this item is being opened
					addLayerModels(lwtlbc.getNode().getSubModel());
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
		// The weighted count is the model's total edge count, not a count of violations.
		return model.getTotalEdgeCount();
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public void generateImage() {
		// Swing rendering must run on the event dispatch thread; invokeAndWait blocks until the
		// image is set. A failure is only printed, and the previous image, null at first, is kept.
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
				e.printStackTrace();
			}			
		}
	}

	private BufferedImage renderImage() {
		LayeringPanel panel = new LayeringPanel(model, null, null, layerTree.pageHandler, true, null);
		// The panel is never shown in a window. It is sized to its preferred size, addNotify
		// creates its peer, and validate lays out its children so that printAll paints a complete
		// layout.
		panel.setSize(panel.getPreferredSize());
		panel.addNotify();
		panel.setVisible(true);
		panel.validate();
	
		// The image takes the panel's preferred size; TYPE_INT_RGB has no alpha channel.
		image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		
		panel.printAll(g);
		g.dispose();
		
		return image;	   
	}	
}
