package com.miretra.seaview.browser;

import com.miretra.widgets.app.Version;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks the brand's update address for the latest release. The address answers with plain text:
 * the latest version on the first line, then any notes on it.
 */
public class UpdateCheck {

	private final Version latest;
	private final String notes;

	/**
	 * Reads the answer of the address.
	 */
	public UpdateCheck(String address) throws Exception {
		URLConnection con = new URL(address).openConnection();
		con.setUseCaches(false);
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		try {
			String first = in.readLine();
			if (first == null || first.trim().length() == 0)
				throw new Exception("No version in the answer of " + address);
			latest = Version.parse(first.trim(), true);
			StringBuilder b = new StringBuilder();
			for (String line; (line = in.readLine()) != null;)
				b.append(line).append('\n');
			notes = b.toString().trim();
		} finally {
			in.close();
		}
	}

	public boolean isNewerThan(Version current) {
		return latest.compareTo(current) > 0;
	}

	/**
	 * @return what to tell the user who runs that version
	 */
	public String getMessage(Version current) {
		if (!isNewerThan(current))
			return "You have the latest version (" + current + ").";
		return "Version " + latest + " is available; you have " + current + "." + (notes.length() > 0 ? "\n\n" + notes : "");
	}
}
