/*
 * Lays out a graph with several connected components. The wrapped layerer step layers each
 * component on its own, then the components' layers are packed into one shared layering. For each
 * component, the code picks the starting layer that keeps the drawing closest to the requested
 * aspect ratio. With a single component, the wrapped step runs directly on the graph. GroupPlacer
 * does the packing, largest component first, and tracks the length and thickness of every target
 * layer. When a grouping router is active, GroupLayerBlock reworks the packed layer indices per
 * group node, innermost group first, fitting the components each group owns into its layer range;
 * the indices are then compacted and written back into the caller's layering.
 */
package layout.routing;

import app.cursor.ArraySorter2;
import app.cursor.NodeOrderer;
import y.util.Maps;
import app.geometry.Insets;
import app.geometry.NodeSize;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import graph.algorithms.Connectivity;
import java.util.Arrays;
import java.util.Comparator;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;

public class AspectRatioComponentLayerer implements Step {
   private static final int FIRST_LAYER_INDEX = 0;
   private static final int SECOND_LAYER_INDEX = 1;
   /**
    * Gap added between consecutive stacked layers whenever the placer or a group block opens a new
    * layer.
    */
   private static final double LAYER_SPACING = 30D;
   /**
    * Gap between neighbouring nodes in one layer; GroupInfo.getSize and
    * GroupLayerBlock.computeSizes also use it as the gap between layers when they sum thicknesses.
    */
   private static final double NODE_SPACING = 30D;
   /**
    * Returned for a null node or a group with no stored insets, so getNodeBox never returns null
    * and callers can add its sides directly.
    */
   private static final Insets EMPTY_BOUNDS =
      new Insets(0.0D, 0.0D, 0.0D, 0.0D);
   /**
    * Stored at the start of apply and read by the size helpers, getNodeBox and the GroupPlacer and
    * GroupLayerBlock arrays, so those only work once apply has set it.
    */
   private LayoutGraph graph;
   /**
    * Target ratio of layer length to total stacked thickness, as compared by
    * isCloserToAspectRatio; defaults to 1.
    */
   private double aspectRatio;
   /**
    * When false, every node counts as 1 by 1, so placement balances node counts instead of real
    * extents.
    */
   private boolean considerNodeSizes;
   /**
    * Step run once per component, or once on the whole graph when there is a single component, to
    * produce that component's layering.
    */
   private Step layerer;

   public AspectRatioComponentLayerer(Step layerer) {
      this.aspectRatio = 1.0D;
      this.considerNodeSizes = true;
      this.layerer = layerer;
   }

   public Step getLayerer() {
      return this.layerer;
   }

   public void setLayerer(Step layerer) {
      // Null is rejected with a NullPointerException so that apply has a step to delegate to.
      if (null == layerer) {
         throw new NullPointerException();
      } else {
         this.layerer = layerer;
      }
   }

   public boolean isConsiderNodeSizes() {
      return this.considerNodeSizes;
   }

   public void setConsiderNodeSizes(boolean considerNodeSizes) {
      this.considerNodeSizes = considerNodeSizes;
   }

   public double getAspectRatio() {
      return this.aspectRatio;
   }

   public void setAspectRatio(double aspectRatio) {
      this.aspectRatio = aspectRatio;
   }

   /**
    * Grouping counts as enabled only when the graph carries the GROUPING_SUPPORT data map and that
    * map gives an active HierarchicEdgeRouter for the graph itself; a missing map or entry
    * disables it.
    */
   private boolean isGroupingEnabled(LayoutGraph graph) {
      DataMap dataMap = graph.getDataMap("AspectRatioComponentLayerer.GROUPING_SUPPORT");
      if (dataMap == null) {
         return false;
      } else {
         HierarchicEdgeRouter router = (HierarchicEdgeRouter)dataMap.get(graph);
         return router != null && router.isActive();
      }
   }

