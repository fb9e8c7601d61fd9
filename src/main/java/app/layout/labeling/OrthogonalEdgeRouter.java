/*
 * Moves one group of nodes as a single rigid block, together with the edges between them and those
 * edges' labels, to a nearby spot on a cell grid where it does not collide with the rest of the
 * graph. route builds two Route groups: the given nodes, which are moved, and the nodes flagged in
 * the node map, which are marked last and serve only as obstacles. For the moved group,
 * computeBounds rasterizes its elements and the obstacles into two Grid bitmaps, and the moving
 * grid is tried at growing radii around its start cell. When candidate segments are supplied, the
 * block is snapped to points on those axis-aligned segments or to their crossings; otherwise
 * tryRoute looks for any free offset. The placement methods temporarily overwrite the shared
 * gridSpacing, and all searches stop once timeout milliseconds have passed since startTime.
 */
package app.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.SortedSet;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.NodeIterator;
import y.graph.Config;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.Point2;
import app.geometry.PointIterator;
import app.geometry.PointPath;
import app.geometry.Circle;
import app.geometry.Rectangle2;
import app.geometry.SegmentIterator;
import app.layout.PortLayoutSpec;
import app.layout.LayoutGraph;
import app.layout.PortSource;
import app.layout.MutableBounds;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import app.cursor.ArraySorter2;
import y.util.Maps;

class OrthogonalEdgeRouter {
    /**
     * floor(sqrt(Integer.MAX_VALUE)) gives 46340. computeRouteSpacing divides extents by it so
     * that a grid's width*height cell count stays within int range.
     */
    private static final int sqrtIntMax = (int) Math.floor( Math.sqrt( Integer.MAX_VALUE ) );
    /**
     * Grids with fewer cells than this may be placed with overlap. The auto spacing formula also
     * divides the margin-expanded area by 150, so the moved group covers roughly that many cells.
     */
    private static final int smallAreaLimit = 150;
    /**
     * The count is pre-incremented and compared with <, so at most 99 vertical and 99 horizontal
     * candidate segments are used.
     */
    private static final int segmentLimit = 100;
    private LayoutGraph graph;
    /**
     * Edge length of one grid cell in layout units. findRouteWithCandidates and tryRoute raise or
     * replace it while they run.
     */
    private double gridSpacing = 10.0;
    /**
     * Integer.MAX_VALUE means this setting puts no bound on the search radius (see computeLimit).
     */
    private int maxEdgeLength = Integer.MAX_VALUE;
    /**
     * Converted to a radius step in cells as ceil(edgeDistance / gridSpacing), at least 1. For
     * example, 10 with spacing 4 gives a step of 3.
     */
    private int edgeDistance = 10;
    /**
     * Extra space in layout units added around the moved group's nodes before rasterizing, and
     * added twice to each side in the auto spacing formula.
     */
    private int nodeMargin = 15;
    /**
     * Layout-unit radius. Divided by gridSpacing, it limits which candidate segments can produce
     * crossing candidates and how far an alternative crossing may lie from the center.
     */
    private int searchDistance = 200;
    private boolean strictRouting;
    /**
     * Built in route when the graph provides group data, and disposed and cleared before route
     * returns.
     */
    private ContainmentMap containmentMap;
    /**
     * Holds exactly two Routes during route: the group being moved and the obstacle group.
     */
    private Config routeList;
    private boolean ignoreLabels = true;
    private boolean ignoreNodes;
    private boolean ignoreEdges;
    /**
     * Milliseconds allowed since startTime. isWithinTimeLimit checks it before each search radius
     * and before each route.
     */
    private long timeout = 1000L;
    private long startTime;
    private boolean allowBends = true;
    private boolean checkCrossings;
    private boolean autoGridSpacing = true;
    /**
     * When false, computeBounds calls Grid.fillGaps, which fills the interior between set cells so
     * that an outline blocks like a solid area.
     */
    private boolean fallbackEnabled = true;
    private static final int MODE_NONE = 0;
    private static final int MODE_ROUTE = 1;
    private static final int DEFAULT_LIMIT = 100;

    public boolean getFallbackEnabled() {
        return this.fallbackEnabled;
    }
    public void setFallbackEnabled( boolean aFallbackEnabled ) {
        this.fallbackEnabled = aFallbackEnabled;
    }
    public boolean getAutoGridSpacing() {
        return this.autoGridSpacing;
    }
    
    public void setAutoGridSpacing( boolean pAutoGridSpacing ) {
        this.autoGridSpacing = pAutoGridSpacing;
    }
    public boolean getCheckCrossings() {
        return this.checkCrossings;
    }
    public void setCheckCrossings( boolean pCheckCrossings ) {
        this.checkCrossings = pCheckCrossings;
    }
    public int getSearchDistance() {
        return this.searchDistance;
    }
    public void setSearchDistance( int pSearchDistance ) {
        this.searchDistance = pSearchDistance;
    }
    public boolean getAllowBends() {
        return this.allowBends;
    }
    public void setAllowBends( boolean pAllowBends ) {
        this.allowBends = pAllowBends;
    }
    public boolean getIgnoreLabels() {
        return this.ignoreLabels;
    }
    public void setIgnoreLabels( boolean pIgnoreLabels ) {
        this.ignoreLabels = pIgnoreLabels;
    }
    public long getTimeout() {
        return this.timeout;
    }
    public void setTimeout( long pTimeout ) {
        // Compared against System.currentTimeMillis() deltas, so the value is in milliseconds.
        this.timeout = pTimeout;
    }
    public boolean getIgnoreNodes() {
        return this.ignoreNodes;
    }
    public void setIgnoreNodes( boolean pIgnoreNodes ) {
        this.ignoreNodes = pIgnoreNodes;
    }
    public boolean getIgnoreEdges() {
        return this.ignoreEdges;
    }
    public int getNodeMargin() {
        return this.nodeMargin;
    }
    public void setNodeMargin( int pNodeMargin ) {
        this.nodeMargin = pNodeMargin;
    }
    public void setIgnoreEdges( boolean pIgnoreEdges ) {
        this.ignoreEdges = pIgnoreEdges;
    }
    public int getEdgeDistance() {
        return this.edgeDistance;
    }
    public void setEdgeDistance( int pEdgeDistance ) {
        this.edgeDistance = pEdgeDistance;
    }
    public boolean getStrictRouting() {
        return this.strictRouting;
    }
    public void setStrictRouting( boolean pStrictRouting ) {
        this.strictRouting = pStrictRouting;
    }

    public int getMaxEdgeLength() {
        return this.maxEdgeLength;
    }
    public void setMaxEdgeLength( int pMaxEdgeLength ) {
        // Integer.MAX_VALUE leaves the search radius unbounded; any other value is divided by
        // gridSpacing in computeLimit.
        this.maxEdgeLength = pMaxEdgeLength;
    }
    public double getGridSpacing() {
        return this.gridSpacing;
    }
    
    public void setGridSpacing( double pGridSpacing ) {
        this.gridSpacing = pGridSpacing;
    }

    /**
     * Gives the search radius in cells. For example, maxEdgeLength 200 with spacing 10 gives
     * floor(20.0) = 20, which is then capped by the region's own limit when a region is given.
     */
    private int computeLimit( RoutingRegion pRegion ) {
        int lLimit =
            (this.maxEdgeLength == Integer.MAX_VALUE) ? Integer.MAX_VALUE
                : (int)Math.floor( this.maxEdgeLength / this.gridSpacing );
        if ( pRegion != null ) {
            lLimit = Math.min( lLimit, pRegion.getLimit() );
        }
        return lLimit;
    }

    /**
     * Returns, in cells, the largest |dx| plus the largest |dy| from the start cell to any
     * endpoint of the in-limit or crossing-range segments. For example, start (0,0) and one
     * segment (3,-5)-(3,2) give 3 + 5 = 8. With both lists empty, the radius is left unbounded.
     */
    private static int computeSegmentSpread( Config[]
        pSegments, int pX, int pY ) {
        if ( pSegments[0].isEmpty() && pSegments[1].isEmpty() ) {
            return Integer.MAX_VALUE;
        }
        double lDistX = 0.0;
        double lDistY = 0.0;
        for ( int i = 0; i < pSegments.length; i++ ) {
            for ( NodeIterator lSegIter =
                pSegments[i].cursor(); lSegIter.ok(); lSegIter.next() ) {
                Segment lSegment =
                    (Segment) lSegIter.current();
                Point2 lP1 = lSegment.getStart();
                Point2 lP2 = lSegment.getEnd();
                lDistX =
                    Math
                        .max(
                            Math.max( lDistX, Math.abs( pX - lP1.x ) ),
                            Math.abs( pX - lP2.x ) );
                lDistY =
                    Math
                        .max(
                            Math.max( lDistY, Math.abs( pY - lP1.y ) ),
                            Math.abs( pY - lP2.y ) );
            }
        }
        // The two maxima can come from different segments, so the sum is a bounding box
        // half-perimeter, not a true distance.
        return (int) ( lDistX + lDistY );
    }

    /**
     * Only the route built from pNodes is placed. pNodeMap selects the obstacle nodes, pEdgeMap
     * (may be null) limits which edges belong to a route, and pCandidates, if non-empty, must
     * contain only horizontal or vertical segments in layout coordinates.
     */
    public void route( LayoutGraph pGraph,
        DataMap pNodeMap,
        DataMap pEdgeMap,
        NodeList pNodes, 
        RoutingRegion pRegion, 
        SortedSet pCandidates,
        boolean pHorizontalOnly ) {
        // Starts the clock that isWithinTimeLimit compares against timeout for the whole call.
        this.startTime = System.currentTimeMillis();
        // graph must be set before any Route is constructed, because Route.collectElements reads
        // edge labels from it.
        this.graph = pGraph;
        if ( pGraph.getDataProvider( GroupingKeys.groupKey ) != null ) {
            this.containmentMap =
                new ContainmentMap( pGraph );
        }
        this.routeList = new Config();
        // The moved group is added first and is not marked last, so the loop below processes it.
        this.routeList.add( new Route( pNodes, pNodes, false, pEdgeMap ) );
        NodeList lOtherNodes = new NodeList();
        for ( NodeCursor nc = pGraph.nodes(); nc.ok(); nc.next() ) {
            Node lCurrent = nc.node();
            boolean lAdd = pNodeMap.getBool( lCurrent );
            if ( lAdd ) {
                lOtherNodes.add( lCurrent );
            }
        }
        // The obstacle group is marked last, so the loop skips it. collectNeighbors still
        // rasterizes it as the other grid.
        this.routeList
            .add( new Route( lOtherNodes, lOtherNodes, true, pEdgeMap ) );
        // with labels, edges and nodes all ignored there is nothing to place
        if ( !this.getIgnoreEdges() || !this.getIgnoreLabels()
            || !this.getIgnoreNodes() ) {
            for ( NodeIterator lRouteIter =
                this.routeList.cursor(); lRouteIter.ok(); lRouteIter.next() ) {
                // After a timeout, the remaining routes keep their current positions.
                if ( !this.isWithinTimeLimit() ) {
                    break;
                }
                Route lCurrentRoute = (Route) lRouteIter.current();
                if ( lCurrentRoute.isLast() ) {
                    continue;
                }
                if ( pCandidates != null && !pCandidates.isEmpty() ) {
                    // A candidate placement snaps the group to a segment point. If none is found,
                    // the code falls back to a plain free-spot search with tryRoute.
                    Candidate lCandidate =
                        this.findRouteWithCandidates( lCurrentRoute, 
                            pRegion, pCandidates, pHorizontalOnly );
                    if ( lCandidate != null ) {
                        // alignToSegments moves the group's center onto the candidate's segment
                        // lines, so the move from the search is corrected to the exact segment
                        // coordinate instead of the cell coordinate.
                        if ( this.allowBends ) {
                            this.alignToSegments
                            ( lCurrentRoute, lCandidate );
                        }
                    } else {
                        this.tryRoute( lCurrentRoute, pRegion );
                    }
                } else {
                    this.tryRoute( lCurrentRoute, pRegion );
                }
                // This runs after either placement path and clamps the group back into the
                // region's bounds when it sticks out.
                if ( this.allowBends && !this.strictRouting ) {
                    this.avoidObstacles( lCurrentRoute, pRegion );
                }
            }
        }
        if ( this.containmentMap != null ) {
            this.containmentMap.dispose();
            this.containmentMap = null;
        }
    }

