package layout.routing;

class SequenceKeys {
    
  /**
  * Data provider key for the id-to-node mapping.
  */
  static final Object ID_2_NODE_KEY;
  
  /**
  * Data provider key for the head/tail information of a sequence.
  */
  static final Object HEAD_TAIL_KEY;

  static {
    // Plain strings as keys: any code using the same literal text finds the same data.
    ID_2_NODE_KEY = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";
    HEAD_TAIL_KEY = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
  }

}
