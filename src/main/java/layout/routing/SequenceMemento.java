/*
 * Declares a keyed store with reset, set, remove and lookup operations, plus one fixed constant
 * key.
 */
package layout.routing;

public interface SequenceMemento {

    public static final Object MEMENTO_KEY = "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";

    public Object getMementoKey();

    public void reset();

    public void setEntry(Object key, Object value);

    public void setValue(Object key, Object value);

    public void removeEntry(Object key);

    public void getValue(Object key);

}
