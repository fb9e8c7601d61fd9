package com.miretra.util.xml;

/**
 * An XML document, or the object built from it, is not as it should be.
 */
public class XmlException extends Exception {

  public XmlException(String message) {
    super(message);
  }

  public XmlException(String message, Throwable cause) {
    super(message, cause);
  }
}
