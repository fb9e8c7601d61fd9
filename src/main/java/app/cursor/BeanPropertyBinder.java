/*
 * Copies values between a bean's properties and a string-valued map, with each property stored in
 * the map under an alias name. addProperty registers a PropertyDescriptor from the bean class
 * under an alias. readProperties calls each getter and stores the converted string under its
 * alias, and writeProperties converts each alias's map value back and calls the setter.
 * createListener returns a PropertyChangeListener that applies changed values to one bean by
 * alias. All three paths use the shared descriptors map, so properties must be added before
 * reading, writing or listening.
 */
package app.cursor;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Binds bean properties to entries of a value map.
 */
public class BeanPropertyBinder implements Config {

    private Class beanClass;
    /**
     * Alias name mapped to the PropertyDescriptor of the real property; adding the same alias
     * again replaces the earlier descriptor.
     */
    private Map descriptors;
    private Map propertyNames;

    /**
     * Shared empty argument array for the reflective getter calls.
     */
    private static final Object[] NO_ARGS = new Object[0];


    public BeanPropertyBinder(Class beanClass) {
        descriptors = new HashMap();
        propertyNames = new HashMap();
        this.beanClass = beanClass;
    }


    public void addProperty(String propertyName, String newPropertyName) throws IntrospectionException {
        // The two-argument java.beans constructor needs both a getter and a setter for the name on
        // the bean class, and throws IntrospectionException otherwise.
        PropertyDescriptor pr = new PropertyDescriptor(propertyName, beanClass);
        descriptors.put(newPropertyName, pr);
    }


    private void rebuildDescriptors() throws IntrospectionException {
        // Drops every registered descriptor first, then re-adds each entry of propertyNames, using
        // its key as the real property name and its value as the alias.
        descriptors.clear();
        for (Iterator it = propertyNames.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry) it.next();
            addProperty((String) e.getKey(), (String) e.getValue());
        }
    }

    public void readProperties(Object bean, Map valueMap, CostCalculator converter) {
        for (Iterator it = descriptors.entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            final PropertyDescriptor prop = (PropertyDescriptor) entry.getValue();
            final String propertyName = (String) entry.getKey();
            try {
                // A failure on one property is logged and the loop moves on to the next, so the
                // map can end up only partly filled.
                final Object oValue = prop.getReadMethod().invoke(bean, NO_ARGS);
                valueMap.put(propertyName, converter.convertToString(oValue, prop.getPropertyType()));
            } catch (InvocationTargetException e) {
                Logger2.log((Object) e);
            } catch (IllegalAccessException e) {
                Logger2.log((Object) e);
            } catch (IllegalArgumentException e) {
                Logger2.log((Object) e);
            }
        }
    }

    public void writeProperties(Object bean, Map valueMap, CostCalculator converter) {
        for (Iterator it = descriptors.entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            final PropertyDescriptor prop = (PropertyDescriptor) entry.getValue();
            // An alias with no entry in the map gives null here, and that null goes to the
            // converter as the string.
            final Object oValue = valueMap.get(entry.getKey());
            final Object value = converter.convertFromString((String) oValue, prop.getPropertyType());
            // A null conversion result leaves the bean property unchanged instead of setting it to
            // null.
            if (value == null) {
                continue;
            }
            try {
                prop.getWriteMethod().invoke(bean, value);
            } catch (InvocationTargetException e) {
                Logger2.log((Object) e);
            } catch (IllegalAccessException e) {
                Logger2.log((Object) e);
            } catch (IllegalArgumentException e) {
                Logger2.log((Object) e);
            }
        }
    }

    public PropertyChangeListener createListener(Object bean, Map valueMap, CostCalculator converter) {
        return new BeanSyncListener(bean, valueMap, converter);
    }


    private final class BeanSyncListener implements PropertyChangeListener {

        private Map values;
        private Object bean;
        private CostCalculator converter;

        BeanSyncListener(Object bean, Map values, CostCalculator converter) {
            this.bean = bean;
            this.converter = converter;
        }

        public void propertyChange(PropertyChangeEvent evt) {

            final String propertyName = evt.getPropertyName();
            // The event's property name is looked up as an alias, so events for names that were
            // never registered do nothing.
            final PropertyDescriptor descriptor = (PropertyDescriptor) descriptors.get(propertyName);
            if (descriptor != null) {
                final Object oValue = evt.getNewValue();
                final Method method = descriptor.getWriteMethod();
                // The target type comes from the setter's only parameter; the new value is cast to
                // String, so an event carrying a non-String value throws ClassCastException here.
                final Object value = converter.convertFromString((String) oValue, method.getParameterTypes()[0]);
                try {
                    if (value != null)
                        method.invoke(bean, value);
                } catch (InvocationTargetException e) {
                    Logger2.log((Object) e);
                } catch (IllegalAccessException e) {
                    Logger2.log((Object) e);
                } catch (IllegalArgumentException e) {
                    Logger2.log((Object) e);
                }
            }
        }
    }
}