    /**
     * Computes the group's center once, then, for each segment the candidate lies on, moves the
     * group along one axis so the center lands on that segment's line. A vertical parent segment
     * at x=120 with center x=113 moves the group by +7 in x; a crossing candidate carries one
     * horizontal and one vertical segment and so is aligned in both axes.
     */
    private void alignToSegments
    ( Route pRoute,
        Candidate pCandidate ) {
        Rectangle2 lRouteBounds = pRoute.getBounds();
        Point2 lRouteCenter =
            new Point2( lRouteBounds.x
                + 0.5 * lRouteBounds.width, lRouteBounds.y + 0.5
                * lRouteBounds.height );

        if ( pCandidate.segments.isEmpty() ) {
            return;
        }
        for ( NodeIterator it = pCandidate.segments.cursor(); 
            it.ok(); it.next() ) {
            // The grid-cell segment keeps the original layout-space segment as its parent, so the
            // alignment uses exact layout coordinates rather than cell indices.
            app.geometry.Segment s =
                                ( (Segment)it.current() ).getParent();
            if ( s.getStart().getX() == s.getEnd().getX() ) {
                pRoute.move(
                    s.getStart().getX() - lRouteCenter.getX(), 0.0 );
            } else {
                pRoute.move(
                    0.0, s.getStart().getY() - lRouteCenter.getY() );
            }
        }
    }

    /**
     * Does nothing without a region, a region rectangle, or when the region is flagged blocked.
     * Otherwise it fixes each axis separately, centering the group when it is wider or taller than
     * the region and otherwise pushing the overhanging side back inside.
     */
    private void avoidObstacles
    ( Route pRoute,
        RoutingRegion pRegion ) {
        if ( pRegion == null || pRegion.bounds == null || pRegion.blocked ) {
            return;
        }
        Rectangle2 lRegBounds = pRegion.bounds;
        Point2 lRegCenter =
            new Point2( lRegBounds.x
                + 0.5 * lRegBounds.width, lRegBounds.y + 0.5
                * lRegBounds.height );
        Rectangle2 lRtBounds = pRoute.getBounds();
        Point2 lRtCenter =
            new Point2( lRtBounds.x
                + 0.5 * lRtBounds.width, lRtBounds.y + 0.5
                * lRtBounds.height );

        // Both axes use bounds and centers measured before any move, so the y correction is not
        // affected by the x move.
        if ( !lRegBounds.containsRectangle( lRtBounds ) ) {
            if ( lRegBounds.getWidth() < lRtBounds.getWidth() ) {
                pRoute.move(
                    lRegCenter.x - lRtCenter.x, 0.0 );
            } else if ( lRegBounds.x > lRtBounds.x ) {
                pRoute.move(
                    lRegBounds.x - lRtBounds.x, 0.0 );
            } else if ( lRegBounds.x + lRegBounds.width < lRtBounds.x
                + lRtBounds.width ) {
                pRoute.move(
                    lRegBounds.x + lRegBounds.width - lRtBounds.x
                        - lRtBounds.width, 0.0 );
            }
            if ( lRegBounds.getHeight() < lRtBounds.getHeight() ) {
                pRoute.move(
                    0.0, lRegCenter.y - lRtCenter.y );
            } else if ( lRegBounds.y > lRtBounds.y ) {
                pRoute.move(
                    0.0, lRegBounds.y - lRtBounds.y );
            } else if ( lRegBounds.y + lRegBounds.height < lRtBounds.y
                + lRtBounds.height ) {
                pRoute.move(
                    0.0, lRegBounds.y + lRegBounds.height - lRtBounds.y
                        - lRtBounds.height );
            }
        }
    }

    private boolean isWithinTimeLimit() {
        return System.currentTimeMillis() - this.startTime < this.timeout;
    }

    /**
     * Returns a minimum grid spacing, derived from the combined extent of all routes plus this
     * route's own size, so that the number of grid cells per side stays bounded. Let E be the
     * larger of width and height: the result is floor(6 * E / 46340). For example, E = 100000
     * gives floor(12.95) = 12, while extents below about 7723 give 0 and leave the spacing
     * unchanged.
     */
    private int computeRouteSpacing( Route pRoute ) {
        double lMinX = Double.MAX_VALUE;
        double lMinY = Double.MAX_VALUE;
        double lMaxX = -Double.MAX_VALUE;
        double lMaxY = -Double.MAX_VALUE;
        for ( NodeIterator routeIt =
            this.routeList.cursor(); routeIt.ok(); routeIt.next() ) {
            Route r = (Route) routeIt.current();
            // The route being placed is excluded from the span; its width and height are added
            // back below instead of its position.
            if ( r != pRoute ) {
                Rectangle2 b = r.getBounds();
                lMinX = Math.min( lMinX, b.x );
                lMinY = Math.min( lMinY, b.y );
                lMaxX = Math.max( lMaxX, b.x +
                     b.width );
                lMaxY =
                    Math.max( lMaxY, b.y +
                         b.height );
            }
        }
        Rectangle2 t = pRoute.getBounds();
        double lExcessWidth = lMaxX - lMinX + t.width;
        double lExcessHeight =
            lMaxY - lMinY + t.height;
        double lScale = Math.max( lExcessWidth / OrthogonalEdgeRouter.sqrtIntMax,
            lExcessHeight / OrthogonalEdgeRouter.sqrtIntMax );
        return (int) Math.floor( Math.max( 5.0 * lScale +
            lExcessWidth / OrthogonalEdgeRouter.sqrtIntMax, 5.0 * lScale + lExcessHeight
                / OrthogonalEdgeRouter.sqrtIntMax ) );
    }

    /**
     * Runs a segment-snapping search for one route and returns the chosen Candidate, or null. The
     * route is moved by the grid shift when a candidate is found. gridSpacing is recomputed at the
     * start and restored before returning when autoGridSpacing is on.
     */
    private Candidate findRouteWithCandidates
    ( Route pRoute, RoutingRegion pRegion, SortedSet pCandidates,
        boolean pHorizontalOnly ) {
        Rectangle2 lBounds = pRoute.getBounds();
        double lGridSpacing = this.gridSpacing;
        if(this.autoGridSpacing) {

            // Chooses a spacing so the margin-expanded box has about 150 cells. For example, 100 x
            // 50 bounds with margin 15 give sqrt(130 * 80 / 150) = 8.33, rounded up to 9.
            this.gridSpacing =
                (int) Math.ceil( Math.sqrt( ( lBounds.getHeight()
                    + 2 * this.nodeMargin )
                    * ( lBounds.getWidth() + 2 * this.nodeMargin ) / 150.0 ) );
        }
        this.gridSpacing = Math.max( this.gridSpacing, 
            this.computeRouteSpacing( pRoute ) );
        if ( pRegion != null ) {
            // The region is given the group's bounds and the spacing so its own blocking test and
            // limit are computed for this cell size. A region that reports itself blocked here
            // makes the search give up early unless routing is strict.
            pRegion.setBounds( lBounds, this.gridSpacing );
            if ( !this.strictRouting && !pRegion.blocked
                && pRegion.isBlocked() ) {
                if(this.autoGridSpacing){
                    this.gridSpacing = lGridSpacing;
                }
                return null;
            }
        }
        Point2 lRouteCenter =
            new Point2( lBounds.x + 0.5
                * lBounds.width, lBounds.y + 0.5 * lBounds.height );

        // The obstacle grid is built from all other routes' elements without a region filter and
        // without a node margin.
        Grid lOtherGrid =
            this.computeBounds( this.collectNeighbors( null, pRoute ), 0.0 );

        // In this path pCandidates is non-empty, so with allowBends the group's nodes are padded
        // by nodeMargin plus one grid cell.
        Grid lEdgeGrid =
            this.computeBounds
            ( this.collectOwnedEdges( pRoute ),
                this.nodeMargin+
                        ( !pCandidates.isEmpty() && this.allowBends 
                            ? this.gridSpacing
                            : 0.0 ) );
        // Start cell of the search is the cell holding the group's center. searchRoute shifts the
        // grid so its middle sits there.
        int lStartX = (int) Math.floor( lRouteCenter.x / this.gridSpacing );
        int lStartY = (int) Math.floor( lRouteCenter.y / this.gridSpacing );
        int lDelta = (int) Math.max( 1.0, Math.ceil( this.edgeDistance/this.gridSpacing ) );
        int lMaxLimit = this.computeLimit( pRegion );
        // Index 0 holds segments within the search limit of the start cell, used for snapping;
        // index 1 holds segments within searchDistance, used to build crossing candidates.
        Config[] lSegments = 
            this.collectCandidateSegments( lMaxLimit, 
                pCandidates, lStartX, lStartY );

        // The radius never needs to exceed the farthest candidate segment endpoint, so the loop
        // stops once no segment can still be reached.
        int lLimit = 
            Math.min( lMaxLimit, 
                computeSegmentSpread( lSegments, lStartX, lStartY ) );

        Config lCrossings = this.buildEdgeSet( lSegments[1] );

        // Overlap is allowed only for non-strict routing outside a blocked region, and only when
        // the grid is small or auto spacing is on.
        Candidate lResult =
            lEdgeGrid.searchRoute
            ( lOtherGrid, lStartX, lStartY, 
                lDelta, lLimit,
                !this.strictRouting && ( pRegion == null || !pRegion.blocked )
                    && ( lEdgeGrid.width * lEdgeGrid.height < smallAreaLimit || this.autoGridSpacing ),
                pRegion, lSegments[0], lCrossings, pHorizontalOnly );
        if ( lResult != null ) {
            // The grid's accumulated shift is in cells, so it is multiplied by gridSpacing to move
            // the actual layout elements.
            pRoute.move( lEdgeGrid.getShiftX()
                * this.gridSpacing, lEdgeGrid.getShiftY()
                * this.gridSpacing );
        }
        if(this.autoGridSpacing){
            this.gridSpacing = lGridSpacing;
        }
        return lResult;
    }

