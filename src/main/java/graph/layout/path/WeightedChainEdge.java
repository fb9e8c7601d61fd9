package graph.layout.path;

/**
 * Chain edge without a path and with a settable weight; it always reports an empty path and is
 * never active.
 */
public class WeightedChainEdge extends ChainEdge {
    int weight;

    public WeightedChainEdge(Endpoint source, Endpoint target, int weight) {
        super(source, target);
        this.weight= weight;
    }

    int getWeight() {
        return weight;
    }

    void setWeight(int weight) {
        this.weight= weight;
    }

    boolean isEmptyPath() {
        return true;
    }

    boolean isActive() {
        return false;
    }
}
