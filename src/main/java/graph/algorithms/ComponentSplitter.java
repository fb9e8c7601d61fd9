/*
 * Splits a graph into clusters by repeatedly removing the edge with the largest helper-computed
 * length and keeps the best-scoring grouping seen along the way. partition starts from the
 * connected components and picks a splitter: ConstrainedSplitter in local mode, CachedSplitter
 * when randomized, otherwise SplitterBase. Each pass polls an edge from the splitter's queue,
 * hides it, asks classifyEdgeRemoval whether its component fell apart, and has the splitter update
 * ranks and rescore edges. After each split EdgeScore scores the whole partition and a SplitResult
 * snapshot is kept if it beats the best so far. The splitters share the enclosing instance's
 * settings and helper, and the best ranks are finally written to the caller's map with all edges
 * restored.
 */
package graph.algorithms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import app.cursor.GraphEditor;
import y.util.Maps;
import app.collections.DoubleKeyQueue;
import y.graph.Config;
import y.graph.NodeIterator;
import y.graph.DataWriter;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.EdgeSink;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Holds the settings the splitter classes read through the enclosing instance while partition
 * runs, so change them before calling partition.
 */
class ComponentSplitter {
   static final int MODE_DEFAULT = 0;
   static final int MODE_PIVOT = 1;
   static final int MODE_LOCAL = 2;
   static final int MODE_RANDOM = 3;
   /**
    * Scores a whole partition from the edge array, rank map and component count; partition keeps
    * the highest score. It is never null, because setStrategy rejects null.
    */
   private EdgeScore strategy;
   private int mode;
   /**
    * Components with at most this many nodes get no edge lengths and are never split further.
    * setSplitCount keeps the value at 2 or more.
    */
   private int splitCount;
   /**
    * A partition with exactly this many components always replaces the best result, whatever its
    * score.
    */
   private int minSize;
   /**
    * Splitting stops once the component count reaches this bound.
    */
   private int maxSize;
   /**
    * When set, edges with an endpoint of degree below two are parked at the back of the queue, so
    * single nodes are not cut off.
    */
   private boolean enhanced;
   /**
    * Scales the batch size of CachedSplitter.
    */
   private double ratio;
   private boolean randomized;
   /**
    * Computes per-edge lengths; setMode and setHelperSeed forward the mode and the maximum path
    * length to it.
    */
   private final BetweennessCentrality helper;

   /**
    * Maps a ratio in [0,1] to a preset. Above 0.84 it picks default mode, above 0.69 pivot mode,
    * above 0.29 pivot mode with ratio 4.0, and otherwise local mode with path length 2. Example:
    * 0.5 fails the first two tests and lands in pivot with ratio 4.0. NaN passes the range check
    * because both comparisons are false, and then falls through to local mode.
    */
   void configureForRatio(double ratio) {
      boolean stop = Deadline.stopRequested;
      if(!(ratio < 0.0D) && !(ratio > 1.0D)) {
         // Every preset starts from these common values; the branches below change only mode,
         // ratio and path length.
         this.setEnhanced(true);
         this.setMinSize(2);
         this.setMaxSize(Integer.MAX_VALUE);
         this.setSplitCount(4);
         this.setMode(MODE_DEFAULT);
         this.setRandomized(false);
         this.setRatio(1.0D);
         this.setHelperSeed(2);
         if(ratio > 0.84D) {
            this.setMode(MODE_DEFAULT);
            if(!stop) {
               return;
            }
         }

         if(ratio > 0.69D) {
            this.setMode(MODE_PIVOT);
            if(!stop) {
               return;
            }
         }

         // Ratio 4.0 takes effect only through CachedSplitter, which partition uses when
         // randomized is set and the mode is not local.
         if(ratio > 0.29D) {
            this.setMode(MODE_PIVOT);
            this.setRatio(4.0D);
            if(!stop) {
               return;
            }
         }

         this.setMode(MODE_LOCAL);
         this.setHelperSeed(2);
      } else {
         throw new IllegalArgumentException("Ratio must be within [0,1]");
      }
   }

