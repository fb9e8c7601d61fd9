package com.miretra.assemblies.seaview.any;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticator that wraps a single user name and password and hands them
 * back whenever {@link Authenticator#getPasswordAuthentication()} is called.
 *
 * @see Authenticator
 *
 */
public class CredentialsAuthenticator extends Authenticator {

    // the user name that we will pass back
    private String username;

    // the password that we will pass back
    private String password;


    /**
     * Construct an instance of an Authenticator wrapping the user name and password
     * in memory to be passed back when
     * {@link Authenticator#getPasswordAuthentication()} is called.
     *
     * @param username   the user name we will pass back
     * @param password   the password we will pass back
     *
     */
    public CredentialsAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Every request gets the same credentials regardless of host or prompt. A null password
        // throws here, and each call builds a fresh char array.
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
