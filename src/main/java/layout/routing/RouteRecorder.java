package layout.routing;

import y.graph.Config;
import y.graph.EdgeSink;
import y.graph.Graph;
import y.util.DataProviders;
import y.util.Maps;

/**
 * Records a list of steps for each object. The map holding the lists is
 * registered at the graph while the recorder is active.
 *
 * @see RecordableTarget
 */
public class RouteRecorder implements RecordableTarget {
    /** The graph the step map is registered at. */
    private Graph graph;

    /** The map from objects to their recorded steps. */
    private EdgeSink steps;


    /**
     * Creates a new instance.
     */
    public RouteRecorder(final Graph graph) {
        this.graph = graph;
        this.steps = Maps.createMap();
        // With a null graph, the map is kept but not registered.
        if(graph != null) {
            // The map stays registered under LAYER_CONSTRAINTS_MEMENTO_KEY until release() removes it.
            graph.addDataProvider(RecordableTarget.LAYER_CONSTRAINTS_MEMENTO_KEY, DataProviders.constant((Object) steps));
        }
    }


    public Object getSteps() {
        return this.steps;
    }


    public void release() {
        if(graph != null) {
            graph.removeDataProvider(LAYER_CONSTRAINTS_MEMENTO_KEY);
            graph = null;
        }
        // After release, getSteps returns null and every add method fails in appendStep.
        this.steps = null;
    }


    public IndexHolder addSegment(Object segment, Object point) {
        // Kind 1 marks a forward segment, -1 a reverse one, 0 a point, 2 an endpoint and -2 a
        // terminal. The offset defaults to 1 for segments and 0 otherwise.
        Token step = new Token((byte) 1, segment, 1);
        appendStep(point, step);
        return step;
    }


    public IndexHolder addSegmentWithOffset(Object segment, Object p, int offset) {
        Token step = new Token((byte) 1, segment, offset);
        appendStep(p, step);
        return step;
    }


    public IndexHolder addSegmentWithSpan(Object target, Object source, int level, int offset) {
        Token step = new Token((byte) 1, target, level, offset);
        appendStep(source, step);
        return step;
    }


    public IndexHolder addReverseSegment(Object p, Object segment) {
        Token step = new Token((byte) -1, p, 1);
        appendStep(segment, step);
        return step;
    }


    public IndexHolder addReverseSegmentWithOffset(Object node, Object path, int hint) {
        Token step = new Token((byte) -1, node, hint);
        appendStep(path, step);
        return step;
    }


    public IndexHolder addReverseSegmentWithSpan(Object id, Object path, int position, int rank) {
        Token step = new Token((byte) -1, id, position, rank);
        appendStep(path, step);
        return step;
    }


    public IndexHolder addPoint(Object segment, Object p) {
        Token step = new Token((byte) 0, segment, 0);
        appendStep(p, step);
        return step;
    }


    public IndexHolder addEndpoint(Object node) {
        Token step = new Token((byte) 2, null, 0);
        appendStep(node, step);
        return step;
    }


    public IndexHolder addTerminal(Object node) {
        Token step = new Token((byte) -2, null, 0);
        appendStep(node, step);
        return step;
    }


    public void removeEntry(Object node) {
        // Setting the entry to null makes the next append start a new list for this object.
        steps.set(node, null);
    }


    /**
     * Appends a step to the list of the given object.
     *
     * @param p the object the step belongs to
     * @param step the step to append
     */
    private void appendStep(Object p, Token step) {
        Config path = (Config) steps.get(p);
        // Lists are created on the first step of an object, and steps are kept in call order.
        if(path == null) {
            steps.set(p, path = new Config());
        }
        path.add(step);
    }
}
