/*
 * Computes the horizontal distance two neighboring nodes in a layer need by asking four sub-stages
 * for their distances and merging the answers. prepare pushes the configured gaps and flags into
 * the stages and then prepares each one, so setters called afterwards reach the stages only on the
 * next prepare; finish releases them in the same order. edgeDistance takes a base from the compact
 * or node stage, raises it by the port, bend and thickness results, and finally adds a port
 * penalty. needsSpacing and overlaps decide whether the nodes' half-widths are subtracted from the
 * compact value.
 */
package layout.routing;

import app.layout.LayoutGraph;
import app.layout.NodeHalo;
import y.graph.Node;

/**
 * Computes the distance between two neighboring nodes by combining
 * several distance stages and forwarding the relevant parameters to them.
 */
public class BpmnEdgeLayouter implements LayoutPhase
{
  /**
   * Port spacing is divided by this factor in portPenalty, e.g. a spacing of 20 yields about
   * 14.14.
   */
  private static final double SQRT_2=Math.sqrt(2d);
  /**
   * Fallback minimum gap used by getMinSpacing when a node carries no spacing config.
   */
  private static final double DEFAULT_GAP=10d;
  private double spacing=30d;
  private double nodeGap=15d;
  private double edgeGap=20d;
  private boolean compact;
  private boolean allowBackEdges;
  private DistanceLayoutPhase nodeStage;
  private SpacingCalculator edgeStage;
  private MinDistanceCalculator portStage;
  private boolean useBends;
  private BendDistanceCalculator bendStage;
  
  public BpmnEdgeLayouter()
  {
    // Compact mode is on by default, so edgeDistance consults edgeStage unless setCompact(false)
    // is called.
    compact=true;
    nodeStage=new DistanceLayoutPhase();
    edgeStage=new SpacingCalculator();
    portStage=new MinDistanceCalculator();
    bendStage=new BendDistanceCalculator();
  }

  public void prepare(LayoutGraph g,NodeLayer view,ElementResolver o)
  {
    // The node stage gets spacing as its node gap and nodeGap as its corner gap.
    nodeStage.setEdgeGap(getEdgeGap());
    nodeStage.setNodeGap(getSpacing());
    nodeStage.setCornerGap(getNodeGap());
    nodeStage.setAllowBackEdges(isAllowBackEdges());
    nodeStage.prepare(g,view,o);
    // The compact stage uses the larger of the two gaps, e.g. edgeGap 20 and nodeGap 15 give 20.
    edgeStage.setCoordinate(Math.max(getEdgeGap(),getNodeGap()));
    edgeStage.prepare(g,view,o);
    portStage.prepare(g,view,o);
    bendStage.prepare(g,view,o);
  }


  public void finish(LayoutGraph g,NodeLayer view,ElementResolver o)
  {
    nodeStage.finish(g,view,o);
    edgeStage.finish(g,view,o);
    portStage.finish(g,view,o);
    bendStage.finish(g,view,o);
  }

  public boolean isCompact()
  {
    return compact;
  }

  public void setCompact(boolean compact)
  {
    this.compact=compact;
  }

  public boolean isAllowBackEdges()
  {
    return allowBackEdges;
  }
  
  public void setAllowBackEdges(boolean value)
  {
    this.allowBackEdges=value;
  }

