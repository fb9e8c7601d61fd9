/*
 * Charts a page in two steps. First, the page's own plot stylesheet, found through the registry's
 * resources, turns the page document into plot data. A TimeSeriesChart built from that data is
 * then written as a PNG. Errors go to an HTML XSL presenter, so the failure shows as a page rather
 * than an image.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.jfree.chart.ChartUtilities;

/**
 * Draws the page's plot as a PNG chart: the page is turned into plot data by
 * &lt;page&gt;.plot.xsl, and the "w" and "h" parameters give the size.
 */
public class ReportPresenter implements Presenter {

	private final Presenter errors = new XslPresenter("text/html", new String[] {"html"});

	public String getMimeType() {
		return "image/png";
	}

	public String getExtension() {
		return "chart";
	}

	public String[] getExtensions() {
		return new String[] {getExtension()};
	}

	public void present(PresenterRegistry registry, PageRequest request, PageContext response, Document doc, OutputStream out) throws Exception {
		String name = request.getPageName() + ".plot.xsl";
		File xsl = registry.getResources().getFile(name);
		// A page without its plot stylesheet fails here with the missing file name as the message,
		// before any output is written.
		if (xsl == null)
			throw new FileNotFoundException(name);
		Transformer tx = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
		JDOMResult plot = new JDOMResult();
		tx.transform(new JDOMSource(doc), plot);
		TimeSeriesChart chart = new TimeSeriesChart(plot.getDocument().getRootElement());
		// The w and h parameters override the chart's own size one at a time. For example, w=800
		// alone gives an image 800 pixels wide at the chart's default height.
		ChartUtilities.writeChartAsPNG(out, chart.createChart(), request.getInt("w", chart.getWidth()), request.getInt("h", chart.getHeight()));
	}

	public void presentError(PresenterRegistry registry, PageRequest request, Document doc, OutputStream out) throws Exception {
		errors.presentError(registry, request, doc, out);
	}
}
