package layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.AbstractGridLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * Specialized <em>grid layouter</em> that lays out the nodes layer by layer and
 * sizes the group nodes with the bounds calculated by a {@link GroupAlignment}
 * instance.
 * <p>
 * The bounds of each group node are enlarged in both directions so that its
 * center lies on the grid.
 * </p>
 */
public class GroupPlacer extends AbstractGridLayouter
{
  private ContainmentMap grouping;
  private GroupAlignment groupAlignment;
  
  public GroupPlacer(LayouterKeys innerLayouter)
  {
    super(innerLayouter);
    groupAlignment = new GroupAlignment();
  }

  public GroupPlacer()
  {
    super();
    groupAlignment = new GroupAlignment();
  }

  public boolean canLayout(LayoutGraph g)
  {
    return(super.canLayout(g));
  }

  /**
   * Every node starts at -1, which means unassigned. A layer is counted only if assignLayer placed
   * at least one node in it.
   */
  protected int countLayers(final LayoutGraph g, NodeMap layers)
  {
    final boolean debug = ContainmentMap.debugMode;
    
    final NodeList rootChildren = grouping.getContainedNodes(grouping.getRootNode());
    
    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next())
    {
      layers.set(nc.node(), -1);
      
      if(debug)break;
    }
    
    int maxlayer = 0;
    for(NodeCursor nc = rootChildren.cursor(); nc.ok(); nc.next())
    {
      final Node v = nc.node();
      if(grouping.isGroup(v) && grouping.getIncomingEdges(v).isEmpty() && grouping.getOutgoingEdges(v).isEmpty())
      {
        int assigned = assignLayer(g, v, layers, maxlayer);
        if(assigned > 0)
          maxlayer++;
      }

      if(debug)break;
    }
      
    int assigned = assignLayer(g, null, layers, maxlayer);
    if(assigned > 0)
      maxlayer++;

