/*
 * Builds a detailed relationship from the links of a detailed base whose start and end elements
 * fall within the given bounds, where a null bound means no restriction on that side.
 */
package com.miretra.foundation.relation;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;

import java.util.Iterator;

public class SubsetRelationship extends Relationship {

  private final Relationship base;
  private final Element2[] bounds = new Element2[2];
  
  public SubsetRelationship(Relationship r, Element2[] bounds) {
    
    // Only the first two entries of the array are used.
    this(r, bounds[0], bounds[1]);
    
  }

  public SubsetRelationship(Relationship r, Element2 e0, Element2 e1) {

    super(true);

    if (r==null || !r.isDetailed()) throw new IllegalArgumentException("SubsetRelationship requires a valid base relationship in detail mode");
    
    base = r;
    
    bounds[0] = e0;
    bounds[1] = e1;
    
    Iterator<Link> edges = r.getLinks().iterator();
    while (edges.hasNext()) {
      Link edge = edges.next();
      // A link is kept only when both sides pass, e.g. bounds (P, null) keep every base link whose
      // start lies within P.
      if (matchesSide(edge, Edge.START_SIDE) && matchesSide(edge, Edge.END_SIDE))
        super.addLink(edge);
    }
    
    finish();

  }
  
  private boolean matchesSide(Link edge, byte side) {
    return bounds[side]==null ||
           edge.elementAt(side).isWithin(bounds[side]);
  }
  
  @Override
  public Element2[] endpoints(byte side) {
    // An unbounded side reports the base relationship's endpoints instead.
    return bounds[side]==null ? 
           base.endpoints(side) : 
             new Element2[] { bounds[side] };
  }

  @Override
  public String endpointName(byte side) {
    // Likewise, an unbounded side takes its name from the base.
    return bounds[side]==null ? 
           base.endpointName(side) : 
             bounds[side].toString();
  }

}
