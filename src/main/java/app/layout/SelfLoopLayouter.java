/*
 * Routes the self-loops of a layout graph as paths around one corner of their node, optionally
 * wrapping a child layouter that never sees them. doLayout records node centers when loops may be
 * kept, hides every self-loop with collectEdges, lets the child lay out the rest, puts the loops
 * back with restoreEdges and then calls routeEdges. routeEdges first shifts kept loops by their
 * node's displacement, then picks a corner per node with chooseSide and gives each routed loop a
 * nested rectangular or rounded path. shouldRoute decides per edge from compactMode,
 * originalPositions and the keepSelfLoopLayoutKey data map, so originalPositions is set before
 * routing and cleared afterwards.
 */
package app.layout;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;

public class SelfLoopLayouter extends AbstractLayoutStage {
   /**
    * Self-loops taken out of the graph by collectEdges and held until restoreEdges puts them back;
    * empty between those calls.
    */
   private EdgeList pendingEdges;
   /**
    * Data map key holding a boolean per edge; true keeps that self-loop's current points instead
    * of rerouting it, and the map's presence also makes doLayout record node centers.
    */
   public static final Object keepSelfLoopLayoutKey;
   public static final byte MODE_DEFAULT = 0;
   public static final byte MODE_ALTERNATE = 1;
   private static final double DEFAULT_SPACING = 5.0;
   private static final double DEFAULT_LABEL_OFFSET = 15.0;
   /**
    * MODE_DEFAULT draws sharp rectangular loops; MODE_ALTERNATE rounds their three outer corners,
    * spaces attachment points per axis and steps each loop outward by loopSpacing.
    */
   private byte loopMode = MODE_DEFAULT;
   /**
    * When false, every node's loops go to its minimum x, minimum y corner whatever chooseSide
    * returns.
    */
   private boolean keepSymmetry = true;
   /**
    * Upper bound on the gap between neighbouring loops at a node, and in alternate mode the
    * outward step from one loop to the next.
    */
   private double loopSpacing = 5.0;
   /**
    * Points per rounded corner in alternate mode; fewer than two gives a sharp corner made of the
    * attachment point alone.
    */
   private int loopSegments = 2;
   /**
    * Node centers recorded before the child layout, keyed by node; null outside doLayout, which
    * also tells shouldRoute whether to consult the data map.
    */
   private Map originalPositions;
   /**
    * The side values name the corner a node's loops wrap in routeEdges: SIDE_TOP the minimum x,
    * minimum y corner, SIDE_LEFT maximum x, minimum y, SIDE_RIGHT minimum x, maximum y, and
    * SIDE_BOTTOM maximum x, maximum y.
    */
   private int SIDE_LEFT = 0;
   private int SIDE_TOP = 1;
   private int SIDE_RIGHT = 2;
   private int SIDE_BOTTOM = 3;
   /**
    * When true no loop is rerouted: shouldRoute returns false for every edge, and doLayout records
    * centers so routeEdges only shifts existing loop points.
    */
   private boolean compactMode;

   public SelfLoopLayouter() {
      this.pendingEdges = new EdgeList();
   }

   /**
    * Wraps the given layouter as the child that doLayout and canLayout delegate to with self-loops
    * hidden.
    */
   public SelfLoopLayouter(LayouterKeys layouter) {
      this();
      this.addChild(layouter);
   }

   public int getLoopSegments() {
      return this.loopSegments;
   }

   public void setLoopSegments(int ls) {
      this.loopSegments = ls;
   }

   public void setLoopSpacing(double s) {
      this.loopSpacing = s;
   }

   public double getLoopSpacing() {
      return this.loopSpacing;
   }

   public boolean getKeepSymmetry() {
      return this.keepSymmetry;
   }

   public void setKeepSymmetry(boolean keepSymmetry) {
      this.keepSymmetry = keepSymmetry;
   }

   public byte getLoopMode() {
      return this.loopMode;
   }

   public void setLoopMode(byte loopMode) {
      this.loopMode = loopMode;
   }

