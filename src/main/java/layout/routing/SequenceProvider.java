package layout.routing;

/**
 * SequenceProvider
 */
interface SequenceProvider {

  /**
   * @param node y.graph.Node
   * @return NodeLayer
   */
  NodeLayer sequenceOf(y.graph.Node node);
}
