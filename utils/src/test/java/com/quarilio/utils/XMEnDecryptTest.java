/*
 * Checks that XMEnDecrypt.XMEncryptString returns a new array the same length as its input and
 * leaves the input unchanged. It also checks that XMDecryptString restores the original bytes, and
 * that encrypting two consecutive pieces gives the same bytes as encrypting the whole.
 */
package com.quarilio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMEnDecryptTest {

	@Test
	public void byteWiseLengthPreservingRoundTrip() {
		// The input mixes markup, a space, an underscore and a two-byte UTF-8 character, so the
		// test covers bytes outside ASCII.
		byte[] plain = "<Name>sm_a b.jpg</Name><Type>Fold</Type>\u00e9".getBytes(StandardCharsets.UTF_8);
		// This copy shows afterwards that encrypting did not alter its argument.
		byte[] copy = plain.clone();
		byte[] enc = XMEnDecrypt.XMEncryptString(plain);
		assertArrayEquals(copy, plain);
		// The result must be a separate array rather than the input modified in place.
		assertNotSame(plain, enc);
		assertEquals(plain.length, enc.length);
		assertArrayEquals(plain, XMEnDecrypt.XMDecryptString(enc));
		// Encrypting in pieces, as downWebContent writes its reads, equals encrypting the whole.
		byte[] head = XMEnDecrypt.XMEncryptString(Arrays.copyOfRange(plain, 0, 5));
		byte[] tail = XMEnDecrypt.XMEncryptString(Arrays.copyOfRange(plain, 5, plain.length));
		assertArrayEquals(Arrays.copyOfRange(enc, 0, 5), head);
		assertArrayEquals(Arrays.copyOfRange(enc, 5, enc.length), tail);
	}
}
