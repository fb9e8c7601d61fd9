/*
 * Moves the elements behind several selected cells under the element of a target cell, or under
 * the model root when no target cell is given, as one restructuring change. doMove gathers the
 * elements, with group cells contributing their expanded nested cells, and refuses selections in
 * which one element is an ancestor of another. It then checks each element with checkMove and
 * either reports feasibility for a dry run or executes a single move or layering change. apply
 * runs doMove for real. collectNodes and checkMove are static, and Flatten also uses collectNodes.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.Action;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Moves a group of selected nodes to a new parent in a single restructuring change.
 * 
 */
public class GroupMove extends MoveOperation {

	// ---------------------------------------------------------------------------------------------------------------
    private final BrowserContext window;
    /**
     * The selected cells. nodes[0] also goes to the superclass and supplies the top element for a
     * layering and the cell model whose elements are recorded as changes.
     */
    private final Cell[] nodes;

	// ---------------------------------------------------------------------------------------------------------------
    public GroupMove(BrowserContext window, Cell[] nodes, Cell parentUnit) {
        // nodes[0] is read here, so an empty array throws before any field is set.
        super(nodes[0], parentUnit, null);

        this.window = window;
        this.nodes = nodes;
    }


	// ---------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see com.miretra.foundation.layering.operation.MoveOperation#isCancellable()
	 */
	@Override
	public boolean isCancellable() {
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see com.miretra.foundation.layering.operation.MoveOperation#apply()
	 */
	@Override
	public void apply() {
		// Runs the full move; the boolean result of doMove is discarded.
		doMove(false);
	}

	// ---------------------------------------------------------------------------------------------------------------
	/*
	 * (non-Javadoc)
	 * @see com.miretra.foundation.layering.operation.MoveOperation#isEditable()
	 */
	@Override
	public boolean isEditable() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Allows us to check if a group move is feasible without actually doing it. 
	 */
	public boolean doMove(boolean dryRun) {

		int i;

		// Collect target elements

		HashMap map = new HashMap();
		// Each element is both key and value in the map, so duplicates collapse. The list built
		// from the values follows HashMap iteration order, not selection order.
		for (i = 0; i < nodes.length; i++) {
			if (nodes[i].isGroup()) {
				collectNodes(nodes[i], map);
			} else {
				if (nodes[i].getElement() != null) {
					map.put(nodes[i].getElement(), nodes[i].getElement());
				}
			}
		}		
		java.util.List elements = new ArrayList(map.values());

		// A nested selection only gets an error dialog and falls through to the final return
		// false.
		if (!isNotNested(elements)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
							window
								.getFrame(),
							"You cannot group move nodes on the same branch.\n" +
							"One selected node cannot be an ancestor or descendant of another.",
								"Group move", JOptionPane.ERROR_MESSAGE);
				}
			});
		} else if (elements.size() > 0) {
	
			Element2 first = (Element2)elements.get(0);
			// A null parentUnit makes the first element's model root the target.
			Element2 target =
					parentUnit == null ? 
							first.getModel().root : parentUnit.getElement();
	
			// Determine target and check feasibility of taking this route.
	
			String message = null;
	
			// Check impact of a move
			
			for (i = 0; i < elements.size() && message == null; i++) {
				message = checkMove((Element2)elements.get(i), target);
			}
			// The check loop stops at the first non-null message, including "". So a single
			// element already under the target makes the whole move fail, quietly.
			if (message == null) {

				if (dryRun) {
					// A dry run returns here, before any change is built or executed.
					return true;
				}

				try {
	
					Action change;

					// One element uses a plain move. Several go through createLayering, with the
					// first selected cell's element as top; for example, three leaf cells give one
					// layering change over the three elements.
					if (elements.size() == 1) {
						change = Chain.createMove(first, target);
					} else {
						Element2 top = null;
												
						if (nodes.length > 0) {
							Cell tophatter = nodes[0];
							if (tophatter != null) {	
								top = tophatter.getElement();
							}
						}
						
						change = Chain.createLayering(elements, top, target);
					}

					final String error = window.getRestructuring().execute(change);
					if (error != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										window
											.getFrame(),
											error, "Move", JOptionPane.ERROR_MESSAGE);
							}
						});

					} else {						
						// On success, the change's target and the element of every cell in
						// nodes[0]'s model are added to the change list.
						getChanges().add(change.getTarget());

						// also record the elements of all cells in the current layering
						for (Cell cell : (List<Cell>) nodes[0].getModel().getCells(true)) {
							if (cell.getElement() != null) {
								getChanges().add(cell.getElement());
							}
						}

					} 

		

				} catch (final Exception e) {
					HeadwayLogger.severe(" " + e);
					HeadwayLogger.logStackTrace(e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									window
										.getFrame(), 
										e.getMessage(), "Move", 
										JOptionPane.ERROR_MESSAGE);
						}
					});
					// An exception returns false after its dialog is queued. An error string from
					// execute is shown but still ends in the return true below.
					return false;
					
				}	
				
				return true;
				
			} else {
				
				// Quietly fail...
				if (!message.equals("")) {
					// Reached only for a non-empty message, such as the move-into-itself text; an
					// empty message, meaning the element is already under the target, fails
					// without a dialog.
					final String text = message;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(
									window
										.getFrame(), 
										text, "Move", 
										JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				return false;
			}
		}

		// Reached for a nested selection, or when no element was collected.
		return false;

	}

	// ---------------------------------------------------------------------------------------------------------------
	private boolean isNotNested(List elements) {

		// Compares every ordered pair by identity, so n elements take n*n checks. For example,
		// selecting package p and its class p.A fails because p is an ancestor of A.
		for (int i = 0; i < elements.size(); i++) {
			for (int j = 0; j < elements.size(); j++) {
				if (elements.get(i) != elements.get(j) &&
						((Element2)elements.get(i)).isAncestorOf(
								(Element2)elements.get(j))) {
					return false;
				}
			}
		}
		return true;

	}

	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * @return why the element can't move under the target, "" when it is there already, or null
	 */
	static String checkMove(Element2 element, Element2 target) {
		// An element can't go under itself or any of its descendants; the message uses the
		// unqualified name.
		if (element == target || element.isAncestorOf(target)) {
			return "Cannot move " + element.getName(false) + " into itself.";
		}
		// The empty string marks a move to the current parent; null marks a valid move.
		return element.getParent() == target ? "" : null;
	}

	// ---------------------------------------------------------------------------------------------------------------
	static void collectNodes(Cell div, HashMap list) {

		// Only expanded cells are searched. A nested cell that has an element is taken whole
		// without descending into it, and only element-less groups are recursed into.
		if (div.isExpanded()) {
			Grid td = div.getNestedGrid();

			for (int j = 0; j < td.getRowCount(); j++) {
				CellGroup rowGroup = td.getRow(j);
				for (int k = 0; k < rowGroup.getCellCount(); k++) {
					Cell node = rowGroup.getCell(k);
					if (node.getElement() != null) {
						// Key and value are the same element, matching doMove, which builds its
						// list from the map's values.
						list.put(node.getElement(), node.getElement());
					} else if (node.isGroup()) {
						collectNodes(node, list);
					}
				}
			}
			
		}
		
	}


}
