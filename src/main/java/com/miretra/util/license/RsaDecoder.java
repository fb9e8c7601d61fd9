/*
 * Decodes text stored as one RSA-encoded BigInteger per character, computing b^kDash mod pq for
 * each value b. Output written by an RsaEncoder decodes correctly only when this decoder holds
 * that encoder's kDash and pq. Even then, only characters whose codes are below pq come back
 * intact.
 */
package com.miretra.util.license;

import java.math.BigInteger;

/**
 * Implementation of single-key RSA encryption algorithm. The string parameters
 * for the default public key are valid but not thoroughly checked.
 * 
 */
public class RsaDecoder {

	/**
	 * The default public instance.
	 */
	private static final RsaDecoder DEFAULT = new RsaDecoder("2027148577", "3511449083");

	public static final RsaDecoder getInstance() {
		return DEFAULT;
	}

	private final BigInteger modulus;
	private final BigInteger exponent;

	public RsaDecoder(String kDash, String pq) {
		this(new BigInteger(kDash), new BigInteger(pq));
	}

	public RsaDecoder(BigInteger kDash, BigInteger pq) {
		this.exponent = kDash;
		this.modulus = pq;
	}

	public String decodeString(BigInteger[] input) {
		char[] temp = new char[input.length];
		for (int i = 0; i < input.length; i++) {
			temp[i] = this.decodeChar(input[i]);
		}
		return new String(temp);
	}

	public char decodeChar(BigInteger b) {
		BigInteger temp = b.modPow(this.exponent, this.modulus);
		// The cast keeps only the low 16 bits of the result, so a value of 65536 or more wraps to
		// a different character.
		return (char) temp.intValue();
	}

	public String toString() {
		StringBuffer b = new StringBuffer("RSADecoder:");
		b.append(" pq=").append(this.modulus);
		b.append(" kdash=").append(this.exponent);
		return b.toString();
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof RsaDecoder)) {
			return false;
		}
		RsaDecoder ref = (RsaDecoder) obj;
		return this.modulus.equals(ref.modulus) && this.exponent.equals(ref.exponent);
	}

}