   /**
    * Starts with split count 2 (setSplitCount raises the 1 passed here), no upper size bound,
    * default mode and enhanced edge handling.
    */
   ComponentSplitter() {
      this.setMinSize(2);
      this.setMaxSize(Integer.MAX_VALUE);
      this.setSplitCount(1);
      this.helper = new BetweennessCentrality();
      this.strategy = EdgeScore.createDefault();
      this.mode = MODE_DEFAULT;
      this.enhanced = true;
      this.randomized = false;
      this.ratio = 1.0D;
   }

   EdgeScore getStrategy() {
      return this.strategy;
   }

   void setStrategy(EdgeScore strategy) {
      if(strategy == null) {
         throw new IllegalArgumentException();
      } else {
         this.strategy = strategy;
      }
   }

   int getSplitCount() {
      return this.splitCount;
   }

   /**
    * Values of 1 or below become 2. A component therefore needs at least three nodes before its
    * edges are scored.
    */
   void setSplitCount(int splitCount) {
      boolean stop = Deadline.stopRequested;
      if(splitCount > 1) {
         this.splitCount = splitCount;
         if(!stop) {
            return;
         }
      }

      this.splitCount = 2;
   }

   void setHelperFlag(boolean flag) {
      this.helper.setWeighted(flag);
   }

   int getMaxSize() {
      return this.maxSize;
   }

   /**
    * Values of 1 or below mean no bound, stored as Integer.MAX_VALUE.
    */
   void setMaxSize(int maxSize) {
      boolean stop = Deadline.stopRequested;
      if(maxSize > 1) {
         this.maxSize = maxSize;
         if(!stop) {
            return;
         }
      }

      this.maxSize = Integer.MAX_VALUE;
   }

   int getMinSize() {
      return this.minSize;
   }

   /**
    * Values of 0 or below become 1.
    */
   void setMinSize(int minSize) {
      boolean stop = Deadline.stopRequested;
      if(minSize > 0) {
         this.minSize = minSize;
         if(!stop) {
            return;
         }
      }

      this.minSize = 1;
   }

   int getMode() {
      return this.mode;
   }

   /**
    * Keeps the helper's mode in step with this one.
    */
   void setMode(int mode) {
      this.mode = mode;
      this.helper.setMode(mode);
   }

   double getRatio() {
      return this.ratio;
   }

   void setRatio(double ratio) {
      this.ratio = ratio;
   }

   boolean isRandomized() {
      return this.randomized;
   }

   void setRandomized(boolean randomized) {
      this.randomized = randomized;
   }

   /**
    * Sets the helper's maximum path length. Local mode also uses it as the neighbourhood radius in
    * ConstrainedSplitter, and describe prints it.
    */
   void setHelperSeed(int length) {
      this.helper.setMaxPathLength(length);
   }

   void setEnhanced(boolean enhanced) {
      this.enhanced = enhanced;
   }

   BetweennessCentrality getHelper() {
      return this.helper;
   }

   /**
    * Builds a one-line summary such as "local_2 min:2 max:2147483647 split:4" after
    * configureForRatio(0.1). Default and pivot modes append the ratio only when randomized, as in
    * "default_1.0".
    */
   String describe() {
      boolean stop = Deadline.stopRequested;
      StringBuffer sb = new StringBuffer();
      switch(this.mode) {
      case 0:
         sb.append("default");
         if(!this.randomized) {
            break;
         }

         sb.append('_').append(this.ratio);
         if(!stop) {
            break;
         }
      case 1:
         sb.append("pivot");
         if(!this.randomized) {
            break;
         }

         sb.append('_').append(this.ratio);
         if(!stop) {
            break;
         }
      case 2:
         sb.append("local");
         sb.append('_').append(this.helper.getMaxPathLength());
         if(!stop) {
            break;
         }
      case 3:
         sb.append("random");
         if(!stop) {
            break;
         }
      default:
         sb.append("no mode");
      }

      sb.append(" min:").append(this.minSize);
      sb.append(" max:").append(this.maxSize);
      sb.append(" split:").append(this.splitCount);
      return sb.toString();
   }

