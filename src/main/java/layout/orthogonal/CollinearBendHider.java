package layout.orthogonal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import app.geometry.GeometryUtils;
import app.geometry.Point2;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * Layout stage that removes collinear bends from the edges before the core
 * layouter runs. Afterwards the removed bends are inserted again on the
 * segment between their former neighbouring bends, keeping their relative
 * distances on that segment.
 */
public class CollinearBendHider extends AbstractLayoutStage {

    /**
     * A {@link app.layout.LayoutGraph}-registry key whose associated value is an
     * {@link y.graph.DataMap DataMap} that contains boolean values. Only the edges
     * whose position in the map is associated with the value <code>Boolean.TRUE</code>
     * are affected by this stage. If no data provider is associated with this key
     * within the currently processed {@link app.layout.LayoutGraph LayoutGraph},
     * then all edges are affected.
     */
    public static final Object SELECTED_EDGES_KEY = "CollinearBendHider#SELECTED_EDGES";
    
    /**
     * Creates a new instance of <code>CollinearBendHider</code>.
     * @see AbstractLayoutStage#AbstractLayoutStage(LayouterKeys) 
     */
    public CollinearBendHider(LayouterKeys keys) {
        super(keys);
    }
    
    /**
     * Determines whether the stage can perform its job with the given graph.
     * This implementation always returns <code>true</code>.
     * @param graph the graph the stage operates on.
     */
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }
    
    /**
     * Removes the collinear bends, runs the core layouter and inserts the
     * removed bends again.
     * @param graph the graph whose collinear bends should be hidden.
     */
    public void doLayout(LayoutGraph graph) {
        boolean anyAborted = OrthogonalEdgeRouter.aborted;
        
        List foundSegments = new ArrayList();

        // Without a selection map every edge is processed.
        DataMap selection = graph.getDataMap(SELECTED_EDGES_KEY);
        
        for (EdgeCursor ec = graph.edges(); true; ec.next()) {
            if (!ec.isValid()) {
                break;
            }
            Edge e = ec.edge();
            if (anyAborted) {
                break;
            }
            
            if (selection == null || selection.getBool(e)) {
                // The point list must hold at least two points, because the first two cells are
                // read without checks.
                Config bends = graph.getEdgePoints(e);

                ListCell lc = bends.firstCell();
                Point2 lastPoint = (Point2) lc.getValue();

                lc = lc.next();
                Point2 currPoint = (Point2) lc.getValue();

                // Start potential segment and advance source point.
                BendSegment segment = new BendSegment(e, 1);
                // index counts positions in the original point list, hidden bends included. A
                // segment's count therefore matches the list once the earlier segments of the same
                // edge have been restored.
                int index = 1;
                int size = bends.size();

                lc = lc.next();
                for (; lc != null; lc = lc.next()) {
                    Point2 nextPoint = (Point2) lc.getValue();
                    if (anyAborted) {
                        break;
                    }

                    boolean hidden = false;
                    // lastPoint stays fixed during a run of collinear bends while currPoint
                    // advances. Each recorded length is thus the distance from the run's start to
                    // one hidden bend.
                    if (GeometryUtils.isCollinear(lastPoint, nextPoint, currPoint)) {
                        // Bends are collinear: record segment and remove bend.
                        segment.lengths.add(new Double(lastPoint.distanceTo(currPoint)));
                        ++index;
                        // lc.previous() is the cell of currPoint, the bend being hidden.
                        bends.removeCell(lc.previous());

                        hidden = true;
                        currPoint = nextPoint;
                    }

                    if (!hidden) {
                        flushSegment(lastPoint, currPoint, segment, foundSegments);

                        // start new segment from the 2 current points
                        segment = new BendSegment(e, index + 1);
                        index++;

                        lastPoint = currPoint;
                        currPoint = nextPoint;
                    }
                }

                flushSegment(lastPoint, currPoint, segment, foundSegments);

                // The point list is written back only if a bend was removed.
                if (bends.size() < size) {
                    // number of bends decreased. store changed bends list.
                    graph.setEdgePoints(e, bends);
                }
                
            }

            if (anyAborted) {
                break;
            }
        }

        // The core layouter works on the edges with their collinear bends removed.
        getChild().doLayout(graph);
        
        // assign bends of collected segments
        for (Iterator it = foundSegments.iterator(); it.hasNext();) {
            BendSegment segment = (BendSegment) it.next();
            
            Config bends = graph.getEdgePoints(segment.edge);

            Point2 lp = (Point2) bends.first();
            
            // Skip bends before first hidden block.
            ListCell lc = bends.firstCell();
            // Walks count cells forward, leaving lp as the point just before lc. Example: count 1
            // gives lp as the first point and lc as the second cell.
            int currIndex = segment.count;
            while (lc != null && !anyAborted
                    && currIndex > 0) {
                if (currIndex == 1) {
                    lp = (Point2) lc.getValue();
                }
                lc = lc.next();
                --currIndex;
            }

            if (lc != null) {
                Point2 cp = (Point2) lc.getValue();
                
                // Add collinear bends.
                for (Iterator it2 = segment.lengths.iterator(); it2.hasNext();) {
                    double len = ((Double) it2.next()).doubleValue();
                    
                    // Each length is a fraction of the distance from lp to cp. Example: lp (0,0),
                    // cp (40,0) and fraction 0.25 give (10,0).
                    Point2 p = new Point2(lp.x + len * (cp.x - lp.x), 
                            lp.y + len * (cp.y - lp.y));
                    // Inserting each point before lc keeps the increasing order of the fractions.
                    bends.insertBefore(p, lc);
                    if (anyAborted) {
                        break;
                    }
                }

                graph.setEdgePoints(segment.edge, bends);

                if (anyAborted) {
                    return;
                }
            }
        }
    }

    /**
     * Flushes the current segment as follows: If the segment is not empty,
     * its lengths are normalized relative to the segment length,
     * and the segment is added to the result.
     * @param segStart the first point of the sequence of collinear bends
     * @param segEnd the last point of the sequence of collinear bends
     */
    private void flushSegment(Point2 segStart, Point2 segEnd, BendSegment segment, List foundSegments) {
        if (segment.isEmpty()) {
            return;
        }

        // Example: start (0,0), end (40,0) and a hidden bend at distance 10 give the fraction
        // 0.25.
        segment.recordSpacing(segStart, segEnd);
        foundSegments.add(segment);
    }

    //#########################################################################
    //  Class BendSegment
    //#########################################################################
    
    /**
     * Represents a sequence of consecutive collinear-bend locations.
     */
    private static class BendSegment {
        Edge edge;
        int count;
        List lengths = new ArrayList();

        /**
         * Creates a new instance of <code>BendSegment</code>.
         * @param edge the edge that owns the bend segment.
         * @param count the index of the bend at which the segment starts.
         */
        public BendSegment(Edge edge, int count) {
            this.edge = edge;
            this.count = count;
        }

        /**
         * Determines whether no collinear bend location has been identified for this bend segment.
         * @return <code>true</code> if the segment contains no bend location.
         */
        public boolean isEmpty() {
            return lengths.isEmpty();
        }
        
        /**
         * Normalizes the collinear bend locations relative to the segment length.
         * @param segStart the first point declared as collinear,
         * @param segEnd the last point declared as collinear.
         */
        public void recordSpacing(Point2 segStart, Point2 segEnd) {
            boolean anyAborted = OrthogonalEdgeRouter.aborted;
            
            double totalLength = segStart.distanceTo(segEnd);
            // With zero total length the raw distances are kept unchanged.
            if (totalLength > 0) {
                List newLengths = new ArrayList();
                for (Iterator it2 = lengths.iterator(); it2.hasNext();) {
                    double len = ((Double) it2.next()).doubleValue();
                    
                    newLengths.add(new Double(len / totalLength));
                    if (anyAborted) {
                        return;
                    }
                    if (anyAborted) {
                        break;
                    }
                }
                lengths = newLengths;
            }
        }
    }
}
