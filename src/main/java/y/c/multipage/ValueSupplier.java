/*
 * Wraps one payload; LayoutRegistry forwards its valueSupplier lookup to a delegate.
 */
package y.c.multipage;

public interface ValueSupplier {
    public Object getPayload();
}