   /**
    * Returns the component count of the best partition and writes each node's component index into
    * ids. Before returning it disposes the splitter's maps and unhides every edge it hid, so the
    * graph ends with the same edges it started with.
    */
   int partition(Graph graph, NodeMap ids) {
      boolean stop = Deadline.stopRequested;
      GraphEditor editor = new GraphEditor(graph);
      Edge[] edges = graph.getEdgeArray();
      SplitterBase splitter;
      selection: {
         // Local mode takes precedence over randomized.
         if(this.mode == MODE_LOCAL) {
            splitter = new ComponentSplitter.ConstrainedSplitter(graph);
            if(!stop) {
               break selection;
            }
         }

         if(this.randomized) {
            splitter = new ComponentSplitter.CachedSplitter(graph);
            if(!stop) {
               break selection;
            }
         }

         splitter = new ComponentSplitter.SplitterBase(graph);
      }

      // Each initial connected component gets its own rank, counting from 0 in the order returned,
      // and only the large ones are scored here.
      NodeList[] clusters = Connectivity.connectedComponents(graph);

      for(int i = 0; i < clusters.length; ++i) {
         splitter.registerComponent(clusters[i]);
         if(stop) {
            break;
         }
      }

      // The unsplit graph is the first candidate, so a graph with no splittable edge returns its
      // connected component count.
      SplitResult best = SplitResult.create(graph, splitter.getRanks(), splitter.getComponentCount(), this.strategy.score(edges, splitter.getRanks(), splitter.getComponentCount()));
      // Side marks for classifyEdgeRemoval. The marker grows by one per removal, so marks left by
      // earlier floods never equal the current plus or minus marker.
      NodeMap sides = Maps.createMap(new int[graph.nodeCount()]);
      int marker = 1;
      Deadline deadline = Deadline.getOrDefault(graph);

      // Each pass removes one edge. The loop ends at maxSize components or when no edge with a key
      // below 1 remains.
      while(splitter.getComponentCount() < this.maxSize) {
         boolean candidate = splitter.hasCandidate();
         if(stop) {
            return candidate?1:0;
         }

         if(!candidate) {
            break;
         }

         deadline.isExpired();
         Edge edge = splitter.pollEdge();
         // Hidden before the flood so classifyEdgeRemoval sees the graph without this edge.
         editor.hide(edge);
         // Looked up before any split, while both endpoints still share one rank.
         NodeList component = splitter.componentOf(edge.source());
         int nc = classifyEdgeRemoval(edge, sides, ++marker);
         // Still connected, so the same component is stored again and rescored with the edge gone.
         if(nc == 1) {
            splitter.storeComponent(component);
            if(!stop) {
               continue;
            }
         }

         // Split in two: the source side gets a new rank, and the new partition is scored.
         if(nc == 2) {
            splitter.splitComponent(component, sides);
            SplitResult current = SplitResult.create(graph, splitter.getRanks(), splitter.getComponentCount(), this.strategy.score(edges, splitter.getRanks(), splitter.getComponentCount()));
            // Keeps the new result when it has exactly minSize components or a strictly higher
            // cost; ties keep the earlier one. Example: with minSize 2, the first split from a
            // single component is always kept.
            if(current.getComponentCount() != this.minSize && !(current.getCost() > best.getCost())) {
               continue;
            }

            best = current;
            if(!stop) {
               continue;
            }
         }

         throw new IllegalStateException("There shouldn't be more than 2 components after an edge removal.");
      }

      // ids receives the best snapshot's ranks, not the splitter's current ones.
      copyValues(graph.nodes(), best.getRanks(), ids);
      splitter.reset();
      editor.unhideAll();
      return best.getComponentCount();
   }

   /**
    * Adds source to target for each item the cursor yields. toFirst rewinds the cursor first, so a
    * cursor used before still covers every item.
    */
   static void addValues(NodeIterator it, EdgeSink target, DataMap source) {
      boolean stop = Deadline.stopRequested;
      it.toFirst();

      while(it.isValid()) {
         target.setDouble(it.current(), target.getDouble(it.current()) + source.getDouble(it.current()));
         it.next();
         if(stop) {
            break;
         }
      }

   }

   /**
    * Same walk as addValues but subtracts. ConstrainedSplitter pairs the two to take out, and
    * later restore, a neighbourhood's share of the lengths.
    */
   static void subtractValues(NodeIterator it, EdgeSink target, DataMap source) {
      boolean stop = Deadline.stopRequested;
      it.toFirst();

      while(it.isValid()) {
         target.setDouble(it.current(), target.getDouble(it.current()) - source.getDouble(it.current()));
         it.next();
         if(stop) {
            break;
         }
      }

   }

