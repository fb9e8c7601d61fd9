package com.miretra.util.load;

/**
 * Thrown when a serialized element cannot be loaded.
 */
public class LoadException extends Exception {

  public LoadException(String message) {
    super(message);
  }

  public LoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