  /**
   * Adds distance when the left node lies left of its partner, or the right node lies right of its
   * partner, and the alignment in the represented edge's layout settings selects that side. Flags
   * 8 and 9 check the inner alignment and add twice portSpacing/√2, flag 3 checks the outer and
   * flag 2 the middle alignment and add it once. Negative port spacing adds nothing, and both
   * sides can add. Example: flag 8, inner 1, portSpacing 20 adds about 28.28.
   */
  private double portPenalty(LayoutGraph g,ElementResolver o,Node src,Node tgt)
  {
    
    double penalty=0d;
    if(src!=null)
    {
      NodeCursor cursor=o.getInfo(src);
      byte flag=cursor.getFlag();
      boolean b=flag==8 || flag==9;
      if(b || flag==3 || flag==2  )
      {
        Node partner=cursor.getSourceEdge();
        LayoutSettings config=o.getEdgeContext(cursor.getRepresentedEdge()).getLayoutState();
        if(config!=null)
        {
          if(g.getCenterX(src)<g.getCenterX(partner) )
          {
            Alignment a=config.getConfig();
            boolean left=b && a.getInner()==1 
              || flag==3 && a.getOuter()==1
              || flag==2 && a.getMiddle()==1;
            if(left)
            {
              double L=Math.max(0,config.getPortSpacing()/SQRT_2);
              penalty=penalty+(b ? 2*L : L);
            }
          }
        }
      }
    }
    if(tgt!=null)
    {
      NodeCursor tgtinfo=o.getInfo(tgt);
      byte flag=tgtinfo.getFlag();
      if(flag==8 || flag==9 || flag==3 || flag==2)
      {
        boolean b=flag==8 || flag==9;
        Node partner=tgtinfo.getSourceEdge();
        LayoutSettings config=o.getEdgeContext(tgtinfo.getRepresentedEdge()).getLayoutState();
        if(config!=null)
        {
          if(g.getCenterX(tgt)>g.getCenterX(partner) )
          {
            Alignment a=config.getConfig();
            boolean right=b && a.getInner()==1 
            || flag==3 && a.getOuter()==1
            || flag==2 && a.getMiddle()==1;
            if(right)
            {
              double R=Math.max(config.getPortSpacing()/SQRT_2,0);
              penalty=penalty+(b ? 2*R : R);
            }
          }
        }
      }
    }
    return penalty;
  }

  
  
  /**
   * True only for nodes that have info with flag 0; a node without info is not counted as
   * unplaced.
   */
  private static boolean isUnplaced(Node n,ElementResolver o)
  {
    NodeCursor inf=o.getInfo(n);
    return inf!=null && inf.getFlag()==0; 
  }
  
  private static double getMinSpacing(SpacingConfig config)
  {
    return (config==null) ? DEFAULT_GAP : config.getThreshold();
  }
  
  /**
   * Gap used to widen the source interval in overlaps. When both nodes have flag 0 it is the
   * larger of their thresholds, when only one does it is that node's threshold, each defaulting to
   * DEFAULT_GAP without a config; otherwise SimplexNodePlacer supplies the separation. Example:
   * thresholds 5 and 12 give 12.
   */
  private static double getGap(Node s,Node t,ElementResolver o)
  {
    NodeCursor src=o.getInfo(s);
    NodeCursor tgt=o.getInfo(t);
    
    if(src.getFlag()==0&&tgt.getFlag()==0)
    {
      return Math.max(getMinSpacing(src.getLayerList()),getMinSpacing(tgt.getLayerList()));
    }
    if(src.getFlag()==0)
      return getMinSpacing(src.getLayerList());
    if(tgt.getFlag()==0)
      return getMinSpacing(tgt.getLayerList());
    return SimplexNodePlacer.computeSeparation(s,t,o);
  }
  
  /**
   * A node qualifies when EdgeThickness marks it or, with allowBackEdges set, when it is unplaced;
   * spacing is needed only when both qualify and their widened intervals do not overlap. A null
   * node on either side yields false.
   */
  static boolean needsSpacing(LayoutGraph g,ElementResolver o,Node src,
      Node tgt,boolean allowBackEdges)
  {
    if(src==null || tgt==null)
      return false;
    boolean b0=EdgeThickness.isMarked(src);
    boolean b1=EdgeThickness.isMarked(tgt);

    if(!b0)
    {
      if(allowBackEdges)
      {
        b0=isUnplaced(src, o);
      }
    }

    if(!b1)
    {
      if(allowBackEdges)
      {
        b1=isUnplaced(tgt, o);
      }
    }
    return b0 && b1 && !overlaps(g,o,src,tgt);
  }

  /**
   * Compares the horizontal extents of both nodes including halos, with the source extent widened
   * by the gap on each side; the half-open intervals overlap when either start lies inside the
   * other. Example: source at x 0, width 10, gap 5 spans [-5,15); a target starting at 12 overlaps
   * it.
   */
  private static boolean overlaps(LayoutGraph g,ElementResolver o,Node src,
      Node tgt)
  {
    if(src==null || tgt==null)
      return false;
    final double gap=getGap(src, tgt, o);
        
    NodeHalo bs=NodeHalo.getHalo(g,src);
    NodeHalo bt=NodeHalo.getHalo(g,tgt);
    double s0=g.getX(src)-bs.left-gap;
    double s1=g.getX(tgt)-bt.left;
    double t0=g.getX(src)+g.getWidth(src)+bs.right+gap;
    double t1=g.getX(tgt)+g.getWidth(tgt)+bt.right;
    return (s0<=s1 && s1<t0) || (s1<=s0 && s0<t1);
  }
  

