package com.miretra.widgets.graphview;

import com.miretra.foundation.graph.Graph;

import javax.swing.undo.UndoManager;

/**
 * The graph a ViewOptions currently shows, with its name and the undo manager for its edits.
 */
public class PathFinder {

  private final Graph graph;

  private final ViewOptions options;

  private final UndoManager undoManager;

  private String name;

  /**
   * @param undoManager may be null
   */
  public PathFinder(Graph graph, ViewOptions options, UndoManager undoManager) {
    this.graph = graph;
    this.options = options;
    this.undoManager = undoManager;
  }

  public Graph getGraph() {
    return graph;
  }

  public void setName(String name) {
    this.name = name;
  }
}
