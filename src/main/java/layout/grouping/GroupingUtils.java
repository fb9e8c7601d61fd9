/*
 * Static helpers for the port side constraints of edge ends, stored as collections in the graph
 * data maps under PortConstraint2.SOURCE_KEY and TARGET_KEY. getSideCollection and
 * copySideCollection read one end's collection, collectSides appends a constraint built from an
 * edge's arrow end, and balanceSides rewrites the source and target constraints of a self-loop so
 * that they share no side. Sides travel as an int bit set and are unpacked into a four-entry
 * boolean array for editing, then packed back.
 */
package layout.grouping;

import java.util.ArrayList;
import java.util.Collection;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Graph;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;

final class GroupingUtils {
   private GroupingUtils() {
   }

   public static Collection getSideCollection(Graph graph, Edge e, boolean sourceSide) {
      DataMap pcMap = graph.getDataMap(sourceSide ? PortConstraint2.SOURCE_KEY : PortConstraint2.TARGET_KEY);
      Collection sides = null;
      if (pcMap != null) {
         // Returns the stored collection itself; null if the map or the entry is absent.
         sides = (Collection)pcMap.get(e);
      }

      return sides;
   }

   public static Collection copySideCollection(Graph graph, Edge e, boolean sourceSide) {
      DataMap pcMap = graph.getDataMap(sourceSide ? PortConstraint2.SOURCE_KEY : PortConstraint2.TARGET_KEY);
      Collection sides = null;
      if (pcMap != null) {
         sides = (Collection)pcMap.get(e);
         if (sides != null) {
            // A new ArrayList lets the caller change the result without touching the stored entry.
            sides = new ArrayList(sides);
         }
      }

      return sides;
   }