  /**
   * Without an EdgeThickness registered for the graph there is no conflict distance.
   */
  private static double computeConflict(LayoutGraph g,ElementResolver o,Node source,
      Node target)
  {
    EdgeThickness thickness=EdgeThickness.forGraph(g);
    if(thickness==null)
      return 0d;
    else
      return thickness.computeDistance(g,o,source,target);
  }
  
  /**
   * Either node may be null at the end of a layer. The result is never below the base value,
   * positive bend and thickness distances act only as lower bounds, and the port penalty is added
   * on top.
   */
  public double edgeDistance(LayoutGraph g,NodeChain a,ElementResolver o,
      Node left,Node right)
  {
    double separation=0d;
    NodeCursor crsL=left!=null ? o.getInfo(left) : null;
    NodeCursor crsR=right!=null ? o.getInfo(right) : null;
    // When only one neighbor exists and it has flag 15, the edge gap is returned at once without
    // consulting any stage.
    if(left==null||right==null)
    {
      if(left!=null && crsL.getFlag()==15)
        return getEdgeGap();
      if(right!=null && crsR.getFlag()==15)
        return getEdgeGap();
    }
    // With bends enabled, two nodes whose coordinate keys carry different indices get a distance
    // of 0.
    if(useBends && left!=null && right!=null)
    {
      SortKey skl=crsL.getCoordinates();
      SortKey skr=crsR.getCoordinates();
      if(skl!=null && skr!=null && skl.getIndex()!=skr.getIndex())
      {
        return 0d;
      }
    }
    boolean s=needsSpacing(g,o,left,right,allowBackEdges);
    // The separation is minus half the summed widths, e.g. widths 40 and 60 give -50; it only
    // enters the result through the compact branch below.
    if(s)
    {
      separation=-(g.getWidth(left)+g.getWidth(right))/2d;
    }
    
    double e=0d;
    if(compact)
    {
      e=edgeStage.edgeDistance(g,a,o,left,right);
    }
    double u0;
    // A compact value is used only when strictly between 0 and the edge gap, and even then
    // Flags.passed hands the decision back to the node stage. Example: e 12, edge gap 20,
    // separation -50 gives -38.
    if(e>0 && e<getEdgeGap())
    {
      u0=separation+e;
      if(Flags.passed)
      {
        u0=nodeStage.edgeDistance(g,a,o,left,right);
      }
    }else
    {
      u0=nodeStage.edgeDistance(g,a,o,left,right);
    }
    // The port stage's value is added to the base, and the max keeps the base when that value is
    // negative.
    double p=u0+portStage.edgeDistance(g,a,o,left,right);
    u0=Math.max(u0,p);
    double bendDistance=bendStage.edgeDistance(g,a,o,left,right);
    if(bendDistance>0d)
      u0=Math.max(u0,bendDistance);
    double conflict=computeConflict(g,o,left,right);
    if(conflict>0d)
      u0=Math.max(u0,conflict);
    // The penalty is added after all maxima, so a positive penalty always enlarges the result.
    double portAdjust=portPenalty(g,o,left,right);
    return u0+portAdjust;
  }

  public double getSpacing()
  {
    return spacing;
  }

  public void setSpacing(double spacing)
  {
    this.spacing=spacing;
  }

  public double getNodeGap()
  {
    return nodeGap;
  }

  public void setNodeGap(double nodeGap)
  {
    this.nodeGap=nodeGap;
  }

  public double getEdgeGap()
  {
    return edgeGap;
  }

  public void setEdgeGap(double edgeGap)
  {
    this.edgeGap=edgeGap;
  }

  public void setUseBends(boolean useBends)
  {
    this.useBends=useBends;
  }
  
  public boolean isUseBends()
  {
    return useBends;
  }
}
