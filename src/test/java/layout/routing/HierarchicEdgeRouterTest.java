/*
 * Runs HierarchicEdgeRouter on small grouped graphs whose group, node id and parent id data come
 * from GraphMappings providers, while the layering data, resolver, chains and layer list are
 * reflective proxies backed by maps and arrays in the test. The first test puts a group's begin
 * and end borders and three other nodes in one layer, calls route, distributeNodes, alignLayer and
 * layout in that order, and checks the resulting order and the group's entry in a channel. The
 * second builds four layers crossed by one edge through two flag 6 nodes and reads back the group
 * each of them was given.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.geometry.Point3;
import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;

class HierarchicEdgeRouterTest {

  /** A node's layering data: its kind (12/13 = begin/end border of a group) and its owner. */
  private static Flags.NodeInfo info(byte flag, Node[] owner) {
    // The proxy shares owner with the caller: setNode stores its argument in owner[0] and getGroup
    // returns it, so the test can read what the router assigned.
    return (Flags.NodeInfo) Proxy.newProxyInstance(Flags.NodeInfo.class.getClassLoader(),
        new Class[] {Flags.NodeInfo.class}, (p, m, args) -> {
          switch (m.getName()) {
            case "getFlag": return flag;
            case "getGroup": return owner[0];
            case "setNode": owner[0] = (Node) args[0]; return null;
            default:
              Class r = m.getReturnType();
              // Other methods answer zero, false or null by return type, since a handler returning
              // null for a primitive return type makes the proxy call throw NullPointerException.
              return r == int.class ? (Object) 0 : r == byte.class ? (Object) (byte) 0 : r == boolean.class ? (Object) false : null;
          }
        });
  }

  @Test
  void keepsTheMembersOfAGroupTogetherInsideItsBordersAndRegistersItsBorderInTheChannel() {
    GraphMappings g = new GraphMappings();
    Node group = g.createNode(), begin = g.createNode(), a = g.createNode(), b = g.createNode(),
        c = g.createNode(), end = g.createNode();
    Node[] all = {group, begin, a, b, c, end};
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    groups.setBool(group, true);
    Map infos = new HashMap();
    for (int i = 0; i < all.length; i++) {
      // Ids follow the array index, so the group is n0, the id that begin, a, c and end name as
      // their parent; b gets no parent.
      ids.set(all[i], "n" + i);
      byte flag = (byte) (all[i] == begin ? 12 : all[i] == end ? 13 : 0);
      infos.put(all[i], info(flag, new Node[1]));
      g.setSize(all[i], 30, 30);
      // Nodes stand 50 apart along x at y 100: begin at 50, a at 100, b at 150, c at 200, end at
      // 250.
      g.setLocationCoords(all[i], 50 * i, 100);
    }
    for (Node n : new Node[] {begin, a, c, end}) {
      parents.set(n, "n0");
    }
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    // Every call, whatever the method, answers the infos entry of its first argument.
    ElementResolver resolver = (ElementResolver) Proxy.newProxyInstance(ElementResolver.class.getClassLoader(),
        new Class[] {ElementResolver.class}, (p, m, args) -> infos.get(args[0]));
    NodeList layer = new NodeList();
    // b starts between the group's members a and c.
    for (Node n : new Node[] {begin, a, b, c, end}) {
      layer.add(n);
    }
    // The chain hands out this same list, so any reordering by the router shows in layer; the
    // layer list has size 1 and answers chain to every other call.
    NodeChain chain = (NodeChain) Proxy.newProxyInstance(NodeChain.class.getClassLoader(),
        new Class[] {NodeChain.class}, (p, m, args) -> m.getName().equals("getNodes") ? layer
            : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == byte.class ? (Object) (byte) 0 : null);
    NodeLayer layers = (NodeLayer) Proxy.newProxyInstance(NodeLayer.class.getClassLoader(),
        new Class[] {NodeLayer.class}, (p, m, args) -> m.getName().equals("size") ? (Object) 1 : chain);

    HierarchicEdgeRouter router = new HierarchicEdgeRouter(g, resolver, null);
    assertTrue(router.isActive());
    router.route(layers);
    router.distributeNodes(layers);
    ChannelLayout channel = new ChannelLayout(new Point3(0, 400, 40), new Point3(0, 400, 60));
    router.alignLayer(channel, chain, true, 10);
    router.layout(layers);

    StringBuilder order = new StringBuilder();
    for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
      order.append(cell.getInfo() == b ? "b" : cell.getInfo() == a ? "a" : cell.getInfo() == c ? "c" : "|");
    }
    // b, the one node without the group as parent, ends up behind the end border while a and c
    // stay between the borders.
    assertEquals("|ac|b", order.toString());
    LayoutNode data = router.getNodeData(group);
    assertTrue(channel.contains(data));
    assertEquals(100, channel.getCoordinate(data), 1e-9);
    // These match begin's x, 50, for the start and end's x plus its width, 250 + 30 = 280, for the
    // end, with the nodes' y, 100, as the coordinate.
    assertEquals(50, channel.getSpan(data).start, 1e-9);
    assertEquals(280, channel.getSpan(data).end, 1e-9);
    // the layers are 20 apart; widening the channel to 30 moves the group's top border down too
    assertEquals(15, router.growTo(channel, 30, 5), 1e-9);
    assertEquals(110, channel.getCoordinate(data), 1e-9);
  }

  /**
   * A in g1 at layer 0 feeds B in g2 at layer 3 through the flag 6 dummies P and N; C and D
   * stretch g1 over layers 0-1 and g2 over layers 2-3, and layer 0 holds width members of g1.
   * Returns g1 and the groups that P and N go to.
   */
  static Node[] dummyOwners(int width) {
    GraphMappings g = new GraphMappings();
    Node g1 = g.createNode(), g2 = g.createNode(), a = g.createNode(), c = g.createNode(),
        p = g.createNode(), n = g.createNode(), d = g.createNode(), b = g.createNode();
    NodeMap groups = g.createNodeMap(), ids = g.createNodeMap(), parents = g.createNodeMap();
    groups.setBool(g1, true);
    groups.setBool(g2, true);
    Node[][] rows = {new Node[width], {c, p}, {n, d}, {b}};
    rows[0][0] = a;
    for (int i = 1; i < width; i++) {
      rows[0][i] = g.createNode();
      parents.set(rows[0][i], "n0");
    }
    Map infos = new HashMap();
    // One owner cell per node index, sized after every node exists so the extra layer-0 nodes get
    // one too.
    Node[][] owners = new Node[g.nodeCount()][1];
    for (Node v : g.getNodeArray()) {
      // By index g1 is n0 and g2 is n1, so a, c and the extra layer-0 nodes belong to g1, and d
      // and b to g2.
      ids.set(v, "n" + v.index());
      infos.put(v, info((byte) (v == p || v == n ? 6 : 0), owners[v.index()]));
    }
    parents.set(a, "n0");
    parents.set(c, "n0");
    parents.set(d, "n1");
    parents.set(b, "n1");
    // The edge runs a to p to n to b, one layer at a time from layer 0 to layer 3.
    g.createEdge(a, p);
    g.createEdge(p, n);
    g.createEdge(n, b);
    g.addDataProvider(GroupingKeys.groupKey, groups);
    g.addDataProvider(GroupingKeys.nodeIdKey, ids);
    g.addDataProvider(GroupingKeys.parentNodeIdKey, parents);
    ElementResolver resolver = (ElementResolver) Proxy.newProxyInstance(ElementResolver.class.getClassLoader(),
        new Class[] {ElementResolver.class}, (x, m, args) -> infos.get(args[0]));
    NodeChain[] chains = new NodeChain[rows.length];
    for (int i = 0; i < rows.length; i++) {
      chains[i] = new LayerChain(i);
      for (Node v : rows[i]) {
        chains[i].getNodes().add(v);
      }
    }
    // Size answers 4, and any other call is taken to pass a layer index and gets that chain.
    NodeLayer layers = (NodeLayer) Proxy.newProxyInstance(NodeLayer.class.getClassLoader(),
        new Class[] {NodeLayer.class}, (x, m, args) -> m.getName().equals("size") ? (Object) chains.length
            : chains[(Integer) args[0]]);
    HierarchicEdgeRouter router = new HierarchicEdgeRouter(g, resolver, null);
    router.route(layers);
    router.applyLayers(layers);
    return new Node[] {g1, owners[p.index()][0], owners[n.index()][0]};
  }

  @Test
  void dummiesBelowAGroupGoToTheGroupOfTheNodesAboveThem() {
    // both dummies follow the edge up to A, also when A's layer holds more nodes than its index
    for (int width = 1; width <= 3; width += 2) {
      Node[] owners = dummyOwners(width);
      // n must join g1 as well, even though the only other node in its layer, d, belongs to g2.
      assertEquals(owners[0], owners[1], "P, width " + width);
      assertEquals(owners[0], owners[2], "N, width " + width);
    }
  }
}
