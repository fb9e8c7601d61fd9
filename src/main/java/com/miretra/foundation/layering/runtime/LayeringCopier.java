/*
 * Deep-copies layering structures and serializes them as XML. The copy methods descend from models
 * to rows to cells to nested grids, creating each counterpart in the target and recording
 * original-to-copy pairs in a shared refs map. Dependencies are copied in a later pass that looks
 * up both of their ends in that map. The XML helpers write a system or runtime to a stream,
 * rebuild a system by parsing its own output, or compare two systems by the byte size of their
 * XML.
 */
package com.miretra.foundation.layering.runtime;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.CellList;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * A (static) class providing methods for copying layering structures and
 * writing them as XML.
 */
public class LayeringCopier {

	/**
	 * Returns the refs map built across all copied models; when the copy takes only enforced
	 * models, unenforced ones are skipped, so their cells never enter refs.
	 */
	public static Map copyDiagrams(LayeringSystem orig, LayeringSystem copy) {
		Map refs = new HashMap();

		for (int i = 0; i < orig.getModelCount(); i++) {
			LayerCollection diag = orig.getModel(i);

			if (copy.isOnlyEnforced() && !diag.isEnforced()) {
				continue;
			}

			copyDiagram(diag, copy, refs);
		}
		return refs;
	}

	/**
	 * Rows are copied before dependencies because copyDependencies needs both the source and the
	 * target cell to be present in refs already.
	 */
	public static LayerCollection copyDiagram(LayerCollection diag, LayeringSystem copy, Map refs) {
		LayerCollection c = copy.addModel();
		c.copyFrom(diag);
		refs.put(diag, c);

		for (int i = 0; i < diag.getRowCount(); i++) {
			copyLayer(diag.getRow(i), c, refs);
		}

		copyDependencies(diag, refs);
		return c;
	}

	/**
	 * Walks every cell of the grid, and nested grids recursively, recreating each dependency
	 * between the mapped copies of its ends.
	 */
	public static void copyDependencies(Grid orig, Map refs) {
		for (int r = 0; r < orig.getRowCount(); r++) {
			CellGroup layer = orig.getRow(r);

			for (int c = 0; c < layer.getCellCount(); c++) {
				Cell cell = layer.getCell(c);

				Iterator overrides = cell.overrideIterator();
				while (overrides.hasNext()) {
					CellOverride dep = (CellOverride) overrides.next();

					// Zero dependencies and synthetic cell dependencies are not recreated.
					if (dep instanceof ZeroDependency
							|| (dep instanceof CellDependency
									&& ((CellDependency) dep).isSynthetic())) {
						continue;
					}

					Cell target = dep.getTarget();

					Cell newCell = (Cell) refs.get(cell);
					Cell newTarget = (Cell) refs.get(target);

					// A dependency is copied only when both ends are in refs; for example, one
					// pointing into a skipped unenforced model is dropped.
					if (newCell != null && newTarget != null) {
						CellOverride ndep = newCell.addDependency(newTarget);
						ndep.copyFrom(dep);
						refs.put(dep, ndep);
					}
				}

				if (cell.hasNestedGrid()) {
					copyDependencies(cell.getNestedGrid(), refs);
				}
			}
		}
	}

	public static CellGroup copyLayer(CellGroup orig, Grid copyGrid, Map refs) {
		CellGroup l = copyGrid.addRow();
		l.copyFrom(orig);
		refs.put(orig, l);

		for (int i = 0; i < orig.getCellCount(); i++) {
			copyElement(orig.getCell(i), l, refs);
		}
		return l;
	}

	public static Cell copyElement(Cell orig, CellGroup layer, Map refs) {
		Cell e = layer.createCell();
		e.copyFrom(orig);
		refs.put(orig, e);

		if (orig.hasNestedGrid()) {
			copyLayerNode(orig.getNestedGrid(), e, refs);
		}
		return e;
	}

	public static CellList copyLayerNode(Grid orig, Cell owner, Map refs) {
		// Fills the nested grid that the new cell already owns instead of creating one;
		// dependencies are left to the caller's copyDependencies pass.
		CellList nodeCopy = owner.getNestedGrid();
		nodeCopy.copyFrom(orig);
		refs.put(orig, nodeCopy);

		for (int i = 0; i < orig.getRowCount(); i++) {
			copyLayer(orig.getRow(i), nodeCopy, refs);
		}

		return nodeCopy;
	}

	/**
	 * Works like copyLayerNode but copies into a grid the caller supplies, and it also copies the
	 * dependencies inside that grid.
	 */
	public static Grid copyTree(Grid orig, Grid nodeCopy, Map refs) {
		nodeCopy.copyFrom(orig);
		refs.put(orig, nodeCopy);

		for (int i = 0; i < orig.getRowCount(); i++) {
			copyLayer(orig.getRow(i), nodeCopy, refs);
		}

		copyDependencies(orig, refs);

		return nodeCopy;
	}
	
	/**Writes the XML representation of the layering system to the out stream*/
	public static void writeXml(LayeringSystem sys, OutputStream out) throws java.io.IOException {
		com.miretra.util.xml.XmlUtil.OUTPUTTER.output(sys.toElement(1), out);
	}

	/**Writes the XML representation of the checker runtime to the out stream*/
	public static void writeXml(LSRuntime checker, OutputStream out) throws java.io.IOException {
		com.miretra.util.xml.XmlUtil.OUTPUTTER.output(checker.toElement(2), out);
	}
	
	public static void writeXmlWithHeader(LSRuntime checker, OutputStream out) throws java.io.IOException {
		com.miretra.util.xml.XmlUtil.OUTPUTTER.output(checker.violationsToElement(true), out);
	}

	/**
	 * Rebuilds a system by serializing it to memory, parsing the bytes with SAXBuilder and loading
	 * the root element into a fresh system with the same separator.
	 */
	public static LayeringSystem xmlRoundTrip(LayeringSystem orig) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeXml(orig, out);
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(new ByteArrayInputStream(out.toByteArray()));

		LayeringSystem copy = new LayeringSystem(orig.getSeparator());
		copy.loadModels(doc.getRootElement());
		return copy;
	}

	/**
	 * Compares only the byte counts of the two serialized forms, not their contents.
	 */
	public static boolean xmlSizesMatch(LayeringSystem sys1, LayeringSystem sys2)
			throws Exception {
		ByteArrayOutputStream srcBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream tgtBuffer = new ByteArrayOutputStream();
		LayeringCopier.writeXml(sys1, srcBuffer);
		LayeringCopier.writeXml(sys2, tgtBuffer);
		return srcBuffer.size() == tgtBuffer.size();
	}

}
