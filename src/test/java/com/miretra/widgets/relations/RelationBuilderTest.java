package com.miretra.widgets.relations;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.analysis.ElementalEdge;
import com.miretra.foundation.analysis.InferredEdge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.matrix.MetricSource;
import com.miretra.foundation.matrix.OrthogonalEdgeRouter;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.PriorityQueue;
import org.junit.jupiter.api.Test;

public class RelationBuilderTest {

  @Test
  public void matrixEdgesGiveTheirElementsAndGroupsTheirLeaves() {
    Graph model = new Graph();
    Assembly a = new Assembly(model.addNode(() -> "a"));
    Assembly b = new Assembly(model.addNode(() -> "b"));
    Assembly c = new Assembly(model.addNode(() -> "c"));
    a.getNode().connectTo(c.getNode()).setWeight(2);
    b.getNode().connectTo(c.getNode()).setWeight(3);
    Element2 pkg = new Element2("pkg", "pkg"), inner = new Element2("inner", "inner");
    Element2 empty = new Element2("empty", "empty");
    pkg.addChild(a);
    pkg.addChild(inner);
    pkg.addChild(empty);
    inner.addChild(b);

    // A cell from a group row to a leaf column: every leaf under the group, labelled by its name.
    Graph headers = new Graph();
    Node row = headers.addNode(new OrthogonalEdgeRouter(new MetricSource(pkg)));
    Node column = headers.addNode(new OrthogonalEdgeRouter(c));
    RelationBuilder cell = new RelationBuilder(new ElementalEdge(row, column));
    assertEquals(java.util.List.of(a, b), cell.getEndpoints((byte) 0).items());
    assertSame(c, cell.getEndpoints((byte) 1).single());
    assertFalse(cell.isEmpty());

    // An inferred edge between nodes that carry elements gives one element a side.
    Graph groups = new Graph();
    Node pkgNode = groups.addNode(pkg), cNode = groups.addNode(c);
    RelationBuilder inferred = new RelationBuilder(new InferredEdge(pkgNode, cNode));
    assertSame(pkg, inferred.getEndpoints((byte) 0).single());
    assertSame(c, inferred.getEndpoints((byte) 1).single());

    // A synthetic edge between groups takes the flags and summed weight of the dependencies below.
    a.getNode().getEdgeTo(c.getNode()).setFlags(1);
    b.getNode().getEdgeTo(c.getNode()).setFlags(2);
    PriorityQueue synthetic = new PriorityQueue(pkgNode, cNode);
    synthetic.refresh();
    assertEquals(3, synthetic.getFlags());
    assertEquals(5, synthetic.getWeight());

    assertTrue(new RelationBuilder((ElementalEdge) null).isEmpty());
  }
}
