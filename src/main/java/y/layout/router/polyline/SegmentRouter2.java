package y.layout.router.polyline;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * Polyline assignment step implementation
 */
class SegmentRouter2 {

  /**
   * Epsilon for comparing doubles.
   *
   */
  private static final double EPSILON = 1e-6;

  private static final double SQRT2 = Math.sqrt( 2.0d );

  /**
   * The resulting threshold is 4/√2 ≈ 2.83 sheared units.
   */
  private static final double MIN_GAP = 4.0d;

  /**
   * If the minimum cost flow algorithm returns a distance smaller than
   * this, this distance will be replaced by zero.
   */
  private static final double MIN_GAP_THRESHOLD = MIN_GAP / SQRT2;

  /**
   * FORBIDDEN_WEIGHT is a thousand times MEDIUM_WEIGHT, so one unit on a forbidden edge costs as
   * much as a thousand units on a medium one. Each lower weight is a tenth of the next.
   */
  private static final int UNIT_WEIGHT = 1;
  private static final int LOW_WEIGHT = 10;
  private static final int MEDIUM_WEIGHT = 100;
  private static final int FORBIDDEN_WEIGHT = 100000;

  private static final Object MIN_LENGTH_KEY =
          "y.layout.router.polyline.Polyliner.MIN_EDGE_LENGTH_DPKEY";
  private static final Object WEIGHT_KEY =
          "y.layout.router.polyline.Polyliner.EDGE_WEIGHT_DPKEY";

  private double ratio;
  private double spacing;
  private LayoutContext layoutContext;

  private Point2D scratchPoint = new Point2D.Double();


  public double getRatio() {
    return ratio;
  }


