package y.c.multipage;

/**
 * EdgeRouter carries a non-null marker over to copied label holders.
 */
public interface Marker {

    /**
     * Returns data associated with this marker.
     */
    public Object getData();

}
