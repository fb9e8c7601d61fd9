/*
 * Lists paths from a source node to a target node in order of increasing total weight. PathCursor
 * first runs Bellman-Ford from the target on the edge-reversed graph. This gives each node's
 * distance to the target and its next edge toward it, and so the shortest path. It then gives
 * every edge leaving that tree a reduced cost, its detour cost. Through selectBestEdge and
 * mergeNodes it builds, for each node, a persistent heap of the detours reachable along its tree
 * path, and it seeds a heap of Labels. Each computeNextPath call takes the cheapest Label,
 * rebuilds its detours into a full path and pushes that Label's successors. The detour structures
 * live in fields of the enclosing PathSearch, so they belong to the cursor most recently built
 * with maxPaths above one, and every method samples Deadline.stopRequested on entry and cuts its
 * loops short when it is set.
 */
package graph.algorithms;

import y.util.Maps;
import app.cursor.ArraySorter2;
import app.cursor.ObjectQueue;
import java.util.Comparator;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;

class PathSearch {
  private static final boolean traceEnabled = false;
  /**
   * Node array of the graph in index order; selectBestEdge walks the out-edges of nodes[i].
   */
  private y.graph.Node[] nodes;
  /**
   * Per node index, the root of that node's persistent detour heap, or the parent's root when the
   * node has no selected out-edge; null when no detour is reachable along its tree path.
   */
  private Node[] labels;
  /**
   * Reduced cost of each selected edge: its weight minus the drop in distance-to-target it
   * achieves; the ordering key of the detour heaps.
   */
  private EdgeSet costs;
  /**
   * True for edges that leave the shortest-path tree and whose head has a distance below
   * Double.MAX_VALUE.
   */
  private EdgeSet edgeSelector;

  /**
   * One int serves as both maxPaths and limit. The paths the cursor yields, each an EdgeList, are
   * collected in a Config.
   */
  public Config createSearch(Graph path, DataMap searchSuccessor,
      y.graph.Node scheduler, y.graph.Node searchPredecessor, int pathwayStringsearch_pathwayInt) {
    Config dlTokenPoin = new Config();
    // The same int as maxPaths and limit sizes the label arrays to the number of paths wanted;
    // with 1 or less no detour structures are built and only the shortest path comes back.
    NodeIterator pathONS = new PathSearch.PathCursor(path, searchSuccessor, scheduler,
        searchPredecessor, pathwayStringsearch_pathwayInt, pathwayStringsearch_pathwayInt);
    // The cursor already holds the shortest path after construction, so the loop starts with
    // current(); it ends once computeNextPath leaves result null.
    for (; pathONS.ok(); pathONS.next()) {
      dlTokenPoin.add(pathONS.current());
    }
    return dlTokenPoin;
  }

  public NodeIterator createCursor(Graph topologicalPath, DataMap parent,
      y.graph.Node path, y.graph.Node expected_id, int query) {
    // maxPaths is fixed at 31, which only sets initial array capacities and enables the detour
    // structures; query alone caps the count. Example: query 3 yields at most three paths, the
    // first counting as one.
    return new PathSearch.PathCursor(topologicalPath, parent, path, expected_id, 31, query);
  }

