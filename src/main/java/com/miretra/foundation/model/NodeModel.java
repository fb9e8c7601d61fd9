package com.miretra.foundation.model;

/**
 * The model that a {@link ModelContext} builds for a node.
 */
public interface NodeModel {
}
