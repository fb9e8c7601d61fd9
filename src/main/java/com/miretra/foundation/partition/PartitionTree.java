package com.miretra.foundation.partition;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.hierarchy.HierarchicalGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups the nodes of a {@link ConeSet}'s graph. Under the root stands one node per graph node that
 * joins no group, and one grouping per group of two or more: the nodes of a tangle, or the nodes
 * of one level, where a node's level is 0 if it reaches nothing outside its tangle and else one
 * more than the highest level it reaches.
 */
public class PartitionTree {

  private final PartitionNode root = new PartitionNode("root", null);

  private final ConeSet cones;

  private final Map levels = new HashMap();

  public PartitionTree(ConeSet cones, PartitionParams params) {
    this.cones = cones;
    Map groups = new TreeMap();
    List singles = new ArrayList();
    for (Iterator i = cones.getNodes().iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      Object groupKey = null;
      if (params.byTangle && isTangled(n))
        groupKey = "t" + tangleLeader(n).getKey();
      else if (params.byLevel)
        groupKey = Integer.valueOf(getLevel(n));
      if (groupKey == null) {
        singles.add(n);
        continue;
      }
      List members = (List) groups.get(String.valueOf(groupKey));
      if (members == null)
        groups.put(String.valueOf(groupKey), members = new ArrayList());
      members.add(n);
    }
    for (Iterator i = singles.iterator(); i.hasNext();)
      root.addChild(new PartitionNode((Node) i.next()));
    for (Iterator i = groups.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      List members = (List) entry.getValue();
      if (members.size() < 2) {
        root.addChild(new PartitionNode((Node) members.get(0)));
        continue;
      }
      PartitionGroup group = new PartitionGroup((String) entry.getKey());
      for (Iterator m = members.iterator(); m.hasNext();)
        group.addChild(new PartitionNode(new PartitionNode((Node) m.next())));
      root.addChild(new PartitionNode((String) entry.getKey(), group));
    }
  }

  public PartitionNode getRoot() {
    return root;
  }

  private boolean isTangled(Node n) {
    return cones.getCone(n).contains(n);
  }

  /**
   * The member of n's tangle that comes first in the graph, standing for the tangle.
   */
  private Node tangleLeader(Node n) {
    for (Iterator i = cones.getNodes().iterator(); i.hasNext();) {
      Node m = (Node) i.next();
      if (m == n || cones.isTangled(n, m))
        return m;
    }
    return n;
  }

  /**
   * The height of n above the bottom of the graph; see {@link HierarchicalGraph#height}.
   */
  public int getLevel(Node n) {
    return HierarchicalGraph.height(n, cones, levels);
  }
}
