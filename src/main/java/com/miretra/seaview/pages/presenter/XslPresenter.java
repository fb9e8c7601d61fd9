/*
 * Renders a page document with an XSL stylesheet that is named after the page and this presenter's
 * file extension and found through the registry's resources. createTransformer compiles the
 * stylesheet with an error listener that records errors on the request, and it may pass one
 * request value as a parameter. present then adds the response properties as parameters, stops if
 * an error was recorded, and transforms into the output. A missing stylesheet hands the page to
 * ViolationsPresenter; other I/O errors are only logged, and remaining failures are wrapped in
 * PresenterException.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMSource;

/**
 * Applies an XSL style sheet to the response document.
 */
public class XslPresenter implements Presenter {

    protected final String mimeType;
    /**
     * The first element is returned by getExtension and, through getFileExtension, names the
     * stylesheet.
     */
    protected final String[] extensions;

    public XslPresenter(String mimeType, String[] extensions) {
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extensions[0];
    }

    public String[] getExtensions() {
        return extensions;
    }


    /**
     * Override this to change the extension for the XSL file. E.g. to process
     * 'foo.xml' use 'foo.html.xsl'.
     */
    protected String getFileExtension() {
        return getExtension();
    }

    public void present(PresenterRegistry y, PageRequest r, PageContext response, Document doc, OutputStream out) throws PresenterException, IOException {
        try {
            // A FileNotFoundException from here or from the check below reaches the violations
            // branch; that catch has to come before the IOException one, since
            // FileNotFoundException is a subclass of IOException.
            final File xslFile = resolveStylesheet(y, r);

            if (xslFile != null && !xslFile.exists())
                throw new FileNotFoundException();

            Transformer tx = createTransformer(xslFile, r);
            // These are set after createTransformer, so a property sharing its name with the
            // xslparam parameter replaces that value.
            for (Iterator i = response.getProperties().entrySet().iterator(); i.hasNext();) {
                Map.Entry property = (Map.Entry)i.next();
                tx.setParameter((String)property.getKey(), property.getValue());
            }

            // An error recorded on the request, such as one reported while compiling the
            // stylesheet, stops the page before transforming; this PresenterException is caught by
            // the general handler below and rethrown wrapped as "XSL processing error".
            if (r.getError() != null)
                throw new PresenterException(r.getError());

            transform(r, tx, new JDOMSource(doc), out);
        } catch (FileNotFoundException e) {
            // create violations page
            ViolationsPresenter p = new ViolationsPresenter(r);
            // ViolationsPresenter writes only for page names containing one of its three keywords;
            // for any other page it throws FileNotFoundException, which the caller answers with 404.
            p.present(y, r, response, doc, out);
        } catch (IOException e) {
            // a connection aborted by the client is not logged
            if (e.getMessage() == null || !e.getMessage().contains("aborted by the software in your host machine"))
                HeadwayLogger.info("[Info] " + e.getMessage());
        } catch (Exception e) {
            throw new PresenterException("XSL processing error", e);
        }
    }

    /**
     * E.g. page "status" with file extension "html" gives "status.html.xsl"; a null lookup result
     * becomes a FileNotFoundException carrying that path.
     */
    private File resolveStylesheet(PresenterRegistry y, PageRequest r) throws FileNotFoundException {

        final String xslFilePath = r.getPageName() +
                "." +
                getFileExtension() +
                ".xsl";

        final File f = y.getResources().getFile(xslFilePath);

        if (f == null)
            throw new FileNotFoundException(xslFilePath);

        return f;
    }

    private Transformer createTransformer(File xslFile, final PageRequest r) throws TransformerConfigurationException, TransformerFactoryConfigurationError {

        TransformerFactory f = TransformerFactory.newInstance();
        // error and fatalError store the message on the request, which present checks before
        // transforming, while warnings are only logged; nothing is rethrown from the listener.
        f.setErrorListener(new ErrorListener() {
            public void error(TransformerException arg0) throws TransformerException {
                HeadwayLogger.info("XSL Error: " + arg0.getMessage());
                r.setError(arg0.getMessage());
                HeadwayLogger.logStackTrace(arg0);
            }
            public void fatalError(TransformerException arg0) throws TransformerException {
                HeadwayLogger.info("XSL Error (fatal): " + arg0.getMessage());
                r.setError(arg0.getMessage());
                HeadwayLogger.logStackTrace(arg0);
            }
            public void warning(TransformerException arg0) throws TransformerException {
                HeadwayLogger.info("XSL Warning: " + arg0.getMessage());
                HeadwayLogger.logStackTrace(arg0);
            }
        });

        final Transformer tx = f.newTransformer(new StreamSource(xslFile));

        // "xslparam" names another request parameter whose value is passed under that name:
        // xslparam=mode with mode=compact sets stylesheet parameter mode to "compact"; an absent
        // value sets nothing.
        final String xslParam = r.getString("xslparam");

        if (xslParam != null) {
            final String xslParamValue = r.getString(xslParam);
            if (xslParamValue != null) {
                try {
                    tx.setParameter(xslParam, xslParamValue);
                } catch (Exception x) {
                    // ignore
                }
            }
        }

        return tx;
    }

    /**
     * Subclasses may override this to change how the transformed result is written.
     */
    protected void transform(PageRequest r, Transformer tx, Source source, OutputStream out) throws Exception {

        tx.transform(source, new StreamResult(out));
    }

    public void presentError(PresenterRegistry c, PageRequest r, Document doc, OutputStream tar) throws Exception {

        // The error stylesheet is fixed whatever the extension; unlike present, no existence
        // check, error listener or parameters are applied.
        final File xsl = c.getResources().getFile("error.html.xsl");

        final Transformer tx = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));

        final StreamResult target = new StreamResult(tar);

        tx.transform(new JDOMSource(doc), target);
    }

}
