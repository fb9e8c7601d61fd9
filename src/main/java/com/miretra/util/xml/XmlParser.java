/*
 * Parses an XML file or URL with SAX and forwards each start and end tag, by qualified name, to
 * the caller's handler. Entities declared as external are not read in. Attributes are copied into
 * an Options keyed by qualified name. Any handler exception that is not already a SAXException is
 * wrapped, so it can pass through the SAX callback signatures.
 */
package com.miretra.util.xml;

import com.miretra.util.options.Options;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML file and hands its elements to an XmlElementHandler. An exception thrown by the
 * handler comes out wrapped in a SAXException, whose getException() returns it.
 */
public class XmlParser {

  private XmlParser() {
  }

  /**
   * @param location a file path, or a URL
   */
  public static void parse(String location, final XmlElementHandler handler) throws SAXException, IOException {
    SAXParser parser;
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser = f.newSAXParser();
    }
    catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
    DefaultHandler h = new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Options o = new Options();
        for (int i = 0; i < atts.getLength(); i++)
          o.put(atts.getQName(i), atts.getValue(i));
        try {
          handler.startElement(qName, o);
        }
        catch (SAXException ex) {
          // A SAXException from the handler is rethrown as it is, so it is not wrapped a second
          // time.
          throw ex;
        }
        catch (Exception ex) {
          throw new SAXException(ex);
        }
      }

      public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
          handler.endElement(qName);
        }
        catch (SAXException ex) {
          throw ex;
        }
        catch (Exception ex) {
          throw new SAXException(ex);
        }
      }
    };
    // A path naming an existing file is parsed as that file; any other string goes to SAX as a
    // system id, such as a URL.
    File file = new File(location);
    if (file.exists())
      parser.parse(file, h);
    else
      parser.parse(location, h);
  }
}
