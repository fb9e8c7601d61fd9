/*
 * Shared keys naming the graph data maps for node IDs, parent IDs, group flags, group-node insets
 * and minimum bounds. Each is a string constant produced by a static initializer method, and other
 * classes here pass them to getDataMap, addDataMap and removeDataMap.
 */
package layout.grouping;

public interface GroupingKeys {
   Object nodeIdKey = initNodeIdKey();
   Object parentNodeIdKey = initParentNodeIdKey();
   Object groupKey = initGroupKey();
   Object groupNodeInsetsKey = initGroupNodeInsetsKey();
   Object minimumBoundsKey = initMinimumBoundsKey();

   static Object initNodeIdKey() {
      return "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
   }

   static Object initParentNodeIdKey() {
      return "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
   }

   static Object initGroupKey() {
      return "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
   }

   static Object initGroupNodeInsetsKey() {
      return "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY.";
   }

   static Object initMinimumBoundsKey() {
      return "y.layout.grouping.GroupingKeys.MINIMUM_BOUNDS_DPKEY";
   }
}
