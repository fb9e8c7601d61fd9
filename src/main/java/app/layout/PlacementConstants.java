/*
 * Byte codes for placement choices: NONE is zero, and CENTER's value lies between LEFT's and
 * RIGHT's.
 */
package app.layout;

/**
 *Placement constants.
 *
 */
public interface PlacementConstants {
  final public static byte NONE = 0;
  final public static byte LEFT = 1;
  final public static byte RIGHT = 3;
  final public static byte CENTER = 2;
}