   public void apply(LayoutGraph graph, NodeLayer layering,
                     ElementResolver elementResolver) {
      this.graph = graph;
      boolean groupingEnabled = this.isGroupingEnabled(graph);
      Step layerer = this.getLayerer();
      NodeMap nodeMap = graph.createNodeMap();
      // labelComponents writes a component number into nodeMap for every node and returns the
      // count; the groups array below is indexed by these numbers, so they are expected to run
      // from 0 to count-1.
      int count = Connectivity.labelComponents(graph, nodeMap);
      // A single component needs no packing, so the wrapped step fills the caller's layering
      // directly.
      if (count == 1) {
         layerer.apply(graph, layering, elementResolver);
      } else {
         GroupInfo[] groups = new GroupInfo[count];
         int groupIdx;
         NodeCursor cursor;
         for(cursor = graph.nodeCursor(); cursor.valid(); cursor.next()) {
            Node node = cursor.node();
            groupIdx = nodeMap.getInt(node);
            // The first node seen for a component creates its GroupInfo and later ones are
            // appended, so each GroupInfo lists the nodes of its component.
            if (groups[groupIdx] == null) {
               groups[groupIdx] = new GroupInfo(node, groupIdx);
            } else {
               groups[groupIdx].addNode(node);
            }
         }

         NodeOrderer orderer = new NodeOrderer(graph, nodeMap);

         for(groupIdx = 0; groupIdx < count; ++groupIdx) {
            GroupInfo info = groups[groupIdx];
            orderer.add(info.getGroupId());
            // Each component gets its own copy of the incoming layering for the wrapped step to
            // fill; the size cache is built only later, after filling, because setLayering marks
            // it dirty.
            info.setLayering(layering.copy());
            layerer.apply(graph, info.getLayering(), elementResolver);
         }

         orderer.compute();
         // largest components are placed first
         Arrays.sort(groups, new GroupComparator());
         // The placer's lane arrays and running totals carry over across placeGroup calls, so one
         // placer must receive all components in sorted order.
         GroupPlacer placer = new GroupPlacer();
         // With grouping on, packing goes into a scratch copy that only seeds layer indices, and
         // the caller's layering is filled later from the compacted indices; without grouping,
         // packing writes straight into the caller's layering and nothing else follows.
         NodeLayer tmpLayering = groupingEnabled ? layering.copy() : layering;

         for(groupIdx = 0; groupIdx < count; ++groupIdx) {
            placer.placeGroup(groups[groupIdx], tmpLayering);
         }

         if (groupingEnabled) {
            // Maps each node to a layer index: first taken from the packed layering, then moved by
            // the group blocks, and finally compacted.
            NodeMap layerIndices = Maps.createNodeMap();

            int maxRelativeGroupCompoLayerIdx;
            NodeList groupNodes;
            collectLayers: {
               // Records for every packed layer the index of each node it holds.
               for(maxRelativeGroupCompoLayerIdx = 0; maxRelativeGroupCompoLayerIdx < tmpLayering.size(); ++maxRelativeGroupCompoLayerIdx) {
                  groupNodes = tmpLayering.getChain(maxRelativeGroupCompoLayerIdx).getNodes();
                  if (Flags.skipping) {
                     break collectLayers;
                  }

                  NodeCursor gnNc = groupNodes.cursor();

                  while(gnNc.valid()) {
                     layerIndices.setInt(gnNc.node(),
                                         maxRelativeGroupCompoLayerIdx);
                     gnNc.next();
                     if (Flags.skipping) {
                        break;
                     }
                  }

                  if (Flags.skipping) {
                     break;
                  }
               }

               // After the scan, the list used for sorting and writing back is replaced by one
               // holding every node of the graph.
               groupNodes = new NodeList(graph.nodeCursor());
            }

            NodeList nodes = groupNodes;
            HierarchicEdgeRouter router =
               (HierarchicEdgeRouter)graph
                  .getDataMap("AspectRatioComponentLayerer.GROUPING_SUPPORT")
                  .get(graph);
            // The router is disposed while the layering is rebuilt and prepared again only after
            // the new chains are filled.
            router.dispose();
            ContainmentMap groupingMap = new ContainmentMap(graph);
            NodeList parents = this.getGroupNodes(groupingMap);
            NodeMap groupLayerBlocks = Maps.createNodeMap();
            NodeCursor pNc = parents.cursor();

            // One block per group node, keyed by that node, so that placeGroups and nested blocks
            // can look each other up.
            while(pNc.valid()) {
               Node pNode = pNc.node();
               groupLayerBlocks.set(pNode,
                                    new GroupLayerBlock(pNode, groupingMap));
               pNc.next();
               if (Flags.skipping) {
                  break;
               }
            }

            // The root's block sits outside the map and receives components whose nodes lie
            // directly under the root.
            GroupLayerBlock rootLayerBlock =
               new GroupLayerBlock(groupingMap.getRoot(), groupingMap);
            this.placeGroups(groups, groupingMap, rootLayerBlock,
                             groupLayerBlocks);
            // Blocks are laid out innermost first because a block reads the range, sizes and
            // maxLength of its nested blocks; the root block runs last.
            NodeCursor pNc2 = parents.cursor();

            while(pNc2.valid()) {
               ((GroupLayerBlock)groupLayerBlocks.get(pNc2.node()))
                  .layer(layerIndices, groupLayerBlocks);
               pNc2.next();
               if (Flags.skipping) {
                  break;
               }
            }

            rootLayerBlock.layer(layerIndices, groupLayerBlocks);
            // Sorting by layer index puts nodes with equal indices next to each other, which the
            // compaction below needs.
            nodes.sort(new Comparator() {
               public int compare(Object o1, Object o2) {
                  return ArraySorter2.compare(layerIndices.getInt(o1),
                                              layerIndices.getInt(o2));
               }
            });

            // compact the layer indices to consecutive values
            int maxRelativeGroupLayerIdx = 0;
            int currentLayerIdx = layerIndices.getInt(nodes.firstNode());
            pNc2 = nodes.cursor();

            while(pNc2.valid()) {
               Node node = pNc2.node();
               int layerIdx = layerIndices.getInt(node);
               // Each change of index starts the next consecutive number; for example, sorted
               // indices 0,0,3,7 become 0,0,1,2.
               if (layerIdx != currentLayerIdx) {
                  ++maxRelativeGroupLayerIdx;
                  currentLayerIdx = layerIdx;
               }

               layerIndices.setInt(node, maxRelativeGroupLayerIdx);
               pNc2.next();
               if (Flags.skipping) {
                  break;
               }
            }

            // Calls findChain on the caller's layering for every compacted index 0..max before
            // nodes are added by index, passing the getIndexB of the packed chain at the same
            // position when one exists and 0 beyond the packed size.
            for(int i = 0; i <= maxRelativeGroupLayerIdx; ++i) {
               layering
                  .findChain(i < tmpLayering.size() ?
                                tmpLayering.getChain(i).getIndexB() : 0,
                             i);
               if (Flags.skipping) {
                  break;
               }
            }

            NodeCursor nc = nodes.cursor();

            while(true) {
               while(nc.valid()) {
                  Node node = nc.node();
                  // Each node is appended to the chain at its compacted index in sorted-list
                  // order, after which the containment map is disposed.
                  NodeChain oldC =
                     layering.getChain(layerIndices.getInt(node));
                  oldC.addNode(node);
                  nc.next();
                  if (Flags.skipping) {
                     break;
                  }
               }

               groupingMap.dispose();
               break;
            }

            router.prepare();
         }
      }

      graph.disposeNodeMap(nodeMap);
   }

