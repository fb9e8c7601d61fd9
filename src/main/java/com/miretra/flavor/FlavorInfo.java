/*
 * Names a flavor and optional version and site to match against installed flavors. parse runs an
 * XML handler whose first start element throws a ResultException carrying a FlavorInfo built from
 * the flavor, version and site attributes. The SAXException that wraps it is unwrapped to get the
 * result. Any other failure, including a parse that finishes without a start element, yields null.
 */
package com.miretra.flavor;

import com.miretra.util.options.Options;
import com.miretra.util.xml.ResultException;
import com.miretra.widgets.app.Version;

import org.xml.sax.SAXException;

/**
 * A reference to a version of a specific flavor.  Used for matching
 * a document to a flavor implementation.
 */
public class FlavorInfo {

    public FlavorInfo(String name, String version, String site) {
        // A null version string leaves version null, which FlavorList treats as matching any
        // version.
        this(name, version != null ? Version.parse(version, true) : null, site);
    }

    public FlavorInfo(String name, Version version, String site) {

        this.name = name;
        this.version = version;
        this.site = site;
    }

    public String getLabel() {
        return name + (version != null ? " - " + version : "");
    }

    @Override
    public String toString() {
        return name;
    }

    public static FlavorInfo parse(String s) {

        FlavorInfo info = null;
        try {
            com.miretra.util.xml.XmlParser.parse(s, new FlavorInfoHandler());

        } catch (SAXException e) {

            if (e.getException() instanceof ResultException)
                info = (FlavorInfo) ((ResultException) e.getException()).getResult();

        } catch (Exception e) {
            // ignored
        }

        return info;
    }

    private static class FlavorInfoHandler implements com.miretra.util.xml.XmlElementHandler {

        public void startElement(String elementName, Options meta) throws Exception {

            throw new ResultException(new FlavorInfo(meta.get("flavor"), meta.get("version"), meta.get("site")));
        }

        public void endElement(String elementName) throws Exception {

            // Only reached if a start element did not throw first, which the handler above never
            // allows.
            throw new IllegalStateException();
        }
    }

    public final String name;
    public final Version version;
    public final String site;
}
