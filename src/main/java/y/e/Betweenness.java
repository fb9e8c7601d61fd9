/*
 * Computes shortest-path betweenness for nodes, edges or both, each in an unweighted and a
 * weighted form, and adds the results onto the centrality maps passed in rather than overwriting
 * them. Every method runs one search per source node. Unweighted graphs use a breadth-first search
 * with a FIFO queue; weighted ones use a priority-queue search keyed by tentative distance. The
 * search records each reached node's shortest-path count and predecessors and pushes nodes onto a
 * stack as they are settled. Popping that stack afterwards visits nodes farthest first, so a
 * node's dependency is complete before it is passed back to its predecessors and credited to the
 * caller's maps. The weighted node method uses the private helpers checkFinite, putOrUpdate and
 * edgeWeight; the weighted edge and combined methods use only edgeWeight.
 */
package y.e;

import graph.algorithms.Deadline;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Betweenness centrality of nodes and edges, summed over shortest paths from every node.
// If directed is set, only outgoing edges are followed; otherwise incoming edges are used as well.
class Betweenness
{
  /**
   * Tie tolerance of path lengths in weighted node betweenness; the weight helper's threshold has
   * the same value.
   */
  static final double TIE_TOLERANCE = 0.0001;

  // Adds the node betweenness of every node to centrality, counting unweighted shortest paths.
  protected static void nodeBetweenness(y.graph.Graph graph, y.graph.NodeMap centrality, boolean directed) {
    // The stop flag is copied once at entry, so every later test of guard in this method sees this
    // value and not later changes to Deadline.stopRequested.
    boolean guard = Deadline.stopRequested;
    // edgeCount() also sizes the edge maps in this class. With no edges, no shortest path passes
    // through any node, so the method returns and leaves centrality as it was rather than zeroing
    // it.
    if (graph.edgeCount() == 0) {
      return;
    }
    // nodeCount sizes the four per-node working maps and the FIFO queue; the maps are reused for
    // every source and reset at the start of each one.
    int nodeCount = graph.nodeCount();
    // pathCounts holds, for the current source, the number of shortest paths reaching each node;
    // the counts are doubles, and a sum that exceeds the largest finite double is caught before it
    // is stored.
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    // distances holds the BFS level from the current source, with -1 marking a node not yet
    // reached.
    y.graph.NodeMap distances = y.util.Maps.createMap(new int[nodeCount]);
    // predecessors holds, per node, the nodes one level closer to the source from which a shortest
    // path arrives; a node is listed once per connecting edge, so parallel edges give duplicate
    // entries.
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    // dependencies gathers the current source's dependency on each node while the stack is
    // unwound; it is zeroed for every source.
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    // Each node in turn becomes the source; its search and unwinding finish before sources.next()
    // advances at the end of the unwinding loop.
    y.graph.NodeCursor sources = graph.nodes();
    l1: while (true) {
      // state is nonzero while sources remain; once the cursor is exhausted the l2 loop is skipped
      // and control falls through to the map disposal after it.
      int state = sources.ok() ? 1 : 0;
      y.graph.Graph g;
      l2: while (state != 0) {
        y.graph.Node node = sources.node();
        l3: while (true) {
          y.graph.Node source = node;
          // A fresh stack per source collects nodes in the order they leave the queue.
          ArrayList stack = new ArrayList<>();
          g = graph;
          // With the stop flag set, the method returns here on the first source, before any
          // centrality value changes, disposing only distances.
          if (guard) {
            g.disposeNodeMap(distances);
            return;
          }
          // Every node is reset for the new source: an empty predecessor list and zero dependency,
          // plus count 1 at distance 0 for the source and count 0 at distance -1 for every other
          // node.
          y.graph.NodeCursor nodes = g.nodes();
          while (nodes.ok()) {
            y.graph.Node n = nodes.node();
            predecessors.set(n, new ArrayList());
            dependencies.setDouble(n, 0.0);
            node = n;
            if (guard) {
              continue l3;
            }
            if (node != source) {
              pathCounts.setDouble(n, 0.0);
              distances.setInt(n, -1);
              if (guard) {
                pathCounts.setDouble(n, 1.0);
                distances.setInt(n, 0);
              }
            } else {
              pathCounts.setDouble(n, 1.0);
              distances.setInt(n, 0);
            }
            nodes.next();
            if (guard) {
              break;
            }
          }
          // A node is enqueued only while its distance is still -1, so each node enters the queue
          // at most once per source and it never holds more than nodeCount entries.
          app.cursor.ObjectQueue queue = new app.cursor.ObjectQueue(nodeCount);
          queue.add(source);
          l5: while (true) {
            // check is 1 once the frontier is exhausted; that ends the search phase and passes
            // control to the unwinding loop with popping 0.
            int check = queue.isEmpty() ? 1 : 0;
            y.graph.Node v = null;
            Object item = null;
            int popping;
            l6: while (true) {
              if (check != 0) {
                popping = 0;
                break;
              }
              v = (y.graph.Node) queue.removeFirst();
              // Pushing at dequeue time leaves the stack in BFS order, which the unwinding relies
              // on to see deeper nodes before shallower ones.
              stack.add(v);
              y.graph.Edge edge = v.firstOutEdge();
              int test;
              while (true) {
                if (edge == null) {
                  test = directed ? 1 : 0;
                  break;
                }
                y.graph.Node w = edge.target();
                test = distances.getInt(w);
                if (guard) {
                  break;
                }
                // A negative distance means w is reached for the first time now: it is enqueued
                // once and placed one level below v.
                if (test < 0) {
                  queue.add(w);
                  distances.setInt(w, distances.getInt(v) + 1);
                }
                // This test also holds for a w found earlier on the same level, so w collects
                // counts from every shortest predecessor. Example: with edges a→b, a→c, b→d, c→d
                // and source a, d is reached from b and from c, ending with count 1 + 1 = 2 and
                // predecessors [b, c].
                if (distances.getInt(w) == distances.getInt(v) + 1) {
                  // A sum of doubles beyond the largest finite double becomes positive infinity,
                  // which this comparison detects before the count is stored.
                  if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                    throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                  }
                  pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                  ArrayList preds = (ArrayList) predecessors.get(w);
                  preds.add(v);
                  predecessors.set(w, preds);
                }
                edge = edge.nextOutEdge();
                if (guard) {
                  test = directed ? 1 : 0;
                  break;
                }
              }
              // Directed mode stops after the out-edges. Otherwise the inEdge chain is scanned
              // with the same rules, taking w from source() instead of target().
              if (test != 0) {
                continue l5;
              }
              // In undirected mode v's in-edges are scanned after its out-edges, so every edge can
              // be walked both ways and each node pair is counted once from each end.
              item = v.firstInEdge();
              if (!guard) {
                Object inEdge = item;
                do {
                  if (inEdge == null) {
                    continue l5;
                  }
                  y.graph.Node w = ((y.graph.Edge) inEdge).source();
                  check = distances.getInt(w);
                  if (guard) {
                    continue l6;
                  }
                  if (check < 0) {
                    queue.add(w);
                    distances.setInt(w, distances.getInt(v) + 1);
                  }
                  if (distances.getInt(w) == distances.getInt(v) + 1) {
                    if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                      throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                    }
                    pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                    ArrayList preds = (ArrayList) predecessors.get(w);
                    preds.add(v);
                    predecessors.set(w, preds);
                  }
                  inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                } while (!guard);
                popping = 0;
                break;
              }
              popping = 1;
              break;
            }
            // Pops nodes in order of non-increasing distance and accumulates dependencies.
            l8: while (true) {
              int test;
              if (popping != 0) {
                // item holds v's predecessor list, loaded when v was popped from the stack.
                ArrayList preds = (ArrayList) item;
                int size = preds.size();
                while (true) {
                  if (size != 0) {
                    y.graph.Node w = (y.graph.Node) preds.get(size - 1);
                    // Each predecessor w gets pathCounts(w)/pathCounts(v) of (1 + dependency of
                    // v). On the diamond a→b, a→c, b→d, c→d from source a, popping d gives b and c
                    // each 1·(1+0)/2 = 0.5; popping b then gives a 1·(1+0.5)/1 = 1.5.
                    double value = dependencies.getDouble(w) + pathCounts.getDouble(w) * (1.0 + dependencies.getDouble(v)) / pathCounts.getDouble(v);
                    // No double compares greater than positive infinity, so test is 0 exactly when
                    // the value has become positive infinity and -1 otherwise.
                    test = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (guard) {
                      break;
                    }
                    if (test == 0) {
                      throw new ArithmeticException("Centrality index of " + w + " too high");
                    }
                    dependencies.setDouble(w, value);
                    size--;
                    if (!guard) {
                      continue;
                    }
                  }
                  // The source is never credited: its dependency covers paths that start at it
                  // rather than pass through it.
                  if (v != source) {
                    // Example: on the undirected path a–b–c, source a gives b a dependency of 1
                    // for the path to c, and source c gives b another 1, so b ends 2 higher.
                    double value = centrality.getDouble(v) + dependencies.getDouble(v);
                    state = value > Double.POSITIVE_INFINITY ? 1
                        : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (!guard) {
                      if (state == 0) {
                        throw new ArithmeticException("Centrality index of " + v + " too high");
                      }
                      centrality.setDouble(v, value);
                      if (guard) {
                        break l8;
                      }
                      popping = 0;
                      continue l8;
                    }
                    continue l2;
                  }
                  popping = 0;
                  continue l8;
                }
              } else {
                // With popping 0 the next node comes off the stack; an empty stack ends the
                // unwinding for this source.
                test = stack.isEmpty() ? 1 : 0;
              }
              if (test != 0) {
                break;
              }
              v = (y.graph.Node) stack.remove(stack.size() - 1);
              item = predecessors.get(v);
              popping = 1;
            }
            // Unwinding is done for this source; advancing the cursor and restarting l1 re-tests
            // sources.ok().
            sources.next();
            if (guard) {
              break;
            }
            continue l1;
          }
          break;
        }
        break;
      }
      // Reached once the sources are exhausted; the four working maps are passed to disposeNodeMap
      // before returning.
      graph.disposeNodeMap(pathCounts);
      graph.disposeNodeMap(dependencies);
      graph.disposeNodeMap(predecessors);
      g = graph;
      g.disposeNodeMap(distances);
      return;
    }
  }

  // Adds the node betweenness of every node to centrality, using weighted shortest paths.
  protected static void nodeBetweenness(y.graph.Graph graph, y.graph.NodeMap centrality, y.graph.DataMap weights, boolean directed) {
    // As in the unweighted variant, the stop flag is copied once and a graph without edges returns
    // with centrality untouched.
    boolean guard = Deadline.stopRequested;
    if (graph.edgeCount() == 0) {
      return;
    }
    // The maps are sized by nodeCount and reused for all sources; each is reset in the per-source
    // loop below.
    int nodeCount = graph.nodeCount();
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    // distances holds tentative weighted distances, with MAX_VALUE meaning unreached; a node's
    // value is treated as final once it is polled.
    y.graph.NodeMap distances = y.util.Maps.createMap(new double[nodeCount]);
    // finished marks polled nodes; edges into them are never relaxed again, which keeps their
    // counts and predecessor lists fixed.
    y.graph.NodeMap finished = y.util.Maps.createBoolNodeMap(new boolean[nodeCount]);
    // The queue is created once and cleared for each source; priorities are tentative distances,
    // and putOrUpdate uses contains to choose between put and update.
    app.collections.NodeDoubleQueue queue = new app.collections.NodeDoubleQueue(graph);
    y.graph.NodeCursor sources = graph.nodes();
    while (sources.ok()) {
      y.graph.Node source = sources.node();
      // Polled nodes are pushed after the source, so the stack runs from the source outward.
      List stack = new ArrayList<>();
      y.graph.NodeCursor nodes = graph.nodes();
      while (true) {
        if (nodes.ok()) {
          y.graph.Node n = nodes.node();
          predecessors.set(n, new ArrayList());
          dependencies.setDouble(n, 0.0);
          pathCounts.setDouble(n, 0.0);
          distances.setDouble(n, Double.MAX_VALUE);
          finished.setBool(n, false);
          nodes.next();
          if (guard) {
            break;
          }
          if (!guard) {
            continue;
          }
        }
        // The source starts settled at distance 0 with one path; marking it finished stops later
        // relaxations from giving it predecessors.
        distances.setDouble(source, 0.0);
        pathCounts.setDouble(source, 1.0);
        finished.setBool(source, true);
        queue.clear();
        break;
      }
      // The source's neighbours are seeded directly with their adjusted edge weight and the source
      // as predecessor; their path counts stay 0 until they are polled and summed from that list.
      y.graph.Edge edge = source.firstOutEdge();
      l2: while (true) {
        l3: {
          if (edge != null) {
            y.graph.Node n = edge.target();
            // edgeWeight maps weights below 0.0001 to 1, and checkFinite then rejects an infinite
            // or NaN weight before it reaches the queue.
            double weight = edgeWeight(weights, edge);
            checkFinite(weight, n);
            distances.setDouble(n, weight);
            putOrUpdate(queue, n, weight);
            ((Collection) predecessors.get(n)).add(source);
            edge = edge.nextOutEdge();
            if (guard) {
              break l3;
            }
            if (!guard) {
              continue;
            }
          }
          if (!directed) {
            y.graph.Edge inEdge = source.firstInEdge();
            do {
              if (inEdge == null) {
                break;
              }
              // In undirected mode in-edges of the source seed their source() end the same way.
              y.graph.Node n = inEdge.source();
              double weight = edgeWeight(weights, inEdge);
              checkFinite(weight, n);
              distances.setDouble(n, weight);
              putOrUpdate(queue, n, weight);
              ((Collection) predecessors.get(n)).add(source);
              inEdge = inEdge.nextInEdge();
              if (guard) {
                break l2;
              }
            } while (!guard);
          }
        }
        // The source goes on the stack first and is therefore popped last; its predecessor list is
        // empty, so it passes nothing on.
        stack.add(source);
        break;
      }
      l5: while (true) {
        boolean check = queue.isEmpty();
        y.graph.Node v = null;
        Object item = null;
        int popping;
        l6: while (true) {
          if (check) {
            popping = 0;
            break;
          }
          // poll takes the next node from the distance-keyed queue, and its tentative distance is
          // used as final from here on.
          v = queue.poll();
          double distance = distances.getDouble(v);
          stack.add(v);
          // Marking v finished before relaxing its edges means a self-loop on v is skipped.
          finished.setBool(v, true);
          List preds = (List) predecessors.get(v);
          int size = preds.size();
          while (true) {
            if (size != 0) {
              // The count is summed only now, when v's predecessor list is final, because a
              // shorter route found earlier may have cleared and refilled it. Example: if w had
              // predecessors [a] and a shorter route through b then appeared, the list became [b]
              // and only b's count is used.
              pathCounts.setDouble(v, pathCounts.getDouble(v) + pathCounts.getDouble(preds.get(size - 1)));
              size--;
              if (!guard) {
                if (!guard) {
                  continue;
                }
                checkFinite(pathCounts.getDouble(v), v);
              }
            } else {
              checkFinite(pathCounts.getDouble(v), v);
            }
            y.graph.Edge outEdge = v.firstOutEdge();
            boolean skip;
            while (true) {
              if (outEdge != null) {
                y.graph.Node w = outEdge.target();
                // Only nodes not yet polled are relaxed; a finished w keeps its count and
                // predecessors.
                skip = finished.getBool(w);
                if (guard) {
                  break;
                }
                l9: {
                  if (!skip) {
                    double oldDistance = distances.getDouble(w);
                    double newDistance = distance + edgeWeight(weights, outEdge);
                    checkFinite(newDistance, v);
                    // Distances within TIE_TOLERANCE count as equal, so v becomes an extra
                    // predecessor and w's distance and queue entry stay as they are. Example: with
                    // 3.0 stored, v at 1.0 with weight 2.00005 gives 3.00005, a tie.
                    if (Math.abs(newDistance - oldDistance) < TIE_TOLERANCE) {
                      ((Collection) predecessors.get(w)).add(v);
                      if (!guard) {
                        break l9;
                      }
                    }
                    // A strictly shorter route replaces w's predecessors with v alone and lowers
                    // its queue priority.
                    if (newDistance < oldDistance) {
                      distances.setDouble(w, newDistance);
                      putOrUpdate(queue, w, newDistance);
                      Collection wPreds = (Collection) predecessors.get(w);
                      wPreds.clear();
                      wPreds.add(v);
                    }
                  }
                }
                outEdge = outEdge.nextOutEdge();
                if (!guard) {
                  continue;
                }
              }
              // In directed mode only out-edges are relaxed; otherwise in-edges follow, taking w
              // from source().
              skip = directed;
              break;
            }
            if (!skip) {
              // The in-edge pass applies the same finished, tie and shorter rules as the out-edge
              // pass.
              item = v.firstInEdge();
              if (!guard) {
                Object inEdge = item;
                do {
                  if (inEdge == null) {
                    continue l5;
                  }
                  y.graph.Node w = ((y.graph.Edge) inEdge).source();
                  check = finished.getBool(w);
                  if (guard) {
                    continue l6;
                  }
                  l10: {
                    if (!check) {
                      double oldDistance = distances.getDouble(w);
                      double newDistance = distance + edgeWeight(weights, (y.graph.Edge) inEdge);
                      checkFinite(newDistance, v);
                      if (Math.abs(newDistance - oldDistance) < TIE_TOLERANCE) {
                        ((Collection) predecessors.get(w)).add(v);
                        if (!guard) {
                          break l10;
                        }
                      }
                      if (newDistance < oldDistance) {
                        distances.setDouble(w, newDistance);
                        putOrUpdate(queue, w, newDistance);
                        Collection wPreds = (Collection) predecessors.get(w);
                        wPreds.clear();
                        wPreds.add(v);
                      }
                    }
                  }
                  inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                } while (!guard);
                popping = 0;
                break;
              }
              popping = 1;
              break;
            }
            continue l5;
          }
          break;
        }
        // Pops nodes in order of non-increasing distance and accumulates dependencies.
        l11: while (true) {
          if (popping != 0) {
            // item holds the predecessor list of the node just popped.
            List preds = (List) item;
            int size = preds.size();
            while (size != 0) {
              y.graph.Node w = (y.graph.Node) preds.get(size - 1);
              // Same dependency recurrence as the unweighted method, over predecessors chosen
              // within TIE_TOLERANCE; checkFinite stops on infinity or NaN.
              double value = dependencies.getDouble(w) + pathCounts.getDouble(w) * (1.0 + dependencies.getDouble(v)) / pathCounts.getDouble(v);
              checkFinite(value, w);
              dependencies.setDouble(w, value);
              size--;
              if (guard) {
                popping = 0;
                continue l11;
              }
              if (guard) {
                break;
              }
            }
            // The source, popped last, is never credited.
            if (v == source) {
              popping = 0;
              continue;
            }
            // Only non-source nodes add their dependency for this source to the caller's total.
            double value = centrality.getDouble(v) + dependencies.getDouble(v);
            checkFinite(value, v);
            centrality.setDouble(v, value);
            if (guard) {
              break;
            }
            if (!guard) {
              popping = 0;
              continue;
            }
          } else if (!stack.isEmpty()) {
            // The next node is popped, and its predecessor list is loaded for the loop above.
            v = (y.graph.Node) stack.remove(stack.size() - 1);
            item = predecessors.get(v);
            popping = 1;
            continue;
          }
          // Stack empty: advance to the next source; the outer while re-tests sources.ok().
          sources.next();
          break;
        }
        if (guard) {
          return;
        }
        break;
      }
    }
  }

  // Adds the edge betweenness of every edge to centrality, counting unweighted shortest paths.
  protected static void edgeBetweenness(y.graph.Graph graph, y.graph.EdgeSet centrality, boolean directed) {
    // As in the node method, the stop flag is copied once and an edgeless graph returns leaving
    // centrality unchanged.
    boolean guard = Deadline.stopRequested;
    if (graph.edgeCount() == 0) {
      return;
    }
    int nodeCount = graph.nodeCount();
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap distances = y.util.Maps.createMap(new int[nodeCount]);
    // Predecessor lists here hold edges, not nodes, so each edge on a shortest path can be
    // credited during unwinding.
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    // There is one value per edge, sized by edgeCount().
    y.graph.EdgeSet edgeDependencies = y.util.Maps.createDoubleEdgeMap(new double[graph.edgeCount()]);
    // dependencies is the per-node dependency that feeds each edge's share.
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeCursor sources = graph.nodes();
    l1: while (sources.ok()) {
      y.graph.Node node = sources.node();
      l2: while (true) {
        y.graph.Node source = node;
        ArrayList stack = new ArrayList<>();
        y.graph.EdgeCursor edges = graph.edges();
        while (edges.ok()) {
          // Edge dependencies are zeroed per source; during unwinding each entry is written before
          // it is read.
          edgeDependencies.setDouble(edges.edge(), 0.0);
          edges.next();
          if (guard) {
            continue l1;
          }
          if (guard) {
            break;
          }
        }
        // The node reset matches the node method: empty edge lists, zero dependency, count 1 at
        // level 0 for the source and count 0 at level -1 for the rest.
        y.graph.NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
          y.graph.Node n = nodes.node();
          predecessors.set(n, new ArrayList());
          dependencies.setDouble(n, 0.0);
          node = n;
          if (guard) {
            continue l2;
          }
          if (node != source) {
            pathCounts.setDouble(n, 0.0);
            distances.setInt(n, -1);
            if (guard) {
              pathCounts.setDouble(n, 1.0);
              distances.setInt(n, 0);
            }
          } else {
            pathCounts.setDouble(n, 1.0);
            distances.setInt(n, 0);
          }
          nodes.next();
          if (guard) {
            break;
          }
        }
        app.cursor.ObjectQueue queue = new app.cursor.ObjectQueue(nodeCount);
        queue.add(source);
        l5: while (true) {
          int check = queue.isEmpty() ? 1 : 0;
          y.graph.Node v = null;
          Object item = null;
          int popping;
          l6: while (true) {
            if (check != 0) {
              popping = 0;
              break;
            }
            v = (y.graph.Node) queue.removeFirst();
            stack.add(v);
            y.graph.Edge edge = v.firstOutEdge();
            while (true) {
              int test;
              if (edge != null) {
                // Discovery and counting follow the node method, with the connecting edge recorded
                // instead of v.
                y.graph.Node w = edge.target();
                test = distances.getInt(w);
                if (!guard) {
                  if (test < 0) {
                    queue.add(w);
                    distances.setInt(w, distances.getInt(v) + 1);
                  }
                  if (distances.getInt(w) == distances.getInt(v) + 1) {
                    if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                      throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                    }
                    pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                    ArrayList preds = (ArrayList) predecessors.get(w);
                    // The edge itself is recorded, so two parallel edges from v to w count as two
                    // predecessors, each adding v's count to w.
                    preds.add(edge);
                    predecessors.set(w, preds);
                  }
                  edge = edge.nextOutEdge();
                  if (!guard) {
                    continue;
                  }
                  test = directed ? 1 : 0;
                }
              } else {
                test = directed ? 1 : 0;
              }
              if (test == 0) {
                // Undirected mode walks in-edges backwards, with w taken from the edge's source().
                item = v.firstInEdge();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l5;
                    }
                    y.graph.Node w = ((y.graph.Edge) inEdge).source();
                    check = distances.getInt(w);
                    if (guard) {
                      continue l6;
                    }
                    if (check < 0) {
                      queue.add(w);
                      distances.setInt(w, distances.getInt(v) + 1);
                    }
                    if (distances.getInt(w) == distances.getInt(v) + 1) {
                      if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                        throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                      }
                      pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                      ArrayList preds = (ArrayList) predecessors.get(w);
                      preds.add(inEdge);
                      predecessors.set(w, preds);
                    }
                    inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                  } while (!guard);
                  popping = 0;
                  break;
                }
                popping = 1;
                break;
              }
              continue l5;
            }
            break;
          }
          // Pops nodes in order of non-increasing distance and accumulates edge dependencies.
          l8: while (true) {
            if (popping != 0) {
              // item holds the predecessor edges of the node just popped.
              ArrayList preds = (ArrayList) item;
              int index = preds.size() - 1;
              do {
                if (index < 0) {
                  popping = 0;
                  continue l8;
                }
                y.graph.Edge predEdge = (y.graph.Edge) preds.get(index);
                // opposite(v) yields the predecessor node whichever way the edge points, which is
                // needed for in-edges walked backwards in undirected mode.
                y.graph.Node w = predEdge.opposite(v);
                // The node dependency uses the same recurrence as the node method, divided before
                // multiplied.
                dependencies.setDouble(w, dependencies.getDouble(w) + pathCounts.getDouble(w) / pathCounts.getDouble(v) * (dependencies.getDouble(v) + 1.0));
                // The edge's share is pathCounts(w)/pathCounts(v)·(1 + dependency of v). On the
                // diamond a→b, a→c, b→d, c→d from source a, b→d and c→d each get 1/2·(1+0) = 0.5,
                // then a→b gets 1/1·(1+0.5) = 1.5: the path to b plus half of those to d.
                edgeDependencies.setDouble(predEdge, pathCounts.getDouble(w) / pathCounts.getDouble(v) * (dependencies.getDouble(v) + 1.0));
                // An edge lies in at most one predecessor list per source, since only one of its
                // ends can be exactly one level below the other, so each edge is credited at most
                // once per source.
                centrality.setDouble(predEdge, centrality.getDouble(predEdge) + edgeDependencies.getDouble(predEdge));
                index--;
                if (guard || guard) {
                  break l8;
                }
              } while (!guard);
            } else if (!stack.isEmpty()) {
              // The source is popped last; its edge list is empty, so it credits no edge.
              v = (y.graph.Node) stack.remove(stack.size() - 1);
              item = predecessors.get(v);
              popping = 1;
              continue;
            }
            // Stack empty: advance to the next source and restart at l1.
            sources.next();
            break;
          }
          if (guard) {
            return;
          }
          continue l1;
        }
      }
    }
  }

  // Adds the edge betweenness of every edge to centrality, using weighted shortest paths.
  protected static void edgeBetweenness(y.graph.Graph graph, y.graph.EdgeSet centrality, y.graph.DataMap weights, boolean directed) {
    // As in the other methods, the stop flag is copied once and a graph without edges returns at
    // once.
    boolean guard = Deadline.stopRequested;
    if (graph.edgeCount() == 0) {
      return;
    }
    int nodeCount = graph.nodeCount();
    // Tie width for this variant: two distances within 0.01 count as equal, a wider band than the
    // TIE_TOLERANCE used by the weighted node method.
    double tolerance = 0.01;
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    // finalDistances records a node's distance when it is polled and is the base for relaxing its
    // edges, while distances keeps the tentative values used for comparisons and queue priorities.
    y.graph.NodeMap finalDistances = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    y.graph.NodeMap extraValues = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap distances = y.util.Maps.createMap(new double[nodeCount]);
    // finished marks polled nodes, whose counts and predecessor edges are then fixed.
    y.graph.NodeMap finished = y.util.Maps.createBoolNodeMap(new boolean[nodeCount]);
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.EdgeSet edgeDependencies = y.util.Maps.createDoubleEdgeMap(new double[graph.edgeCount()]);
    // The queue is created once and cleared for each source after the node reset.
    app.collections.NodeDoubleQueue queue = new app.collections.NodeDoubleQueue(graph);
    y.graph.NodeCursor sources = graph.nodes();
    l1: while (sources.ok()) {
      y.graph.Node source = sources.node();
      ArrayList stack = new ArrayList<>();
      y.graph.EdgeCursor edges = graph.edges();
      while (true) {
        if (edges.ok()) {
          edgeDependencies.setDouble(edges.edge(), 0.0);
          edges.next();
          if (guard) {
            break;
          }
          if (!guard) {
            continue;
          }
        }
        y.graph.NodeCursor nodes = graph.nodes();
        y.graph.Node node;
        while (true) {
          if (nodes.ok()) {
            y.graph.Node n = nodes.node();
            predecessors.set(n, new ArrayList());
            extraValues.setDouble(n, 0.0);
            dependencies.setDouble(n, 0.0);
            node = n;
            if (guard) {
              break;
            }
            // Non-source nodes start unfinished with count 0 and both distances at MAX_VALUE; the
            // source starts finished at final distance 0 with count 1.
            if (node != source) {
              finished.setBool(n, false);
              pathCounts.setDouble(n, 0.0);
              finalDistances.setDouble(n, Double.MAX_VALUE);
              distances.setDouble(n, Double.MAX_VALUE);
              if (guard) {
                pathCounts.setDouble(n, 1.0);
                finalDistances.setDouble(n, 0.0);
                finished.setBool(n, true);
              }
            } else {
              pathCounts.setDouble(n, 1.0);
              finalDistances.setDouble(n, 0.0);
              finished.setBool(n, true);
            }
            nodes.next();
            if (!guard) {
              continue;
            }
          }
          // After the node reset the queue is emptied, and seeding starts from the source.
          queue.clear();
          node = source;
          break;
        }
        y.graph.Edge edge = node.firstOutEdge();
        int test;
        while (true) {
          if (edge != null) {
            y.graph.Node n = edge.target();
            // The raw weight is checked for positive infinity and throws; edgeWeight would pass an
            // infinite weight through unchanged.
            double rawWeight = weights.getDouble(edge);
            test = rawWeight > Double.POSITIVE_INFINITY ? 1 : rawWeight == Double.POSITIVE_INFINITY ? 0 : -1;
            if (guard) {
              break;
            }
            if (test == 0) {
              throw new ArithmeticException("Edge weight between " + source + " and " + n + " overflows double");
            }
            // Each neighbour is seeded at its adjusted edge weight, and the edge goes into its
            // predecessor list.
            distances.setDouble(n, edgeWeight(weights, edge));
            // A node already queued gets update with the new priority; put is used only for a node
            // not yet in the queue.
            if (!queue.contains(n)) {
              queue.put(n, distances.getDouble(n));
              if (guard) {
                queue.update(n, distances.getDouble(n));
              }
            } else {
              queue.update(n, distances.getDouble(n));
            }
            ArrayList preds = (ArrayList) predecessors.get(n);
            preds.add(edge);
            predecessors.set(n, preds);
            edge = edge.nextOutEdge();
            if (!guard) {
              continue;
            }
          }
          test = directed ? 1 : 0;
          break;
        }
        l5: {
          if (test == 0) {
            // In undirected mode in-edges seed their source() end the same way, recording the
            // in-edge as predecessor.
            y.graph.Edge inEdge = source.firstInEdge();
            do {
              if (inEdge == null) {
                break;
              }
              y.graph.Node n = inEdge.source();
              distances.setDouble(n, edgeWeight(weights, inEdge));
              boolean queued = queue.contains(n);
              if (guard) {
                break l5;
              }
              if (!queued) {
                queue.put(n, distances.getDouble(n));
                if (guard) {
                  queue.update(n, distances.getDouble(n));
                }
              } else {
                queue.update(n, distances.getDouble(n));
              }
              ArrayList preds = (ArrayList) predecessors.get(n);
              preds.add(inEdge);
              predecessors.set(n, preds);
              inEdge = inEdge.nextInEdge();
            } while (!guard);
          }
          // The source is pushed before any polled node, so it is unwound last.
          stack.add(source);
        }
        l7: while (true) {
          boolean check = queue.isEmpty();
          y.graph.Node v = null;
          Object item = null;
          int popping;
          l8: while (true) {
            if (check) {
              popping = 0;
              break;
            }
            // poll removes the next node by its tentative-distance priority.
            v = queue.poll();
            stack.add(v);
            // The polled tentative distance is frozen into finalDistances, and later relaxations
            // from v start from it.
            finalDistances.setDouble(v, distances.getDouble(v));
            finished.setBool(v, true);
            ArrayList preds = (ArrayList) predecessors.get(v);
            int index = preds.size() - 1;
            while (true) {
              l10: {
                if (index >= 0) {
                  // The count is summed now from the far ends of v's predecessor edges, once the
                  // list can no longer be cleared.
                  pathCounts.setDouble(v, pathCounts.getDouble(v) + pathCounts.getDouble(((y.graph.Edge) preds.get(index)).opposite(v)));
                  index--;
                  if (guard) {
                    break l10;
                  }
                  if (!guard) {
                    continue;
                  }
                }
                // A count that summed to positive infinity stops the computation with an
                // exception.
                if (pathCounts.getDouble(v) == Double.POSITIVE_INFINITY) {
                  throw new ArithmeticException("Number of Paths between " + source + " and " + v + " overflows double");
                }
              }
              y.graph.Edge outEdge = v.firstOutEdge();
              int skip;
              while (true) {
                if (outEdge != null) {
                  y.graph.Node w = outEdge.target();
                  skip = finished.getBool(w) ? 1 : 0;
                  if (guard) {
                    break;
                  }
                  l12: {
                    if (skip == 0) {
                      // Candidate distance is v's final distance plus the adjusted weight; a sum
                      // reaching infinity throws below.
                      double newDistance = finalDistances.getDouble(v) + edgeWeight(weights, outEdge);
                      double oldDistance = distances.getDouble(w);
                      if (newDistance == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                      }
                      // Example of the tie band: with 5.0 stored, a candidate of 5.004 adds the
                      // edge as another predecessor, while 4.98 is more than 0.01 below and falls
                      // through to replace the list.
                      if (Math.abs(newDistance - oldDistance) < tolerance) {
                        ArrayList wPreds = (ArrayList) predecessors.get(w);
                        wPreds.add(outEdge);
                        predecessors.set(w, wPreds);
                        if (!guard) {
                          break l12;
                        }
                      }
                      // A strictly shorter route resets w's predecessors to this edge alone and
                      // lowers its priority.
                      if (newDistance < oldDistance) {
                        distances.setDouble(w, newDistance);
                        if (!queue.contains(w)) {
                          queue.put(w, distances.getDouble(w));
                          if (guard) {
                            queue.update(w, distances.getDouble(w));
                          }
                        } else {
                          queue.update(w, distances.getDouble(w));
                        }
                        ArrayList wPreds = (ArrayList) predecessors.get(w);
                        wPreds.clear();
                        wPreds.add(outEdge);
                        predecessors.set(w, wPreds);
                      }
                    }
                  }
                  outEdge = outEdge.nextOutEdge();
                  if (!guard) {
                    continue;
                  }
                }
                // Directed mode stops after out-edges; otherwise in-edges are relaxed with the
                // same rules, taking w from source().
                skip = directed ? 1 : 0;
                break;
              }
              if (skip == 0) {
                item = v.firstInEdge();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l7;
                    }
                    y.graph.Node w = ((y.graph.Edge) inEdge).source();
                    check = finished.getBool(w);
                    if (guard) {
                      continue l8;
                    }
                    l13: {
                      if (!check) {
                        double newDistance = finalDistances.getDouble(v) + edgeWeight(weights, (y.graph.Edge) inEdge);
                        double oldDistance = distances.getDouble(w);
                        if (newDistance == Double.POSITIVE_INFINITY) {
                          throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                        }
                        if (Math.abs(newDistance - oldDistance) < tolerance) {
                          ArrayList wPreds = (ArrayList) predecessors.get(w);
                          wPreds.add(inEdge);
                          predecessors.set(w, wPreds);
                          if (!guard) {
                            break l13;
                          }
                        }
                        if (newDistance < oldDistance) {
                          distances.setDouble(w, newDistance);
                          if (!queue.contains(w)) {
                            queue.put(w, distances.getDouble(w));
                            if (guard) {
                              queue.update(w, distances.getDouble(w));
                            }
                          } else {
                            queue.update(w, distances.getDouble(w));
                          }
                          ArrayList wPreds = (ArrayList) predecessors.get(w);
                          wPreds.clear();
                          wPreds.add(inEdge);
                          predecessors.set(w, wPreds);
                        }
                      }
                    }
                    inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                  } while (!guard);
                  popping = 0;
                  break;
                }
                popping = 1;
                break;
              }
              continue l7;
            }
            break;
          }
          // Pops nodes in order of non-increasing distance and accumulates edge dependencies.
          l14: while (true) {
            if (popping != 0) {
              ArrayList preds = (ArrayList) item;
              int index = preds.size() - 1;
              do {
                if (index < 0) {
                  popping = 0;
                  continue l14;
                }
                y.graph.Edge predEdge = (y.graph.Edge) preds.get(index);
                y.graph.Node w = predEdge.opposite(v);
                // Node and edge recurrences match the unweighted edge method, applied over the
                // predecessor edges kept within the 0.01 tie band.
                dependencies.setDouble(w, dependencies.getDouble(w) + pathCounts.getDouble(w) / pathCounts.getDouble(v) * (dependencies.getDouble(v) + 1.0));
                edgeDependencies.setDouble(predEdge, pathCounts.getDouble(w) / pathCounts.getDouble(v) * (dependencies.getDouble(v) + 1.0));
                centrality.setDouble(predEdge, centrality.getDouble(predEdge) + edgeDependencies.getDouble(predEdge));
                index--;
                if (guard || guard) {
                  break l14;
                }
              } while (!guard);
            } else if (!stack.isEmpty()) {
              v = (y.graph.Node) stack.remove(stack.size() - 1);
              item = predecessors.get(v);
              popping = 1;
              continue;
            }
            // Stack empty: advance to the next source and restart at l1.
            sources.next();
            break;
          }
          if (guard) {
            return;
          }
          continue l1;
        }
      }
    }
  }

  // Adds node betweenness to nodeCentrality and edge betweenness to edgeCentrality,
  // counting unweighted shortest paths.
  protected static void betweenness(y.graph.Graph graph, y.graph.NodeMap nodeCentrality, y.graph.EdgeSet edgeCentrality, boolean directed) {
    // Same entry checks as the other methods; the combined pass does one search per source for
    // both node and edge results.
    boolean guard = Deadline.stopRequested;
    if (graph.edgeCount() == 0) {
      return;
    }
    int nodeCount = graph.nodeCount();
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap distances = y.util.Maps.createMap(new int[nodeCount]);
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    // Per-edge shares for the current source, zeroed per source and written before being read.
    y.graph.EdgeSet edgeDependencies = y.util.Maps.createDoubleEdgeMap(new double[graph.edgeCount()]);
    // edgeShares follows the same recurrence as dependencies but is evaluated divide-then-multiply
    // as in the edge methods, so node values use the node methods' arithmetic and edge values the
    // edge methods', differing at most by rounding.
    y.graph.NodeMap edgeShares = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeCursor sources = graph.nodes();
    l1: while (true) {
      int state = sources.ok() ? 1 : 0;
      l2: while (state != 0) {
        y.graph.Node node = sources.node();
        l3: while (true) {
          y.graph.Node source = node;
          ArrayList stack = new ArrayList<>();
          y.graph.EdgeCursor edges = graph.edges();
          while (edges.ok()) {
            edgeDependencies.setDouble(edges.edge(), 0.0);
            edges.next();
            if (guard) {
              continue l1;
            }
            if (guard) {
              break;
            }
          }
          y.graph.NodeCursor nodes = graph.nodes();
          while (nodes.ok()) {
            y.graph.Node n = nodes.node();
            predecessors.set(n, new ArrayList());
            dependencies.setDouble(n, 0.0);
            // Both per-node accumulators are zeroed for each source along with the predecessor
            // edge lists.
            edgeShares.setDouble(n, 0.0);
            node = n;
            if (guard) {
              continue l3;
            }
            if (node != source) {
              pathCounts.setDouble(n, 0.0);
              distances.setInt(n, -1);
              if (guard) {
                pathCounts.setDouble(n, 1.0);
                distances.setInt(n, 0);
              }
            } else {
              pathCounts.setDouble(n, 1.0);
              distances.setInt(n, 0);
            }
            nodes.next();
            if (guard) {
              break;
            }
          }
          app.cursor.ObjectQueue queue = new app.cursor.ObjectQueue(nodeCount);
          queue.add(source);
          l6: while (true) {
            int check = queue.isEmpty() ? 1 : 0;
            y.graph.Node v = null;
            Object item = null;
            int popping;
            l7: while (true) {
              if (check != 0) {
                popping = 0;
                break;
              }
              v = (y.graph.Node) queue.removeFirst();
              stack.add(v);
              y.graph.Edge edge = v.firstOutEdge();
              while (true) {
                int test;
                if (edge != null) {
                  y.graph.Node w = edge.target();
                  test = distances.getInt(w);
                  if (!guard) {
                    if (test < 0) {
                      queue.add(w);
                      distances.setInt(w, distances.getInt(v) + 1);
                    }
                    if (distances.getInt(w) == distances.getInt(v) + 1) {
                      if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                        throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                      }
                      pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                      ArrayList preds = (ArrayList) predecessors.get(w);
                      // Predecessors are stored as edges so the unwinding can credit edges, while
                      // opposite() still recovers the predecessor node.
                      preds.add(edge);
                      predecessors.set(w, preds);
                    }
                    edge = edge.nextOutEdge();
                    if (!guard) {
                      continue;
                    }
                    test = directed ? 1 : 0;
                  }
                } else {
                  test = directed ? 1 : 0;
                }
                if (test == 0) {
                  // In undirected mode in-edges are walked backwards with the same level and count
                  // rules.
                  item = v.firstInEdge();
                  if (!guard) {
                    Object inEdge = item;
                    do {
                      if (inEdge == null) {
                        continue l6;
                      }
                      y.graph.Node w = ((y.graph.Edge) inEdge).source();
                      check = distances.getInt(w);
                      if (guard) {
                        continue l7;
                      }
                      if (check < 0) {
                        queue.add(w);
                        distances.setInt(w, distances.getInt(v) + 1);
                      }
                      if (distances.getInt(w) == distances.getInt(v) + 1) {
                        if (pathCounts.getDouble(w) + pathCounts.getDouble(v) > Double.MAX_VALUE) {
                          throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                        }
                        pathCounts.setDouble(w, pathCounts.getDouble(w) + pathCounts.getDouble(v));
                        ArrayList preds = (ArrayList) predecessors.get(w);
                        preds.add(inEdge);
                        predecessors.set(w, preds);
                      }
                      inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                    } while (!guard);
                    popping = 0;
                    break;
                  }
                  popping = 1;
                  break;
                }
                continue l6;
              }
              break;
            }
            // Pops nodes in order of non-increasing distance and accumulates node and edge dependencies.
            l9: while (true) {
              int test;
              if (popping != 0) {
                ArrayList preds = (ArrayList) item;
                int index = preds.size() - 1;
                while (true) {
                  if (index >= 0) {
                    // predEdge is credited and its far end w receives both node and edge
                    // dependency from v.
                    y.graph.Edge predEdge = (y.graph.Edge) preds.get(index);
                    y.graph.Node w = predEdge.opposite(v);
                    // Node dependency in the node methods' form, with the same positive-infinity
                    // test before storing.
                    double value = dependencies.getDouble(w) + pathCounts.getDouble(w) * (1.0 + dependencies.getDouble(v)) / pathCounts.getDouble(v);
                    test = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (guard) {
                      break;
                    }
                    if (test == 0) {
                      throw new ArithmeticException("Centrality index of " + w + " too high");
                    }
                    dependencies.setDouble(w, value);
                    // edgeShares carries v's accumulated share back to w; it feeds only the edge
                    // values.
                    edgeShares.setDouble(w, edgeShares.getDouble(w) + pathCounts.getDouble(w) / pathCounts.getDouble(v) * (edgeShares.getDouble(v) + 1.0));
                    // Edge value as in edgeBetweenness: pathCounts(w)/pathCounts(v)·(1 + share of
                    // v).
                    edgeDependencies.setDouble(predEdge, pathCounts.getDouble(w) / pathCounts.getDouble(v) * (edgeShares.getDouble(v) + 1.0));
                    // The edge's share for this source is added to the caller's edge total.
                    edgeCentrality.setDouble(predEdge, edgeCentrality.getDouble(predEdge) + edgeDependencies.getDouble(predEdge));
                    index--;
                    if (!guard) {
                      continue;
                    }
                  }
                  // As in the node methods, the source's own dependency is never added to its
                  // centrality.
                  if (v != source) {
                    double value = nodeCentrality.getDouble(v) + dependencies.getDouble(v);
                    state = value > Double.POSITIVE_INFINITY ? 1
                        : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (!guard) {
                      if (state == 0) {
                        throw new ArithmeticException("Centrality index of " + v + " too high");
                      }
                      nodeCentrality.setDouble(v, value);
                      if (guard) {
                        break l9;
                      }
                      popping = 0;
                      continue l9;
                    }
                    continue l2;
                  }
                  popping = 0;
                  continue l9;
                }
              } else {
                test = stack.isEmpty() ? 1 : 0;
              }
              if (test != 0) {
                break;
              }
              v = (y.graph.Node) stack.remove(stack.size() - 1);
              item = predecessors.get(v);
              popping = 1;
            }
            // Stack empty: advance the source cursor; l1 re-tests sources.ok() and the method
            // returns once sources are exhausted.
            sources.next();
            if (guard) {
              return;
            }
            continue l1;
          }
        }
      }
      // Sources exhausted; results are already in the caller's maps.
      return;
    }
  }

  // Adds node betweenness to nodeCentrality and edge betweenness to edgeCentrality,
  // using weighted shortest paths.
  protected static void betweenness(y.graph.Graph graph, y.graph.NodeMap nodeCentrality, y.graph.EdgeSet edgeCentrality, y.graph.DataMap weights, boolean directed) {
    // Same entry checks as the other methods.
    boolean guard = Deadline.stopRequested;
    if (graph.edgeCount() == 0) {
      return;
    }
    int nodeCount = graph.nodeCount();
    // Tie band of 0.01, the same as the weighted edge method and wider than TIE_TOLERANCE.
    double tolerance = 0.01;
    y.graph.NodeMap pathCounts = y.util.Maps.createMap(new double[nodeCount]);
    // finalDistances is set when a node is polled and is the base for relaxing its edges.
    y.graph.NodeMap finalDistances = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap predecessors = y.util.Maps.createMap(new ArrayList[nodeCount]);
    y.graph.NodeMap dependencies = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap distances = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.NodeMap finished = y.util.Maps.createBoolNodeMap(new boolean[nodeCount]);
    // Per-node edge share, following the dependency recurrence in divide-then-multiply form.
    y.graph.NodeMap edgeShares = y.util.Maps.createMap(new double[nodeCount]);
    y.graph.EdgeSet edgeDependencies = y.util.Maps.createDoubleEdgeMap(new double[graph.edgeCount()]);
    app.collections.NodeDoubleQueue queue = new app.collections.NodeDoubleQueue(graph);
    y.graph.NodeCursor sources = graph.nodes();
    l1: while (true) {
      int state = sources.ok() ? 1 : 0;
      l2: while (state != 0) {
        y.graph.Node source = sources.node();
        ArrayList stack = new ArrayList<>();
        y.graph.EdgeCursor edges = graph.edges();
        while (edges.ok()) {
          edgeDependencies.setDouble(edges.edge(), 0.0);
          edges.next();
          if (guard) {
            continue l1;
          }
          if (guard) {
            break;
          }
        }
        y.graph.NodeCursor nodes = graph.nodes();
        y.graph.Node node;
        while (true) {
          if (nodes.ok()) {
            y.graph.Node n = nodes.node();
            predecessors.set(n, new ArrayList());
            dependencies.setDouble(n, 0.0);
            edgeShares.setDouble(n, 0.0);
            node = n;
            if (guard) {
              break;
            }
            if (node != source) {
              finished.setBool(n, false);
              pathCounts.setDouble(n, 0.0);
              finalDistances.setDouble(n, Double.MAX_VALUE);
              distances.setDouble(n, Double.MAX_VALUE);
              if (guard) {
                pathCounts.setDouble(n, 1.0);
                finalDistances.setDouble(n, 0.0);
                finished.setBool(n, true);
              }
            } else {
              pathCounts.setDouble(n, 1.0);
              finalDistances.setDouble(n, 0.0);
              finished.setBool(n, true);
            }
            nodes.next();
            if (!guard) {
              continue;
            }
          }
          queue.clear();
          node = source;
          break;
        }
        // Seeding starts from the source after the reset; each neighbour gets its adjusted weight
        // and the edge as predecessor.
        y.graph.Edge edge = node.firstOutEdge();
        int test;
        while (true) {
          if (edge != null) {
            y.graph.Node n = edge.target();
            // An infinite raw weight on a source out-edge throws; edgeWeight alone would pass it
            // through.
            double rawWeight = weights.getDouble(edge);
            test = rawWeight > Double.POSITIVE_INFINITY ? 1 : rawWeight == Double.POSITIVE_INFINITY ? 0 : -1;
            if (guard) {
              break;
            }
            if (test == 0) {
              throw new ArithmeticException("Edge weight between " + source + " and " + n + " overflows double");
            }
            distances.setDouble(n, edgeWeight(weights, edge));
            if (!queue.contains(n)) {
              queue.put(n, distances.getDouble(n));
              if (guard) {
                queue.update(n, distances.getDouble(n));
              }
            } else {
              queue.update(n, distances.getDouble(n));
            }
            ArrayList preds = (ArrayList) predecessors.get(n);
            preds.add(edge);
            predecessors.set(n, preds);
            edge = edge.nextOutEdge();
            if (!guard) {
              continue;
            }
          }
          test = directed ? 1 : 0;
          break;
        }
        l6: {
          if (test == 0) {
            // In undirected mode the source's in-edges seed their source() ends too.
            y.graph.Edge inEdge = source.firstInEdge();
            do {
              if (inEdge == null) {
                break;
              }
              y.graph.Node n = inEdge.source();
              distances.setDouble(n, edgeWeight(weights, inEdge));
              boolean queued = queue.contains(n);
              if (guard) {
                break l6;
              }
              if (!queued) {
                queue.put(n, distances.getDouble(n));
                if (guard) {
                  queue.update(n, distances.getDouble(n));
                }
              } else {
                queue.update(n, distances.getDouble(n));
              }
              ArrayList preds = (ArrayList) predecessors.get(n);
              preds.add(inEdge);
              predecessors.set(n, preds);
              inEdge = inEdge.nextInEdge();
            } while (!guard);
          }
          // The source is pushed first and unwound last; it has no predecessor edges.
          stack.add(source);
        }
        l8: while (true) {
          boolean check = queue.isEmpty();
          y.graph.Node v = null;
          Object item = null;
          int popping;
          l9: while (true) {
            if (check) {
              popping = 0;
              break;
            }
            // The polled node's tentative distance becomes final and its path count is summed
            // below.
            v = queue.poll();
            stack.add(v);
            // Relaxations from v start from this frozen distance.
            finalDistances.setDouble(v, distances.getDouble(v));
            finished.setBool(v, true);
            ArrayList preds = (ArrayList) predecessors.get(v);
            int index = preds.size() - 1;
            while (true) {
              l11: {
                if (index >= 0) {
                  // The count is summed from the far ends of the final predecessor edges.
                  pathCounts.setDouble(v, pathCounts.getDouble(v) + pathCounts.getDouble(((y.graph.Edge) preds.get(index)).opposite(v)));
                  index--;
                  if (guard) {
                    break l11;
                  }
                  if (!guard) {
                    continue;
                  }
                }
                if (pathCounts.getDouble(v) == Double.POSITIVE_INFINITY) {
                  throw new ArithmeticException("Number of Paths between " + source + " and " + v + " overflows double");
                }
              }
              y.graph.Edge outEdge = v.firstOutEdge();
              int skip;
              while (true) {
                if (outEdge != null) {
                  y.graph.Node w = outEdge.target();
                  skip = finished.getBool(w) ? 1 : 0;
                  if (guard) {
                    break;
                  }
                  l13: {
                    if (skip == 0) {
                      // Candidate distance through the out-edge; a sum reaching infinity throws.
                      double newDistance = finalDistances.getDouble(v) + edgeWeight(weights, outEdge);
                      double oldDistance = distances.getDouble(w);
                      if (newDistance == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                      }
                      // Within 0.01 of the stored distance the edge is added as a further
                      // predecessor, leaving distance and priority unchanged.
                      if (Math.abs(newDistance - oldDistance) < tolerance) {
                        ArrayList wPreds = (ArrayList) predecessors.get(w);
                        wPreds.add(outEdge);
                        predecessors.set(w, wPreds);
                        if (!guard) {
                          break l13;
                        }
                      }
                      // A strictly shorter route replaces w's predecessor list with this edge and
                      // lowers its priority.
                      if (newDistance < oldDistance) {
                        distances.setDouble(w, newDistance);
                        if (!queue.contains(w)) {
                          queue.put(w, distances.getDouble(w));
                          if (guard) {
                            queue.update(w, distances.getDouble(w));
                          }
                        } else {
                          queue.update(w, distances.getDouble(w));
                        }
                        ArrayList wPreds = (ArrayList) predecessors.get(w);
                        wPreds.clear();
                        wPreds.add(outEdge);
                        predecessors.set(w, wPreds);
                      }
                    }
                  }
                  outEdge = outEdge.nextOutEdge();
                  if (!guard) {
                    continue;
                  }
                }
                // Directed mode stops after out-edges; otherwise in-edges are relaxed the same
                // way.
                skip = directed ? 1 : 0;
                break;
              }
              if (skip == 0) {
                item = v.firstInEdge();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l8;
                    }
                    y.graph.Node w = ((y.graph.Edge) inEdge).source();
                    check = finished.getBool(w);
                    if (guard) {
                      continue l9;
                    }
                    l14: {
                      if (!check) {
                        double newDistance = finalDistances.getDouble(v) + edgeWeight(weights, (y.graph.Edge) inEdge);
                        double oldDistance = distances.getDouble(w);
                        if (newDistance == Double.POSITIVE_INFINITY) {
                          throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                        }
                        if (Math.abs(newDistance - oldDistance) < tolerance) {
                          ArrayList wPreds = (ArrayList) predecessors.get(w);
                          wPreds.add(inEdge);
                          predecessors.set(w, wPreds);
                          if (!guard) {
                            break l14;
                          }
                        }
                        if (newDistance < oldDistance) {
                          distances.setDouble(w, newDistance);
                          if (!queue.contains(w)) {
                            queue.put(w, distances.getDouble(w));
                            if (guard) {
                              queue.update(w, distances.getDouble(w));
                            }
                          } else {
                            queue.update(w, distances.getDouble(w));
                          }
                          ArrayList wPreds = (ArrayList) predecessors.get(w);
                          wPreds.clear();
                          wPreds.add(inEdge);
                          predecessors.set(w, wPreds);
                        }
                      }
                    }
                    inEdge = ((y.graph.Edge) inEdge).nextInEdge();
                  } while (!guard);
                  popping = 0;
                  break;
                }
                popping = 1;
                break;
              }
              continue l8;
            }
            break;
          }
          // Pops nodes in order of non-increasing distance and accumulates node and edge dependencies.
          l15: while (true) {
            int result;
            if (popping != 0) {
              ArrayList preds = (ArrayList) item;
              int index = preds.size() - 1;
              while (true) {
                if (index >= 0) {
                  y.graph.Edge predEdge = (y.graph.Edge) preds.get(index);
                  y.graph.Node w = predEdge.opposite(v);
                  // Node dependency in the node methods' form, checked for positive infinity
                  // before storing.
                  double value = dependencies.getDouble(w) + pathCounts.getDouble(w) * (1.0 + dependencies.getDouble(v)) / pathCounts.getDouble(v);
                  result = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                  if (guard) {
                    break;
                  }
                  if (result == 0) {
                    throw new ArithmeticException("Centrality index of " + w + " too high");
                  }
                  dependencies.setDouble(w, value);
                  // edgeShares and the edge value below follow the edge methods' arithmetic.
                  edgeShares.setDouble(w, edgeShares.getDouble(w) + pathCounts.getDouble(w) / pathCounts.getDouble(v) * (edgeShares.getDouble(v) + 1.0));
                  // Edge value for this source: pathCounts(w)/pathCounts(v)·(1 + share of v), then
                  // added to the caller's total.
                  edgeDependencies.setDouble(predEdge, pathCounts.getDouble(w) / pathCounts.getDouble(v) * (edgeShares.getDouble(v) + 1.0));
                  edgeCentrality.setDouble(predEdge, edgeCentrality.getDouble(predEdge) + edgeDependencies.getDouble(predEdge));
                  index--;
                  if (!guard) {
                    continue;
                  }
                }
                // The source, popped last, is not credited.
                if (v != source) {
                  double value = nodeCentrality.getDouble(v) + dependencies.getDouble(v);
                  state = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                  if (!guard) {
                    if (state == 0) {
                      throw new ArithmeticException("Centrality index of " + v + " too high");
                    }
                    nodeCentrality.setDouble(v, value);
                    if (guard) {
                      break l15;
                    }
                    popping = 0;
                    continue l15;
                  }
                  continue l2;
                }
                popping = 0;
                continue l15;
              }
            } else {
              result = stack.isEmpty() ? 1 : 0;
            }
            if (result != 0) {
              break;
            }
            v = (y.graph.Node) stack.remove(stack.size() - 1);
            item = predecessors.get(v);
            popping = 1;
          }
          // Stack empty: advance to the next source; l1 re-tests sources.ok().
          sources.next();
          if (guard) {
            return;
          }
          continue l1;
        }
      }
      // Sources exhausted; both result maps already hold the added totals.
      return;
    }
  }

  // Throws if the value became positive infinity or NaN.
  private static void checkFinite(double value, Object element) {
    // Finite values and negative infinity pass. Example: checkFinite(Double.NaN, n) throws,
    // checkFinite(Double.NEGATIVE_INFINITY, n) returns.
    if (value != Double.POSITIVE_INFINITY && !Double.isNaN(value)) {
      return;
    }
    // The message names the offending node through its string form.
    throw new ArithmeticException("Value of element '" + element + "' is too large.");
  }

  // Inserts the node with the given priority, or updates the priority if it is already queued.
  private static void putOrUpdate(app.collections.NodeDoubleQueue queue, y.graph.Node node, double priority) {
    // contains picks update for a node already queued.
    if (queue.contains(node)) {
      queue.update(node, priority);
      if (!Deadline.stopRequested) {
        return;
      }
    }
    // put inserts a node that is not yet in the queue with the given priority.
    queue.put(node, priority);
  }

  // Edge weights below 0.0001 count as 1.
  private static double edgeWeight(y.graph.DataMap weights, y.graph.Edge edge) {
    // The weight is read fresh on each call.
    double weight = weights.getDouble(edge);
    // Example: 0.0, -3 and 0.00005 all become 1.0, while 0.0001 and 2.5 are kept; NaN fails the
    // comparison and is returned unchanged.
    return weight < 0.0001 ? 1.0 : weight;
  }
}
