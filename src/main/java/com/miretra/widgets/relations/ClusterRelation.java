/*
 * Builds a relationship whose two sides are arrays of elements by collecting graph edges that run
 * from side-A elements into side-B elements. The constructor checks both arrays, then fills the
 * relation in one of two ways: from the EdgeDependency entries of a cell dependency, or by walking
 * each side-A element and its descendants recursively. It calls finish once all edges are added,
 * and every edge is added on side 0.
 */
package com.miretra.widgets.relations;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.EdgeDependency;

/**
 * A relationship between two non-empty clusters of elements.
 */
public class ClusterRelation extends Relationship {

	/**
	 * Stored as given and returned as is by endpoints, so a change to either array is seen both
	 * here and by its holder.
	 */
	private final Element2[] sideA, sideB;
	
	/**
	 * Create a directed relation.
	 * @param sideA a set of at least one endpoint on one side.
	 * @param sideB a set of at least one endpoint on the other side.
	 */
	public ClusterRelation(Element2[] sideA, Element2[] sideB) {
		this(sideA, sideB, true, false, null, true);
	}
	
	public ClusterRelation(Element2[] sideA, Element2[] sideB, boolean directed, 
	        boolean selfRelations, CellDependency matrix, boolean filter) {
		super(directed);
		
		// Null or empty arrays and null entries are rejected before anything is stored, which lets
		// later code use sideA[0] and call methods on every element.
		if (sideA == null || sideB == null || sideA.length == 0 || sideB.length == 0)
			throw new IllegalArgumentException();
		for (int x = 0; x < sideA.length; x++)
			if (sideA[x] == null)
				throw new IllegalArgumentException();
		for (int x = 0; x < sideB.length; x++)
			if (sideB[x] == null)
				throw new IllegalArgumentException();
		
		this.sideA = sideA;
		this.sideB = sideB;
		
		// The dependency path runs only when filter is set and a dependency is given, and it uses
		// the view of the first side-A element for all lookups.
		if(filter && matrix!=null)
		    addLayeringEdges(sideA[0].getView(), matrix , selfRelations);
		else for (int x = 0; x < sideA.length; x++)
			addEdgesFromCluster(sideA[x], sideA[x], (byte)0, selfRelations);
		
		finish();
	}
	
	@Override
    public Element2[] endpoints(byte side) {
		// Side 0 gives sideA, and any other value, not just 1, gives sideB.
		return side == 0 ? sideA : sideB;
	}
	
	@Override
    public String endpointName(byte side) {
		// For example, a side of three elements is named <cluster (3)>.
		return "<cluster (" + endpoints(side).length + ")>";
	}
	
    private void addLayeringEdges(ModelComponent layn, CellDependency dependency , boolean selfRelations) {
        // Only EdgeDependency entries add edges; other dependency objects are ignored.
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
                // When getEdgeTo gives null, the dependency's own edge is added between the same
                // two assemblies instead.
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
	 * from stays the top cluster element throughout while el moves over it and its descendants, so
	 * the isWithin(from) test drops edges between parts of the same cluster.
	 */
	private void addEdgesFromCluster(final Element2 from, final Element2 el, final byte side, boolean selfRelations) {
	    if (el.isAssembly()) {
	        final EdgeIterator it = ((Assembly)el).getNode().edgeIterator(side);
source_loop:
	        while(it.hasNext()) {
	            Edge e = it.next();
	            
	            // Keeps e unless a restructuring of from's hierarchy added it, or when selfRelations allows it.
	            if ( ! (from.getView().findEdge(e) == null || selfRelations) )
	                continue;

	            Node node = e.oppositeNodeAt(side);
	            Element2 other = el.getView().getElement(node);
	            // The other end must lie outside from and within at least one sideB element.
	            if (other != null && !other.isWithin(from)) {
	                for (int x = 0; x < sideB.length; x++) {
	                    if (other.isWithin(sideB[x])) {
	                        super.addEdge(e, el, other, side);
	                        // Moves on to the next edge, so an edge whose far end lies within
	                        // several overlapping sideB elements is added only once.
	                        continue source_loop;
	                    }
	                }
	            }
	        }
	        
	    }
		
		// Children are walked whether or not el is an assembly, so assemblies nested under other
		// elements still add their edges.
		for (ElementIterator it2 = el.childIterator(); it2.hasNext();) {
			addEdgesFromCluster(from, it2.next(), side, selfRelations);
		}
		
	}

}