    /**
     * Snaps each candidate segment to grid cells and sorts it into the two returned lists by a box
     * test around the start cell. For example, start (50,50) with limit 10 keeps a segment whose
     * box touches 40..60 in both axes. An unbounded limit keeps every processed segment in list 0.
     */
    private Config[] collectCandidateSegments
    ( int pLimit, SortedSet pCandidates, int pStartX, int pStartY ) {
        Config[] lSegments =
            new Config[] { new Config(), new Config()
                };
        int lHorizCount = 0;
        int lVertCount = 0;
        // Iterates in the SortedSet's own order, so which segments fall within the
        // 99-per-orientation cap depends on that ordering.
        for ( app.geometry.Segment s : (SortedSet<app.geometry.Segment>) pCandidates ) {
            boolean lProcess;
            if ( s.getStart().getX()
                == s.getEnd().getX() ) {
                lProcess = ++lVertCount < segmentLimit;
            } else if ( s.getStart().getY() == s.getEnd().getY() ) {
                lProcess = ++lHorizCount < segmentLimit;
            } else {
                // Diagonal segments are rejected outright, because the circle search below only
                // intersects with vertical and horizontal lines.
                throw new RuntimeException( "found non horizontal/vertical line segment!" );
            }
            if ( !lProcess ) {
                continue;
            }
            // Priority comes from the segment if it is already a router Segment, otherwise it
            // defaults to 100.
            Segment s1 = createSegment( s, this.gridSpacing );
            double lMinx =
                Math
                    .min(
                        s1.getStart().x,
                        s1.getEnd().x );
            double lMaxx =
                Math
                    .max(
                        s1.getStart().x,
                        s1.getEnd().x );
            double lMiny =
                Math
                    .min(
                        s1.getStart().y,
                        s1.getEnd().y );
            double lMaxy =
                Math
                    .max(
                        s1.getStart().y,
                        s1.getEnd().y );

            if ( pLimit < Integer.MAX_VALUE ) {
                boolean lOutOfRange =
                    ( ( pStartX - pLimit ) > lMaxx )
                        || ( ( pStartX + pLimit ) < lMinx )
                        || ( ( pStartY - pLimit ) > lMaxy )
                        || ( ( pStartY + pLimit ) < lMiny );

                if ( !lOutOfRange ) {
                    lSegments[0].add( s1 );
                }
            } else {
                lSegments[0].add( s1 );
            }
            // Crossing range in cells, for example 200 / 10 = 20, applied independently of pLimit.
            double lDistance =
                Math.floor( this.searchDistance / this.gridSpacing );

            boolean lOutOfRange =
                ( ( pStartX - lDistance ) > lMaxx )
                    || ( ( pStartX + lDistance ) < lMinx )
                    || ( ( pStartY - lDistance ) > lMaxy )
                    || ( ( pStartY + lDistance ) < lMiny );
            if ( lOutOfRange ) {
                continue;
            }
            lSegments[1].add( s1 );
        }
        return lSegments;
    }
    
    /**
     * Feeds the crossing-range segments to an interval sweep; Merger turns each reported
     * horizontal/vertical pair into a crossing Candidate at their intersection point.
     */
    private Config buildEdgeSet
        ( Config pSegments ) {
        Merger lMerger = new Merger();
        IntervalSweep.sweepIntervals( pSegments, lMerger );
        return lMerger.getMerged();
    }

    /**
     * Places a route at the nearest free offset without segment snapping and returns whether it
     * was moved. When the first search fails and the region is strict or blocked, it retries once
     * with the region deactivated and the unrestricted limit.
     */
    private boolean tryRoute( Route pRoute, RoutingRegion pRegion ) {
        double lGridSpacing = this.gridSpacing;
        Rectangle2 lBounds = pRoute.getBounds();
        if(this.autoGridSpacing){
            // Same auto spacing formula as in findRouteWithCandidates, giving about 150 cells for
            // the padded group.
            this.gridSpacing =
                (int) Math.ceil( Math.sqrt( ( lBounds.getHeight()
                    + 2 * this.nodeMargin )
                    * ( lBounds.getWidth() + 2 * this.nodeMargin ) / 150.0 ) );
        }
        this.gridSpacing = Math.max( this.gridSpacing, 
            this.computeRouteSpacing( pRoute ) );
        if ( pRegion != null ) {
            pRegion.setBounds( lBounds, this.gridSpacing );
            if ( !this.strictRouting && !pRegion.blocked
                && pRegion.isBlocked() ) {
                return false;
            }
        }
        Point2 lRouteCenter =
            new Point2( lBounds.x + 0.5
                * lBounds.width, lBounds.y + 0.5 * lBounds.height );
        // Unlike the candidate path, obstacles are filtered to those intersecting the region's
        // rectangle when a region is given.
        Grid lGrid =
            this.computeBounds( this.collectNeighbors( pRegion, pRoute ), 0.0 );
        Grid lCandidateGrid =
            this.computeBounds
            ( this.collectOwnedEdges( pRoute )
                , this.nodeMargin );
        int lStartX = (int) Math.floor( lRouteCenter.x / this.gridSpacing );
        int lStartY = (int) Math.floor( lRouteCenter.y / this.gridSpacing );
        int lDelta = (int) Math.max( 1.0, Math.ceil( this.edgeDistance/this.gridSpacing ) );
        // Overlap fallback follows the same rule as in findRouteWithCandidates: not strict, not in
        // a blocked region, and a small grid or auto spacing.
        boolean lPlaced =
            lCandidateGrid.tryPlaceWithinRange( lGrid, lStartX,
                lStartY, lDelta, this.computeLimit( pRegion ),
                pRegion, !this.strictRouting
                    && ( pRegion == null || !pRegion.blocked )
                    && ( lCandidateGrid.width * lCandidateGrid.height < smallAreaLimit || this.autoGridSpacing ) );
        // A false result here can also mean the start position was already free, because
        // tryPlaceWithinRange reports false for a radius-0 hit.
        if ( lPlaced ) {
            pRoute.move( lCandidateGrid.getShiftX()
                * this.gridSpacing, lCandidateGrid.getShiftY()
                * this.gridSpacing );
        } else if ( pRegion != null ) {
            if ( this.strictRouting || pRegion.blocked ) {
                // retry without the region restriction
                int lMaxLimit = this.computeLimit( null );
                lGrid =
                    this.computeBounds( this.collectNeighbors( null, pRoute ), 0.0 );
                // The region is switched off only for this retry and switched back on right after,
                // so later calls see it active again.
                pRegion.setActive( false );
                // The retry uses obstacles from all other routes, not just those inside the
                // region, and never allows overlap.
                lPlaced =
                    lCandidateGrid.tryPlaceWithinRange( lGrid, lStartX,
                        lStartY, lDelta, lMaxLimit, pRegion, false );
                pRegion.setActive( true );
                if ( lPlaced ) {
                    pRoute.move( lCandidateGrid.getShiftX()
                        * this.gridSpacing, lCandidateGrid.getShiftY()
                        * this.gridSpacing );
                }
            }
        }
        if(this.autoGridSpacing){
            this.gridSpacing = lGridSpacing;
        }

        return lPlaced;
    }

    /**
     * Converts a layout-space segment to cell coordinates by flooring both endpoints, and keeps
     * the original as parent. For example, (25,7)-(25,93) at spacing 10 becomes (2,0)-(2,9).
     */
    static Segment createSegment( app.geometry.Segment pSegment, double pGridSpacing ) {
        int lPriority = pSegment instanceof Segment ? ( (Segment) pSegment )
            .getPriority() : 100;
        Point2 p1 = pSegment.getStart();
        Point2 p2 = pSegment.getEnd();

        Point2 lCell1 =
            new Point2( (int) Math.floor( p1.x / pGridSpacing ), 
                (int) Math.floor( p1.y / pGridSpacing ) );
        Point2 lCell2 =
            new Point2( (int) Math.floor( p2.x / pGridSpacing ), 
                (int) Math.floor( p2.y / pGridSpacing ) );

        return new Segment( lCell1, lCell2, lPriority, pSegment );
    }

    /**
     * Gathers the elements of every route other than pRoute that are not ignored by type. With a
     * region, only elements intersecting its rectangle are kept; a null region keeps all of them.
     */
    private Config collectNeighbors( RoutingRegion pRegion, Route pRoute ) {

        Config lNeighbors = new Config();
        Rectangle2 lBounds = (pRegion == null) ? null : pRegion.bounds;
        for ( NodeIterator routeIt = this.routeList.cursor(); 
            routeIt.ok(); routeIt.next() ) {
            Route lRoute = (Route) routeIt.current();
            if ( lRoute == pRoute ) {
                continue;
            }
            for ( NodeIterator lElementIt =
                lRoute.getElements().cursor(); lElementIt.ok(); lElementIt.next() ) {
                PathElement lElement = (PathElement) lElementIt.current();
                // Labels are tested first. An ignored label does not match the edge or node kinds
                // below, so it is dropped rather than treated as another kind.
                if ( !this.getIgnoreLabels() && lElement.isLabel() ) {
                    if ( lBounds == null
                         || lElement.intersects( lBounds ) ) {
                        lNeighbors.add( lElement );
                    }
                } else if ( !this.getIgnoreEdges() && lElement.kind == 
                    PathElement.KIND_EDGE ) {
                    if ( lBounds == null
                         || lElement.intersects( lBounds ) ) {
                        lNeighbors.add( lElement );
                    }
                } else if ( !this.getIgnoreNodes() && lElement.kind == 
                    PathElement.KIND_NODE ) {
                    if ( lBounds == null
                         || lElement.intersects( lBounds ) ) {
                        lNeighbors.add( lElement );
                    }
                }
            }
        }
        return lNeighbors;
    }

    /**
     * Same type filter as collectNeighbors but over pRoute's own elements, with no region test,
     * giving the parts that move together.
     */
    private Config collectOwnedEdges( Route pRoute ) {

        Config lRoutes = new Config();
        for ( NodeIterator lEdgeIt =
            pRoute.getElements().cursor(); lEdgeIt.ok(); lEdgeIt.next() ) {

            PathElement lElement = (PathElement) lEdgeIt.current();

            if ( !this.getIgnoreLabels() && lElement.isLabel() ) {
                lRoutes.add( lElement );
            } else if ( !this.getIgnoreEdges() && lElement.kind == 
                PathElement.KIND_EDGE ) {
                lRoutes.add( lElement );
            } else if ( !this.getIgnoreNodes() && lElement.kind == 
                PathElement.KIND_NODE ) {
                lRoutes.add( lElement );
            }
        }
        return lRoutes;
    }

