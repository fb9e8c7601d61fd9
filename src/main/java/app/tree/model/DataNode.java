/*
 * Wrapper node carrying one data object; toString forwards to it and throws NullPointerException
 * while it is unset.
 */
package app.tree.model;

public class DataNode extends WrappedNode {
    private Object data;
    protected ObjectNodeMap owner;
    protected TreeNodeBase node;

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String toString() {
        return this.data.toString();
    }
}
