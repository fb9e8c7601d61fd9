package app.layout.tree.flow;

/**
 * Data provider keys of the layered run.
 */
public interface FlowKeys {

    /** Key of the graph-wide Integer that gives the number of crossing reduction rounds. */
    Object iterationKey = "app.layout.tree.flow.FlowKeys.iterationKey";
}
