package com.miretra.seaview.pages.presenter;

/**
 * Thrown when an error happens in a {@link Presenter}
 */
public class PresenterException extends Exception {

    /**
     * Checked presenter failure; XslPresenter wraps transform errors in it with a cause.
     */
    public PresenterException(String message) {
        super(message);
    }

    public PresenterException(String message, Exception cause) {
        super(message, cause);
    }

}
