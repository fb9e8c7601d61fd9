package com.miretra.util.xml.binding;

/**
 * An XML element cannot be bound to the object that it describes.
 */
public class XmlBindingException extends Exception {

  public XmlBindingException(String message) {
    super(message);
  }

  public XmlBindingException(Throwable cause) {
    super(cause);
  }
}
