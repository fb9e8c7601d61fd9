/*
 * Writes a license's properties in the form LicenseReader.load reads: a deflate-compressed object
 * stream holding the property count. After the count comes each name followed by its value,
 * encoded as one BigInteger per character by the RsaEncoder.
 */
package com.miretra.util.trial;

import com.miretra.util.license.License;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a Trial License to disk.
 * 
 */
public class TrialLicenseWriter {
	
	private final RsaEncoder encoder;
	
	public TrialLicenseWriter() {
		this(RsaEncoder.getInstance());
	}

	public TrialLicenseWriter(RsaEncoder encoder) {
		this.encoder = encoder;
	}
	
	/**
	 * Write a license file.
	 */
	public void writeLicense(License l, OutputStream out) throws IOException {
		DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out);
		ObjectOutputStream oos = new ObjectOutputStream(deflaterOut);
		String[] names = l.getPropertyNames();
		oos.writeObject(new Integer(names.length));
		for (int i = 0; i < names.length; i++) {
			String raw = l.getProperty(names[i]);
			BigInteger[] encoded = encoder.encodeString(raw);
			oos.writeObject(names[i]);
			oos.writeObject(encoded);
		}
		// Closing flushes the deflater's remaining compressed data, and it also closes the
		// caller's stream.
		oos.close();
	}

}
