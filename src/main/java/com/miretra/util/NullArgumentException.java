/*
 * Signals an illegal null argument, and builds a message that names the class, method and argument
 * involved.
 */
package com.miretra.util;

/**
 * This class is used to throw exceptions when illegal null arguments are passed into a method.
 * 
 * 
 */
public class NullArgumentException extends IllegalArgumentException {

	public NullArgumentException(String str) {
		super(str);
	}

	/**
	 * Throws only when object is null; any of the three name strings may itself be null and then
	 * shows as <undefined>.
	 */
	public static void checkNotNull(String className, String method, String argument, Object object) throws NullArgumentException {
		if (object==null) {
			throw new NullArgumentException(buildMessage(className, method, argument));
		}
	}

  /**
   * For argument "x" and method "run" with a null class, the message ends "... to method run in
   * class <undefined>".
   */
  private static String buildMessage(String className, String method, String argument) {
    StringBuffer sb = new StringBuffer();
    sb.append("Illegal null argument passed for argument ").append(argument==null?"<undefined>":argument)
      .append(" to method ").append(method==null?"<undefined>":method)
      .append(" in class ").append(className==null?"<undefined>":className);
    return sb.toString();
  }

}
