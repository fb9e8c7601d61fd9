package com.miretra.util.xml;

/**
 * Thrown by a handler that has found what it was reading for, to end the parse early. It carries
 * the result.
 */
public class ResultException extends Exception {

  private final Object result;

  public ResultException(Object result) {
    super("result found");
    this.result = result;
  }

  public Object getResult() {
    return result;
  }
}