   public void doLayout(LayoutGraph graph) {
      boolean guard = LayoutGraph.guardFlag;
      // Centers are recorded only when some loops may be kept, per edge through the data map or
      // all of them in compact mode; otherwise routeEdges skips its translation phase.
      if (graph.getDataMap(keepSelfLoopLayoutKey) != null || this.compactMode) {
         this.originalPositions = new HashMap();
         NodeCursor nc = graph.nodeCursor();

         while(nc.ok()) {
            this.originalPositions.put(nc.node(), graph.getCenter(nc.node()));
            nc.next();
            if (guard) {
               this.routeEdges(graph);
               this.originalPositions = null;
               return;
            }

            if (guard) {
               break;
            }
         }
      }

      // The child must not see self-loops, so they are removed before its layout and restored
      // before routing, because routeEdges finds loops through each node's in-edges.
      if (this.getChild() != null) {
         this.collectEdges(graph);
         this.doLayoutCore(graph);
         this.restoreEdges(graph);
         this.routeEdges(graph);
         if (!guard) {
            // Clearing the map returns shouldRoute to routing every self-loop outside this call.
            this.originalPositions = null;
            return;
         }
      }

      // Without a child the node positions stay as they are and only the loops are handled.
      this.routeEdges(graph);
      this.originalPositions = null;
   }

   private Rectangle2 computeBounds(y.graph.Config points) {
      boolean guard = LayoutGraph.guardFlag;
      Point2 curPoint = (Point2)points.first();
      double minX = curPoint.getX();
      double maxX = curPoint.getX();
      double minY = curPoint.getY();
      double maxY = curPoint.getY();

      for(NodeIterator it = points.cursor(); it.ok(); it.next()) {
         curPoint = (Point2)it.current();
         minX = Math.min(minX, curPoint.getX());
         maxX = Math.max(maxX, curPoint.getX());
         minY = Math.min(minY, curPoint.getY());
         maxY = Math.max(maxY, curPoint.getY());
         if (guard) {
            break;
         }
      }

      return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
   }

   public boolean canLayout(LayoutGraph graph) {
      if (this.getChild() == null) {
         return true;
      } else {
         // Self-loops are hidden around canLayoutCore so the answer concerns only the rest of the
         // graph, and the full edge set is back before returning.
         this.collectEdges(graph);
         boolean result = this.canLayoutCore(graph);
         this.restoreEdges(graph);
         return result;
      }
   }

   // Points of a quarter arc around center; the side selects the quadrant the arc covers.
   private y.graph.Config createLoopPoints(int side, Point2 center, double radius, boolean clockwise, int segments) {
      boolean guard = LayoutGraph.guardFlag;
      y.graph.Config loop = new y.graph.Config();
      int start;
      if (side == this.SIDE_LEFT) {
         start = 3 * (segments - 1);
         if (guard) {
            start = 0;
         }
      } else if (side == this.SIDE_TOP) {
         start = 2 * (segments - 1);
         if (guard) {
            start = 0;
         }
      } else if (side == this.SIDE_RIGHT) {
         start = segments - 1;
         if (guard) {
            start = 0;
         }
      } else {
         start = 0;
      }

      // Each quarter arc spans pi/2 split into segments - 1 steps, and start = k * (segments - 1)
      // begins at angle k * pi/2, so SIDE_BOTTOM covers 0 to pi/2, SIDE_RIGHT pi/2 to pi, SIDE_TOP
      // pi to 3pi/2 and SIDE_LEFT 3pi/2 to 2pi; with segments = 3 the step is pi/4 and SIDE_TOP
      // yields angles pi, 5pi/4 and 3pi/2.
      double step = 3.141592653589793 / (double)(2 * (segments - 1));
      int i;
      // With clockwise set the points run from the lowest angle to the highest, otherwise in
      // reverse, matching the direction the path passes through the corner.
      if (clockwise) {
         for(i = start; i < start + segments; ++i) {
            double x = radius * Math.cos((double)i * step) + center.getX();
            double y = radius * Math.sin((double)i * step) + center.getY();
            if (guard) {
               return loop;
            }

            loop.add(new Point2(x, y));
            if (guard) {
               break;
            }
         }

         return loop;
      } else {
         for(i = start + segments - 1; i >= start; --i) {
            double x = radius * Math.cos((double)i * step) + center.getX();
            double y = radius * Math.sin((double)i * step) + center.getY();
            if (guard) {
               return loop;
            }

            loop.add(new Point2(x, y));
            if (guard) {
               break;
            }
         }

         return loop;
      }
   }

