package com.quarilio.utils;

/**
 * Byte-wise encoding of cached index files: each byte is XOR-ed with one constant, so the result
 * keeps the length, does not depend on the position and decodes to the input. Returns new arrays.
 */
public class XMEnDecrypt {
	private static final byte KEY = 0x5A;

	public static byte[] XMEncryptString(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ KEY);
		return out;
	}

	public static byte[] XMDecryptString(byte[] data) {
		return XMEncryptString(data);
	}
}
