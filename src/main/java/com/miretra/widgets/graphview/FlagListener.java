package com.miretra.widgets.graphview;

/**
 * Callback for a boolean flag. The argument is the flag's value, not an event source.
 */
public interface FlagListener {
  
   /**
    * Receives a boolean flag value.
    */
   public void onToggled(boolean source);
}
