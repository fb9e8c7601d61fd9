/*
 * Replaces edges that span more than one layer by chains of dummy nodes, one per intermediate
 * layer, and later turns those chains back into the original edges. routeLongEdges feeds each long
 * edge to insertDummies, which places the dummies through GraphOperations and hides the original
 * edge. mergeParallelFlows must run after that: it finds a chain by a flag-1 node whose
 * represented edge is hidden, reinserts that edge with a path gathered along the chain, then
 * deletes all flag-1 nodes. collapseEdge removes a single dummy by merging its in- and out-edge.
 */
package layout.routing;

import app.geometry.Point2;
import app.grid.Row;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;

final class SequenceFlowRouter
{
  SequenceFlowRouter()
  {
  }
  
  /**
   * Cuts all long edges and links the resulting dummy nodes with new edges.
   */
  public void routeLongEdges(LayoutGraph graph,NodeLayer order,ElementResolver o,GraphOperations opr)
  {
    // A snapshot array is iterated because insertDummies adds edges and hides the original while
    // the loop runs.
    Edge[] edgeArray=graph.getEdgeArray();
    for(int i=0; i<edgeArray.length; i++)
    {
      Edge e=edgeArray[i];
      layout.routing.NodeCursor srcinf=o.getInfo(e.source());
      layout.routing.NodeCursor tgtinf=o.getInfo(e.target());
      // Only forward edges that skip layers are split, e.g. layer 2 to 5 gets dummies in layers 3
      // and 4; edges into the same, next or an earlier layer are left alone.
      if((tgtinf.getLayer()-srcinf.getLayer())>1)
      {
        insertDummies(graph,e,order,o,opr,false);
      }
    }
  }
  
  /**
   * Restores the original edges along their chains of dummy nodes and removes the dummy nodes.
   */
  public void mergeParallelFlows(LayoutGraph graph,ElementResolver o)
  {
    for(NodeCursor cursor=graph.nodes();cursor.ok();cursor.next())
    {
      Node n=cursor.node();
      layout.routing.NodeCursor inf=o.getInfo(n);
      // A chain is rebuilt only while its represented edge is hidden; reinserting it below makes
      // later nodes of the same chain skip this branch, so each chain is handled once.
      if(inf.getFlag()==1 && !graph.contains(inf.getRepresentedEdge()) )
      {
        // walk back to the first dummy node of the chain
        Node lowest=n;
        // Walks back along first in-edges until the predecessor no longer has flag 1, leaving
        // lowest at the chain's first dummy.
        for(Node x=n.firstInEdge().source(); o.getInfo(x).getFlag()==1; x=lowest.firstInEdge().source())
        {
          lowest=x;
        }
        n=lowest;
        graph.reInsertEdge(inf.getRepresentedEdge());
        Edge lowEdge=n.firstInEdge();
        Config line=new Config();
        // Walks forward along first out-edges, adding each edge's source point, its label
        // collection and its target point when that differs from the source, and stops after the
        // edge whose target is not flag 1.
        for(;; lowEdge=lowEdge.target().firstOutEdge())
        {
          if(o.getInfo(lowEdge.target()).getFlag()==1)
          {
            Point2 start=graph.getSourcePoint(lowEdge);
            line.add(start);
            line.appendAll(graph.getLabelCollection(lowEdge));
            Point2 end=graph.getTargetPoint(lowEdge);
            if(!end.equals(start))
              line.add(end);
          }else
          {
            Point2 start=graph.getSourcePoint(lowEdge);
            line.add(start);
            line.appendAll(graph.getLabelCollection(lowEdge));
            Point2 end=graph.getTargetPoint(lowEdge);
            if(!end.equals(start))
              line.add(end);
            break;
          }
        }
        graph.setPath(inf.getRepresentedEdge(),line);
      }
    }
    // Dummies are removed in a separate pass so the chains stay intact while paths are collected.
    for(NodeCursor cursor=graph.nodes();cursor.ok();cursor.next())
    {
      if(o.getInfo(cursor.node()).getFlag()==1)
      {
        graph.removeNode(cursor.node());
      }
    }
  }
  
  /**
   * Expects n to have an in-edge and an out-edge. The in-edge's layout is given its target point,
   * the out-edge's source point if different and every point of the out-edge's layout, then the
   * out-edge's last point is removed; the in-edge is redirected to the out-edge's target before
   * the out-edge and n are deleted.
   */
  public void collapseEdge(LayoutGraph g,NodeLayer order,Node n,ElementResolver o,GraphOperations opr)
  {
    Edge ia=n.firstInEdge();
    Edge ib=n.firstOutEdge();
    
    LayoutPath before=g.getLabelLayout(ia);
    LayoutPath after=g.getLabelLayout(ib);
    
    Point2 b=g.getTargetPoint(ia);
    before.setPosition(b.x,b.y);
    Point2 f=g.getSourcePoint(ib);
    if(f.x!=b.x || f.y!=b.y)
      before.setPosition(f.x,f.y);
    for(int i=0; i<after.getPointCount(); i++)
    {
      Point2 P=after.getPoint(i);
      before.setPosition(P.x,P.y);
    }
    before.removePoint(after.getLastPoint());
    g.changeEdge(ia,ia.source(),ib.target());
    g.removeEdge(ib);
    g.removeNode(n);
  }
  
