/*
 * Tags the assemblies reached along dependencies from the leaves in the tag set. TagDispatch calls
 * back this visitor; only tagLeaf records anything, gathering directly reached elements into a
 * set. An optional depth-first closure then follows graph edges further, and each reached assembly
 * is finally tagged through tagElement.
 */
package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.seaview.browser.TagDispatch;
import com.miretra.seaview.browser.TagSet;
import com.miretra.widgets.relations.PairRelation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DependencyTagger extends DefaultTagger {
	
	/**
	 * Edge side that steers both the PairRelation lookup and the closure's edge iteration; the
	 * popup menu passes Edge.START_SIDE or Edge.END_SIDE.
	 */
	public final byte direction;
	public final boolean transitive;
	
	private Set reached;
	private boolean includeStart;
	
	public DependencyTagger(byte direction, boolean transitive) {
		this.direction = direction;
		this.transitive = transitive;
	}
	
	
	@Override
	protected void tagAll(TagSet context) {
		
		// A fresh set on each apply, so elements reached in an earlier run are not tagged again.
		this.reached = new HashSet();
		includeStart = false;
		
		TagDispatch.dispatch(context, this);		// directly reached nodes at bottom-level
		
		if (transitive) {
			reached = closure(reached, direction);	// all reached nodes
		}
		
		// tag the reached nodes:
		for (Iterator it=reached.iterator(); it.hasNext();) {
			// Every element in reached must be an Assembly, or this cast throws.
			tagElement((Assembly)it.next());
		}
		
	}
	
	
	/**
	 * Records the assemblies directly reached from a leaf element.
	 *
	 * @param leaf Leaf element from the tag context. 
	 */
	public void tagLeaf(Element2 leaf) {
		if (this.includeStart) {
			if (leaf.isAssembly())	{
				this.reached.add(leaf);
			}
			this.includeStart = false;
		}
		
		// With direction 1 the leaf fills the second slot of the pair, otherwise the first;
		// elements found via the opposite side are then collected.
		PairRelation pairMaker = this.direction==1? 
				new PairRelation(null, leaf, true) :
				new PairRelation(leaf, null, true);
		
		for (Iterator it=pairMaker.elementsVia(Edge.opposite(this.direction)).iterator(); it.hasNext();) {
			this.reached.add(it.next());
		}
	}
	
	
	public void tagElementalEdge(Edge e) {
		// do nothing
	}
	
	public void tagAssociation(Link link) {
		// do nothing
	}
	
	public void tagEdgesOf(Relationship r) {
		// do nothing
	}


	private Set closure(Set set,byte direction) {
		// The result holds the starting assemblies as well as everything reachable from them; the
		// visited check ends cycles, so A to B to A stops when A comes round again.
		Set res = new HashSet();
		
		for (Iterator it=set.iterator(); it.hasNext();) {
			closureVisit(res, direction, (Assembly)it.next());
		}
		return res;
	}
	
	private void closureVisit(Set visited,byte direction,Assembly current) {
		if (!visited.contains(current)) {
			
			visited.add(current);
			
			Node me = current.getNode();
			for (EdgeIterator it=me.edgeIterator(direction); it.hasNext();) {
				Edge edge = it.next();
				
				Assembly neighbor = (Assembly)current.getView().getElement(edge.oppositeNodeAt(direction));
				// Edges whose far node has no element in the current view are skipped.
				if (neighbor!=null) {
					closureVisit(visited, direction, neighbor);
				}
			}
		}
	}


}