  // Builds the label of a node: its cheapest selected out-edge plus a heap of the other selected
  // out-edges, merged into the label of the next node on the shortest path.
  void selectBestEdge(int nodeIndex, int parentIndex) {
    boolean stop = Deadline.stopRequested;
    // parentIndex is -1 for the target; otherwise it is the head of the node's tree edge, whose
    // label is already built because labels are filled breadth-first from the target.
    Node parentLabel = parentIndex != -1 ? this.labels[parentIndex] : null;
    Edge bestEdge = null;
    int otherCount = 0;
    int selected = 0;

    // The first selected edge becomes bestEdge without being counted; each later one is counted
    // and replaces bestEdge only if strictly cheaper, so otherCount ends as the selected count
    // minus one and ties keep the earlier edge. Example: costs 4, 2, 2 make the second edge best
    // with otherCount 2.
    for (Edge edge = this.nodes[nodeIndex].firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
      selected = this.edgeSelector.getBool(edge) ? 1 : 0;
      double cost = this.costs.getDouble(edge);
      if (stop) {
        break;
      }

      if (selected != 0) {
        if (bestEdge == null) {
          bestEdge = edge;
          if (!stop) {
            continue;
          }
        }

        if (cost < this.costs.getDouble(bestEdge)) {
          bestEdge = edge;
        }

        ++otherCount;
      }

      if (stop) {
        break;
      }
    }

    // No detour leaves this node, so it shares the parent's heap root unchanged; a target without
    // selected edges gets null.
    if (bestEdge == null) {
      this.labels[nodeIndex] = parentLabel;
      return;
    }

    this.labels[nodeIndex] =
        new PathSearch.Node();
    this.labels[nodeIndex].edge = bestEdge;
    this.labels[nodeIndex].childCount = otherCount;
    this.labels[nodeIndex].nodeIndex = nodeIndex;
    selected = otherCount;

    PathSearch self;
    if (selected > 0) {
      Edge[] others = new Edge[otherCount];
      int fill = 0;

      // The second pass gathers every selected edge except bestEdge, excluded by identity, so the
      // array holds exactly otherCount entries.
      for (Edge edge = this.nodes[nodeIndex].firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        self = this;
        if (stop) {
          self.labels[nodeIndex] = this.mergeNodes(parentLabel, this.labels[nodeIndex]);
          return;
        }

        if (self.edgeSelector.getBool(edge) && edge != bestEdge) {
          others[fill++] = edge;
        }

        if (stop) {
          break;
        }
      }

      // Orders edges by reduced cost; the array is heapified in place, so candidates.get(0) is the
      // cheapest remaining detour and get(2i+1), get(2i+2) are the children of get(i), which
      // computeNextPath relies on.
      Comparator byCost = new Comparator() {
        public int compare(Object edge1, Object edge2) {
          return ArraySorter2.compare(
              PathSearch.this.costs.getDouble(edge1), PathSearch.this.costs.getDouble(edge2));
        }
      };
      this.labels[nodeIndex].candidates = new Heap(others, byCost);
    } else {
      this.labels[nodeIndex].candidates = null;
    }

    self = this;
    // Inserts the new node into a copy of the parent's heap, so the parent's label and every label
    // sharing it stay unchanged.
    self.labels[nodeIndex] = this.mergeNodes(parentLabel, this.labels[nodeIndex]);
  }

  /**
   * Appends the tree edges from pcSet to end, following predecessorMap from each node to the head
   * of its edge; pcSet == end appends nothing, and end has to lie on the predecessor chain from
   * pcSet because the loop only stops on reaching it.
   */
  void collectPath(y.graph.Node pcSet, y.graph.Node end, DataMap predecessorMap, EdgeList out) {
    boolean stop = Deadline.stopRequested;

    y.graph.Node current = pcSet;
    while (current != end) {
      Edge edge = (Edge) predecessorMap.get(current);
      out.add(edge);
      current = edge.target();
      if (stop) {
        break;
      }
    }

  }