   /**
    * Insets of a group node from the groupNodeInsetsKey data map; layer() adds top and bottom to a
    * block's length, and left and right to its thickness.
    */
   private Insets getNodeBox(Node node) {
      if (node == null) {
         return EMPTY_BOUNDS;
      } else {
         DataMap dataMap =
            this.graph.getDataMap(GroupingKeys.groupNodeInsetsKey);
         Insets result = null == dataMap ?
                          null :
                          Insets.of(dataMap.get(node));
         return result == null ? EMPTY_BOUNDS : result;
      }
   }

   // group nodes below the root, innermost first
   private NodeList getGroupNodes(ContainmentMap groupingMap) {
      NodeList result = new NodeList();
      NodeList roots = groupingMap.getDescendants(groupingMap.getRoot());
      // Reversing the descendant list gives the innermost-first order that apply depends on, since
      // nested blocks must be measured before their parents.
      roots.reverse();
      NodeCursor nc = roots.cursor();

      while(nc.valid()) {
         Node node = nc.node();
         // Only group nodes get blocks; plain descendants are skipped.
         if (groupingMap.isGroup(node)) {
            result.add(node);
         }

         nc.next();
         if (Flags.skipping) {
            break;
         }
      }

      return result;
   }

   /**
    * Assigns each component to the block of the group that directly contains all its nodes: the
    * root block when that group is the root, otherwise the nested block from the map. A component
    * whose nodes have different parent groups joins no block, so no block repositions its nodes.
    */
   private void placeGroups(GroupInfo[] groups, ContainmentMap groupingMap,
                            GroupLayerBlock rootLayerBlock,
                            NodeMap groupLayerBlocks) {
      for(int i = 0; i < groups.length; ++i) {
         GroupInfo gi = groups[i];
         NodeList nodes = gi.getNodes();
         Node parent = groupingMap.getParentGroup(nodes.firstNode());

         boolean allSameParent;
         boolean sameParent;
         // The labelled loops leave allSameParent true when the cursor runs past the last node,
         // and false at the first node whose parent differs from the first node's parent; the null
         // checks make two null parents count as equal.
         checkParents: {
            scan:
            while(true) {
               sameParent = true;
               NodeCursor nc = nodes.cursor();

               while(true) {
                  if (!nc.valid()) {
                     break scan;
                  }

                  Node tmpParent = groupingMap.getParentGroup(nc.node());
                  if (Flags.skipping) {
                     break scan;
                  }

                  if (null == parent && null != tmpParent ||
                      parent != null && !parent.equals(tmpParent)) {
                     allSameParent = false;
                     break checkParents;
                  }

                  nc.next();
                  if (Flags.skipping) {
                     continue scan;
                  }
               }
            }

            allSameParent = sameParent;
         }

         sameParent = allSameParent;
         if (sameParent) {
            if (parent == groupingMap.getRoot()) {
               rootLayerBlock.addGroup(gi);
               if (Flags.skipping) {
                  ((GroupLayerBlock)groupLayerBlocks.get(parent)).addGroup(gi);
               }
            } else {
               ((GroupLayerBlock)groupLayerBlocks.get(parent)).addGroup(gi);
            }
         }

         if (Flags.skipping) {
            break;
         }
      }

   }