    /**
     * Builds a Grid in two passes: first the cell bounding box of every element, padded by two
     * cells on each side, then rasterization of edge paths as lines and of nodes and labels as
     * filled rectangles. Nodes are grown by pMargin when it is positive.
     */
    private Grid computeBounds
    ( Config pElements, double pMargin ) {


        int lMinx = Integer.MAX_VALUE;
        int lMaxx = Integer.MIN_VALUE;
        int lMiny = Integer.MAX_VALUE;
        int lMaxy = Integer.MIN_VALUE;


        Rectangle2D.Double lNodeBounds =
            new Rectangle2D.Double();

        for ( NodeIterator lElIt = pElements.cursor();
             lElIt.ok(); lElIt.next() ) {
            PathElement lElement = (PathElement) lElIt.current();

            if ( lElement.kind == PathElement.KIND_EDGE ) {

                // Only segment endpoints are used for the bounds. That is enough because a
                // straight segment never leaves the box of its two ends.
                for ( SegmentIterator lSegIter =
                    this.graph.getEdgePath( (Edge) lElement.item ).segments(); 
                    lSegIter.ok(); lSegIter.next() ) {
                    app.geometry.Segment lSegment = lSegIter.segment();
                    lMinx =
                        Math
                            .min(
                                lMinx,
                                (int) Math
                                    .floor( lSegment.getStart().x
                                        / this.gridSpacing ) );
                    lMaxx =
                        Math
                            .max(
                                lMaxx,
                                (int) Math
                                    .floor( lSegment.getStart().x
                                        / this.gridSpacing ) );
                    lMiny =
                        Math
                            .min(
                                lMiny,
                                (int) Math
                                    .floor( lSegment.getStart().y
                                        / this.gridSpacing ) );
                    lMaxy =
                        Math
                            .max(
                                lMaxy,
                                (int) Math
                                    .floor( lSegment.getStart().y
                                    / this.gridSpacing ) );

                    lMinx =
                        Math
                            .min(
                                lMinx,
                                (int) Math
                                    .floor( lSegment.getEnd().x
                                        / this.gridSpacing ) );
                    lMaxx =
                        Math
                            .max(
                                lMaxx,
                                (int) Math
                                    .floor( lSegment.getEnd().x
                                    / this.gridSpacing ) );
                    lMiny =
                        Math
                            .min(
                                lMiny,
                                (int) Math
                                    .floor( lSegment.getEnd().y
                                        / this.gridSpacing ) );
                    lMaxy =
                        Math
                            .max(
                                lMaxy,
                                (int) Math
                                    .floor( lSegment.getEnd().y
                                    / this.gridSpacing ) );

                }
            } else if ( pMargin > 0.0 && lElement.kind == PathElement.KIND_NODE ) {
                Rectangle2 lBounds2 =
                    lElement.getBounds();
                lNodeBounds.setFrame( lBounds2.getX()
                    - pMargin, lBounds2.getY() - pMargin,
                    lBounds2.getWidth() + 2.0 * pMargin, lBounds2.getHeight()
                        + 2.0 * pMargin );
                lMinx =
                    Math.min( (int) Math.floor( lNodeBounds.x
                        / this.gridSpacing ), lMinx );
                lMiny =
                    Math.min( (int) Math.floor( lNodeBounds.y
                        / this.gridSpacing ), lMiny );

                lMaxx =
                    Math.max( (int) Math
                        .floor( ( lNodeBounds.x + lNodeBounds.width )
                            / this.gridSpacing ), lMaxx );
                lMaxy =
                    Math.max( (int) Math
                        .floor( ( lNodeBounds.y + lNodeBounds.height )
                            / this.gridSpacing ), lMaxy );
            } else {
                Rectangle2 lBounds =
                    lElement.getBounds();
                lNodeBounds.setFrame( lBounds.getX(), 
                    lBounds.getY(), lBounds.getWidth(), lBounds.getHeight() );
                lMinx =
                    Math.min( (int) Math.floor( lNodeBounds.x
                        / this.gridSpacing ), lMinx );
                lMiny =
                    Math.min( (int) Math.floor( lNodeBounds.y
                        / this.gridSpacing ), lMiny );

                lMaxx =
                    Math.max( (int) Math.floor( ( lNodeBounds.x + lNodeBounds.width )
                        / this.gridSpacing ), lMaxx );
                lMaxy =
                    Math.max( (int) Math.floor( ( lNodeBounds.y + lNodeBounds.height )
                        / this.gridSpacing ), lMaxy );
            }
        }
        // The padding keeps fillRect's exclusive right end, floor(max)+1, strictly below x +
        // width, which setRow requires. For example, max cell 5 gives width end 7, so end 6 is
        // accepted.
        lMinx -= 2;
        lMiny -= 2;
        lMaxx += 2;
        lMaxy += 2;
        Grid lGrid = new Grid( lMinx, lMiny, lMaxx - lMinx, lMaxy - lMiny );
        for ( NodeIterator lElIt = pElements.cursor();
            lElIt.ok(); lElIt.next() ) {
            PathElement lElement = (PathElement) lElIt.current();

            if ( lElement.kind == PathElement.KIND_EDGE ) {
                for ( SegmentIterator lSegIter =
                    this.graph.getEdgePath( (Edge) lElement.item ).segments();
                    lSegIter.ok(); lSegIter.next() ) {
                    app.geometry.Segment lSegment = lSegIter.segment();
                    // Edges are rasterized from their actual path, so a bent edge blocks only the
                    // cells along its segments, not its whole bounding box.
                    rasterizeLine
                    ( lGrid, lSegment.getStart().x, 
                        lSegment.getStart().y, lSegment.getEnd().x,
                        lSegment.getEnd().y, this.gridSpacing );
                }
            } else if ( pMargin > 0.0 && lElement.kind == PathElement.KIND_NODE ) {
                Rectangle2 lBounds2 =
                    lElement.getBounds();
                lNodeBounds.setFrame( lBounds2.getX()
                    - pMargin, lBounds2.getY() - pMargin,
                    lBounds2.getWidth() + 2.0 * pMargin, lBounds2.getHeight()
                        + 2.0 * pMargin );
                // The upper ends get +1 because fillRect treats them as exclusive. A node spanning
                // x 0..25 at spacing 10 fills cells 0, 1 and 2.
                lGrid
                    .fillRect(
                        (int) Math
                            .floor( lNodeBounds.x / this.gridSpacing ),
                        (int) Math
                            .floor( lNodeBounds.y / this.gridSpacing ),
                        1 + (int) Math
                            .floor( ( lNodeBounds.x + lNodeBounds.width )
                                / this.gridSpacing ),
                        1 + (int) Math
                            .floor( ( lNodeBounds.y + lNodeBounds.height )
                                / this.gridSpacing ) );
            } else {
                Rectangle2 lBounds =
                    lElement.getBounds();
                lNodeBounds.setFrame( lBounds.getX(), lBounds.getY(), 
                     lBounds.getWidth(), lBounds.getHeight() );
                lGrid.fillRect(
                    (int) Math.floor( lNodeBounds.x / this.gridSpacing ),
                    (int) Math.floor( lNodeBounds.y / this.gridSpacing ),
                    1 + (int) Math.floor( ( lNodeBounds.x + lNodeBounds.width )
                        / this.gridSpacing ),
                    1 + (int) Math.floor( ( lNodeBounds.y + lNodeBounds.height )
                        / this.gridSpacing ) );
            }
        }
        if ( !this.fallbackEnabled ) {
            lGrid.fillGaps();
        }
        return lGrid;
    }

    /**
     * Marks every cell a straight segment passes through. Axis-parallel or near-parallel segments
     * become a one-cell-wide strip; otherwise the code steps one cell at a time along the dominant
     * axis, setting the cell of the line's coordinate at the start and end of each step so a step
     * that crosses a row or column boundary marks both cells.
     */
    static void rasterizeLine
    ( Grid pGrid, double pX1, double pY1, double pX2, double pY2, 
        double pGridSpacing ) {

        double lDiffx = pX2 - pX1;
        double lDiffy = pY2 - pY1;

        // tolerance below which a coordinate difference counts as zero
        double lFactor = 0.1;
        // One tenth is removed per decimal digit of round(spacing)+1. For example, spacing 10
        // gives i = 11, two digits, so 0.001, and the cap below lowers it to 1e-5.
        if ( pGridSpacing > 1.0 ) {
            int i = 1 + (int) Math.rint( pGridSpacing );
            while ( i > 0 ) {
                lFactor /= 10.0;
                i /= 10;
            }
        }
        lFactor = Math.min( lFactor, 1e-5 );


        int lX1 = (int) Math.floor( pX1 / pGridSpacing );
        int lY1 = (int) Math.floor( pY1 / pGridSpacing );

        int lX2 = (int) Math.floor( pX2 / pGridSpacing );
        int lY2 = (int) Math.floor( pY2 / pGridSpacing );

        int lDeltaX = lX2 - lX1;
        int lDeltaY = lY2 - lY1;


        // Using both the cell delta and the raw difference catches segments that are vertical in
        // layout space even if rounding puts their ends in different columns.
        if ( lDeltaX == 0 || Math.abs( lDiffx ) < lFactor ) {
            pGrid
                .fillRect(
                    lX1,
                    Math.min( lY1, lY2 ),
                    lX1 + 1,
                    Math.max( lY1, lY2 ) + 1 );
            return;
        }
        if ( lDeltaY == 0 || Math.abs( lDiffy ) < lFactor ) {
            pGrid
                .fillRect(
                    Math.min( lX1, lX2 ),
                    lY1,
                    Math.max( lX1, lX2 ) + 1,
                    lY1 + 1 );
            return;
        }
        // An x-dominant slope is walked column by column, so the per-step change in y stays within
        // one row.
        if ( Math.abs( lDiffx ) > Math.abs( lDiffy ) ) {
            // When the segment runs leftward, the walk starts from the second endpoint so the
            // column index still increases.
            if ( lX1 > lX2 ) {

                double m = lDiffy / lDiffx;
                double py1 = pY2;
                double py2 =
                    ( Math.floor( pX2 / pGridSpacing ) + 1.0
                        - lX2 ) * m + pY2;
                // lStep is the y change across one full cell width, for example slope 0.5 at
                // spacing 10 gives 5.
                double lStep = pGridSpacing * m;
                int i = lX2;
                while ( i < lX1 ) {
                    int lCellY1 = (int) Math.floor( py1 / pGridSpacing );
                    int lCellY2 = (int) Math.floor( py2 / pGridSpacing );
                    pGrid.setCell( i, lCellY1, true );
                    if ( lCellY1 != lCellY2 && i < lX1 ) {
                        pGrid.setCell( i, lCellY2, true );
                    }
                    py1 = py2;
                    py2 += lStep;
                    ++i;
                }
                // The final column is set from the last tracked y and from the endpoint's own
                // cell, so the endpoint cell is covered even if the tracked y drifted into a
                // neighbouring row.
                int lLastY = (int) Math.floor( py1 / pGridSpacing );
                pGrid.setCell( lX1, lLastY, true );
                if ( lLastY != lY1 ) {
                    pGrid.setCell( lX1, lY1, true );
                }
                return;
            }

            double m = lDiffy / lDiffx;
            double py1 = pY1;
            double py2 =
                ( Math.floor( pX1 / pGridSpacing ) + 1.0
                    - lX1 ) * m + pY1;
            double lStep = pGridSpacing * m;
            int i = lX1;
            while ( i < lX2 ) {
                int lCellY1 = (int) Math.floor( py1 / pGridSpacing );
                int lCellY2 = (int) Math.floor( py2 / pGridSpacing );
                pGrid.setCell( i, lCellY1, true );
                if ( lCellY1 != lCellY2 ) {
                    pGrid.setCell( i, lCellY2, true );
                }
                py1 = py2;
                py2 += lStep;
                ++i;
            }
            int lLastY = (int) Math.floor( py1 / pGridSpacing );
            pGrid.setCell( lX2, lLastY, true );

            if ( lLastY != lY2 ) {
                pGrid.setCell( lX2, lY2, true );
            }
            return;
        }
        // The y-dominant case mirrors the x-dominant one with axes swapped, walking row by row.
        if ( lY1 > lY2 ) {

            double m = lDiffx / lDiffy;
            double px1 = pX2;
            double px2 =
                ( Math.floor( pY2 / pGridSpacing ) + 1.0
                    - lY2 ) * m + pX2;
            double lStep = pGridSpacing * m;
            int i = lY2;
            while ( i < lY1 ) {
                int lCellX1 = (int) Math.floor( px1 / pGridSpacing );
                int lCellX2 = (int) Math.floor( px2 / pGridSpacing );
                pGrid.setCell( lCellX1, i, true );
                if ( lCellX1 != lCellX2 ) {
                    pGrid.setCell( lCellX2, i, true );
                }
                px1 = px2;
                px2 += lStep;
                ++i;
            }
            int lLastX = (int) Math.floor( px1 / pGridSpacing );
            pGrid.setCell( lLastX, lY1, true );
            if ( lLastX != lX1 ) {
                pGrid.setCell( lX1, lY1, true );
            }
            return;
        }

        double m = lDiffx / lDiffy;
        double px1 = pX1;
        double px2 =
            ( Math.floor( pY1 / pGridSpacing ) + 1.0
                - lY1 ) * m + pX1;
        double lStep = pGridSpacing * m;
        int i = lY1;
        while ( i < lY2 ) {
            int lCellX1 = (int) Math.floor( px1 / pGridSpacing );
            int lCellX2 = (int) Math.floor( px2 / pGridSpacing );
            pGrid.setCell( lCellX1, i, true );
            if ( lCellX1 != lCellX2 ) {
                pGrid.setCell( lCellX2, i, true );
            }
            px1 = px2;
            px2 += lStep;
            ++i;
        }
        int lLastX = (int) Math.floor( px1 / pGridSpacing );
        pGrid.setCell( lLastX, lY2, true );
        if ( lLastX != lX2 ) {
            pGrid.setCell( lX2, lY2, true );
        }

    }


