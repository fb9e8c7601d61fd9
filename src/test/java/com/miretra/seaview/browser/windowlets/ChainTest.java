/*
 * Writes a help folder with two pages, plus a file one level above it, starts serving the folder
 * with Chain.serve and fetches over HTTP. serve returns the same instance for the same folder URL.
 * "/" gives Default.htm, an unknown page gives 404, and a path that climbs out of the folder with
 * ".." gives 403.
 */
package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The help server: the folder's pages over HTTP, "/" as Default.htm, nothing outside the folder. */
class ChainTest {

	@TempDir
	File dir;

	@Test
	void servesTheHelpFolderOnly() throws Exception {
		File help = new File(dir, "help");
		help.mkdir();
		Files.write(new File(help, "Default.htm").toPath(), "<html>start</html>".getBytes("UTF-8"));
		Files.write(new File(help, "topic.htm").toPath(), "<html>topic</html>".getBytes("UTF-8"));
		// secret.txt lies beside the help folder, not inside it, as the target of the climbing
		// request.
		Files.write(new File(dir, "secret.txt").toPath(), "secret".getBytes("UTF-8"));

		Chain chain = Chain.serve(help.toURI().toURL());
		// A second serve of the same URL must return the first instance, not start another server.
		assertSame(chain, Chain.serve(help.toURI().toURL()));
		URI uri = chain.getUri();
		assertEquals("http", uri.getScheme());

		assertEquals("<html>start</html>", get(uri.toURL(), 200));
		assertEquals("<html>topic</html>", get(uri.resolve("topic.htm").toURL(), 200));
		get(uri.resolve("none.htm").toURL(), 404);
		get(new URL(uri.toURL(), "/x/../../secret.txt"), 403);
	}

	private static String get(URL url, int status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		assertEquals(status, con.getResponseCode(), url.toString());
		// HttpURLConnection throws from getInputStream on error statuses, so the body of a 403 or
		// 404 is read from getErrorStream.
		InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8");
	}
}