   private y.graph.Config createLoop(int side, Point2 center, double radius, boolean clockwise) {
      return this.createLoopPoints(side, center, radius, clockwise, Math.max(3, (int)Math.ceil(3.141592653589793 * radius * 0.5 / 5.0)));
   }

   private y.graph.Config createLoops(int[] sides, Rectangle2 bounds, double radius, boolean clockwise) {
      boolean guard = LayoutGraph.guardFlag;
      y.graph.Config loops = new y.graph.Config();

      for(int i = 0; i < sides.length; ++i) {
         if (sides[i] == this.SIDE_LEFT) {
            Point2 center = new Point2(bounds.getX() + bounds.getWidth() - radius, bounds.getY() + radius);
            loops.append(this.createLoop(this.SIDE_LEFT, center, radius, clockwise));
            if (guard) {
               break;
            }
         }

         if (sides[i] == this.SIDE_TOP) {
            Point2 center = new Point2(bounds.getX() + radius, bounds.getY() + radius);
            loops.append(this.createLoop(this.SIDE_TOP, center, radius, clockwise));
            if (guard) {
               break;
            }
         }

         if (sides[i] == this.SIDE_RIGHT) {
            Point2 center = new Point2(bounds.getX() + radius, bounds.getY() + bounds.getHeight() - radius);
            loops.append(this.createLoop(this.SIDE_RIGHT, center, radius, clockwise));
            if (guard) {
               break;
            }
         }

         if (sides[i] == this.SIDE_BOTTOM) {
            Point2 center = new Point2(bounds.getX() + bounds.getWidth() - radius, bounds.getY() + bounds.getHeight() - radius);
            loops.append(this.createLoop(this.SIDE_BOTTOM, center, radius, clockwise));
         }

         if (guard) {
            break;
         }
      }

      return loops;
   }

