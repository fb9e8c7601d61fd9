/*
 * Writes a short HTML page that embeds a chart image and links to the chart data as XML, both
 * addressed from the escaped request base path, with the image size taken from the "w" and "h"
 * parameters; error pages are handed to an XslPresenter built with this presenter's MIME type and
 * extension.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.jdom.Document;

public class ChartPresenter implements Presenter {

    /**
     * Used only by presentError, and built from the fixed MIME type and single extension returned
     * below.
     */
    private final Presenter delegate = new XslPresenter(getMimeType(), getExtensions());

    public String getMimeType() {
        return "text/html";
    }

    public String getExtension() {
        return "chartpage";
    }

    public String[] getExtensions() {
        return new String[] {getExtension()};
    }

    public void present(PresenterRegistry y, PageRequest r, PageContext response, Document doc, OutputStream tar) throws PresenterException, IOException {

        PrintWriter w = new PrintWriter(tar);
        w.println("<html><body>");

        // With no "w" or "h" parameter the defaults give an image source ending in
        // ".chart?w=400&h=300".
        int maxw = r.getInt("w", 400);
        int maxh = r.getInt("h", 300);

        String basePath = escapeAttribute(r.getBasePath());

        w.println("<p><img src='" + basePath + ".chart?w=" + maxw + "&h=" + maxh + "'>");

        // The ".plot" suffix is one that PresenterRegistry maps to an XslPresenter producing
        // text/xml.
        w.println("<p><font face='Arial'>View chart data as <a href='" + basePath + ".plot'>xml</a></p>");

        // Flushing pushes the buffered markup into tar; the stream itself is left open for the
        // caller.
        w.flush();
    }

    // escapes markup characters of a value written into an attribute; a missing value is written as "null"
    private static String escapeAttribute(String text) {
        if (text == null)
            return "null";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void presentError(PresenterRegistry c, PageRequest r, Document doc, OutputStream tar) throws Exception {

        delegate.presentError(c, r, doc, tar);
    }
}
