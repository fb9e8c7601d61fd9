/*
 * Lays out a graph whose connected components are not all trees. Each component of more than two
 * nodes is laid out alone by the outer layouter, measured and stood in for by a dummy node of that
 * size; the inner layouter then lays out the reduced graph. Each component is then moved onto its
 * dummy's final place, mirrored on the axes its connector points along. A single component or a
 * forest goes straight to the outer layouter. A GraphEditor hides and restores edges and nodes
 * between these stages, so its calls rely on the order used here.
 */
package layout.tree;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import graph.algorithms.TreeAlgorithms;
import graph.algorithms.Connectivity;
import graph.algorithms.GraphUtils;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.geometry.Point2;
import app.layout.ChainedLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.LayouterKeys;
import app.layout.MutableBounds;
import app.layout.SelfLoopLayouter;
import app.cursor.GraphEditor;

public class TreeComponentLayouter implements ChainedLayouter {
   /**
    * Key under which layoutWithFilter registers the NodeSetFilter of dummy nodes; it is removed
    * once the inner layouter returns.
    */
   public static final Object dummyNodeKey = "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";
   /**
    * Set only through addChild; the constructor leaves it null, so canLayout is false until
    * addChild is called.
    */
   private LayouterKeys innerLayouter;
   /**
    * Lays out single components, forests and, one at a time, each collapsed component.
    */
   private LayouterKeys outerLayouter;
   private boolean compactMode = false;

   public TreeComponentLayouter(LayouterKeys layouter) {
      this.outerLayouter = layouter;
   }

   public boolean canLayout(LayoutGraph graph) {
      return this.innerLayouter != null && this.outerLayouter != null;
   }

