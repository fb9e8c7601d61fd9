/*
 * Turns off labeling in the settings and registers NodeLabelApplier as an initial processor. The
 * applier sets group nodes that have children as moving, and gives each node below a group that
 * group's state as parent; the containment map it builds is disposed in a finally block, so it is
 * released even if a step throws.
 */
package app.layout.force;

import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;

class NodeLabelStage extends AbstractStage
{

  public void configure(OrganicLayouter2 settings)
  {
    super.configure(settings);

    settings.setLabelingEnabled(false);
    settings.addInitialProcessor(new NodeLabelApplier());
  }

  static class NodeLabelApplier implements LabelPass
  {
    public void process(LayoutContext context, ForceLayout layout)
    {
      boolean flag=ForceLayout.debugFlag;

      LayoutGraph graph = layout.getGraph();

      // A graph without groups needs no links, so no containment map is built.
      if (ContainmentMap.isTrivial(graph))
      {
        return;
      }

      ContainmentMap nodeGroups = new ContainmentMap(graph);

      try
      {
        for (NodeCursor nodes = graph.nodes(); nodes.valid();)
        {
          Node node = nodes.node();
          ForceLayout.NodeState n = layout.getNodeState(node);
          if (nodeGroups.isGroup(node) && nodeGroups.childrenOf(node).size() > 0)
          {
            n.setMoving(true);
          }
          // nodes inside a group are linked to the state of that group
          if (nodeGroups.groupOf(node) != nodeGroups.rootGroup())
          {
            n.setParent(layout.wrapNode(nodeGroups.groupOf(node)));
          }
          nodes.next();
          if(flag)
          {
            break;
          }
        }
      }
      finally
      {
        nodeGroups.dispose();
      }
    }
  }

}