   /**
    * Ignoring sizes makes every node 1 wide and 1 high (see getNodeHeight), so the spacing
    * constants dominate every measure.
    */
   private double getNodeWidth(Node node) {
      return !this.considerNodeSizes ? 1.0D : this.graph.getWidth(node);
   }

   private double getNodeHeight(Node node) {
      return !this.considerNodeSizes ? 1.0D : this.graph.getHeight(node);
   }

   /**
    * Turns each positive ratio into the factor by which it misses aspectRatio (at least 1) and
    * returns true only when the first argument is strictly closer, so ties keep the earlier
    * candidate. Example with aspectRatio 1: candidate 2 stays 2 and best 0.25 becomes 4, so the
    * candidate wins.
    */
   private boolean isCloserToAspectRatio(double oldValue, double newValue) {
      if (oldValue > this.aspectRatio) {
         oldValue /= this.aspectRatio;
      } else {
         oldValue = this.aspectRatio / oldValue;
      }

      if (newValue > this.aspectRatio) {
         newValue /= this.aspectRatio;
      } else {
         newValue = this.aspectRatio / newValue;
      }

      return oldValue < newValue;
   }

   /**
    * Compares by getSize with the arguments swapped, reversing ArraySorter2.compare's order to
    * give the largest-first sort used in apply.
    */
   private class GroupComparator implements Comparator {
      public int compare(Object o, Object p) {
         AspectRatioComponentLayerer.GroupInfo g1 =
            (AspectRatioComponentLayerer.GroupInfo)o;
         AspectRatioComponentLayerer.GroupInfo g2 =
            (AspectRatioComponentLayerer.GroupInfo)p;
         double s1 = g1.getSize();
         double s2 = g2.getSize();
         return ArraySorter2.compare(s2, s1);
      }
   }

   /**
    * Per-component data: its nodes, its id, the layering the wrapped step produced for it, and
    * cached per-layer sizes.
    */
   private class GroupInfo {
      private NodeList nodes;
      private Object groupId;
      private NodeLayer layering;
      /**
       * One row per layer of the component's layering: [0] is the thickness (largest node height)
       * and [1] is the length (node widths plus NODE_SPACING gaps).
       */
      private double[][] sizes;
      /**
       * Set by the constructor and by setLayering; addNode leaves it unchanged, which holds
       * because apply adds every node before setting the layering.
       */
      private boolean sizesDirty;

      public GroupInfo(Node node, int id) {
         this.sizesDirty = true;
         this.nodes = new NodeList(node);
         this.groupId = new Integer(id);
      }

      public Object getGroupId() {
         return this.groupId;
      }

      public NodeLayer getLayering() {
         return this.layering;
      }

      public NodeList getNodes() {
         return this.nodes;
      }

      public void setLayering(NodeLayer newLayering) {
         this.layering = newLayering;
         this.sizesDirty = true;
      }

      public void addNode(Node node) {
         this.nodes.add(node);
      }

      /**
       * Squared diagonal of the component: thicknesses summed with NODE_SPACING between layers,
       * against the longest layer length. Example: thicknesses 20 and 30 with lengths 100 and 50
       * give 80 and 100, so 6400+10000=16400. Squaring keeps the order without a square root, and
       * with no layering the size is 0.
       */
      public double getSize() {
         double gw = 0.0D;
         double gh = 0.0D;
         this.computeSizes();
         if (this.sizes != null) {
            for(int i = 0; i < this.layering.size(); ++i) {
               if (i > 0) {
                  gw += AspectRatioComponentLayerer.NODE_SPACING;
               }

               gw += this.sizes[i][0];
               gh = Math.max(gh, this.sizes[i][1]);
               if (Flags.skipping) {
                  break;
               }
            }
         }

         return gw * gw + gh * gh;
      }

