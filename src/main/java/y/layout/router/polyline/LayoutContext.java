/*
 * Holds the graph, containment map and router settings for one routing run, tracks the time
 * budget, and lazily builds one EdgeIndex per edge.
 */
package y.layout.router.polyline;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.util.Maps;
import app.layout.LayoutGraph;
import layout.grouping.ContainmentMap;

/**
 * The context object as used in the internal implementation of edge routing.
 */
public class LayoutContext {
   private final LayoutGraph graph;
   private final ContainmentMap lookup;
   private final PolylineRouter config;
   private long startTime;
   private EdgeSet edgeMap;

   /**
    * Creates a new context object for the specified fields.
    */
   public LayoutContext(LayoutGraph graph, ContainmentMap lookup, PolylineRouter config) {
      this.graph = graph;
      this.lookup = lookup;
      this.config = config;
   }

   /**
    * Gets the graph to be routed.
    */
   public LayoutGraph getGraph() {
      return graph;
   }

   public ContainmentMap getLookup() {
      return lookup;
   }

   /**
    * Gets the edge router configuration.
    */
   public PolylineRouter getConfig() {
      return config;
   }

   void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   /**
    * Time left of the configured maximum duration since setStartTime(), never negative. Example: a
    * 5000 ms maximum with 6000 ms elapsed gives 0. Without a prior setStartTime() call startTime
    * is 0, so the elapsed time is the whole clock value and the result is 0 for any realistic
    * limit.
    */
   public long getRemainingTime() {
      long time = System.currentTimeMillis() - startTime;
      return Math.max(0L, config.getMaximumDuration() - time);
   }

   EdgeIndex getEdgeInfo(Edge edge) {
      return (EdgeIndex)getEdgeInfoMap().get(edge);
   }

   private EdgeSet getEdgeInfoMap() {

      final boolean abortRequested = RouterBase.abortRequested;

      // Built on first use, over the edges present at that moment.
      if (edgeMap == null) {
         edgeMap = Maps.createEdgeMap();

         for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();

            if (abortRequested) {
               break;
            }

            edgeMap.set(edge, new EdgeIndex(edge));

         }
      }

      return edgeMap;
   }

}
