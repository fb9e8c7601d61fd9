package app.layout.force;

import java.util.Collections;
import java.util.List;

import app.layout.LayoutGraph;
import y.graph.DataMap;

abstract class ListLookupBase extends ForceGroup {
  /**
   * Looks up the list by node.getNode(), not by the node. Returns an empty immutable list when
   * the map or the entry is absent, so callers need no null check.
   */
  protected List collectForces(NodeContext node, LayoutContext context) {
    DataMap forceMap = findMap(context.getLayoutData().getGraph());
    if (forceMap == null)
      return Collections.EMPTY_LIST;
    List list = (List) forceMap.get(node.getNode());
    if (list == null)
      return Collections.EMPTY_LIST;
    else
      return list;
  }

  protected abstract DataMap findMap(LayoutGraph graph);
}