   protected void routeEdges(LayoutGraph graph) {
      boolean guard = LayoutGraph.guardFlag;
      boolean hasMoved = false;
      boolean doDefault = false;
      NodeCursor nc;
      if (this.originalPositions != null || this.compactMode) {
         // Kept self-loops follow the translation of their node.
         nc = graph.nodeCursor();

         while(nc.ok()) {
            Point2 newPos = graph.getCenter(nc.node());
            Point2 oldPos = (Point2)this.originalPositions.get(nc.node());
            // hasMoved is true when the node stayed put; only a changed center with a recorded old
            // position leads to translation.
            hasMoved = newPos.equals(oldPos);
            if (guard) {
               doDefault = true;
               break;
            }

            if (!hasMoved && oldPos != null) {
               // The displacement is added to every point of each kept outgoing self-loop; for a
               // node moved from (10, 10) to (40, 25) the shift is (30, 15) and a point at (12, 0)
               // becomes (42, 15).
               double diffX = newPos.x - oldPos.x;
               double diffY = newPos.y - oldPos.y;
               EdgeCursor ec = nc.node().outEdges();

               while(ec.ok()) {
                  // Loops that shouldRoute accepts are not shifted here, since the second phase
                  // replaces their points anyway.
                  hasMoved = ec.edge().isSelfLoop();
                  if (guard) {
                     break;
                  }

                  if (hasMoved && !this.shouldRoute(graph, ec.edge())) {
                     y.graph.Config bends = graph.getLabelCollection(ec.edge());
                     if (bends.size() > 0) {
                        ListCell lc = bends.firstCell();

                        while(lc != null) {
                           Point2 p = (Point2)lc.getValue();
                           lc.setValue(new Point2(p.x + diffX, p.y + diffY));
                           lc = lc.next();
                           if (guard) {
                              break;
                           }

                           if (guard) {
                              break;
                           }
                        }

                        // The shifted list is written back as the edge's points.
                        graph.setBendsFromList(ec.edge(), bends);
                     }
                  }

                  ec.next();
                  if (guard) {
                     break;
                  }
               }
            }

            nc.next();
            if (guard) {
               break;
            }
         }
      }

      nc = graph.nodeCursor();
      // Second phase: each node gathers its routable self-loops from its in-edges and lays them
      // out together.
      boolean hasNode = doDefault ? hasMoved : nc.ok();

      while(hasNode) {
         Node node = nc.node();
         EdgeList pendingLoops = new EdgeList();
         EdgeCursor pec = node.inEdges();

         do {
            // Once the in-edges are exhausted the collected loops are placed; a node without
            // routable loops is left untouched.
            if (!pec.ok()) {
               if (pendingLoops.isEmpty()) {
                  break;
               }

               int numLoops = pendingLoops.size();
               Edge[] loopArray = pendingLoops.toEdgeArray();
               MutableBounds bounds = graph.getNodeLayout(node);
               double l = bounds.getX();
               double t = bounds.getY();
               double r = bounds.getX() + bounds.getWidth();
               double b = bounds.getY() + bounds.getHeight();
               double w = bounds.getWidth() * 0.5;
               double h = bounds.getHeight() * 0.5;
               // Loops spread within the half side nearest the chosen corner: the gap is w / (n +
               // 1) or h / (n + 1) capped by loopSpacing, and ho, vo center the n attachment
               // points in that half. For a 30 by 20 node with two loops and spacing 5, w = 15, h
               // = 10, dhorizontal = 5, dvertical = 10/3, delta = 10/3, ho = 35/6 and vo = 10/3.
               double dhorizontal = Math.min(w / (double)(numLoops + 1), this.loopSpacing);
               double dvertical = Math.min(h / (double)(numLoops + 1), this.loopSpacing);
               // In default mode the smaller gap is used on both axes, so the nested rectangles
               // stay evenly spaced.
               double delta = Math.min(dvertical, dhorizontal);
               double ho = (w - (double)(numLoops - 1) * delta) / 2.0;
               double vo = (h - (double)(numLoops - 1) * delta) / 2.0;
               // Alternate mode spaces the attachment points on each axis by that axis's own gap.
               if (this.loopMode == MODE_ALTERNATE) {
                  ho = (w - (double)(numLoops - 1) * dhorizontal) / 2.0;
                  vo = (h - (double)(numLoops - 1) * dvertical) / 2.0;
               }

               double minOffset = 6.0;
               double minWidth = 12.0;
               // The clearance beyond each side is 15 plus the node's halo on that side, so loops
               // pass outside the halo.
               NodeHalo insets = NodeHalo.getHalo(graph, node);
               double dLeft = 15.0 + insets.left;
               double dTop = 15.0 + insets.top;
               double dRight = 15.0 + insets.right;
               double dBottom = 15.0 + insets.bottom;
               // Alternate mode adds minOffset and raises each clearance to at least minOffset +
               // minWidth - ho (or - vo), leaving room for the arcs; with vo = 10/3 and no halo,
               // dTop1 = 6 + max(15, 18 - 10/3) = 21.
               double dLeft1 = minOffset + Math.max(dLeft, minOffset + minWidth - ho);
               double dRight1 = minOffset + Math.max(dRight, minOffset + minWidth - ho);
               double dTop1 = minOffset + Math.max(dTop, minOffset + minWidth - vo);
               double dBottom1 = minOffset + Math.max(dBottom, minOffset + minWidth - vo);
               int side = this.chooseSide(graph, node);
               if (this.keepSymmetry && side != this.SIDE_TOP) {
                  if (side != this.SIDE_RIGHT) {
                     if (side != this.SIDE_LEFT) {
                        if (side != this.SIDE_BOTTOM) {
                           // A side value outside the four leaves this node's loops unrouted.
                           break;
                        }

                        for(int i = 0; i < loopArray.length; ++i) {
                           Edge e = loopArray[i];
                           // The alternate path keeps the same five turning points, steps outward
                           // by loopSpacing per loop and replaces the three outer corners by arcs
                           // whose radius grows from minOffset by a quarter of dhorizontal +
                           // dvertical per loop.
                           if (this.loopMode == MODE_ALTERNATE) {
                              Point2[] pts = new Point2[5];
                              pts[0] = new Point2(r - ho - (double)i * dhorizontal, b);
                              pts[1] = new Point2(pts[0].getX(), b + dBottom1 + (double)i * this.loopSpacing);
                              pts[4] = new Point2(r, b - vo - (double)i * dvertical);
                              pts[3] = new Point2(r + dRight1 + (double)i * this.loopSpacing, pts[4].getY());
                              pts[2] = new Point2(pts[3].getX(), pts[1].getY());
                              double radius = minOffset + 0.25 * (double)i * (dhorizontal + dvertical);
                              y.graph.Config path = new y.graph.Config();
                              path.add(pts[0]);
                              path.append(this.createLoopAt(pts[1], radius, this.SIDE_RIGHT, false, this.loopSegments));
                              path.append(this.createLoopAt(pts[2], radius, this.SIDE_BOTTOM, false, this.loopSegments));
                              path.append(this.createLoopAt(pts[3], radius, this.SIDE_LEFT, false, this.loopSegments));
                              path.add(pts[4]);
                              graph.setEdgePoints(e, path);
                              // After an alternate path the sharp default path below is skipped
                              // for this edge.
                              if (!guard) {
                                 continue;
                              }
                           }

                           // Loop i leaves the bottom side at x = r - ho - offset, runs out by
                           // dBottom + offset, across to dRight + offset beyond the right side and
                           // back to enter the right side at y = b - vo - offset, so later loops
                           // enclose earlier ones.
                           double offset = (double)i * delta;
                           y.graph.Config path = new y.graph.Config();
                           path.add(new Point2(r - ho - offset, b));
                           path.add(new Point2(r - ho - offset, b + dBottom + offset));
                           path.add(new Point2(r + dRight + offset, b + dBottom + offset));
                           path.add(new Point2(r + dRight + offset, b - vo - offset));
                           path.add(new Point2(r, b - vo - offset));
                           graph.setEdgePoints(e, path);
                        }
                     } else {
                        // Same scheme mirrored to the top and right sides, with the loops reaching
                        // beyond t.
                        for(int i = 0; i < loopArray.length; ++i) {
                           Edge e = loopArray[i];
                           if (this.loopMode == MODE_ALTERNATE) {
                              Point2[] pts = new Point2[5];
                              pts[0] = new Point2(r - ho - (double)i * dhorizontal, t);
                              pts[1] = new Point2(pts[0].getX(), t - dTop1 - (double)i * this.loopSpacing);
                              pts[4] = new Point2(r, t + vo + (double)i * dvertical);
                              pts[3] = new Point2(r + dRight1 + (double)i * this.loopSpacing, pts[4].getY());
                              pts[2] = new Point2(pts[3].getX(), pts[1].getY());
                              double radius = minOffset + 0.25 * (double)i * (dhorizontal + dvertical);
                              y.graph.Config path = new y.graph.Config();
                              path.add(pts[0]);
                              path.append(this.createLoopAt(pts[1], radius, this.SIDE_TOP, true, this.loopSegments));
                              path.append(this.createLoopAt(pts[2], radius, this.SIDE_LEFT, true, this.loopSegments));
                              path.append(this.createLoopAt(pts[3], radius, this.SIDE_BOTTOM, true, this.loopSegments));
                              path.add(pts[4]);
                              graph.setEdgePoints(e, path);
                              if (!guard) {
                                 continue;
                              }
                           }

                           double offset = (double)i * delta;
                           y.graph.Config path = new y.graph.Config();
                           path.add(new Point2(r - ho - offset, t));
                           path.add(new Point2(r - ho - offset, t - dTop - offset));
                           path.add(new Point2(r + dRight + offset, t - dTop - offset));
                           path.add(new Point2(r + dRight + offset, t + vo + offset));
                           path.add(new Point2(r, t + vo + offset));
                           graph.setEdgePoints(e, path);
                        }
                     }
                  } else {
                     // Same scheme mirrored to the bottom and left sides.
                     for(int i = 0; i < loopArray.length; ++i) {
                        Edge e = loopArray[i];
                        if (this.loopMode == MODE_ALTERNATE) {
                           Point2[] pts = new Point2[5];
                           pts[0] = new Point2(l + ho + (double)i * dhorizontal, b);
                           pts[1] = new Point2(pts[0].getX(), b + dBottom1 + (double)i * this.loopSpacing);
                           pts[4] = new Point2(l, b - vo - (double)i * dvertical);
                           pts[3] = new Point2(l - dLeft1 - (double)i * this.loopSpacing, pts[4].getY());
                           pts[2] = new Point2(pts[3].getX(), pts[1].getY());
                           double radius = minOffset + 0.25 * (double)i * (dhorizontal + dvertical);
                           y.graph.Config path = new y.graph.Config();
                           path.add(pts[0]);
                           path.append(this.createLoopAt(pts[1], radius, this.SIDE_BOTTOM, true, this.loopSegments));
                           path.append(this.createLoopAt(pts[2], radius, this.SIDE_RIGHT, true, this.loopSegments));
                           path.append(this.createLoopAt(pts[3], radius, this.SIDE_TOP, true, this.loopSegments));
                           path.add(pts[4]);
                           graph.setEdgePoints(e, path);
                           if (!guard) {
                              continue;
                           }
                        }

                        double offset = (double)i * delta;
                        y.graph.Config path = new y.graph.Config();
                        path.add(new Point2(l + ho + offset, b));
                        path.add(new Point2(l + ho + offset, b + dBottom + offset));
                        path.add(new Point2(l - dLeft - offset, b + dBottom + offset));
                        path.add(new Point2(l - dLeft - offset, b - vo - offset));
                        path.add(new Point2(l, b - vo - offset));
                        graph.setEdgePoints(e, path);
                     }
                  }
               } else {
                  // Top and left sides; also the branch taken whenever keepSymmetry is false.
                  for(int i = 0; i < loopArray.length; ++i) {
                     Edge e = loopArray[i];
                     if (this.loopMode == MODE_ALTERNATE) {
                        Point2[] pts = new Point2[5];
                        pts[0] = new Point2(l + ho + (double)i * dhorizontal, t);
                        pts[1] = new Point2(pts[0].getX(), t - dTop1 - (double)i * this.loopSpacing);
                        pts[4] = new Point2(l, t + vo + (double)i * dvertical);
                        pts[3] = new Point2(l - dLeft1 - (double)i * this.loopSpacing, pts[4].getY());
                        pts[2] = new Point2(pts[3].getX(), pts[1].getY());
                        double radius = minOffset + 0.25 * (double)i * (dhorizontal + dvertical);
                        y.graph.Config path = new y.graph.Config();
                        path.add(pts[0]);
                        path.append(this.createLoopAt(pts[1], radius, this.SIDE_LEFT, false, this.loopSegments));
                        path.append(this.createLoopAt(pts[2], radius, this.SIDE_TOP, false, this.loopSegments));
                        path.append(this.createLoopAt(pts[3], radius, this.SIDE_RIGHT, false, this.loopSegments));
                        path.add(pts[4]);
                        graph.setEdgePoints(e, path);
                        if (!guard) {
                           continue;
                        }
                     }

                     double offset = (double)i * delta;
                     y.graph.Config path = new y.graph.Config();
                     path.add(new Point2(l + ho + offset, t));
                     path.add(new Point2(l + ho + offset, t - dTop - offset));
                     path.add(new Point2(l - dLeft - offset, t - dTop - offset));
                     path.add(new Point2(l - dLeft - offset, t + vo + offset));
                     path.add(new Point2(l, t + vo + offset));
                     graph.setEdgePoints(e, path);
                  }
               }

               // All loops of this node are placed, so the scan of its in-edges ends.
               break;
            }

            Edge e = pec.edge();
            boolean selfLoop = e.isSelfLoop();
            if (guard) {
               break;
            }

            // Kept self-loops stay out of the list; chooseSide counts them with the other edges
            // instead.
            if (selfLoop && this.shouldRoute(graph, e)) {
               pendingLoops.add(e);
            }

            pec.next();
         } while (!guard);

         nc.next();
         if (guard) {
            return;
         }

         hasNode = nc.ok();
      }
   }