   // For self-loops, moves sides so that source and target do not share a side.
   public static void balanceSides(LayoutGraph graph, Edge edge, Collection sourcePortConstraints, Collection targetPortConstraints) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      if (edge.isSelfLoop()) {
         if (sourcePortConstraints == null) {
            sourcePortConstraints = new ArrayList(1);
         }

         PortConstraint2 source;
         // An empty collection falls back to PortConstraint2.forSide(255); otherwise only the
         // first constraint is used.
         if (sourcePortConstraints.isEmpty()) {
            source = PortConstraint2.forSide(255);
            if (dumpEnabled) {
               source = (PortConstraint2)sourcePortConstraints.iterator().next();
            }
         } else {
            source = (PortConstraint2)sourcePortConstraints.iterator().next();
         }

         if (targetPortConstraints == null) {
            targetPortConstraints = new ArrayList(1);
         }

         PortConstraint2 target;
         if (targetPortConstraints.isEmpty()) {
            target = PortConstraint2.forSide(255);
            if (dumpEnabled) {
               target = (PortConstraint2)targetPortConstraints.iterator().next();
            }
         } else {
            target = (PortConstraint2)targetPortConstraints.iterator().next();
         }

         // Only overlapping constraints are edited; others are written back unchanged below.
         if (sharesSide(source, target)) {
            boolean[] sourceSides = unpackSides(source.getSides());
            boolean[] targetSides = unpackSides(target.getSides());
            // The end with more sides gives up the shared ones; on a tie the target gives them up.
            if (countSides(sourceSides) > countSides(targetSides)) {
               int m;
               for(m = 0; m < targetSides.length; ++m) {
                  if (sourceSides[m] && targetSides[m]) {
                     sourceSides[m] = false;
                  }

                  if (dumpEnabled) {
                     break;
                  }
               }

               m = countSides(sourceSides);
               // If the source lost every side, it takes the side before the target's first side,
               // and the target drops that side.
               if (m == 0) {
                  for(m = 0; m < targetSides.length; ++m) {
                     if (targetSides[m]) {
                        // m is reused as the loop variable, so the break right after is needed to
                        // stop the loop.
                        m = (targetSides.length + m - 1) % targetSides.length;
                        sourceSides[m] = true;
                        targetSides[m] = false;
                        break;
                     }

                     if (dumpEnabled) {
                        break;
                     }
                  }
               }

               source = withSides(source, packSides(sourceSides));
               target = withSides(target, packSides(targetSides));
            } else {
               int m;
               for(m = 0; m < sourceSides.length; ++m) {
                  if (sourceSides[m] && targetSides[m]) {
                     targetSides[m] = false;
                  }

                  if (dumpEnabled) {
                     break;
                  }
               }

               m = countSides(targetSides);
               // Equal sets end here, e.g. both only index 0 (bit 1): the target is cleared, then
               // takes index 1, so the source keeps bit 1 and the target gets bit 4.
               if (m == 0) {
                  for(m = 0; m < sourceSides.length; ++m) {
                     if (sourceSides[m]) {
                        m = (m + 1) % sourceSides.length;
                        targetSides[m] = true;
                        sourceSides[m] = false;
                        break;
                     }

                     if (dumpEnabled) {
                        break;
                     }
                  }
               }

               source = withSides(source, packSides(sourceSides));
               target = withSides(target, packSides(targetSides));
            }
         }

         // Both collections are overwritten in place with a single constraint, so any constraints
         // beyond the first are dropped.
         sourcePortConstraints.clear();
         sourcePortConstraints.add(source);
         targetPortConstraints.clear();
         targetPortConstraints.add(target);
      }

   }

   /**
    * Array indices 0, 1, 2, 3 map to bits 1, 4, 2, 8, the order balanceSides steps through when it
    * picks a neighbouring side; unpackSides is the exact inverse for these four bits.
    */
   private static int packSides(boolean[] sides) {
      int result = 0;
      if (sides[0]) {
         result |= 1;
      }

      if (sides[1]) {
         result |= 4;
      }

      if (sides[2]) {
         result |= 2;
      }

      if (sides[3]) {
         result |= 8;
      }

      return result;
   }

   /**
    * Bits other than 1, 2, 4 and 8 are ignored, so they are lost after a pack.
    */
   private static boolean[] unpackSides(int sides) {
      boolean[] result = new boolean[4];
      if ((sides & 1) != 0) {
         result[0] = true;
      }

      if ((sides & 4) != 0) {
         result[1] = true;
      }

      if ((sides & 2) != 0) {
         result[2] = true;
      }

      if ((sides & 8) != 0) {
         result[3] = true;
      }

      return result;
   }

   private static int countSides(boolean[] sides) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      int result = 0;

      for(int i = 0; i < sides.length; ++i) {
         if (sides[i]) {
            ++result;
         }

         if (dumpEnabled) {
            break;
         }
      }

      return result;
   }

   private static boolean sharesSide(PortConstraint2 pc1, PortConstraint2 pc2) {
      // True when any of the four directions 1, 2, 4 and 8 is one for which both constraints
      // report isInDirection.
      return pc1.isInDirection(1) && pc2.isInDirection(1) || pc1.isInDirection(2) && pc2.isInDirection(2) || pc1.isInDirection(4) && pc2.isInDirection(4) || pc1.isInDirection(8) && pc2.isInDirection(8);
   }

   private static PortConstraint2 withSides(PortConstraint2 pc, int sides) {
      // A fixed constraint keeps its x, y and cost with the new sides; a free one keeps only its
      // cost.
      return pc.isFixed() ? PortConstraint2.of(pc.getX(), pc.getY(), sides, pc.getCost()) : PortConstraint2.of(sides, pc.getCost());
   }

   public static Collection collectSides(LayoutGraph graph, Edge e, Collection portConstraints, boolean sourceSide) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      ArrowEnd arrowEnd;
      if (sourceSide) {
         arrowEnd = ArrowEnd.getSourceEnd(graph, e);
         graph.getEdgeLayout(e).getSourcePoint();
         if (dumpEnabled) {
            arrowEnd = ArrowEnd.getTargetEnd(graph, e);
            graph.getEdgeLayout(e).getTargetPoint();
         }
      } else {
         arrowEnd = ArrowEnd.getTargetEnd(graph, e);
         graph.getEdgeLayout(e).getTargetPoint();
      }

      // With no arrow end the collection is returned as given, which may be null.
      if (arrowEnd != null) {
         PortConstraint2 pc = PortConstraint2.create(arrowEnd);
         // A strong arrow end pins the constraint to the edge's current end point, keeping the
         // sides just derived.
         if (arrowEnd.isStrong()) {
            Point2 p = sourceSide ? graph.getEdgeLayout(e).getSourcePoint() : graph.getEdgeLayout(e).getTargetPoint();
            pc = PortConstraint2.create(p.x, p.y, pc.getSides());
         }

         // Appends rather than replaces; a null collection is replaced by a new list of capacity
         // 1.
         if (portConstraints == null) {
            portConstraints = new ArrayList(1);
         }

         portConstraints.add(pc);
      }

      return portConstraints;
   }
}
