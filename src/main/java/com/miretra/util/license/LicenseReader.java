/*
 * Rebuilds a license from a deflate-compressed Java serialization stream. The stream holds an
 * Integer count, then that many pairs of a property name and a BigInteger array with one encoded
 * value per character. Each array is decoded to text by the RsaDecoder, and the pairs become a
 * LicenseFile, which rejects data whose vendor is not headway.
 */
package com.miretra.util.license;

import com.miretra.util.options.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.util.zip.InflaterInputStream;

/**
 * Reads in a license file or data stream
 * 
 */
public class LicenseReader implements LicenseLoader {
	private final RsaDecoder decoder;
	
	public LicenseReader(RsaDecoder decoder) {
		this.decoder = decoder;
	}
	
	/**
	 * Read license data in from the stream provided.
	 */
	public License load (InputStream in) throws LicenseException {
		try {
			Options o = new Options();
			InflaterInputStream i = new InflaterInputStream(in);
			ObjectInputStream r = new ObjectInputStream(i) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only class names accepted by isLicenseDataClass are resolved. Number is
					// included because deserializing Integer or BigInteger also resolves their
					// serializable superclass.
					if (!isLicenseDataClass(name))
						throw new InvalidClassException(name, "Unexpected class in license data");
					return super.resolveClass(desc);
				}
			};
			int count = ((Integer) r.readObject()).intValue();
			for (int j = 0; j < count; j++) {
				String attrName = (String) r.readObject();
				BigInteger[] value = (BigInteger[]) r.readObject();
				o.put(attrName, this.decoder.decodeString(value));
			}
			return new LicenseFile(o);
		} catch (Exception e) {
			// Every failure is reported as READ_ERROR with the original exception as its cause.
			// This covers a bad stream, a wrong cast and a BadLicenseException from LicenseFile.
			throw new LicenseException(null, LicenseException.READ_ERROR, e);
		}
	}

	private static boolean isLicenseDataClass(String name) {
		return "java.lang.Integer".equals(name)
			|| "java.lang.Number".equals(name)
			|| "java.lang.String".equals(name)
			|| "java.math.BigInteger".equals(name)
			|| "[Ljava.math.BigInteger;".equals(name);
	}

}