   private y.graph.Config createLoopAt(Point2 attachmentPoint, double radius, int side, boolean clockwise, int segments) {
      y.graph.Config loop = new y.graph.Config();
      // Fewer than two segments yield a sharp corner made of the attachment point alone;
      // createLoopPoints divides by segments - 1.
      if (segments < 2) {
         loop.add(attachmentPoint);
         if (!LayoutGraph.guardFlag) {
            return loop;
         }
      }

      Point2 center;
      // Each side places the arc center diagonally off the attachment point by radius on both
      // axes, with signs matching the quadrant its createLoopPoints arc covers, so both arc ends
      // lie radius away from the attachment point along the two path segments meeting there.
      if (side == this.SIDE_TOP) {
         center = attachmentPoint.moved(radius, radius);
         loop = this.createLoopPoints(this.SIDE_TOP, center, radius, clockwise, segments);
      } else if (side == this.SIDE_RIGHT) {
         center = attachmentPoint.moved(radius, -radius);
         loop = this.createLoopPoints(this.SIDE_RIGHT, center, radius, clockwise, segments);
      } else if (side == this.SIDE_BOTTOM) {
         center = attachmentPoint.moved(-radius, -radius);
         loop = this.createLoopPoints(this.SIDE_BOTTOM, center, radius, clockwise, segments);
      } else if (side == this.SIDE_LEFT) {
         center = attachmentPoint.moved(-radius, radius);
         loop = this.createLoopPoints(this.SIDE_LEFT, center, radius, clockwise, segments);
      } else if (clockwise) {
         loop.reverse();
      }

      return loop;
   }

