package com.miretra.widgets.graphview;

import com.miretra.foundation.graph.Graph;

import javax.swing.undo.UndoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the current graph, the view options, the undo manager and the
 * listeners of a graph view. Instances are registered per managed object.
 */
public class ViewOptions {

  // registry of view options keyed by their managed objects
  private static final Map registry = new HashMap();

  /**
   * Returns a ViewOptions instance for the specified object, creating
   * and registering one if needed.
   */
  public static ViewOptions getFor(Object managed_view) {
    // The same key always returns the same instance. Keys are compared by equals and hashCode, and
    // no method here removes an entry.
    ViewOptions opt = (ViewOptions)registry.get(managed_view);

    if(opt == null) {
      opt = new ViewOptions();
      registry.put(managed_view, opt);
    }

    return opt;
  }
  
  /**
   * Returns true if this instance of view options is registered.
   * @param managed_view
   * @see ViewOptions#getFor
   */
  public static boolean hasInstance(Object managed_view) {
    return registry.containsKey(managed_view);
  }

  //---------------------------------------------------------//

  private final List listeners = new ArrayList();

  /**
   * Adds a ViewListener to this object.
   */
  public void addListener(ViewListener l) {
    listeners.add(l);
  }

  /**
   * Removes the specific view listener from this object.
   */
  public void removeListener(ViewListener l) {
    listeners.remove(l);
  }

  //--------------- graph stuff ---------------//

  private PathFinder currentGraph;

  /**
   * Sets the current graph without a name or undo manager.
   * @see #setGraph(Graph, String, UndoManager)
   */
  public void setGraph(Graph graph) {
    setGraph(graph, null, null);
  }

  /**
   * Sets the current graph. Listeners are notified that the previous graph
   * was removed and, if the graph is not null, that the new one was added.
   * @param name the name given to the new graph
   */
  public void setGraph(Graph graph, String name, UndoManager um) {

    if(currentGraph != null) {
      // Listeners get the old graph before the field is cleared. With a null graph, setGraph only
      // performs this removal.
      for(int i = 0; i < listeners.size(); i++)
        ((ViewListener)listeners.get(i)).onGraphRemoved(currentGraph);

      currentGraph = null;
    }

    if(graph != null) {
      // A new PathFinder wraps every graph set, and um may be null.
      currentGraph = new PathFinder(graph, this, um);
      currentGraph.setName(name);

      for(int i = 0; i < listeners.size(); i++)
        ((ViewListener)listeners.get(i)).onGraphAdded(currentGraph);
    }
  }

  /**
   * Gets the current graph for path finding.
   */
  public PathFinder getCurrentGraph() {
    return currentGraph;
  }

  //---------------- selection stuff ----------------//

  /**
   * Passes the selection to its originating column and to all other listeners.
   */
  void propagateSelection(Selection s) {

    // The originating column is notified first and skipped in the loop, so it never hears the same
    // selection twice. A null column simply goes straight to the loop.
    if(s.getColumn() != null)
      s.getColumn().onSelectionChanged(s);

    for(int i = 0; i < listeners.size(); i++) {
      if(listeners.get(i) == s.getColumn())
        continue;

      ((ViewListener)listeners.get(i)).onSelectionChanged(s);
    }
  }


  //--------------- computed paths stuff ---------------//

  /**
   * Refreshes the view options by notifying listeners for graph update.
   * listeners may choose to update their corresponding visuals after a
   * graph update event. This will not notify listeners if the graph is null.
   */
  void refresh() {

    // Nothing is sent while no graph is set.
    if(currentGraph != null) {
      for(int i = 0; i < listeners.size(); i++)
        ((ViewListener)listeners.get(i)).onGraphUpdated(currentGraph);
    }
  }

  //--------------- view options for graph ---------------//

  public static final int SHOW_EDGE_COUNTS = 0;
  /**
   * Option numbers index both OPTION_NAMES and optionStates. Index 4, "auto-partition", has no
   * constant.
   */
  public static final int HIGHLIGHT_FEEDBACK = 1;
  public static final int HIGHLIGHT_REFS_SEL = 2;
  public static final int HIGHLIGHT_REFS_MOUSEOVER = 3;

  // option names, indexed by option number
  public static final String[] OPTION_NAMES = {
    "show-edge-counts", "highlight-feedback-edges",
    "highlight-refs-sel","highlight-refs-mouseover","auto-partition"};

  /**
   * One state per name, all five on by default.
   */
  private final boolean[] optionStates = {
    true, true, true, true, true};

  /**
   * Determines if the specified option is set.
   */
  public boolean isOptionSet(int option) {
    // A number outside 0..4 throws ArrayIndexOutOfBoundsException.
    return optionStates[option];
  }

  /**
   * Sets an option to the specified value.
   */
  public void setOptionSet(int option, boolean set) {

    // Listeners hear only real changes, and one event object is shared by all of them.
    if(optionStates[option] != set) {
      optionStates[option] = set;

      OptionChangedEvent event = new OptionChangedEvent(this, option);

      for(int i = 0; i < listeners.size(); i++)
        ((ViewListener)listeners.get(i)).onOptionChanged(event);
    }
  }

  /**
   * Determines if the option with the specified name is set.
   * @param name
   * @see #isOptionSet(int)
   */
  public boolean isOptionNamed(String name) {

    // An unknown name reads as false.
    for(int i = 0; i < OPTION_NAMES.length; i++) {
      if(OPTION_NAMES[i].equals(name))
        return isOptionSet(i);
    }

    return false;
  }

  /**
   * Sets the value for an option with the specified name.
   * @see #setOptionSet(int, boolean)
   */
  public void setOptionNamed(String name, boolean set) {

    // An unknown name is ignored.
    for(int i = 0; i < OPTION_NAMES.length; i++) {
      if(OPTION_NAMES[i].equals(name))
        setOptionSet(i, set);
    }
  }
  
  //--------------- undo/redo stuff --------------------------//
  
  private UndoManager undoManager = new UndoManager();
  
  public UndoManager getUndoManager() {
    return undoManager;
  }
  
  public void setUndoManager(UndoManager undoManager) {
    // Null is ignored, so an undo manager is always present.
    if(undoManager != null)
      this.undoManager = undoManager;
  }
  
  //-------------- modified -----------------------//
  
  private boolean modified;
  
  /**
   * Only stored here. Setting it notifies no one.
   */
  public void setModified(boolean modified) {
    this.modified = modified;
  }
  
  public boolean isModified() {
    return modified;
  }

}
