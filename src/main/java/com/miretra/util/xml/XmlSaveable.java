package com.miretra.util.xml;

/**
 * Something that writes itself as XML.
 */
public interface XmlSaveable {

  public void save(XmlWriter writer);
}