  /**
   * Formats an edge as "(source target weight)" with node indices and the weight truncated by the
   * int cast, e.g. indices 2 and 5 with weight 3.7 give "(2 5 3)".
   */
  String describeEdge(Edge edge, DataMap weights) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("(");
    buffer.append(edge.source().index());
    buffer.append(' ');
    buffer.append(edge.target().index());
    buffer.append(' ');
    buffer.append((int) weights.getDouble(edge));
    buffer.append(")");
    return buffer.toString();
  }

  // Persistent merge: the existing tree is copied, never modified.
  Node mergeNodes(Node existing, Node added) {
    boolean stop = Deadline.stopRequested;
    // An empty heap turns added into a leaf; its old links are cleared because added may be a
    // clone still pointing into another tree.
    if (existing == null) {
      added.right = null;
      added.left = null;
      added.depth = 0;
      return added;
    } else {
      // Only the clone is changed. Depth is raised at each node an insertion passes through, so it
      // counts the nodes beneath that node, with a leaf at 0.
      Node copy = (Node) existing.clone();
      copy.depth++;
      // The insertion goes to the side with fewer nodes below: left when there is no left child or
      // the right side is larger, otherwise right, so equal sizes go right.
      boolean insertLeft = copy.left != null && (copy.right == null || copy.right.depth <= copy.left.depth)
          ? false : true;
      // Keeps the cheaper reduced cost at the root: when added is cheaper it takes the root's
      // children and count, and the cloned old root is pushed down instead. Example: root cost 5
      // and added cost 3 make added the root with 5 beneath it.
      if (this.costs.getDouble(copy.edge) > this.costs.getDouble(added.edge)) {
        added.left = copy.left;
        added.right = copy.right;
        added.depth = copy.depth;
        if (insertLeft) {
          added.left = this.mergeNodes(added.left, copy);
          if (!stop) {
            return added;
          }
        }

        added.right = this.mergeNodes(added.right, copy);
        return added;
      } else {
        if (insertLeft) {
          copy.left = this.mergeNodes(copy.left, added);
          if (!stop) {
            return copy;
          }
        }

        copy.right = this.mergeNodes(copy.right, added);
        return copy;
      }
    }
  }


  /**
   * Binary min-heap over an array with a caller-supplied comparator; element 0 is the smallest and
   * index i has children 2i+1 and 2i+2.
   */
  static class Heap {
    Object[] elements;
    int count;
    Comparator comparator;
    int capacity;

    Heap(int capacity, Comparator comparator) {
      this.count = 0;
      this.elements = new Object[capacity];
      this.comparator = comparator;
      this.capacity = capacity;
    }

    /**
     * Uses the given array itself as storage and heapifies it bottom-up from the last parent, e.g.
     * length 5 sifts index 1, then 0.
     */
    Heap(Object[] elements, Comparator comparator) {
      boolean exporter = Deadline.stopRequested;
      this.count = 0;
      this.elements = elements;
      this.comparator = comparator;
      this.count = elements.length;

      for (int i = elements.length / 2 - 1; i >= 0; --i) {
        this.siftDown(i);
        if (exporter) {
          break;
        }
      }

    }

    /**
     * Moves elements[start] down: at each level the smaller child is chosen, the right one on a
     * positive compare, and moved up while the moving element is larger.
     */
    void siftDown(int start) {
      boolean stop = Deadline.stopRequested;
      Object moving = this.elements[start];
      int hole = start;
      int child = 2 * start + 1;
      int last = this.count - 1;

      int result;
      while (true) {
        // child < last means both children exist; the case of a lone child, where child equals
        // last, is handled after the loop.
        if (child < last) {
          result = this.comparator.compare(this.elements[child], this.elements[child + 1]);
          if (stop) {
            break;
          }

          if (result > 0) {
            ++child;
          }

          if (this.comparator.compare(moving, this.elements[child]) > 0) {
            this.elements[hole] = this.elements[child];
            hole = child;
            child = 2 * child + 1;
            if (!stop) {
              continue;
            }
          }
        }

        result = child;
        break;
      }

      // Example: count 4 and start 1 give child 3 == last, so only this check compares against the
      // lone child.
      if (result == last && this.comparator.compare(moving, this.elements[child]) > 0) {
        this.elements[hole] = this.elements[child];
        hole = child;
      }

      this.elements[hole] = moving;
    }

    void insert(Object element) {
      boolean stop = Deadline.stopRequested;
      if (this.count == this.capacity) {
        // Grows by twice the capacity but by at most 1024 slots, e.g. 8 becomes 24 and 1000
        // becomes 2024; the old elements are copied over.
        this.capacity += Math.min(2 * this.capacity, 1024);
        Object[] grown = new Object[this.capacity];
        System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
        this.elements = grown;
      }

      int hole = this.count;
      int parent;
      if (hole > 0) {
        // Sift-up: each parent larger than the new element moves into the hole, until a parent is
        // not larger or the root itself has moved down.
        for (parent = (hole - 1) / 2; this.comparator.compare(this.elements[parent], element) > 0; parent = (parent - 1) / 2) {
          this.elements[hole] = this.elements[parent];
          hole = parent;
          if (stop) {
            return;
          }

          if (parent <= 0) {
            break;
          }

          if (stop) {
            break;
          }
        }
      }

      this.elements[hole] = element;
      ++this.count;
    }

    Object poll() {
      // The heap must not be empty; computeNextPath checks isEmpty first. The last element moves
      // to the root and sinks, and the vacated slot keeps its old reference.
      Object top = this.elements[0];
      this.elements[0] = this.elements[--this.count];
      this.siftDown(0);
      return top;
    }

    boolean isEmpty() {
      return this.count == 0;
    }

    int size() {
      return this.count;
    }

    /**
     * Raw array access in heap order, not checked against count; get(0) reads the minimum without
     * removing it.
     */
    Object get(int index) {
      return this.elements[index];
    }
  }

  /**
   * Entry of the path heap: cost is the summed reduced cost of the detours on its path. node and
   * edgeIndex pick one detour edge, with -1 meaning node.edge and any other value meaning
   * node.candidates.get(edgeIndex), and parent is the label it was expanded from.
   */
  static class Label implements Cloneable {
    double cost;
    PathSearch.Node node;
    int edgeIndex;
    PathSearch.Label parent;

    /**
     * Shallow copy that freezes scratchLabel's current fields before each insert.
     */
    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * Vertex of a persistent detour heap ordered by the cost of edge: edge is the cheapest detour
   * leaving node nodeIndex, candidates holds that node's other childCount detours, and left, right
   * and depth form the tree built by mergeNodes.
   */
  static class Node implements Cloneable {
    PathSearch.Heap candidates;
    int nodeIndex;
    Edge edge;
    int childCount;
    int depth;
    PathSearch.Node left;
    PathSearch.Node right;

    /**
     * Shallow copy; mergeNodes then changes only the copy's links and depth, leaving shared
     * subtrees as they are.
     */
    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * Lazy path iterator: result holds the current EdgeList, or null once no further path is
   * available; only ok, next and current are supported.
   */
  class PathCursor implements NodeIterator {
    NodeMap predecessors;
    EdgeList result;
    y.graph.Node target;
    int labelCount;
    /**
     * Every label polled so far, kept in poll order.
     */
    Label[] labelHeapArray;
    NodeMap distances;
    Heap heap;
    int limit;
    int maxPaths;
    /**
     * Paths produced so far, compared against limit.
     */
    int pathCount;
    Graph graph;
    /**
     * Reused template for new labels; it is cloned before each insert, and its parent is the label
     * just polled.
     */
    PathSearch.Label scratchLabel;
    y.graph.Node source;
    DataMap weights;

    PathCursor(Graph graph, DataMap weights, y.graph.Node source, y.graph.Node
        target, int maxPaths, int limit) {
      this.pathCount = 0;
      this.graph = graph;
      this.weights = weights;
      this.source = source;
      this.target = target;
      this.maxPaths = maxPaths;
      this.limit = limit;
      // The first path is computed here, so ok() and current() are valid straight after
      // construction.
      this.computeFirstPath();
    }

    @Override
    public boolean ok() {
      return this.result != null;
    }

    @Override
    public void next() {
      this.computeNextPath();
    }

    @Override
    public Object current() {
      return this.result;
    }

    void computeFirstPath() {
      boolean stop = Deadline.stopRequested;
      this.result = null;
      Edge[] predecessorEdges = new Edge[this.graph.nodeCount()];
      this.predecessors = Maps.createNodeMap(predecessorEdges);
      double[] distanceValues = new double[this.graph.nodeCount()];
      this.distances = Maps.createDoubleNodeMap(distanceValues);
      // shortest paths towards the target are computed on the reversed graph
      EdgeCursor edgeCursor = this.graph.edges();

      while (true) {
        if (edgeCursor.ok()) {
          this.graph.reverseEdge(edgeCursor.edge());
          edgeCursor.next();
          if (stop) {
            break;
          }

          if (!stop) {
            continue;
          }
        }

        // With edges reversed, a directed search from target measures each node's distance to
        // target in the original direction, and the stored edge of a node is its first edge toward
        // target, which collectPath follows forward by its target.
        ShortestPaths.bellmanFordToMaps(this.graph, this.target, true, this.weights,
            this.distances, this.predecessors);
        break;
      }

      // restore the original edge directions
      edgeCursor = this.graph.edges();

      while (edgeCursor.ok()) {
        this.graph.reverseEdge(edgeCursor.edge());
        edgeCursor.next();
        if (stop) {
          break;
        }
      }

      EdgeList firstPath = new EdgeList();
      // A path exists when the source has a tree edge, or when source equals target, which gives
      // an empty first path; otherwise result stays null and ok() is false.
      if (this.predecessors.get(this.source) != null || this.source == this.target) {
        PathSearch.this.collectPath(this.source, this.target, this.predecessors, firstPath);
        this.result = firstPath;
        // The detour structures are needed only when more than one path may be asked for.
        if (this.maxPaths > 1) {
          PathSearch.this.nodes = this.graph.getNodeArray();
          PathSearch.this.labels = new Node[this.graph.nodeCount()];
          PathSearch.this.costs =
              Maps.createDoubleEdgeMap(new double[this.graph.edgeCount()]);
          PathSearch.this.edgeSelector = Maps.createBoolEdgeMap(new boolean[this.graph.edgeCount()]);
          NodeCursor nodeCursor = this.graph.nodes();

          search:
          {
            // reduced cost of every edge that leaves the shortest path tree
            while (nodeCursor.ok()) {
              y.graph.Node node = nodeCursor.node();
              Edge treeEdge = (Edge) this.predecessors.get(node);
              if (stop) {
                break search;
              }

              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                if (stop) {
                  break search;
                }

                // Tree edges are skipped, and so are edges into nodes whose distance is not below
                // Double.MAX_VALUE.
                if (edge != treeEdge && this.distances.getDouble(edge.target()) < 1.7976931348623157E308D) {
                  // Example: weight 5 from a node at distance 7 to one at distance 4 gives 5 - (7
                  // - 4) = 2, the extra length of taking this edge and then the shortest path.
                  double reducedCost = this.weights.getDouble(edge) - (this.distances.getDouble(node) - this.distances.getDouble(edge.target()));
                  PathSearch.this.costs.setDouble(edge, reducedCost);
                  PathSearch.this.edgeSelector.setBool(edge, true);
                }
              }

              nodeCursor.next();
              if (stop) {
                break;
              }
            }

            // labels are built from the target outwards along the shortest path tree
            ObjectQueue pending = new ObjectQueue(this.graph.nodeCount());
            pending.add(this.target);

            // A node enters the queue only through its own tree edge, so its parent's label is
            // built before selectBestEdge reads it.
            while (!pending.isEmpty()) {
              y.graph.Node node = (y.graph.Node) pending.removeFirst();
              Object predecessor = this.predecessors.get(node);
              PathSearch.this.selectBestEdge(node.index(), predecessor == null ? -1 :
                  ((Edge) predecessor).target().index());

              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                y.graph.Node sourceNode = edge.source();
                if (stop) {
                  break;
                }

                predecessor = this.predecessors.get(sourceNode);
                // Only in-edges that are their source's tree edge lead to children in the
                // shortest-path tree.
                if (predecessor == edge) {
                  pending.add(sourceNode);
                }
              }

              if (stop) {
                break;
              }
            }

            // No heap is created when no detour is reachable from the source, and computeNextPath
            // then yields nothing.
            if (this.outerSearch().labels[this.source.index()] != null) {
              Comparator byCost = new Comparator() {
                public int compare(Object label1, Object label2) {
                  return ArraySorter2.compare(((PathSearch.Label) label1).cost, ((PathSearch.Label) label2).cost);
                }
              };
              this.labelHeapArray = new Label[this.maxPaths + 1];
              this.labelCount = 0;
              this.scratchLabel =
                  new PathSearch.Label();
              // The first label is the cheapest detour reachable from the source, so its cost is
              // that detour's reduced cost.
              this.scratchLabel.cost =
                  PathSearch.this.costs.getDouble(PathSearch.this.labels[this.source.index()].edge);
              this.scratchLabel.edgeIndex = -1;
              this.scratchLabel.node = PathSearch.this.labels[this.source.index()];
              this.scratchLabel.parent = null;
              this.heap = new Heap(4 * (this.maxPaths + 1), byCost);
              Label first = (Label) this.scratchLabel.clone();
              this.heap.insert(first);
            }
          }

        }
        // The first path counts as one against limit.
        ++this.pathCount;
      }
    }

    void computeNextPath() {
      boolean stop = Deadline.stopRequested;
      this.result = null;
      // A further path needs a heap that is not empty and a pathCount, raised here, that does not
      // exceed limit; otherwise result stays null.
      if (this.heap != null && !this.heap.isEmpty() &&
          ++this.pathCount <= this.limit) {
        // The cheapest label describes the next path; it is only read here and is removed by poll
        // further down.
        Label current = (PathSearch.Label) this.heap.get(0);
        EdgeList sidetracks = new EdgeList();
        Edge sidetrack;
        if (current.edgeIndex == -1) {
          sidetrack = current.node.edge;
          if (stop) {
            sidetrack = (Edge) current.node.candidates.get(current.edgeIndex);
          }
        } else {
          sidetrack = (Edge) current.node.candidates.get(current.edgeIndex);
        }

        sidetracks.addFirst(sidetrack);

        Label parentLabel;
        Edge parentEdge;
        // Walks back through the labels. A parent's detour is prepended only when the child was
        // reached by following that detour to its head, the cross step at the end of this method;
        // a step within one heap replaces a detour and adds nothing. Example: a parent with
        // edgeIndex 0 and a child with edgeIndex 1 adds nothing.
        while ((parentLabel = current.parent) != null) {
          if ((parentLabel.edgeIndex != -1 || current.edgeIndex != 0 && current.node != parentLabel.node.left
              && current.node != parentLabel.node.right) && (parentLabel.edgeIndex < 0 || current.edgeIndex == -1)) {
            if (parentLabel.edgeIndex == -1) {
              parentEdge = parentLabel.node.edge;
              if (stop) {
                parentEdge = (Edge) parentLabel.node.candidates.get(parentLabel.edgeIndex);
              }
            } else {
              parentEdge = (Edge) parentLabel.node.candidates.get(parentLabel.edgeIndex);
            }

            sidetracks.addFirst(parentEdge);
          }

          current = parentLabel;
          if (stop) {
            break;
          }
        }

        // join the sidetrack edges with shortest path segments
        EdgeList path = new EdgeList();
        y.graph.Node from = this.source;
        EdgeCursor cursor = sidetracks.edges();

        // Example: detours a→b then c→d give the tree path from source to a, then a→b, the tree
        // path from b to c, c→d, and the tree path from d to target.
        while (true) {
          if (cursor.ok()) {
            Edge edge = cursor.edge();
            PathSearch.this.collectPath(from, edge.source(), this.predecessors, path);
            from = edge.target();
            path.add(edge);
            cursor.next();
            if (stop) {
              break;
            }

            continue;
          }

          PathSearch.this.collectPath(from, this.target, this.predecessors, path);
          this.result = path;
          break;
        }

        // The record grows by its own length, capped at 1024 extra slots, e.g. 32 to 64.
        if (this.labelHeapArray.length <= this.labelCount) {
          PathSearch.Label[] grown =
              new Label[this.labelHeapArray.length + Math.min(this.labelHeapArray.length, 1024)];
          System.arraycopy(this.labelHeapArray, 0, grown, 0,
              this.labelHeapArray.length);
          this.labelHeapArray = grown;
        }

        // The polled label is the one read as current above, and it becomes the parent of every
        // label pushed below.
        this.labelHeapArray[this.labelCount++] = this.scratchLabel.parent = (PathSearch.Label) this.heap.poll();
        int polledIndex = this.scratchLabel.parent.edgeIndex;
        PathSearch.Node polledNode = this.scratchLabel.parent.node;
        double polledCost = this.scratchLabel.parent.cost;
        Edge polledEdge;
        expand:
        {
          // Successors of a label using node.edge are the roots of its left and right subtrees
          // and, if the node has other detours, the root of its candidates heap; each cost swaps
          // the polled edge's reduced cost for the new one. Example: polledCost 6, polled edge
          // cost 2 and left edge cost 3 give 7.
          if (polledIndex == -1) {
            polledEdge = polledNode.edge;
            this.scratchLabel.edgeIndex = -1;
            if (polledNode.left != null) {
              this.scratchLabel.node = polledNode.left;
              this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.edge) - PathSearch.this.costs.getDouble(polledEdge);
              Label leftLabel = (Label) this.scratchLabel.clone();
              this.heap.insert(leftLabel);
            }

            if (polledNode.right != null) {
              this.scratchLabel.node = polledNode.right;
              this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.edge) - PathSearch.this.costs.getDouble(polledEdge);
              Label rightLabel = (Label) this.scratchLabel.clone();
              this.heap.insert(rightLabel);
            }

            if (polledNode.childCount <= 0) {
              break expand;
            }

            this.scratchLabel.edgeIndex = 0;
            this.scratchLabel.node = polledNode;
            this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.candidates.get(0)) - PathSearch.this.costs.getDouble(polledEdge);
            PathSearch.Label candidateLabel = (PathSearch.Label) this.scratchLabel.clone();
            this.heap.insert(candidateLabel);
            // Leaves the block so the candidate-slot branch below does not run as well.
            if (!stop) {
              break expand;
            }
          }

          // Successors of candidates slot k are slots 2k+1 and 2k+2 while they are below
          // childCount, e.g. k = 1 gives slots 3 and 4.
          polledEdge = (Edge) polledNode.candidates.get(polledIndex);
          this.scratchLabel.node = polledNode;
          int childIndex = 2 * polledIndex + 1;
          if (polledNode.childCount > childIndex) {
            this.scratchLabel.edgeIndex = childIndex;
            this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.candidates.get(childIndex)) - PathSearch.this.costs.getDouble(polledEdge);
            PathSearch.Label childLabel = (PathSearch.Label) this.scratchLabel.clone();
            this.heap.insert(childLabel);
            ++childIndex;
            if (polledNode.childCount > childIndex) {
              this.scratchLabel.edgeIndex = childIndex;
              this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.candidates.get(childIndex)) - PathSearch.this.costs.getDouble(polledEdge);
              childLabel = (PathSearch.Label) this.scratchLabel.clone();
              this.heap.insert(childLabel);
            }
          }
        }

        // Cross step: follows the polled detour to its head and pushes that head's heap root,
        // adding its edge cost on top of polledCost instead of swapping it in.
        if (PathSearch.this.labels[polledEdge.target().index()] != null) {
          this.scratchLabel.edgeIndex = -1;
          this.scratchLabel.node = PathSearch.this.labels[polledEdge.target().index()];
          this.scratchLabel.cost = polledCost + PathSearch.this.costs.getDouble(this.scratchLabel.node.edge);
          PathSearch.Label nextLabel = (PathSearch.Label) this.scratchLabel.clone();
          this.heap.insert(nextLabel);
        }
      }

    }

    @Override
    public void prev() {
      throw new UnsupportedOperationException("prev() not supported");
    }

    @Override
    public void toFirst() {
      throw new UnsupportedOperationException("toFirst() not supported");
    }

    @Override
    public void toLast() {
      throw new UnsupportedOperationException("toLast() not supported");
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException("size() not supported");
    }

    private PathSearch outerSearch() {
      return PathSearch.this;
    }
  }
}
