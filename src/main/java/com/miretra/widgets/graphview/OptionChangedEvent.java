package com.miretra.widgets.graphview;

import java.util.EventObject;

public class OptionChangedEvent extends EventObject {

  /**
   * Index into ViewOptions.OPTION_NAMES. The event source is the ViewOptions that changed.
   */
  final int option;

  public OptionChangedEvent(ViewOptions options, int option) {
    super(options);

    this.option = option;
  }

  /**
   * Gets the option that has changed state.
   */
  public int getOption() {
    return option;
  }

  /**
   * Gets the view options that has changed state.
   */
  public ViewOptions getViewOptions() {
    return (ViewOptions)getSource();
  }
}