    /**
     * Bitmap of occupied cells in row-major order with its own origin (x, y) in global cell
     * coordinates; moving the grid changes only the origin. shiftX/shiftY accumulate every
     * accepted move so callers can translate the layout by shift*gridSpacing; bestCost, bestDx and
     * bestDy record the least-overlap offset seen during an overlap-allowed search.
     */
    final class Grid {
        int width;
        int height;
        int x;
        int y;
        int shiftX;
        int shiftY;
        private java.util.BitSet cells;
        private int bestCost;
        private int bestDx;
        private int bestDy;

        Grid( int pX, int pY, int pWidth, int pHeight ) {
            this.width = pWidth;
            this.height = pHeight;
            this.x = pX;
            this.shiftX = 0;
            this.y = pY;
            this.shiftY = 0;
            // Bit index for cell (cx, cy) is (cy - y) * width + (cx - x), used consistently by the
            // accessors below.
            this.cells = new java.util.BitSet( pWidth * pHeight );
        }

        int getShiftX() {
            return this.shiftX;
        }

        int getShiftY() {
            return this.shiftY;
        }

        /**
         * Both max bounds are exclusive: fillRect(2, 3, 5, 4) sets cells x 2..4 in row 3 only.
         */
        void fillRect( int pMinX, int pMinY, int pMaxX, int pMaxY ) {
            for ( int y = pMinY; y < pMaxY; ++y )
                this.setRow( pMinX, pMaxX, y, true );
        }

        // fills every row between its outermost set cells where the column also spans that row
        void fillGaps() {

            // For each row and each column these arrays hold the first and last set cell. Sentinel
            // values make rows or columns without any set cell produce empty loops below.
            int[] lHorStarts = new int[this.height];
            int[] lHorEnds = new int[this.height];
            int[] lVertStarts = new int[this.width];
            int[] lVertEnds = new int[this.width];
            for ( int i = 0; i < lHorStarts.length; ++i ) {
                lHorStarts[i] = this.width;
                lHorEnds[i] = -1;
            }
            for ( int i = 0; i < lVertStarts.length; ++i ) {
                lVertStarts[i] = this.height;
                lVertEnds[i] = -1;
            }
            for ( int lBit = this.cells.nextSetBit( 0 ); lBit >= 0;
                lBit = this.cells.nextSetBit( lBit + 1 ) ) {
                int lX = lBit % this.width;
                int lY = lBit / this.width;
                lHorStarts[lY] = Math.min( lHorStarts[lY], lX );
                lVertStarts[lX] = Math.min( lVertStarts[lX], lY );

                lHorEnds[lY] = Math.max( lHorEnds[lY], lX );
                lVertEnds[lX] = Math.max( lVertEnds[lX], lY );
            }
            int lRowOffset = 0;
            for ( int lY = 0; lY < this.height; ++lY ) {
                // Within a row's outer span, a run of columns whose vertical extent also covers
                // the row is filled. For example, a box outline leaves its interior columns
                // covered top to bottom, so the inside of each row gets set.
                for ( int lX0 = lHorStarts[lY]; lX0 < lHorEnds[lY]; ++lX0 ) {
                    if ( lVertStarts[lX0] <= lY && lVertEnds[lX0] >= lY ) {
                        int lX1 = lX0 + 1;
                        // The run stops at the first column whose vertical span misses this row,
                        // and [lX0, lX1) is set in one call.
                        while ( lVertStarts[lX1] <= lY
                            && lVertEnds[lX1] >= lY ) {
                            ++lX1;
                        }
                        this.cells
                            .set( lRowOffset + lX0, lRowOffset + lX1 );
                    }
                }
                lRowOffset += this.width;
            }
        }

        /**
         * Centers this grid on the start cell, then tries radii 0, pDelta, 2*pDelta, and so on
         * below pLimit for a free placement on a segment point. A successful find can be swapped
         * for a better crossing in pCrossings.
         */
        Candidate searchRoute
        ( Grid pOtherGrid, int pStartX, int pStartY, int pDelta, 
            int pLimit, boolean pAllowOverlap, RoutingRegion pRegion,
            Config pSegments, Config pCrossings, boolean pHorizontalOnly ) {
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            // shift also adds to shiftX/shiftY, so the initial centering is part of the move the
            // caller applies to the layout.
            this.shift( pStartX - ( this.x + this.width / 2 ),
                pStartY - ( this.y + this.height / 2 ) );
            int lCenterX = this.x + this.width / 2;
            int lCenterY = this.y + this.height / 2;
            Candidate lBest = null;
            for ( int i = 0; i < pLimit && OrthogonalEdgeRouter.this.isWithinTimeLimit(); i += pDelta ) {
                lBest =
                    this
                        .findCandidateAtRadius( pOtherGrid, i, pRegion,
                            pSegments, pAllowOverlap, pHorizontalOnly );
                if ( lBest != null ) {

                    double lDist =
                        Math
                            .sqrt( ( lCenterX - lBest.x )
                                * ( lCenterX - lBest.x )
                                + ( lCenterY - lBest.y )
                                * ( lCenterY - lBest.y ) );
                    // tryPlaceAt has already moved the grid to lBest, so adding center - best
                    // returns it to the center and alternative offsets below are measured from
                    // there.
                    if ( pCrossings != null && !pCrossings.isEmpty() ) {
                        int lShiftx = lCenterX - lBest.x;
                        int lShifty = lCenterY - lBest.y;
                        this.x += lShiftx;
                        this.y += lShifty;
                        this.shiftX += lShiftx;
                        this.shiftY += lShifty;
                        Comparator lComp =
                            OrthogonalEdgeRouter.this.new AnchorComparator(
                                lCenterX, lCenterY );
                        pCrossings.sort( lComp );

                        for ( NodeIterator it = pCrossings.cursor(); it.ok(); it.next() ) {
                            Candidate lAlt = (Candidate) it.current();
                            // An alternative wins if it sorts before lBest by distance bucket,
                            // segment count and cost, lies within max(searchDistance/gridSpacing,
                            // dist) of the center or within 15/gridSpacing of lBest, and has a
                            // valid placement.
                            if ( lComp.compare( lAlt, lBest ) < 0
                                 &&
                                 ( Point2.distance(
                                     lCenterX, lCenterY, lAlt.x,
                                     lAlt.y ) <
                                    Math.max( OrthogonalEdgeRouter.this.searchDistance
                                         / OrthogonalEdgeRouter.this.gridSpacing,
                                        lDist ) || 
                                   Point2.distance(
                                       lBest.x,
                                       lBest.y,
                                       lAlt.x,
                                       lAlt.y ) < 15.0 / OrthogonalEdgeRouter.this.gridSpacing )
                                 && this.tryPlaceAt
                                    ( pOtherGrid, lAlt.x - lCenterX,
                                        lAlt.y - lCenterY, pRegion, pAllowOverlap ) ) {
                                return lAlt;
                            }
                        }
                        // No alternative fit, so the grid is moved back to lBest's position.
                        this.x -= lShiftx;
                        this.y -= lShifty;
                        this.shiftX -= lShiftx;
                        this.shiftY -= lShifty;
                    }
                    // a hit at radius 0 is not reported as a candidate
                    if ( i != 0 ) {
                        return lBest;
                    }
                    return null;
                }
            }
            // Reached only when no radius produced a candidate. The grid is moved by the
            // lowest-overlap offset recorded by tryPlaceAt, and lBest is null at this point.
            if ( pAllowOverlap ) {
                this.x += this.bestDx;
                this.y += this.bestDy;
                this.shiftX += this.bestDx;
                this.shiftY += this.bestDy;
                return lBest;
            }
            return null;
        }

