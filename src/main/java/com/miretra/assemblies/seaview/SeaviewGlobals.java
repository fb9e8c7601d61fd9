package com.miretra.assemblies.seaview;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.widgets.app.Version;

/**
 * What the whole program shares: its version, and the language pack of this edition, made on
 * first use. Like the brand, the pack is named by S101Environment.LANGUAGE_PACK, read by name so
 * that this class does not need the pack to compile.
 */
public class SeaviewGlobals {

	public static final Version version = new Version(1, 0, 0, "SNAPSHOT");

	private static SeaviewApplication languagePack;

	public static synchronized SeaviewApplication getLanguagePack() {
		if (languagePack == null) {
			try {
				Class env = Class.forName("com.miretra.assemblies.seaview.S101Environment");
				Class pack = (Class)env.getField("LANGUAGE_PACK").get(null);
				languagePack = (SeaviewApplication)pack.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot make the language pack of this edition", e);
			}
		}
		return languagePack;
	}
}
