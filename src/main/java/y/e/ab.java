package y.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Betweenness centrality of nodes and edges, summed over shortest paths from every node.
// If directed is set, only outgoing edges are followed; otherwise incoming edges are used as well.
class ab
{
  /**
   * This has the same value as the tie tolerance in weighted node betweenness and the threshold in
   * the weight helper. Both write the literal, so changing this constant alone changes neither.
   */
  static final double a_4 = 0.0001;

  // Adds the node betweenness of every node to centrality, counting unweighted shortest paths.
  protected static void a(y.d.d graph, y.d.i centrality, boolean directed) {
    // Results are added to whatever centrality already holds. Nothing here clears it, so calling
    // twice gives twice the values.
    boolean guard = a.new_;
    // case__3() also sizes the edge maps in this class. With no edges, no shortest path passes
    // through any node, so the method returns and leaves centrality as it was rather than zeroing
    // it.
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    // Path counts are doubles because they grow exponentially. A chain of 64 diamonds has 2^64
    // shortest paths end to end, beyond long but far inside the double range.
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    // These are hop distances. -1 marks a node not yet reached from the current source.
    y.d.i distances = y.a.af.a(new int[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    // Every node serves once as source, and each source first resets all nodeCount entries before
    // its traversal.
    y.d.e sources = graph.b();
    l1: while (true) {
      int state = sources.do_() ? 1 : 0;
      y.d.d g;
      l2: while (state != 0) {
        y.d.y_2 node = sources.c();
        l3: while (true) {
          y.d.y_2 source = node;
          // The stack is filled in the order nodes leave the queue, and the accumulation loop pops
          // it from the end.
          ArrayList stack = new ArrayList<>();
          g = graph;
          if (guard) {
            g.a(distances);
            return;
          }
          y.d.e nodes = g.b();
          while (nodes.do_()) {
            y.d.y_2 n = nodes.c();
            // This resets state for every source. Predecessor lists and dependencies start empty
            // and zero, the source gets one path at distance 0, and every other node gets no path
            // and distance -1.
            predecessors.a(n, new ArrayList());
            dependencies.a(n, 0.0);
            node = n;
            if (guard) {
              continue l3;
            }
            if (node != source) {
              pathCounts.a(n, 0.0);
              distances.a(n, -1);
              if (guard) {
                pathCounts.a(n, 1.0);
                distances.a(n, 0);
              }
            } else {
              pathCounts.a(n, 1.0);
              distances.a(n, 0);
            }
            nodes.if_();
            if (guard) {
              break;
            }
          }
          // The queue is sized by nodeCount. A node is added only while its distance is -1, and
          // that distance is set right after, so each node enters at most once per source.
          y.a.ap queue = new y.a.ap(nodeCount);
          queue.a(source);
          l5: while (true) {
            int check = queue.try_() ? 1 : 0;
            y.d.y_2 v = null;
            Object item = null;
            int popping;
            l6: while (true) {
              if (check != 0) {
                popping = 0;
                break;
              }
              v = (y.d.y_2) queue.a();
              stack.add(v);
              y.d.h edge = v.goto_();
              int test;
              while (true) {
                if (edge == null) {
                  test = directed ? 1 : 0;
                  break;
                }
                y.d.y_2 w = edge.h();
                test = distances.a(w);
                if (guard) {
                  break;
                }
                if (test < 0) {
                  queue.a(w);
                  distances.a(w, distances.a(v) + 1);
                }
                // w lies on a shortest path through v only if it is exactly one hop farther. Every
                // path to v then extends to w, so the counts add. Edges to nodes at the same or a
                // lower level add nothing.
                if (distances.a(w) == distances.a(v) + 1) {
                  // A sum of two finite doubles exceeds MAX_VALUE only when it rounds to infinity,
                  // so this throws exactly when the count would become infinite. Centrality keeps
                  // what earlier sources and already popped nodes added.
                  if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                    throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                  }
                  pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                  // Predecessors are stored as nodes here. The edge variants store the connecting
                  // edge instead.
                  ArrayList preds = (ArrayList) predecessors.for_(w);
                  preds.add(v);
                  predecessors.a(w, preds);
                }
                edge = edge.i();
                if (guard) {
                  test = directed ? 1 : 0;
                  break;
                }
              }
              // Directed mode stops after the goto_() edges. Otherwise the inEdge chain is scanned
              // with the same rules, taking w from j() instead of h().
              if (test != 0) {
                continue l5;
              }
              item = v.d();
              if (!guard) {
                Object inEdge = item;
                do {
                  if (inEdge == null) {
                    continue l5;
                  }
                  y.d.y_2 w = ((y.d.h) inEdge).j();
                  check = distances.a(w);
                  if (guard) {
                    continue l6;
                  }
                  if (check < 0) {
                    queue.a(w);
                    distances.a(w, distances.a(v) + 1);
                  }
                  if (distances.a(w) == distances.a(v) + 1) {
                    if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                      throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                    }
                    pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                    ArrayList preds = (ArrayList) predecessors.for_(w);
                    preds.add(v);
                    predecessors.a(w, preds);
                  }
                  inEdge = ((y.d.h) inEdge).f();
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
                // item holds v's predecessor list, fetched when v was popped from the stack.
                ArrayList preds = (ArrayList) item;
                int size = preds.size();
                while (true) {
                  if (size != 0) {
                    y.d.y_2 w = (y.d.y_2) preds.get(size - 1);
                    // Accumulation step for predecessor w of v: dependency(w) += pathCounts(w) /
                    // pathCounts(v) * (1 + dependency(v)). Example with edges s-a, s-b, a-t, b-t:
                    // the path counts are s 1, a 1, b 1, t 2. Popping t gives a and b 1/2 * (1 +
                    // 0) = 0.5 each. Popping a then gives s 1/1 * (1 + 0.5) = 1.5.
                    double value = dependencies.do_(w) + pathCounts.do_(w) * (1.0 + dependencies.do_(v)) / pathCounts.do_(v);
                    // Nothing compares greater than positive infinity, so test is 0 only for an
                    // infinite value and -1 otherwise. Only the infinite case throws.
                    test = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (guard) {
                      break;
                    }
                    if (test == 0) {
                      throw new ArithmeticException("Centrality index of " + w + " too high");
                    }
                    dependencies.a(w, value);
                    size--;
                    if (!guard) {
                      continue;
                    }
                  }
                  // The source's own dependency is never added, so no path is credited to its
                  // start. In undirected mode every pair is walked from both ends, so each value
                  // is twice the one-way count; no halving is done here.
                  if (v != source) {
                    double value = centrality.do_(v) + dependencies.do_(v);
                    state = value > Double.POSITIVE_INFINITY ? 1
                        : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (!guard) {
                      if (state == 0) {
                        throw new ArithmeticException("Centrality index of " + v + " too high");
                      }
                      centrality.a(v, value);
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
                test = stack.isEmpty() ? 1 : 0;
              }
              if (test != 0) {
                break;
              }
              v = (y.d.y_2) stack.remove(stack.size() - 1);
              item = predecessors.for_(v);
              popping = 1;
            }
            sources.if_();
            if (guard) {
              break;
            }
            continue l1;
          }
          break;
        }
        break;
      }
      graph.a(pathCounts);
      graph.a(dependencies);
      graph.a(predecessors);
      g = graph;
      g.a(distances);
      return;
    }
  }

  // Adds the node betweenness of every node to centrality, using weighted shortest paths.
  protected static void a(y.d.d graph, y.d.i centrality, y.d.k weights, boolean directed) {
    boolean guard = a.new_;
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    y.d.i distances = y.a.af.a(new double[nodeCount]);
    // finished marks nodes whose distance is settled. Edges into them are never relaxed again.
    y.d.i finished = y.a.af.if_(new boolean[nodeCount]);
    y.a.a.f queue = new y.a.a.f(graph);
    y.d.e sources = graph.b();
    while (sources.do_()) {
      y.d.y_2 source = sources.c();
      List stack = new ArrayList<>();
      y.d.e nodes = graph.b();
      while (true) {
        if (nodes.do_()) {
          y.d.y_2 n = nodes.c();
          predecessors.a(n, new ArrayList());
          dependencies.a(n, 0.0);
          pathCounts.a(n, 0.0);
          // MAX_VALUE stands for unreached, since any finite path length compares smaller.
          distances.a(n, Double.MAX_VALUE);
          finished.a(n, false);
          nodes.if_();
          if (guard) {
            break;
          }
          if (!guard) {
            continue;
          }
        }
        distances.a(source, 0.0);
        pathCounts.a(source, 1.0);
        // The source is finished before its neighbours are seeded and never enters the queue. It
        // goes straight onto the stack below, so it is the last node popped.
        finished.a(source, true);
        queue.a();
        break;
      }
      // Neighbours of the source are seeded with the edge weight and the source as their only
      // predecessor. This is only a first estimate: a later, shorter path clears the list and
      // replaces the distance.
      y.d.h edge = source.goto_();
      l2: while (true) {
        l3: {
          if (edge != null) {
            y.d.y_2 n = edge.h();
            // Weights below 0.0001 are raised to 1 by the helper before use.
            double weight = a(weights, edge);
            // This throws on a weight of positive infinity or NaN before the weight is stored.
            a(weight, n);
            distances.a(n, weight);
            a(queue, n, weight);
            ((Collection) predecessors.for_(n)).add(source);
            edge = edge.i();
            if (guard) {
              break l3;
            }
            if (!guard) {
              continue;
            }
          }
          if (!directed) {
            y.d.h inEdge = source.d();
            do {
              if (inEdge == null) {
                break;
              }
              y.d.y_2 n = inEdge.j();
              double weight = a(weights, inEdge);
              a(weight, n);
              distances.a(n, weight);
              a(queue, n, weight);
              ((Collection) predecessors.for_(n)).add(source);
              inEdge = inEdge.f();
              if (guard) {
                break l2;
              }
            } while (!guard);
          }
        }
        stack.add(source);
        break;
      }
      l5: while (true) {
        boolean check = queue.for_();
        y.d.y_2 v = null;
        Object item = null;
        int popping;
        l6: while (true) {
          if (check) {
            popping = 0;
            break;
          }
          v = queue.do_();
          double distance = distances.do_(v);
          stack.add(v);
          // v is marked before its edges are scanned. Edges back to v, and to predecessors
          // finished earlier, are then skipped.
          finished.a(v, true);
          List preds = (List) predecessors.for_(v);
          int size = preds.size();
          while (true) {
            if (size != 0) {
              // Path counts are summed only now, as v leaves the queue. From here on every edge
              // into v is skipped because v is finished, so its predecessor list is final, and
              // each predecessor was finished earlier with its own count already complete. Summing
              // during relaxation would keep counts from paths that a later, shorter path discards
              // with clear().
              pathCounts.a(v, pathCounts.do_(v) + pathCounts.do_(preds.get(size - 1)));
              size--;
              if (!guard) {
                if (!guard) {
                  continue;
                }
                a(pathCounts.do_(v), v);
              }
            } else {
              a(pathCounts.do_(v), v);
            }
            y.d.h outEdge = v.goto_();
            boolean skip;
            while (true) {
              if (outEdge != null) {
                y.d.y_2 w = outEdge.h();
                // Finished neighbours are skipped because their distance and predecessor list are
                // already final.
                skip = finished.if_(w);
                if (guard) {
                  break;
                }
                l9: {
                  if (!skip) {
                    double oldDistance = distances.do_(w);
                    double newDistance = distance + a(weights, outEdge);
                    // This rejects an infinite or NaN length before it is compared.
                    a(newDistance, v);
                    // Lengths within 0.0001 count as equal, so v becomes one more predecessor and
                    // the strictly-shorter branch is skipped. Example: old 2.0 against new 1.99995
                    // is a tie, and w keeps distance 2.0.
                    if (Math.abs(newDistance - oldDistance) < 0.0001) {
                      ((Collection) predecessors.for_(w)).add(v);
                      if (!guard) {
                        break l9;
                      }
                    }
                    // A strictly shorter path leaves v as the only predecessor. The count of w is
                    // left alone here because it is summed only when w leaves the queue.
                    if (newDistance < oldDistance) {
                      distances.a(w, newDistance);
                      a(queue, w, newDistance);
                      Collection wPreds = (Collection) predecessors.for_(w);
                      wPreds.clear();
                      wPreds.add(v);
                    }
                  }
                }
                outEdge = outEdge.i();
                if (!guard) {
                  continue;
                }
              }
              skip = directed;
              break;
            }
            if (!skip) {
              item = v.d();
              if (!guard) {
                Object inEdge = item;
                do {
                  if (inEdge == null) {
                    continue l5;
                  }
                  y.d.y_2 w = ((y.d.h) inEdge).j();
                  check = finished.if_(w);
                  if (guard) {
                    continue l6;
                  }
                  l10: {
                    if (!check) {
                      double oldDistance = distances.do_(w);
                      double newDistance = distance + a(weights, (y.d.h) inEdge);
                      a(newDistance, v);
                      if (Math.abs(newDistance - oldDistance) < 0.0001) {
                        ((Collection) predecessors.for_(w)).add(v);
                        if (!guard) {
                          break l10;
                        }
                      }
                      if (newDistance < oldDistance) {
                        distances.a(w, newDistance);
                        a(queue, w, newDistance);
                        Collection wPreds = (Collection) predecessors.for_(w);
                        wPreds.clear();
                        wPreds.add(v);
                      }
                    }
                  }
                  inEdge = ((y.d.h) inEdge).f();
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
            List preds = (List) item;
            int size = preds.size();
            while (size != 0) {
              y.d.y_2 w = (y.d.y_2) preds.get(size - 1);
              double value = dependencies.do_(w) + pathCounts.do_(w) * (1.0 + dependencies.do_(v)) / pathCounts.do_(v);
              // This checks for infinity or NaN before the dependency is stored.
              a(value, w);
              dependencies.a(w, value);
              size--;
              if (guard) {
                popping = 0;
                continue l11;
              }
              if (guard) {
                break;
              }
            }
            // The source has no predecessors and adds nothing to its own centrality.
            if (v == source) {
              popping = 0;
              continue;
            }
            double value = centrality.do_(v) + dependencies.do_(v);
            a(value, v);
            centrality.a(v, value);
            if (guard) {
              break;
            }
            if (!guard) {
              popping = 0;
              continue;
            }
          } else if (!stack.isEmpty()) {
            v = (y.d.y_2) stack.remove(stack.size() - 1);
            item = predecessors.for_(v);
            popping = 1;
            continue;
          }
          sources.if_();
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
  protected static void a(y.d.d graph, y.d.j centrality, boolean directed) {
    boolean guard = a.new_;
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    y.d.i distances = y.a.af.a(new int[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    // There is one value per edge, sized by case__3().
    y.d.j edgeDependencies = y.a.af.if__3(new double[graph.case__3()]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    y.d.e sources = graph.b();
    l1: while (sources.do_()) {
      y.d.y_2 node = sources.c();
      l2: while (true) {
        y.d.y_2 source = node;
        ArrayList stack = new ArrayList<>();
        y.d.z edges = graph.int__3();
        while (edges.do_()) {
          // This is cleared for each source. An entry is read below only after it has been written
          // for the same predecessor edge.
          edgeDependencies.a(edges.f(), 0.0);
          edges.if_();
          if (guard) {
            continue l1;
          }
          if (guard) {
            break;
          }
        }
        y.d.e nodes = graph.b();
        while (nodes.do_()) {
          y.d.y_2 n = nodes.c();
          predecessors.a(n, new ArrayList());
          dependencies.a(n, 0.0);
          node = n;
          if (guard) {
            continue l2;
          }
          if (node != source) {
            pathCounts.a(n, 0.0);
            distances.a(n, -1);
            if (guard) {
              pathCounts.a(n, 1.0);
              distances.a(n, 0);
            }
          } else {
            pathCounts.a(n, 1.0);
            distances.a(n, 0);
          }
          nodes.if_();
          if (guard) {
            break;
          }
        }
        y.a.ap queue = new y.a.ap(nodeCount);
        queue.a(source);
        l5: while (true) {
          int check = queue.try_() ? 1 : 0;
          y.d.y_2 v = null;
          Object item = null;
          int popping;
          l6: while (true) {
            if (check != 0) {
              popping = 0;
              break;
            }
            v = (y.d.y_2) queue.a();
            stack.add(v);
            y.d.h edge = v.goto_();
            while (true) {
              int test;
              if (edge != null) {
                y.d.y_2 w = edge.h();
                test = distances.a(w);
                if (!guard) {
                  if (test < 0) {
                    queue.a(w);
                    distances.a(w, distances.a(v) + 1);
                  }
                  if (distances.a(w) == distances.a(v) + 1) {
                    if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                      throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                    }
                    pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                    ArrayList preds = (ArrayList) predecessors.for_(w);
                    // The edge is stored, not the node, so parallel edges each get their own entry
                    // and their own share of the betweenness.
                    preds.add(edge);
                    predecessors.a(w, preds);
                  }
                  edge = edge.i();
                  if (!guard) {
                    continue;
                  }
                  test = directed ? 1 : 0;
                }
              } else {
                test = directed ? 1 : 0;
              }
              if (test == 0) {
                item = v.d();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l5;
                    }
                    y.d.y_2 w = ((y.d.h) inEdge).j();
                    check = distances.a(w);
                    if (guard) {
                      continue l6;
                    }
                    if (check < 0) {
                      queue.a(w);
                      distances.a(w, distances.a(v) + 1);
                    }
                    if (distances.a(w) == distances.a(v) + 1) {
                      if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                        throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                      }
                      pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                      ArrayList preds = (ArrayList) predecessors.for_(w);
                      preds.add(inEdge);
                      predecessors.a(w, preds);
                    }
                    inEdge = ((y.d.h) inEdge).f();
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
              ArrayList preds = (ArrayList) item;
              int index = preds.size() - 1;
              do {
                if (index < 0) {
                  popping = 0;
                  continue l8;
                }
                y.d.h predEdge = (y.d.h) preds.get(index);
                // w is the predecessor end of predEdge, and v the farther end.
                y.d.y_2 w = predEdge.for_(v);
                // This is the same recurrence as node dependencies, without the infinity check.
                dependencies.a(w, dependencies.do_(w) + pathCounts.do_(w) / pathCounts.do_(v) * (dependencies.do_(v) + 1.0));
                // This is the share of shortest paths from source that run over predEdge:
                // pathCounts(w) / pathCounts(v) * (dependencies(v) + 1). In the s, a, b, t
                // example, edge a-t gets 0.5 and edge s-a gets 1.5. An edge joins a predecessor
                // list at most once per source, so a plain assignment is enough here.
                edgeDependencies.a(predEdge, pathCounts.do_(w) / pathCounts.do_(v) * (dependencies.do_(v) + 1.0));
                // Edge values are summed over all sources. As with node values, undirected mode
                // counts every pair from both ends.
                centrality.a(predEdge, centrality.do_(predEdge) + edgeDependencies.do_(predEdge));
                index--;
                if (guard || guard) {
                  break l8;
                }
              } while (!guard);
            } else if (!stack.isEmpty()) {
              v = (y.d.y_2) stack.remove(stack.size() - 1);
              item = predecessors.for_(v);
              popping = 1;
              continue;
            }
            sources.if_();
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
  protected static void a(y.d.d graph, y.d.j centrality, y.d.k weights, boolean directed) {
    boolean guard = a.new_;
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    // This is the tie tolerance for path lengths, wider than the 0.0001 of weighted node
    // betweenness.
    double tolerance = 0.01;
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    // This holds a copy of distances taken when a node leaves the queue. Relaxations read this
    // frozen value for v.
    y.d.i finalDistances = y.a.af.a(new double[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    y.d.i extraValues = y.a.af.a(new double[nodeCount]);
    y.d.i distances = y.a.af.a(new double[nodeCount]);
    y.d.i finished = y.a.af.if_(new boolean[nodeCount]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    y.d.j edgeDependencies = y.a.af.if__3(new double[graph.case__3()]);
    y.a.a.f queue = new y.a.a.f(graph);
    y.d.e sources = graph.b();
    l1: while (sources.do_()) {
      y.d.y_2 source = sources.c();
      ArrayList stack = new ArrayList<>();
      y.d.z edges = graph.int__3();
      while (true) {
        if (edges.do_()) {
          edgeDependencies.a(edges.f(), 0.0);
          edges.if_();
          if (guard) {
            break;
          }
          if (!guard) {
            continue;
          }
        }
        y.d.e nodes = graph.b();
        y.d.y_2 node;
        while (true) {
          if (nodes.do_()) {
            y.d.y_2 n = nodes.c();
            predecessors.a(n, new ArrayList());
            extraValues.a(n, 0.0);
            dependencies.a(n, 0.0);
            node = n;
            if (guard) {
              break;
            }
            if (node != source) {
              finished.a(n, false);
              pathCounts.a(n, 0.0);
              finalDistances.a(n, Double.MAX_VALUE);
              distances.a(n, Double.MAX_VALUE);
              if (guard) {
                pathCounts.a(n, 1.0);
                finalDistances.a(n, 0.0);
                finished.a(n, true);
              }
            } else {
              pathCounts.a(n, 1.0);
              finalDistances.a(n, 0.0);
              finished.a(n, true);
            }
            nodes.if_();
            if (!guard) {
              continue;
            }
          }
          queue.a();
          node = source;
          break;
        }
        y.d.h edge = node.goto_();
        int test;
        while (true) {
          if (edge != null) {
            y.d.y_2 n = edge.h();
            double rawWeight = weights.do_(edge);
            // The raw weight is checked, so positive infinity throws before any weight below
            // 0.0001 is raised to 1.
            test = rawWeight > Double.POSITIVE_INFINITY ? 1 : rawWeight == Double.POSITIVE_INFINITY ? 0 : -1;
            if (guard) {
              break;
            }
            if (test == 0) {
              throw new ArithmeticException("Edge weight between " + source + " and " + n + " overflows double");
            }
            // The stored distance uses the raised weight, so a zero-weight edge from the source
            // seeds distance 1.
            distances.a(n, a(weights, edge));
            // This follows the same insert-or-update rule as the queue helper at the end of the
            // class.
            if (!queue.a(n)) {
              queue.a(n, distances.do_(n));
              if (guard) {
                queue.for__2(n, distances.do_(n));
              }
            } else {
              queue.for__2(n, distances.do_(n));
            }
            ArrayList preds = (ArrayList) predecessors.for_(n);
            preds.add(edge);
            predecessors.a(n, preds);
            edge = edge.i();
            if (!guard) {
              continue;
            }
          }
          test = directed ? 1 : 0;
          break;
        }
        l5: {
          if (test == 0) {
            y.d.h inEdge = source.d();
            do {
              if (inEdge == null) {
                break;
              }
              y.d.y_2 n = inEdge.j();
              distances.a(n, a(weights, inEdge));
              boolean queued = queue.a(n);
              if (guard) {
                break l5;
              }
              if (!queued) {
                queue.a(n, distances.do_(n));
                if (guard) {
                  queue.for__2(n, distances.do_(n));
                }
              } else {
                queue.for__2(n, distances.do_(n));
              }
              ArrayList preds = (ArrayList) predecessors.for_(n);
              preds.add(inEdge);
              predecessors.a(n, preds);
              inEdge = inEdge.f();
            } while (!guard);
          }
          stack.add(source);
        }
        l7: while (true) {
          boolean check = queue.for_();
          y.d.y_2 v = null;
          Object item = null;
          int popping;
          l8: while (true) {
            if (check) {
              popping = 0;
              break;
            }
            v = queue.do_();
            stack.add(v);
            finalDistances.a(v, distances.do_(v));
            finished.a(v, true);
            ArrayList preds = (ArrayList) predecessors.for_(v);
            int index = preds.size() - 1;
            while (true) {
              l10: {
                if (index >= 0) {
                  // Path counts are summed late here as well, once per predecessor edge. Parallel
                  // edges of tied length are separate entries, so two equal edges from u to v add
                  // u's count twice.
                  pathCounts.a(v, pathCounts.do_(v) + pathCounts.do_(((y.d.h) preds.get(index)).for_(v)));
                  index--;
                  if (guard) {
                    break l10;
                  }
                  if (!guard) {
                    continue;
                  }
                }
                // The count is checked once, after all predecessor counts are summed, not after
                // each addition.
                if (pathCounts.do_(v) == Double.POSITIVE_INFINITY) {
                  throw new ArithmeticException("Number of Paths between " + source + " and " + v + " overflows double");
                }
              }
              y.d.h outEdge = v.goto_();
              int skip;
              while (true) {
                if (outEdge != null) {
                  y.d.y_2 w = outEdge.h();
                  skip = finished.if_(w) ? 1 : 0;
                  if (guard) {
                    break;
                  }
                  l12: {
                    if (skip == 0) {
                      double newDistance = finalDistances.do_(v) + a(weights, outEdge);
                      double oldDistance = distances.do_(w);
                      // An infinite candidate length throws here. Otherwise it would fail both
                      // comparisons below and be dropped silently.
                      if (newDistance == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                      }
                      // Ties here use 0.01, a hundred times wider than in weighted node
                      // betweenness. Old 2.0 and new 1.995 count as equal, and w keeps distance
                      // 2.0.
                      if (Math.abs(newDistance - oldDistance) < tolerance) {
                        ArrayList wPreds = (ArrayList) predecessors.for_(w);
                        wPreds.add(outEdge);
                        predecessors.a(w, wPreds);
                        if (!guard) {
                          break l12;
                        }
                      }
                      // A strictly shorter path makes outEdge the only predecessor edge of w.
                      if (newDistance < oldDistance) {
                        distances.a(w, newDistance);
                        if (!queue.a(w)) {
                          queue.a(w, distances.do_(w));
                          if (guard) {
                            queue.for__2(w, distances.do_(w));
                          }
                        } else {
                          queue.for__2(w, distances.do_(w));
                        }
                        ArrayList wPreds = (ArrayList) predecessors.for_(w);
                        wPreds.clear();
                        wPreds.add(outEdge);
                        predecessors.a(w, wPreds);
                      }
                    }
                  }
                  outEdge = outEdge.i();
                  if (!guard) {
                    continue;
                  }
                }
                skip = directed ? 1 : 0;
                break;
              }
              if (skip == 0) {
                item = v.d();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l7;
                    }
                    y.d.y_2 w = ((y.d.h) inEdge).j();
                    check = finished.if_(w);
                    if (guard) {
                      continue l8;
                    }
                    l13: {
                      if (!check) {
                        double newDistance = finalDistances.do_(v) + a(weights, (y.d.h) inEdge);
                        double oldDistance = distances.do_(w);
                        if (newDistance == Double.POSITIVE_INFINITY) {
                          throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                        }
                        if (Math.abs(newDistance - oldDistance) < tolerance) {
                          ArrayList wPreds = (ArrayList) predecessors.for_(w);
                          wPreds.add(inEdge);
                          predecessors.a(w, wPreds);
                          if (!guard) {
                            break l13;
                          }
                        }
                        if (newDistance < oldDistance) {
                          distances.a(w, newDistance);
                          if (!queue.a(w)) {
                            queue.a(w, distances.do_(w));
                            if (guard) {
                              queue.for__2(w, distances.do_(w));
                            }
                          } else {
                            queue.for__2(w, distances.do_(w));
                          }
                          ArrayList wPreds = (ArrayList) predecessors.for_(w);
                          wPreds.clear();
                          wPreds.add(inEdge);
                          predecessors.a(w, wPreds);
                        }
                      }
                    }
                    inEdge = ((y.d.h) inEdge).f();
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
                y.d.h predEdge = (y.d.h) preds.get(index);
                y.d.y_2 w = predEdge.for_(v);
                dependencies.a(w, dependencies.do_(w) + pathCounts.do_(w) / pathCounts.do_(v) * (dependencies.do_(v) + 1.0));
                edgeDependencies.a(predEdge, pathCounts.do_(w) / pathCounts.do_(v) * (dependencies.do_(v) + 1.0));
                centrality.a(predEdge, centrality.do_(predEdge) + edgeDependencies.do_(predEdge));
                index--;
                if (guard || guard) {
                  break l14;
                }
              } while (!guard);
            } else if (!stack.isEmpty()) {
              v = (y.d.y_2) stack.remove(stack.size() - 1);
              item = predecessors.for_(v);
              popping = 1;
              continue;
            }
            sources.if_();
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
  protected static void a(y.d.d graph, y.d.i nodeCentrality, y.d.j edgeCentrality, boolean directed) {
    boolean guard = a.new_;
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    y.d.i distances = y.a.af.a(new int[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    y.d.j edgeDependencies = y.a.af.if__3(new double[graph.case__3()]);
    // This has one entry per node and is reset with dependencies for every source.
    y.d.i edgeShares = y.a.af.a(new double[nodeCount]);
    y.d.e sources = graph.b();
    l1: while (true) {
      int state = sources.do_() ? 1 : 0;
      l2: while (state != 0) {
        y.d.y_2 node = sources.c();
        l3: while (true) {
          y.d.y_2 source = node;
          ArrayList stack = new ArrayList<>();
          y.d.z edges = graph.int__3();
          while (edges.do_()) {
            edgeDependencies.a(edges.f(), 0.0);
            edges.if_();
            if (guard) {
              continue l1;
            }
            if (guard) {
              break;
            }
          }
          y.d.e nodes = graph.b();
          while (nodes.do_()) {
            y.d.y_2 n = nodes.c();
            predecessors.a(n, new ArrayList());
            dependencies.a(n, 0.0);
            edgeShares.a(n, 0.0);
            node = n;
            if (guard) {
              continue l3;
            }
            if (node != source) {
              pathCounts.a(n, 0.0);
              distances.a(n, -1);
              if (guard) {
                pathCounts.a(n, 1.0);
                distances.a(n, 0);
              }
            } else {
              pathCounts.a(n, 1.0);
              distances.a(n, 0);
            }
            nodes.if_();
            if (guard) {
              break;
            }
          }
          y.a.ap queue = new y.a.ap(nodeCount);
          queue.a(source);
          l6: while (true) {
            int check = queue.try_() ? 1 : 0;
            y.d.y_2 v = null;
            Object item = null;
            int popping;
            l7: while (true) {
              if (check != 0) {
                popping = 0;
                break;
              }
              v = (y.d.y_2) queue.a();
              stack.add(v);
              y.d.h edge = v.goto_();
              while (true) {
                int test;
                if (edge != null) {
                  y.d.y_2 w = edge.h();
                  test = distances.a(w);
                  if (!guard) {
                    if (test < 0) {
                      queue.a(w);
                      distances.a(w, distances.a(v) + 1);
                    }
                    if (distances.a(w) == distances.a(v) + 1) {
                      if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                        throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                      }
                      pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                      ArrayList preds = (ArrayList) predecessors.for_(w);
                      preds.add(edge);
                      predecessors.a(w, preds);
                    }
                    edge = edge.i();
                    if (!guard) {
                      continue;
                    }
                    test = directed ? 1 : 0;
                  }
                } else {
                  test = directed ? 1 : 0;
                }
                if (test == 0) {
                  item = v.d();
                  if (!guard) {
                    Object inEdge = item;
                    do {
                      if (inEdge == null) {
                        continue l6;
                      }
                      y.d.y_2 w = ((y.d.h) inEdge).j();
                      check = distances.a(w);
                      if (guard) {
                        continue l7;
                      }
                      if (check < 0) {
                        queue.a(w);
                        distances.a(w, distances.a(v) + 1);
                      }
                      if (distances.a(w) == distances.a(v) + 1) {
                        if (pathCounts.do_(w) + pathCounts.do_(v) > Double.MAX_VALUE) {
                          throw new ArithmeticException("Number of Paths between " + source + " and " + w + " overflows double");
                        }
                        pathCounts.a(w, pathCounts.do_(w) + pathCounts.do_(v));
                        ArrayList preds = (ArrayList) predecessors.for_(w);
                        preds.add(inEdge);
                        predecessors.a(w, preds);
                      }
                      inEdge = ((y.d.h) inEdge).f();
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
                    y.d.h predEdge = (y.d.h) preds.get(index);
                    y.d.y_2 w = predEdge.for_(v);
                    // This is the node dependency with its infinity check. edgeShares below
                    // carries the same values without a check.
                    double value = dependencies.do_(w) + pathCounts.do_(w) * (1.0 + dependencies.do_(v)) / pathCounts.do_(v);
                    test = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (guard) {
                      break;
                    }
                    if (test == 0) {
                      throw new ArithmeticException("Centrality index of " + w + " too high");
                    }
                    dependencies.a(w, value);
                    // edgeShares follows the same recurrence as dependencies and starts at zero
                    // for every node on each source. The edge value below is taken from it, not
                    // from dependencies.
                    edgeShares.a(w, edgeShares.do_(w) + pathCounts.do_(w) / pathCounts.do_(v) * (edgeShares.do_(v) + 1.0));
                    edgeDependencies.a(predEdge, pathCounts.do_(w) / pathCounts.do_(v) * (edgeShares.do_(v) + 1.0));
                    edgeCentrality.a(predEdge, edgeCentrality.do_(predEdge) + edgeDependencies.do_(predEdge));
                    index--;
                    if (!guard) {
                      continue;
                    }
                  }
                  if (v != source) {
                    double value = nodeCentrality.do_(v) + dependencies.do_(v);
                    state = value > Double.POSITIVE_INFINITY ? 1
                        : value == Double.POSITIVE_INFINITY ? 0 : -1;
                    if (!guard) {
                      if (state == 0) {
                        throw new ArithmeticException("Centrality index of " + v + " too high");
                      }
                      nodeCentrality.a(v, value);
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
              v = (y.d.y_2) stack.remove(stack.size() - 1);
              item = predecessors.for_(v);
              popping = 1;
            }
            sources.if_();
            if (guard) {
              return;
            }
            continue l1;
          }
        }
      }
      return;
    }
  }

  // Adds node betweenness to nodeCentrality and edge betweenness to edgeCentrality,
  // using weighted shortest paths.
  protected static void a(y.d.d graph, y.d.i nodeCentrality, y.d.j edgeCentrality, y.d.k weights, boolean directed) {
    boolean guard = a.new_;
    if (graph.case__3() == 0) {
      return;
    }
    int nodeCount = graph.new__3();
    // This uses the same 0.01 tie tolerance as weighted edge betweenness. Node values from this
    // method can therefore differ from the node-only weighted method where path lengths differ by
    // between 0.0001 and 0.01.
    double tolerance = 0.01;
    y.d.i pathCounts = y.a.af.a(new double[nodeCount]);
    y.d.i finalDistances = y.a.af.a(new double[nodeCount]);
    y.d.i predecessors = y.a.af.a(new ArrayList[nodeCount]);
    y.d.i dependencies = y.a.af.a(new double[nodeCount]);
    y.d.i distances = y.a.af.a(new double[nodeCount]);
    y.d.i finished = y.a.af.if_(new boolean[nodeCount]);
    y.d.i edgeShares = y.a.af.a(new double[nodeCount]);
    y.d.j edgeDependencies = y.a.af.if__3(new double[graph.case__3()]);
    y.a.a.f queue = new y.a.a.f(graph);
    y.d.e sources = graph.b();
    l1: while (true) {
      int state = sources.do_() ? 1 : 0;
      l2: while (state != 0) {
        y.d.y_2 source = sources.c();
        ArrayList stack = new ArrayList<>();
        y.d.z edges = graph.int__3();
        while (edges.do_()) {
          edgeDependencies.a(edges.f(), 0.0);
          edges.if_();
          if (guard) {
            continue l1;
          }
          if (guard) {
            break;
          }
        }
        y.d.e nodes = graph.b();
        y.d.y_2 node;
        while (true) {
          if (nodes.do_()) {
            y.d.y_2 n = nodes.c();
            predecessors.a(n, new ArrayList());
            dependencies.a(n, 0.0);
            edgeShares.a(n, 0.0);
            node = n;
            if (guard) {
              break;
            }
            if (node != source) {
              finished.a(n, false);
              pathCounts.a(n, 0.0);
              finalDistances.a(n, Double.MAX_VALUE);
              distances.a(n, Double.MAX_VALUE);
              if (guard) {
                pathCounts.a(n, 1.0);
                finalDistances.a(n, 0.0);
                finished.a(n, true);
              }
            } else {
              pathCounts.a(n, 1.0);
              finalDistances.a(n, 0.0);
              finished.a(n, true);
            }
            nodes.if_();
            if (!guard) {
              continue;
            }
          }
          queue.a();
          node = source;
          break;
        }
        y.d.h edge = node.goto_();
        int test;
        while (true) {
          if (edge != null) {
            y.d.y_2 n = edge.h();
            double rawWeight = weights.do_(edge);
            test = rawWeight > Double.POSITIVE_INFINITY ? 1 : rawWeight == Double.POSITIVE_INFINITY ? 0 : -1;
            if (guard) {
              break;
            }
            if (test == 0) {
              throw new ArithmeticException("Edge weight between " + source + " and " + n + " overflows double");
            }
            distances.a(n, a(weights, edge));
            if (!queue.a(n)) {
              queue.a(n, distances.do_(n));
              if (guard) {
                queue.for__2(n, distances.do_(n));
              }
            } else {
              queue.for__2(n, distances.do_(n));
            }
            ArrayList preds = (ArrayList) predecessors.for_(n);
            preds.add(edge);
            predecessors.a(n, preds);
            edge = edge.i();
            if (!guard) {
              continue;
            }
          }
          test = directed ? 1 : 0;
          break;
        }
        l6: {
          if (test == 0) {
            y.d.h inEdge = source.d();
            do {
              if (inEdge == null) {
                break;
              }
              y.d.y_2 n = inEdge.j();
              distances.a(n, a(weights, inEdge));
              boolean queued = queue.a(n);
              if (guard) {
                break l6;
              }
              if (!queued) {
                queue.a(n, distances.do_(n));
                if (guard) {
                  queue.for__2(n, distances.do_(n));
                }
              } else {
                queue.for__2(n, distances.do_(n));
              }
              ArrayList preds = (ArrayList) predecessors.for_(n);
              preds.add(inEdge);
              predecessors.a(n, preds);
              inEdge = inEdge.f();
            } while (!guard);
          }
          stack.add(source);
        }
        l8: while (true) {
          boolean check = queue.for_();
          y.d.y_2 v = null;
          Object item = null;
          int popping;
          l9: while (true) {
            if (check) {
              popping = 0;
              break;
            }
            v = queue.do_();
            stack.add(v);
            finalDistances.a(v, distances.do_(v));
            finished.a(v, true);
            ArrayList preds = (ArrayList) predecessors.for_(v);
            int index = preds.size() - 1;
            while (true) {
              l11: {
                if (index >= 0) {
                  pathCounts.a(v, pathCounts.do_(v) + pathCounts.do_(((y.d.h) preds.get(index)).for_(v)));
                  index--;
                  if (guard) {
                    break l11;
                  }
                  if (!guard) {
                    continue;
                  }
                }
                if (pathCounts.do_(v) == Double.POSITIVE_INFINITY) {
                  throw new ArithmeticException("Number of Paths between " + source + " and " + v + " overflows double");
                }
              }
              y.d.h outEdge = v.goto_();
              int skip;
              while (true) {
                if (outEdge != null) {
                  y.d.y_2 w = outEdge.h();
                  skip = finished.if_(w) ? 1 : 0;
                  if (guard) {
                    break;
                  }
                  l13: {
                    if (skip == 0) {
                      double newDistance = finalDistances.do_(v) + a(weights, outEdge);
                      double oldDistance = distances.do_(w);
                      if (newDistance == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                      }
                      if (Math.abs(newDistance - oldDistance) < tolerance) {
                        ArrayList wPreds = (ArrayList) predecessors.for_(w);
                        wPreds.add(outEdge);
                        predecessors.a(w, wPreds);
                        if (!guard) {
                          break l13;
                        }
                      }
                      if (newDistance < oldDistance) {
                        distances.a(w, newDistance);
                        if (!queue.a(w)) {
                          queue.a(w, distances.do_(w));
                          if (guard) {
                            queue.for__2(w, distances.do_(w));
                          }
                        } else {
                          queue.for__2(w, distances.do_(w));
                        }
                        ArrayList wPreds = (ArrayList) predecessors.for_(w);
                        wPreds.clear();
                        wPreds.add(outEdge);
                        predecessors.a(w, wPreds);
                      }
                    }
                  }
                  outEdge = outEdge.i();
                  if (!guard) {
                    continue;
                  }
                }
                skip = directed ? 1 : 0;
                break;
              }
              if (skip == 0) {
                item = v.d();
                if (!guard) {
                  Object inEdge = item;
                  do {
                    if (inEdge == null) {
                      continue l8;
                    }
                    y.d.y_2 w = ((y.d.h) inEdge).j();
                    check = finished.if_(w);
                    if (guard) {
                      continue l9;
                    }
                    l14: {
                      if (!check) {
                        double newDistance = finalDistances.do_(v) + a(weights, (y.d.h) inEdge);
                        double oldDistance = distances.do_(w);
                        if (newDistance == Double.POSITIVE_INFINITY) {
                          throw new ArithmeticException("Distance between " + source + " and " + v + " overflows double");
                        }
                        if (Math.abs(newDistance - oldDistance) < tolerance) {
                          ArrayList wPreds = (ArrayList) predecessors.for_(w);
                          wPreds.add(inEdge);
                          predecessors.a(w, wPreds);
                          if (!guard) {
                            break l14;
                          }
                        }
                        if (newDistance < oldDistance) {
                          distances.a(w, newDistance);
                          if (!queue.a(w)) {
                            queue.a(w, distances.do_(w));
                            if (guard) {
                              queue.for__2(w, distances.do_(w));
                            }
                          } else {
                            queue.for__2(w, distances.do_(w));
                          }
                          ArrayList wPreds = (ArrayList) predecessors.for_(w);
                          wPreds.clear();
                          wPreds.add(inEdge);
                          predecessors.a(w, wPreds);
                        }
                      }
                    }
                    inEdge = ((y.d.h) inEdge).f();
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
                  y.d.h predEdge = (y.d.h) preds.get(index);
                  y.d.y_2 w = predEdge.for_(v);
                  double value = dependencies.do_(w) + pathCounts.do_(w) * (1.0 + dependencies.do_(v)) / pathCounts.do_(v);
                  result = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                  if (guard) {
                    break;
                  }
                  if (result == 0) {
                    throw new ArithmeticException("Centrality index of " + w + " too high");
                  }
                  dependencies.a(w, value);
                  edgeShares.a(w, edgeShares.do_(w) + pathCounts.do_(w) / pathCounts.do_(v) * (edgeShares.do_(v) + 1.0));
                  edgeDependencies.a(predEdge, pathCounts.do_(w) / pathCounts.do_(v) * (edgeShares.do_(v) + 1.0));
                  edgeCentrality.a(predEdge, edgeCentrality.do_(predEdge) + edgeDependencies.do_(predEdge));
                  index--;
                  if (!guard) {
                    continue;
                  }
                }
                if (v != source) {
                  double value = nodeCentrality.do_(v) + dependencies.do_(v);
                  state = value > Double.POSITIVE_INFINITY ? 1 : value == Double.POSITIVE_INFINITY ? 0 : -1;
                  if (!guard) {
                    if (state == 0) {
                      throw new ArithmeticException("Centrality index of " + v + " too high");
                    }
                    nodeCentrality.a(v, value);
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
            v = (y.d.y_2) stack.remove(stack.size() - 1);
            item = predecessors.for_(v);
            popping = 1;
          }
          sources.if_();
          if (guard) {
            return;
          }
          continue l1;
        }
      }
      return;
    }
  }

  // Throws if the value became positive infinity or NaN.
  private static void a(double value, Object element) {
    // NaN needs isNaN because every comparison with NaN is false. Negative infinity passes.
    if (value != Double.POSITIVE_INFINITY && !Double.isNaN(value)) {
      return;
    }
    // The exception is unchecked. It ends the whole run, and sums already added to the centrality
    // maps stay in place.
    throw new ArithmeticException("Value of element '" + element + "' is too large.");
  }

  // Inserts the node with the given priority, or updates the priority if it is already queued.
  private static void a(y.a.a.f queue, y.d.y_2 node, double priority) {
    if (queue.a(node)) {
      queue.for__2(node, priority);
      if (!a.new_) {
        return;
      }
    }
    queue.a(node, priority);
  }

  // Edge weights below 0.0001 count as 1.
  private static double a(y.d.k weights, y.d.h edge) {
    double weight = weights.do_(edge);
    // Example: weights 0 and -3 become 1.0, and 0.00009 becomes 1.0, while 0.0001 stays 0.0001. A
    // zero-weight edge therefore costs as much as one of weight 1. NaN is not below 0.0001 and is
    // returned unchanged.
    return weight < 0.0001 ? 1.0 : weight;
  }
}
