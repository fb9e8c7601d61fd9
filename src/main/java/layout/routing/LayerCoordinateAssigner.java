/*
 * Places every non-regular node of a layered drawing at a centre height for its layer and an x
 * taken from nearby edge routes or group borders, then reorders the layers and passes them to the
 * edge router. apply first measures the vertical extent of the regular nodes (flag 0) of each
 * layer. It then gives extents to layers that have none and derives one target height per layer.
 * Next it positions each special node by flag: from the route of the edge it stands for, from an
 * average over its edges, or from its group's bounds, with sampleAt doing the interpolation.
 * Finally it sorts by the new locations and runs the router it fetched from the graph's data
 * provider at the start of the call.
 */
package layout.routing;

import java.util.Arrays;
import java.util.Comparator;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.cursor.ArraySorter2;

public class LayerCoordinateAssigner implements RoutedStep
{

    public LayerCoordinateAssigner()
    {
        
    }

    public void apply( LayoutGraph graph, NodeLayer layer, ElementResolver data, GraphOperations helper )
    {
        // Fetched before anything else, because cases 12 and 13 and the closing layout call read
        // this field; each call replaces it with the router registered on the graph passed in.
        router = (HierarchicEdgeRouter ) graph.getDataProvider(Flags.ROUTER_KEY).get( graph );
        
        int idx = 0;
        // n counts chains, one per layer, so every per-layer array below is indexed by chain
        // position.
        int n = layer.size();
        
        double [] min_ = new double [n];
        double [] max_ = new double [n];
        
        // Sentinels mark a layer with no regular node yet: min starts above and max below any real
        // coordinate, so the first node measured replaces both.
        Arrays.fill( min_, +Double.MAX_VALUE );
        Arrays.fill( max_, -Double.MAX_VALUE );
        
        NodeChain chain; ListCell cell; Node node; int flag;
        
        // vertical extent of the regular nodes of each layer
        for( idx = 0; idx < n; idx ++ )
        {
            for( chain = layer.getChain(idx),
                 cell = chain.getNodes().firstCell();
                 cell != null; cell = cell.getNext() )
            {
                node = (Node ) cell.getValue();
                
                flag = data.getInfo( node ).getFlag();

                // Only flag 0 nodes count toward a layer's extent; the special nodes are
                // positioned later, relative to these bounds.
                if( flag != 0 ) continue;
                
                double h = graph.getHeight( node );
                double y = graph.getY( node );
                
                if( max_[idx] < y+h ) max_[idx] = y+h;
                if( min_[idx] > y   ) min_[idx] = y;
            }
        }

        // layers without regular nodes take their bounds from the neighbouring layers
        for( idx = 0; idx < n; idx++ )
        {
            // Forward pass: an empty layer gets a top one unit below the previous layer's bottom,
            // or one past the previous top when that layer has no bottom either.
            if( min_[idx] == +Double.MAX_VALUE )
            {
                // The first layer has no layer above, so it takes a top 1 above each empty layer
                // down to the first layer with a top, or 0 when no layer has one.
                if( idx < 1 )
                {
                    int k = 1;
                    while( k < n && min_[k] == +Double.MAX_VALUE ) k++;
                    // Example: with layers 0 and 1 empty and layer 2 starting at 40, k = 2 and
                    // layer 0 gets a top of 38; layer 1 then gets 39 from the previous top.
                    min_[idx] = k < n ? min_[k] - k : 0;
                }
                else
                if( max_[idx-1] != -Double.MAX_VALUE ) min_[idx] = max_[idx-1]+1;
                else min_[idx] = min_[idx-1]+1;
            }
        }
        
        // Backward pass, run after the forward pass so every top is already set: an empty layer
        // ends where the next layer begins, and an empty last layer spans one unit. Example: an
        // empty layer with top 11 before a layer starting at 30 gets bottom 30.
        for( idx = n-1; idx >= 0; idx-- )
        {
            if( max_[idx] == -Double.MAX_VALUE )
            {
                if( idx < n-1 ) max_[idx] = min_[idx+1];
                else max_[idx] = min_[idx]+1;
            }
        }

        // One target height per layer: a regular chain uses the middle of its own extent, while a
        // chain with indexB 2 or 3 sits in the gap between its neighbouring layers.
        double [] center = new double [n];
        
        for( idx = 0; idx < n; idx ++ ) 
        {
            chain = layer.getChain( idx );

            // A 2 followed by a 3 share one gap, the 2 at a quarter and the 3 at three quarters of
            // it; neighbour bottom 100 and next top 200 give 125 and 175. A 2 or 3 chain relies on
            // layers existing on both sides.
            if( chain.getIndexB() == 2 )
            {
                if( layer.getChain(idx+1).getIndexB() == 3 )
                center[idx] = ( ( max_[ idx-1 ]  * 3 ) + min_[ idx+2 ] ) * 0.25;
                else center[idx] = ( max_[ idx-1 ]  + min_[ idx+1 ] ) * 0.5;
            }
            else
            if( chain.getIndexB() ==  3)
            {
                if( layer.getChain(idx-1).getIndexB() == 2 )
                center[idx] = ( max_[ idx-2 ]  + ( min_[ idx+1 ] * 3 ) ) * 0.25;
                else 
                center[idx] = ( max_[ idx-1 ]  + min_[ idx+1 ] ) * 0.5;
            }
            else
            center[idx] = ( min_[ idx ]  + max_[ idx ] ) * 0.5;
        }

        for( idx = 0; idx < n; idx ++ )
        {
            chain = layer.getChain( idx );
            
            // indices of the layers bounding this one from above and below
            int o_idx, u_idx;

            // o_idx and u_idx skip a paired partner chain the same way the centre calculation
            // does, so cases 6 and 7 sample against the real neighbouring layers.
            if(  chain.getIndexB() == 2 )
            {
                o_idx = idx - 1;
                
                if( layer.getChain(idx+1).getIndexB() == 3 )
                    u_idx = idx + 2; 
                else u_idx = idx+1;
            }
            else
            if(  chain.getIndexB() == 3 )
            {
               u_idx = idx+1;
                
               if( layer.getChain(idx-1).getIndexB() == 2 )
                   o_idx = idx - 2; 
               else o_idx = idx-1;
            }
            else
            { 
               o_idx = idx - 1; 
               u_idx = idx + 1;
            }

            // g_y is the y every special node of this chain receives; the cases below differ only
            // in how x is found.
            double g_y = center[idx];
            
            for( cell = chain.getNodes().firstCell(); 
                 cell != null; cell = cell.getNext() )
            {
                NodeCursor cursor =  data.getInfo( node = (Node ) cell.getValue() );
                graph.getLocation( node );
                                     
                switch( flag = cursor.getFlag() )
                {
                // continue inside the switch advances the outer node loop, so regular nodes keep
                // their position.
                case 0:
                    continue;
                    
                // Flag 6: x is the mean, over all in-edges, of where each edge's route reaches
                // g_y, sampled between the route's start and the top of the layer below.
                case 6:
                {
                    double x = 0;
                 
                    for( Edge e = node.firstInEdge(); e != null; e = e.nextInEdge() )
                    {
                        // An edge's original may itself have an original; the second level is used
                        // when present.
                        Edge o = data.getEdgeContext( e ).getOriginalEdge();
                        LayoutContext d = data.getEdgeContext( o );

                        if( d != null && d.getOriginalEdge() != null )
                        o = d.getOriginalEdge();
                        
                        Config config = graph.getEdgePoints( o );
                        x+= sampleAt( config, ((Point2 ) config.first()).y, min_[u_idx], g_y );
                   }
                   
                    // Divides by the in-degree, so a node reaching this case needs at least one
                    // in-edge.
                    x = x / node.inDegree();
                    graph.setCenterCoords( node, x, g_y );
                }    
                break;
                
                // Flag 7 mirrors flag 6 over out-edges, sampling between the bottom of the layer
                // above and the route's end.
                case 7:
                {
                    double x = 0;
                 
                    for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge() )
                    {
                        Edge o = data.getEdgeContext( e ).getOriginalEdge();
                        LayoutContext d = data.getEdgeContext( o );
                        
                        if( d != null && d.getOriginalEdge() != null )
                        o = d.getOriginalEdge();
                        
                        Config config = graph.getEdgePoints( o );
                        x+= sampleAt( config, max_[o_idx], ((Point2 ) config.last()).y, g_y );
                   }
                   
                    x = x / node.outDegree();
                    graph.setCenterCoords( node, x, g_y );
                }    
                break;
                
                // Flag 8: the route's ends are reset from the cursor's edge and the edge's end
                // point. Scanning backward, the first point lying above both the start and g_y is
                // paired with its successor as the segment to interpolate on. If none qualifies,
                // the straight line from first to last point is used.
                case 8:
                {
                    Edge o = cursor.getRepresentedEdge();
                    LayoutContext d = data.getEdgeContext( o );
                    
                    if( d.getOriginalEdge() != null )
                    o = d.getOriginalEdge();
                    
                    Config config = graph.getEdgePoints( o );
                    config.firstCell().setInfo( graph.pointOf( (Edge ) cursor.getCursor().getValue() ) );
                    config.lastCell().setInfo( graph.endPointOf( o ) );
 
                    Point2 l = (Point2 ) config.last();
                    Point2 f = (Point2 ) config.first();
                    
                    for( ListCell linkCell = config.lastCell().getPrev();
                         linkCell != null; linkCell = linkCell.getPrev() )
                    {
                        Point2 p = (Point2 ) linkCell.getValue();
 
                        if( p.y < f.y && ( p.y < g_y ) )
                        {
                            f = p;
                            l = (Point2 ) linkCell.getNext().getValue();
                            break;
                        }
                    }

                    // Linear interpolation at g_y; example: f = (0, 0), l = (20, 100), g_y = 25
                    // gives x = 5.
                    graph.setCenterCoords( node, f.x + ((l.x-f.x)*((g_y-f.y)/(l.y-f.y))), g_y );
                }    
                break;

                // Flag 9 mirrors flag 8: the ends are reset the other way round, and the scan runs
                // forward for the first point below both the end and g_y, pairing it with its
                // predecessor.
                case 9:
                {
                    Edge o = cursor.getRepresentedEdge();
                    LayoutContext d = data.getEdgeContext( o );
                    
                    if( d.getOriginalEdge() != null )
                    o = d.getOriginalEdge();
                    
                    Config config = graph.getEdgePoints( o );
                    config.lastCell().setInfo( graph.endPointOf( (Edge ) cursor.getCursor().getValue() ) );
                    config.firstCell().setInfo( graph.pointOf( o ) );
 
                    Point2 l = (Point2 ) config.last();
                    Point2 f = (Point2 ) config.first();
                    
                    for( ListCell linkCell = config.firstCell().getNext();
                         linkCell != null; linkCell = linkCell.getNext() )
                    {
                        Point2 p = (Point2 ) linkCell.getValue();
 
                        if( p.y > l.y && ( p.y > g_y ) )
                        {
                            f = (Point2 ) linkCell.getPrev().getValue();
                            l = p;
                            break;
                        }
                     }

                    graph.setCenterCoords( node, f.x + ((l.x-f.x)*((g_y-f.y)/(l.y-f.y))), g_y );
                }    
                break;

                // Flag 10: the node sits between two consecutive edges held by the cursor;
                // whichever leads to the represented edge's source supplies the first route point
                // and the other the last.
                case 10:
                {
                    Edge np = cursor.getRepresentedEdge();
                    
                    ArrowEnd s = data.getEdgeContext( np ).getSourceConstraint();
                    ArrowEnd e = data.getEdgeContext( np ).getTargetConstraint();

                    // invert picks the segment direction searched for: with a north source or
                    // south target constraint only segments whose y grows count, otherwise only
                    // those whose y does not grow.
                    boolean invert = (s != null && s.isNorth()) || (e != null && e.isSouth());
                    Config config = graph.getEdgePoints( np );
                    
                    Edge e1 = (Edge ) cursor.getCursor().getValue();
                    Edge e2 = (Edge ) cursor.getCursor().getNext().getValue();
                    
                    if( e1.otherEnd(node) == np.source() )
                    {
                        config.firstCell().setInfo( graph.pointOf( e1 ) );
                        config.lastCell().setInfo( graph.endPointOf( e2 ) );
                    }
                    else { 
                        config.firstCell().setInfo( graph.pointOf( e2 ) );
                        config.lastCell().setInfo( graph.endPointOf( e1 ) );
                    }
 
                    Point2 f = (Point2 ) config.first();
                    Point2 l = (Point2 ) config.last();
                    
                    // y is halfway between the route's ends. The loop stops at the first matching
                    // segment with f.y < y <= l.y. Otherwise f and l keep the last matching
                    // segment, or the route's ends when none matched.
                    double y = (f.y + l.y) * 0.5;
                    
                    // find the segment of the wanted direction that crosses the middle
                    for( ListCell linkCell = config.firstCell().getNext();
                         linkCell != null; linkCell = linkCell.getNext() )
                    {
                        Point2 p = (Point2 ) linkCell.getPrev().getValue();
                        Point2 q = (Point2 ) linkCell.getValue();
 
                        if( invert == (q.y > p.y) )
                        {
                            // f gets the upper and l the lower point of the segment; on a flat
                            // segment both become p, which the zero check below catches.
                            f = q.y < p.y ? q : p;
                            l = q.y > p.y ? q : p;
                            
                            if( f.y < y && l.y >= y ) break;
                        }
                     }

                    double x1;

                    // A flat pair falls back to the middle of the route's end x values instead of
                    // dividing by zero.
                    if( l.y - f.y != 0 ) x1 = f.x + ((l.x-f.x)*((g_y-f.y)/(l.y-f.y)));
                    else
                        x1 = (((Point2 ) config.first()).x +
                             (((Point2 ) config.last()).x )) * 0.5;
                    
                    graph.setCenterCoords( node, x1, g_y );
                }    
                break;
                
                // Flag 1: the node lies on an edge whose route is sampled within this layer's own
                // extent; the code first decides which edge holds the route and where it starts
                // and ends.
                case 1: 
                {
                    Edge edge = cursor.getRepresentedEdge();
                    LayoutContext ctx = data.getEdgeContext( edge );
                    
                    NodeCursor nodeInfo = data.getInfo( edge.source() ); 
                    NodeCursor nodeInfo_ = data.getInfo( edge.target() ); 

                    Point2 f = null; 
                    Point2 l = null;

                    Node src = edge.source();
                    Node tgt = edge.target();

                    // Kind 3: the route comes from a copy. Without a recorded original, the copy
                    // is searched among the source's in-edges and then the target's out-edges. A
                    // match needs the source payload to equal the context's user data and the
                    // target payload to equal its labels.
                    if( ctx.getKind() == 3 )
                    {
                        Edge copy = ctx.getOriginalEdge();
                        
                        if( copy == null )
                        {
                            // look for the copy among the edges at the source, then at the target
                            Edge in = edge.source().firstInEdge();
                            copy = data.getEdgeContext( in ).getOriginalEdge();
                            LayoutContext el = data.getEdgeContext( copy );
                            
                            while( in != null )
                            {
                                if( nodeInfo.getPayload().equals( el.getUserData() ) && 
                                    nodeInfo_.getPayload().equals( el.getLabels() ) ) break;
                                
                                in = in.nextInEdge();
                                // Stops before reading the context of a missing edge, so in ends
                                // up null only when no in-edge matched.
                                if( in == null ) break;
                                copy = data.getEdgeContext( in ).getOriginalEdge();
                                el = data.getEdgeContext( copy );
                            }
                            
                            if( in == null ) 
                            {
                                Edge out = edge.target().firstOutEdge();
                                copy = data.getEdgeContext( out ).getOriginalEdge();
                                el = data.getEdgeContext( copy );
                                
                                while( out != null )
                                {
                                    if( nodeInfo.getPayload().equals( el.getUserData() ) && 
                                        nodeInfo_.getPayload().equals( el.getLabels() ) ) break;
                                    
                                    out = out.nextOutEdge();
                                    copy = data.getEdgeContext( out ).getOriginalEdge();
                                    el = data.getEdgeContext( copy );
                                }
                            }
                        }

                        src = edge.source();
                        tgt = edge.target();
                        
                        edge = copy;
                        f = graph.pointOf( edge );
                        l = graph.endPointOf( edge );
                    }
                    else
                    {
                        // When an end node is itself flag 6 or 7, the edge is swapped for its
                        // original and that end of the route is pinned to the original's point;
                        // both swaps can apply one after the other.
                        if( nodeInfo.getFlag() == 6 || nodeInfo.getFlag() == 7 )
                        {
                            src = edge.source();
                            edge = data.getEdgeContext( edge ).getOriginalEdge();
                            tgt = edge.target();
                            
                            f = graph.pointOf( edge );
                        }
                     
                        if( nodeInfo_.getFlag() == 6 || nodeInfo_.getFlag() == 7 )
                        {
                            tgt = edge.target();
                            edge = data.getEdgeContext( edge ).getOriginalEdge();
                            src = edge.source();
                            
                            l = graph.endPointOf( edge );
                        }
                    }

                    Config config = graph.getEdgePoints( edge );
                    
                    // Without a pinned start, first in-edges are followed back until one leaves
                    // src; if the walk runs out, the first route point stays unchanged, and the
                    // end is handled the same way with out-edges.
                    if( f != null ) config.firstCell().setInfo( f );
                    else
                    {
                        // follow the in-edges back to the source
                        Edge e = node.firstInEdge();
                        
                        while( e != null && e.source() != src ) e = e.source().firstInEdge();
                        
                        if( e != null ) config.firstCell().setInfo( graph.pointOf( e ) );
                    }
                    
                    if( l != null ) config.lastCell().setInfo( l );
                    else
                    {
                        // follow the out-edges forward to the target
                        Edge e = node.firstOutEdge();
                        
                        while( e != null && e.target() != tgt ) e = e.target().firstOutEdge();
                        
                        if( e != null ) config.lastCell().setInfo( graph.endPointOf( e ) );
                    }

                    // Samples x at g_y between this layer's own top and bottom.
                    graph.setCenterCoords(
                        node, sampleAt( config, min_[idx], max_[idx], g_y ), g_y );
                }    
                break;
                
                // Flags 12 and 13 put the node on the left or right border of its group's bounds
                // as held by the router.
                case 12:
                    graph.setCenterCoords( node, router.getNodeData( cursor.getGroup() ).bounds.getX(), g_y );
                break;

                case 13:
                      LayoutNode p = router.getNodeData( cursor.getGroup() );
                      graph.setCenterCoords( node, p.bounds.getX() + p.bounds.getWidth(), g_y );
                break;
                } 
            }
        }
        
