package layout.genealogy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import y.graph.Node;
import y.graph.NodeMap;

class FamilyTreeLayouterTest {

  GraphMappings g = new GraphMappings();
  NodeMap types = g.createNodeMap();

  Node person(String type) {
    Node v = g.createNode();
    g.setSize(v, 60, 30);
    types.set(v, type);
    return v;
  }

  /** A family node joining the partners and leading to the children. */
  Node family(Node a, Node b, Node[] children) {
    Node f = g.createNode();
    g.setSize(f, 10, 10);
    types.set(f, FamilyTreeLayouter.FAMILY_VALUE);
    g.createEdge(a, f);
    g.createEdge(b, f);
    for (int i = 0; i < children.length; i++) {
      g.createEdge(f, children[i]);
    }
    return f;
  }

  /** The family node lies between the two partners in x. */
  void between(Node a, Node f, Node b) {
    assertTrue(Math.min(g.getCenterX(a), g.getCenterX(b)) < g.getCenterX(f)
        && g.getCenterX(f) < Math.max(g.getCenterX(a), g.getCenterX(b)));
  }

  @Test
  void generationsInLayersPartnersSideBySide() {
    Node grandpa = person(FamilyTreeLayouter.MALE_VALUE), grandma = person(FamilyTreeLayouter.FEMALE_VALUE);
    Node son = person(FamilyTreeLayouter.MALE_VALUE), daughter = person(FamilyTreeLayouter.FEMALE_VALUE);
    Node wife = person(FamilyTreeLayouter.FEMALE_VALUE), grandchild = person(FamilyTreeLayouter.MALE_VALUE);
    Node f1 = family(grandpa, grandma, new Node[] {son, daughter});
    Node f2 = family(son, wife, new Node[] {grandchild});
    g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setParentOrder(FamilyTreeLayouter.PARENT_ORDER_MALE_RIGHT);
    layouter.doLayout(g);

    // each generation is a row below the one before it
    assertEquals(g.getCenterY(grandpa), g.getCenterY(grandma), 1e-6);
    assertEquals(g.getCenterY(son), g.getCenterY(wife), 1e-6);
    assertEquals(g.getCenterY(son), g.getCenterY(daughter), 1e-6);
    assertTrue(g.getCenterY(grandpa) < g.getCenterY(son) && g.getCenterY(son) < g.getCenterY(grandchild));
    // the partners stand next to each other with their family node between them
    between(grandpa, f1, grandma);
    between(son, f2, wife);
    // PARENT_ORDER_MALE_RIGHT: the men stand right of their wives
    assertTrue(g.getCenterX(grandpa) > g.getCenterX(grandma) && g.getCenterX(son) > g.getCenterX(wife), "men left");
    assertEquals(0, LayoutChecks.overlaps(g));
  }

  /**
   * Without a parent order the two-pass layout runs: a son and a daughter of two couples marry,
   * and the couple is mirrored where needed so that the edges from their parents' families don't
   * cross.
   */
  @Test
  void withoutParentOrderTheParentsEdgesDontCross() {
    Node a = person(FamilyTreeLayouter.MALE_VALUE), b = person(FamilyTreeLayouter.FEMALE_VALUE);
    Node c = person(FamilyTreeLayouter.MALE_VALUE), d = person(FamilyTreeLayouter.FEMALE_VALUE);
    Node son = person(FamilyTreeLayouter.MALE_VALUE), daughter = person(FamilyTreeLayouter.FEMALE_VALUE);
    Node kid = person(FamilyTreeLayouter.MALE_VALUE);
    Node f1 = family(a, b, new Node[] {son});
    Node f2 = family(c, d, new Node[] {daughter});
    family(son, daughter, new Node[] {kid});
    g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    layouter.setParentOrder(FamilyTreeLayouter.PARENT_ORDER_NONE);
    layouter.doLayout(g);

    assertEquals(g.getCenterY(son), g.getCenterY(daughter), 1e-6);
    assertEquals(g.getCenterX(f1) < g.getCenterX(f2), g.getCenterX(son) < g.getCenterX(daughter), "crossing");
  }
}