        /**
         * Plain ring search from the grid's centered start. It returns true only when the grid
         * moved: a radius-0 fit returns false because no shift is needed, while the overlap
         * fallback returns true after applying the least-overlap offset.
         */
        boolean tryPlaceWithinRange
        ( Grid pOtherGrid, 
            int pStartX, int pStartY, int pDelta, int pLimit, 
            RoutingRegion pRegion, boolean pAllowOverlap ) {
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            this.shift( pStartX - ( this.x + this.width / 2 ),
                pStartY - ( this.y + this.height / 2 ) );
            for ( int i = 0; i < pLimit && OrthogonalEdgeRouter.this.isWithinTimeLimit(); i += pDelta ) {
                if ( this
                    .tryPlaceAtRadius( pOtherGrid, 0, 0, i, pRegion, pAllowOverlap ) ) {
                    return i != 0;
                }
            }
            if ( pAllowOverlap ) {
                this.x += this.bestDx;
                this.y += this.bestDy;
                this.shiftX += this.bestDx;
                this.shiftY += this.bestDy;
                return true;
            }
            return false;
        }

        /**
         * At radius 0 the center itself must lie on a segment; otherwise candidates are the points
         * where a circle of pRadius cells around the center meets the segments' lines and lies on
         * the segment. Candidates are tried in comparator order and the first placeable one is
         * returned.
         */
        Candidate findCandidateAtRadius
        ( Grid pOtherGrid, 
            int pRadius, RoutingRegion pRegion, 
            Config pSegments, 
            boolean pAllowOverlap, boolean pHorizontalOnly ) {
            int lCenterX = this.x + this.width / 2;
            int lCenterY = this.y + this.height / 2;

            if ( pRadius == 0 ) {
                for ( NodeIterator lSegIter =
                    pSegments.cursor(); lSegIter.ok(); lSegIter.next() ) {
                    Segment lSeg = (Segment) lSegIter.current();
                    if ( pHorizontalOnly && !lSeg.isHorizontal() ) {
                        continue;
                    }
                    Point2 lP = new Point2( lCenterX, lCenterY );
                    if ( lSeg.contains( lP )
                        && this.tryPlaceAt( pOtherGrid, 0, 0, pRegion, pAllowOverlap ) ) {
                        return new Candidate( lP, 
                            lSeg.getPriority(), lSeg );
                    }
                }
                return null;

            }

            Circle lWalk =
                new Circle( new Point2
                    ( lCenterX, lCenterY ), pRadius );

            Config lResult = new Config();
            for ( NodeIterator lSegIter =
                pSegments.cursor(); lSegIter.ok(); lSegIter.next() ) {
                Segment lSeg = (Segment) lSegIter.current();
                if ( pHorizontalOnly && !lSeg.isHorizontal() ) {
                    continue;
                }
                Point2[] lPoints;
                // A vertical segment is tested against the vertical line x = const and any other
                // against the horizontal line at its start y; collectCandidateSegments has already
                // rejected diagonals.
                if ( lSeg.getStart().getX() == lSeg.getEnd().getX() ) {
                    lPoints =
                        lWalk.intersectVerticalLine( lSeg.getStart().getX() );
                } else {
                    lPoints = lWalk.intersectHorizontalLine( lSeg.getStart().getY() );
                }
                if ( lPoints != null ) {

                    for ( int j = 0; j < lPoints.length; j++ ) {
                        if ( lSeg.contains( lPoints[j] ) ) {
                            int lPrio = 
                                lSeg.getPriority();
                            lResult.add
                            ( new Candidate( lPoints[j], lPrio, lSeg ) );
                        }
                    }
                }
            }

            // Without an anchor all distances are 0, so ordering comes from more segments first
            // and then lower cost.
            lResult.sort( OrthogonalEdgeRouter.this.new AnchorComparator() );
            for ( NodeIterator it = lResult.cursor(); it.ok(); it.next() ) {
                Candidate g = (Candidate) it.current();
                if ( this.tryPlaceAt
                ( pOtherGrid, g.x - lCenterX, 
                    g.y - lCenterY, pRegion, pAllowOverlap ) ) {
                    return g;
                }
            }
            return null;
        }

        // walks the cells of a circle of the given radius around the center
        boolean tryPlaceAtRadius
        ( Grid pOtherGrid, int pCenterX, 
            int pCenterY, int pRadius, RoutingRegion pRegion, 
            boolean pAllowOverlap ) {
            if ( pRadius == 0 ) {
                return this.tryPlaceAt
                ( pOtherGrid, pCenterX, pCenterY, pRegion, pAllowOverlap );
            }
            // Walks circle octant points with x from pRadius down and y from 0 up, trying all
            // eight mirror images of each point.
            int x = pRadius;
            int y = 0;


            // p tracks x*x + y*y for the current point. While it is below r^2 only y grows (adding
            // 2y+1); otherwise x also shrinks (adding 2 - 2x + 2y). For r = 2 this visits (2,0)
            // and then (1,1).
            int p = pRadius * pRadius;
            while ( x >= y ) {
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX + x, 
                    pCenterY + y, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX + x, 
                    pCenterY - y, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX - x, 
                    pCenterY + y, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX - x, 
                    pCenterY - y, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX + y, 
                    pCenterY + x, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX + y, 
                    pCenterY - x, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX - y, 
                    pCenterY + x, pRegion, pAllowOverlap ) ) {
                    return true;
                }