   /**
    * Order of work: early exits for one component or a forest, hiding of all edges, a collapse
    * pass over the components, removal of component nodes and the inner layout, restore, then
    * placement and the optional compact flip.
    */
   public void doLayout(LayoutGraph graph) {
      final boolean trapFlag = AbstractAligner.trapFlag;
      NodeList[] comps = Connectivity.connectedComponents(graph);
      // One component spanning all nodes needs no collapsing: a tree goes to the outer layouter
      // directly, anything else through a SelfLoopLayouter wrapped around it.
      if(comps.length == 1 && comps[0].size() == graph.nodeCount()) {
         if(TreeAlgorithms.isTree(graph)) {
            this.outerLayouter.doLayout(graph);
            if(!trapFlag) {
               return;
            }
         }

         (new SelfLoopLayouter(this.outerLayouter)).doLayout(graph);
         return;
      }

      // A forest goes to the outer layouter unchanged; the steps below only run when some
      // component holds a cycle.
      if(TreeAlgorithms.isForest(graph)) {
         this.outerLayouter.doLayout(graph);
         return;
      }

      // restore() puts back what the editor hid: the edges hidden below and the nodes hidden
      // during the removal phase.
      GraphEditor editor = new GraphEditor(graph);
      // componentEdges[i] holds the edges of comps[i]; it is taken before hiding so each
      // component's edges can be shown again on their own in the collapse pass.
      EdgeList[] componentEdges = GraphUtils.getComponentEdges(graph, comps);
      EdgeCursor ec = graph.getEdgeCursor();

      // strippedGraph is graph itself, not a copy, so with trapFlag unset this loop hides every
      // edge of the graph being laid out, until the editor restores them.
      LayoutGraph strippedGraph;
      while(true) {
         if(ec.valid()) {
            strippedGraph = graph;
            if(trapFlag) {
               break;
            }

            editor.hide(ec.getEdge());
            ec.next();
            if(!trapFlag) {
               continue;
            }
         }

         strippedGraph = graph;
         break;
      }

      // Components are computed again, now with all edges hidden.
      NodeList[] strippedComps = Connectivity.connectedComponents(strippedGraph);
      EdgeCursor remaining = graph.getEdgeCursor();

      while(true) {
         if(remaining.valid()) {
            // Edges the cursor still yields here are removed on the graph itself, not through the
            // editor.
            graph.removeEdge(remaining.getEdge());
            remaining.next();
            if(trapFlag) {
               break;
            }

            if(!trapFlag) {
               continue;
            }
         }

         // Same one-component test as above, run against the edge-stripped components.
         if(strippedComps.length == 1 && strippedComps[0].size() == graph.nodeCount()) {
            if(TreeAlgorithms.isTree(graph)) {
               this.outerLayouter.doLayout(graph);
               if(!trapFlag) {
                  return;
               }
            }

            (new SelfLoopLayouter(this.outerLayouter)).doLayout(graph);
            return;
         }
         break;
      }

      // dummyNodes is the set the NodeSetFilter reads through getBool; components holds one
      // ComponentInfo per collapsed component, in collapse order.
      Set dummyNodes = new HashSet<>();
      List components = new ArrayList<>();
      editor.begin();
      int i = 0;

      while(true) {
         int index = i;

         componentLoop:
         while(true) {
            int count = 0;
            int limit = 0;
            int phase;
            // While index is inside comps, comps[i] is handled; past the end, the editor restores
            // and control passes to the removal loop with phase 0.
            if(index < comps.length) {
               NodeList group = comps[i];
               EdgeList groupEdges = componentEdges[i];
               group.getFirst();
               count = group.size();
               // Threshold for collapsing: groups of one or two nodes are left as they are and get
               // no ComponentInfo.
               limit = 2;
               if(trapFlag) {
                  phase = 1;
               } else {
                  // components with more than two nodes are laid out and replaced by a dummy node of their size
                  collapse: {
                     if(count > limit) {
                        // Shows only this component's edges, so the outer layouter works on it
                        // without the others' edges.
                        GraphEditor.showEdges(graph, groupEdges.edgeCursor());
                        // box is the graph's bounds before this layout; the dummy is later placed
                        // at its corner.
                        Rectangle box = graph.getBounds();
                        this.outerLayouter.doLayout(graph);
                        // Extremes start inverted so the first value read replaces each one.
                        double minY = Double.MAX_VALUE;
                        double minX = Double.MAX_VALUE;
                        double maxY = -Double.MAX_VALUE;
                        double maxX = -Double.MAX_VALUE;
                        NodeCursor nodes = group.nodeCursor();
                        nodes.next();

                        while(nodes.valid()) {
                           MutableBounds nodeBounds = graph.getNodeLayout(nodes.node());
                           minX = Math.min(minX, nodeBounds.getX());
                           minY = Math.min(minY, nodeBounds.getY());
                           maxX = Math.max(maxX, nodeBounds.getX() + nodeBounds.getWidth());
                           maxY = Math.max(maxY, nodeBounds.getY() + nodeBounds.getHeight());
                           nodes.next();
                           if(trapFlag) {
                              break collapse;
                           }

                           if(trapFlag) {
                              break;
                           }
                        }

                        EdgeCursor edges = groupEdges.edgeCursor();

                        // The points of the component's edge paths also widen the box, so the
                        // dummy reserves room for their routes.
                        while(edges.valid()) {
                           LayoutPath path = graph.getEdgeLayout(edges.getEdge());
                           index = 0;
                           if(trapFlag) {
                              continue componentLoop;
                           }

                           int pointIndex = index;

                           while(true) {
                              if(pointIndex < path.getPointCount()) {
                                 Point2 point = path.getPoint(pointIndex);
                                 minX = Math.min(minX, point.x);
                                 minY = Math.min(minY, point.y);
                                 maxX = Math.max(maxX, point.x);
                                 maxY = Math.max(maxY, point.y);
                                 pointIndex++;
                                 if(trapFlag) {
                                    break;
                                 }

                                 if(!trapFlag) {
                                    continue;
                                 }
                              }

                              edges.next();
                              break;
                           }

                           if(trapFlag) {
                              break;
                           }
                        }

                        group.nodeCursor().next();
                        Node dummy = graph.createNode();
                        dummyNodes.add(dummy);
                        MutableBounds dummyBounds = graph.getNodeLayout(dummy);
                        // The dummy takes the measured size: minX 10 and maxX 110 give a width of
                        // 100.
                        dummyBounds.setSize(maxX - minX, maxY - minY);
                        dummyBounds.setLocation(box.x, box.y);
                        // The connector joins the group's first node to the dummy; after the inner
                        // layout its route decides the mirroring and the bend orientation used in
                        // placement.
                        Edge connector = graph.createEdge(group.firstNode(), dummy);
                        // Hides the component's nodes through the editor, so they take no part in
                        // the next component's layout.
                        editor.hide(group);
                        editor.begin();
                        ComponentInfo info = new ComponentInfo();
                        info.edge = connector;
                        info.node = dummy;
                        // bounds is the component's extent in its own layout; its centre is the
                        // old centre used when moving the component.
                        info.bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
                        info.group = group;
                        info.groupPaths = componentEdges[i];
                        components.add(info);
                     }

                     // i advances for every component, collapsed or not.
                     i++;
                  }

                  if(!trapFlag) {
                     break;
                  }

                  editor.restore();
                  i = 0;
                  phase = 0;
               }
            } else {
               editor.restore();
               i = 0;
               phase = 0;
            }

            removal:
            while(true) {
               if(phase != 0) {
                  // count is the index of the next ComponentInfo and limit the list size, both set
                  // just before phase becomes 1.
                  if(count < limit) {
                     NodeCursor hidden = ((ComponentInfo)components.get(i)).group.nodeCursor();
                     hidden.next();

                     while(true) {
                        if(hidden.valid()) {
                           // Component nodes are removed through the editor, so the dummies stand
                           // in for them during the inner layout and restore brings them back
                           // afterwards.
                           editor.removeNode(hidden.node());
                           hidden.next();
                           if(!trapFlag) {
                              if(!trapFlag) {
                                 continue;
                              }

                              i++;
                           }
                        } else {
                           i++;
                        }

                        if(trapFlag) {
                           break;
                        }

                        phase = 0;
                        continue removal;
                     }
                  }

                  // The inner layouter sees the dummy nodes as the ones for which the filter's
                  // getBool returns true.
                  this.layoutWithFilter(graph, new NodeSetFilter(dummyNodes));
                  // Restored component nodes and edges still hold the coordinates of their own
                  // layout, around info.bounds.
                  editor.restore();
                  // sumX and sumY weigh each component by its node count: minus when mirrored,
                  // plus otherwise.
                  int sumX = 0;
                  int sumY = 0;
                  int k = 0;

                  placement:
                  while(true) {
                     int j = k;
                     int flag;

                     // move every collapsed component to its dummy node, mirrored towards the connector
                     mirroring:
                     while(true) {
                        if(j < components.size()) {
                           ComponentInfo info = (ComponentInfo)components.get(k);
                           // Read before resetEdge clears the connector, then used as a bend for
                           // edges leaving the group's first node.
                           Point2 sourcePoint = graph.getEdgeLayout(info.edge).getFirstPoint();
                           LayoutPath connectorPath = graph.getEdgeLayout(info.edge);
                           flag = connectorPath.getPointCount();
                           if(trapFlag) {
                              break;
                           }

                           int horizontal;
                           Point2 anchor;
                           Point2 source;
                           // horizontal is 1 when the connector's last stretch is wider than tall:
                           // anchor (100,50) and first bend (40,60) give |dx| 60 > |dy| 10.
                           if(flag > 0) {
                              Point2 connectorAnchor = graph.getTargetPoint(info.edge);
                              Point2 firstBend = connectorPath.getPoint(0);
                              horizontal = Math.abs(connectorAnchor.x - firstBend.x) > Math.abs(connectorAnchor.y - firstBend.y) ? 1 : 0;
                              if(trapFlag) {
                                 anchor = graph.getTargetPoint(info.edge);
                                 source = graph.getSourcePoint(info.edge);
                                 horizontal = Math.abs(anchor.x - source.x) > Math.abs(anchor.y - source.y) ? 1 : 0;
                              }
                           } else {
                              anchor = graph.getTargetPoint(info.edge);
                              source = graph.getSourcePoint(info.edge);
                              horizontal = Math.abs(anchor.x - source.x) > Math.abs(anchor.y - source.y) ? 1 : 0;
                           }

                           MutableBounds dummyBounds = graph.getNodeLayout(info.node);
                           double oldCenterX = info.bounds.getCenterX();
                           double oldCenterY = info.bounds.getCenterY();
                           double newCenterX = dummyBounds.getX() + dummyBounds.getWidth() / 2.0D;
                           double newCenterY = dummyBounds.getY() + dummyBounds.getHeight() / 2.0D;
                           NodeCursor nodes = info.group.nodeCursor();
                           graph.getBounds(nodes.node());
                           // Set when the connector runs left to right, that is, from the group's
                           // first node to a dummy lying further right; mirrorY likewise for top
                           // to bottom.
                           int mirrorX = graph.getSourcePoint(info.edge).x < graph.getTargetPoint(info.edge).x ? 1 : 0;
                           int mirrorY = graph.getSourcePoint(info.edge).y < graph.getTargetPoint(info.edge).y ? 1 : 0;
                           EdgeRouteUtils.resetEdge(graph, info.edge);
                           // Example: a mirrored component of 5 nodes and an unmirrored one of 3
                           // give sumX = -5 + 3 = -2.
                           sumX += mirrorX != 0 ? -info.group.size() : info.group.size();
                           sumY += mirrorY != 0 ? -info.group.size() : info.group.size();
                           nodes.next();

                           while(nodes.valid()) {
                              MutableBounds nodeBounds = graph.getNodeLayout(nodes.node());
                              double x = nodeBounds.getX() + nodeBounds.getWidth() / 2.0D;
                              double y = nodeBounds.getY() + nodeBounds.getHeight() / 2.0D;
                              j = mirrorX;
                              if(trapFlag) {
                                 continue mirroring;
                              }

                              // Node centres move from the old centre to the new one, flipped on
                              // mirrored axes: old 50, new 300 and x 70 give 320 unmirrored and
                              // 280 mirrored.
                              if(j != 0) {
                                 x = newCenterX - (x - oldCenterX);
                                 if(trapFlag) {
                                    x = newCenterX + (x - oldCenterX);
                                 }
                              } else {
                                 x = newCenterX + (x - oldCenterX);
                              }

                              if(mirrorY != 0) {
                                 y = newCenterY - (y - oldCenterY);
                                 if(trapFlag) {
                                    y = newCenterY + (y - oldCenterY);
                                 }
                              } else {
                                 y = newCenterY + (y - oldCenterY);
                              }

                              nodeBounds.setLocation(x - nodeBounds.getWidth() / 2.0D, y - nodeBounds.getHeight() / 2.0D);
                              nodes.next();
                              if(trapFlag) {
                                 break;
                              }
                           }

                           List mirrored = new ArrayList<>(6);
                           EdgeCursor edges = info.groupPaths.edgeCursor();

                           // Each path's points are transformed like the node centres and
                           // collected first, because path.reset() clears them before they are
                           // written back with setPosition.
                           while(edges.valid()) {
                              mirrored.clear();
                              LayoutPath path = graph.getEdgeLayout(edges.getEdge());
                              mirrored.clear();
                              j = 0;
                              if(trapFlag) {
                                 continue mirroring;
                              }

                              int pointIndex = j;
                              int start;

                              while(true) {
                                 if(pointIndex < path.getPointCount()) {
                                    Point2 point = path.getPoint(pointIndex);
                                    double px = point.x;
                                    double py = point.y;
                                    start = mirrorX;
                                    if(trapFlag) {
                                       break;
                                    }

                                    if(start != 0) {
                                       px = newCenterX - (px - oldCenterX);
                                       if(trapFlag) {
                                          px = newCenterX + (px - oldCenterX);
                                       }
                                    } else {
                                       px = newCenterX + (px - oldCenterX);
                                    }

                                    if(mirrorY != 0) {
                                       py = newCenterY - (py - oldCenterY);
                                       if(trapFlag) {
                                          py = newCenterY + (py - oldCenterY);
                                       }
                                    } else {
                                       py = newCenterY + (py - oldCenterY);
                                    }

                                    mirrored.add(new Point2(px, py));
                                    pointIndex++;
                                    if(!trapFlag) {
                                       continue;
                                    }
                                 }

                                 path.reset();
                                 start = 0;
                                 break;
                              }

                              int replayIndex = start;

                              while(true) {
                                 replay: {
                                    if(replayIndex < mirrored.size()) {
                                       Point2 point = (Point2)mirrored.get(replayIndex);
                                       path.setPosition(point.x, point.y);
                                       replayIndex++;
                                       if(trapFlag) {
                                          break replay;
                                       }

                                       if(!trapFlag) {
                                          continue;
                                       }
                                    }

                                    // edges leaving the component's first node are reattached to the connector
                                    if(edges.getEdge().getSource() == info.group.getFirst()) {
                                       Point2 last = path.getLastPoint();
                                       path.removePoint(new Point2(mirrorX != 0 ? -last.x : last.x, mirrorY != 0 ? -last.y : last.y));
                                       path.addPoint(sourcePoint);
                                       Point2 edgeAnchor = graph.getTargetPoint(edges.getEdge());
                                       Point2 edgeStart = path.getPointCount() > 0 ? path.getPoint(0) : graph.getSourcePoint(edges.getEdge());
                                       Config bends = graph.getLabelCollection(edges.getEdge());

                                       bendChoice: {
                                          if(horizontal != 0) {
                                             // The added bend makes a two-segment orthogonal
                                             // route: from start (10,20) to anchor (80,90) a
                                             // horizontal connector gives bend (10,90), otherwise
                                             // (80,20).
                                             bends.add(new Point2(edgeStart.x, edgeAnchor.y));
                                             if(!trapFlag) {
                                                break bendChoice;
                                             }
                                          }

                                          bends.add(new Point2(edgeAnchor.x, edgeStart.y));
                                       }

                                       graph.setBendsFromList(edges.getEdge(), bends);
                                       break;
                                    }
                                 }

                                 Point2 first = path.getFirstPoint();
                                 // Edges not leaving the group's first node get a point built from
                                 // their first point, negated on each mirrored axis.
                                 path.addPoint(new Point2(mirrorX != 0 ? -first.x : first.x, mirrorY != 0 ? -first.y : first.y));
                                 break;
                              }

                              edges.next();
                              if(trapFlag) {
                                 break;
                              }
                           }

                           // Once its component has been moved the dummy is removed and the next
                           // ComponentInfo is taken.
                           graph.removeNode(info.node);
                           k++;
                           if(!trapFlag) {
                              continue placement;
                           }
                        }

                        // After the last component, flag carries compactMode into the flip test
                        // below.
                        flag = this.isCompactMode() ? 1 : 0;
                        break;
                     }

                     // in compact mode the whole drawing is flipped when most components were mirrored
                     if(flag != 0 && (sumX < 0 || sumY < 0)) {
                        NodeCursor allNodes = graph.getNodeCursor();

                        while(allNodes.valid()) {
                           Node node = allNodes.node();
                           MutableBounds nodeBounds = graph.getNodeLayout(node);
                           if(trapFlag) {
                              return;
                           }

                           if(sumX < 0) {
                              // Reflects the box across x = 0: x 10 and width 20 cover 10 to 30
                              // and end up covering -30 to -10; the y reflection below works the
                              // same way.
                              nodeBounds.setLocation(-nodeBounds.getX() - nodeBounds.getWidth(), nodeBounds.getY());
                           }

                           if(sumY < 0) {
                              nodeBounds.setLocation(nodeBounds.getX(), -nodeBounds.getY() - nodeBounds.getHeight());
                           }

                           EdgeCursor outEdges = node.outEdges();

                           outgoing:
                           while(true) {
                              nextNode: {
                                 if(outEdges.valid()) {
                                    Edge edge = outEdges.getEdge();
                                    LayoutPath path = graph.getEdgeLayout(edge);
                                    Point2 first = path.getFirstPoint();
                                    if(!trapFlag) {
                                       // An outgoing edge's end points are handled through
                                       // addPoint and removePoint with negated copies, and its
                                       // bends in the label collection are negated cell by cell,
                                       // then written back with setBendsFromList.
                                       path.addPoint(new Point2(sumX < 0 ? -first.x : first.x, sumY < 0 ? -first.y : first.y));
                                       Point2 last = path.getLastPoint();
                                       path.removePoint(new Point2(sumX < 0 ? -last.x : last.x, sumY < 0 ? -last.y : last.y));
                                       Config bends = graph.getLabelCollection(edge);
                                       ListCell cell = bends.firstCell();

                                       while(true) {
                                          ListCell current = cell;

                                          while(true) {
                                             if(current != null) {
                                                Point2 bend = (Point2)current.getInfo();
                                                cell = current;
                                                if(trapFlag) {
                                                   break;
                                                }

                                                cell.setInfo(new Point2(sumX < 0 ? -bend.x : bend.x, sumY < 0 ? -bend.y : bend.y));
                                                current = current.getNext();
                                                if(!trapFlag) {
                                                   continue;
                                                }
                                             }

                                             graph.setBendsFromList(edge, bends);
                                             outEdges.next();
                                             if(trapFlag) {
                                                break nextNode;
                                             }

                                             continue outgoing;
                                          }
                                       }
                                    }

                                    break;
                                 }
                              }

                              allNodes.next();
                              break;
                           }

                           if(trapFlag) {
                              break;
                           }
                        }
                     }

                     components.clear();
                     return;
                  }
               }

               count = i;
               limit = components.size();
               phase = 1;
            }
         }
      }
   }