      /**
       * Returns null while there is no layering; otherwise returns the cached table, rebuilt only
       * after setLayering has marked it dirty.
       */
      public double[][] computeSizes() {
         if (this.layering == null) {
            return (double[][])null;
         } else {
            int i;
            if (!this.sizesDirty) {
               return this.sizes;
            } else {
               this.sizes = new double[this.layering.size()][2];

               for(i = 0; i < this.layering.size(); ++i) {
                  NodeChain chain = this.layering.getChain(i);
                  double mh = 0.0D;
                  double mw = 0.0D;
                  ListCell cell = chain.getNodes().firstCell();

                  while(cell != null) {
                     Node tmp = (Node)cell.getInfo();
                     mh = Math.max(mh,
                                   AspectRatioComponentLayerer.this
                                      .getNodeHeight(tmp));
                     mw += AspectRatioComponentLayerer.this.getNodeWidth(tmp);
                     cell = cell.next();
                     if (Flags.skipping) {
                        break;
                     }
                  }

                  // Example: a chain with widths 40 and 60 and heights 20 and 30 gets thickness 30
                  // and length 40+60+30=130.
                  mw += (double)(chain.getNodes().size() - 1) *
                        AspectRatioComponentLayerer.NODE_SPACING;
                  this.sizes[i][0] = mh;
                  this.sizes[i][1] = mw;
               }

               this.sizesDirty = false;
            }

            return this.sizes;
         }
      }
   }

   /**
    * Packs component layerings into one target layering. laneSizes holds each target layer's
    * length and laneOffsets its thickness. maxWidth is the longest length, totalWidth is the
    * summed thickness plus LAYER_SPACING between layers, and layerCount is the number of layers
    * this placer has opened.
    */
   private class GroupPlacer {
      private double[] laneSizes;
      private double[] laneOffsets;
      private double totalWidth;
      private double maxWidth;
      private int layerCount;

      /**
       * One slot per graph node, which bounds the target layer indices the placer can use.
       */
      public GroupPlacer() {
         this.laneSizes = new double[AspectRatioComponentLayerer.this.graph
            .nodeCount()];
         this.laneOffsets = new double[AspectRatioComponentLayerer.this.graph
            .nodeCount()];
      }

      public NodeSize getBounds() {
         return new NodeSize(this.maxWidth, this.totalWidth);
      }

      /**
       * Tries every start from 0 to the current layer count, where the last value means after all
       * existing layers. An offset that leaves both totals unchanged is taken at once; otherwise
       * the ratio closest to aspectRatio wins. An empty component layering is skipped, and the
       * first component goes to layer 0.
       */
      public void placeGroup(AspectRatioComponentLayerer.GroupInfo gi,
                             NodeLayer layering) {
         NodeLayer glayering = gi.getLayering();
         if (glayering.size() != 0) {
            if (layering.size() == 0) {
               this.fillLayerSizes(glayering, layering, 0);
            } else {
               double[][] groupSizes = gi.computeSizes();
               double bestRatio = 0.0D;
               int bestFit = 0;

               for(int offset = 0; offset <= layering.size(); ++offset) {
                  NodeSize ns = this.computeExtent(groupSizes, layering,
                                                   offset);
                  // Unchanged extents mean the component fits into existing space without
                  // enlarging the drawing.
                  if (ns.width == this.maxWidth && ns.height == this.totalWidth) {
                     bestFit = offset;
                     break;
                  }

                  double ratio = ns.width / ns.height;
                  if (offset == 0 ||
                      AspectRatioComponentLayerer.this
                         .isCloserToAspectRatio(ratio, bestRatio)) {
                     bestFit = offset;
                     bestRatio = ratio;
                  }
               }

               this.fillLayerSizes(glayering, layering, bestFit);
            }
         }
      }

      /**
       * Simulates placement from layer startingAt without changing state, adding LAYER_SPACING for
       * each layer beyond the current count except the very first. A lane's length grows by the
       * component layer's length, plus NODE_SPACING unless the lane is empty. Thickness grows only
       * by the excess: a lane of length 100 and thickness 20 taking a layer of 50 by 30 reaches
       * length 180 and gains 10 thickness.
       */
      private NodeSize computeExtent(double[][] groupSizes,
                                     NodeLayer targetLayering,
                                     int startingAt) {
         double targetWidth = this.totalWidth;
         double targetHeight = this.maxWidth;
         int targetLayerCount = targetLayering.size();

         for(int i = 0; i < groupSizes.length; ++i) {
            int targetLayer = i + startingAt;

            while(targetLayerCount <= targetLayer) {
               if (targetLayerCount > 0) {
                  targetWidth += AspectRatioComponentLayerer.LAYER_SPACING;
               }

               ++targetLayerCount;
               if (Flags.skipping) {
                  break;
               }
            }

            boolean firstInLayer = this.laneOffsets[targetLayer] == 0.0D;
            boolean emptyLayer = firstInLayer && this.laneSizes[targetLayer] == 0.0D;
            targetHeight = Math.max(targetHeight,
                                    this.laneSizes[targetLayer] +
                                    groupSizes[i][1] +
                                    (emptyLayer ?
                                        0.0D :
                                        AspectRatioComponentLayerer.NODE_SPACING));
            double diffOffset = groupSizes[i][0] -
                                this.laneOffsets[targetLayer];
            if (diffOffset > 0.0D) {
               targetWidth += diffOffset;
            }

            if (Flags.skipping) {
               break;
            }
         }

         // Built in the same order as getBounds, so ns.width is the layer length compared with
         // maxWidth and ns.height is the stacked thickness compared with totalWidth.
         return new NodeSize(targetHeight, targetWidth);
      }

