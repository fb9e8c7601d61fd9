package app.cursor;

/**
 * Gives each edge a whole-number weight, the cost of using or crossing it.
 */
public abstract class Weigher {

    /** Returns the weight of the edge. */
    public abstract int weigh(Object edge);
}
