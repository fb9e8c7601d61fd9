/*
 * Each call builds a new EdgeOperations over the stored graph context and hands the edge list to
 * it, so no operation state carries over between calls.
 */
package graph.cursor;

import y.graph.EdgeList;

public class CursorFacade {

    private EmbeddedGraph context;

    public CursorFacade(EmbeddedGraph context) {
        this.context = context;
    }

    public void process(EdgeList pc) {
        new EdgeOperations(context).process(pc);
    }

    public int count(EdgeList pc) {
        return new EdgeOperations(context).count(pc);
    }

    public void processFrom(int index, EdgeList pc) {
        new EdgeOperations(context).process(index, pc);
    }

    public void processAll(EdgeList pc) {
        processFrom(-1, pc);
    }

}