      /**
       * Commits the start chosen by placeGroup: opens missing target chains through findChain,
       * moves each node into its target chain, and updates lane lengths, thicknesses and totals
       * with the arithmetic computeExtent simulates.
       */
      private void fillLayerSizes(NodeLayer glayering,
                                  NodeLayer targetLayering, int startingAt) {
         for(int i = 0; i < glayering.size(); ++i) {
            NodeChain gc = glayering.getChain(i);
            int targetLayerIdx = i + startingAt;

            while(targetLayering.size() <= targetLayerIdx) {
               targetLayering.findChain(gc.getIndexB(),
                                        targetLayering.size());
               // Spacing goes only between layers this placer has opened, never before its first.
               if (this.layerCount > 0) {
                  this.totalWidth += AspectRatioComponentLayerer.LAYER_SPACING;
               }

               ++this.layerCount;
               if (Flags.skipping) {
                  break;
               }
            }

            NodeChain tc = targetLayering.getChain(targetLayerIdx);
            double maxHeight = 0.0D;
            ListCell cell = gc.getNodes().firstCell();

            while(cell != null) {
               Node node = (Node)cell.getInfo();
               maxHeight = Math.max(maxHeight,
                                    AspectRatioComponentLayerer.this.getNodeHeight(node));
               // NODE_SPACING is added before each node that joins a chain already holding nodes.
               if (!tc.getNodes().isEmpty()) {
                  this.laneSizes[targetLayerIdx] += AspectRatioComponentLayerer.NODE_SPACING;
               }

               this.laneSizes[targetLayerIdx] += AspectRatioComponentLayerer.this
                                                    .getNodeWidth(node);
               tc.addNode(node);
               cell = cell.next();
               if (Flags.skipping) {
                  break;
               }
            }

            // Lane thickness rises only when this component's layer is thicker, and totalWidth
            // grows by the same amount.
            double diffOffset = maxHeight -
                                this.laneOffsets[targetLayerIdx];
            if (diffOffset > 0.0D) {
               this.laneOffsets[targetLayerIdx] += diffOffset;
               this.totalWidth += diffOffset;
            }

            this.maxWidth = Math.max(this.maxWidth,
                                     this.laneSizes[targetLayerIdx]);
            if (Flags.skipping) {
               break;
            }
         }

      }
   }

   /**
    * Grouping-pass state of one group node or the root. sizes rows are indexed by layer minus
    * minLayer and hold [0] thickness and [1] length; totalLength is the summed thickness,
    * maxLength the longest row, and groups holds the components to be placed inside.
    */
   private class GroupLayerBlock {
      private double[][] sizes;
      private int minLayer;
      private int maxLayer;
      private Node root;
      private double totalLength;
      private double maxLength;
      private Config groups;
      private ContainmentMap groupingHelper;
      private int nodeCount;

      public GroupLayerBlock(Node root, ContainmentMap groupingHelper) {
         this.root = root;
         this.groupingHelper = groupingHelper;
         this.nodeCount = groupingHelper.getDescendants(root).size();
         this.groups = new Config();
      }

      public void addGroup(AspectRatioComponentLayerer.GroupInfo gi) {
         this.groups.add(gi);
      }

      /**
       * Range over the direct children: a nested group contributes its block's already computed
       * range, and a plain node contributes its layerMap index. With no children, the range stays
       * Integer.MAX_VALUE..0.
       */
      private void computeLayerRange(NodeMap layerMap, NodeMap groupLayerBlocks) {
         this.minLayer = Integer.MAX_VALUE;
         this.maxLayer = 0;
         NodeCursor nc = this.groupingHelper.getChildren(this.root).cursor();

         while(nc.valid()) {
            Node node = nc.node();
            int layer;
            if (this.groupingHelper.isGroup(node)) {
               GroupLayerBlock tmp =
                  (GroupLayerBlock)groupLayerBlocks.get(node);
               this.minLayer = Math.min(this.minLayer, tmp.minLayer);
               this.maxLayer = Math.max(this.maxLayer, tmp.maxLayer);
               if (Flags.skipping) {
                  layer = layerMap.getInt(node);
                  this.minLayer = Math.min(this.minLayer, layer);
                  this.maxLayer = Math.max(this.maxLayer, layer);
               }
            } else {
               layer = layerMap.getInt(node);
               this.minLayer = Math.min(this.minLayer, layer);
               this.maxLayer = Math.max(this.maxLayer, layer);
            }

            nc.next();
            if (Flags.skipping) {
               break;
            }
         }

      }