   /**
    * Copies an int for each item the cursor yields. It snapshots ranks and fills the caller's ids.
    */
   static void copyValues(NodeIterator it, DataMap source, DataWriter target) {
      boolean stop = Deadline.stopRequested;
      it.toFirst();

      while(it.isValid()) {
         target.setInt(it.current(), source.getInt(it.current()));
         it.next();
         if(stop) {
            break;
         }
      }

   }

   // Floods from both endpoints of the removed edge with id and -id; returns 1 if
   // the two floods meet (still connected), 2 if the removal split the component.
   static int classifyEdgeRemoval(Edge rem, NodeMap components, int id) {
      boolean stop = Deadline.stopRequested;
      // rem must already be hidden; otherwise the first node popped reaches the other endpoint
      // through rem and 1 is always returned.
      NodeList unvisited = new NodeList();
      unvisited.add(rem.source());
      components.setInt(rem.source(), id);
      unvisited.add(rem.target());
      components.setInt(rem.target(), -id);

      // Source-side nodes end up marked +id and target-side nodes -id; a mark that is neither,
      // including one from an earlier call, counts as unvisited. Example with id 5: if a node
      // marked 5 finds a neighbour marked -5, the sides still touch and 1 is returned. If the list
      // empties first, every reached node holds 5 or -5 and 2 is returned.
      outer:
      while(true) {
         int state = unvisited.isEmpty() ? 1 : 0;

         inner:
         while(state == 0) {
            Node node = unvisited.popNode();
            int comp = components.getInt(node);
            EdgeCursor it = node.edges();

            do {
               if(!it.isValid()) {
                  continue outer;
               }

               Node next = it.edge().opposite(node);
               int nextorder = components.getInt(next);
               state = nextorder;
               if(stop) {
                  continue inner;
               }

               if(nextorder != comp) {
                  if(nextorder == -comp) {
                     return 1;
                  }

                  components.setInt(next, comp);
                  unvisited.add(next);
               }

               it.next();
            } while(!stop);

            break;
         }

         return 2;
      }
   }

   /**
    * Breadth-first walk out to d hops from both endpoints of edge, which count as depth 1. Each
    * reached node goes into nodes, with its depth stored in depths. An edge goes into edges, once,
    * when its far end has been reached. depths must start at 0 for all nodes, as a fresh map does.
    * Example with d = 2: endpoints and their neighbours are collected, but an edge from a depth-2
    * node to an unreached node is left out.
    */
   static void collectNeighborhood(Edge edge, int d, NodeList nodes, EdgeList edges, NodeMap depths) {
      boolean stop = Deadline.stopRequested;
      if(edge == null) {
         return;
      }

      EdgeSet seenEdges = Maps.createEdgeSet();
      NodeList unvisited = new NodeList();
      unvisited.add(edge.source());
      depths.setInt(edge.source(), 1);
      unvisited.add(edge.target());
      depths.setInt(edge.target(), 1);

      outer:
      while(true) {
         int state = unvisited.isEmpty() ? 1 : 0;

         inner:
         while(state == 0) {
            Node node = unvisited.popNode();
            int depth = depths.getInt(node);
            nodes.add(node);
            EdgeCursor it = node.edges();

            do {
               if(!it.isValid()) {
                  continue outer;
               }

               Edge next = it.edge();
               Node nextNode = next.opposite(node);
               state = depth + 1;
               if(stop) {
                  continue inner;
               }

               if(state <= d && depths.getInt(nextNode) <= 0) {
                  depths.setInt(nextNode, depth + 1);
                  unvisited.add(nextNode);
               }

               if(depths.getInt(nextNode) > 0 && !seenEdges.getBool(next)) {
                  edges.add(next);
                  seenEdges.setBool(next, true);
               }

               it.next();
            } while(!stop);

            break;
         }

         return;
      }
   }

   /**
    * Tracks the current components and a queue of their edges keyed by negated length, so the
    * smallest key, which hasCandidate inspects, belongs to the longest edge.
    */
   class SplitterBase {
      /**
       * Per-edge lengths from the helper, filled only for components above the split size.
       */
      EdgeSet lengths;
      Graph graph;
      ArrayList components;
      /**
       * Maps each node to its component index, which is also its position in components.
       */
      NodeMap ranks;
      /**
       * Number of components so far, which is also the next free rank.
       */
      int count;
      private final DoubleKeyQueue heap;
      private final EdgeSet weights;
      /**
       * Key that parks an edge: it sorts after every negated length and fails the below-1 test in
       * hasCandidate.
       */
      private static final double INFINITY = 1.7976931348623157E308D;

