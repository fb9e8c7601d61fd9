/*
 * Reads only the matrix child of the page root. Each row element becomes one CSV line: the quoted
 * name, then one field per cell. When there is no matrix, the output is empty but still flushed.
 * An error becomes a single line holding the quoted message.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Writes the page's dependency matrix as comma-separated values: a row per item, its name
 * first, then the weight of each cell (empty where there is no dependency).
 */
public class MatrixPresenter implements Presenter {

	public String getMimeType() {
		return "text/csv";
	}

	public String getExtension() {
		return "matrix";
	}

	public String[] getExtensions() {
		return new String[] {getExtension()};
	}

	public void present(PresenterRegistry registry, PageRequest request, PageContext response, Document doc, OutputStream out) throws Exception {
		// Without a charset, the writer uses the platform's default encoding.
		PrintWriter w = new PrintWriter(out);
		Element matrix = doc.getRootElement().getChild("matrix");
		if (matrix != null) {
			for (Iterator rows = matrix.getChildren("row").iterator(); rows.hasNext();) {
				Element row = (Element)rows.next();
				w.print(quote(row.getAttributeValue("name")));
				for (Iterator cells = row.getChildren("cell").iterator(); cells.hasNext();) {
					// A cell with no value child still writes an empty field, so the columns stay
					// aligned across rows.
					String value = ((Element)cells.next()).getChildTextTrim("value");
					w.print("," + (value == null ? "" : value));
				}
				w.println();
			}
		}
		// The writer is flushed but not closed, so buffered text reaches the stream while the
		// stream stays open for the caller.
		w.flush();
	}

	private static String quote(String s) {
		// Embedded quotes are doubled, so a"b becomes "a""b". A null name becomes "null" through
		// String.valueOf.
		return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
	}

	public void presentError(PresenterRegistry registry, PageRequest request, Document doc, OutputStream out) throws Exception {
		PrintWriter w = new PrintWriter(out);
		w.println(quote(doc.getRootElement().getChildText("message")));
		w.flush();
	}
}
