package com.miretra.util.xml;

import com.miretra.util.options.Options;

/**
 * Hears the elements of an XML document as XmlParser reads it: each start tag with its
 * attributes, then each end tag. An exception thrown here ends the parse.
 */
public interface XmlElementHandler {

  public void startElement(String name, Options attributes) throws Exception;

  public void endElement(String name) throws Exception;
}
