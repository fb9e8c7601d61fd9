package layout.routing;

import app.cursor.ArraySorter2;
import y.cursor.PartitionManager;
import app.layout.LayoutGraph;
import graph.algorithms.Connectivity;
import java.util.Comparator;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * This helper algorithm will split the graph in its connected components
 * and layout them individually for the given stage structure given by
 * {@link #getInner()} and {@link #getSink()}.
 * 
 */
public class BucketLayouter implements Step
{
  private RouteStage sink;
  private Step inner;
  private Comparator comparator;
  
  public BucketLayouter(Step router)
  {
    this(router,new SegmentLabelPlacer(),null);
  }
  /**
   * @param routedStep the inner step to (re-) run for each connected component
   * @param sink the stage that transfers the result of each component into the given layers
   * @param cmp a optional comparator to arrange the component order
   * @see #getComparator()
 * @see #getSink()
 * @see #getInner()
   */
  public BucketLayouter(Step routedStep,RouteStage sink,Comparator cmp)
  {
    if(routedStep==null || sink==null)
      throw new NullPointerException();
    this.sink=sink;
    this.inner=routedStep;
    this.comparator=cmp;
  }

  public void apply(LayoutGraph graph,NodeLayer theLayer,ElementResolver o)
  {
    Step r=getInner();
    RouteStage s=getSink();
    NodeMap map=graph.createNodeMap();
    try
    {
      // Component labels run from 0 to num-1 and index the buckets directly.
      int num=Connectivity.labelComponents(graph,map);
      if(num==1)
      {//a single component needs no splitting
        // A single component is handled directly in theLayer, and the sink is not used.
        r.apply(graph,theLayer,o);
        return;
      }
      NodeList[] buckets=new NodeList[num];
      for(int i=0; i<buckets.length; i++)
        buckets[i]=new NodeList();
      for(NodeCursor cs=graph.nodes(); cs.ok(); cs.next())
      {
        Node n=cs.node();
        buckets[map.getInt(n)].add(n);
      }
      // Bucket order is the order components are routed into theLayer; without a comparator it
      // follows the component labels.
      sortBuckets(buckets,map);
      PartitionManager tmp=new PartitionManager(graph,map);
      for(int  i=0; i<num; i++)
      {
        // Only one component is visible per pass. The inner step works on a copy of the layers,
        // and the sink then transfers that result into theLayer.
        tmp.showPartition(map.get(buckets[i].firstNode()));
        NodeLayer tmpLayer=theLayer.copy();
        r.apply(graph,tmpLayer,o);
        s.route(graph,o,tmpLayer,theLayer);
      }
      tmp.restoreAll();
    }
    finally
    {
      // Runs on every path, including the early return for a single component.
      graph.disposeNodeMap(map);
    }
  }
  /**
   * @param buckets the nodes of each component
   * @param map a map denoting the components of the nodes
   */
  protected void sortBuckets(NodeList[] buckets,DataMap map)
  {
    Comparator cmp=getComparator();
    if(cmp!=null)
    {
      ArraySorter2.sort(buckets,cmp);
    }
  }
  
  /**
   * @return the inner
   */
  public Step getInner()
  {
    return inner;
  }
  /**
   * @param inner the inner to set
   */
  public void setInner(Step inner)
  {
    if(inner==null)
      throw new NullPointerException();
    this.inner=inner;
  }
  /**
   * @return the sink
   */
  public RouteStage getSink()
  {
    return sink;
  }
  /**
   * @param sink the sink to set
   */
  public void setSink(RouteStage sink)
  {
    if(sink==null)
      throw new NullPointerException();
    this.sink=sink;
  }
  /**
   * @return the comparator
   */
  public Comparator getComparator()
  {
    return comparator;
  }
  /**
   * @param comparator the comparator to set
   */
  public void setComparator(Comparator comparator)
  {
    this.comparator=comparator;
  }
  
}
