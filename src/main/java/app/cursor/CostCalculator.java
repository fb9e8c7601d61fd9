package app.cursor;

/**
 * Converts property values to and from their text form, for {@link BeanPropertyBinder}.
 */
public interface CostCalculator {

    /** Returns the text form of a value of the given type. */
    String convertToString(Object value, Class type);

    /** Returns the value of the given type that the text stands for. */
    Object convertFromString(String text, Class type);
}
