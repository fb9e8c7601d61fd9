package layout.circular;

import java.util.HashMap;

import app.layout.AbstractLayoutStage;
import app.layout.ChainedLayouter;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;

/*
 * Connects nodes of the same group by additional edges while the core layouter runs.
 */
class GroupAugmentationStage extends AbstractLayoutStage {
  ChainedLayouter core;
  
  private boolean augmentEnabled = false; 
  boolean getAugmentEnabled() {return augmentEnabled;}
  void setAugmentEnabled(boolean augmentEnabled) {this.augmentEnabled = augmentEnabled;}
  
  public GroupAugmentationStage(ChainedLayouter core) 	{this.core = core;}
  public boolean canLayout(LayoutGraph graph) 			{return true;}
  
  /**
   * Adds an edge between members of the same group that are not yet adjacent, then runs the core
   * layouter with a temporary child that hides these edges from the previous child's layout.
   */
  public void doLayout(LayoutGraph graph) {
    boolean bo = BaseLayouter.BO;
    // Marks the group augmentation edges that are added to the graph.
    EdgeSet groupAugmentationEdges = graph.getEdgeSet();
    
    //Stores the added new edges.
    EdgeList addedEdges = new EdgeList();
    DataMap groupProvider = graph.getDataProvider(CircularLayouter.GROUPING_KEY);
    if (groupProvider !=null) {
      HashMap map = new HashMap();
      NodeCursor nc = graph.getNodeCursor();
      for (; nc.valid(); nc.next()) {
        Node node = nc.node();
        Object group = groupProvider.get(node);
        if (group != null) {
          if (map.containsKey(group)) {
            // connect node with the stored node of the same group
            Node pre = (Node)map.get(group);
            // Members that already share an edge get no new one, so no duplicate edges are
            // created; such existing edges are not marked as augmentation edges.
            if (node.getEdge(pre)==null) {
              // there is no edge, create a new one and add it to the graph
              Edge e = graph.createEdge(node, pre);
              // The mark is how the restore stage tells augmentation edges apart from the graph's
              // own edges.
              groupAugmentationEdges.add(e, true);
              addedEdges.add(e);
              // keep the current node as previous node in chain,
              // otherwise all group members are connected to the first one
              map.put(group, node);
            }
          } else {
            // store first node
            map.put(group, node);
          }
        }

        if (bo) {break;}
      }
    }

    // The layouter currently installed as child.
    final LayouterKeys previousCore = getChild();
    // Temporary layout stage that hides the group augmentation edges
    // while the previous child lays out the graph and shows them again afterwards.
    AbstractLayoutStage restoreStage = new AbstractLayoutStage(){
      public boolean canLayout(LayoutGraph graph) {return true;}
      // The backup is filled only when augmentation is enabled, so with it disabled the previous
      // child sees the added edges as ordinary edges and nothing is shown again.
      public void doLayout(LayoutGraph graph) {
        boolean bo = BaseLayouter.BO;
        EdgeList backup = new EdgeList();
        boolean restore;

        hide: {
          // we temporarily remove the existing group augmentation edges again.
          if (augmentEnabled) {
            EdgeCursor ec = graph.getEdgeCursor();
            for (; ec.valid(); ) {
              Edge edge = ec.edge();
              restore = groupAugmentationEdges.contains(edge);
              if (bo) {break hide;}
              if (restore) {
                backup.add(edge);
                graph.hideEdge(edge);
              }
              ec.next();
              if (bo) {break;}
            }
          }
          
          // Runs between hiding and showing, so the marked edges are invisible only during this
          // call.
          previousCore.doLayout(graph);
          restore = augmentEnabled;
        }
          
        if (restore) {
          // restore the temporarily removed edges
          EdgeCursor ec = backup.cursor();
          for (; ec.valid(); ) {
            graph.restoreEdge(ec.edge());
            ec.next();
            if (bo) {break;}
          }
        }
      }
    };
    // install the temporary stage as child of the core layouter
    core.addChild(restoreStage);
    // now layout
    core.doLayout(graph);

    // Removes every edge this stage created, in creation order.
    for (EdgeCursor ec = addedEdges.cursor(); ec.valid(); ) {
      Edge edge = ec.edge();
      graph.removeEdge(edge);
      ec.next();
      if (bo) {return;}
      if(bo) break;
    }
    // Hands the marking set back to the graph after the layout.
    graph.disposeEdgeMap(groupAugmentationEdges);
    // Gives the previous child back to the core once the temporary stage is no longer needed.
    core.addChild(previousCore);
  }
}
