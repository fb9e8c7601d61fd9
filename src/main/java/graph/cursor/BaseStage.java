package graph.cursor;

/**
 * Base of the stages that run a {@link GraphAlgorithm} on the parts of an {@link EmbeddedGraph}.
 */
public abstract class BaseStage {

	/** The algorithm the stage runs on each part. */
	protected GraphAlgorithm layoutAlgo;

	protected BaseStage(GraphAlgorithm layoutAlgo) {
		this.layoutAlgo = layoutAlgo;
	}
}
