package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.codemap.keys.CollapseAction;
import com.miretra.seaview.browser.windowlets.codemap.keys.DeleteAction;
import com.miretra.seaview.browser.windowlets.codemap.keys.ScrollDownAction;
import com.miretra.seaview.browser.windowlets.codemap.keys.ScrollLeftAction;
import com.miretra.seaview.browser.windowlets.codemap.keys.ScrollRightAction;
import com.miretra.seaview.browser.windowlets.codemap.keys.ScrollUpAction;
import com.miretra.seaview.pages.MapDisplayOptions;
import com.miretra.util.options.Options;
import com.miretra.widgets.DiagramController;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.layering.actions.LabelHelper;
import com.miretra.widgets.layering.actions.LayeredNode;
import com.miretra.widgets.popup.PopupMenuBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * The code map of the code map windowlet: the runtime of the item navigated to, drawn as a
 * {@link CodemapView}, with the model it was built from. The arrow keys scroll it, the space bar
 * collapses and Delete removes the selected items.
 */
public class CodemapWidget extends CodemapView {

	/** The model shown, or null. */
	public ModelComponent model;

	/** The options bar's choice of composition. */
	public CodemapOptions.Choice compositionSelector;

	private final MapDisplayOptions displayOptions;

	/** The windowlet the map is shown in, which performs its view changes. */
	private final DiagramController controller;

	private LayeringRuntime runtime;

	/**
	 * @param palette the icons of the cells, or null for those of the display options
	 */
	public CodemapWidget(ModelHub host, Palette palette, CellActionHandler cellHandler, PopupMenuBuilder popup,
			MapDisplayOptions displayOptions, boolean editable, DiagramController controller) {
		super(palette, cellHandler, popup, displayOptions, editable, controller);
		this.displayOptions = displayOptions;
		this.controller = controller;
		this.styles = host.getModel();
		LabelHelper labels = new LabelHelper(this);
		DeleteAction delete = new DeleteAction(this, host.getBrowser().getContext());
		bind(ScrollUpAction.upKey, ScrollUpAction.scrollUpName, new ScrollUpAction(this));
		bind(ScrollDownAction.downKey, ScrollDownAction.scrollDownName, new ScrollDownAction(this));
		bind(ScrollLeftAction.leftKey, ScrollLeftAction.scrollLeftName, new ScrollLeftAction(this));
		bind(ScrollRightAction.rightKey, ScrollRightAction.scrollRightName, new ScrollRightAction(this));
		bind(CollapseAction.collapseKey, CollapseAction.collapseName, new CollapseAction(labels, this, 0));
		bind(CollapseAction.collapseCtrlKey, CollapseAction.collapseCtrlName, new CollapseAction(labels, this, CollapseAction.ctrlMask));
		bind(DeleteAction.deleteKey, DeleteAction.deleteName, delete);
		bind(DeleteAction.backspaceKey, DeleteAction.deleteName, delete);
		// the keys act while the map has the focus, which a click gives it
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});
	}

	private void bind(KeyStroke key, String name, Action action) {
		getInputMap(WHEN_FOCUSED).put(key, name);
		getActionMap().put(name, action);
	}

	public MapDisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	public DiagramController getController() {
		return controller;
	}

	/** @return the runtime shown, or null */
	public LayeringRuntime getRuntime() {
		return runtime;
	}

	/** Shows the runtime, or none, with nothing selected. */
	public void setRuntime(LayeringRuntime runtime, boolean animate) {
		selection.clear();
		this.runtime = runtime;
		showModel(runtime, animate);
	}

	/** Takes the animation setting of the application's options. */
	public void applySettings(Options options) {
		if (options != null)
			displayOptions.setAnimated(options.getBoolean("animated", displayOptions.isAnimated()));
	}

	/**
	 * @param refresh whether the cells are built again now
	 */
	public void enableUpdates(boolean enable, boolean refresh) {
		if (enable && refresh)
			reloadDiagram(true);
	}

	/** Paints the cells again after their look changed. */
	public void refreshCells() {
		getLayer().invalidatePaint();
		repaint();
	}

	/**
	 * Selects the cells, or deselects them; replace drops the rest of the selection first. The
	 * listeners are told when notify is set.
	 */
	public void selectCells(LayerRule[] cells, boolean select, boolean replace, boolean notify) {
		LayeredNode[] nodes = new LayeredNode[cells.length];
		for (int i = 0; i < cells.length; i++)
			nodes[i] = selection.nodeForRule(cells[i]);
		selectNodes(nodes, select, replace, notify);
	}

	/**
	 * Keeps the viewer's selection of cells, which {@link #getSelectedCells()} reads, the same as
	 * the nodes selected, by the mouse too.
	 */
	@Override
	public void selectNode(LayeredNode node, boolean extend) {
		super.selectNode(node, extend);
		List cells = selection.getSelected();
		if (!extend)
			cells.clear();
		if (node != null && node.getSelectable() instanceof Cell) {
			cells.remove(node.getSelectable());
			if (node.isSelected())
				cells.add(node.getSelectable());
		}
	}

	/** Selects the cell alone; null clears the selection. */
	public void selectCell(LayerRule cell, boolean select, boolean replace, boolean notify) {
		selectCells(cell == null ? new LayerRule[0] : new LayerRule[] { cell }, select, replace, notify);
	}

	/** Moves the view over the cell, when it is shown. */
	public void scrollTo(boolean animate, LayerRule cell) {
		LayeredNode node = selection.nodeForRule(cell);
		if (node != null)
			getCamera().animateViewToPanToBounds(node.getGlobalFullBounds(), animate ? panToItemOffScreenDuration : 0);
	}

	/** Drops the model and the runtime. */
	public void clear() {
		model = null;
		setRuntime(null, false);
	}
}
