package com.miretra.seaview;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A repository served over HTTP by the data servlet. Files stored deflated are asked for with
 * the ".unzip" suffix, so the servlet inflates them.
 */
public class RemoteRepository extends Project {

	private final URL base;
	private final HttpClient client = new HttpClient();

	/**
	 * Connects to the repository and reads its list of depots and snapshots.
	 * @throws FileNotFoundException if there is no repository at the URL
	 */
	public RemoteRepository(SeaviewApplication application, URL url) throws Exception {
		super(application);
		String s = url.toExternalForm();
		this.base = s.endsWith("/") ? url : new URL(s + "/");
		reload();
	}

	@Override
	public InputStream openStream(String path, boolean inflate) throws IOException {
		String url = getURL(path).toExternalForm() + (inflate ? ".unzip" : "");
		final GetMethod get = new GetMethod(url);
		int status = client.executeMethod(get);
		if (status != HttpStatus.SC_OK) {
			get.releaseConnection();
			if (status == HttpStatus.SC_NOT_FOUND)
				throw new FileNotFoundException(url);
			throw new IOException("HTTP " + status + " for " + url);
		}
		return new FilterInputStream(get.getResponseBodyAsStream()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					get.releaseConnection();
				}
			}
		};
	}

	@Override
	public URL getURL(String path) {
		try {
			return new URL(base, path);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
