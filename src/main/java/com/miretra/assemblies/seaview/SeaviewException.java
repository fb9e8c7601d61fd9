/*
 * Unchecked exception for this package, built with a message, a cause, both or neither; callers
 * need not declare it.
 */
package com.miretra.assemblies.seaview;

public class SeaviewException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SeaviewException() {
    super();
  }

  public SeaviewException(String message) {
    super(message);
  }

  public SeaviewException(Throwable cause) {
    super(cause);
  }

  public SeaviewException(String message, Throwable cause) {
    super(message, cause);
  }

}
