/*
 * Checks the link counts of relationships built from the shop model: reach out of or into a
 * package, a subset narrowed to one class, and the intersection of two relationships. The second
 * test checks the natural order of RankedNode.
 */
package com.miretra.foundation.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.order.RankedNode;
import com.miretra.runner.ShopModels;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RelationshipsTest {

  @Test
  void reachSubsetAndIntersection() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    Element2 core = model.findElement("package:shop.core"), util = model.findElement("package:shop.util");
    Element2 cart = model.findElement("shop.core.Cart");

    ReachRelationship coreToUtil = new ReachRelationship(core, util, true, Edge.START_SIDE, false);
    assertEquals(3, coreToUtil.getLinkCount());
    ReachRelationship fromCore = new ReachRelationship(core, null, true, Edge.START_SIDE, false);
    // core reaches util by 3 links and reaches anything by 3 as well, so every link leaving core
    // ends in util.
    assertEquals(3, fromCore.getLinkCount());
    assertEquals("<any>", fromCore.endpointName(Edge.END_SIDE));
    ReachRelationship intoCore = new ReachRelationship(core, null, true, Edge.END_SIDE, false);
    assertEquals(2, intoCore.getLinkCount());

    SubsetRelationship fromCart = new SubsetRelationship(fromCore, cart, null);
    assertEquals(1, fromCart.getLinkCount());
    // The subset keeps cart as its only start endpoint.
    assertEquals(cart, fromCart.endpoints(Edge.START_SIDE)[0]);
    // Cart's single link is also one of core's links to util, so the intersection keeps 1.
    assertEquals(1, new IntersectionRelationship(coreToUtil, fromCart).getLinkCount());

    ReachRelationship summary = new ReachRelationship(core, util, false, Edge.START_SIDE, false);
    assertEquals(3, summary.getLinkCount());
    // A summary relationship still counts 3 links but cannot be narrowed into a subset.
    assertThrows(IllegalArgumentException.class, () -> new SubsetRelationship(summary, cart, null));
  }

  @Test
  void rankedOrderingSortsByPriorityThenHigherIndex() throws Exception {
    RankedNode a = new RankedNode(null, 1), b = new RankedNode(null, 5, 1), c = new RankedNode(null, 2, 1);
    RankedNode[] ranked = { c, b, a };
    // Sorting the array c, b, a must give a, b, c.
    Arrays.sort(ranked);
    assertEquals(Arrays.asList(a, b, c), Arrays.asList(ranked));
  }
}
