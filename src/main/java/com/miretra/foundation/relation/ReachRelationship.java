package com.miretra.foundation.relation;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.Relationship;

public class ReachRelationship extends Relationship {

  private final Element2[] ends;
  
  /**
   * @param e0 the start element
   * @param e1 the end element, or null for any
   */
  public ReachRelationship(Element2 e0, Element2 e1, 
                           boolean detail, 
                           byte side, boolean stayInParent) {

    super(detail);

    ends = new Element2[] { e0, e1 };
    
    // Trivial cases still reach finish() but collect no edges. These are identical ends (including
    // both null) or an empty end.
    if (!isTrivial())
      collectEdges(ends[0], ends[0], side, ends[1], stayInParent);
    
    finish();

  }

  /**
   * Visits parent and every descendant, recording edges on the given side that leave start. When
   * end is set, the reached element must also lie within end.
   */
  private void collectEdges(Element2 start, Element2 parent, byte side, Element2 end, boolean stayInParent) {

    // scan forward across known edges
    if (parent.isAssembly()) {
      EdgeIterator eIt = ((Assembly)parent).getNode().edgeIterator(side);
      while (eIt.hasNext()) {
        Edge e = eIt.next();
        
        // An edge that already has a link in the model is skipped unless stayInParent is set.
        if (start.getModel().getLinkFor(e)!=null && !stayInParent)
          continue;
        
        Node toNode = e.oppositeNodeAt(side);
        Element2 to = parent.getModel().getElement(toNode);
        
          // look for reached element and check it is reachable down to
          // selected end
          if (to!=null && !to.isWithin(start) && (end==null || to.isWithin(end))) {
            super.addEdge(e, parent, to, side);
          }
          
        }

    }

    // repeat the collection for each child
    ElementIterator eIt = parent.childIterator();
    while (eIt.hasNext())
      collectEdges(start, eIt.next(), side, end, stayInParent);

  }

  /**
   * Gets the selected end in this relationship.
   */
  final public Element2 getEnd(byte side) {
    return ends[side];
  }

  @Override
  public final Element2[] endpoints(byte side) {
    // A null end gives an empty array rather than null.
    return ends[side]==null ? new Element2[0] : new Element2[] { ends[side] };
  }

  @Override
  public String endpointName(byte side) {
    return getEnd(side)==null ? "<any>" : getEnd(side).getDisplayName(false);
  }
  
  public final boolean isTrivial() {
    // Both ends null compare equal here, so an open-ended reach with no start counts as trivial.
    return ends[0]==ends[1] ||
              (ends[0]!=null && ends[0].isEmpty()) ||
              (ends[1]!=null && ends[1].isEmpty());
  }

  
}
