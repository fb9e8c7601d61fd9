package com.miretra.util;

/**
 * An error of the program's own making, with a message for the user.
 */
public class HeadwayException extends Exception {

  public HeadwayException(String message) {
    super(message);
  }

  public HeadwayException(String message, Throwable cause) {
    super(message, cause);
  }
}
