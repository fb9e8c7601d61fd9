/*
 * Gathers size figures for a report page. Tally counts the nodes of the live graph and walks the
 * static tree once, counting modules, externals, parse errors and modules nested in modules.
 * collect writes these under a "stats" element, lists up to six parse-error nodes, sets the
 * "outer_class" property and publishes the element.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.metrics.MetricsRoot;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.collectors.PageCollector;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class AnyStatsCollector extends PageCollector {

	@Override
	public void collect(PageContext ctx) throws Exception {
		ctx.monitor.begin("Collecting stats");
		ModelComponent comp = ctx.getLiveModel(true);

		Element2 projectRoot = ctx.getStaticRoot(true);

		Tally tally = new Tally(comp, projectRoot);

		Element stats = this.addElement(ctx.getRoot(), "stats");

		Element size = this.addElement(stats, "size");
		addValue(size, "size", tally.totalCount);
		addValue(size, "modules-all", tally.modulesAll);
		addValue(this.addElement(stats, "externals"), "count", tally.externals);

		Element pe = addElement(stats, "parse-errors");
		addValue(pe, "count", tally.parseErrors.size());
		// Node 5, the sixth, is written before the cut, so ten errors list nodes 0 to 5 plus
		// "truncated-at" 5. Exactly six errors also get the marker.
		for (int i = 0; i < tally.parseErrors.size(); i++) {
			addNode(pe, (Element2) tally.parseErrors.get(i));
			if (i == 5) {
				addValue(pe, "truncated-at", 5L);
				break;
			}
		}

		// tell page generation how many nested modules there are
		ctx.setProperty("outer_class", String.valueOf((tally.modulesAll - tally.innerCount)));

		ctx.monitor.end();

		this.publish(ctx, stats);

	}

	////////////////////////////////////////////////////////////////////////////

	private class Tally {

		final List parseErrors = new ArrayList(5);

		int totalCount, modulesAll, externals, innerCount;

		/**
		 * All counting happens in the constructor, so the fields are final once collect reads
		 * them.
		 */
		Tally(ModelComponent rootLive, Element2 rootStatic) {

			this.totalCount = rootLive.graph.getNodeCount();

			this.visit(rootStatic);

		}

		/**
		 * Recurses over every node of the tree, but counts only nodes the module filter accepts. A
		 * module with integer property 1 equal to 1 goes to parseErrors, property 0 equal to 1
		 * counts as external, and a module whose parent is also a module counts as inner.
		 */
		void visit(Element2 node) {
			if (MetricsRoot.getInstance().moduleFilter.accept(node)) {
				this.modulesAll++;

				if (node.getIntProperty(1) == 1) {
					parseErrors.add(node);
				}

				if (node.getIntProperty(0) == 1) {
					externals++;
				}
				// if node parent is a module add to count of inner classes
				if (MetricsRoot.getInstance().moduleFilter.accept(node.getParent())) {
					this.innerCount++;
				}
			}

			for (ElementIterator kids = node.childIterator(); kids.hasNext();) {
				visit(kids.next());
			}
		}

	}
}
