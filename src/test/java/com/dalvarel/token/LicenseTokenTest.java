/*
 * Tests that LicenseToken.loadLicense returns null when neither the raw nor the decimal licence
 * resource exists. It also checks that a token read from either resource is refused when it is
 * checked against a key it was not made for.
 */
package com.dalvarel.token;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import org.junit.Test;

public class LicenseTokenTest {

	// A public key that no licence token shipped with the program was made for.
	private static final byte[] EXPONENT = BigInteger.valueOf(65537).toByteArray();
	private static final byte[] MODULUS = new BigInteger(
			"c5a3f1b2e4d6978812345678abcdef0123456789abcdef0123456789abcdef01"
					+ "23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef0f", 16).toByteArray();

	@Test
	public void noResourceGivesNull() {
		assertNull(LicenseToken.loadLicense(LicenseTokenTest.class, "/none.lic", "/none.dec", EXPONENT, MODULUS));
	}

	@Test
	public void foreignRawTokenIsRefused() {
		assertRefused("/license/foreign.lic", "/none.dec");
	}

	@Test
	public void foreignDecimalTokenIsRefused() {
		assertRefused("/none.lic", "/license/foreign.dec");
	}

	/**
	 * Counts a token as refused if its isValid is false, or if any RuntimeException is thrown
	 * while it is loaded or checked.
	 */
	private static void assertRefused(String raw, String decimal) {
		try {
			LicenseToken token = LicenseToken.loadLicense(LicenseTokenTest.class, raw, decimal, EXPONENT, MODULUS);
			assertFalse(token.isValid());
		} catch (RuntimeException unreadable) {
			// bytes that do not decode to a token layout are refused by throwing
		}
	}
}
