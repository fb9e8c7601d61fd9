package app.layout.flow;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeSet;

/**
 * A step of a staged layout run. The run sets {@link #I} before it calls {@link #if_()}; the
 * step does its work around <code>super.if_()</code>, which hands on to the rest of the run.
 */
public class i {

    /** The run this step belongs to. */
    protected Run I;

    /** The run as its steps see it. */
    public interface Run {

        /** The graph being laid out. */
        LayoutGraph g();

        /** The edge of the run's graph that stands for the given edge. */
        Edge a(Edge edge);

        /** Runs the steps after the given one, then the layout itself. */
        void proceed(i step);

        /** Sets the int weight of each edge the layering honours, or <code>null</code> for none. */
        void setWeights(EdgeSet weights);
    }

    /** Sets the run this step belongs to. */
    public void setRun(Run run) {
        this.I = run;
    }

    /** Runs this step: the base step hands on to the rest of the run. */
    public void if_() {
        I.proceed(this);
    }

    /** Hands the edge weights to the run, for the layering of the rest of the run. */
    protected void if__3(EdgeSet weights) {
        I.setWeights(weights);
    }
}
