package com.miretra.foundation.model;

/**
 * A node of a model that a {@link ModelContext} builds a model from.
 */
public interface ModelNode {
}
