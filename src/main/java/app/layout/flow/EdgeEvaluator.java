package app.layout.flow;

import y.graph.Node;
import orthogonal.general.FlowGraph;

/**
 * An evaluator for the nodes of a flow graph.
 */
interface EdgeEvaluator {

	/**
	 * Initializes the evaluator with the given flow graph.
	 *
	 * @param f the flow graph
	 */
	void init(FlowGraph f);

	/**
	 * Determines if this evaluator is done.
	 *
	 * @return <TT>true</TT>, when this evaluator is done,
	 * <TT>false</TT> otherwise.
	 */
	boolean isDone();

	/**
	 * Returns the current weight.
	 *
	 * @return the weight.
	 */
	public double getWeight();

	/**
	 * Returns the count of this evaluator.
	 */
	public int getCount();

	/**
	 * Determines if this evaluator is valid.
	 *
	 * @return <TT>true</TT>, when this evaluator is valid,
	 * <TT>false</TT> otherwise.
	 */
	public boolean isValid();

	/**
	 * Resets this evaluator.
	 */
	void reset();

	/**
	 * Determines if the given node is a source.
	 *
	 * @param node the node to check
	 * @return <TT>true</TT>, when the node is a source
	 */
	public boolean isSource(Node node); 

	/**
	 * Interface methods are implicitly public, so those declared without the modifier have the
	 * same access as the others.
	 */
	boolean isSink(Node node);

	int getRank(Node node);

	int getDegree(Node node);

	int getFlow(Node node);

	int getLevel(Node node);
}
