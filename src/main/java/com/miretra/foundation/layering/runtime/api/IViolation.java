/*
 * Read access to one violation's endpoints, diagram, weight and newness.
 */
package com.miretra.foundation.layering.runtime.api;

public interface IViolation
{
    String getFrom();
    String getTo();
    String getDiagram();
    int getWeight();
    boolean isNew();
}
