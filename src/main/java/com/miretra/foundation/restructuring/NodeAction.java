package com.miretra.foundation.restructuring;

/**
 * Marks the actions that change the code's structure at one node, by adding, moving or renaming
 * it; each counts as a refactoring of its action set.
 */
public interface NodeAction {
}
