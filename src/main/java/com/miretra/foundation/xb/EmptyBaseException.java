package com.miretra.foundation.xb;

/**
 * A model data file (an XB base) that holds no items; the message is meant for the user.
 */
public class EmptyBaseException extends Exception {

  public EmptyBaseException(String message) {
    super(message);
  }
}
