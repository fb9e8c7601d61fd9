package app.layout.flow;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeSet;

/**
 * A step of a staged layout run. The run sets {@link #layoutRun} before it calls
 * {@link #execute()}; the step does its work around <code>super.execute()</code>, which hands on
 * to the rest of the run.
 */
public class RunStep {

    /** The run this step belongs to. */
    protected Run layoutRun;

    /** The run as its steps see it. */
    public interface Run {

        /** The graph being laid out. */
        LayoutGraph getGraph();

        /** The edge of the run's graph that stands for the given edge. */
        Edge getRunEdge(Edge edge);

        /** Runs the steps after the given one, then the layout itself. */
        void proceed(RunStep step);

        /** Sets the int weight of each edge the layering honours, or <code>null</code> for none. */
        void setWeights(EdgeSet weights);
    }

    /** Sets the run this step belongs to. */
    public void setRun(Run run) {
        this.layoutRun = run;
    }

    /** Runs this step: the base step hands on to the rest of the run. */
    public void execute() {
        layoutRun.proceed(this);
    }

    /** Hands the edge weights to the run, for the layering of the rest of the run. */
    protected void setWeights(EdgeSet weights) {
        layoutRun.setWeights(weights);
    }
}
