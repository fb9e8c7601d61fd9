/*
 * Wraps one label element (a PortSource) as a layer-0 route entry and fills the inherited path
 * with label candidates from the element's label model, placed around the owner node's layout.
 * Once the entry is done, route stores exactly one candidate: the box the model gives for the
 * current context. Otherwise route stores every candidate the model offers. restore resets the
 * element's owner to the model's default context.
 */
package app.layout.conflict;

import app.cursor.Logger2;
import app.geometry.NodeSize;
import y.graph.Config;
import y.graph.Node;
import app.layout.EdgeLabelLayout;
import app.layout.LabelModel;
import app.layout.LayoutGraph;
import app.layout.PortSource;

/**
 * Route entry for a single label element whose candidates come from its label model.
 */
class LabelModelNode extends RouteBase {
    PortSource model;

    public LabelModelNode(int id, PortSource theModel) {
        super(id);
        layer = 0;
        this.model = theModel;
    }

    public void route(LayoutGraph network) {
        LabelModel lm = model.getLabelModel();
        Object context = model.getUserData();

        Node src = network.getOwner(model);
        if (isDone()) {
            if (lm != null) {
                // Elements without user data use the model's default context, so the single fixed
                // candidate still carries a context.
                if (context == null)
                    context = lm.defaultContext();
                NodeSize reference = model.getLabel().getNodeSize();
                path = new Config();
                path.add(new EdgeLabelLayout(lm.boundsFor(reference, network.getNodeLayout(src), context), context, model, false));
                return;
            }
            Logger2.warn((Object) "Label Model null !");
            return;
        }

        // Not-done entries take the model's candidate list as their whole path, replacing any
        // earlier path.
        path = lm.candidates(model, network.getNodeLayout(src));

    }


    public void restore() {
        if (model.getLabelModel() != null)
            model.setOwner(model.getLabelModel().defaultContext());
    }

    public String toString() {
        return model.toString();
    }
}
