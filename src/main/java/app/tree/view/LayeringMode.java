package app.tree.view;

import app.layout.flow.i;
import app.layout.tree.orthogonal.OrthogonalLayouter;

/**
 * Step of the layered run that chooses the layering: 1 gives the layers with the least weighted
 * edge length, 3 the longest path layering.
 */
public class LayeringMode extends i {

    private int mode = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void if_() {
        ((OrthogonalLayouter) I).setLayeringMode(mode);
        super.if_();
    }
}
