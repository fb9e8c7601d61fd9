/*
 * Exports the browser context's layering model for the export dialog under the xml extension: the
 * model's element becomes the document root, tagged with the current OS user name, and the shared
 * outputter writes it to the given stream.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.export.Exporter;

import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;

public class XmlExporter extends Exporter {

	private BrowserContext app;

	public XmlExporter(BrowserContext napp) {
		this.app = napp;
	}

	public String getFormatName() {
		return "XML ";
	}

	@Override
	public String getExtension() {
		return "xml";
	}

	@Override
	public void export(OutputStream out) throws Exception {
		// Failures are logged and rethrown, so the caller learns when nothing, or
		// only part of the document, was written.
		try {
			Element root = app.getLayeringModel()
					.toElement(0);
			root.setAttribute("user", System.getProperty("user.name"));
			Document doc = new Document(root);
			// The stream is written but not closed here; the caller owns it.
			XmlUtil.OUTPUTTER.output(doc, out);
		} catch (Exception ex) {
			HeadwayLogger.logStackTrace(ex);
			throw ex;
		}
	}
}
