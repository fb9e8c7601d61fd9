/*
 * Encodes a string one character at a time as c^a mod pq. The constructor checks that p and q pass
 * a probable-prime test with certainty 1, then derives the modulus and (p-1)(q-1). It takes kDash
 * as the inverse of a modulo (p-1)(q-1), which is the exponent a matching RsaDecoder needs to
 * reverse the encoding.
 */
package com.miretra.util.trial;

import java.math.BigInteger;

/**
 * <p>
 * Implementation of single-key RSA encryption algorithm used for obfuscating
 * trial licenses.
 * </p>
 * <p>
 * The modulus and the inverse exponent are derived from the prime factors
 * p and q.
 * </p>
 * 
 */
public class RsaEncoder {
	/**
	 * The default public instance.
	 */
	private static final RsaEncoder DEFAULT = new RsaEncoder(33577, 104579, 97);

	public static final RsaEncoder getInstance() {
		return DEFAULT;
	}

	private final BigInteger p;

	private final BigInteger q;

	private final BigInteger exponent;

	private final BigInteger modulus;
	
	private final BigInteger privateExponent;

	private final BigInteger kDash;

	public RsaEncoder(int p, int q, int a) {
		this(BigInteger.valueOf(p), BigInteger.valueOf(q), BigInteger.valueOf(a));
	}

	public RsaEncoder(BigInteger p, BigInteger q, BigInteger a) throws ArithmeticException {
		if (!p.isProbablePrime(1))
			throw new IllegalArgumentException("Not convinced that " + p.intValue() + " is a prime number!");
		if (!q.isProbablePrime(1))
			throw new IllegalArgumentException("Not convinced that " + q.intValue() + " is a prime number!");

		this.p = p;
		this.q = q;
		this.exponent = a;
		this.modulus = p.multiply(q);
		// Holds (p-1)(q-1). With the toy primes p=5 and q=11 and a=3, this is 40 and the modulus
		// is 55. kDash is 27, since 3*27 = 81 = 2*40 + 1.
		this.privateExponent = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));

		// modInverse throws ArithmeticException when a shares a factor with (p-1)(q-1), for
		// example a=5 with p=5 and q=11.
		this.kDash = a.modInverse(this.privateExponent);
		if (a.compareTo(this.kDash) == 0)
			throw new IllegalArgumentException("Bad choice cos k and kdash are the same");
	}

	public BigInteger[] encodeString(String input) {
		char[] temp = input.toCharArray();
		BigInteger[] result = new BigInteger[temp.length];
		for (int i = 0; i < temp.length; i++) {
			result[i] = encodeChar(temp[i]);
		}
		return result;
	}

	public BigInteger encodeChar(char c) {
		BigInteger temp = BigInteger.valueOf((int) c);
		// With the toy values above, char 2 encodes as 2^3 mod 55 = 8. A character whose code is
		// pq or more cannot be recovered from its encoded value.
		return temp.modPow(this.exponent, this.modulus);
	}

	public String toString() {
		StringBuffer b = new StringBuffer("RSAEncoder:");
		b.append(" p=").append(this.p);
		b.append(" q=").append(this.q);
		b.append(" pq=").append(this.modulus);
		b.append(" d=").append(this.privateExponent);
		b.append(" k=").append(this.exponent);
		b.append(" kdash=").append(this.kDash);
		return b.toString();
	}

}
