package com.miretra.seaview.browser.windowlets.diagrams;

import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.seaview.browser.BrowserEvent;

/**
 * Selection of <code>Cell</code>s within a host <code>LayerCollection</code>
 */
public class LayeringSelection extends BrowserEvent {

  private final LayerCollection layering;
  private final LayerRule[] layers;
  
  public LayeringSelection(Object source, LayerCollection layering) {
    this(source, layering, null);
  }  
  
  public LayeringSelection(Object source, LayerCollection layering, LayerRule[] layers) {
    // The source is the only thing passed up. Cells are carried in layers.
    super(source, null, null, null);
    
    this.layering = layering;
    this.layers = layers;
    
  }
  
  public LayerCollection getLayering() {
    return layering;
  }
  
  public boolean hasLayers() {
    // False for both a null array and an empty one.
    return layers!=null && layers.length>0;
  }
  
  /**
   * Returns the stored array itself, so changing its entries changes this selection.
   */
  public LayerRule[] getLayers() {
    return layers;
  }

  public LayerRule getFirstLayer() {
    return hasLayers() ? layers[0] : null;
  }

  /**
   * @return The single selected <code>Cell</code> of this selection, or null if
   * there is none or more than one
   */
  public Cell getUniqueUnit() {
    
    // Entries that are not Cells are ignored, so a selection holding one layer and one cell yields
    // that cell.
    Cell unique = null;
    if (hasLayers()) {
      for (int i=0; i<layers.length; i++) {
        LayerRule next = layers[i];
        if (next instanceof Cell) {
          if (unique!=null) {
            return null;
          }
          else {
            unique = (Cell) next;
          }
        }
      }
    }
    
    return unique;
    
  }

  /**
   * @return The single selected <code>CellOverride</code> of this selection, or null
   * if there is none or more than one
   */
  public CellOverride getUniqueDiagram() {
    
    // Only CellOverride entries count, and a second one returns null straight away.
    CellOverride unique = null;
    if (hasLayers()) {
      for (int i=0; i<layers.length; i++) {
        LayerRule next = layers[i];
        if (next instanceof CellOverride) {
          if (unique!=null) {
            return null;
          }
          else {
            unique = (CellOverride) next;
          }
        }
      }
    }
    
    return unique;
    
  }

}
