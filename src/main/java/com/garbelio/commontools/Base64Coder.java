package com.garbelio.commontools;

import java.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Coder {
	private Base64Coder() {
	}

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException on text that is not Base64.
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
