package com.miretra.widgets.relations;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.EdgeDependency;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A simple relationship consisting of at most a single pair of endpoints.
 */
public class PairRelation extends Relationship {

	/**
	 * ends[0] is from and ends[1] is to. A null end stands for "any".
	 */
	private final Element2[] ends;
	
	/**
	 * Create a relation.
	 * @param ends the endpoints.
	 * @param directed whether the relation is directional.
	 */
	public PairRelation(Element2[] ends, final boolean directed) {
		// ends must hold at least two entries.
		this(ends[0], ends[1], directed, false, null, true);
	}
	
	public PairRelation(final Element2 from, final Element2 to, final boolean directed)
	{
		this(from, to, directed, false, null, true);
	}
	
	/**
	 * Create a relation.
	 * @param from the left-hand endpoint.
	 * @param to the right-hand endpoint.
     * @param directed whether the relation is directional.
	 * @param selfRelations whether edges that a restructuring added are included.
	 */
	public PairRelation(final Element2 from, final Element2 to, boolean directed,
	        boolean selfRelations, CellDependency layering, boolean unfiltered) {
		
		super(directed);
		this.ends = new Element2[] {from, to};
		
		// Degenerate relations get no edges, but finish() still runs.
		if (!isDegenerate()) {
            // walk from a non-null end, preferring the first
            int start;
            // At least one end is non-null here, since two null ends are equal and therefore
            // degenerate.
            if (ends[0] == null) start = 1;
            else if (ends[1] == null) start = 0;
            else start = 0;
            
            // With a layering dependency, from must be non-null because its graph is used.
            if (unfiltered && layering != null) 
            	addLayeringEdges(from.getView(), layering, selfRelations);
            else
                addEdgesFrom(ends[start], ends[start], (byte) start, ends[Edge.opposite((byte) start)], selfRelations);
        }
        finish();
	}
	
    /**
     * Edges that a restructuring added are skipped unless selfRelations is set. Both ends must be
     * assemblies, and a real edge between them is preferred over the layering edge. All edges are
     * added on side 0.
     */
    private void addLayeringEdges(ModelComponent layn, CellDependency dependency , boolean selfRelations) {
        for (Object otherDep : dependency.getDependencies()) {
            if (otherDep instanceof EdgeDependency) {
                Edge otherDepEdge = ((EdgeDependency)otherDep).edge;
                if (layn.findEdge(otherDepEdge) != null && !selfRelations)
                    continue;
                Element2 source = layn.getElement(otherDepEdge.from);
                Element2 target = layn.getElement(otherDepEdge.to);
                
                if (!source.isAssembly() || !target.isAssembly())
                    continue;

                Node sourcen = ((Assembly)source).getNode();
                Node targetn = ((Assembly)target).getNode();
                Edge realEdge = sourcen.getEdgeTo(targetn);
                
                if (realEdge != null) {
                    if (layn.findEdge(realEdge) != null && !selfRelations)
                        continue;
                    // prefer the real edge between the two assemblies
                    super.addEdge(realEdge, source, target, (byte) 0);
                }
                else {
                    // no real edge, so use the layering edge itself
                    super.addEdge(otherDepEdge, source, target, (byte) 0);
                }
            }
            
            
        }
    }
    
	
	/**
	 * Walk down the from and to assembly structures to find the pairs of edges between
	 * subelements.
	 */
	private void addEdgesFrom(final Element2 from, final Element2 el, final byte side, 
	        final Element2 dontWalkInto, boolean selfRelations) {
		
	    // Only leaf assemblies contribute edges. The recursion below still visits every child.
	    if (el.isAssembly() && !el.hasChildren()) {
	        final EdgeIterator it = ((Assembly)el).getNode().edgeIterator(side);
	        while(it.hasNext()) {
	            Edge e = it.next();
	            // Keeps e unless a restructuring of from's hierarchy added it, or when selfRelations allows it.
	            if ( ! (from.getView().findEdge(e) == null || selfRelations) )
	                continue;

	            Node opp = e.oppositeNodeAt(side);
	            Element2 se = el.getView().getElement(opp);
	            // The opposite element must be a leaf, lie outside from, and lie within the other
	            // end. A null other end accepts any element.
	            if (se != null && !se.hasChildren() && !se.isWithin(from) 
	            		&& (dontWalkInto == null || se.isWithin(dontWalkInto))
	            		)
	                super.addEdge(e, el, se, side);
	        }
	    }
		
		for (final ElementIterator it2 = el.childIterator(); it2.hasNext();)
			addEdgesFrom(from, it2.next(), side, dontWalkInto, selfRelations);
	}
	
	/**
	 * Get the endpoint element; may be null for a wildcard side.
	 * @param end 0 or 1 for the left/first or right/second endpoint.
	 */
	public final Element2 getEnd(final byte end) {
		return this.ends[end];
	}
	
	/**
	 * The elements at one side of the links, each once, in the order found.
	 * @param side 0 for the from side, 1 for the to side.
	 */
	public final Set elementsVia(final byte side) {
		final Set result = new LinkedHashSet();
		for (final Iterator it = getLinks().iterator(); it.hasNext();)
			result.add(((Link) it.next()).elementAt(side));
		return result;
	}
	
	// Relation overrides
	
	@Override
    public final Element2[] endpoints(byte end) {
		// Returns a new array on each call, which is empty for a null end.
		return ends[end] == null ? new Element2[0] : new Element2[] { ends[end] };
	}
	
	@Override
    public String endpointName(byte end) {
		return getEnd(end) == null ? "<any>" : getEnd(end).getDisplayName(false);
	}
	
	/**
	 * Is this relation 'degenerate'. This is true if both ends identical or if either end is a hidden element.
	 */
	public final boolean isDegenerate() {
		// && binds tighter than ||. Identical ends include both being null.
		return ends[0] == ends[1] || ends[0] != null && ends[0].isHidden() || ends[1] != null && ends[1].isHidden();
	}

}