        // Ordering runs only after all coordinates are set, because the comparator reads the new
        // node locations; the router then lays out the reordered layers.
        EdgeOrderer orderer = new EdgeOrderer();

        orderer.setComparator( new Comparator(){
            public int compare(Object o1, Object o2) {
               return graph.getLocation( (Node ) o1 ).compareTo( graph.getLocation( (Node ) o2 ) ); } } );
            
        orderer.apply(graph, layer, data, helper);
        
        router.layout(layer);
    }

    /**
     * Returns the x where the polyline reaches height max, with y and min bounding which interior
     * points count. Under three points it interpolates from first to last, or returns the middle x
     * when they share a height. Otherwise m is the first point after the start with y at least y
     * (or the last point). If the backward scan for the last point before the end with y at most
     * min lands on m, m's x is returned. Else it interpolates on the first segment, from m's
     * predecessor on, that reaches max.
     */
    private final static double sampleAt( Config config, double y, double min, double max )
    {
        if( config.size() < 3 )
        {
            Point2 f = (Point2 ) config.first();
            Point2 l = (Point2 ) config.last();
            
            // Example: f = (0, 0), l = (10, 100), max = 50 gives 5.
            return l.y != f.y ? f.x + (l.x - f.x)*((max-f.y)/(l.y-f.y)) : (f.x + l.x) * 0.5;
        }

        ListCell m, n, c; 
        
        // skip the leading points that lie above y
        for( m = config.firstCell().getNext(); m.getNext() != null &&
             ((Point2 ) m.getValue()).y < y; m = m.getNext() )
        ;
        
        // skip the trailing points that lie below min
        for( n = config.lastCell().getPrev(); n.getPrev() != null &&
             ((Point2 ) n.getValue()).y > min; n = n.getPrev() )
        ;
        
        // n serves only this check: when both scans meet on one point, its x is returned without
        // interpolation.
        if( n == m ) return ((Point2 ) m.getValue()).x;
        
        for( c = m.getPrev(); c.getNext() != null &&
             ((Point2 ) c.getValue()).y < max; c = c.getNext() )
        ;
            
        // c is the first point from m's predecessor on with y at least max, or the last point; it
        // lacks a predecessor only when that is the route's first point.
        if( c.getPrev() != null )
        {
            Point2 f = (Point2 ) c.getPrev().getValue();
            Point2 l = (Point2 ) c.getValue();

            return f.y != l.y ? f.x + (l.x - f.x)*((max-f.y)/(l.y-f.y)) : (f.x + l.x) * 0.5;
        } 
        
        return ((Point2 ) c.getValue()).x;
    }

    
    /**
     * Assigned only at the start of apply and read later in the same call.
     */
    private HierarchicEdgeRouter router;
}
