package com.miretra.util.license;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Loads a license from a stream.
 */
public interface LicenseLoader {
	public License load(InputStream in) throws LicenseException, IOException;
}
