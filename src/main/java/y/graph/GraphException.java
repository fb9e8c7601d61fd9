package y.graph;

/**
 * Thrown when a graph does not meet what an algorithm requires of it.
 */
public class GraphException extends RuntimeException {

	public GraphException() {
		super();
	}

	public GraphException(String message) {
		super(message);
	}
}
