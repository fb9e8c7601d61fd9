package com.miretra.util.args;

/**
 * Handler interface for stream-based parsing of options.
 */
public interface OptionSink {
  
  /**
   * Notification of a positional argument.
   */
  public void addPositional(int index, String value);
  
  /**
   * Notification of an argument which is a switch.
   */
  public void addSwitch(int index, String name);
  
  /**
   * Notification of a name-value pairing.
   */
  public void addNamed(int index, String name, String value);

}
