/*
 * Orders the nodes inside each layer of a layered graph to reduce crossings between neighbouring
 * layers. apply copies the layering into per-layer lists, adds a dummy node per same-layer edge,
 * sets port sides and weights per edge end, and builds a depth-first start order. It then repeats
 * sweeps that sort layers by barycenter or median keys and swap neighbours, restarting from new or
 * perturbed orders and keeping the positions with the fewest crossings. Most fields are scratch
 * state for one apply call and are cleared at its end. Most methods copy Flags.stopFlag into a
 * local once and follow their normal path while it is false.
 */
package layout.routing;

import app.cursor.ArraySorter2;
import app.cursor.SeededRandom;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import graph.algorithms.Deadline;
import graph.algorithms.DepthFirstSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class CrossingMinimizer implements RoutedStep {
   /**
    * Index of each node within its layer, keyed by node index; every sorting step rewrites it, and
    * dummy nodes keep -1. Most methods receive this same array as o or nodeIndices, so a write in
    * one method is seen by all the others.
    */
   private int[] positions;
   /**
    * One node list per layer in current order. Only original nodes are ever added; the dummies
    * made for same-layer edges live in the graph but never in these lists.
    */
   private Config[] layers;
   /**
    * Number of restart rounds after the first optimization. apply uses SHORT_ITERATIONS (14)
    * instead when no count was set and timeLimit is below 10000 ms.
    */
   private int iterationCount = 50;
   private static final int SHORT_ITERATIONS = 14;
   private boolean iterationCountSet = false;
   private boolean optimizeEnabled = true;
   private boolean forceOptimize = false;
   /**
    * Index of the layer with the most nodes, ignoring layer 0 and keeping the earlier layer on
    * ties. Strategy 2 starts its sweeps here, and the perturbation rounds in apply randomize only
    * this layer.
    */
   private int longestLayer;
   private int spare;
   /**
    * Strategy that runOptimization starts with: 4 picks one of 0 to 3 at random, another
    * non-negative value is used as is, and a negative value picks 0 or 1. apply resets it to
    * forcedStrategy before rounds and sets it to 2 after perturbing longestLayer.
    */
   private int lastStrategy = -1;
   private int forcedStrategy = -1;
   /**
    * Scratch array sized to the node count after dummies are added; sortLayer and reorderLayer use
    * it to rebuild one layer at a time.
    */
   private Node[] nodeOrder;
   /**
    * Per-node ranges filled by crossingStrategy.applyLayers; sort keys are mapped into rangeMin up
    * to rangeMin + rangeExtent, so a node's key stays inside its allowed span.
    */
   private int[] rangeExtent;
   private int[] rangeMin;
   /**
    * Float sort key per node, read through floatComparator; written by the sweeps, the random
    * restarts and randomizeCoordinates.
    */
   private float[] nodeValues;
   /**
    * Holds neighbour positions for medianPosition; sized maxDeg + 2 so every incident edge of any
    * node fits.
    */
   private float[] sortBuffer;
   private Comparator floatComparator;
   /**
    * Port side codes kept per edge end. The crossing counters index sideCounts by side + 2, which
    * maps -2, -1, 0 and 1 to slots 0 to 3.
    */
   static final byte PORT_NEGATIVE = -1;
   static final byte PORT_ZERO = 0;
   static final byte PORT_POSITIVE = 1;
   static final byte PORT_UNSET = -2;
   /**
    * Side and weight of each edge at its source end (left arrays) and target end (right arrays),
    * keyed by edge index, as placeNodes reads them. Filled by SortOrders.computeOrder and adjusted
    * for dummy pairs by exchangePorts.
    */
   private byte[] leftPortSide;
   private byte[] rightPortSide;
   private int[] leftPortWeight;
   private int[] rightPortWeight;
   /**
    * Port comparators from SortOrders: the default pair orders all ports before crossings are
    * counted, the sweep pair orders ports before swap passes.
    */
   private Comparator leftComparator;
   private Comparator rightComparator;
   private Comparator rightSweepComparator;
   private Comparator leftSweepComparator;
   private Comparator defaultLeftComparator;
   private Comparator defaultRightComparator;
   private LayoutGraph graph;
   /**
    * Layer of each node, keyed by node index. Dummy nodes get -(layer + 1), so a negative entry is
    * the test for a same-layer edge throughout the counting and scoring code.
    */
   private int[] layerOfNode;
   /**
    * Group of each node, or -1, when assignGroups found groups. groupWeights holds one value per
    * layer that scales the keys of ungrouped nodes so they spread over the group bands.
    */
   int[] groupIds;
   int[] groupWeights;
   Comparator groupComparator;
   /**
    * Optional grouping policy from the GROUPING_KEY provider; when present it limits swaps and key
    * ranges, and assignGroups is not consulted.
    */
   private GroupingStrategy crossingStrategy;
   /**
    * Router from the ROUTER_KEY provider. apply and the sweeps call it without a null check, so
    * the provider must supply one.
    */
   private HierarchicEdgeRouter sideAssigner;
   /**
    * Layout info per original node, filled only when sideAssigner is active; dummy slots stay
    * null.
    */
   private layout.routing.NodeCursor[] nodeData;
   /**
    * Deadline taken from the graph. Once it has expired, apply sets timeLimit to 0 and
    * runOptimization returns at once.
    */
   private Deadline abortChecker;
   /**
    * Time budget in milliseconds for the restart loop, measured from just before the first
    * optimization in apply.
    */
   private long timeLimit = 10000L;
   /**
    * Key heuristic for sweepDown and sweepUp: MODE_DEFAULT uses barycenterPosition, MODE_ALTERNATE
    * uses medianPosition.
    */
   public static final byte MODE_DEFAULT = 0;
   public static final byte MODE_ALTERNATE = 1;
   private byte mode = 0;
   /**
    * The strategy codes match the branches in applyStrategy; MODE_NONE to MODE_TWO are reused as
    * state numbers by the perturbation state machine in apply.
    */
   private static final int STRATEGY_ZERO = 0;
   private static final int STRATEGY_ONE = 1;
   private static final int STRATEGY_TWENTY = 20;
   private static final int STRATEGY_TWO = 2;
   private static final int STRATEGY_THREE = 3;
   private static final int STRATEGY_FOUR = 4;
   private static final int MODE_NONE = 0;
   private static final int MODE_ONE = 1;
   private static final int MODE_TWO = 2;
   private static final int DEFAULT_TIME_LIMIT = 10000;
   /**
    * One detached list cell per edge index. countLayerPairCrossings links these cells into the
    * open-edge buffers and treats a null info as meaning the edge is not open.
    */
   private ListCell[] cellsByEdge;
   /**
    * Open-edge lists for one layer pair: A holds edges opened from the lower layer that wait for
    * their upper end, B the reverse; C and D hold the partner edges of same-layer dummies in the
    * upper and lower layer.
    */
   private Config bufferA;
   private Config bufferB;
   private Config bufferC;
   private Config bufferD;

   public CrossingMinimizer() {
   }

   public void setOptimizeEnabled(boolean on) {
      this.optimizeEnabled = on;
   }

   public boolean isOptimizeEnabled() {
      return this.optimizeEnabled;
   }

   /**
    * When true, swap passes run even while sideAssigner is active.
    */
   public void setForceOptimize(boolean forced) {
      this.forceOptimize = forced;
   }

   public boolean isForceOptimize() {
      return this.forceOptimize;
   }

   /**
    * Accepts only MODE_DEFAULT or MODE_ALTERNATE; any other byte throws IllegalArgumentException
    * and leaves the mode unchanged.
    */
   public void setMode(byte heuristic) {
      if (heuristic != MODE_DEFAULT && heuristic != MODE_ALTERNATE) {
         throw new IllegalArgumentException();
      } else {
         this.mode = heuristic;
      }
   }

   public byte getMode() {
      return this.mode;
   }

   public long getTimeLimit() {
      return this.timeLimit;
   }

   public int getIterationCount() {
      return this.iterationCount;
   }

   /**
    * Also records that the count was set, so apply uses it even with a time limit below 10000 ms.
    */
   public void setIterationCount(int count) {
      this.iterationCount = count;
      this.iterationCountSet = true;
   }

   /**
    * When no iteration count was set, a limit of 10000 or more keeps the default iterationCount
    * and a smaller one switches to 14 rounds.
    */
   public void setTimeLimit(long ms) {
      this.timeLimit = ms;
   }

   /**
    * Allocates fresh per-edge side and weight arrays and lets SortOrders.computeOrder fill them;
    * the returned SortOrders later supplies the port comparators. The arrays are sized by
    * edgeCount, so this must run after the dummy edges exist.
    */
   private SortOrders createContext(LayoutGraph graph, NodeLayer currentLayering, ElementResolver layoutContext, int[] orders, int[] borderOrders) {
      this.leftPortSide = new byte[graph.edgeCount()];
      this.leftPortWeight = new int[graph.edgeCount()];
      this.rightPortSide = new byte[graph.edgeCount()];
      this.rightPortWeight = new int[graph.edgeCount()];
      return SortOrders.computeOrder(graph, currentLayering, layoutContext, borderOrders, orders, this.leftPortSide, this.leftPortWeight, this.rightPortSide, this.rightPortWeight, (byte) 1, (byte) 0);
   }

   /**
    * Computes the port data, then passes over every edge twice with the two side arrays in both
    * roles, so a side known at one end of a dummy pair is mirrored onto the other edge.
    */
   private SortOrders runInitialPass(LayoutGraph g, NodeLayer layering, ElementResolver layout, int[] o, int[] i) {
      boolean flag = Flags.stopFlag;
      SortOrders so = this.createContext(g, layering, layout, o, i);
      EdgeCursor ec = g.edges();

      while (ec.ok()) {
         Edge e = ec.edge();
         exchangePorts(e, this.leftPortSide, this.rightPortSide, i);
         exchangePorts(e, this.rightPortSide, this.leftPortSide, i);
         ec.next();
         if (flag) {
            break;
         }
      }

      return so;
   }

   /**
    * Mirrors a known side (+1 or -1) across a same-layer dummy; sides of 0 or -2 are left alone.
    * Only when the sibling's far end is still unset (-2) are three entries written: with sides[e]
    * = 1, otherSides[e] becomes -1, otherSides[sibling] becomes 1 and sides[sibling] becomes -1.
    */
   private static void exchangePorts(Edge e, byte[] sides, byte[] otherSides, int[] layerOf) {
      int ei = e.index();
      if (Math.abs(sides[ei]) != 1) {
         return;
      }

      // A negative layer marks the target as a dummy; ordinary edges need no mirroring.
      if (layerOf[e.target().index()] < 0) {
         // the edge ends at a same-layer dummy; mirror the side to its sibling edge
         int pTargetIndex = (e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge()).index();
         if (otherSides[pTargetIndex] == -2) {
            otherSides[ei] = (byte) (-sides[ei]);
            otherSides[pTargetIndex] = sides[ei];
            sides[pTargetIndex] = (byte) (-sides[ei]);
         }
      }

   }

   /**
    * Gives every node a random integer key, then reorders each node's in-edges by source key and
    * out-edges by target key, producing a random port order for the next depth-first start.
    */
   private void randomizeCoordinates(Graph g, SeededRandom r) {
      boolean flag = Flags.stopFlag;
      NodeCursor nc = g.nodes();

      while (nc.ok()) {
         // The int is stored in a float and cast back, so keys that differ only beyond float
         // precision compare equal.
         this.nodeValues[nc.node().index()] = r.nextInt();
         nc.next();
         if (flag) {
            return;
         }
      }

      g.sortEdges(new Comparator() {
         public int compare(Object a, Object b) {
            return ArraySorter2.compareInt((int) CrossingMinimizer.this.nodeValues[((Edge) a).source().index()], (int) CrossingMinimizer.this.nodeValues[((Edge) b).source().index()]);
         }
      }, new Comparator() {
         public int compare(Object a, Object b) {
            return ArraySorter2.compareInt((int) CrossingMinimizer.this.nodeValues[((Edge) a).target().index()], (int) CrossingMinimizer.this.nodeValues[((Edge) b).target().index()]);
         }
      });
   }

   /**
    * Re-sorts all ports with the default comparators first, because the counting walk depends on
    * each node's edge order, then sums the crossings of each adjacent layer pair from the last
    * pair to the first. With fewer than two layers the sum is 0.
    */
   private int computeTotalCrossings() {
      boolean flag = Flags.stopFlag;
      this.sortGraphPorts(this.graph, this.defaultLeftComparator, this.defaultRightComparator);
      int crossings = 0;

      int k = this.layers.length - 1;

      while (k > 0) {
         crossings += this.countLayerPairCrossings(this.layers[k - 1], this.layers[k]);
         --k;
         if (flag) {
            break;
         }
      }

      return crossings;
   }

   /**
    * Counts crossings between two adjacent layers in one left-to-right walk that alternates one
    * upper node and one lower node. Each edge opens when its first end is met and closes at its
    * second end; crossings are charged from the edges still open at that moment. When one layer
    * runs out, the rest of the other is processed alone. The four shared buffers are cleared
    * first.
    */
   private int countLayerPairCrossings(Config topLayer, Config bottomLayer) {
      boolean flag = Flags.stopFlag;
      ListCell tc = topLayer.firstCell();
      ListCell bc = bottomLayer.firstCell();
      this.bufferA.clear();
      this.bufferB.clear();
      this.bufferC.clear();
      this.bufferD.clear();
      int crossings = 0;

      while (true) {
         ListCell current = null;
         int pending;
         // Both layers still have nodes: handle one from each and advance both.
         if (tc != null) {
            current = bc;
            if (!flag) {
               if (current != null) {
                  crossings = crossings + this.countLeftCrossings((Node) tc.getInfo(), this.bufferA, this.bufferC, this.bufferB) + this.countRightCrossings((Node) bc.getInfo(), this.bufferB, this.bufferD, this.bufferA);
                  tc = tc.succ();
                  bc = bc.succ();
                  if (!flag) {
                     continue;
                  }

                  pending = 0;
               } else {
                  pending = 0;
               }
            } else {
               pending = 1;
            }
         } else {
            pending = 0;
         }

         // Finishing phase: the remaining upper nodes one by one, then the remaining lower nodes,
         // then return.
         while (true) {
            if (pending != 0) {
               if (current != null) {
                  crossings += this.countLeftCrossings((Node) tc.getInfo(), this.bufferA, this.bufferC, this.bufferB);
                  tc = tc.succ();
                  if (flag) {
                     return crossings;
                  }

                  if (!flag) {
                     pending = 0;
                     continue;
                  }
               }

               int sum;
               while (bc != null) {
                  sum = crossings + this.countRightCrossings((Node) bc.getInfo(), this.bufferB, this.bufferD, this.bufferA);
                  if (flag) {
                     return sum;
                  }

                  crossings = sum;
                  bc = bc.succ();
                  if (flag) {
                     break;
                  }
               }

               return crossings;
            }

            current = tc;
            pending = 1;
         }
      }
   }

   final int[] sideCounts = new int[4];
   private static final byte BYTE_THREE = 3;
   private static final byte BYTE_ONE = 1;
   private static final byte BYTE_TWO = 2;
   private static final byte BYTE_FOUR = 4;

   /**
    * Handles the out-edges of upper node n in port order. An unopened edge goes into otherOpen to
    * wait for its lower end and is charged one crossing per open dummy partner; if it leads to a
    * dummy, its partner edge is opened in sameLayerOpen instead. An edge already open is closed
    * and charged for the edges it passes. sideCounts records, per port side, how many edges n
    * itself opened.
    */
   private int countLeftCrossings(Node n, Config ownOpen, Config sameLayerOpen, Config otherOpen) {
      boolean flag = Flags.stopFlag;
      int ni = this.positions[n.index()];
      // Reset per node, because the subtraction below applies only to edges opened by this node.
      this.sideCounts[0] = this.sideCounts[1] = this.sideCounts[BYTE_TWO] = this.sideCounts[BYTE_THREE] = 0;
      int crossings = 0;

      Edge e = n.firstOutEdge();
      while (e != null) {
         int ei;
         ListCell ec = this.cellsByEdge[ei = e.index()];
         edgeDone: {
            counted: {
               // A null info means the edge has not been opened yet.
               if (ec.getInfo() == null) {
                  if (this.layerOfNode[e.target().index()] < 0) {
                     Edge epTarget = e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge();
                     ListCell pTargetCell = this.cellsByEdge[epTarget.index()];
                     sameLayerOpen.addLastCell(pTargetCell);
                     pTargetCell.setInfo(epTarget);
                     if (flag) {
                        crossings += sameLayerOpen.size();
                        otherOpen.addLastCell(ec);
                        ec.setInfo(e);
                     }
                  } else {
                     crossings += sameLayerOpen.size();
                     otherOpen.addLastCell(ec);
                     ec.setInfo(e);
                  }

                  // The side is counted for dummy edges too.
                  ++this.sideCounts[this.leftPortSide[ei] + 2];
                  if (!flag) {
                     break counted;
                  }
               }

               // Closing a dummy partner edge removes it from sameLayerOpen and adds one crossing
               // per cell reached by following succ() from its cell.
               if (this.layerOfNode[e.target().index()] < 0) {
                  sameLayerOpen.removeCell(ec);
                  ec.setInfo(null);
                  ListCell tmpEc = ec.succ();
                  do {
                     if (tmpEc == null) {
                        break counted;
                     }

                     ++crossings;
                     tmpEc = tmpEc.succ();
                     if (flag) {
                        break edgeDone;
                     }
                  } while (!flag);
               }

               // Ordinary close: the edge leaves ownOpen. A positive port weight charges one
               // crossing for every edge opened before it, then all edges still open in the other
               // two lists, with no side correction.
               ownOpen.removeCell(ec);
               ec.setInfo(null);
               if (this.leftPortWeight[ei] > 0) {
                  ListCell tmpEc = ec.pred();
                  while (true) {
                     if (tmpEc != null) {
                        ++crossings;
                        tmpEc = tmpEc.pred();
                        if (!flag) {
                           if (!flag) {
                              continue;
                           }

                           crossings = crossings + otherOpen.size() + sameLayerOpen.size();
                        }
                     } else {
                        crossings = crossings + otherOpen.size() + sameLayerOpen.size();
                     }

                     if (flag) {
                        break;
                     }

                     break counted;
                  }
               }

               // Otherwise an earlier open edge crosses this one when its upper end lies right of
               // n, or when it leaves n itself from a higher port side and this edge's side is
               // set. Example: n at index 2; an earlier edge from index 4 adds 1, one from index 1
               // adds 0.
               byte nSide = this.leftPortSide[ei];
               ListCell tmpEc = ec.pred();
               sides: while (true) {
                  int s;
                  int t;
                  if (tmpEc != null) {
                     Edge e2;
                     s = this.positions[(e2 = (Edge) tmpEc.getInfo()).source().index()];
                     t = ni;
                     if (!flag) {
                        if (s > t || nSide != -2 && this.leftPortSide[e2.index()] > nSide) {
                           ++crossings;
                        }

                        tmpEc = tmpEc.pred();
                        if (!flag) {
                           continue;
                        }

                        s = crossings;
                        t = otherOpen.size() + sameLayerOpen.size();
                     }
                  } else {
                     s = crossings;
                     t = otherOpen.size() + sameLayerOpen.size();
                  }

                  // Adds every edge still open in the other two lists, then takes back the edges n
                  // itself opened on the same port side, which share the node and do not cross
                  // this one; side -2 takes back nothing. Example: this edge on side 1, n opened
                  // two edges on side 1 and one on side -1: 2 is subtracted.
                  crossings = s + t;
                  // subtract the edges that were opened on the same port side
                  positive: {
                     switch (nSide) {
                        case -1:
                           crossings -= this.sideCounts[1];
                           if (flag) {
                              break;
                           }

                           break sides;
                        case 0:
                           break;
                        case 1:
                           break positive;
                        default:
                           break sides;
                     }

                     crossings -= this.sideCounts[BYTE_TWO];
                     if (!flag) {
                        break;
                     }
                  }

                  crossings -= this.sideCounts[BYTE_THREE];
                  break;
               }
            }

            e = e.nextOutEdge();
         }

         if (flag) {
            break;
         }
      }

      return crossings;
   }

   /**
    * Mirror of countLeftCrossings for a lower node: walks its in-edges, reads the target-end port
    * data and compares earlier open edges by the position of their lower end.
    */
   private int countRightCrossings(Node n, Config ownOpen, Config sameLayerOpen, Config otherOpen) {
      boolean flag = Flags.stopFlag;
      int ni = this.positions[n.index()];
      this.sideCounts[0] = this.sideCounts[1] = this.sideCounts[BYTE_TWO] = this.sideCounts[BYTE_THREE] = 0;
      int crossings = 0;

      Edge e = n.firstInEdge();
      while (e != null) {
         int ei;
         ListCell ec = this.cellsByEdge[ei = e.index()];
         edgeDone: {
            counted: {
               if (ec.getInfo() == null) {
                  // A source with a negative layer is a dummy; its partner is the dummy's other
                  // out-edge.
                  if (this.layerOfNode[e.source().index()] < 0) {
                     Edge epTarget = e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge();
                     ListCell pTargetCell = this.cellsByEdge[epTarget.index()];
                     sameLayerOpen.addLastCell(pTargetCell);
                     pTargetCell.setInfo(epTarget);
                     if (flag) {
                        crossings += sameLayerOpen.size();
                        otherOpen.addLastCell(ec);
                        ec.setInfo(e);
                     }
                  } else {
                     crossings += sameLayerOpen.size();
                     otherOpen.addLastCell(ec);
                     ec.setInfo(e);
                  }

                  ++this.sideCounts[this.rightPortSide[ei] + 2];
                  if (!flag) {
                     break counted;
                  }
               }

               if (this.layerOfNode[e.source().index()] < 0) {
                  sameLayerOpen.removeCell(ec);
                  ec.setInfo(null);
                  ListCell tmpEc = ec.succ();
                  do {
                     if (tmpEc == null) {
                        break counted;
                     }

                     ++crossings;
                     tmpEc = tmpEc.succ();
                     if (flag) {
                        break edgeDone;
                     }
                  } while (!flag);
               }

               // Ordinary close, charged the same way as in countLeftCrossings.
               ownOpen.removeCell(ec);
               ec.setInfo(null);
               if (this.rightPortWeight[ei] > 0) {
                  ListCell tmpEc = ec.pred();
                  while (true) {
                     if (tmpEc != null) {
                        ++crossings;
                        tmpEc = tmpEc.pred();
                        if (!flag) {
                           if (!flag) {
                              continue;
                           }

                           crossings += otherOpen.size() + sameLayerOpen.size();
                        }
                     } else {
                        crossings += otherOpen.size() + sameLayerOpen.size();
                     }

                     if (flag) {
                        break;
                     }

                     break counted;
                  }
               }

               // Same side subtraction as in countLeftCrossings, using rightPortSide.
               byte nSide = this.rightPortSide[ei];
               ListCell tmpEc = ec.pred();
               sides: while (true) {
                  int s;
                  int t;
                  if (tmpEc != null) {
                     Edge e2;
                     s = this.positions[(e2 = (Edge) tmpEc.getInfo()).target().index()];
                     t = ni;
                     if (!flag) {
                        if (s > t || nSide != -2 && this.rightPortSide[e2.index()] > nSide) {
                           ++crossings;
                        }

                        tmpEc = tmpEc.pred();
                        if (!flag) {
                           continue;
                        }

                        s = crossings;
                        t = otherOpen.size() + sameLayerOpen.size();
                     }
                  } else {
                     s = crossings;
                     t = otherOpen.size() + sameLayerOpen.size();
                  }

                  crossings = s + t;
                  positive: {
                     switch (nSide) {
                        case -1:
                           crossings -= this.sideCounts[1];
                           if (flag) {
                              break;
                           }

                           break sides;
                        case 0:
                           break;
                        case 1:
                           break positive;
                        default:
                           break sides;
                     }

                     crossings -= this.sideCounts[BYTE_TWO];
                     if (!flag) {
                        break;
                     }
                  }

                  crossings -= this.sideCounts[BYTE_THREE];
                  break;
               }
            }

            e = e.nextInEdge();
         }

         if (flag) {
            break;
         }
      }

      return crossings;
   }

   /**
    * Runs the swap passes over every layer from first to last.
    */
   private byte optimizeAllLayers(int[] o) {
      return this.sweepLayers(0, this.layers.length - 1, o);
   }

   /**
    * Repeats adjacent-swap passes over layers ll to rl, walking upward when ll <= rl and downward
    * otherwise. A round ends after the last layer; another starts only if some layer reported bit
    * 4, a strictly improving swap. The counter is decremented before the test, so at most 19
    * rounds run. Returns the OR of all layer results.
    */
   private byte sweepLayers(int ll, int rl, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      byte res = 0;
      int changed;
      if (ll <= rl) {
         int again = 1;
         int counter = 20;
         forward: while (true) {
            changed = again;
            rounds: while (changed != 0 && --counter > 0) {
               again = 0;
               int i = ll;
               do {
                  if (i > rl) {
                     continue forward;
                  }

                  Config layer = this.layers[i];
                  // Swap counts read the edge order, so ports are sorted before each layer is
                  // scanned.
                  this.sortLayerPorts(layer, this.leftSweepComparator, this.rightSweepComparator);
                  byte layerResult = this.sweepLayer(layer, true, true, nodeIndices);
                  changed = layerResult & 4;
                  if (flag) {
                     return (byte) changed;
                  }

                  if (flag) {
                     continue rounds;
                  }

                  again = changed != 0 ? 1 : again;
                  res |= layerResult;
                  ++i;
               } while (!flag);
               break forward;
            }

            return res;
         }
      }

      int again = 1;
      int counter = 20;
      backward: while (true) {
         changed = again;
         rounds: while (changed != 0 && --counter > 0) {
            again = 0;
            int i = ll;
            do {
               if (i < rl) {
                  continue backward;
               }

               Config layer = this.layers[i];
               this.sortLayerPorts(layer, this.leftSweepComparator, this.rightSweepComparator);
               byte layerResult = this.sweepLayer(layer, true, true, nodeIndices);
               changed = layerResult & 4;
               if (flag) {
                  continue rounds;
               }

               if (flag) {
                  return (byte) changed;
               }

               again = changed != 0 ? 1 : again;
               res |= layerResult;
               --i;
            } while (!flag);
            break;
         }

         break;
      }

      return res;
   }

   /**
    * Runs a left-to-right and then a right-to-left pass of adjacent swaps and ORs their flags: 4
    * for a strictly improving swap, 2 when a swapped node has in-edges, 1 when one has out-edges.
    * L adds crossings counted over in-edges, R over out-edges.
    */
   private byte sweepLayer(Config aLayer, boolean L, boolean R, int[] o) {
      return (byte) (this.sweepLayerLeft(aLayer, L, R, o) | this.sweepLayerRight(aLayer, L, R, o));
   }

   /**
    * Scans neighbouring pairs from the left. A pair is skipped when crossingStrategy reports
    * sameGroup, when both have different non-negative groupIds, or, with an active router, when
    * either lacks node data, their groups differ, or either flag is 12 or 13. It is swapped when
    * that lowers the counted crossings; on a tie compareNodePair decides.
    */
   private byte sweepLayerLeft(Config aLayer, boolean L, boolean R, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      int ch = 0;
      int nodeOrderChanged = 0;
      int portOrderChanged = 0;
      ListCell nlc = aLayer.firstCell();
      int i = 0;
      int swapped;

      while (true) {
         finished: {
            // After a swap nlc holds n1, so the next pair starts with it and a node can move
            // several places right in one pass.
            if (i < aLayer.size() - 1) {
               ListCell lc = nlc;
               nlc = lc.succ();
               Node n1 = (Node) lc.getInfo();
               Node n2 = (Node) nlc.getInfo();
               if (flag) {
                  break finished;
               }

               pair: {
                  if (this.crossingStrategy != null) {
                     if (this.crossingStrategy.sameGroup(this.graph, n1, n2)) {
                        break pair;
                     }
                  } else if (this.groupIds != null) {
                     int i1 = this.groupIds[n1.index()];
                     int i2 = this.groupIds[n2.index()];
                     if (i1 >= 0 && i2 >= 0 && i1 != i2) {
                        break pair;
                     }
                  }

                  if (this.sideAssigner.isActive()) {
                     if (this.nodeData[n2.index()] == null || this.nodeData[n1.index()] == null || this.nodeData[n1.index()].getGroup() != this.nodeData[n2.index()].getGroup()) {
                        break pair;
                     }

                     byte flag1 = this.nodeData[n1.index()].getFlag();
                     byte flag2 = this.nodeData[n2.index()].getFlag();
                     if (flag1 == 12 || flag1 == 13 || flag2 == 12 || flag2 == 13) {
                        break pair;
                     }
                  }

                  // Each count is the crossings with n1 left of n2; the reversed call gives the
                  // swapped order. The reversed count is skipped when only one side is used and
                  // the current order has none, since nothing beats 0.
                  int curCrossings = 0;
                  int altCrossings = 0;
                  if (L) {
                     curCrossings = this.countRightSwapsLegacy(n1, n2, nodeIndices);
                     if (R || curCrossings > 0) {
                        altCrossings = this.countRightSwapsLegacy(n2, n1, nodeIndices);
                     }
                  }

                  if (R) {
                     curCrossings += this.countLeftSwapsLegacy(n1, n2, nodeIndices);
                     if (L || curCrossings > 0) {
                        altCrossings += this.countLeftSwapsLegacy(n2, n1, nodeIndices);
                     }
                  }

                  // Strict improvement: swap the list cells and indices, re-sort both nodes' ports
                  // and set ch so the pass reports bit 4.
                  if (curCrossings >= altCrossings) {
                     if (curCrossings > altCrossings) {
                        ch = 1;
                        int h = nodeIndices[n1.index()];
                        nodeIndices[n1.index()] = nodeIndices[n2.index()];
                        nodeIndices[n2.index()] = h;
                        nlc.setInfo(n1);
                        lc.setInfo(n2);
                        // Result bits 1 and 2 record whether a swapped node has out-edges or
                        // in-edges.
                        nodeOrderChanged |= n1.outDegree() <= 0 && n2.outDegree() <= 0 ? 0 : 1;
                        portOrderChanged |= n1.inDegree() <= 0 && n2.inDegree() <= 0 ? 0 : 1;
                        this.sortPortsOfNode(n1, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, true);
                        this.sortPortsOfNode(n2, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, false);
                        if (!flag) {
                           break pair;
                        }
                     }

                     // equal counts: decide by the relative position of the neighbours
                     int maxCrossings = this.compareNodePair(n1, n2, true, true, nodeIndices);
                     // Tie score: compareNodePair gives +1 per same-layer partner right of the
                     // node and -1 per partner left of it. Example: n1 at 3 with a partner at 6
                     // scores 1, n2 at 4 with a partner at 1 scores -1, so they swap. With L and R
                     // an equal score swaps too. Tie swaps leave ch unset.
                     int swapCrossings = this.compareNodePair(n2, n1, true, true, nodeIndices);
                     if (swapCrossings < maxCrossings || swapCrossings == maxCrossings && L && R) {
                        int h = nodeIndices[n1.index()];
                        nodeIndices[n1.index()] = nodeIndices[n2.index()];
                        nodeIndices[n2.index()] = h;
                        nlc.setInfo(n1);
                        lc.setInfo(n2);
                        nodeOrderChanged |= n1.outDegree() <= 0 && n2.outDegree() <= 0 ? 0 : 1;
                        portOrderChanged |= n1.inDegree() <= 0 && n2.inDegree() <= 0 ? 0 : 1;
                        this.sortPortsOfNode(n1, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, true);
                        this.sortPortsOfNode(n2, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, false);
                     }
                  }
               }

               ++i;
               if (!flag) {
                  continue;
               }
            }

            if (ch != 0) {
               swapped = 4;
               break;
            }
         }

         swapped = 0;
         break;
      }

      return (byte) (swapped | (portOrderChanged != 0 ? 2 : 0) | (nodeOrderChanged != 0 ? 1 : 0));
   }

   /**
    * Same pair test as sweepLayerLeft, scanning from the right end; pcl is the right cell and cl
    * the left one of the current pair.
    */
   private byte sweepLayerRight(Config aLayer, boolean L, boolean R, int[] o) {
      boolean flag = Flags.stopFlag;
      int ch = 0;
      int nodeOrderChanged = 0;
      int portOrderChanged = 0;
      ListCell cl = aLayer.lastCell();
      int i = aLayer.size() - 2;
      int swapped;

      while (true) {
         finished: {
            if (i >= 0) {
               ListCell pcl = cl;
               cl = cl.pred();
               Node n1 = (Node) cl.getInfo();
               Node n2 = (Node) pcl.getInfo();
               if (flag) {
                  break finished;
               }

               pair: {
                  if (this.crossingStrategy != null) {
                     if (this.crossingStrategy.sameGroup(this.graph, n1, n2)) {
                        break pair;
                     }
                  } else if (this.groupIds != null) {
                     int i1 = this.groupIds[n1.index()];
                     int i2 = this.groupIds[n2.index()];
                     if (i1 >= 0 && i2 >= 0 && i1 != i2) {
                        break pair;
                     }
                  }

                  if (this.sideAssigner.isActive()) {
                     if (this.nodeData[n2.index()] == null || this.nodeData[n1.index()] == null || this.nodeData[n2.index()].getGroup() != this.nodeData[n1.index()].getGroup()) {
                        break pair;
                     }

                     byte flag1 = this.nodeData[n1.index()].getFlag();
                     byte flag2 = this.nodeData[n2.index()].getFlag();
                     if (flag1 == 12 || flag1 == 13 || flag2 == 12 || flag2 == 13) {
                        break pair;
                     }
                  }

                  int curCrossings = 0;
                  int altCrossings = 0;
                  if (L) {
                     curCrossings = this.countRightSwapsLegacy(n1, n2, o);
                     if (R || curCrossings > 0) {
                        altCrossings = this.countRightSwapsLegacy(n2, n1, o);
                     }
                  }

                  if (R) {
                     curCrossings += this.countLeftSwapsLegacy(n1, n2, o);
                     if (L || curCrossings > 0) {
                        altCrossings += this.countLeftSwapsLegacy(n2, n1, o);
                     }
                  }

                  if (curCrossings >= altCrossings) {
                     if (curCrossings > altCrossings) {
                        ch = 1;
                        int h = o[n1.index()];
                        o[n1.index()] = o[n2.index()];
                        o[n2.index()] = h;
                        pcl.setInfo(n1);
                        cl.setInfo(n2);
                        nodeOrderChanged |= n1.outDegree() <= 0 && n2.outDegree() <= 0 ? 0 : 1;
                        portOrderChanged |= n1.inDegree() <= 0 && n2.inDegree() <= 0 ? 0 : 1;
                        this.sortPortsOfNode(n1, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, true);
                        this.sortPortsOfNode(n2, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, false);
                        if (!flag) {
                           break pair;
                        }
                     }

                     int maxCrossings = this.compareNodePair(n1, n2, true, true, o);
                     int swapCrossings = this.compareNodePair(n2, n1, true, true, o);
                     if (swapCrossings < maxCrossings || swapCrossings == maxCrossings && L && R) {
                        int h = o[n1.index()];
                        o[n1.index()] = o[n2.index()];
                        o[n2.index()] = h;
                        pcl.setInfo(n1);
                        cl.setInfo(n2);
                        nodeOrderChanged |= n1.outDegree() <= 0 && n2.outDegree() <= 0 ? 0 : 1;
                        portOrderChanged |= n1.inDegree() <= 0 && n2.inDegree() <= 0 ? 0 : 1;
                        this.sortPortsOfNode(n1, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, true);
                        this.sortPortsOfNode(n2, L ? this.leftSweepComparator : null, R ? this.rightSweepComparator : null, false);
                     }
                  }
               }

               --i;
               if (!flag) {
                  continue;
               }
            }

            if (ch != 0) {
               swapped = 4;
               break;
            }
         }

         swapped = 0;
         break;
      }

      return (byte) (swapped | (portOrderChanged != 0 ? 2 : 0) | (nodeOrderChanged != 0 ? 1 : 0));
   }

   /**
    * Repairs one node's port order, comparing only the first edge with the last. With incoming
    * true, while the first in-edge sorts after the last, the last in-edge is moved beside the
    * first, then out-edges likewise; with incoming false the first edge is moved beside the last.
    * changeEdge gets the moved edge's neighbour at its other node, keeping its place there.
    */
   private void sortPortsOfNode(Node n, Comparator cformin, Comparator cformax, boolean incoming) {
      boolean flag = Flags.stopFlag;
      if (incoming) {
         Edge ci;
         Edge ci2;
         inEdges: {
            if (cformin != null && n.inDegree() > 1) {
               ci = n.firstInEdge();
               Edge cj = n.lastInEdge();
               do {
                  if (cformin.compare(ci, cj) <= 0) {
                     break;
                  }

                  ci2 = cj.nextOutEdge();
                  if (flag) {
                     break inEdges;
                  }

                  if (ci2 != null) {
                     this.graph.changeEdge(cj, cj.nextOutEdge(), ci, 1, 1);
                     if (flag) {
                        this.graph.changeEdge(cj, cj.prevOutEdge(), ci, 0, 1);
                     }
                  } else {
                     this.graph.changeEdge(cj, cj.prevOutEdge(), ci, 0, 1);
                  }

                  cj = n.lastInEdge();
               } while (!flag);
            }

            if (cformax == null || n.outDegree() <= 1) {
               return;
            }

            ci = n.firstOutEdge();
            ci2 = n.lastOutEdge();
         }

         Edge cj = ci2;
         do {
            if (cformax.compare(ci, cj) <= 0) {
               return;
            }

            if (cj.nextInEdge() != null) {
               this.graph.changeEdge(cj, ci, cj.nextInEdge(), 1, 1);
               if (flag) {
                  this.graph.changeEdge(cj, ci, cj.prevInEdge(), 1, 0);
               }
            } else {
               this.graph.changeEdge(cj, ci, cj.prevInEdge(), 1, 0);
            }

            cj = n.lastOutEdge();
         } while (!flag);
      }

      Edge ci;
      Edge ci2;
      inEdges: {
         if (cformin != null && n.inDegree() > 1) {
            ci = n.lastInEdge();
            Edge cj = n.firstInEdge();
            do {
               if (cformin.compare(cj, ci) <= 0) {
                  break;
               }

               ci2 = cj.nextOutEdge();
               if (flag) {
                  break inEdges;
               }

               if (ci2 != null) {
                  this.graph.changeEdge(cj, cj.nextOutEdge(), ci, 1, 0);
                  if (flag) {
                     this.graph.changeEdge(cj, cj.prevOutEdge(), ci, 0, 0);
                  }
               } else {
                  this.graph.changeEdge(cj, cj.prevOutEdge(), ci, 0, 0);
               }

               cj = n.firstInEdge();
            } while (!flag);
         }

         if (cformax == null || n.outDegree() <= 1) {
            return;
         }

         ci = n.lastOutEdge();
         ci2 = n.firstOutEdge();
      }

      Edge cj = ci2;
      while (cformax.compare(cj, ci) > 0) {
         if (cj.nextInEdge() != null) {
            this.graph.changeEdge(cj, ci, cj.nextInEdge(), 0, 1);
            if (flag) {
               this.graph.changeEdge(cj, ci, cj.prevInEdge(), 0, 0);
            }
         } else {
            this.graph.changeEdge(cj, ci, cj.prevInEdge(), 0, 0);
         }

         cj = n.firstOutEdge();
         if (flag) {
            break;
         }
      }

   }

   /**
    * Tie score from same-layer dummy partners: b1 adds compareLeftPorts over in-edges, L adds
    * compareRightPorts over out-edges. Higher means more partners lie right of n1.
    */
   private int compareNodePair(Node n1, Node n2, boolean b1, boolean L, int[] o) {
      int pairK = 0;
      if (b1) {
         pairK = this.compareLeftPorts(n1, n2, o);
      }

      if (L) {
         pairK += this.compareRightPorts(n1, n2, o);
      }

      return pairK;
   }

   /**
    * For each in-edge of n1 from a dummy, finds the node at the far end of the dummy's other
    * out-edge and adds the sign of its index minus n1's index; a partner that is n2 itself is
    * skipped. Ordinary in-edges add nothing.
    */
   private int compareLeftPorts(Node n1, Node n2, int[] o) {
      boolean flag = Flags.stopFlag;
      int res = 0;
      int no1 = o[n1.index()];
      Edge e = n1.firstInEdge();

      int no2;
      while (e != null) {
         no2 = this.layerOfNode[e.source().index()];
         if (flag) {
            return no2;
         }

         if (no2 < 0) {
            Node n = e.nextOutEdge() == null ? e.prevOutEdge().target() : e.nextOutEdge().target();
            if (n != n2) {
               int nno = o[n.index()] - no1;
               res += nno > 0 ? 1 : (nno < 0 ? -1 : 0);
            }
         }

         e = e.nextInEdge();
         if (flag) {
            break;
         }
      }

      return res;
   }

   /**
    * Same as compareLeftPorts for out-edges to a dummy; the partner is the source of the dummy's
    * other in-edge.
    */
   private int compareRightPorts(Node n1, Node n2, int[] o) {
      boolean flag = Flags.stopFlag;
      int res = 0;
      int no1 = o[n1.index()];
      Edge e = n1.firstOutEdge();

      int no2;
      while (e != null) {
         no2 = this.layerOfNode[e.target().index()];
         if (flag) {
            return no2;
         }

         if (no2 < 0) {
            Node n = e.nextInEdge() == null ? e.prevInEdge().source() : e.nextInEdge().source();
            if (n != n2) {
               int nno = o[n.index()] - no1;
               res += nno > 0 ? 1 : (nno < 0 ? -1 : 0);
            }
         }

         e = e.nextOutEdge();
         if (flag) {
            break;
         }
      }

      return res;
   }

   /**
    * Counts crossings among the out-edges of ni and nj with ni just left of nj, merging both edge
    * lists in port order. pending counts nj edges passed; each ni edge sorting first crosses all
    * of them, and after nj runs out each remaining ni edge does too. Example: ni targets 2 and 5,
    * nj target 3: edge 2 adds 0, 3 goes pending, 5 adds 1, total 1.
    */
   private int countLeftSwapsLegacy(Node ni, Node nj, int[] o) {
      boolean flag = Flags.stopFlag;
      Edge ei = ni.firstOutEdge();
      Edge ej = nj.firstOutEdge();
      int pending = 0;
      int count = 0;
      int result;

      while (true) {
         Edge tmp = null;
         int tail;
         scan: {
            if (ei != null) {
               tmp = ej;
               if (flag) {
                  tail = 1;
                  break scan;
               }

               if (tmp != null) {
                  int ok = 1;
                  decide: {
                     // ni's edge leads to a dummy: it is ordered by the dummy's partner node and
                     // by which side of ni that partner lies on; a partner equal to nj skips the
                     // edge.
                     if (this.layerOfNode[ei.target().index()] < 0) {
                        Edge epi = ei.nextInEdge() == null ? ei.prevInEdge() : ei.nextInEdge();
                        Node ni2 = epi.source();
                        if (ni2 == nj) {
                           ei = ei.nextOutEdge();
                           if (!flag) {
                              continue;
                           }
                        }

                        int iLeft = o[ni2.index()] < o[ni.index()] ? 1 : 0;
                        if (this.layerOfNode[ej.target().index()] < 0) {
                           Edge epj = ej.nextInEdge() == null ? ej.prevInEdge() : ej.nextInEdge();
                           Node nj2 = epj.source();
                           if (nj2 == ni) {
                              ej = ej.nextOutEdge();
                              if (!flag) {
                                 continue;
                              }
                           }

                           // Both partners lie on the same side of their nodes: order by partner
                           // index; equal partners fall back to the partner edges' source-side
                           // port sides and weights.
                           if ((o[nj2.index()] < o[nj.index()] ? 1 : 0) == iLeft) {
                              int ndif = o[ni2.index()] - o[nj2.index()];
                              if (ndif == 0) {
                                 int e1;
                                 byte eip = this.leftPortSide[e1 = epi.index()];
                                 int e2;
                                 byte ejp = this.leftPortSide[e2 = epj.index()];
                                 if (eip == -2 || ejp == -2) {
                                    break decide;
                                 }

                                 if (eip < ejp) {
                                    ok = 0;
                                    if (!flag) {
                                       break decide;
                                    }
                                 }

                                 if (eip != ejp) {
                                    break decide;
                                 }

                                 int eco = this.leftPortWeight[e1];
                                 int ecp = this.leftPortWeight[e2];
                                 if (eco == 0 || ecp == 0 || eco >= ecp) {
                                    break decide;
                                 }

                                 ok = 0;
                                 if (!flag) {
                                    break decide;
                                 }
                              }

                              ok = ndif > 0 ? 1 : 0;
                              if (!flag) {
                                 break decide;
                              }
                           }

                           // Partners on opposite sides: the ni edge sorts first only when its
                           // partner lies left of ni.
                           ok = iLeft;
                           if (!flag) {
                              break decide;
                           }
                        }

                        // Only ni's edge is a dummy edge: it sorts first when its partner lies
                        // left of ni.
                        ok = iLeft;
                        if (!flag) {
                           break decide;
                        }
                     }

                     // Only nj's edge is a dummy edge: the ni edge sorts first when nj's partner
                     // has an index at or above ni's.
                     if (this.layerOfNode[ej.target().index()] < 0) {
                        Node nj2 = ej.nextInEdge() == null ? ej.prevInEdge().source() : ej.nextInEdge().source();
                        if (nj2 == ni) {
                           ej = ej.nextOutEdge();
                           if (!flag) {
                              continue;
                           }
                        }

                        ok = o[nj2.index()] >= o[ni.index()] ? 1 : 0;
                        if (!flag) {
                           break decide;
                        }
                     }

                     // Ordinary edges: order by target index; on the same target by target-side
                     // port side, then by weight when both are non-zero. Example: same target with
                     // sides 1 and -1 gives ok = 0, so the nj edge sorts first.
                     int ni2 = o[ei.target().index()];
                     int nj2 = o[ej.target().index()];
                     if (ni2 == nj2) {
                        int e1;
                        byte eip = this.rightPortSide[e1 = ei.index()];
                        int e2;
                        byte ejp = this.rightPortSide[e2 = ej.index()];
                        if (eip != -2 && ejp != -2) {
                           if (eip > ejp) {
                              ok = 0;
                              if (!flag) {
                                 break decide;
                              }
                           }

                           if (eip == ejp) {
                              int eco = this.rightPortWeight[e1];
                              int ecp = this.rightPortWeight[e2];
                              if (eco != 0 && ecp != 0 && eco > ecp) {
                                 ok = 0;
                                 if (flag) {
                                    ok = ni2 < nj2 ? 1 : 0;
                                 }
                              }
                           }
                        }
                     } else {
                        ok = ni2 < nj2 ? 1 : 0;
                     }
                  }

                  // ni's edge sorts first, so it crosses every nj edge already passed.
                  if (ok != 0) {
                     count += pending;
                     ei = ei.nextOutEdge();
                     if (!flag) {
                        continue;
                     }
                  }

                  // nj's edge sorts first and will cross every later ni edge.
                  ++pending;
                  ej = ej.nextOutEdge();
                  if (!flag) {
                     continue;
                  }
               }
            }

            // No nj edge was passed, so the remaining ni edges cross nothing.
            if (pending <= 0) {
               break;
            }

            tail = 0;
         }

         // the remaining edges of the first node cross all pending edges of the second
         while (true) {
            // Each remaining ni edge crosses all pending nj edges, except a dummy edge whose
            // partner is nj.
            if (tail != 0) {
               if (tmp == null) {
                  break;
               }

               result = this.layerOfNode[ei.target().index()];
               if (flag) {
                  return result;
               }

               if (result < 0) {
                  if ((ei.nextInEdge() == null ? ei.prevInEdge().source() : ei.nextInEdge().source()) != nj) {
                     count += pending;
                     if (flag) {
                        count += pending;
                     }
                  }
               } else {
                  count += pending;
               }

               ei = ei.nextOutEdge();
               if (flag) {
                  break;
               }

               tail = 0;
            } else {
               tmp = ei;
               tail = 1;
            }
         }

         break;
      }

      return count;
   }

   /**
    * Mirror of countLeftSwapsLegacy over in-edges: source positions decide the order, dummy
    * partners are found through the dummy's other out-edge, and source-end port data breaks ties.
    */
   private int countRightSwapsLegacy(Node ni, Node nj, int[] o) {
      boolean flag = Flags.stopFlag;
      Edge ei = ni.firstInEdge();
      Edge ej = nj.firstInEdge();
      int pending = 0;
      int count = 0;
      int result;

      while (true) {
         Edge tmp = null;
         int tail;
         scan: {
            if (ei != null) {
               tmp = ej;
               if (flag) {
                  tail = 1;
                  break scan;
               }

               if (tmp != null) {
                  int ok = 1;
                  decide: {
                     if (this.layerOfNode[ei.source().index()] < 0) {
                        Edge epi = ei.nextOutEdge() == null ? ei.prevOutEdge() : ei.nextOutEdge();
                        Node ni2 = epi.target();
                        if (ni2 == nj) {
                           ei = ei.nextInEdge();
                           if (!flag) {
                              continue;
                           }
                        }

                        int iRight = o[ni2.index()] < o[ni.index()] ? 1 : 0;
                        if (this.layerOfNode[ej.source().index()] < 0) {
                           Edge epj = ej.nextOutEdge() == null ? ej.prevOutEdge() : ej.nextOutEdge();
                           Node nj2 = epj.target();
                           if (nj2 == ni) {
                              ej = ej.nextInEdge();
                              if (!flag) {
                                 continue;
                              }
                           }

                           if ((o[nj2.index()] < o[nj.index()] ? 1 : 0) == iRight) {
                              int ndif = o[ni2.index()] - o[nj2.index()];
                              if (ndif == 0) {
                                 int e1;
                                 byte eip = this.rightPortSide[e1 = epi.index()];
                                 int e2;
                                 byte ejp = this.rightPortSide[e2 = epj.index()];
                                 if (eip == -2 || ejp == -2) {
                                    break decide;
                                 }

                                 if (eip < ejp) {
                                    ok = 0;
                                    if (!flag) {
                                       break decide;
                                    }
                                 }

                                 if (eip != ejp) {
                                    break decide;
                                 }

                                 int eco = this.rightPortWeight[e1];
                                 int ecp = this.rightPortWeight[e2];
                                 if (eco == 0 || ecp == 0 || eco >= ecp) {
                                    break decide;
                                 }

                                 ok = 0;
                                 if (!flag) {
                                    break decide;
                                 }
                              }

                              ok = ndif > 0 ? 1 : 0;
                              if (!flag) {
                                 break decide;
                              }
                           }

                           ok = iRight;
                           if (!flag) {
                              break decide;
                           }
                        }

                        ok = iRight;
                        if (!flag) {
                           break decide;
                        }
                     }

                     if (this.layerOfNode[ej.source().index()] < 0) {
                        Node nj2 = ej.nextOutEdge() == null ? ej.prevOutEdge().target() : ej.nextOutEdge().target();
                        if (nj2 == ni) {
                           ej = ej.nextInEdge();
                           if (!flag) {
                              continue;
                           }
                        }

                        ok = o[nj2.index()] >= o[ni.index()] ? 1 : 0;
                        if (!flag) {
                           break decide;
                        }
                     }

                     int ni2 = o[ei.source().index()];
                     int nj2 = o[ej.source().index()];
                     if (ni2 == nj2) {
                        int e1;
                        byte eip = this.leftPortSide[e1 = ei.index()];
                        int e2;
                        byte ejp = this.leftPortSide[e2 = ej.index()];
                        if (eip != -2 && ejp != -2) {
                           if (eip > ejp) {
                              ok = 0;
                              if (!flag) {
                                 break decide;
                              }
                           }

                           if (eip == ejp) {
                              int eco = this.leftPortWeight[e1];
                              int ecp = this.leftPortWeight[e2];
                              if (eco != 0 && ecp != 0 && eco > ecp) {
                                 ok = 0;
                                 if (flag) {
                                    ok = ni2 < nj2 ? 1 : 0;
                                 }
                              }
                           }
                        }
                     } else {
                        ok = ni2 < nj2 ? 1 : 0;
                     }
                  }

                  if (ok != 0) {
                     count += pending;
                     ei = ei.nextInEdge();
                     if (!flag) {
                        continue;
                     }
                  }

                  ++pending;
                  ej = ej.nextInEdge();
                  if (!flag) {
                     continue;
                  }
               }
            }

            if (pending <= 0) {
               break;
            }

            tail = 0;
         }

         while (true) {
            if (tail != 0) {
               if (tmp == null) {
                  break;
               }

               result = this.layerOfNode[ei.source().index()];
               if (flag) {
                  return result;
               }

               if (result < 0) {
                  if ((ei.nextOutEdge() == null ? ei.prevOutEdge().target() : ei.nextOutEdge().target()) != nj) {
                     count += pending;
                     if (flag) {
                        count += pending;
                     }
                  }
               } else {
                  count += pending;
               }

               ei = ei.nextInEdge();
               if (flag) {
                  break;
               }

               tail = 0;
            } else {
               tmp = ei;
               tail = 1;
            }
         }

         break;
      }

      return count;
   }

   /**
    * Builds the layer lists and dummies, computes port data and a start order, applies grouping,
    * then runs optimization rounds and restarts within timeLimit and the iteration budget, keeping
    * the best positions. The finally block reapplies group order and drops scratch state;
    * afterwards the dummies are removed, each layer's order goes back into layering and
    * sideAssigner lays it out.
    */
   public void apply(LayoutGraph g, NodeLayer layering, ElementResolver layoutContext, GraphOperations o) {
      boolean flag = Flags.stopFlag;
      // sideAssigner is used below without a null check, while crossingStrategy may be null and is
      // tested before each use.
      this.sideAssigner = (HierarchicEdgeRouter) g.getDataProvider(Flags.ROUTER_KEY).get(g);
      this.crossingStrategy = (GroupingStrategy) g.getDataProvider(Flags.GROUPING_KEY).get(g);
      this.layers = new Config[layering.size()];
      int maxDeg = 0;
      List extraNodes = new ArrayList();
      this.abortChecker = Deadline.getOrDefault(g);
      int size = 0;

      // Sums the same-layer edge counts of all nodes; layerOfNode and positions get size / 2 extra
      // slots for the dummy nodes created below.
      NodeCursor nc0 = g.nodes();
      while (true) {
         if (nc0.ok()) {
            size += layoutContext.getInfo(nc0.node()).getCount();
            nc0.next();
            if (flag) {
               break;
            }

            continue;
         }

         this.layerOfNode = new int[g.nodeCount() + size / 2];
         this.positions = new int[g.nodeCount() + size / 2];
         break;
      }

      // Node data is recorded only for nodes that exist now, so dummies added later keep null
      // entries.
      if (this.sideAssigner.isActive()) {
         this.nodeData = new layout.routing.NodeCursor[g.nodeCount() + size / 2];
         NodeCursor nc = g.nodes();

         do {
            if (!nc.ok()) {
               break;
            }

            layout.routing.NodeCursor data = layoutContext.getInfo(nc.node());
            this.nodeData[nc.node().index()] = data;
            nc.next();
         } while (!flag);
      }

      int bsize = 0;
      this.longestLayer = 0;
      int layerIndex = 0;
      Config nodes;

      // Copies each chain of the layering into a fresh list, recording each node's index and
      // layer.
      while (true) {
         if (layerIndex < layering.size()) {
            this.layers[layerIndex] = new Config();
            int i = 0;
            nodes = layering.getChain(layerIndex).getNodes();
            if (flag) {
               break;
            }

            ListCell cell = ((NodeList) nodes).firstCell();
            int count;
            cells: while (true) {
               if (cell != null) {
                  Node current = (Node) cell.getInfo();
                  Node theNode;
                  sameLayer: while (true) {
                     theNode = current;
                     layout.routing.NodeCursor data = layoutContext.getInfo(theNode);
                     count = data.getCount();
                     if (flag) {
                        break cells;
                     }

                     // No same-layer edges at this node: go straight to adding it to its layer.
                     if (count <= 0) {
                        break;
                     }

                     // every same-layer edge leaving this node gets a dummy node
                     ListCell cc2 = data.getCursor();
                     do {
                        if (cc2 == null) {
                           break;
                        }

                        Edge ce = (Edge) cc2.getInfo();
                        LayoutContext edgeData = layoutContext.getEdgeContext(ce);
                        current = ce.source();
                        if (flag) {
                           continue sameLayer;
                        }

                        // A dummy is made only when this node is the edge's source, so an edge
                        // gets a single dummy.
                        if (current == theNode) {
                           // The counting and scoring code finds a dummy's partner as its other
                           // in-edge, or its other out-edge when the edge is locked. Both edges
                           // made here must therefore meet the dummy from the same direction.
                           Node extraNode = g.createNode();
                           extraNodes.add(extraNode);
                           // Locked and unlocked edges call linkNodes and connectNodes with the
                           // roles of dummy and end nodes swapped; maxDeg takes the matching
                           // degree of the edge's target.
                           if (edgeData.isLocked()) {
                              o.linkNodes(extraNode, theNode, ce, false, true);
                              o.connectNodes(extraNode, ce.target(), ce, false, true);
                              maxDeg = Math.max(maxDeg, ce.target().inDegree());
                              if (flag) {
                                 o.connectNodes(theNode, extraNode, ce, true, false);
                                 o.linkNodes(ce.target(), extraNode, ce, true, false);
                                 maxDeg = Math.max(maxDeg, ce.target().outDegree());
                              }
                           } else {
                              o.connectNodes(theNode, extraNode, ce, true, false);
                              o.linkNodes(ce.target(), extraNode, ce, true, false);
                              maxDeg = Math.max(maxDeg, ce.target().outDegree());
                           }

                           // maxDeg is at least 2 whenever a dummy exists, matching the dummy's
                           // two edges.
                           maxDeg = Math.max(2, maxDeg);
                           // Dummies get position -1 and layer -(layerIndex + 1); layer 0 thus
                           // gives -1 rather than 0, keeping every dummy negative.
                           this.positions[extraNode.index()] = -1;
                           this.layerOfNode[extraNode.index()] = -(layerIndex + 1);
                        }

                        cc2 = cc2.succ();
                     } while (!flag);

                     break;
                  }

                  // Measured after the dummies are attached, so their edges count toward this
                  // node's degree.
                  maxDeg = Math.max(maxDeg, Math.max(theNode.inDegree(), theNode.outDegree()));
                  this.layers[layerIndex].addLast(theNode);
                  this.positions[theNode.index()] = i;
                  this.layerOfNode[theNode.index()] = layerIndex;
                  ++i;
                  cell = cell.succ();
                  if (!flag) {
                     continue;
                  }
               }

               count = this.layers[layerIndex].size();
               break;
            }

            int s = count;
            // Tracks the largest layer after layer 0; a later layer must be strictly larger.
            // Example: sizes 9, 3, 5, 5 give longestLayer 2.
            if (s > bsize && layerIndex != 0) {
               bsize = s;
               this.longestLayer = layerIndex;
            }

            ++layerIndex;
            if (!flag) {
               continue;
            }
         }

         this.bufferA = new Config();
         this.bufferB = new Config();
         this.bufferC = new Config();
         this.bufferD = new Config();
         // Sized with N() and E() after the dummies were added, so dummy nodes and edges have
         // slots.
         this.nodeOrder = new Node[g.N()];
         this.nodeValues = new float[g.N()];
         this.cellsByEdge = new ListCell[g.E()];
         nodes = new Config();
         break;
      }

      Config tmp = nodes;
      int k = g.E() - 1;

      while (true) {
         if (k >= 0) {
            // Pushing and popping on a scratch list yields a cell that belongs to no list, ready
            // for the open-edge buffers.
            this.cellsByEdge[k] = tmp.push((Object) null);
            tmp.pop();
            --k;
            if (flag) {
               break;
            }

            continue;
         }

         // Room for the largest degree seen, used by medianPosition.
         this.sortBuffer = new float[maxDeg + 2];
         this.floatComparator = new FloatOrderComparator(this.nodeValues);
         break;
      }

      // Port data first, then placeNodes orders each layer by the combined port side of its nodes.
      SortOrders so = this.runInitialPass(g, layering, layoutContext, this.positions, this.layerOfNode);
      this.placeNodes(g, this.layers, this.positions);
      boolean prepared = true;
      grouping: {
         // With a grouping policy, its layers and ranges are set up and each layer is sorted by
         // its comparator; assignGroups is then skipped.
         if (this.crossingStrategy != null) {
            this.rangeExtent = new int[g.N()];
            this.rangeMin = new int[g.N()];
            this.crossingStrategy.layerNodes(g, layoutContext, false);
            this.crossingStrategy.applyLayers(g, this.rangeMin, this.rangeExtent);
            Comparator c = this.crossingStrategy.createComparator(g, this.layers, this.positions);
            int i = 0;

            do {
               if (i >= this.layers.length) {
                  break grouping;
               }

               this.sortLayer(this.layers[i], this.positions, c);
               ++i;
               if (flag) {
                  prepared = false;
                  break grouping;
               }
            } while (!flag);
         }

         // Without a policy, group indices from node coordinates may split each layer into bands
         // sorted by group.
         if (this.assignGroups(g, this.layers, layoutContext)) {
            this.groupComparator = new SortOrders.EdgeIntComparator(this.groupIds);
            int i = 0;

            do {
               if (i >= this.layers.length) {
                  break;
               }

               this.sortLayer(this.layers[i], this.positions, this.groupComparator);
               ++i;
               if (flag) {
                  prepared = false;
                  break grouping;
               }
            } while (!flag);
         }
      }

      // The graph reference used by the crossing counters and the sameGroup test is set only when
      // preparation ran to the end.
      if (prepared) {
         this.graph = g;
      }

      try {
         if (prepared) {
            // The context comparators order ports for counting and after sweeps; the backward
            // comparators order ports before swap passes.
            this.leftComparator = so.getComparatorWithContext(false, layoutContext);
            this.rightComparator = so.getComparatorWithContext(true, layoutContext);
            this.rightSweepComparator = so.getBackwardComparator(true);
            this.leftSweepComparator = so.getBackwardComparator(false);
            this.defaultLeftComparator = this.leftComparator;
            this.defaultRightComparator = this.rightComparator;
         }

         long startTime = System.currentTimeMillis();
         this.lastStrategy = this.forcedStrategy;
         // The generator is created with the same seed on every call.
         SeededRandom rand = new SeededRandom(666L);
         // A null generator starts the depth-first order at the first layer's first node and keeps
         // the port order sorted by side.
         this.initializeLayout(g, this.layers, this.positions, (SeededRandom) null);
         this.sideAssigner.placeGroups(this.layers, this.positions, true);
         // Best positions found so far and their crossing count; every later round is compared
         // with these.
         int[] bestPositions = new int[this.positions.length];
         int bestCrossings = this.runOptimization(rand);
         this.copyPositions(this.positions, bestPositions);
         int repeat;

         optimized: {
            // Restarts run only while time remains and the best result still has crossings.
            if (System.currentTimeMillis() - startTime < this.timeLimit && bestCrossings > 0) {
               int round = 0;
               int period = 4;
               // 14 rounds for short time limits unless a count was set, otherwise iterationCount.
               int iterations = !this.iterationCountSet && this.timeLimit < 10000L ? 14 : this.iterationCount;
               int ii = 0;

               while (ii < iterations) {
                  repeat = bestCrossings;
                  if (flag) {
                     break optimized;
                  }

                  // Stops early once no crossings remain or the time budget is spent.
                  if (repeat <= 0 || System.currentTimeMillis() - startTime >= this.timeLimit) {
                     break;
                  }

                  // An expired deadline zeroes timeLimit, so the next time check ends the loop
                  // after this round.
                  if (this.abortChecker.isExpired()) {
                     this.timeLimit = 0L;
                  }

                  // phase 0: new initial order, phase 1: random values, else: perturb the longest layer
                  int phase = round / 2;
                  // round cycles through 0 to period - 1, and period grows by one on each phase 0
                  // round. From period 4: rounds 0 and 1 restart (period becomes 6), 2 and 3 use
                  // random keys, 4 and 5 perturb; the next cycle has four perturbation rounds.
                  perturbed: {
                     if (phase == 0) {
                        // Phase 0: a new depth-first order from a random node with random port
                        // order.
                        this.initializeLayout(g, this.layers, this.positions, rand);
                        this.lastStrategy = this.forcedStrategy;
                        ++period;
                        if (!flag) {
                           break perturbed;
                        }
                     }

                     int tm = 0;
                     int index = 0;
                     int state;
                     chosen: {
                        // Phase 1 without grouping: each node gets a uniform random key and state
                        // 2 sorts all layers by it. With groupIds, state 0 handles one layer at a
                        // time; with a policy, state 1 scales keys into each node's range.
                        if (phase == 1) {
                           if (this.groupIds == null && this.crossingStrategy == null) {
                              tm = 0;

                              do {
                                 if (tm >= this.nodeValues.length) {
                                    state = 2;
                                    break chosen;
                                 }

                                 this.nodeValues[tm] = rand.nextFloat();
                                 ++tm;
                                 if (flag) {
                                    state = 3;
                                    break chosen;
                                 }
                              } while (!flag);
                           }

                           if (this.groupIds != null) {
                              index = 0;
                              state = MODE_NONE;
                           } else {
                              state = MODE_ONE;
                           }
                        } else {
                           // State 4, the default case below, perturbs the longest layer.
                           state = 4;
                        }
                     }

                     states: while (true) {
                        int layerCount = 0;
                        int walking;
                        switch (state) {
                           case 0:
                              layerCount = index;
                              walking = 0;
                              break;
                           case 1:
                              tm = 0;
                              while (tm < this.nodeValues.length) {
                                 // Random key inside the node's range, from rangeMin up to
                                 // rangeMin + rangeExtent.
                                 this.nodeValues[tm] = rand.nextFloat() * (float) this.rangeExtent[tm] + (float) this.rangeMin[tm];
                                 ++tm;
                                 if (flag) {
                                    state = 3;
                                    continue states;
                                 }

                                 if (flag) {
                                    state = 2;
                                    continue states;
                                 }
                              }

                              state = 2;
                              continue;
                           case 2:
                              tm = 0;
                              state = 3;
                              continue;
                           case 3:
                              // State 3 sorts each layer by nodeValues, which also renumbers
                              // positions.
                              if (tm < this.layers.length) {
                                 this.sortLayer(this.layers[tm], this.positions, this.floatComparator);
                                 ++tm;
                                 if (!flag) {
                                    if (!flag) {
                                       state = 3;
                                       continue;
                                    }

                                    this.lastStrategy = this.forcedStrategy;
                                 }
                              } else {
                                 this.lastStrategy = this.forcedStrategy;
                              }

                              if (flag) {
                                 state = 4;
                                 continue;
                              }

                              break states;
                           default:
                              // The perturbation starts from the best positions found so far.
                              this.restoreBestPositions(bestPositions);
                              index = 0;
                              walking = 1;
                              break;
                        }

                        layerLoop: while (true) {
                           ListCell cellTraversal = null;
                           single: {
                              Config currentLayer = null;
                              int from = 0;
                              int to = 0;
                              int inLayer;
                              // walking moves from layer to layer; every layer gets keys, but only
                              // longestLayer gets random ones.
                              if (walking != 0) {
                                 from = index;
                                 to = this.layers.length;
                                 inLayer = 0;
                              } else {
                                 if (layerCount >= this.layers.length) {
                                    state = MODE_TWO;
                                    break;
                                 }

                                 currentLayer = this.layers[index];
                                 cellTraversal = currentLayer.firstCell();
                                 if (!flag) {
                                    break single;
                                 }

                                 inLayer = 1;
                              }

                              walk: while (true) {
                                 if (inLayer != 0) {
                                    if (flag) {
                                       break;
                                    }

                                    ListCell currentCell = cellTraversal;
                                    while (currentCell != null) {
                                       int ni = ((Node) currentCell.getInfo()).index();
                                       from = index;
                                       to = this.longestLayer;
                                       if (flag) {
                                          inLayer = 0;
                                          continue walk;
                                       }

                                       value: {
                                          // Layers other than longestLayer keep their order, since
                                          // each key is the current position.
                                          if (from != to) {
                                             this.nodeValues[ni] = (float) this.positions[ni];
                                             if (!flag) {
                                                break value;
                                             }
                                          }

                                          // On longestLayer a node's key is its position plus a
                                          // random offset from -4 up to 5. Example: position 3 and
                                          // a draw of 0.5 give 3.5, floored to 3 when no grouping
                                          // applies.
                                          float rnd = this.positions[ni] - 4 + 9.0F * rand.nextFloat();
                                          if (this.groupIds != null) {
                                             int gg = this.groupIds[ni];
                                             float upd = rnd / currentLayer.size();
                                             if (gg < 0) {
                                                // With groups the offset is divided by the layer
                                                // size and moved into the node's group band;
                                                // ungrouped nodes are scaled by the layer's group
                                                // weight.
                                                this.nodeValues[ni] = upd * (this.groupWeights[index] + 1) * 2.0F;
                                                if (!flag) {
                                                   break value;
                                                }
                                             }

                                             this.nodeValues[ni] = upd + (gg + 1) * 2;
                                             if (!flag) {
                                                break value;
                                             }
                                          }

                                          if (this.crossingStrategy != null) {
                                             // With a policy the floored key is clamped into the
                                             // node's range.
                                             this.nodeValues[ni] = Math.max(this.rangeMin[ni], Math.min(this.rangeMin[ni] + this.rangeExtent[ni], (int) Math.floor(rnd)));
                                             if (flag) {
                                                this.nodeValues[ni] = (int) Math.floor(rnd);
                                             }
                                          } else {
                                             this.nodeValues[ni] = (int) Math.floor(rnd);
                                          }
                                       }

                                       currentCell = currentCell.succ();
                                       if (flag) {
                                          break;
                                       }
                                    }

                                    this.sortLayer(currentLayer, this.positions, this.floatComparator);
                                    ++index;
                                    if (!flag) {
                                       walking = 1;
                                       continue layerLoop;
                                    }
                                 } else if (from < to) {
                                    currentLayer = this.layers[index];
                                    cellTraversal = currentLayer.firstCell();
                                    inLayer = 1;
                                    continue;
                                 }

                                 // All layers done: the next optimization starts its sweeps at
                                 // longestLayer (strategy 2).
                                 this.lastStrategy = 2;
                                 break states;
                              }
                           }

                           // State 0 body, keys for one layer under groupIds: a node in group g
                           // gets a key from 2g + 2 up to 2g + 3, an ungrouped node one from 0 up
                           // to 2(w + 1), w being the layer's weight. Example: group 1 gives a key
                           // between 4 and 5.
                           ListCell currentCell = cellTraversal;
                           while (true) {
                              if (currentCell != null) {
                                 int ni = ((Node) currentCell.getInfo()).index();
                                 int gg = this.groupIds[ni];
                                 layerCount = gg;
                                 if (flag) {
                                    walking = 0;
                                    break;
                                 }

                                 if (layerCount < 0) {
                                    this.nodeValues[ni] = rand.nextFloat() * (this.groupWeights[index] + 1) * 2.0F;
                                    if (flag) {
                                       this.nodeValues[ni] = rand.nextFloat() + (gg + 1) * 2;
                                    }
                                 } else {
                                    this.nodeValues[ni] = rand.nextFloat() + (gg + 1) * 2;
                                 }

                                 currentCell = currentCell.succ();
                                 if (!flag) {
                                    continue;
                                 }
                              }

                              ++index;
                              if (flag) {
                                 state = MODE_ONE;
                                 continue states;
                              }

                              state = MODE_NONE;
                              continue states;
                           }
                        }
                     }
                  }

                  // Every round is followed by group placement and a full optimization; only a
                  // strictly lower count replaces the stored best.
                  this.sideAssigner.placeGroups(this.layers, this.positions, true);
                  int optCross = this.runOptimization(rand);
                  if (optCross < bestCrossings) {
                     this.copyPositions(this.positions, bestPositions);
                     bestCrossings = optCross;
                  }

                  round = (round + 1) % period;
                  ++ii;
                  if (flag) {
                     break;
                  }
               }

               // The layers end in the best order found, not the last one tried.
               this.restoreBestPositions(bestPositions);
            }

            // Final swap passes over all layers when enabled and crossings remain.
            repeat = this.optimizeEnabled ? 1 : 0;
         }

         if (repeat != 0 && bestCrossings > 0) {
            this.optimizeAllLayers(this.positions);
         }
      } finally {
         // Restores group order: the policy comparator re-sorts every layer, otherwise
         // groupComparator does. Then the per-call arrays, buffers and comparators are released.
         cleanup: {
            restore: {
               if (this.crossingStrategy != null) {
                  Comparator c = this.crossingStrategy.createComparator(g, this.layers, this.positions);
                  int nn = 0;

                  while (true) {
                     if (nn >= this.layers.length) {
                        this.crossingStrategy.layerNodesRecursive(g, layoutContext, false);
                        break;
                     }

                     this.sortLayer(this.layers[nn], this.positions, c);
                     ++nn;
                     if (flag) {
                        break;
                     }

                     if (flag) {
                        this.crossingStrategy.layerNodesRecursive(g, layoutContext, false);
                        break;
                     }
                  }

                  if (!flag) {
                     break restore;
                  }
               }

               if (this.groupComparator != null) {
                  int nn = 0;

                  do {
                     if (nn >= this.layers.length) {
                        break;
                     }

                     this.sortLayer(this.layers[nn], this.positions, this.groupComparator);
                     ++nn;
                     if (flag) {
                        break cleanup;
                     }
                  } while (!flag);
               }
            }

            this.graph = null;
            this.positions = null;
            this.layerOfNode = null;
            this.bufferC = null;
            this.bufferD = null;
            this.bufferA = null;
            this.bufferB = null;
            this.nodeValues = null;
            this.cellsByEdge = null;
            this.sortBuffer = null;
            this.nodeOrder = null;
            this.leftPortSide = null;
            this.rightPortSide = null;
            this.floatComparator = null;
            this.leftPortWeight = null;
            this.rightPortWeight = null;
            this.leftComparator = null;
            this.rightComparator = null;
            this.rightSweepComparator = null;
            this.leftSweepComparator = null;
            this.defaultLeftComparator = null;
            this.defaultRightComparator = null;
            this.groupComparator = null;
            this.groupIds = null;
         }
      }

      // Removes the dummy nodes from the graph, then writes each layer back and hands the layering
      // to the router.
      int i = 0;
      removal: while (true) {
         if (i < extraNodes.size()) {
            g.removeNode((Node) extraNodes.get(i));
            ++i;
            if (flag) {
               break;
            }

            continue;
         }

         if (this.layers != null) {
            int j = 0;

            while (j < layering.size()) {
               // Each layer list becomes the node sequence of its chain.
               layering.getChain(j).setSequence(this.layers[j]);
               ++j;
               if (flag) {
                  break removal;
               }

               if (flag) {
                  break;
               }
            }

            this.sideAssigner.layout(layering);
         }

         this.layers = null;
         this.sideAssigner = null;
         break;
      }

      if (Config.stateFlag) {
         Flags.stopFlag = !flag;
      }
   }

   /**
    * Orders each layer by the port sides at its nodes: a node whose sided edges all use side 1
    * gets 1, all -1 gets -1, and a mix or no sided edge gets 0. Layers are sorted in descending
    * order, putting side 1 nodes first and side -1 nodes last. Edges with side 0 or -2 do not
    * count.
    */
   private void placeNodes(LayoutGraph graph, Config[] layering, int[] nodeOrder) {
      boolean flag = Flags.stopFlag;
      int[] portSides = new int[nodeOrder.length];
      NodeCursor nc = graph.nodes();

      nodesLoop: while (true) {
         int more = nc.ok() ? 1 : 0;
         edgesLoop: while (more != 0) {
            Node n = nc.node();
            int ps = 0;
            EdgeCursor ec = n.edges();

            while (ec.ok()) {
               more = ps;
               if (flag) {
                  continue edgesLoop;
               }

               // -3 means both sides were seen, and further edges cannot change the result.
               if (more <= -3) {
                  break;
               }

               Edge e = ec.edge();
               byte s = e.source() == n ? this.leftPortSide[e.index()] : this.rightPortSide[e.index()];
               // -3 marks a node with ports on both sides
               sideChecked: {
                  if (s == -1) {
                     ps = ps == 1 ? -3 : -1;
                     if (!flag) {
                        break sideChecked;
                     }
                  }

                  if (s == 1) {
                     ps = ps == -1 ? -3 : 1;
                  }
               }

               ec.next();
               if (flag) {
                  break;
               }
            }

            // A node with both sides collapses to 0.
            portSides[n.index()] = ps < -1 ? 0 : ps;
            nc.next();
            if (!flag) {
               continue nodesLoop;
            }

            break;
         }

         Comparator c = new Comparator() {
            public int compare(Object a, Object b) {
               Node n1 = (Node) a;
               Node n2 = (Node) b;
               return ArraySorter2.compareInt(portSides[n2.index()], portSides[n1.index()]);
            }
         };

         int i = 0;
         while (i < layering.length) {
            this.sortLayer(layering[i], nodeOrder, c);
            ++i;
            if (flag) {
               break;
            }
         }

         return;
      }
   }

   /**
    * Reads each layered node's group from its layout coordinates; nodes without coordinates keep
    * -1. Grouping is enabled only if some node has coordinates and the highest group is above 0,
    * so a lone group 0 does not count. Layer weights start at the highest group and an active
    * router may adjust them; otherwise both arrays are cleared and false is returned.
    */
   boolean assignGroups(Graph g, Config[] layers, ElementResolver layoutContext) {
      boolean flag = Flags.stopFlag;
      int[] nodeGroups = new int[g.nodeCount()];

      int i = 0;
      while (true) {
         if (i < nodeGroups.length) {
            nodeGroups[i] = -1;
            ++i;
            if (flag) {
               break;
            }

            continue;
         }

         i = 0;
         break;
      }

      int maxGroup = -1;
      int j = 0;

      while (j < layers.length) {
         Config l = layers[j];
         if (flag) {
            return false;
         }

         ListCell lc = l.firstCell();
         while (true) {
            if (lc != null) {
               Node n = (Node) lc.getInfo();
               SortKey let = layoutContext.getInfo(n).getCoordinates();
               if (flag) {
                  break;
               }

               if (let != null) {
                  // i counts nodes that carry coordinates.
                  ++i;
                  int eval = let.getIndex();
                  nodeGroups[n.index()] = eval;
                  maxGroup = Math.max(maxGroup, eval);
               }

               lc = lc.succ();
               if (!flag) {
                  continue;
               }
            }

            ++j;
            break;
         }

         if (flag) {
            break;
         }
      }

      if (i > 0 && maxGroup > 0) {
         this.groupIds = nodeGroups;
         this.groupWeights = new int[layers.length];

         int w = 0;
         while (w < this.groupWeights.length) {
            this.groupWeights[w] = maxGroup;
            ++w;
            if (flag) {
               return true;
            }

            if (flag) {
               break;
            }
         }

         if (this.sideAssigner != null && this.sideAssigner.isActive()) {
            this.sideAssigner.computeSwimlanes(layers, nodeGroups, this.groupWeights);
         }

         return true;
      } else {
         this.groupIds = null;
         this.groupWeights = null;
         return false;
      }
   }

   /**
    * Builds a start order: an undirected depth-first traversal over all components moves each
    * discovered node to the end of its layer. Without a generator it starts at the first layer's
    * first node; with one it starts at a random node after randomizeCoordinates shuffles port
    * order, and nodeIndices is zeroed. The layers are then sorted by group or simply renumbered.
    */
   void initializeLayout(Graph g, Config[] lh, int[] nodeIndices, SeededRandom rnd) {
      boolean flag = Flags.stopFlag;
      Node n1 = null;
      ListCell[] nodeCells = new ListCell[g.nodeCount()];
      int[] nodeLayers = new int[g.nodeCount()];

      int i = 0;
      while (true) {
         if (i < lh.length) {
            Config nodes = lh[i];
            if (flag) {
               break;
            }

            if (n1 == null) {
               n1 = (Node) nodes.first();
            }

            ListCell nc = nodes.firstCell();
            while (true) {
               if (nc != null) {
                  Node n = (Node) nc.getInfo();
                  nodeCells[n.index()] = nc;
                  // Stored as layer + 1 so that 0 marks nodes outside every layer, such as
                  // dummies, which the traversal leaves where they are.
                  nodeLayers[n.index()] = i + 1;
                  nc = nc.succ();
                  if (flag) {
                     break;
                  }

                  continue;
               }

               ++i;
               break;
            }

            if (!flag) {
               continue;
            }
         }

         if (rnd != null) {
            // start the traversal at a random node
            int remaining = rnd.nextInt(g.nodeCount());
            NodeCursor nc = g.nodes();

            while (true) {
               found: {
                  if (nc.ok()) {
                     Node n = nc.node();
                     if (flag) {
                        break;
                     }

                     if (remaining == 0) {
                        n1 = n;
                        if (!flag) {
                           break found;
                        }
                     }

                     nc.next();
                     --remaining;
                     if (!flag) {
                        continue;
                     }
                  }
               }

               this.randomizeCoordinates(g, rnd);
               break;
            }

            Arrays.fill(nodeIndices, 0);
         }

         // In-edges are sorted by their target-end side and out-edges by their source-end side
         // before the traversal.
         g.sortEdges(new SortOrders.PortSideComparator(this.rightPortSide), new SortOrders.PortSideComparator(this.leftPortSide));
         break;
      }

      DepthFirstSearch dfs = new DepthFirstSearch() {
         protected void onNodeDiscovered(Node n, int eid) {
            ListCell nc = nodeCells[n.index()];
            int aa = nodeLayers[n.index()] - 1;
            // Moving each discovered node to the end rebuilds the layer in discovery order.
            if (aa >= 0) {
               Config nodes = lh[aa];
               nodes.removeCell(nc);
               nodes.addLastCell(nc);
            }

         }
      };
      dfs.setDirected(false);
      dfs.setTraverseAll(true);
      dfs.traverseFrom(g, n1);
      // sortLayer renumbers indices itself, so assignIndices is reached only when no grouping
      // applies.
      if (this.crossingStrategy != null) {
         Comparator x = this.crossingStrategy.createComparator(g, lh, nodeIndices);
         int j = 0;

         do {
            if (j >= lh.length) {
               return;
            }

            this.sortLayer(lh[j], nodeIndices, x);
            ++j;
         } while (!flag);
      }

      if (this.groupComparator != null) {
         int j = 0;

         do {
            if (j >= lh.length) {
               return;
            }

            this.sortLayer(lh[j], nodeIndices, this.groupComparator);
            ++j;
         } while (!flag);
      }

      int j = 0;
      while (j < lh.length) {
         this.assignIndices(lh[j], nodeIndices);
         ++j;
         if (flag) {
            break;
         }
      }

   }

   /**
    * Applies sweep strategies repeatedly, keeping the best crossing count. After each try
    * strategies 0 and 1 alternate, and any higher code is followed by a random 0 or 1. It stops
    * after two results worse than the best, six equal to it, or a count of 0. An expired deadline
    * returns Integer.MAX_VALUE without sweeping.
    */
   private int runOptimization(SeededRandom rnd) {
      boolean flag = Flags.stopFlag;
      boolean changed = false;
      int bestExactCross = Integer.MAX_VALUE;
      int v = Integer.MAX_VALUE;
      int[] lastNodeIndices = new int[this.positions.length];
      int mode = this.lastStrategy == 4 ? rnd.nextInt(4) : (this.lastStrategy >= 0 ? this.lastStrategy : rnd.nextInt(2));
      if (this.abortChecker.isExpired()) {
         return bestExactCross;
      }

      int nonImprove = 0;
      int worse = 0;
      int left;
      int right;

      while (true) {
         if (worse < 2) {
            left = nonImprove;
            right = 6;
            if (flag) {
               break;
            }

            if (left < right && bestExactCross > 0) {
               v = this.applyStrategy(mode, rnd);
               compared: {
                  if (v < bestExactCross) {
                     bestExactCross = v;
                     changed = true;
                     // Positions of the best try so far.
                     this.copyPositions(this.positions, lastNodeIndices);
                     if (!flag) {
                        break compared;
                     }
                  }

                  if (v > bestExactCross) {
                     ++worse;
                     if (flag) {
                        ++nonImprove;
                     }
                  } else {
                     ++nonImprove;
                  }
               }

               mode = mode > 1 ? rnd.nextInt(2) : (mode + 1) % 2;
               if (!flag) {
                  continue;
               }
            }
         }

         if (!changed) {
            return bestExactCross;
         }

         left = v;
         right = bestExactCross;
         break;
      }

      // positions still hold the last try; the best is restored only when the last try is worse.
      if (left > right) {
         this.restoreBestPositions(lastNodeIndices);
      }

      return bestExactCross;
   }

   /**
    * Sorts the in- and out-edges of every node in one layer; a null comparator leaves that side
    * unchanged.
    */
   private void sortLayerPorts(Config layer, Comparator inEdgeComparator, Comparator outEdgeComparator) {
      boolean flag = Flags.stopFlag;
      if (inEdgeComparator != null || outEdgeComparator != null) {
         ListCell lc = layer.firstCell();

         do {
            if (lc == null) {
               return;
            }

            Node n = (Node) lc.getInfo();
            if (inEdgeComparator != null) {
               n.sortInEdges(inEdgeComparator);
            }

            if (outEdgeComparator != null) {
               n.sortOutEdges(outEdgeComparator);
            }

            lc = lc.succ();
         } while (!flag);

      }
   }

   /**
    * Sorts the ports of every node in the graph in one call.
    */
   private void sortGraphPorts(Graph g, Comparator inEdgeComparator, Comparator outEdgeComparator) {
      if (inEdgeComparator != null || outEdgeComparator != null) {
         g.sortEdges(inEdgeComparator, outEdgeComparator);
      }
   }

   /**
    * Chooses a start layer, sweeps upward from it to layer 0 and then downward to the last; the
    * start layer keeps its order. Strategy 0 picks from the first half, 1 from the second, 20 any
    * layer, 2 longestLayer, other codes layer 0. Example with 10 layers: 0 gives 0 to 4, 1 gives 5
    * to 9. Returns the total crossing count.
    */
   private int applyStrategy(int strategy, Random rnd) {
      boolean flag = Flags.stopFlag;
      int layerIndex = 0;
      chosen: {
         if (strategy == 0) {
            layerIndex = rnd.nextInt(this.layers.length) / 2;
            if (!flag) {
               break chosen;
            }
         }

         if (strategy == 1) {
            layerIndex = (this.layers.length + rnd.nextInt(this.layers.length)) / 2;
            if (!flag) {
               break chosen;
            }
         }

         if (strategy == 20) {
            layerIndex = rnd.nextInt(this.layers.length);
            if (!flag) {
               break chosen;
            }
         }

         if (strategy == 2) {
            layerIndex = this.longestLayer;
         }
      }

      // The router learns the start layer before any sweep.
      this.sideAssigner.configure(layerIndex);

      int k = layerIndex - 1;
      while (true) {
         if (k >= 0) {
            this.sweepUp(this.layers, k, this.positions);
            --k;
            if (flag) {
               break;
            }

            continue;
         }

         k = layerIndex + 1;
         break;
      }

      while (true) {
         if (k < this.layers.length) {
            this.sweepDown(this.layers, k, this.positions);
            ++k;
            if (flag) {
               break;
            }

            continue;
         }

         // Closing swap passes over all layers, unless an active router rules them out and
         // forceOptimize is off.
         if (this.optimizeEnabled && (!this.sideAssigner.isActive() || this.forceOptimize)) {
            this.optimizeAllLayers(this.positions);
         }

         break;
      }

      return this.computeTotalCrossings();
   }

   /**
    * Reorders layer k against the fixed layer k - 1: each key is the barycenter or median of
    * in-neighbour positions plus index / (n * 200), so ties keep the present order. Example: n =
    * 5, index 3 adds 0.003. Grouped nodes shift into bands of (group + 1) * (n + 1) * 2; ungrouped
    * ones scale by 2 * (weight + 1).
    */
   void sweepDown(Config[] theH, int k, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      Config ref = theH[k - 1];
      Config cur = theH[k];
      int n = ref.size();
      int nn = cur.size();
      float max = 1.0F;
      ListCell nc = cur.firstCell();

      while (true) {
         placed: {
            int selector;
            computed: {
               if (nc != null) {
                  Node node = (Node) nc.getInfo();
                  int ni = node.index();
                  selector = this.mode;
                  if (flag) {
                     break computed;
                  }

                  switch (selector) {
                     case 0:
                        this.nodeValues[ni] = this.barycenterPosition(node, nn, false, n, nodeIndices);
                        if (flag) {
                           this.nodeValues[ni] = this.medianPosition(node, nn, false, n, nodeIndices);
                        }
                        break;
                     case 1:
                        this.nodeValues[ni] = this.medianPosition(node, nn, false, n, nodeIndices);
                        break;
                     default:
                        break;
                  }

                  this.nodeValues[ni] += (float) nodeIndices[ni] / (n * 200);
                  if (this.groupIds != null) {
                     int grp = this.groupIds[ni];
                     if (grp < 0) {
                        this.nodeValues[ni] = 2.0F * this.nodeValues[ni] * (this.groupWeights[k] + 1);
                        if (flag) {
                           this.nodeValues[ni] += (float) ((grp + 1) * ((n + 1) * 2));
                        }
                     } else {
                        this.nodeValues[ni] += (float) ((grp + 1) * ((n + 1) * 2));
                     }
                  }

                  if (max < this.nodeValues[ni]) {
                     max = this.nodeValues[ni];
                  }

                  nc = nc.succ();
                  if (!flag) {
                     continue;
                  }
               }

               if (this.crossingStrategy != null) {
                  ListCell cell = cur.firstCell();

                  do {
                     if (cell == null) {
                        break;
                     }

                     int ni = ((Node) cell.getInfo()).index();
                     // max starts at 1, so keys at or below 1 are not stretched; the largest key
                     // lands at rangeMin + rangeExtent.
                     this.nodeValues[ni] = this.nodeValues[ni] / max * this.rangeExtent[ni] + this.rangeMin[ni];
                     cell = cell.succ();
                     if (flag) {
                        break placed;
                     }
                  } while (!flag);
               }

               selector = this.sideAssigner.isActive() ? 1 : 0;
            }

            if (selector != 0) {
               this.sideAssigner.placeLayer(cur, k, this.nodeValues, nodeIndices, true);
               if (!flag) {
                  break;
               }
            }
         }

         // Sorting by the keys rewrites the layer order and the indices.
         this.sortLayer(cur, nodeIndices, this.floatComparator);
         break;
      }

      // Then one swap pass counted over in-edges, and the reference layer's out-edges are
      // re-sorted with rightComparator.
      if (this.optimizeEnabled && (!this.sideAssigner.isActive() || this.forceOptimize)) {
         this.sortLayerPorts(cur, this.leftSweepComparator, (Comparator) null);
         this.sweepLayer(cur, true, false, nodeIndices);
         this.sortLayerPorts(ref, (Comparator) null, this.rightComparator);
      }
   }

   /**
    * Mirror of sweepDown: layer k is reordered against layer k + 1 from out-neighbour positions,
    * and the swap pass afterwards counts over out-edges.
    */
   void sweepUp(Config[] theH, int k, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      Config ref = theH[k + 1];
      Config cur = theH[k];
      int nr = ref.size();
      int nc = cur.size();
      float max = 1.0F;
      ListCell nl = cur.firstCell();

      while (true) {
         placed: {
            int selector;
            computed: {
               if (nl != null) {
                  Node node = (Node) nl.getInfo();
                  int ni = node.index();
                  selector = this.mode;
                  if (flag) {
                     break computed;
                  }

                  switch (selector) {
                     case 0:
                        this.nodeValues[ni] = this.barycenterPosition(node, nc, true, nr, nodeIndices);
                        if (flag) {
                           this.nodeValues[ni] = this.medianPosition(node, nc, true, nr, nodeIndices);
                        }
                        break;
                     case 1:
                        this.nodeValues[ni] = this.medianPosition(node, nc, true, nr, nodeIndices);
                        break;
                     default:
                        break;
                  }

                  this.nodeValues[ni] += (float) nodeIndices[ni] / (nr * 200);
                  if (this.groupIds != null) {
                     int grp = this.groupIds[ni];
                     if (grp < 0) {
                        this.nodeValues[ni] = 2.0F * this.nodeValues[ni] * (this.groupWeights[k] + 1);
                        if (flag) {
                           this.nodeValues[ni] += (float) ((grp + 1) * ((nr + 1) * 2));
                        }
                     } else {
                        this.nodeValues[ni] += (float) ((grp + 1) * ((nr + 1) * 2));
                     }
                  }

                  if (max < this.nodeValues[ni]) {
                     max = this.nodeValues[ni];
                  }

                  nl = nl.succ();
                  if (!flag) {
                     continue;
                  }
               }

               if (this.crossingStrategy != null) {
                  ListCell cell = cur.firstCell();

                  do {
                     if (cell == null) {
                        break;
                     }

                     int ni = ((Node) cell.getInfo()).index();
                     this.nodeValues[ni] = this.nodeValues[ni] / max * this.rangeExtent[ni] + this.rangeMin[ni];
                     cell = cell.succ();
                     if (flag) {
                        break placed;
                     }
                  } while (!flag);
               }

               selector = this.sideAssigner.isActive() ? 1 : 0;
            }

            if (selector != 0) {
               this.sideAssigner.placeLayer(cur, k, this.nodeValues, nodeIndices, false);
               if (!flag) {
                  break;
               }
            }
         }

         this.sortLayer(cur, nodeIndices, this.floatComparator);
         break;
      }

      if (this.optimizeEnabled && (!this.sideAssigner.isActive() || this.forceOptimize)) {
         this.sortLayerPorts(cur, (Comparator) null, this.rightSweepComparator);
         this.sweepLayer(cur, false, true, nodeIndices);
         this.sortLayerPorts(ref, this.leftComparator, (Comparator) null);
      }
   }

   /**
    * Median of neighbour positions (out-neighbours when up, else in-neighbours), each moved 0.3
    * toward its port side plus 0.01 per weight unit. An in-edge from a dummy uses the partner's
    * position. A node without neighbours maps its own index onto the reference layer as (cr - 1) *
    * index / (cl - 1).
    */
   private float medianPosition(Node ns, int cl, boolean up, int cr, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      int i = 0;
      collect: {
         int count;
         counted: {
            gathered: {
               if (up) {
                  Edge ec = ns.firstOutEdge();

                  do {
                     if (ec == null) {
                        break gathered;
                     }

                     float pos = nodeIndices[ec.target().index()];
                     if (flag) {
                        break collect;
                     }

                     if (this.rightPortSide != null) {
                        int sidec;
                        switch (this.rightPortSide[sidec = ec.index()]) {
                           case -1:
                              pos -= 0.3F;
                              break;
                           case 1:
                              pos += 0.3F;
                              if (flag) {
                                 pos -= 0.3F;
                              }
                              break;
                           default:
                              break;
                        }

                        pos += this.rightPortWeight[sidec] * 0.01F;
                     }

                     this.sortBuffer[i] = pos;
                     ec = ec.nextOutEdge();
                     ++i;
                  } while (!flag);
               }

               Edge ec = ns.firstInEdge();
               while (ec != null) {
                  int nti = ec.source().index();
                  count = this.layerOfNode[nti];
                  if (flag) {
                     break counted;
                  }

                  sampled: {
                     if (count < 0) {
                        float pos = nodeIndices[(ec.nextOutEdge() == null ? ec.prevOutEdge().target() : ec.nextOutEdge().target()).index()];
                        if (this.leftPortSide != null) {
                           int sidex;
                           switch (this.leftPortSide[sidex = ec.index()]) {
                              case -1:
                                 pos -= 0.3F;
                                 break;
                              case 1:
                                 pos += 0.3F;
                                 if (flag) {
                                    pos -= 0.3F;
                                 }
                                 break;
                              default:
                                 break;
                           }

                           pos += this.leftPortWeight[sidex] * 0.01F;
                        }

                        this.sortBuffer[i] = pos;
                        if (!flag) {
                           break sampled;
                        }
                     }

                     float pos = nodeIndices[nti];
                     if (this.leftPortSide != null) {
                        int sidex;
                        switch (this.leftPortSide[sidex = ec.index()]) {
                           case -1:
                              pos -= 0.3F;
                              break;
                           case 1:
                              pos += 0.3F;
                              if (flag) {
                                 pos -= 0.3F;
                              }
                              break;
                           default:
                              break;
                        }

                        pos += this.leftPortWeight[sidex] * 0.01F;
                     }

                     this.sortBuffer[i] = pos;
                  }

                  ec = ec.nextInEdge();
                  ++i;
                  if (flag) {
                     break;
                  }
               }
            }

            count = i;
         }

         if (count == 0) {
            return (float) ((cr - 1) * nodeIndices[ns.index()]) / (cl - 1);
         }
      }

      // Odd count: the middle value; two values: their mean.
      Arrays.sort(this.sortBuffer, 0, i);
      int m = i >> 1;
      if (i % 2 == 1) {
         return this.sortBuffer[m];
      }

      if (i == 2) {
         return (this.sortBuffer[0] + this.sortBuffer[1]) * 0.5F;
      }

      // weighted median for an even number of values
      float l = this.sortBuffer[m - 1] - this.sortBuffer[0];
      // Leans toward the tighter half, l and r being the spreads of the lower and upper half.
      // Example [0, 1, 4, 6]: l = 1, r = 2, result (1 * 2 + 4 * 1) / 3 = 2.
      float r = this.sortBuffer[i - 1] - this.sortBuffer[m];
      // Both halves flat: the plain mean of the two middle values, which also avoids 0 / 0.
      if (l == 0.0F && r == 0.0F) {
         return (this.sortBuffer[m - 1] + this.sortBuffer[m]) * 0.5F;
      }

      return (this.sortBuffer[m - 1] * r + this.sortBuffer[m] * l) / (l + r);
   }

   /**
    * Mean of neighbour positions with the same port shifts as medianPosition. An edge to a
    * same-layer dummy uses the partner in the node's own layer, scaling its index by (cr - 1) /
    * (cl - 1) and shifting the opposite way. Example: cl = 3, cr = 5, partner index 1 adds 2.
    * Degree 0 returns the node's own scaled index.
    */
   private float barycenterPosition(Node ns, int cl, boolean up, int cr, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      float barycenter = 0.0F;
      int deg = up ? ns.outDegree() : ns.inDegree();
      if (deg == 0) {
         barycenter = (float) ((cr - 1) * nodeIndices[ns.index()]) / (cl - 1);
         if (!flag) {
            return barycenter;
         }
      }

      if (up) {
         Edge ec = ns.firstOutEdge();

         do {
            if (ec == null) {
               barycenter /= (float) deg;
               return barycenter;
            }

            int ns2i = ec.target().index();
            if (flag) {
               return barycenter;
            }

            added: {
               if (this.layerOfNode[ns2i] < 0) {
                  Edge ec2 = ec.nextInEdge() == null ? ec.prevInEdge() : ec.nextInEdge();
                  barycenter += (float) ((cr - 1) * nodeIndices[ec2.source().index()]) / (cl - 1);
                  if (this.leftPortSide == null) {
                     break added;
                  }

                  int sidec;
                  switch (this.leftPortSide[sidec = ec2.index()]) {
                     case -1:
                        barycenter += 0.3F;
                        break;
                     case 1:
                        barycenter -= 0.3F;
                        if (flag) {
                           barycenter += 0.3F;
                        }
                        break;
                     default:
                        break;
                  }

                  barycenter -= this.leftPortWeight[sidec] * 0.01F;
                  if (!flag) {
                     break added;
                  }
               }

               barycenter += (float) nodeIndices[ns2i];
               if (this.rightPortSide != null) {
                  int sidec;
                  switch (this.rightPortSide[sidec = ec.index()]) {
                     case -1:
                        barycenter -= 0.3F;
                        break;
                     case 1:
                        barycenter += 0.3F;
                        if (flag) {
                           barycenter -= 0.3F;
                        }
                        break;
                     default:
                        break;
                  }

                  barycenter += this.rightPortWeight[sidec] * 0.01F;
               }
            }

            ec = ec.nextOutEdge();
         } while (!flag);
      }

      Edge ec = ns.firstInEdge();

      while (ec != null) {
         int nti = ec.source().index();
         if (flag) {
            return barycenter;
         }

         added: {
            if (this.layerOfNode[nti] < 0) {
               Edge ec2 = ec.nextOutEdge() == null ? ec.prevOutEdge() : ec.nextOutEdge();
               barycenter += (float) ((cr - 1) * nodeIndices[ec2.target().index()]) / (cl - 1);
               if (this.rightPortSide == null) {
                  break added;
               }

               int sidec;
               switch (this.rightPortSide[sidec = ec2.index()]) {
                  case -1:
                     barycenter += 0.3F;
                     break;
                  case 1:
                     barycenter -= 0.3F;
                     if (flag) {
                        barycenter += 0.3F;
                     }
                     break;
                  default:
                     break;
               }

               barycenter -= this.rightPortWeight[sidec] * 0.01F;
               if (!flag) {
                  break added;
               }
            }

            barycenter += (float) nodeIndices[nti];
            if (this.leftPortSide != null) {
               int sidec;
               switch (this.leftPortSide[sidec = ec.index()]) {
                  case -1:
                     barycenter -= 0.3F;
                     break;
                  case 1:
                     barycenter += 0.3F;
                     if (flag) {
                        barycenter -= 0.3F;
                     }
                     break;
                  default:
                     break;
               }

               barycenter += this.leftPortWeight[sidec] * 0.01F;
            }
         }

         ec = ec.nextInEdge();
         if (flag) {
            break;
         }
      }

      barycenter /= (float) deg;
      return barycenter;
   }

   /**
    * Numbers the nodes of one layer 0, 1, 2 in list order.
    */
   private final void assignIndices(Config h, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;
      int k = 0;

      for (ListCell nc = h.firstCell(); nc != null; nc = nc.succ()) {
         Node nt = (Node) nc.getInfo();
         nodeIndices[nt.index()] = k++;
         if (flag) {
            break;
         }
      }

   }

   private final void copyPositions(int[] o1, int[] o2) {
      System.arraycopy(o1, 0, o2, 0, o1.length);
   }

   /**
    * Copies stored positions back and rebuilds every layer list to match them.
    */
   private final void restoreBestPositions(int[] lastNodeIndexArray) {
      boolean flag = Flags.stopFlag;
      this.copyPositions(lastNodeIndexArray, this.positions);

      for (int k = 0; k < this.layers.length; ++k) {
         this.reorderLayer(this.layers[k], this.positions);
         if (flag) {
            break;
         }
      }

   }

   /**
    * Puts each node into nodeOrder at its stored index, then writes the slots back into the cells
    * in order. The indices of one layer must be exactly 0 to size - 1; a gap or duplicate would
    * leave a stale or lost node.
    */
   private final void reorderLayer(Config h, int[] nodeIndices) {
      boolean flag = Flags.stopFlag;

      for (ListCell nc = h.firstCell(); nc != null; nc = nc.succ()) {
         Node nt = (Node) nc.getInfo();
         this.nodeOrder[nodeIndices[nt.index()]] = nt;
         if (flag) {
            break;
         }
      }

      int i = 0;

      for (ListCell nc = h.firstCell(); nc != null; nc = nc.succ()) {
         nc.setInfo(this.nodeOrder[i]);
         ++i;
         if (flag) {
            break;
         }
      }

   }

   /**
    * Copies the layer into nodeOrder, sorts it with c, writes it back and renumbers the indices 0
    * to size - 1, so every comparator sort also refreshes positions.
    */
   private final void sortLayer(Config h, int[] nodeIndices, Comparator c) {
      boolean flag = Flags.stopFlag;
      int i = 0;
      ListCell nc = h.firstCell();

      while (true) {
         if (nc != null) {
            this.nodeOrder[i] = (Node) nc.getInfo();
            nc = nc.succ();
            ++i;
            if (flag) {
               break;
            }

            continue;
         }

         ArraySorter2.sort(this.nodeOrder, 0, h.size(), c);
         i = 0;
         break;
      }

      for (ListCell cell = h.firstCell(); cell != null; cell = cell.succ()) {
         Node nt = this.nodeOrder[i];
         cell.setInfo(nt);
         nodeIndices[nt.index()] = i;
         ++i;
         if (flag) {
            break;
         }
      }

   }

   /**
    * Orders edges by primaryKey, then by weight (positive before non-positive, ascending among
    * positives), then by source rank, secondaryKey and tertiaryKey with the same positive-first
    * rule. Example: weights 2 and 0 give -1, 3 and 5 give -1. The constructor stores egt as
    * primary, ept as weight, egs as secondary and eps as tertiary.
    */
   static class BackPortComparator implements Comparator {
      final byte[] secondaryKey;
      final byte[] primaryKey;
      final int[] tertiaryKey;
      final int[] edgeWeight;
      final int[] nodeRank;

      BackPortComparator(int[] borderOrders, byte[] egs, int[] eps, byte[] egt, int[] ept) {
         this.nodeRank = borderOrders;
         this.secondaryKey = egs;
         this.primaryKey = egt;
         this.tertiaryKey = eps;
         this.edgeWeight = ept;
      }

      public int compare(Object oi, Object oj) {
         Edge i = (Edge) oi;
         Edge j = (Edge) oj;
         int iid = i.index();
         int jid = j.index();
         int gtc = ArraySorter2.compareInt(this.primaryKey[iid], this.primaryKey[jid]);
         if (gtc != 0) {
            return gtc;
         } else {
            int ecod = this.edgeWeight[iid];
            int ecpd = this.edgeWeight[jid];
            if (ecod > 0) {
               return ecpd > 0 ? ArraySorter2.compareInt(ecod, ecpd) : -1;
            } else if (ecpd > 0) {
               return 1;
            } else {
               int qp = ArraySorter2.compareInt(this.nodeRank[i.source().index()], this.nodeRank[j.source().index()]);
               if (qp != 0) {
                  return qp;
               } else {
                  int gsc = ArraySorter2.compareInt(this.secondaryKey[iid], this.secondaryKey[jid]);
                  if (gsc != 0) {
                     return gsc;
                  } else {
                     int epo = this.tertiaryKey[iid];
                     int epp = this.tertiaryKey[jid];
                     if (epo > 0) {
                        return epp > 0 ? ArraySorter2.compareInt(epo, epp) : -1;
                     } else if (epp > 0) {
                        return 1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same cascade as BackPortComparator, but it ranks by the target node and takes egs and eps as
    * primary key and weight, egt and ept as secondary and tertiary keys.
    */
   static final class ForwardPortComparator implements Comparator {
      final int[] nodeRank;
      final byte[] primaryKey;
      final int[] edgeWeight;
      final byte[] secondaryKey;
      final int[] tertiaryKey;

      ForwardPortComparator(int[] borderOrders, byte[] egs, int[] eps, byte[] egt, int[] ept) {
         this.nodeRank = borderOrders;
         this.primaryKey = egs;
         this.edgeWeight = eps;
         this.secondaryKey = egt;
         this.tertiaryKey = ept;
      }

      public int compare(Object oi, Object oj) {
         Edge i = (Edge) oi;
         Edge j = (Edge) oj;
         int iid = i.index();
         int jid = j.index();
         int gtc = ArraySorter2.compareInt(this.primaryKey[iid], this.primaryKey[jid]);
         if (gtc != 0) {
            return gtc;
         } else {
            int ecod = this.edgeWeight[iid];
            int ecpd = this.edgeWeight[jid];
            if (ecod > 0) {
               return ecpd > 0 ? ArraySorter2.compareInt(ecod, ecpd) : -1;
            } else if (ecpd > 0) {
               return 1;
            } else {
               int qp = ArraySorter2.compareInt(this.nodeRank[i.target().index()], this.nodeRank[j.target().index()]);
               if (qp != 0) {
                  return qp;
               } else {
                  int gsc = ArraySorter2.compareInt(this.secondaryKey[iid], this.secondaryKey[jid]);
                  if (gsc != 0) {
                     return gsc;
                  } else {
                     int epo = this.tertiaryKey[iid];
                     int epp = this.tertiaryKey[jid];
                     if (epo > 0) {
                        return epp > 0 ? ArraySorter2.compareInt(epo, epp) : -1;
                     } else if (epp > 0) {
                        return 1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Compares nodes by their entry in the array given at construction; it keeps that array itself,
    * so writes to nodeValues after creation change later comparisons.
    */
   static final class FloatOrderComparator implements Comparator {
      final float[] values;

      FloatOrderComparator(float[] values) {
         this.values = values;
      }

      public int compare(Object a, Object b) {
         return ArraySorter2.compareFloat(this.values[((Node) a).index()], this.values[((Node) b).index()]);
      }
   }
}
