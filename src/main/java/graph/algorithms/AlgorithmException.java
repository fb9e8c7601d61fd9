/*
 * Unchecked exception for failing graph algorithms, with or without a message.
 */
package graph.algorithms;

public class AlgorithmException extends RuntimeException {
    public AlgorithmException(String message) {
        super(message);
    }

    public AlgorithmException() {
        this("");
    }
}
