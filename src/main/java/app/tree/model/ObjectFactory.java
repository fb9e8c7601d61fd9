/*
 * Creates one new object per call, used to fill node data.
 */
package app.tree.model;

public interface ObjectFactory {
    Object create();
}