      SplitterBase(Graph graph) {
         this.graph = graph;
         this.lengths = graph.createEdgeSet();
         this.weights = graph.createEdgeSet();
         this.heap = new DoubleKeyQueue(graph.edgeCount(), this.weights, this.weights);
         this.ranks = Maps.createMap(new int[graph.nodeCount()]);
         this.count = 0;
         this.components = new ArrayList();
      }

      /**
       * Frees the queue and edge maps. The splitter can't be used afterwards because graph is
       * cleared.
       */
      void reset() {
         this.heap.dispose();
         this.graph.disposeEdgeSet(this.lengths);
         this.graph.disposeEdgeSet(this.weights);
         this.graph = null;
      }

      /**
       * Gives every node of the component the next rank and appends the component at that index in
       * components. Only a component larger than max(splitCount, 1) gets lengths and queued edges.
       * Each edge is queued once, from its source's out-edges.
       */
      void registerComponent(NodeList component) {
         boolean stop = Deadline.stopRequested;
         NodeCursor nc = component.nodes();

         while(true) {
            if(nc.isValid()) {
               this.ranks.setInt(nc.node(), this.count);
               nc.next();
               if(stop) {
                  break;
               }

               continue;
            }

            this.components.add(component);
            break;
         }

         if(component.size() > Math.max(ComponentSplitter.this.splitCount, 1)) {
            ComponentSplitter.this.helper.calculateOn(this.graph, component, this.lengths);
            nc = component.nodes();

            while(nc.isValid()) {
               Edge edge = nc.node().firstOutEdge();

               while(true) {
                  if(edge != null) {
                     this.heap.insert(edge, -this.lengths.getDouble(edge));
                     edge = edge.nextOutEdge();
                     if(stop) {
                        break;
                     }

                     continue;
                  }

                  nc.next();
                  break;
               }

               if(stop) {
                  break;
               }
            }
         }

         ++this.count;
      }

      /**
       * Splits a component by the marks from classifyEdgeRemoval. Positive-marked nodes (the
       * source side) move to the new rank count, and the rest keep the old rank. Returns the
       * halves with the old rank first. component must be non-empty, because its first node gives
       * the old rank.
       */
      NodeList[] splitComponent(NodeList component, NodeMap assignments) {
         boolean stop = Deadline.stopRequested;
         int parts = 2;
         NodeList[] halves = new NodeList[parts];
         int i = 0;

         while(true) {
            if(i < parts) {
               halves[i] = new NodeList();
               ++i;
               if(stop) {
                  break;
               }

               continue;
            }

            i = this.ranks.getInt(component.firstNode());
            break;
         }

         int newRank = this.count;
         NodeCursor nc = component.nodes();
         int side;

         while(true) {
            if(nc.isValid()) {
               side = assignments.getInt(nc.node());
               if(stop) {
                  break;
               }

               if(side > 0) {
                  halves[1].append(nc.node());
                  this.ranks.setInt(nc.node(), newRank);
                  if(stop) {
                     halves[0].append(nc.node());
                     this.ranks.setInt(nc.node(), i);
                  }
               } else {
                  halves[0].append(nc.node());
                  this.ranks.setInt(nc.node(), i);
               }

               nc.next();
               continue;
            }

            // The placeholder fills index newRank so storeComponent can set it; ArrayList.set
            // would throw on a missing index.
            this.components.add(new NodeList());
            ++this.count;
            side = 0;
            break;
         }

         int j = side;

         while(j < parts) {
            this.storeComponent(halves[j]);
            ++j;
            if(stop) {
               break;
            }
         }

         return halves;
      }

      /**
       * Puts the component at its rank. A component large enough to split again is rescored; a
       * smaller one has its edges dropped from the queue so they are never polled.
       */
      void storeComponent(NodeList component) {
         this.components.set(this.ranks.getInt(component.firstNode()), component);
         if(component.size() > Math.max(ComponentSplitter.this.splitCount, 1)) {
            this.reduceComponent(component);
            if(!Deadline.stopRequested) {
               return;
            }
         }

         this.removeEdges(component);
      }

