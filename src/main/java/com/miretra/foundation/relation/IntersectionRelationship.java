package com.miretra.foundation.relation;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
*
* This is similar to subset but acts with 2 relationships rather than one.
* 
* It:
* Takes 2 relationships (base, filter)
* add edges that are in base and in filter
* 
* This means you can adjust one relationship with another.
*/

public class IntersectionRelationship extends Relationship {

  private final Relationship relationships[] = new Relationship[2];
  
  public IntersectionRelationship(Relationship r1, Relationship r2) {
    super(true);

    if (r1==null || !r1.isDetailed() 
                 || r2==null || !r2.isDetailed()) 
               throw new IllegalArgumentException("IntersectionRelationship requires two valid base relationships in detail mode");

    relationships[0] = r1;
    relationships[1] = r2;

    // Copies r1's links so retainAll leaves r1 untouched. What remains are the links found in both
    // relationships.
    Set<Link> edges = new HashSet<Link>(r1.getLinks());
    edges.retainAll(r2.getLinks());
    
    Iterator<Link> iEdges = edges.iterator();
    while (iEdges.hasNext()) {
      Link edge = iEdges.next();
      super.addLink(edge);
    }

    finish();
  }

  @Override
  public Element2[] endpoints(byte side) {
	  // Side indexes the array, so start-side endpoints come from r1 and end-side endpoints from
	  // r2.
	  return  relationships[side].endpoints(side);
  }

  @Override
  public String endpointName(byte side) {
    return   relationships[side].endpointName(side);
  }

}
