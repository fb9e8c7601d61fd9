/*
 * Builds an enforced layering model with two rows, "ui" and "core", each with one cell matched by
 * package pattern. It checks two opposite dependencies between a ui node and a core node through
 * an LSRuntime. It then wraps the runtime's first node in a LayeringDiagram and renders it off
 * screen. The diagram has no image until generateImage is called explicitly.
 */
package com.miretra.assemblies.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.EdgeDependency;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.seaview.pages.LayeringViewSettings;
import com.miretra.util.Resources;
import com.miretra.widgets.icons.IconCache;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The diagram the plug-in shows for a checked architecture diagram, drawn off screen. */
class LayeringDiagramTest {

	@Test
	void drawsTheDiagramWithItsViolations() throws Exception {
		LayeringSystem sys = new LayeringSystem('.');
		LayerCollection d = sys.addModel();
		d.setName("layers");
		d.setEnforced(true);
		String[][] rows = {{"ui", "ui.*"}, {"core", "core.*"}};
		for (int i = 0; i < rows.length; i++) {
			// Row i gets a single cell, so getCell(0) is the cell just created, named and
			// patterned from rows[i].
			d.addRow();
			d.getRow(i).createCell().setName(rows[i][0]);
			d.getRow(i).getCell(0).setPattern(rows[i][1]);
		}
		LSRuntime runtime = new LSRuntime(sys, false);
		Graph g = new Graph();
		Node ui = g.getOrCreateNode("ui.View", true), core = g.getOrCreateNode("core.Model", true);
		// Checking both directions between the same pair means one of them breaks the layering
		// whichever way the rows are ordered, which gives the single violation asserted below.
		runtime.checkDependency(new EdgeDependency(ui.connectTo(core)), null);
		runtime.checkDependency(new EdgeDependency(core.connectTo(ui)), null);

		LayeringViewSettings settings = new LayeringViewSettings(null, new IconCache(Resources.getDefault().resolve("/images/")), false);
		LayeringDiagram diagram = new LayeringDiagram(runtime.getNode(0), null, settings);
		assertEquals("layers", diagram.getName());
		assertEquals(1, diagram.getNumViolations());
		assertNull(diagram.getImage());
		diagram.generateImage();
		BufferedImage image = diagram.getImage();
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
	}
}