      /**
       * Recomputes lengths over the whole component and rekeys each edge through enqueueEdge.
       */
      void reduceComponent(NodeList component) {
         boolean stop = Deadline.stopRequested;
         ComponentSplitter.this.helper.calculateOn(this.graph, component, this.lengths);
         NodeCursor nc = component.nodes();

         while(nc.isValid()) {
            Edge edge = nc.node().firstOutEdge();

            while(edge != null) {
               this.enqueueEdge(edge);
               edge = edge.nextOutEdge();
               if(stop) {
                  return;
               }
            }

            nc.next();
            if(stop) {
               return;
            }
         }

      }

      void enqueueEdge(Edge edge) {
         // With enhanced on, edges touching a leaf are parked; every other edge gets its negated
         // length as key.
         if(ComponentSplitter.this.enhanced && this.hasLowDegreeEndpoint(edge)) {
            this.heap.setKey(edge, 1.7976931348623157E308D);
            if(!Deadline.stopRequested) {
               return;
            }
         }

         this.heap.setKey(edge, -this.lengths.getDouble(edge));
      }

      /**
       * Removes every out-edge of the component's nodes from the queue; each edge is reached once,
       * through its source.
       */
      void removeEdges(NodeList component) {
         boolean stop = Deadline.stopRequested;
         NodeCursor nc = component.nodes();

         while(nc.isValid()) {
            Edge edge = nc.node().firstOutEdge();

            while(edge != null) {
               this.heap.remove(edge);
               edge = edge.nextOutEdge();
               if(stop) {
                  return;
               }
            }

            nc.next();
            if(stop) {
               return;
            }
         }

      }

      // The target side is only examined when the source has degree two.
      void markDegreeTwo(Edge edge) {
         boolean stop = Deadline.stopRequested;
         if(!ComponentSplitter.this.enhanced) {
            return;
         }

         // pollEdge calls this before partition hides the edge, so a degree of 2 counts the polled
         // edge and means this endpoint becomes a leaf once it is removed. Its other edge is
         // parked so the new leaf is not cut off next.
         if(edge.source().degree() == 2) {
            EdgeCursor ec = edge.source().edges();
            int state;

            while(true) {
               if(ec.isValid()) {
                  state = ec.edge().equals(edge) ? 1 : 0;
                  if(stop) {
                     break;
                  }

                  if(state == 0) {
                     this.heap.setKey(ec.edge(), 1.7976931348623157E308D);
                  }

                  ec.next();
                  continue;
               }

               state = edge.target().degree();
               break;
            }

            if(state == 2) {
               EdgeCursor targetEdges = edge.target().edges();

               do {
                  if(!targetEdges.isValid()) {
                     return;
                  }

                  if(!targetEdges.edge().equals(edge)) {
                     this.heap.setKey(targetEdges.edge(), 1.7976931348623157E308D);
                  }

                  targetEdges.next();
               } while(!stop);
            }
         }

      }

      /**
       * Returns the edge with the smallest key. With enhanced on, an edge touching a leaf is
       * parked and the next edge tried while a key below 1 remains; otherwise the leaf edge is
       * returned. The queue must not be empty, which partition checks through hasCandidate.
       */
      Edge pollEdge() {
         boolean stop = Deadline.stopRequested;
         Edge edge = (Edge)this.heap.poll();

         while(true) {
            if(ComponentSplitter.this.enhanced) {
               if(stop) {
                  break;
               }

               if(this.hasLowDegreeEndpoint(edge) && this.hasCandidate()) {
                  this.heap.insert(edge, 1.7976931348623157E308D);
                  edge = (Edge)this.heap.poll();
                  if(!stop) {
                     continue;
                  }
               }
            }

            break;
         }

         this.markDegreeTwo(edge);
         return edge;
      }

      // True while the queue still holds an edge whose key is below 1.
      boolean hasCandidate() {
         // Parked edges carry the maximum key, so this turns false once only parked edges remain.
         return !this.heap.isEmpty() && this.heap.minKey() < 1.0D;
      }

      boolean hasLowDegreeEndpoint(Edge edge) {
         return edge.source().degree() < 2 || edge.target().degree() < 2;
      }

