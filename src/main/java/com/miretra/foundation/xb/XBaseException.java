package com.miretra.foundation.xb;

/**
 * A model data file (an XB base) that cannot be read; the message is meant for the user.
 */
public class XBaseException extends Exception {

  public XBaseException(String message) {
    super(message);
  }

  public XBaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
