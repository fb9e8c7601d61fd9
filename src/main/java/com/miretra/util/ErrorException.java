package com.miretra.util;

/**
 * Provides a standard way of wrapping an ErrorDetail object in an
 * exception.
 * 
 */
public class ErrorException extends Exception {

  /**
   * Set once by the constructor and not checked, so it may be null.
   */
  public final ErrorDetail error;

  public ErrorException(ErrorDetail _error) {
    error = _error;
  }

}
