/*
 * Answers "xml" requests, normal and error alike, by writing the page document unchanged as XML
 * through XmlUtil.OUTPUTTER.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.util.xml.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;

public class XmlPresenter implements Presenter {

    /**
     * One shared array is returned by getExtensions, and its first element serves as the single
     * extension.
     */
    private static final String[] extensions = new String[] {"xml"};

    public String getMimeType() {
        return "text/xml";
    }

    public String getExtension() {
        return extensions[0];
    }

    public String[] getExtensions() {
        return extensions;
    }

    public void present(PresenterRegistry y, PageRequest request, PageContext response, Document doc, OutputStream out) throws IOException {
        // Registry, request and response context are not used; the document alone decides the
        // output.
        XmlUtil.OUTPUTTER.output(doc, out);
    }

    public void presentError(PresenterRegistry y, PageRequest request, Document doc, OutputStream out) throws IOException {
        XmlUtil.OUTPUTTER.output(doc, out);
    }

}