   /**
    * The filter is registered only for the duration of the inner layouter's run and removed
    * afterwards.
    */
   protected void layoutWithFilter(LayoutGraph graph, DataMap filter) {
      LayouterKeys innerLayouter = this.getChild();
      graph.setDataProvider(dummyNodeKey, filter);
      innerLayouter.doLayout(graph);
      graph.removeDataProvider(dummyNodeKey);
   }

   public LayouterKeys getChild() {
      return this.innerLayouter;
   }

   /**
    * Holds a single child: a second call replaces the first.
    */
   public void addChild(LayouterKeys childLayouter) {
      this.innerLayouter = childLayouter;
   }

   public LayouterKeys getOuterLayouter() {
      return this.outerLayouter;
   }

   public void setOuterLayouter(LayouterKeys layouter) {
      this.outerLayouter = layouter;
   }

   public boolean isCompactMode() {
      return this.compactMode;
   }

   /**
    * When true, doLayout may flip the final drawing on either axis after placement.
    */
   public void setCompactMode(boolean b) {
      this.compactMode = b;
   }

   /**
    * Record of one collapsed component: node is its dummy, edge the connector from the group's
    * first node, bounds its extent in its own layout, group its nodes and groupPaths its edges.
    */
   static final class ComponentInfo {
      public Node node;
      public Edge edge;
      public Rectangle2D bounds;
      public NodeList group;
      public EdgeList groupPaths;
   }

   /**
    * Exposes only getBool; every other accessor throws UnsupportedOperationException. The set
    * is held by reference, so nodes added to it later are selected too.
    */
   static final class NodeSetFilter implements DataMap {
      private Set allowedNodes;

      NodeSetFilter(Set nodeSet) {
         this.allowedNodes = nodeSet;
      }

      public Object get(Object o) {
         throw new UnsupportedOperationException("Objects not supported!");
      }

      public boolean getBool(Object o) {
         return this.allowedNodes.contains(o);
      }

      public double getDouble(Object o) {
         throw new UnsupportedOperationException("doubles not supported!");
      }

      public int getInt(Object o) {
         throw new UnsupportedOperationException("ints not supported!");
      }
   }
}
