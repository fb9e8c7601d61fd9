package com.miretra.widgets.relations;

import com.miretra.foundation.matrix.Cell;
import com.miretra.foundation.matrix.MetricSource;
import com.miretra.foundation.matrix.OrthogonalEdgeRouter;
import com.miretra.foundation.ElementFactory;
import com.miretra.foundation.matrix.MatrixEdge;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeSet;
import com.miretra.foundation.model.PriorityQueue;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.LSRDependency;
import com.miretra.foundation.relation.ReachRelationship;

import java.util.List;

/**
 * Builds relations between two sets of endpoints.
 */
public class RelationBuilder {

	/**
	 * Index 0 is the source side and 1 the target side. getEndpoints uses the same byte index.
	 */
	private final NodeSet[] endpoints = { new NodeSet(), new NodeSet() };
    /**
     * Stays null for a side unless that side came from an assembly or from a layering dependency.
     */
    private final String[] labels = {null, null};
    
    // true if built from a layering dependency
    private boolean fromGraph;
	private boolean directed = true;
	private CellDependency layering = null;
	
	private boolean unfiltered = true;
	
	/**
	 * Create a simple relation between two elements.
	 * @param a the first endpoint.
	 * @param b the second endpoint.
	 */
	public RelationBuilder(final Element2 a, final Element2 b) {
		endpoints[0].add(a);
		endpoints[1].add(b);
	}
	
	// construct a relation from the two ends of an edge
	public RelationBuilder(final MatrixEdge edge) {
		// A null edge leaves both sides empty, so isEmpty is true and toRelation returns null.
		if (edge != null)
			for (byte x = 0; x < 2; x++)
				getEndpoints(x).add(edge.getEnd(x).resolve(true));
	}
	
    /**
     * Create a relation from two cell ends.
     */
    public RelationBuilder(Cell cell) {
        // A router with a leaf adds one element. Otherwise every leaf under its assembly is added,
        // and the side is labelled with the assembly's name. A null cell leaves the builder empty.
        if (cell != null)
            for (byte end = 0; end < 2; end++) {
                OrthogonalEdgeRouter eh = cell.getSide(end).getRouter();
                if (eh.getLeaf() != null) {
                    Element2 a = ElementFactory.create(eh.getLeaf().getReference().resolve(true));
                    getEndpoints(end).add(a);
                } else {
                    collectLeaves(eh.getAssembly(), getEndpoints(end));
                    
                    labels[end] = eh.getAssembly().getDisplayName(false);
                }
            }
    }

	/**
	 * Create from a matrix cell dependency.
	 */
	public RelationBuilder(CellDependency layering) {
        this(layering, true);    
	}
	
    public RelationBuilder(CellDependency layering, boolean unfiltered) {
        this("", layering, unfiltered);
    }

	public RelationBuilder(String title, CellDependency layering, boolean unfiltered) {
		 this.layering = layering;
		 this.unfiltered = unfiltered;
		
		if (layering != null) {
			int flags = 0;
			// Source and target of each dependency go to sides 0 and 1 respectively.
			for (LSRDependency dependency : (List<LSRDependency>) layering.getDependencies()) {
				endpoints[0].add(toNode(dependency.getSource()));
				endpoints[1].add(toNode(dependency.getTarget()));
		        if(dependency.getEdge()!=null){
		           
		            // Refreshed before its flags are read, so the combined flags reflect the
		            // refreshed edge.
		            Edge e = dependency.getEdge();
		            // refresh synthetic edges here
		            if (e instanceof PriorityQueue)
		                ((PriorityQueue)e).refresh();
		            // Flags from all edges are ORed together. For example, edges with 0b01 and
		            // 0b10 give 0b11, written back to the layering after the loop.
		            flags |= e.getFlags();
		        }
			}
			layering.setFlags(flags);
		
            // With the default empty title, a label reads " 'name'", starting with a space.
            labels[0] = title + " '" + layering.getSource().getName() + "'";
            labels[1] = title + " '" + layering.getTarget().getName() + "'";

			// Makes the builder non-empty even when the dependency list was empty.
			fromGraph = true;
		}
	}
	
	// the element carried by a graph node
	private Element2 toNode(Object rn)
	{
		// Throws ClassCastException if rn is not a Node.
		return (Element2)((Node)rn).element;
	}
	
	/**
	 * Return the set of elements (may be empty).
	 * @param end the end to access (0 or 1).
	 */
	public NodeSet getEndpoints(byte end)
	{
		// An end outside 0..1 throws ArrayIndexOutOfBoundsException.
		return endpoints[end];
	}
	
	
    /**
     * Depth-first. Every child must be an OrthogonalEdgeRouter, and one without an assembly must
     * have a leaf.
     */
    private void collectLeaves(final MetricSource assembly, NodeSet set)
	{
		for (ElementIterator it = assembly.childIterator(); it.hasNext();)
		{
            OrthogonalEdgeRouter eh = (OrthogonalEdgeRouter) it.next();
			if (eh.getAssembly() != null)
				collectLeaves(eh.getAssembly(), set);
			else
				set.add(ElementFactory.create(eh.getLeaf().getReference().resolve(true)));
		}
	}
	
	public boolean isDirected() {
		return directed;
	}
	
	public void setDirected(boolean directed) {
		this.directed = directed;
	}
	
	/**
	 * Is there nothing to build a relation from?
	 */
	public boolean isEmpty() {
		return endpoints[0].size() == 0 && endpoints[1].size() == 0 && !fromGraph;
	}
	
	/**
	 * Build a relation from the configured endpoints.
	 * @return the relation, or null if the builder is empty.
	 */
    public Relationship toRelation() 
    {
    	return  buildRelation (false);
    }
    
    public Relationship buildRelation (boolean selfRelations) 
    {
    	if (isEmpty())
      		return null;
        Relationship relation;
    	// If one side has several elements and the other none, ClusterRelation throws
    	// IllegalArgumentException.
    	if (endpoints[0].size() <= 1 && endpoints[1].size() <= 1)
    		relation = new PairRelation(endpoints[0].single(), endpoints[1].single(), directed, selfRelations,
    				layering, unfiltered);
    	else
    		relation = new ClusterRelation(endpoints[0].toElements(), endpoints[1].toElements(), directed, selfRelations,
    				layering, unfiltered);
    	
		// assign labels for unclosed sides
		for (byte x = 0; x < 2; x++)
			relation.setEndpointName(x, labels[x]); 
    		
    	return relation;
    }
    
    /**
     * Create a simple relation with two endpoints, given a specific source for the edges.
     * This uses a ReachRelationship.
     * @throws IllegalArgumentException if this relation has clustered endpoints.
     */
    public Relationship getDirectedRelation(byte source) {
    	return createDirectedRelation(source, false);
    }
    
    public Relationship createDirectedRelation(byte source, boolean selfRelations) {
        if (isEmpty())
            return null;
        
        // Only single-element sides are accepted. Clusters reach the exception below.
        if (endpoints[0].size() <= 1 && endpoints[1].size() <=1) {
            Relationship r = new ReachRelationship(endpoints[0].single(), endpoints[1].single(), directed, source, selfRelations);
            // assign labels for unclosed sides
            for (byte x = 0; x < 2; x++)
                r.setEndpointName(x, labels[x]);
                
            return r;
        }
        
        throw new IllegalArgumentException("Directionalrelationship not defined for clusters");
    }
    
	@Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(endpoints[0]);
		sb.append(" --> ");
		sb.append(endpoints[1]);
		return sb.toString();
	}
	
}
