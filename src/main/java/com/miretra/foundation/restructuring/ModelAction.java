package com.miretra.foundation.restructuring;

/**
 * Marks the actions that change the dependencies of the model; each counts as a refactoring of
 * its action set.
 */
public interface ModelAction {
}
