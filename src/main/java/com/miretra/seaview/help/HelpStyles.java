/*
 * Fills an HTMLEditorKit's style sheet for help pages. It first tries the conf/style.txt resource,
 * and if that file is read it adds each of its rules and returns true without using anything else.
 * Otherwise it falls back to the brand's HTML style rules, each followed by a fixed set of layout
 * rules that point at a bullet image resource. The result is false when the fallback is skipped or
 * the brand supplies no rule array.
 */
package com.miretra.seaview.help;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.widgets.app.ApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Applies the help styles to an HTML editor kit
 * 
 */
public class HelpStyles {

	public static boolean applyStyles(ApplicationContext locator, HTMLEditorKit kit) {


		// get extended styling
		File confDir = null;
		boolean usesExtended = false;
		try {
			// The style file is looked up as an application resource and turned into a File
			// through its URI.
			confDir = new File(locator.getResource("conf/style.txt").toURI());
			if (confDir.exists()) {
				BufferedReader in = new BufferedReader(new FileReader(confDir));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						// Lines starting with # are comments. Every other line is trimmed and
						// added as one rule, and a rule the style sheet rejects is only logged, so
						// later lines still load.
						if (!line.startsWith("#"))
							try {
								kit.getStyleSheet().addRule(line.trim());
							} catch (Exception e) {
								HeadwayLogger.info("Illegal help style: " + line);
							}
					}
					usesExtended = true;
				} catch (java.io.IOException ioe) {
					// Clearing confDir after a read error lets the check below fall through to the
					// brand rules instead of returning false.
					confDir = null;
					HeadwayLogger.info("Cannot read style info from the specified file");
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
					}
				}
				if (usesExtended) {
					return true;
				}
			}

		} catch (FileNotFoundException e) {
		} catch (MalformedURLException e) {
		} catch (URISyntaxException e) {
		}

		// confDir is still set here when the file exists but opening it threw
		// FileNotFoundException. In that case the brand fallback is skipped and false is returned.
		if (confDir != null && confDir.exists()) {
			return false;
		}

		String[] rules = Branding.getBrand().getHtmlStyles();

		// A null rule array returns false with nothing added. An empty array adds nothing but
		// still returns true.
		if (rules != null) {
			for (int i = 0; i < rules.length; i++) {
				try {
					kit.getStyleSheet().addRule(rules[i]);
				} catch (Exception e) {
					HeadwayLogger.info("Illegal help style: " + rules[i]);
				}

				// default formatting rules, applied after each brand rule
				URL absoluteImgPath;
				try {
					// A failure to locate the bullet image only logs a message. That skips the
					// remaining default rules for this pass, but the brand rule itself is already
					// added.
					absoluteImgPath = locator.getResource("images/listBullet.gif");
					StyleSheet styles = kit.getStyleSheet();
					styles.addRule("h2 { color: #506666;}");
					styles.addRule("p {color: #787878;}");
					styles.addRule("ul {margin-left: 40px;}");
					styles.addRule("li {color: #787878;}");
					styles.addRule("ul li {list-style-type: none;"
							+ "background-repeat:no-repeat;" + "background-image: url('"
							+ absoluteImgPath + "');" + "background-position: 0 4px;"
							+ "padding: 0 0 0 15px;" + "height: 16px;" + "line-height: 16px;"
							+ "position: relative;}");
					styles.addRule("ol {margin-left: 56px;}");
					styles.addRule("ol li {list-style-type:decimal;"
							+ "height: 16px;"
							+ "line-height: 16px;}");
					styles.addRule("h2 {padding-left: 16px; padding-bottom: 5px; padding-top: 10px;}");
					styles.addRule("p {padding-left: 16px;}");
					styles.addRule("div.logo {padding-left: 10px;}");
				} catch (FileNotFoundException e) {
					HeadwayLogger.info("Using default html bullet filled circle.");
				} catch (MalformedURLException e) {
					HeadwayLogger.info("Using default html bullet filled circle.");
				}
			}
		} else {
			return false;
		}

		return true;
	}

}