   // Picks the quadrant around the node that the fewest other edges leave through.
   private int chooseSide(LayoutGraph graph, Node node) {
      boolean guard = LayoutGraph.guardFlag;
      Point2 center = graph.getCenter(node);
      Rectangle2 nbox = graph.getBounds(node);
      // leadcount[k] counts the edges not routed here whose end at this node lies in the quadrant
      // tied to side k, measured from the node center.
      int[] leadcount = new int[4];
      EdgeCursor ec = node.edges();
      int chosenSide = this.SIDE_LEFT;

      while(true) {
         if (ec.ok()) {
            Edge edge = ec.edge();
            boolean selfLoop = edge.isSelfLoop();
            if (guard) {
               chosenSide = selfLoop ? 1 : 0;
               break;
            }

            if (!selfLoop || !this.shouldRoute(graph, edge)) {
               y.graph.Config path = graph.getEdgePoints(edge);
               // The edge's end at this node is its first point when the node is the source and
               // its last otherwise; with the neighbouring point it is clipped to the node border
               // when it lies inside the box.
               Point2 start = (Point2)(edge.source() == node ? path.first() : path.last());
               Point2 startCleaned = clipToBounds(nbox, start, edge.source() == node ? (Point2)path.get(1) : (Point2)path.get(path.size() - 2));
               if (startCleaned != null) {
                  start = startCleaned;
               }

               double dx = start.getX() - center.getX();
               double dy = start.getY() - center.getY();
               // The mapping follows the corners routeEdges uses: both offsets positive count for
               // SIDE_BOTTOM, positive dx with negative dy for SIDE_LEFT, both negative for
               // SIDE_TOP, and everything else, including ends on an axis through the center, for
               // SIDE_RIGHT.
               if (dx > 0.0 && dy > 0.0) {
                  leadcount[this.SIDE_BOTTOM]++;
                  if (guard) {
                     ++leadcount[this.SIDE_RIGHT];
                  }
               } else if (dx > 0.0 && dy < 0.0) {
                  leadcount[this.SIDE_LEFT]++;
                  if (guard) {
                     ++leadcount[this.SIDE_RIGHT];
                  }
               } else if (dx < 0.0 && dy < 0.0) {
                  leadcount[this.SIDE_TOP]++;
                  if (guard) {
                     ++leadcount[this.SIDE_RIGHT];
                  }
               } else {
                  ++leadcount[this.SIDE_RIGHT];
               }
            }

            ec.next();
            if (!guard) {
               continue;
            }
         }

         break;
      }

      // Only a strictly smaller count replaces the current choice, so ties go to the earlier side
      // in the order LEFT, TOP, RIGHT, BOTTOM; counts [2, 0, 0, 1] give SIDE_TOP.
      if (leadcount[this.SIDE_TOP] < leadcount[chosenSide]) {
         chosenSide = this.SIDE_TOP;
      }

      if (leadcount[this.SIDE_RIGHT] < leadcount[chosenSide]) {
         chosenSide = this.SIDE_RIGHT;
      }

      if (leadcount[this.SIDE_BOTTOM] < leadcount[chosenSide]) {
         chosenSide = this.SIDE_BOTTOM;
      }

      return chosenSide;
   }