      /**
       * Children marked in processed are skipped because placeGroupAt adds them later. A nested
       * block is merged row by row, shifted by the difference of minimums, adding its maxLength to
       * each row. A plain node raises its row's thickness and adds its width; with minLayer 3, a
       * node at layer 5 lands in row 2.
       */
      private void computeSizes(NodeMap layerMap, NodeMap processed,
                                NodeMap groupLayerBlocks) {
         this.sizes =
            new double[AspectRatioComponentLayerer.this.graph.nodeCount() + 1][2];
         NodeCursor nc = this.groupingHelper.getChildren(this.root).cursor();

         while(nc.valid()) {
            Node node = nc.node();
            if (!processed.getBool(node)) {
               if (this.groupingHelper.isGroup(node)) {
                  // merge the layer sizes of the nested block
                  GroupLayerBlock tmp =
                     (GroupLayerBlock)groupLayerBlocks.get(node);
                  int layerOffset = tmp.minLayer - this.minLayer;

                  for(int i = 0; i < tmp.maxLayer + 1 - tmp.minLayer; ++i) {
                     int l = i + layerOffset;
                     this.sizes[l][0] = Math.max(this.sizes[l][0],
                                                 tmp.sizes[i][0]);
                     boolean firstInLayerForNode = this.sizes[l][1] == 0.0D;
                     this.sizes[l][1] += tmp.maxLength +
                             (firstInLayerForNode ?
                                 0.0D :
                                 AspectRatioComponentLayerer.LAYER_SPACING);
                     if (Flags.skipping) {
                        break;
                     }
                  }
               } else {
                  int l = layerMap.getInt(node) - this.minLayer;
                  this.sizes[l][0] = Math.max(this.sizes[l][0],
                                              AspectRatioComponentLayerer.this
                                                 .getNodeHeight(node));
                  boolean weakGroupLayer = this.sizes[l][1] == 0.0D;
                  this.sizes[l][1] +=
                     AspectRatioComponentLayerer.this.getNodeWidth(node) +
                     (weakGroupLayer ?
                         0.0D :
                         AspectRatioComponentLayerer.NODE_SPACING);
               }
            }

            nc.next();
            if (Flags.skipping) {
               break;
            }
         }

         // maxLength becomes the longest row, and totalLength the row thicknesses plus
         // NODE_SPACING between rows.
         for(int i = 0; i < this.maxLayer + 1 - this.minLayer; ++i) {
            this.maxLength = Math.max(this.maxLength, this.sizes[i][1]);
            this.totalLength += this.sizes[i][0] +
                                (i == 0 ?
                                    0.0D :
                                    AspectRatioComponentLayerer.NODE_SPACING);
            if (Flags.skipping) {
               break;
            }
         }

      }

      /**
       * Marks component nodes, measures the rest, places each component, then recomputes the range
       * because placeGroupAt changed layerMap. Insets come last: top and bottom widen the length,
       * and left and right thicken the first and last rows and the total.
       */
      public void layer(NodeMap layerMap, NodeMap groupLayerBlocks) {
         NodeMap processed = Maps.createNodeMap();
         this.markGroupNodes(processed);
         this.computeLayerRange(layerMap, groupLayerBlocks);
         this.computeSizes(layerMap, processed, groupLayerBlocks);
         if (!this.groups.isEmpty()) {
            Config tmp = this.groups;
            NodeIterator sIt = tmp.cursor();

            while(sIt.hasNext()) {
               AspectRatioComponentLayerer.GroupInfo gi =
                  (AspectRatioComponentLayerer.GroupInfo)sIt.current();
               double bestRatio = 0.0D;
               int bestFit = 0;

               // Offsets run one past the last relative row, so a component may open a new layer.
               // A null measure ends the search, a fit inside the current bounds is taken at once,
               // and otherwise the ratio closest to aspectRatio wins.
               for(int offset = 0;
                   offset < this.maxLayer + 2 -
                            this.minLayer; ++offset) {
                  NodeSize ns = this.measureGroup(gi, offset);
                  if (ns == null) {
                     break;
                  }

                  if (ns.width <= this.maxLength &&
                      ns.height <= this.totalLength) {
                     bestFit = offset;
                     break;
                  }

                  double ratio = ns.width / ns.height;
                  if (offset == 0 ||
                      AspectRatioComponentLayerer.this
                         .isCloserToAspectRatio(ratio, bestRatio)) {
                     bestFit = offset;
                     bestRatio = ratio;
                  }
               }

               this.placeGroupAt(gi, bestFit, layerMap);
               sIt.next();
               if (Flags.skipping) {
                  break;
               }
            }

            this.computeLayerRange(layerMap, groupLayerBlocks);
         }

         Insets nb = AspectRatioComponentLayerer.this.getNodeBox(this.root);
         this.maxLength += nb.top + nb.bottom;
         this.totalLength += nb.left + nb.right;
         this.sizes[0][0] += nb.left;
         this.sizes[this.maxLayer - this.minLayer][0] += nb.right;
      }

