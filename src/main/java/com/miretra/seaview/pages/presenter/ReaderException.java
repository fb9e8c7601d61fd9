/*
 * Checked exception that keeps a message together with its causing exception.
 */
package com.miretra.seaview.pages.presenter;

public class ReaderException extends Exception {

    public ReaderException(String message, Exception cause) {
        super(message, cause);
    }

}
