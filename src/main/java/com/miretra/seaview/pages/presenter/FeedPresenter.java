/*
 * Turns the page's snapshots into an Atom feed. Every snapshot element anywhere under the page
 * root becomes an entry, unless it has no timestamp attribute. The depot is taken from the name
 * attribute of the snapshot's parent element. The feed's own updated time is the latest timestamp
 * seen. Errors are written as the page document itself, pretty-printed.
 */
package com.miretra.seaview.pages.presenter;

import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes the snapshots listed in the page as an Atom feed, one entry per snapshot.
 */
public class FeedPresenter implements Presenter {

	private static final Namespace ATOM = Namespace.getNamespace("http://www.w3.org/2005/Atom");

	public String getMimeType() {
		return "application/atom+xml";
	}

	public String getExtension() {
		return "feed";
	}

	public String[] getExtensions() {
		return new String[] {getExtension()};
	}

	public void present(PresenterRegistry registry, PageRequest request, PageContext response, Document doc, OutputStream out) throws Exception {
		// The 'Z' is a literal suffix, so the formatter must be set to UTC for the suffix to be
		// true.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element feed = new Element("feed", ATOM);
		add(feed, "title", request.getPageName());
		add(feed, "id", "urn:page:" + request.getBasePath());
		// Starts at 0, so a page with no timestamped snapshots reports 1970-01-01T00:00:00Z.
		long updated = 0;
		for (Iterator it = doc.getRootElement().getDescendants(new ElementFilter("snapshot")); it.hasNext();) {
			Element snapshot = (Element)it.next();
			String timestamp = snapshot.getAttributeValue("timestamp");
			if (timestamp == null)
				continue;
			// The timestamp is read as milliseconds since the epoch. Text that is not a number
			// throws NumberFormatException and ends the whole feed.
			long time = Long.parseLong(timestamp);
			updated = Math.max(updated, time);
			String depot = snapshot.getParentElement().getAttributeValue("name");
			Element entry = new Element("entry", ATOM);
			add(entry, "title", depot + " " + snapshot.getAttributeValue("label"));
			add(entry, "id", "urn:snapshot:" + depot + ":" + snapshot.getAttributeValue("location"));
			add(entry, "updated", iso.format(new Date(time)));
			add(entry, "summary", snapshot.getAttributeValue("size") + " classes");
			feed.addContent(entry);
		}
		// This is added after the loop because the latest time is known only once all entries are
		// built, so it follows the entries in the output.
		add(feed, "updated", iso.format(new Date(updated)));
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(feed), out);
	}

	private static void add(Element parent, String name, String text) {
		parent.addContent(new Element(name, ATOM).setText(text));
	}

	public void presentError(PresenterRegistry registry, PageRequest request, Document doc, OutputStream out) throws Exception {
		new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
	}
}
