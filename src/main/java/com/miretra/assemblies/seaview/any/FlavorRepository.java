/*
 * Reads a catalog of downloadable flavors from a base URL. The constructor sets up its own parser
 * and loads "flavors.xml" under that base, making one AvailableFlavor per "flavor" child of the
 * root. Lookups go by index, exact name or identity, and equality and hashing use the URL alone.
 * AvailableFlavor keeps its catalog fields and downloads its zip over HTTP, through the proxy
 * named in system properties, into a temporary file that FileInstaller unpacks into the flavors
 * directory.
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.flavor.Author;
import com.miretra.flavor.ProviderInfo;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.StreamUtil;
import com.miretra.util.config.ConfigException;
import com.miretra.util.options.Options;
import com.miretra.util.files.FileInstaller;
import com.miretra.util.xml.XmlUtil;
import com.miretra.widgets.app.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FlavorRepository {

	public static final String FLAVORS_FILE_NAME = "flavors.xml";

	private final URL url;

	protected final List flavors;

	protected Document document;

	// one builder per repository: a SAXBuilder is not safe for two loads at once
	private final SAXBuilder saxBuilder = new SAXBuilder();

	/**
	 * Loads at once, so a failure in load propagates out of the constructor.
	 */
	public FlavorRepository(URL url) throws Exception {
		super();

		this.flavors = new ArrayList();

		this.url = url;

		// Turns off external general entities, external parameter entities and external DTD
		// loading. This must happen before load, which is the first use of the builder.
		this.saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		this.saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		this.saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Load the flavors in this repos
		this.load();
	}

	public URL getUrl() {
		return url;
	}

	public final void load() throws Exception {
		// Clearing first makes a reload replace the list instead of appending to it.
		this.flavors.clear();

		URL location = new URL(this.getUrl().toString() + "/" + FLAVORS_FILE_NAME);

		InputStream in = null;

		try {
			URLConnection conn = location.openConnection();
			// Caches are off so a reload reads the current catalog.
			conn.setUseCaches(false);
			in = conn.getInputStream();

			this.document = saxBuilder.build(in);

			for (Iterator iter = document.getRootElement().getChildren("flavor").iterator(); iter.hasNext();) {
				AvailableFlavor flavor = new AvailableFlavor((Element) iter.next());
				this.flavors.add(flavor);
			}

		}
		catch (UnknownHostException ue) {
			// Rethrown with the full catalog location in the message.
			throw new UnknownHostException("Host \"" + location.toString() + "\" is not available.");
		}
		finally {
			StreamUtil.closeQuietly(in);
		}
	}

	public final int size() {
		return this.flavors.size();
	}

	public final AvailableFlavor getAt(int index) {
		return (AvailableFlavor) flavors.get(index);
	}

	public final AvailableFlavor findByName(String name) {
		for (int i = 0; i < this.size(); i++) {
			AvailableFlavor flav = this.getAt(i);
			// Case-sensitive match; the first flavor with that name wins, and null means none.
			if (flav.name.equals(name))
				return flav;
		}
		return null;
	}

	public final int indexOf(AvailableFlavor flav) {
		for (int i = 0; i < this.size(); i++) {
			// Compares by identity, so an equal but separate object gives -1.
			if (flav == this.getAt(i))
				return i;
		}
		return -1;
	}

	public final Document getDocument() {
		return document;
	}

	@Override
	public final boolean equals(Object obj) {
		// Two repositories with equal URLs are equal whatever their loaded contents.
		return obj instanceof FlavorRepository ? this.getUrl().equals(((FlavorRepository) obj).getUrl()) : false;
	}

	@Override
	public final int hashCode() {
		return this.getUrl().hashCode();
	}

	public final String getLocation() {
		return normalizeUrl(this.getUrl());
	}

	@Override
	public final String toString() {
		return this.getLocation();
	}

	/**
	 * Strips a leading "file:/" (six characters) and one trailing slash, so "file:/tmp/flv/"
	 * becomes "tmp/flv". Other schemes keep their prefix.
	 */
	public static final String normalizeUrl(URL url) {
		String loc = url.toString();
		if (loc.startsWith("file:/"))
			loc = loc.substring(6);
		if (loc.endsWith("/"))
			loc = loc.substring(0, loc.length() - 1);
		return loc;
	}

	////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public class AvailableFlavor {

		final Element element;

		protected final String name;

		protected final String description;

		protected final String zip;

		protected final String displayName;

		protected final Version version;

		protected final ProviderInfo provider;

		protected boolean installed = false;

		/**
		 * Name, zip, version and display name are read through Options on the element. The
		 * provider is read with getRequiredChild, and description stays null when the element has
		 * no description child.
		 */
		public AvailableFlavor(Element el) throws ConfigException {
			this.element = el;

			Options helper = new Options(el);

			this.name = helper.get("name");
			this.zip = helper.get("zip");
			this.version = Version.parse(helper.get("version"), true);
			this.displayName = helper.get("display-name");
			Element provEl = XmlUtil.getRequiredChild(el, "provider");
			this.provider = new Author(provEl);
			Element de = el.getChild("description");
			this.description = de == null ? null : XmlUtil.getText(de);

		}

		// We use the display name as it sorts better into drop-down
		@Override
		public String toString() {
			return null == displayName ? this.name : this.displayName;
		}

		/**
		 * Downloads the flavor represented in this object to the given
		 * directory, using the proxy settings from the system properties.
		 * 
		 * @param flavorsDir
		 * @throws IOException If the download fails, the server answers with another status than
		 *                     OK, or the flavor cannot be installed. The error is logged first.
		 */
		public void downloadTo(File flavorsDir) throws IOException {
			FileOutputStream fos = null;
			InputStream in = null;
			GetMethod method = null;
			HttpClient client = null;

			client = new HttpClient();

			try {
				/*
				 * set up proxy
				 */
				String proxyHost = System.getProperty("http.proxyHost");
				String proxyPort = System.getProperty("http.proxyPort");

				// if we have proxy settings set proxy information
				if (null != proxyHost && proxyHost.length() > 0) {
					// Port 80 is used when no proxy port is set; a non-numeric port throws
					// NumberFormatException.
					int port = (null == proxyPort || proxyPort.length() == 0) ? 80 : Integer.parseInt(proxyPort);
					client.getHostConfiguration().setProxy(proxyHost, port);

					String proxyUser = System.getProperty("http.proxyUser");
					String proxyPassword = System.getProperty("http.proxyPassword");
					// set up proxy security information
					if (proxyUser != null && proxyPassword != null) {
						UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(proxyUser, proxyPassword);
						client.getState().setProxyCredentials(new AuthScope(proxyHost, port, AuthScope.ANY_SCHEME), defaultcreds);
					}
				}

				long ts = System.currentTimeMillis();

				// Create a get method
				method = new GetMethod(url + "/" + this.zip);

				// Execute the method
				int status = client.executeMethod(method);
				// Check for proxy authentication failure
				if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					// A 407 is logged here and then fails the status check below like any other
					// non-200 answer.
					HeadwayLogger.info("Proxy authentication failed.");
				}

				if (status != HttpStatus.SC_OK)
					throw new HttpException("Invalid status code: " + status);

				// Create tmp file in flavor home
				File tmp = File.createTempFile(this.zip, ".tmp", flavorsDir);
				tmp.deleteOnExit();
				fos = new FileOutputStream(tmp);

				// Use the response stream
				in = method.getResponseBodyAsStream();

				byte[] buffer = new byte[1024];
				int count = 0;

				// Copy data to tmp file
				while ((count = in.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}

				// Close both streams
				in.close();
				fos.close();

				// Logs the downloaded size in bytes and the elapsed time in milliseconds since ts.
				HeadwayLogger.info(" time to download " + this.name + " flavor (" + tmp.length() + ") was " + (System.currentTimeMillis() - ts));

				// Install the downloaded file into the flavors directory
				FileInstaller.install(tmp, flavorsDir);

				// Remove the temporary file
				tmp.delete();

			}
			catch (HttpException e) {
				HeadwayLogger.logStackTrace(e);
				throw e;
			}
			catch (IOException e) {
				HeadwayLogger.logStackTrace(e);
				throw e;
			}
			finally {
				// Runs on success and failure alike, releasing the HTTP connection and closing
				// both streams.
				if (method != null) {
					method.releaseConnection();
				}
				// Close streams if open
				StreamUtil.closeQuietly(in);
				StreamUtil.closeQuietly(fos);
			}
		}

	}

}
