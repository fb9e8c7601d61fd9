package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.analysis.MetricSource;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.TagDispatch;
import com.miretra.seaview.browser.TagSet;
import com.miretra.seaview.browser.TagVisitor;

/**
 * Taggers driven by TagDispatch, which calls back the TagVisitor methods for each item in the tag
 * set. By default, graphs, cells and layering dependencies are only logged.
 */
public abstract class DefaultTagger extends AbstractTagger implements TagVisitor {
	
	/**
	 * Overridden - see {@link com.miretra.seaview.browser.common.tagging.AbstractTagger#tagAll(TagSet)}.
	 */
	@Override
	protected void tagAll(TagSet context) {
		TagDispatch.dispatch(context, this);
	}
	
	
	/**
	 * Tags the items of the member's graph.
	 */
	public final void tagMember(MetricSource member) {
		// Only subclasses that override tagGroupItems, such as GroupItemsTagger and
		// GraphEdgesTagger, make members taggable.
		tagGroupItems(member.getGraph());
	}
	
	
	/**
	 * Tags the items of a graph. Not supported by default - only logs.
	 * 
	 * @param monitoredGraph Graph whose items to tag.
	 */
	public void tagGroupItems(Graph monitoredGraph) {
		HeadwayLogger.info("Tagging currently disabled for objects of type graph");
	}
	
	
	
	/**
	 * Logs an item of unknown type that could not be tagged.
	 * 
	 * @param item The unknown item encountered.
	 */
	public final void tagUnknown(Object item) {
		// item must be non-null, because getClass is called on it.
		HeadwayLogger.info("Unknown object type in tag context: " + item.getClass());
	}
	
	
	/**
	 * Tagging of a {@link RuntimeCell} is not supported - only logs.
	 * 
	 * @param cell The cell from the tag context. 
	 */
	public final void tagCell(RuntimeCell cell) {
		HeadwayLogger.info("Tagging currently disabled for objects of type LSRCell");
	}
	
	
	/**
	 * Tagging of a layering dependency is not supported - only logs.
	 *
	 */
	public final void tagDependency(CellDependency dep) {
		HeadwayLogger.info("Tagging currently disabled for objects of type LSROverride");
	}

}