      /**
       * Flags every node of this block's components so that computeSizes leaves them out.
       */
      private void markGroupNodes(NodeMap processed) {
         NodeIterator groupsIt = this.groups.cursor();

         while(groupsIt.hasNext()) {
            AspectRatioComponentLayerer.GroupInfo tmp =
               (AspectRatioComponentLayerer.GroupInfo)groupsIt.current();
            NodeCursor nc = tmp.getNodes().cursor();

            while(true) {
               if (nc.valid()) {
                  processed.setBool(nc.node(), true);
                  nc.next();
                  if (Flags.skipping) {
                     break;
                  }

                  if (!Flags.skipping) {
                     continue;
                  }
               }

               groupsIt.next();
               break;
            }

            if (Flags.skipping) {
               break;
            }
         }

      }

      // returns null if the group does not fit into the available layers
      private NodeSize measureGroup(AspectRatioComponentLayerer.GroupInfo gi,
                                    int offset) {
         // targetLayerCount is the last relative row index, not a count: for range 2..4 it is 2,
         // so a component row 3 adds LAYER_SPACING once and advances it.
         int targetLayerCount = this.maxLayer - this.minLayer;
         double targetWidth = this.totalLength;
         double targetHeight = this.maxLength;
         double[][] groupSizes = gi.computeSizes();

         for(int i = 0; i < groupSizes.length; ++i) {
            int targetLayer = i + offset;
            if (targetLayer >= this.sizes.length) {
               return null;
            }

            boolean firstInLayer = this.sizes[targetLayer][1] == 0.0D;
            targetHeight = Math.max(targetHeight,
                                    this.sizes[targetLayer][1] +
                                    groupSizes[i][1] +
                                    (firstInLayer ?
                                        0.0D :
                                        AspectRatioComponentLayerer.NODE_SPACING));
            double diffOffset = groupSizes[i][0] -
                                this.sizes[targetLayer][0];
            if (diffOffset > 0.0D) {
               targetWidth += diffOffset;
            }

            if (targetLayer > targetLayerCount) {
               targetWidth += AspectRatioComponentLayerer.LAYER_SPACING;
               ++targetLayerCount;
            }

            if (Flags.skipping) {
               break;
            }
         }

         return new NodeSize(targetHeight, targetWidth);
      }

      /**
       * Applies measureGroup's arithmetic to the block's own rows, growing maxLayer for rows past
       * the range. It then writes each node's absolute layer as minLayer + offset + its component
       * layer; for example, minLayer 2, offset 1 and component layer 0 give 3.
       */
      private void placeGroupAt(AspectRatioComponentLayerer.GroupInfo gi,
                                int offset, NodeMap layerMap) {
         int targetLayerCount = this.maxLayer - this.minLayer;
         double[][] groupSizes = gi.computeSizes();
         int l;
         boolean firstInLayer;
         double diffOffset;
         for(int i = 0; i < groupSizes.length; ++i) {
            l = i + offset;
            firstInLayer = this.sizes[l][1] == 0.0D;
            this.sizes[l][1] += groupSizes[i][1] +
                                (firstInLayer ?
                                    0.0D :
                                    AspectRatioComponentLayerer.NODE_SPACING);
            this.maxLength = Math.max(this.maxLength, this.sizes[l][1]);
            diffOffset = groupSizes[i][0] - this.sizes[l][0];
            if (diffOffset > 0.0D) {
               this.totalLength += diffOffset;
               this.sizes[l][0] += diffOffset;
            }

            if (l > targetLayerCount) {
               this.totalLength += AspectRatioComponentLayerer.LAYER_SPACING;
               ++this.maxLayer;
               ++targetLayerCount;
            }

            if (Flags.skipping) {
               break;
            }
         }

         NodeLayer groupLayering = gi.getLayering();
         l = 0;

         while(l < groupLayering.size()) {
            NodeCursor nc = groupLayering.getChain(l).getNodes().cursor();

            while(true) {
               if (nc.valid()) {
                  layerMap.setInt(nc.node(), this.minLayer + offset + l);
                  nc.next();
                  if (Flags.skipping) {
                     break;
                  }

                  if (!Flags.skipping) {
                     continue;
                  }
               }

               ++l;
               break;
            }

            if (Flags.skipping) {
               return;
            }
         }

      }
   }
}
