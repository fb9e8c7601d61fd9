/*
 * Declares five one-argument conversions, each mapping an Object to an Object.
 */
package layout.routing;

public interface Mapper
{
    Object forward(Object value);

    Object backward(Object value);

    Object wrap(Object value);

    Object unwrap(Object value);

    Object convert(Object value);
}
