package app.tree.view;

import app.layout.flow.RunStep;
import app.layout.tree.orthogonal.OrthogonalLayouter;

/**
 * Step of the layered run that chooses the layering: 1 gives the layers with the least weighted
 * edge length, 3 the longest path layering.
 */
public class LayeringMode extends RunStep {

    private int mode = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void execute() {
        ((OrthogonalLayouter) layoutRun).setLayeringMode(mode);
        super.execute();
    }
}