   private static Point2 clipToBounds(Rectangle2 bounds, Point2 start, Point2 end) {
      // Clipping applies only when the end point is in the box and the next point is not, so the
      // segment crosses the border; otherwise null tells chooseSide to keep the unclipped point.
      if (bounds.contains(start) && !bounds.contains(end)) {
         Point2D.Double clipped = clipLine(bounds.x, bounds.y, bounds.getWidth(), bounds.getHeight(), start.x, start.y, end.x, end.y, (Point2D.Double)null);
         return new Point2(clipped.x, clipped.y);
      }

      return null;
   }

   // Where the ray from (sx, sy) towards (ex, ey) leaves the rectangle; the start point itself if it lies outside.
   private static Point2D.Double clipLine(double gx, double gy, double gw, double gh, double sx, double sy, double ex, double ey, Point2D.Double result) {
      if (result == null) {
         result = new Point2D.Double();
      }

      // For a start inside the box, purely vertical or horizontal directions hit the matching side
      // directly; otherwise the line is evaluated at the box's x side in the travel direction and
      // switches to y = gy or y = gy + gh when it leaves through those first. For box (0, 0, 10,
      // 10), start (5, 5) and end (20, 8), m = 0.2 and center = 6, giving (10, 6).
      if (gx <= sx && gy <= sy && sx <= gx + gw && sy <= gy + gh) {
         double dx = ex - sx;
         double dy = ey - sy;
         double center;
         // Zero dx with zero dy would land on y = gy + gh; clipToBounds never passes such a pair,
         // since one point is inside the box and the other outside.
         if (dx == 0.0) {
            if (dy < 0.0) {
               result.x = sx;
               result.y = gy;
            } else {
               result.x = sx;
               result.y = gy + gh;
            }

            return result;
         } else if (dy == 0.0) {
            if (dx < 0.0) {
               result.x = gx;
               result.y = sy;
            } else {
               result.x = gx + gw;
               result.y = sy;
            }

            return result;
         } else {
            double m = dy / dx;
            if (dx > 0.0) {
               center = sy + m * (gx + gw - sx);
               if (center < gy) {
                  result.x = sx + (gy - sy) / m;
                  result.y = gy;
               } else if (center <= gy + gh) {
                  result.x = gx + gw;
                  result.y = center;
               } else {
                  result.x = sx + (gy + gh - sy) / m;
                  result.y = gy + gh;
               }

               return result;
            } else {
               center = sy + m * (gx - sx);
               if (center < gy) {
                  result.x = sx + (gy - sy) / m;
                  result.y = gy;
               } else if (center <= gy + gh) {
                  result.x = gx;
                  result.y = center;
               } else {
                  result.x = sx + (gy + gh - sy) / m;
                  result.y = gy + gh;
               }

               return result;
            }
         }
      } else {
         result.x = sx;
         result.y = sy;
         return result;
      }
   }

