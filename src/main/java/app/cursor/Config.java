package app.cursor;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Binds the properties of beans to a map of values in text form.
 */
public interface Config {

    /** Copies the bean's bound properties into the map, as text. */
    void readProperties(Object bean, Map valueMap, CostCalculator converter);

    /** Sets the bean's bound properties from the text values of the map. */
    void writeProperties(Object bean, Map valueMap, CostCalculator converter);

    /** Returns a listener that keeps the map in step with the bean's property changes. */
    PropertyChangeListener createListener(Object bean, Map valueMap, CostCalculator converter);
}