    return maxlayer;
  }
  
  /**
   * Gives layer to every unassigned child of v and recursively to the contents of child groups.
   * Already assigned nodes are skipped, so each node is counted at most once. The return value
   * includes nested nodes.
   */
  int assignLayer(final Graph g, final Node v, final NodeMap layers, final int layer)
  {
    final boolean debug = ContainmentMap.debugMode;
    
    int nodesPlaced = 0;
    
    for(NodeCursor nc = grouping.getChildNodes(v).cursor(); nc.ok(); nc.next())
    {
      final Node n = nc.node();

      //only nodes that have no layer yet
      if(layers.getInt(n) < 0)
      {
        layers.set(n, layer);
        nodesPlaced++;
        
        //nested nodes of a group get the same layer
        if(grouping.isGroup(n))
          nodesPlaced += assignLayer(g, n, layers, layer);
      }
  
      if(debug)break;
    }
    
    return nodesPlaced;
  }
  
  /**
   * Arranges all nodes on a grid and moves each node to its appropriate position.
   */
  public void doLayout(final LayoutGraph g)
  {
    final boolean flag = ContainmentMap.debugMode;
    
    if(g.isEmpty())return;
    
    double gridSize = getGridSize();
        
    this.grouping = new ContainmentMap(g);
    groupAlignment.setAutoSize(this.useAutoSize());
    
    // 1. sort the nodes and edges into their layers and hide them
    NodeMap layerId = g.createNodeMap();
    int layer = countLayers(g, layerId);
    
    final NodeList[] layerNodes = new NodeList[layer];
    final EdgeList[] layerEdges = new EdgeList[layer];
    final Rectangle2[] layerRoutingArea = new Rectangle2[layer];
    
    // values[l] holds the group node that is resized from the layout of layer l.
    final Node[] values = new Node[layer];
    
    for(int i = 0; i < layer; i++)
    {
      layerNodes[i] = new NodeList();
      layerEdges[i] = new EdgeList();
      
      if(flag)break;
    }

    //an edge belongs to the layer of its source
    for(EdgeCursor ec = g.edges(); ec.ok(); ec.next())
    {
      final Edge e = ec.edge();

      // Every node must have a layer in [0, layer) by now; a -1 left over from countLayers would
      // index out of range. Edges and nodes are hidden so that each layer can be laid out alone.
      layerEdges[layerId.getInt(e.getSource())].add(e);

      g.removeEdge(e);

      if(flag)break;
    }

    for(NodeCursor nc = g.nodes(); nc.ok(); nc.next())
    {
      final Node n = nc.node();

      layerNodes[layerId.getInt(n)].add(n);

      g.removeNode(n);
      
      if(flag)break;
    }
    
    // 2. use grid layouter for each layer (node-sets) and store its bounds
    for(int l = 0; l < layer; l++)
    {
      //reinsert the nodes of this layer
      for(NodeCursor nc = layerNodes[l].cursor(); nc.ok(); nc.next())
      {
        g.reInsertNode(nc.node());
        
        if(flag)break;
      }
      
      //reinsert the edges of this layer
      for(EdgeCursor ec = layerEdges[l].cursor(); ec.ok(); ec.next())
      {
        g.reInsertEdge(ec.edge());
        
        if(flag)break;
      }
      
      //Run the grid layouter.
      super.doLayout(g);
      
      //find the group node of a later layer that contains a node of this layer
      Node cluster = null;
      for(NodeCursor nc = g.nodes(); nc.ok(); nc.next())
      {
        final Node v = nc.node();
        final Node group = grouping.getGroupNode(v);
       
        if(group != null && layerId.getInt(group) > l)
        {
          cluster = group;
          values[l] = group;
          break;
        }
        
        if(flag)break;
      }
      
      if(cluster == null)cluster = values[l];
      if(cluster != null)
      {
        final Rectangle gridGroupBounds = g.getBounds();
        
        Rectangle2D groupBounds = groupAlignment.computeBounds(g, 
            values[l], grouping.getChildNodes(values[l]));
        //align it on the grid
        final double xRemainder = gridSize <= 0 ? 0 : (Math.round(groupBounds.getCenterX() / gridSize)
                                   * gridSize) - groupBounds.getCenterX();
        final double yRemainder = gridSize <= 0 ? 0 : (Math.round(groupBounds.getCenterY() / gridSize)
                                   * gridSize) - groupBounds.getCenterY();
        
        if(xRemainder < 0)
        { 
          groupBounds.setFrame(groupBounds.getX() + 2.0d*xRemainder, groupBounds.getY(), 
              groupBounds.getWidth() - 2.0d*xRemainder, groupBounds.getHeight());
          if(flag)
            groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), 
                groupBounds.getWidth() + 2.0d*xRemainder, groupBounds.getHeight());
        }
        else
        {
          groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), 
              groupBounds.getWidth() + 2.0d*xRemainder, groupBounds.getHeight());
        }
        if(yRemainder < 0)
        { 
          groupBounds.setFrame(groupBounds.getX(), groupBounds.getY() + 2.0d*yRemainder, 
              groupBounds.getWidth(), groupBounds.getHeight() - 2.0d*yRemainder);
          if(flag)
            groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), 
                groupBounds.getWidth(), groupBounds.getHeight() + 2.0d*yRemainder);
        }
        else
        {
          groupBounds.setFrame(groupBounds.getX(), groupBounds.getY(), 
              groupBounds.getWidth(), groupBounds.getHeight() + 2.0d*yRemainder);
        }
        
        // The area starts at the aligned group origin but takes the extent of the whole graph
        // after this layer's grid layout.
        layerRoutingArea[l] = new Rectangle2(groupBounds.getX(), groupBounds.getY(),
            gridGroupBounds.width, gridGroupBounds.height); 
        
        //set the new size of the cluster node
        g.setSize(values[l], groupBounds.getWidth(), groupBounds.getHeight());
      }
      
      //hide the edges and nodes of this layer again
      for(EdgeCursor ec = layerEdges[l].cursor(); ec.ok(); ec.next())
      {
        g.removeEdge(ec.edge());
        
        if(flag)break;
      }

      for(NodeCursor nc = layerNodes[l].cursor(); nc.ok(); nc.next())
      {
        g.removeNode(nc.node());
        
        if(flag)break;
      }
    }

    //reinsert all nodes
    for(int i = 0; i < layer; i++)
    {
      for(NodeCursor nc = layerNodes[i].cursor(); nc.ok(); nc.next())
      {
        g.reInsertNode(nc.node());
        
        if(flag)break;
      }
    }

    //restore all original edges
    for(int i = 0; i < layer; i++)
    {
      for(EdgeCursor ec = layerEdges[i].cursor(); ec.ok(); ec.next())
      {
        g.reInsertEdge(ec.edge());
        
        if(flag)break;
      }
      
      if(flag)break;
    }
    
    //place the groups starting with the last but one layer
    if(gridSize <= 0)
    {
      // Layers run from the second-to-last down to 0, since the last layer has no enclosing group.
      // A grid size of 0 or less uses the group location unchanged.
      for(int i = layer-2; i >= 0; i--)
      {
        final Node v = values[i];
        
        placeGroup(g, layerNodes[i], layerEdges[i], g.getLocation(v), layerRoutingArea[i]);
        
        if(flag)break;
      }
    }
    else
    {
      for(int i = layer-2; i >= 0; i--)
      {
        final Node v = values[i];
        
        // Snaps the group's offset from its routing area to a multiple of gridSize. Example: area
        // x 100, group x 137 and gridSize 10 give offset 40 and x 140.
        double xRemainder = Math.round((g.getX(v)-layerRoutingArea[i].getX()) / gridSize) * gridSize;
        double yRemainder = Math.round((g.getY(v)-layerRoutingArea[i].getY()) / gridSize) * gridSize;
        
        double x = layerRoutingArea[i].getX() + xRemainder;
        double y = layerRoutingArea[i].getY() + yRemainder;
        
        placeGroup(g, layerNodes[i], layerEdges[i], new Point2(x,y), layerRoutingArea[i]);
        
        if(flag)break;
      }
    }
    
    grouping.dispose();
    g.disposeNodeMap(layerId);    
  }
}