  public void setRatio( double ratio ) {
    // adjustWidth caps each free bend at ratio times the length of each neighbouring path segment
    // it is limited by. Keeping ratio at 0.5 or below means two bends sharing one path segment
    // claim at most its full length together.
    if( ratio < 0.0d || ratio > 0.5d ) {
      throw new IllegalArgumentException( "The ratio must be between 0 and 0.5!" );
    }
    
    this.ratio = ratio;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing( double spacing ) {
    this.spacing = spacing;
  }

  public void route( y.graph.EdgeList selected, PathInfoMap pathInfo, LayoutContext context ) {
    final boolean flag = RouterBase.abortRequested;
    // This must be set before any builder is made, because SegmentBuilder and NodeSegment.create
    // read layoutContext.
    this.layoutContext = context;
    final app.layout.LayoutGraph layoutGraph = context.getGraph();
    final y.graph.EdgeSet builders = y.util.Maps.createHashedEdgeMap();

    //first create a segment builder for each edge
    final y.graph.Config forwardSegments = new y.graph.Config();
    final y.graph.Config backwardSegments = new y.graph.Config();
    // Every edge with path info gets a builder. Unselected edges become fixed and only constrain
    // the others; the later loop writes new paths for selected edges only.
    for( y.graph.EdgeCursor eCursor = layoutGraph.edges(); eCursor.ok(); eCursor.next() ) {
      final y.graph.Edge edge = eCursor.edge();
      final EdgeSegment edgeSegment = pathInfo.getOrCreateInfo( edge );
      if( edgeSegment != null ) {
        final boolean notSelected = !selected.contains( edge );
        SegmentBuilder builder = new SegmentBuilder( edgeSegment, notSelected );
        builders.set( edge, builder );
        for( Iterator gsIter = builder.getSegments().iterator(); gsIter.hasNext(); ) {
          final Segment gseg = (Segment) gsIter.next();
          if( gseg.isForward() ) {
            forwardSegments.add( gseg );
          } else {
            backwardSegments.add( gseg );
          }
        }
      }
      if( flag ) break;
    }

    // apply opposite shears to the forward and the backward segments.
    final AffineTransform forwardTransform = new AffineTransform();
    // shear(1,0) maps (x,y) to sheared x x+y, and shear(-1,0) maps it to x-y; (3,2) gives 5 and 1.
    // Lines of constant sheared x become vertical. Forward types (UP, LEFT) and backward types
    // (DOWN, RIGHT) are therefore each solved as one problem along a single axis.
    forwardTransform.shear( 1.0d, 0.0d );
    applyShear( forwardSegments, forwardTransform );

    final AffineTransform backwardTransform = new AffineTransform();
    backwardTransform.shear( -1.0d, 0.0d );
    applyShear( backwardSegments, backwardTransform );

    //Assign computed segment building data to all selected edges.
    for( y.graph.EdgeCursor ec = selected.edges(); ec.ok(); ec.next() ) {
      final y.graph.Edge e = ec.edge();
      final SegmentBuilder sb = (SegmentBuilder) builders.get( e );
      if( flag ) return;
      if( sb != null ) {
        final y.graph.Config newPath = sb.toPolyline();
        layoutGraph.setBends( e, newPath );
      }
      if( flag ) break;
    }

    // The context is used only during this call, by the builders and computeDistance.
    layoutContext = null;
  }

  private void applyShear( y.graph.Config segments, AffineTransform shearTransform ) {
    final boolean flag = RouterBase.abortRequested;
    if( segments == null || segments.isEmpty() ) {
      return;
    }
    //Build temporary graph for min cost flow computation.
    final y.graph.Graph constraintGraph = new y.graph.Graph();
    final y.graph.Node spineNode = buildConstraintGraph( constraintGraph, segments, shearTransform );

    //Compute x-coordinate per node.
    final y.graph.NodeMap coordinates = y.util.Maps.createHashedNodeMap();
    final y.graph.EdgeSet lowerBounds = (y.graph.EdgeSet) constraintGraph.getDataProvider( MIN_LENGTH_KEY );
    final y.graph.EdgeSet weights = (y.graph.EdgeSet) constraintGraph.getDataProvider( WEIGHT_KEY );
    new graph.algorithms.NetworkSimplex().rankWithConstraints( constraintGraph, coordinates, weights, lowerBounds, null, null, false );

    // The solver's coordinates are only relative to one another. The spine node sits at the
    // sheared x of the origin (0), so subtracting it turns the solved values back into sheared x.
    final int spineCoordinate = coordinates.getInt( spineNode );

    //Compute the clear range for each segment in the original graph.
    for( y.graph.NodeIterator sIter = segments.cursor(); sIter.ok(); sIter.next() ) {
      final Segment seg = (Segment) sIter.current();
      if( !seg.isFixed() ) {
        //Use the absolute distance.
        double length = coordinates.getInt( seg.node ) - spineCoordinate - seg.bendOffset;
        if( length < 0.0d ) {
          length = -length;
        }
        //Round very low length to zero.
        seg.setLength( length >= MIN_GAP_THRESHOLD ? length : 0.0d );
      }
      if( flag ) break;
    }
  }


  private y.graph.Node buildConstraintGraph( y.graph.Graph graph,
                                        y.graph.Config segments, AffineTransform shear ) {
    final boolean flag = RouterBase.abortRequested;
    final y.graph.EdgeSet lowerBounds = y.util.Maps.createHashedEdgeMap();
    graph.addDataProvider( MIN_LENGTH_KEY, lowerBounds );
    final y.graph.EdgeSet weights = y.util.Maps.createHashedEdgeMap();
    graph.addDataProvider( WEIGHT_KEY, weights );

    //Sort helper nodes by their location;
    final y.graph.NodeList gsSortedNodes = new y.graph.NodeList();
    final y.graph.NodeMap scaledCoordinates = y.util.Maps.createHashedNodeMap();
    final HashMap coordinateToNode = new HashMap();

    final y.graph.Node spineNode = graph.createNode();
    gsSortedNodes.add( spineNode );
    int spineCoord =(int) Math.ceil( toTransformedX( 0.0d, 0.0d, shear ) );
    scaledCoordinates.setInt( spineNode, spineCoord );
    // The spine is also registered by coordinate, so a helper at coordinate 0 reuses it. Every
    // integer coordinate thus maps to exactly one node, and the sorted chain in
    // addOrderConstraints has only positive gaps.
    coordinateToNode.put( new Integer( spineCoord ), spineNode );
    final y.graph.NodeMap maxCoordinate = y.util.Maps.createHashedNodeMap();

    for( y.graph.NodeIterator sIter = segments.cursor(); sIter.ok(); sIter.next() ) {
      final Segment seg = (Segment) sIter.current();
      final double segX = seg.getX();
      final double segY = seg.getY();
      seg.bendOffset = toTransformedX( segX, segY, shear );
      final double extX = seg.getExtendedX();
      final double extY = seg.getExtendedY();

      if( flag ) return spineNode;
      // The midpoint of the bend and its extended point lies exactly depth away from the bend in
      // sheared x. The extension rounds with !isRightSide and the alignment with isRightSide. On
      // either side the alignment is therefore rounded toward the bend and the extension away from
      // it.
      final Integer extCoord = new Integer(
              toCoordinate( ( segX + extX ) / 2.0d,
                            ( segY + extY ) / 2.0d, shear, !seg.isRightSide() ) );

      //Fixed segments are placed exactly on the extension line.
      //Therefore they need neither an extension node nor flexibility edge.
      y.graph.Node gsExtNode = null;
      if( !seg.isFixed() ) {
        gsExtNode = (y.graph.Node) coordinateToNode.get( extCoord );
        if( gsExtNode == null ) {
          //Create extension point node.
          gsExtNode = graph.createNode();
          coordinateToNode.put( extCoord, gsExtNode );
          scaledCoordinates.setInt( gsExtNode, extCoord.intValue() );
          gsSortedNodes.add( gsExtNode );
        }
      }

      final double alignX = seg.getAlignedX();
      final double alignY = seg.getAlignedY();
      // For an UP bend at (10,20) with width 4.5, the midpoint is (7.75,17.75), with sheared x
      // 25.5. Ceil gives 26, so the alignment lies 4 from the bend rather than 4.5.
      final Integer alignCoord = new Integer( toCoordinate(
              ( segX + alignX ) / 2.0d, ( segY + alignY ) / 2.0d, shear, seg.isRightSide() ) );
      y.graph.Node gsAlignNode = (y.graph.Node) coordinateToNode.get( alignCoord );

      if( gsAlignNode == null ) {
        //Create segment alignment node.
        gsAlignNode = graph.createNode();
        coordinateToNode.put( alignCoord, gsAlignNode );
        scaledCoordinates.setInt( gsAlignNode, alignCoord.intValue() );
        gsSortedNodes.add( gsAlignNode );
      }

      //Create segment node.
      final y.graph.Node segNode = graph.createNode();
      // Alignment coordinates are recorded per segment node. addSegmentConstraints compares them
      // to order pairs that have no other ordering rule.
      maxCoordinate.setInt( segNode, alignCoord.intValue() );
      seg.node = segNode;
      if( seg.isFixed() ) {
        // A fixed segment has length, depth and width all equal, so its alignment node is where it
        // already is. The forbidden weight keeps it there.
        final y.graph.Edge ea1 = graph.createEdge( gsAlignNode, segNode );
        weights.setInt( ea1, FORBIDDEN_WEIGHT );
      } else {

        //Create edge to ensure alignment to extension point.
        if ( (extCoord.intValue() - alignCoord.intValue())==0 ) {
          final y.graph.Edge ea1 = graph.createEdge( gsExtNode, segNode );
          weights.setInt( ea1, FORBIDDEN_WEIGHT );
        } else {
          final y.graph.Node flexNode = graph.createNode();
          final y.graph.Edge ea1, ea2;
          // Edge directions mirror with the sign of ext - align, so one construction serves both
          // sides.
          if( extCoord.intValue() - alignCoord.intValue() > 0 ) {
            graph.createEdge( segNode, gsExtNode );
            graph.createEdge( gsAlignNode, flexNode );
            ea1 = graph.createEdge( flexNode, segNode );
            ea2 = graph.createEdge( flexNode, gsExtNode );
          } else {
            graph.createEdge( gsExtNode, segNode );
            graph.createEdge( flexNode, gsAlignNode );
            ea1 = graph.createEdge( segNode, flexNode );
            ea2 = graph.createEdge( gsExtNode, flexNode );
          }
          weights.setInt( ea1, UNIT_WEIGHT );
          // With y 0 both shears leave x unchanged, so this is ceil(shift - depth), capped by the
          // extension-alignment gap. Segments from NodeSegment.create never get a depth, so it
          // stays 0 and shift is spacing/2*√2. For spacing 10 that is ceil(7.07) = 8, and a gap of
          // 5 caps it at 5.
          lowerBounds.setInt( ea2, Math.min(
                  toCoordinate( seg.getShift() - seg.depth, 0.0d, shear, true ),
                  Math.abs( extCoord.intValue() - alignCoord.intValue() ) ) );
          weights.setInt( ea2, UNIT_WEIGHT );
        }

      }
      if( flag ) break;
    }

    //Add edges to ensure preservation of segment order.
    addOrderConstraints( graph, gsSortedNodes, scaledCoordinates );
    //Add edges to ensure non-overlapping of segments.
    addSegmentConstraints( segments, graph, lowerBounds, weights, maxCoordinate );

    return spineNode;
  }

  private void addOrderConstraints( final y.graph.Graph graph,
                                     y.graph.NodeList nodes,
                                    final y.graph.NodeMap coordinateNode2Coordinate ) {
    final boolean flag = RouterBase.abortRequested;
    nodes.sort( new Comparator() {
      public int compare( Object n1, Object n2 ) {
        final int c1 = coordinateNode2Coordinate.getInt( n1 );
        final int c2 = coordinateNode2Coordinate.getInt( n2 );
        return c1 < c2 ? -1 :
                ( c1 > c2 ? 1 : 0 );
      }
    } );

    final y.graph.EdgeSet lowerBounds = (y.graph.EdgeSet) graph.getDataProvider( MIN_LENGTH_KEY );
    final y.graph.EdgeSet weights = (y.graph.EdgeSet) graph.getDataProvider( WEIGHT_KEY );

    //Add edges to ensure preservation of segment order.
    Node:
    ;
    y.graph.Node nprev = null;
    for( y.graph.NodeCursor csCur = nodes.nodes(); csCur.ok(); csCur.next() ) {
      final y.graph.Node ncur = csCur.node();
      if( nprev != null ) {
        final y.graph.Edge e = graph.createEdge( nprev, ncur );
        //Ensure fixed order.
        weights.setInt(  e, FORBIDDEN_WEIGHT );
        // Sorted ascending, so each lower bound is the positive gap to the previous helper node.
        // The helpers keep their order and spacing.
        lowerBounds.setInt( e, coordinateNode2Coordinate.getInt( ncur ) - coordinateNode2Coordinate.getInt( nprev ) );
      }
      nprev = ncur;
      if( flag ) break;
    }
  }

  private void addSegmentConstraints( y.graph.Config segments,
                                      final y.graph.Graph segmentConstraintGraph,
                                      final y.graph.EdgeSet edge2MinLength,
                                      final y.graph.EdgeSet edge2Weight,
                                      final y.graph.DataMap segmentRep2TransformedMaxPointX ) {
    app.geometry.IntervalSweep.sweepIntervals( segments, new app.geometry.IntervalSweep.PairAction() {
      public void accept( Object oseg1, Object oseg2 ) {
        final boolean flag = RouterBase.abortRequested;
        final Segment seg1 = (Segment) oseg1;
        final Segment seg2 = (Segment) oseg2;

        //Two fixed segments need no constraints.
        if( seg1.isFixed() && seg2.isFixed() ) {
          return;
        }
        final y.graph.Node segNode1 = seg1.node;
        final y.graph.Node segNode2 = seg2.node;
        final int weight;
        // Pairs with one fixed member get LOW_WEIGHT; only pairs of two free segments get
        // MEDIUM_WEIGHT.
        if( seg1.isFixed() || seg2.isFixed() ) {
          weight = LOW_WEIGHT;
        } else {
          weight = MEDIUM_WEIGHT;
        }

        // Pairs in the same group only share a zero-length node and return here, with no order or
        // distance rule. The group is the chain after the bend, or the first part's chain for a
        // merged segment.
        if( seg1.getGroup()!= null && seg1.getGroup() == seg2.getGroup() ) {
          //Segments of the same group are only tied to a common node.
          final y.graph.Node distNode = segmentConstraintGraph.createNode();
          final y.graph.Edge dist1 = segmentConstraintGraph.createEdge( segNode1, distNode );
          final y.graph.Edge dist2 = segmentConstraintGraph.createEdge( segNode2, distNode );

          edge2MinLength.setInt( dist1, 0 );
          edge2Weight.setInt( dist1, weight );
          edge2MinLength.setInt( dist2, 0 );
          edge2Weight.setInt( dist2, weight );
          if( !flag ) return;
        }

        final y.graph.Node distNode = segmentConstraintGraph.createNode();
        final y.graph.Edge distEdge1 = segmentConstraintGraph.createEdge( segNode1, distNode );
        final y.graph.Edge distEdge2 = segmentConstraintGraph.createEdge( segNode2, distNode );
        final y.graph.Node forbiddenNode = segmentConstraintGraph.createNode();
        final y.graph.Edge forbidden1 = segmentConstraintGraph.createEdge( segNode1, forbiddenNode );
        final y.graph.Edge forbidden2 = segmentConstraintGraph.createEdge( segNode2, forbiddenNode );

        // For example, spacing settings of 7.5 and 5 give 8.
        int computedDistance = ( int ) Math.ceil( computeDistance( seg1, seg2 ) );

        //Segments of the same type are ordered by their relative position.
        if( seg1.getType() == seg2.getType() ) {
          final double dx2 = seg2.getX() - seg1.getX();
          final double dy2 = seg2.getY() - seg1.getY();
          if( ( seg1.isForward() && dx2 + dy2 > 0.0d ) ||
                  ( !seg1.isForward() && dx2 - dy2 > 0.0d ) ) {
            //Order segments in drawing direction.
            edge2MinLength.setInt( distEdge1, computedDistance );
            //Ensure preferred order.
            edge2MinLength.setInt( distEdge2, 0 );

            edge2Weight.setInt( distEdge2, LOW_WEIGHT );
            //Ensure alternate order.
            edge2Weight.setInt( forbidden2, weight );
            if( !flag ) return;
          }
          //Order segments in opposite direction.
          edge2MinLength.setInt( distEdge2, computedDistance );
          //Ensure preferred order.
          edge2MinLength.setInt( distEdge1, 0 );

          edge2Weight.setInt( distEdge1, LOW_WEIGHT );
          //Ensure alternate order.
          edge2Weight.setInt( forbidden1, weight );

          if( !flag ) return;
        }

        //If there are shared obstacles a simple weak distance
        //requirement is sufficient.
        List chains1 = seg1.getObstacles();
        List chains2 = seg2.getObstacles();
        // If any obstacle is shared, the pair returns here, and the four edges above get no bound
        // or weight set in this method.
        if( !chains1.isEmpty() && !chains2.isEmpty() ) {
          for( Iterator cIt = chains1.iterator(); cIt.hasNext(); ) {
            if( chains2.contains( cIt.next() ) ) {
              return;
            }
          }
        }

        // Equal alignment coordinates count as order 1.
        final int order = segmentRep2TransformedMaxPointX.getInt( segNode1 ) <
                segmentRep2TransformedMaxPointX.getInt( segNode2 ) ? -1 : 1;

        if( seg1.isRightSide() ) {
          if( order == -1 ) {
            //Forward order
            edge2MinLength.setInt( distEdge1, computedDistance );
            edge2MinLength.setInt( distEdge2, 0 );

            edge2Weight.setInt( distEdge2, LOW_WEIGHT );
            edge2Weight.setInt( forbidden2, MEDIUM_WEIGHT );
            if( !flag ) return;
          }
          edge2MinLength.setInt( distEdge2, computedDistance );
          edge2MinLength.setInt( distEdge1, 0 );
          edge2Weight.setInt( distEdge1, LOW_WEIGHT );
          edge2Weight.setInt( forbidden1, MEDIUM_WEIGHT );
          if( !flag ) return;
        }
        if( order == 1 ) {
          edge2MinLength.setInt( distEdge2, computedDistance );
          edge2MinLength.setInt( distEdge1, 0 );
          edge2Weight.setInt( distEdge1, LOW_WEIGHT );
          edge2Weight.setInt( forbidden1, MEDIUM_WEIGHT );
          if( !flag ) return;
        }
        edge2MinLength.setInt( distEdge1, computedDistance );
        edge2MinLength.setInt( distEdge2, 0 );

        edge2Weight.setInt( distEdge2, LOW_WEIGHT );
        edge2Weight.setInt( forbidden2, MEDIUM_WEIGHT );
      }
    } );
  }

  /**
   * Returns the larger distance setting of the edges of the given segments.
   * @param seg1 the first segment.
   * @param seg2 the second segment.
   * @return the larger distance setting of both edges.
   */
  private double computeDistance( Segment seg1, Segment seg2 ) {
    final LabelingSettings set1 = layoutContext.getConfig().getSettings( seg1.getEdge() );
    final LabelingSettings set2 = layoutContext.getConfig().getSettings( seg2.getEdge() );
    return Math.max( set1.getDistance(), set2.getDistance() );
  }

  private int toCoordinate( double x, double y, AffineTransform transform, boolean round2max ) {
    final double toShearedX = toTransformedX( x, y, transform );
    return round2max ? (int) Math.ceil( toShearedX ) :
            (int) Math.floor( toShearedX );
  }

  private double toTransformedX( double x, double y, AffineTransform transform ) {
    scratchPoint.setLocation( x, y );
    transform.transform( scratchPoint, scratchPoint );
    return scratchPoint.getX();
  }


  /**
   * A segment at a single bend of an edge path.
   */
  static class NodeSegment extends Segment {

    private EdgeSegment channel;

    /*The path segment before the bend.*/
    final app.geometry.Segment sourceNode;

    /*The path segment after the bend.*/
    final app.geometry.Segment targetNode;

    private int index;
    private Object group;

    private List obstacles;

    private app.geometry.Rectangle2 bounds;
    
    public static NodeSegment create( app.geometry.Segment sourceNode, app.geometry.Segment targetNode, EdgeSegment edgeSegments,
                                      int index, int maxIndex,
                                      LayoutContext context ) {

      // computeClearance reads index, channel and the type, so it can only run on the built
      // instance.
      NodeSegment result = createSegment( sourceNode, targetNode, edgeSegments, index, false );
      //the clear range must be computed after node creation.
      result.setWidth( result.computeClearance( maxIndex, context ) );
      return result;
    }

    public static NodeSegment createWithWidth( app.geometry.Segment sourceNode, app.geometry.Segment targetNode, EdgeSegment edgeSegments,
                                               int index, double width ) {


      final NodeSegment result = createSegment( sourceNode, targetNode, edgeSegments, index, true );
      // A fixed segment keeps one value as length, depth and width, which buildConstraintGraph
      // then pins in place.
      result.setLength( width );
      result.setDepth( width );
      result.setWidth( width );
      return result;
    }

    private static NodeSegment createSegment( app.geometry.Segment sourceNode, app.geometry.Segment targetNode,
                                              EdgeSegment edgeSegment, int index, boolean fixed ) {
      // The corner takes its x from the vertical path segment and its y from the horizontal one.
      final app.geometry.Segment hSeg = sourceNode.isHorizontal() ? sourceNode : targetNode;
      final app.geometry.Segment vSeg = sourceNode.isVertical() ? sourceNode : targetNode;
      final double x0 = vSeg.getStart().getX();
      final double y0 = hSeg.getStart().getY();
      final byte type = classify( hSeg, vSeg );

      return new NodeSegment( sourceNode, targetNode, edgeSegment, index, x0, y0, type, fixed );
    }

    NodeSegment( app.geometry.Segment sourceNode, app.geometry.Segment targetNode,
                 EdgeSegment edgeSegment, int index,
                 double x0, double y0, byte type, boolean fixed ) {
      super( edgeSegment.getEdge(), x0, y0, type );
      this.channel = edgeSegment;
      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
      this.index = index;
      setFixed( fixed );
      // Obstacles are the chains at index and index+1, and the latter doubles as the group.
      final PathGroup chain1 = edgeSegment.getChain( index );
      final PathGroup chain2 = edgeSegment.getChain( index + 1 );
      this.group = chain2;
      // Only when a chain exists is a mutable list created. Otherwise the shared EMPTY_LIST is
      // used, which rejects add, so the adds below must keep the same null tests.
      if( chain1 != null || chain2 != null ) {
        obstacles = new ArrayList();
        if( RouterBase.abortRequested ) obstacles = Collections.EMPTY_LIST;
      } else {
        obstacles = Collections.EMPTY_LIST;
      }
      //add obstacles if set.
      if( chain1 != null ) {
        obstacles.add( chain1 );
      }
      if( chain2 != null ) {
        obstacles.add( chain2 );
      }

    }

    public Object getGroup() {
      return group;
    }

    public List getObstacles() {
      return obstacles;
    }

    private app.geometry.Rectangle2 computeBounds() {
      final double width = getWidth();
      final double xOffset = isRightSide() ? width : 0.0;
      final double yOffset = isUpSide() ? width : 0.0;
      app.geometry.Rectangle2 result = new app.geometry.Rectangle2( getX() - xOffset,
                                getY() - yOffset, width, width );
      return result;
    }

    /**
     * The bounds are computed on the first call and cached; a later setWidth does not change them.
     */
    public app.geometry.Rectangle2 getBounds() {
      if( bounds == null ) {
        bounds = computeBounds();
      }
      return bounds;
    }


    /**
     * Computes the range that segment can use without overlapping the incident
     * nodes.
     * @param maxIndex the number of bends of the edge path
     * @param context the layout context
     * @return the computed clear range.
     */
    private double computeClearance( int maxIndex, LayoutContext context ) {
      final boolean flag = RouterBase.abortRequested;
      double leftWidth = sourceNode.getLength();
      if( index == 0 ) {
        final app.layout.NodeHalo clearance = app.layout.NodeHalo.getHalo( context.getGraph() , getEdge().source() );
        double clear = Math.max( context.getConfig().getSettings( getEdge() ).getDistance(),
                context.getConfig().getMargin() );
        if( sourceNode.getDeltaX() > EPSILON ) {
          clear += clearance.right;
        } else if( sourceNode.getDeltaX() < -EPSILON ) {
          clear += clearance.left;
        } else if( sourceNode.getDeltaY() > EPSILON ) {
          clear += clearance.bottom;
          if( flag ) clear += clearance.top;
        } else {
          clear += clearance.top;
        }
        // The result is clamped at 0, so a clearance larger than the available value leaves no
        // range.
        leftWidth = Math.max( 0.0d, leftWidth - clear );
      }

      double rightWidth = targetNode.getLength();
      if( index == maxIndex - 1 ) {
        final app.layout.NodeHalo clearance = app.layout.NodeHalo.getHalo( context.getGraph() , getEdge().target() );
        double clear = Math.max( context.getConfig().getSettings( getEdge() ).getMaxDistance(),
                context.getConfig().getMargin() );
        if( targetNode.getDeltaX() > EPSILON ) {
          clear += clearance.left;
        } else if( targetNode.getDeltaX() < -EPSILON ) {
          clear += clearance.right;
        } else if( targetNode.getDeltaY() > EPSILON ) {
          clear += clearance.top;
          if( flag ) clear += clearance.bottom;
        } else {
          clear += clearance.bottom;
        }
        rightWidth = Math.max( 0.0d, rightWidth - clear );
      }

      // The range is the tighter of both sides, and the neighbouring boxes can shrink it further.
      double result = Math.min( leftWidth, rightWidth );

      final RoutingNode iNode = channel.inBoxes == null ? null : channel.inBoxes[index];
      final RoutingNode oNode = channel.outBoxes == null ? null : channel.outBoxes[index];

      //Limit the range by the boxes next to the bend.
      if( iNode != null ) {
        final double dy0 = Math.abs( getY() - iNode.getMinY() );
        final double dy1 = Math.abs( getY() - iNode.getMaxY() );
        double dy;
        if( !isUpSide() ) {
          result = Math.min( result, dy1 );
          dy = dy0;
          if( flag ) {
            result = Math.min( result, dy0 );
            dy = dy1;
          }
        } else {
          result = Math.min( result, dy0 );
          dy = dy1;
        }
        double dx0;
        if( isRightSide() ) {
          dx0 = Math.abs( getX() - iNode.getMaxX() );
          if( flag ) dx0 = Math.abs( getX() - iNode.getMinX() );
        } else {
          dx0 = Math.abs( getX() - iNode.getMinX() );
        }
        result = Math.min( result, dx0 + dy );
      }
      if( oNode != null ) {
        final double dx0 = Math.abs( getX() - oNode.getMaxX() );
        final double dx1 = Math.abs( getX() - oNode.getMinX() );
        double dx;
        if( isRightSide() ) {
          result = Math.min( result, dx0 );
          dx = dx1;
          if( flag ) {
            result = Math.min( result, dx1 );
            dx = dx0;
          }
        } else {
          result = Math.min( result, dx1 );
          dx = dx0;
        }
        double dy0;
        if( isUpSide() ) {
          dy0 = Math.abs( getY() - oNode.getMinY() );
          if( flag ) dy0 = Math.abs( getY() - oNode.getMaxY() );
        } else {
          dy0 = Math.abs( getY() - oNode.getMaxY() );
        }
        result = Math.min( result, dx + dy0 );
      }
      return result;
    }

    public y.graph.Config toPolyline() {
      final y.graph.Config result = new y.graph.Config();
      final double x = getX();
      final double baseY = getY();
      final double width = getLength();
      if( width < EPSILON ) {
        //No actual segment, just offset.
        result.add( new app.geometry.Point2( x, baseY ) );
        return result;
      }
      final double x0 = x;
      final double y0 = (isUpSide() ? baseY - width : baseY + width);
      final double x1 = (isRightSide() ? x - width : x + width);
      final double y1 = baseY;

      // When the source path segment is the vertical one, the point on the vertical line x comes
      // first, keeping path order.
      if( sourceNode.isVertical() ) {
        result.add( new app.geometry.Point2( x0, y0 ) );
        result.add( new app.geometry.Point2( x1, y1 ) );
        if( RouterBase.abortRequested ) {
          result.add( new app.geometry.Point2( x1, y1 ) );
          result.add( new app.geometry.Point2( x0, y0 ) );
        }
      } else {
        result.add( new app.geometry.Point2( x1, y1 ) );
        result.add( new app.geometry.Point2( x0, y0 ) );

      }

      return result;
    }

  }

  /**
   * Base class of the segments placed at the bends of an edge path.
   */
  static abstract class Segment implements app.geometry.BoundsProvider {

    public static final byte TYPE_DOWN = 0;
    public static final byte TYPE_UP = 1;
    public static final byte TYPE_LEFT = 2;
    public static final byte TYPE_RIGHT = 3;
    /**
     * Defines the type of the segment.
     * The type determines the shape of the segment.
     *
     */
    private final byte type;

    /**
     * A segment belongs to a particular edge. {@link #getEdge()} returns
     * the associated edge.
     */
    private final y.graph.Edge edge;

    /**
     * The x coordinate of a segments is its x0-coordinate.
     * The exact shape depends on {@link #type} .
     */
    private final double x;

    /**
     * The y coordinate of a segment is its y0-coordinate.
     * The exact shape depends on {@link #type} .
     */
    private final double y0;

    /**
     * Indicates that this segment is fixed and must not be moved.
     * {@link #isFixed} reports the corresponding state.
     */
    private boolean fixed;

    double bendOffset;
    y.graph.Node node;
    private double depth;
    private double width;
    private double length;
    private double shift;

    protected Segment( y.graph.Edge edge, double x, double y0, byte type ) {
      this.edge = edge;
      this.x = x;
      this.y0 = y0;
      this.type = type;
    }

    /**
     * Returns the orientation type of this segment.
     *
     * @return TYPE_DOWN, TYPE_UP, TYPE_LEFT or TYPE_RIGHT.
     * @see #classify(app.geometry.Segment,app.geometry.Segment) <code>classify()</code>.
     */
    public byte getType() {
      return type;
    }

    /**
     * DOWN is up-side; UP is up-side, right-side and forward; LEFT is forward only; RIGHT is
     * right-side only. These flags select the shear, the offset signs and the rounding direction.
     */
    public boolean isRightSide() {
      return type == TYPE_UP || type == TYPE_RIGHT;
    }

    public boolean isUpSide() {
      return type == TYPE_DOWN || type == TYPE_UP;
    }

    public boolean isForward() {
      return type == TYPE_UP || type == TYPE_LEFT;
    }

    /**
     * The edge associated with the segment.
     *
     * @return the edge this segment belongs to.
     */
    public y.graph.Edge getEdge() {
      return edge;
    }

    /**
     * The x coordinate of a segments is its x0-coordinate.
     * The exact shape depends on {@link #getType() } .
     *
     * @return the segment's x-coordinate.
     */
    public double getX() {
      return x;
    }

    /**
     * The y coordinate of a segment is its y0-coordinate.
     * The exact shape depends on {@link #getType() <code>type</code>} .
     *
     * @return the segment's y-coordinate.
     */
    public double getY() {
      return y0;
    }

    public double getExtendedX() {
      // Extended and aligned points lie diagonally from the corner, by depth and by width, on the
      // side the flags choose.
      return isRightSide() ? x - depth : x + depth;
    }

    public double getExtendedY() {
      return isUpSide() ? y0 - depth : y0 + depth;
    }

    public double getAlignedX() {
      return isRightSide() ? x - width : x + width;
    }

    public double getAlignedY() {
      return isUpSide() ? y0 - width : y0 + width;
    }

    protected double getDepth() {
      return depth;
    }

    protected void setDepth( double depth ) {
      this.depth = depth;
    }

    protected double getWidth() {
      return width;
    }

    protected void setWidth( double width ) {
      this.width = width;
    }

    public double getLength() {
      return length;
    }

    public void setLength( double length ) {
      this.length = length;
    }

    public double getShift() {
      return shift;
    }

    public void setShift( double shift ) {
      this.shift = shift;
    }

    /**
     * Returns an object which represents a segment family this segment is associated with.
     * @return an object that denotes the segment's family.
     */
    public Object getGroup() {
      return null;
    }

    /**
     * The relevant obstacles for this segment.
     * @return the obstacles of this segment.
     */
    public List getObstacles() {
      return Collections.EMPTY_LIST;
    }

    /**
     * Returns whether the template segment sought to be kept at
     * its location.
     *
     * @return true if and only if this segment is fixed.
     */
    public boolean isFixed() {
      return fixed;
    }

    /**
     * Set if the segment should be kept at its location.
     *
     * @param fixed true if and only if the segment should be kept fixed.
     */
    protected void setFixed( boolean fixed ) {
      this.fixed = fixed;
    }

    /**
     * Returns a polyline representation of this segment.
     *
     * @return the points of this segment.
     */
    public abstract y.graph.Config toPolyline();

    /**
     * Returns the type of the segment at the bend between the two given path segments.
     *
     * @param seg1 the horizontal path segment.
     * @param seg2 the vertical path segment.
     * @return the type of the segment.
     */
    public static byte classify( app.geometry.Segment seg1, app.geometry.Segment seg2 ) {

      // Only _up gives DOWN, both give UP, neither gives LEFT, and only _down gives RIGHT. EPSILON
      // keeps near-equal coordinates from counting.
      final boolean _up = Math.min( seg2.getStart().getY(), seg2.getEnd().getY() ) + EPSILON <
              seg1.getStart().getY();
      final boolean _down = Math.min( seg1.getStart().getX(), seg1.getEnd().getX() ) + EPSILON <
              seg2.getStart().getX();

      if( _up && !_down ) {
        return TYPE_DOWN;
      }
      if( _up ) {
        return TYPE_UP;
      }
      if( !_down ) {
        return TYPE_LEFT;
      }
      return TYPE_RIGHT;
    }



  }

  /**
   * A structure that generates and holds the segments for an edge path.
   */
  class SegmentBuilder {

    private final List segments;

    SegmentBuilder( EdgeSegment edgeSegment, boolean fixed ) {

      final boolean flag = RouterBase.abortRequested;
      final app.geometry.Segment[] entries = edgeSegment.pieces;

      final List segList = new ArrayList();

      NodeSegment firstS = null;

      //shift of the segments that are not fixed.
      final double entryX = getSpacing() / 2.0d * SQRT2;

      final Iterator shIter;
      // Fixed edges take their widths from else_ in bend order. Once the list runs out, width 0
      // yields a plain bend.
      if( fixed && edgeSegment.cutWidths != null ) {
        shIter = edgeSegment.cutWidths.iterator();
      } else {
        shIter = Collections.EMPTY_LIST.iterator();
      }

      for( int i = 0; i < entries.length - 1; i++ ) {
        app.geometry.Segment seg0 = entries[i];
        app.geometry.Segment seg1 = entries[i + 1];
        // does the path bend here?
        final boolean isHorizontal = seg0.isHorizontal();
        if( flag ) break;
        // A bend exists only where the orientation changes; consecutive path segments with the
        // same orientation make none.
        if( isHorizontal != seg1.isHorizontal() ) {
          NodeSegment secS;
          if( fixed ) {
            secS = NodeSegment.createWithWidth( seg0, seg1, edgeSegment, i, shIter.hasNext() ? ( (Double) shIter.next() ).doubleValue() : 0.0 );
            if( flag ) {
              secS = NodeSegment.create( seg0, seg1, edgeSegment, i, entries.length - 1, layoutContext );
              secS.setShift( entryX );
            }
          } else {
            secS = NodeSegment.create( seg0, seg1, edgeSegment, i, entries.length - 1, layoutContext );
            secS.setShift( entryX );
          }
          // firstS holds at most one pending bend and is cleared after a merge, so a bend joins at
          // most one merged pair.
          if( canMerge( firstS, secS ) ) {
            //merge the two segments
            if( !fixed ) {
              // In a merge, the first bend is limited by its source side and the second by its
              // target side; the shared middle was already checked by canMerge.
              adjustWidth( firstS, true, false );
              adjustWidth( secS, false, true );
            }
            final MergedSegment mergedSegment = new MergedSegment( firstS, secS, fixed );
            segList.add( mergedSegment );
            firstS = null;
          } else {
            if( firstS != null ) {
              if( !fixed ) {
                adjustWidth( firstS, true, true );
              }
              segList.add( firstS );
            }
            firstS = secS;
          }
        }
      }
      if( firstS != null ) {
        if( !fixed ) {
          adjustWidth( firstS, true, true );
        }
        segList.add( firstS );
      }
      segments = segList;
    }

    /**
     * Returns true, if and only if the given segments can be merged into a compound segment.
     *
     * @param firstS  the first grid segment.
     * @param secondS the second grid segment.
     * @return true, if and only if the two segments can be merged.
     */
    private boolean canMerge( NodeSegment firstS, final NodeSegment secondS ) {
      if( firstS == null ) {
        return false;
      }
      if( firstS.targetNode != secondS.sourceNode ) {
        return false;
      }
      //verify width and length.
      final double width1 = firstS.targetNode.getLength();
      final double width0 = Math.min( firstS.getWidth(), firstS.sourceNode.getLength() * getRatio() );
      final double width2 = Math.min( secondS.getWidth(), secondS.targetNode.getLength() * getRatio() );
      // With a middle length of 8, spacing 10 and capped widths 5 and 4, the sum 9 ≥ 8 allows a
      // merge; widths 3 and 4 would not.
      if( width1 > getSpacing() || ( width0 + width2 < width1 ) ) {
        return false;
      }
      //the segments must lie on different vertical and horizontal sides.
      if( !( firstS.isUpSide() != secondS.isUpSide() && firstS.isRightSide() != secondS.isRightSide() ) ) {
        return false;
      }
      return true;
    }

    private void adjustWidth( NodeSegment firstS, boolean startNode, boolean targetNode ) {
      double maxWidth = Double.MAX_VALUE;
      if( startNode ) {
        maxWidth = firstS.sourceNode.getLength();
      }
      if( targetNode ) {
        maxWidth = Math.min( maxWidth, firstS.targetNode.getLength() );
      }
      // With ratio 0.25 and values 40 and 20, the width is at most 5.
      firstS.setWidth( Math.min( getRatio() * maxWidth, firstS.getWidth() ) );
    }

    public List getSegments() {
      return segments;
    }

    public y.graph.Config toPolyline() {
      final boolean flag = RouterBase.abortRequested;
      final y.graph.Config result = new y.graph.Config();

      // An edge without bends yields an empty point list.
      if( segments == null || segments.isEmpty() ) {
        return result;
      }
      for( Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
        if( flag ) return result;
        final Segment segment = (Segment) iterator.next();
        result.append( segment.toPolyline() );
        if( flag ) break;
      }

      return result;
    }


  }

  /**
   * Combination of 2 segments.
   *
   */
  public static class MergedSegment extends Segment {

    private NodeSegment firstSegment;
    private NodeSegment secondSegment;

    private app.geometry.Rectangle2 bounds;

    public MergedSegment( NodeSegment firstSegment,
                          NodeSegment secondSegment, boolean fixed ) {
      super( firstSegment.getEdge(),
              firstSegment.getX(), firstSegment.getY(),
              firstSegment.getType() );
      final boolean flag = RouterBase.abortRequested;
      this.firstSegment = firstSegment;
      this.secondSegment = secondSegment;
      setFixed( fixed );
      final app.geometry.Segment seg0 = firstSegment.targetNode;
      final double length = seg0.getLength();
      // With a middle of 8 and a second width of 3, depth is 5.
      final double depth = length - secondSegment.getWidth();
      setDepth( depth );
      final double width = firstSegment.getWidth();
      setWidth( width );
      // This local shift sizes the bounds only. The stored shift is max(depth, min(width,
      // middle/2)); width 4, depth 5 and middle 8 give 5.
      final double shift = width - depth;
      setShift( Math.max( depth, Math.min( width, length / 2.0d ) ) );
      if( seg0.isHorizontal() ) {
        final double x = Math.min( seg0.getStart().getX(), seg0.getEnd().getX() );
        if( isUpSide() ) {
          bounds = new app.geometry.Rectangle2( x, getY() - width, length, length + shift );
          if( !flag ) {
            return;
          }
        }
        bounds = new app.geometry.Rectangle2( x, getY() - length + depth, length, length + shift );
        if( !flag ) {
          return;
        }
      }
      final double minY = Math.min( seg0.getStart().getY(), seg0.getEnd().getY() );

      if( isRightSide() ) {
        bounds = new app.geometry.Rectangle2( getX() - width, minY, length + shift, length );
        if( !flag ) {
          return;
        }
      }
      bounds = new app.geometry.Rectangle2( getX() - length + depth, minY, length + shift, length );

    }

    public app.geometry.Rectangle2 getBounds() {
      return bounds;
    }

    public Object getGroup() {
      return firstSegment.getGroup();
    }

    /**
     * When one list is empty the other is returned as is; a new list is built only when both have
     * entries.
     */
    public List getObstacles() {
      final List c1 = firstSegment.getObstacles();
      final List c2 = secondSegment.getObstacles();
      if( c1.isEmpty() ) {
        return c2;
      }
      if( c2.isEmpty() ) {
        return c1;
      }
      final List result = new ArrayList( c1.size() + c2.size() );
      result.addAll( c1 );
      result.addAll( c2 );
      return result;
    }

    public y.graph.Config toPolyline() {
      final y.graph.Config result = new y.graph.Config();

      final double length = getLength();
      final double x = getX();
      final double baseY = getY();
      final app.geometry.Segment seg0 = firstSegment.targetNode;

      // margin can be negative: length 6 and middle 8 give -2, which puts the second point on the
      // other side of the base line.
      final double margin = length - seg0.getLength();
      if( seg0.isHorizontal() ) {
        result.add( new app.geometry.Point2( x, baseY + ( isUpSide() ? -length : length ) ) );
        result.add( new app.geometry.Point2( secondSegment.getX(), baseY + ( isUpSide() ? -margin : margin ) ) );
        if( !RouterBase.abortRequested ) {
          return result;
        }
      }
      result.add( new app.geometry.Point2( x + ( isRightSide() ? -length : length ), baseY ) );
      result.add( new app.geometry.Point2( x + ( isRightSide() ? -margin : margin ), secondSegment.getY() ) );
      return result;
    }
  }




}
