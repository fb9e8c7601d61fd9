package app.layout;

public interface LayoutKeys {
   /**
    * Keys are plain strings, so a lookup with any equal string finds the same data.
    */
   static final Object ignoreLabelKey = initIgnoreLabelKey();
   static final Object edgeLabelLayoutKey = initEdgeLabelLayoutKey();
   static final Object nodeLabelLayoutKey = initNodeLabelLayoutKey();
   /** Key of the padding, an int for each node, that the grid pipeline keeps free inside a node's border. */
   static final Object NODE_PADDING_KEY = "LayoutKeys.NODE_PADDING_KEY";

   public static Object initEdgeLabelLayoutKey() {
      return "LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
   }

   public static Object initNodeLabelLayoutKey() {
      return "LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
   }

   public static Object initIgnoreLabelKey() {
      return "y.layout.LabelLayoutKeys.IGNORE_LABEL_KEY";
   }
}
