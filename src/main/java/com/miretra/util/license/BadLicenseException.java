package com.miretra.util.license;

/**
 * Runtime exception thrown when the contents of a license are invalid.
 */
public class BadLicenseException extends RuntimeException {

    public BadLicenseException(String cause) {
        super("Bad license: " + cause);
    }
}