  /**
   * Inserts a series of dummy nodes from source to target and connects the nodes.
   * @return the list of dummy connections, or {@code null} if not requested or no dummy node was needed.
   */
  public EdgeList insertDummies(LayoutGraph graph,
      Edge e,
      NodeLayer composition,
      ElementResolver o,
      GraphOperations opr,
      boolean returnResult)
  {
    layout.routing.NodeCursor sourceInfo=o.getInfo(e.source());
    layout.routing.NodeCursor targetInfo=o.getInfo(e.target());
    LayoutContext info=o.getEdgeContext(e);
    // Edges into the same, next or an earlier layer need no dummies and yield null.
    if(sourceInfo.getLayer()+1>=targetInfo.getLayer())
      return null;
    EdgeList edges=null;
    if(returnResult)
    {
      edges=new EdgeList();
    }
    
    // When this lane map exists, its boolean for the edge chooses whether dummies follow the
    // target's or the source's coordinates, swapped for undirected edge contexts; without it
    // findCrossing supplies the reference, which may be null.
    DataMap laneMap=graph.getDataProvider("com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");
    Node lastDummy=e.source();
    for(int i=sourceInfo.getLayer()+1; i<targetInfo.getLayer(); i++)
    {
      Node dummy;
      if(laneMap!=null)
      {
        if(laneMap.getBool(e))
          dummy=opr.findNodeAtWith(composition.getChain(i),e,
              info.isDirected() ? targetInfo.getCoordinates() : sourceInfo.getCoordinates());
        else
        {
          dummy=opr.findNodeAtWith(composition.getChain(i),e,
              info.isDirected() ? sourceInfo.getCoordinates() : targetInfo.getCoordinates());
          if(Flags.passed)
            dummy=opr.findNodeAtWith(composition.getChain(i),e,findCrossing(e,composition,o));
        }
      }
      else
      {
        dummy=opr.findNodeAtWith(composition.getChain(i),e,findCrossing(e,composition,o));
      }
      // The fourth argument is true only for the segment leaving the source, the fifth only for
      // the segment entering the target.
      Edge dummyEdge=opr.connectNodes(lastDummy,dummy,e,lastDummy==e.source(),false);
      if(edges!=null)
        edges.append(dummyEdge);
      lastDummy=dummy;
    }
    Edge finalEdge=opr.connectNodes(lastDummy,e.target(),e,false,true);
    if(edges!=null)
      edges.append(finalEdge);
    // The hidden original edge is what mergeParallelFlows later uses to recognise the chain.
    if(graph.contains(e))
    {
      graph.hideEdge(e);
    }
    return edges;
  }

  /**
   * Returns the coordinates of the endpoint whose span starts later, ties going to the source,
   * when both spans exist and at least one covers more than one index; otherwise null. Example:
   * source span (2,4) and target span (3,3) give the target's coordinates.
   */
  private static SortKey findCrossing(Edge edge,NodeLayer composition,ElementResolver o)
  {
    layout.routing.NodeCursor sourceInfo=o.getInfo(edge.source());
    layout.routing.NodeCursor targetInfo=o.getInfo(edge.target());
    SortKey.Span sourceSpan=getSpanFor(sourceInfo,composition);
    SortKey.Span targetSpan=getSpanFor(targetInfo,composition);
    if(sourceSpan!=null && targetSpan!=null)
    {
      if(hasExcess(sourceSpan) || hasExcess(targetSpan) )
      {
        if(sourceSpan.getStart() < targetSpan.getStart())
          return targetInfo.getCoordinates();
        else
          return sourceInfo.getCoordinates();
      }
    }
    return null;
  }

  private static boolean hasExcess(SortKey.Span span)
  {
    return span.getEnd()>span.getStart();
  }

  /**
   * Null when the node has no coordinates or its layer's chain reports no row.
   */
  private static SortKey.Span getSpanFor(layout.routing.NodeCursor cursor,NodeLayer o)
  {
    if(cursor.getCoordinates()==null)
      return null;
    NodeChain chain=o.getChain(cursor.getLayer());
    Row row=chain.getCount();
    if(row==null)
      return null;
    return cursor.getCoordinates().spanFor(row);
  }
  
}