      /**
       * Valid only after the node's rank has been registered.
       */
      NodeList componentOf(Node node) {
         return (NodeList)this.components.get(this.ranks.getInt(node));
      }

      int getComponentCount() {
         return this.count;
      }

      NodeMap getRanks() {
         return this.ranks;
      }

      DoubleKeyQueue getHeap() {
         return this.heap;
      }
   }

   /**
    * Defers rescoring. Components large enough to split again wait in nodeCache and are all
    * rescored together once cacheSize edges have been polled since the last batch. Until then
    * their edges keep their old keys.
    */
   class CachedSplitter extends ComponentSplitter.SplitterBase {
      final ComponentSplitter.NodeCache nodeCache;
      int cacheSize;
      int pollCount = 0;

      CachedSplitter(Graph graph) {
         super(graph);
         // Batch size is round(sqrt(edges × ratio)), lowered so each batch covers at least about
         // 15 edges. Example: 10000 edges with ratio 1 gives 100, and 10000/100 = 100 keeps it.
         // 100 edges gives 10, but 100/10 < 15, so it becomes round(6.67) = 7. With 7 edges it
         // becomes 0, and every store then rescores at once.
         this.cacheSize = (int)Math.round(Math.sqrt((double)graph.edgeCount() * ComponentSplitter.this.ratio));
         if((double)graph.edgeCount() / (double)this.cacheSize < 15.0D) {
            this.cacheSize = Math.round((float)graph.edgeCount() / 15.0F);
         }

         this.nodeCache = new ComponentSplitter.NodeCache(this.cacheSize);
      }

      void reset() {
         this.nodeCache.clear();
         super.reset();
      }

      Edge pollEdge() {
         ++this.pollCount;
         return super.pollEdge();
      }

      NodeList[] splitComponent(NodeList component, NodeMap assignments) {
         // The parent leaves the cache before its halves are stored under the old and new ranks.
         this.nodeCache.remove(component);
         return super.splitComponent(component, assignments);
      }

      void storeComponent(NodeList component) {
         boolean stop = Deadline.stopRequested;
         this.components.set(this.ranks.getInt(component.firstNode()), component);
         if(component.size() > Math.max(ComponentSplitter.this.splitCount, 1)) {
            this.nodeCache.add(component);
            // Below the batch size the component just waits in the cache.
            if(this.pollCount < this.cacheSize) {
               return;
            }

            Iterator it = this.nodeCache.iterator();

            while(true) {
               if(it.hasNext()) {
                  this.reduceComponent((NodeList)it.next());
                  if(stop) {
                     break;
                  }

                  continue;
               }

               this.pollCount = 0;
               this.nodeCache.clear();
               break;
            }

            if(!stop) {
               return;
            }
         }

         // Small components leave the cache and lose their queued edges, as in the base class.
         this.nodeCache.remove(component);
         this.removeEdges(component);
      }
   }

   /**
    * Keeps lengths current by recomputing only near the removed edge. pollEdge subtracts the
    * neighbourhood's contribution before removal, and splitComponent adds back the values
    * recomputed after removal. A whole-component reduce adds them back when no split has.
    */
   class ConstrainedSplitter extends ComponentSplitter.SplitterBase {
      /**
       * Scratch lengths computed by the helper over the neighbourhood only.
       */
      EdgeSet tempLengths;
      NodeList tempComponent;
      /**
       * Edges near the last polled edge, excluding that edge; emptied once their lengths are added
       * back.
       */
      EdgeList visitedEdges;
      /**
       * Depths from collectNeighborhood, which the helper uses as a filter. It is rebuilt on every
       * poll and stays null until the first pollEdge.
       */
      NodeMap tempRanks;

      ConstrainedSplitter(Graph graph) {
         super(graph);
         this.tempLengths = graph.createEdgeSet();
         this.tempComponent = new NodeList();
         this.visitedEdges = new EdgeList();
      }

      void reset() {
         this.graph.disposeEdgeSet(this.tempLengths);
         this.tempComponent.clear();
         this.visitedEdges.clear();
         this.tempRanks = null;
         super.reset();
      }

