package layout.hierarchic;

/**
 * Data provider keys of the hierarchic layout.
 */
public interface HierarchicKeys {

    /** Key of the node map that gives each node the descriptor of the lane (column) it lies in. */
    Object nodeMapKey = "layout.hierarchic.HierarchicKeys.nodeMapKey";
}
