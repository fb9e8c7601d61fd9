/*
 * Thrown by LineIntersector.intersect when touching segments have a zero determinant, meaning they
 * are parallel or collinear.
 */
package com.miretra.widgets.layering.geometry;

public class NoIntersectionException extends Exception {
}