      NodeList[] splitComponent(NodeList component, NodeMap assignments) {
         boolean stop = Deadline.stopRequested;
         // Recomputes the neighbourhood lengths on the pre-split component with the edge hidden,
         // then adds them back and rekeys those edges before the halves are stored. Clearing
         // visitedEdges first makes the reduceComponent calls made while storing the halves do
         // nothing.
         ComponentSplitter.this.helper.calculateFiltered(this.graph, component, this.tempRanks, this.tempLengths);
         ComponentSplitter.addValues(this.visitedEdges.edges(), this.lengths, this.tempLengths);
         EdgeCursor it = this.visitedEdges.edges();

         while(it.isValid()) {
            if(stop) {
               break;
            }

            super.enqueueEdge(it.edge());
            it.next();
         }

         this.visitedEdges.clear();
         return super.splitComponent(component, assignments);
      }

      Edge pollEdge() {
         // The neighbourhood's share is subtracted while the edge is still present, so the later
         // add-back replaces old values with new ones instead of summing both.
         Edge edge = super.pollEdge();
         this.tempComponent.clear();
         this.visitedEdges.clear();
         this.tempRanks = Maps.createMap(new int[this.graph.nodeCount()]);
         ComponentSplitter.collectNeighborhood(edge, ComponentSplitter.this.helper.getMaxPathLength(), this.tempComponent, this.visitedEdges, this.tempRanks);
         ComponentSplitter.this.helper.calculateFiltered(this.graph, this.tempComponent, this.tempRanks, this.tempLengths);
         ComponentSplitter.subtractValues(this.visitedEdges.edges(), this.lengths, this.tempLengths);
         // The polled edge is hidden next and gets no value back.
         this.visitedEdges.remove(edge);
         return edge;
      }

      void reduceComponent(NodeList component) {
         // Returns at once when no neighbourhood is pending, as for the halves stored after
         // splitComponent.
         if(this.visitedEdges.isEmpty()) {
            return;
         }

         ComponentSplitter.this.helper.calculateFiltered(this.graph, component, this.tempRanks, this.tempLengths);
         ComponentSplitter.addValues(this.visitedEdges.edges(), this.lengths, this.tempLengths);
         EdgeCursor it = this.visitedEdges.edges();

         while(it.isValid()) {
            super.enqueueEdge(it.edge());
            it.next();
         }

         this.visitedEdges.clear();
      }
   }

   /**
    * Immutable snapshot of one partition; create copies ranks, so later splits don't change a
    * stored best.
    */
   static class SplitResult {
      private final Graph graph;
      private final NodeMap ranks;
      private final int componentCount;
      private final double cost;

      static ComponentSplitter.SplitResult create(Graph graph, NodeMap ranks, int componentCount, double cost) {
         NodeMap copy = Maps.createMap(new int[graph.nodeCount()]);
         ComponentSplitter.copyValues(graph.nodes(), ranks, copy);
         return new ComponentSplitter.SplitResult(graph, copy, componentCount, cost);
      }

      private SplitResult(Graph graph, NodeMap ranks, int componentCount, double cost) {
         this.graph = graph;
         this.ranks = ranks;
         this.componentCount = componentCount;
         this.cost = cost;
      }

      NodeMap getRanks() {
         return this.ranks;
      }

      int getComponentCount() {
         return this.componentCount;
      }

      double getCost() {
         return this.cost;
      }

      Graph getGraph() {
         return this.graph;
      }
   }

   /**
    * Set of components in insertion order, with each add appended at the end of tracker. entries
    * maps each object to its cell in tracker so remove can unlink it. Adding an object already
    * present changes nothing, and removing an absent one is a no-op.
    */
   private static class NodeCache {
      final Config tracker;
      final Map entries;

      NodeCache(int capacity) {
         this.entries = new HashMap(capacity);
         this.tracker = new Config();
      }

      void clear() {
         this.entries.clear();
         this.tracker.clear();
      }

      void add(Object object) {
         if(!this.entries.containsKey(object)) {
            ListCell cell = this.tracker.addLast(object);
            this.entries.put(object, cell);
         }

      }

      void remove(Object object) {
         if(this.entries.containsKey(object)) {
            ListCell cell = (ListCell)this.entries.remove(object);
            this.tracker.removeCell(cell);
         }

      }

      Iterator iterator() {
         return this.tracker.iterator();
      }
   }
}
