/*
 * Reads and writes one integer index held by the implementing object.
 */
package layout.routing;

public interface IndexHolder {

    int getIndex();

    void setIndex(int index);

}