   private boolean shouldRoute(LayoutGraph graph, Edge edge) {
      // Compact mode keeps every loop; while centers are recorded, loops the data map marks true
      // are kept and all are routed when there is no map; otherwise every self-loop is routed.
      if (this.compactMode) {
         return false;
      } else if (this.originalPositions != null) {
         DataMap selfloopDataMap = graph.getDataMap(keepSelfLoopLayoutKey);
         return selfloopDataMap == null || !selfloopDataMap.getBool(edge);
      } else {
         return true;
      }
   }

   private void collectEdges(LayoutGraph graph) {
      boolean guard = LayoutGraph.guardFlag;
      EdgeCursor ec = graph.edgeCursor();

      while(ec.ok()) {
         // Every self-loop is pushed onto pendingEdges before it is removed from the graph, so
         // restoreEdges can bring it back.
         if (ec.edge().isSelfLoop()) {
            this.pendingEdges.pushEdge(ec.edge());
            graph.removeEdge(ec.edge());
         }

         ec.next();
         if (guard) {
            break;
         }
      }

   }

   private void restoreEdges(LayoutGraph graph) {
      boolean guard = LayoutGraph.guardFlag;

      // Pops and restores until pendingEdges is empty, so a later collectEdges starts from an
      // empty list.
      while(!this.pendingEdges.isEmpty()) {
         graph.restoreEdge(this.pendingEdges.popEdge());
         if (guard) {
            break;
         }
      }

   }

   public boolean getCompactMode() {
      return this.compactMode;
   }

   public void setCompactMode(boolean compactMode) {
      // Takes effect at the next doLayout, where it also makes node centers get recorded.
      this.compactMode = compactMode;
   }

   static {
      keepSelfLoopLayoutKey = "y.layout.SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";
   }
}
