/*
 * Declares initializing on an embedded graph, executing and finishing.
 */
package graph.cursor;

public interface Stage {

	void initialize(EmbeddedGraph ctx);

	void execute();

	void finish();

}