                if ( this.tryPlaceAt
                ( pOtherGrid, pCenterX - y, 
                    pCenterY - x, pRegion, pAllowOverlap ) ) {
                    return true;
                }
                if ( p < ( pRadius * pRadius ) ) {

                    p += 1 + 2 * y;

                    ++y;
                } else {

                    p += 2 - 2 * x + 2 * y;
                    --x;
                    ++y;
                }
            }
            return false;
        }

        /**
         * Tests the offset (pX, pY) from the grid's current origin. The grid center in cell
         * coordinates must lie in the region, if one is given. Without overlap the cells must not
         * intersect; with overlap the overlap count is recorded as a fallback, and only zero
         * overlap is accepted.
         */
        private final boolean tryPlaceAt
        ( Grid pOtherGrid, int pX, int pY, 
            RoutingRegion pRegion, boolean pAllowOverlap ) {

            Point2 lPoint =
                new Point2
                ( pX + this.x + this.width * 0.5, 
                    pY + this.y + this.height * 0.5 );
            if ( pRegion != null && !pRegion.contains( lPoint ) ) {
                return false;
            }
            if ( !pAllowOverlap ) {
                return this.tryShiftIfFree( pOtherGrid, pX, pY );
            }
            this.x += pX;
            this.y += pY;
            // The grid is moved before counting, because countOverlap reads the current origin.
            int lCost = this.countOverlap( pOtherGrid );
            if ( lCost < this.bestCost ) {
                this.bestCost = lCost;
                this.bestDx = pX;
                this.bestDy = pY;
            }

            if ( lCost == 0 ) {
                this.shiftX += pX;
                this.shiftY += pY;
                return true;
            }
            // Rejected offsets restore the origin, so a failed try leaves x, y and the shift
            // unchanged.
            this.x -= pX;
            this.y -= pY;
            return false;
        }

        /**
         * Moves the origin, keeps the move and adds it to the shift if no set cells coincide,
         * otherwise restores the origin.
         */
        private final boolean tryShiftIfFree
        ( Grid pOtherGrid, int pX, int pY ) {
            this.x += pX;
            this.y += pY;
            if ( !this.intersects( pOtherGrid ) ) {
                this.shiftX += pX;
                this.shiftY += pY;
                return true;
            }
            this.x -= pX;
            this.y -= pY;
            return false;
        }

        /**
         * Counts cells set in both grids over the rectangle where they overlap, cell by cell. An
         * empty overlap rectangle gives 0.
         */
        private int countOverlap( Grid pOtherGrid ) {

            int lMaxx = Math.max( this.x, pOtherGrid.x );

            int lMinx = Math.min( this.x + this.width, 
                pOtherGrid.x + pOtherGrid.width );

            int lMaxy = Math.max( this.y, pOtherGrid.y );

            int lMiny = Math.min( this.y + this.height, 
                pOtherGrid.y + pOtherGrid.height );
            int lOverlap = 0;
            for ( int x = lMaxx; x < lMinx; ++x ) {
                for ( int y = lMaxy; y < lMiny; ++y ) {
                    boolean set =
                        this.isCellSet( x, y )
                            && pOtherGrid.isCellSet( x, y );
                    if ( set ) {
                        ++lOverlap;
                    }
                }
            }
            return lOverlap;
        }

        /**
         * Cells outside the grid count as empty, which lets countOverlap and similar scans probe
         * freely.
         */
        public boolean isCellSet( int pX, int pY ) {
            if ( pX < this.x || pX >= this.x + this.width ) {
                return false;
            }
            if ( pY < this.y || pY >= this.y + this.height ) {
                return false;
            }
            int index = ( pY - this.y ) * this.width + pX - this.x;
            return this.cells.get( index );
        }

        /**
         * Unlike isCellSet, writes outside the grid throw, so rasterizing needs a grid sized by
         * computeBounds first.
         */
        public void setCell( int pX, int pY, 
            boolean pValue ) {
            if ( pX < this.x || pX >= this.x + this.width ) {
                throw new IndexOutOfBoundsException();
            }
            if ( pY < this.y || pY >= this.y + this.height ) {
                throw new IndexOutOfBoundsException();
            }
            int lIndex = ( pY - this.y ) * this.width + pX - this.x;
            if ( pValue ) {
                this.cells.set( lIndex );
            } else {
                this.cells.clear( lIndex );
            }
        }

        /**
         * pX1 is exclusive in the BitSet range but must still be below x + width, so a fill cannot
         * end on the grid's right edge.
         */
        public void setRow( int pX0,
            int pX1, int pY,
            boolean pValue ) {
            if ( pX0 < this.x 
                || pX1 >= this.x + this.width ) {
                throw new IndexOutOfBoundsException();
            }
            if ( pY < this.y || pY >= this.y + this.height ) {
                throw new IndexOutOfBoundsException();
            }
            int lIndexH0 = ( pY - this.y ) * this.width + pX0 - this.x;
            int lIndexH1 = ( pY - this.y ) * this.width + pX1 - this.x;
            if ( pValue ) {
                this.cells.set( lIndexH0, lIndexH1 );
            } else {
                this.cells.clear( lIndexH0, lIndexH1 );
            }
        }

        public void shift( int pDx, int pDy ) {
            this.x += pDx;
            this.y += pDy;
            this.shiftX += pDx;
            this.shiftY += pDy;
        }

        /**
         * Grows this grid to the union of both rectangles if the other is not fully inside, then
         * copies each of the other's set cells by global coordinates.
         */
        public void unionWith( Grid pOtherGrid ) {
            if ( pOtherGrid.x < this.x
                || pOtherGrid.x >= this.x + this.width
                || pOtherGrid.y < this.y
                || pOtherGrid.y >= this.y + this.height
                || pOtherGrid.x + pOtherGrid.width > this.x + this.width
                || pOtherGrid.y + pOtherGrid.height > this.y + this.height ) {
                this.resize( Math.min( pOtherGrid.x, this.x ), Math.min
                    ( pOtherGrid.y, this.y ), Math.max( pOtherGrid.x
                    + pOtherGrid.width, this.x + this.width ), Math
                    .max( pOtherGrid.y + pOtherGrid.height, this.y
                        + this.height ) );
            }
            int index = pOtherGrid.cells.nextSetBit( 0 );
            while ( index >= 0 ) {
                int lOtherX = index % pOtherGrid.width + pOtherGrid.x;
                int lOtherY = index / pOtherGrid.width + pOtherGrid.y;
                int thisX = lOtherX - this.x;
                int thisY = lOtherY - this.y;
                this.cells.set( thisX + thisY * this.width );
                index = pOtherGrid.cells.nextSetBit( index + 1 );
            }
        }

        /**
         * Takes the new rectangle as min and exclusive max corners and re-indexes every set bit
         * into a fresh BitSet of the new width. Cells outside the new rectangle would land on
         * wrong indices, so callers pass a rectangle that contains the old one.
         */
        void resize( int pNewx, int pNewy, int pNewx2,
            int pNewy2 ) {
            int lNewWidth = pNewx2 - pNewx;
            java.util.BitSet lNewBits =
                new java.util.BitSet( lNewWidth * ( pNewy2 - pNewy ) );
            int lIndex = this.cells.nextSetBit( 0 );
            while ( lIndex >= 0 ) {
                int lOldX = lIndex % this.width + this.x;
                int lOldY = lIndex / this.width + this.y;

                lNewBits.set( lOldX - pNewx + ( lOldY - pNewy )
                    * lNewWidth );
                lIndex = this.cells.nextSetBit( lIndex + 1 );
            }
            this.cells = lNewBits;
            this.x = pNewx;
            this.y = pNewy;
            this.width = lNewWidth;
            this.height = pNewy2 - pNewy;
        }

        public boolean intersects( Grid pOtherGrid ) {
            if ( pOtherGrid.x >= this.x + this.width
                || pOtherGrid.y >= this.y + this.height ) {
                return false;
            }
            if ( pOtherGrid.x + pOtherGrid.width <= this.x
                || pOtherGrid.y + pOtherGrid.height <= this.y ) {
                return false;
            }
            // lMaxx/lMaxy are the larger origins and lMinx the smaller right edge, so these names
            // mark the overlap window rather than minima and maxima.
            int lMaxx = Math.max( this.x, pOtherGrid.x );
            int lMinx =
                Math.min( this.x + this.width, pOtherGrid.x
                    + pOtherGrid.width );
            int lMaxy = Math.max( this.y, pOtherGrid.y );
            int lMiny =
                Math.max( this.y + this.height, pOtherGrid.y
                    + pOtherGrid.height );

            if ( lMaxx >= lMinx || lMaxy >= lMiny ) {
                return false;
            }
            // The walk interleaves the two grids' set cells in global row-major order. Whichever
            // cell comes earlier is advanced to the other's position, and a shared cell means the
            // grids intersect.
            int lIndex1 =
                this.nextSetCell( lMaxx, lMaxy, lMaxx, lMaxy, 
                    lMinx, lMiny );
            int lIndex2 =
                pOtherGrid.nextSetCell( lMaxx, lMaxy, lMaxx, 
                    lMaxy, lMinx, lMiny );
            while ( lIndex1 >= 0 && lIndex2 >= 0 ) {
                int x1 = lIndex1 % this.width + this.x;
                int x2 = lIndex2 % pOtherGrid.width + pOtherGrid.x;
                int y1 = lIndex1 / this.width + this.y;
                int y2 = lIndex2 / pOtherGrid.width + pOtherGrid.y;
                if ( y1 == y2 ) {
                    if ( x1 == x2 ) {
                        return true;
                    }
                    if ( x1 < x2 ) {
                        lIndex1 =
                            this.nextSetCell( x2, y2, lMaxx, lMaxy, 
                                lMinx, lMiny );
                        continue;
                    }
                    lIndex2 =
                        pOtherGrid.nextSetCell( x1, y1, lMaxx, 
                            lMaxy, lMinx, lMiny );
                    continue;
                }
                if ( y1 < y2 ) {
                    lIndex1 =
                        this.nextSetCell( x2, y2, lMaxx, lMaxy, 
                            lMinx, lMiny );
                    continue;
                }
                lIndex2 =
                    pOtherGrid.nextSetCell( x1, y1, lMaxx, lMaxy, 
                        lMinx, lMiny );
            }
            return false;
        }

        /**
         * Returns the first set bit at or after cell (pX, pY) whose column lies in [pMinx, pMaxx)
         * and row in [pMiny, pMaxy), or -1. A bit left of the window jumps to its left column and
         * one right of it jumps to the next row start; rows past the bottom keep being skipped
         * until no set bit remains.
         */
        public final int nextSetCell
        ( int pX, int pY, int pMinx, int pMiny, 
            int pMaxx, int pMaxy ) {
            int index = ( pX - this.x ) + ( pY - this.y ) * this.width;
            int left = pMinx - this.x;
            int right = pMaxx - this.x;
            int top = pMiny - this.y;
            int bottom = pMaxy - this.y;
            boolean legal =
                index >= 0 && ( index % this.width >= left )
                    && ( index % this.width < right )
                    && ( index / this.width >= top )
                    && ( index / this.width < bottom );
            while ( true ) {
                if ( !legal ) {
                    if ( index % this.width < left ) {
                        index += left - ( index % this.width );
                    } else {
                        index += this.width - ( index % this.width );
                    }
                }
                index = this.cells.nextSetBit( index );
                if ( index < 0 ) {
                    return -1;
                }
                legal =
                    ( index % this.width >= left )
                        && ( index % this.width < right )
                        && ( index / this.width >= top )
                        && ( index / this.width < bottom );
                if ( legal ) {
                    return index;
                }
            }
        }

        /**
         * Debug view with one line per row, '#' for set and '.' for empty, under the grid origin.
         */
        public String toString() {
            StringBuffer buf =
                new StringBuffer( this.width * this.height + this.height
                    + 1 );
            int index = 0;
            for ( int y = 0; y < this.height; ++y ) {
                for ( int x = 0; x < this.width; ++x, ++index ) {
                    boolean set = this.cells.get( index );
                    if ( set ) {
                        buf.append( '#' );
                    } 
                    else {
                        buf.append( '.' );
                    }
                }
                buf.append( '\n' );
            }
            return "x: " + this.x + " y: " + this.y + "\n" + buf.toString();
        }


    }

    /**
     * One movable or blocking piece of a route: a node, an edge, or a label. item is the graph
     * object or label, and owner is the node or edge it belongs to; for nodes and edges both are
     * the same object.
     */
    class PathElement
        implements BoundsProvider {
        static final byte KIND_NODE = 0;
        static final byte KIND_EDGE = 1;
        static final byte KIND_NODE_LABEL = 2;
        static final byte KIND_EDGE_LABEL = 3;
        Object item;
        Object owner;
        byte kind;

        PathElement( Object pItem, Object pOwner, byte pKind ) {
            this.item = pItem;
            this.owner = pOwner;
            this.kind = pKind;
        }

        public boolean isLabel() {
            return this.kind == PathElement.KIND_NODE_LABEL || this.kind == PathElement.KIND_EDGE_LABEL;
        }

        /**
         * Only node centers and edge bends are moved. Label bounds are recomputed by the label
         * model from the current edge and node layouts, so labels follow without being translated.
         */
        public void translate( double pDx, double pDy ) {
            // The edge's points come from graph.getLabelList, are shifted by (pDx, pDy), and are
            // written back as the edge's bends.
            if ( this.kind == PathElement.KIND_EDGE ) {
                PointPath lPath =
                    OrthogonalEdgeRouter.this.graph
                        .getLabelList( (Edge) this.item );
                Config lPoints = new Config();
                for ( PointIterator pit =
                    lPath.pointIterator(); pit.ok(); pit.next() ) {
                    Point2 p =
                        pit.currentPoint();
                    lPoints.add( new Point2( p.x
                        + pDx, p.y + pDy ) );
                }
                OrthogonalEdgeRouter.this.graph
                    .setBends( (Edge) this.item, lPoints );
            } else if ( this.kind == PathElement.KIND_NODE ) {
                Point2 p =
                    OrthogonalEdgeRouter.this.graph.getCenter( (Node) this.item );
                OrthogonalEdgeRouter.this.graph.setCenter( (Node) this.item,
                    new Point2( p.x + pDx, p.y + pDy ) );
            }
        }

        /**
         * Edge bounds are the box of the edge path's points; label bounds are asked from the label
         * model for the current node and edge layouts. Any other kind is read as a node layout of
         * item.
         */
        public Rectangle2 getBounds() {
            if ( this.kind == PathElement.KIND_EDGE ) {
                double minx = Double.MAX_VALUE;
                double miny = Double.MAX_VALUE;
                double maxx = -Double.MAX_VALUE;
                double maxy = -Double.MAX_VALUE;
                for ( PointIterator pit =
                    OrthogonalEdgeRouter.this.graph.getEdgePath( (Edge) this.item ).pointIterator();
                    pit.ok(); pit.next() ) {
                    Point2 p = pit.currentPoint();
                    minx = Math.min( minx, p.x );
                    miny = Math.min( miny, p.y );

                    maxx = Math.max( maxx, p.x );
                    maxy = Math.max( maxy, p.y );
                }
                return new Rectangle2( minx, miny, maxx - minx, 
                    maxy - miny );
            } else if ( this.kind == PathElement.KIND_EDGE_LABEL ) {
                Edge lEdge = (Edge) this.owner;
                PortLayoutSpec lLabel = (PortLayoutSpec) this.item;
                return lLabel.getLabelModel()
                    .getLabelPlacement(
                        lLabel.getBox().getSize(),
                        OrthogonalEdgeRouter.this.graph.getEdgeLayout( lEdge ),
                        OrthogonalEdgeRouter.this.graph.getNodeLayout( lEdge.source() ),
                        OrthogonalEdgeRouter.this.graph.getNodeLayout( lEdge.target() ),
                        lLabel.getModelParameter() ).getBounds();
            } else if ( this.kind == PathElement.KIND_NODE_LABEL ) {
                Node lNode = (Node) this.owner;
                PortSource lLabel = (PortSource) this.item;
                return lLabel.getLabelModel()
                    .getLabelPlacement(
                        lLabel.getBox().getSize(),
                        OrthogonalEdgeRouter.this.graph.getNodeLayout( lNode ),
                        lLabel.getModelParameter() ).getBounds();
            }
            MutableBounds lLayout =
                OrthogonalEdgeRouter.this.graph.getNodeLayout( this.item );
            return new Rectangle2( lLayout.getX(), 
                lLayout.getY(), lLayout.getWidth(), lLayout.getHeight() );
        }

        /**
         * Edges are tested segment by segment, so a bent edge whose box touches the rectangle but
         * whose segments miss it does not count.
         */
        public boolean intersects( Rectangle2 pRect ) {
            if ( this.kind == PathElement.KIND_EDGE ) {

                for ( SegmentIterator lSegIt =
                    OrthogonalEdgeRouter.this.graph.getEdgePath( (Edge) this.item ).segments(); 
                    lSegIt.ok(); lSegIt.next() ) {
                    if ( lSegIt.segment().intersects( pRect ) ) {
                        return true;
                    }
                }
                return false;
            }
            return Rectangle2.intersects( pRect, this.getBounds() );
        }
    }

    /**
     * A set of nodes with the elements that move with them. last marks a route that serves only as
     * an obstacle and is skipped by route's placement loop.
     */
    class Route {
        private NodeList nodes;
        private Config elements;
        private boolean last;
        private Object source;

        Route( Object pSource, NodeList pNodes,
            boolean pLast, DataMap pEdgeMap ) {
            this.source = pSource;
            this.nodes = pNodes;
            this.last = pLast;
            // Membership map of this route's nodes, used to keep only edges with both ends inside
            // the route.
            NodeMap lNm = Maps.createNodeMap();
            for ( NodeCursor nc = pNodes.nodes(); 
                nc.ok(); nc.next() ) {
                lNm.setBool( nc.node(), true );
            }
            this.collectElements( lNm, pEdgeMap );
        }

        /**
         * Adds a node element per node, then each incident edge once, kept only if the edge map
         * allows it (or is null) and both ends are route nodes, followed by that edge's labels. No
         * node label elements are created here.
         */
        private void collectElements( DataMap pNodeMap, DataMap pEdgeMap ) {
            this.elements = new Config();
            EdgeList lRouteEdges = new EdgeList();
            EdgeSet lRouteEdgeSet = Maps.createEdgeMap();
            for ( NodeCursor nc = this.nodes.nodes();
                 nc.ok(); nc.next() ) {
                Node lOwner = nc.node();
                for ( EdgeCursor ec2 = lOwner.edges(); ec2.ok(); ec2.next() ) {
                    Edge e = ec2.edge();
                    // Edges reached from both endpoints are added only once, thanks to the edge
                    // set.
                    if ( !lRouteEdgeSet.getBool( e ) ) {
                        lRouteEdges.add( e );
                        lRouteEdgeSet.setBool( e, true );
                    }
                }
                PathElement lEl =
                    OrthogonalEdgeRouter.this.new PathElement( lOwner, lOwner, 
                        PathElement.KIND_NODE );
                this.elements.add( lEl );
            }

            for ( EdgeCursor ec = lRouteEdges.edges();
                 ec.ok(); ec.next() ) {
                Edge e = ec.edge();

                if ( ( pEdgeMap != null && !pEdgeMap.getBool( e ) )
                     || !pNodeMap.getBool( e.source() )
                     || !pNodeMap.getBool( e.target() ) ) {
                    continue;
                }
                PathElement lEl =
                    OrthogonalEdgeRouter.this.new PathElement( e, e, 
                        PathElement.KIND_EDGE );
                this.elements.add( lEl );
                PortLayoutSpec[] lLabels = 
                    OrthogonalEdgeRouter.this.graph.getEdgeLabels( e );
                for ( int j = 0; j < lLabels.length; j++ ) {
                    PortLayoutSpec lLabel = lLabels[j];
                    lEl =
                        OrthogonalEdgeRouter.this.new PathElement( lLabel, e, 
                            PathElement.KIND_EDGE_LABEL );
                    this.elements.add( lEl );
                }
            }
        }

        /**
         * Moves every element by the same offset, so the group stays rigid. A zero move returns
         * early and skips rewriting bends.
         */
        public void move( double pDx, double pDy ) {
            if ( pDx == 0.0 && pDy == 0.0 ) {
                return;
            }
            for ( NodeIterator it = 
                this.elements.cursor(); it.ok(); it.next() ) {
                PathElement lEl =
                    (PathElement) it.current();
                lEl.translate( pDx, pDy );
            }
        }

        /**
         * Union of the elements' bounds. Label bounds are recomputed from the current layout, so
         * the box reflects the latest moves.
         */
        public Rectangle2 getBounds() {
            double lMinx = Double.MAX_VALUE;
            double lMiny = Double.MAX_VALUE;
            double lMaxx = -Double.MAX_VALUE;
            double lMaxy = -Double.MAX_VALUE;
            for ( NodeIterator it = 
                this.elements.cursor(); it.ok(); it.next() ) {
                PathElement lEl =
                    (PathElement) it.current();
                Rectangle2 b = lEl.getBounds();
                lMinx = Math.min( lMinx, b.x );
                lMiny = Math.min( lMiny, b.y );
                lMaxx = Math.max( lMaxx, b.x + b.width );
                lMaxy = Math.max( lMaxy, b.y + b.height );
            }
            Rectangle2 lBounds = new Rectangle2( lMinx, lMiny, lMaxx - lMinx, lMaxy - lMiny );

            return lBounds;
        }

        public Object getSource() {
            return this.source;
        }

        public boolean isLast() {
            return this.last;
        }

        public NodeList getNodes() {
            return this.nodes;
        }

        public Config getElements() {
            return this.elements;
        }
    }


    /**
     * Orders horizontal segments before vertical ones, then lower priority values first.
     */
    private static class PriorityComparator implements Comparator {

        public int compare( Object pO1, Object pO2 ) {
            Segment p1 = (Segment) pO1;
            Segment p2 = (Segment) pO2;

            if ( p1.isHorizontal() && !p2.isHorizontal() ) {
                return -1;
            }
            if ( !p1.isHorizontal() && p2.isHorizontal() ) {
                return 1;
            }

                int c1 = p1.getPriority();
                int c2 = p2.getPriority();
                if ( c1 < c2 ) return -1;
                if ( c1 > c2 ) return 1;
                return 0;
        }

    }

    /**
     * A segment in grid-cell coordinates with a priority and, when made by createSegment, the
     * layout-space segment it came from.
     */
    static class Segment extends app.geometry.Segment {

        static final Comparator PRIORITY_ORDER = new PriorityComparator();

        private final int priority;
        private final app.geometry.Segment parent;

        Segment( Point2 p1, Point2 p2, int pPriority ) {
            super( p1, p2 );
            this.parent = null;
            this.priority = pPriority;
        }

        Segment( Point2 p1, Point2 p2, int pPriority, 
            app.geometry.Segment pParent ) {
            super( p1, p2 );
            this.priority = pPriority;
            this.parent = pParent;
        }

        public boolean isHorizontal() {
            return this.getStart().y == this.getEnd().y;
        }

        public int getPriority() {
            return this.priority;
        }

        public app.geometry.Segment getParent() {
            return parent;
        }

        public String toString() {
            return getStart() + " " + getEnd() + " priority: " + this.priority;
        }

        /**
         * Equality uses priority and both endpoints in order, not the parent, so reversed or
         * differently-prioritized segments differ. hashCode matches these fields.
         */
        public boolean equals( Object pObj ) {
            if ( this == pObj )
                return true;
            if ( pObj == null || getClass() != pObj.getClass() )
                return false;

            final Segment lOther = (Segment) pObj;

            if ( priority != lOther.priority )
                return false;
            if ( getStart().equals( lOther.getStart() )
                && getEnd().equals( lOther.getEnd() ) ) {
                return true;
            }
            return false;

        }

        public int hashCode() {
            int lResult = priority;
            lResult = 31 * lResult + getStart().hashCode();
            lResult = 31 * lResult + getEnd().hashCode();
            return lResult;
        }
    }


    /**
     * Sweep callback that turns each horizontal/vertical segment pair into a crossing Candidate.
     * Its cost is the sum of both priorities, for example 100 + 100 = 200 for default segments.
     */
    static class Merger implements IntervalSweep.PairAction {
        private Config merged;

        Merger () {
            this.merged = new Config();
        }

        public void accept
        ( Object pH, Object pV ) {
            Segment h = (Segment) pH;
            Segment v = (Segment) pV;
            int lCost = h.getPriority() + v.getPriority();


            // Pairs whose intersection is null produce no candidate.
            Point2 p = app.geometry.Segment.intersection( h, v );
            if ( p != null ) {
                merged.add( new Candidate( p, lCost, h, v ) );

            }
        }

        public Config getMerged() {
            return merged;
        }
    }
    /**
     * Ranks candidates by their distance from the anchor in buckets of 50 layout units expressed
     * in cells, then by more segments first, then by lower cost. With spacing 10, distances 3 and
     * 4.9 share bucket 0 and are ordered by the later keys.
     */
    class AnchorComparator implements Comparator,
        ArraySorter2.OrderedComparator {
        private Point2 anchor;

        AnchorComparator () {
            this.anchor = null;
        }

        AnchorComparator ( double pX,
            double pY ) {
            this.anchor = new Point2( pX, pY );
        }

        public int compare( Object pO1, Object pO2 ) {

            double lBucketSize = 50.0 / OrthogonalEdgeRouter.this.gridSpacing;

            Candidate a1 =
                (Candidate) pO1;
            Candidate a2 =
                (Candidate) pO2;

            double lDist1 =
                this.anchor != null ? Point2.distance(
                    anchor.x, anchor.y,
                    a1.x, a1.y ) : 0.0;
            double lDist2 =
                this.anchor != null ? Point2.distance(
                    anchor.x, anchor.y,
                    a2.x, a2.y ) : 0.0;
            int dist1 =
                (int) Math
                    .floor( lDist1 / lBucketSize );
            int dist2 =
                (int) Math
                    .floor( lDist2 / lBucketSize );

            if ( dist1 < dist2 ) {
                return -1;
            }
            if ( dist1 > dist2 ) {
                return 1;
            }
            // The arguments are swapped so a candidate on two segments, a crossing, sorts before a
            // candidate on one.
            int c = ArraySorter2.compare(
                ( (Candidate)pO2 ).segments.size(), 
                ( (Candidate)pO1 ).segments.size() );
            if ( c != 0 ) {
                return c;
            }
            return ArraySorter2.compare(
                ( (Candidate)pO1 ).cost, 
                ( (Candidate)pO2 ).cost );
        }

    }

    /**
     * A snapping target in cell coordinates with its cost and the one or two segments it lies on.
     */
    static class Candidate {
        final int x;
        final int y;
        final int cost;
        final Config segments;

        private Candidate( Point2 pP, 
            int pCost ) {
            // Coordinates are truncated by the int cast, so a circle intersection at 4.7 becomes 4
            // and -0.3 becomes 0.
            this.x = (int) pP.x;
            this.y = (int) pP.y;
            this.cost = pCost;
            this.segments = new Config();
        }

        Candidate( Point2 pP, int pCost, 
            Segment pSeg ) {
            this( pP, pCost );
            this.segments.add( pSeg );
        }

        Candidate( Point2 pP, 
            int pCost, Segment pSeg1,
            Segment pSeg2 ) {
            this( pP, pCost );
            this.segments.add( pSeg1 );
            this.segments.add( pSeg2 );
        }

    }
}
