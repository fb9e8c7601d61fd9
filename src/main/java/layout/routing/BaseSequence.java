package layout.routing;

/**
 * Base of the sequence constraint mementos and of the strategy that reads them ({@link
 * FlowStrategy}): the keys under which a memento's private graph publishes its item-to-node map
 * and its head/tail marks.
 */
public abstract class BaseSequence {

    /** Key of the map from each constrained item to its node in the memento's graph. */
    public static final Object KEY_NODES = SequenceKeys.ID_2_NODE_KEY;

    /** Key of the node map that marks an item for the head (true) or the tail (false) of its layer. */
    public static final Object KEY_HEAD = SequenceKeys.HEAD_TAIL_KEY;
}
