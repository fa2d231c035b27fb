package com.garbelio.commontools;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Coder {
	private Base64Coder() {
	}

	public static char[] encode(byte[] in) {
		return new String(Base64.encode(in, Base64.NO_WRAP)).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException on text that is not Base64.
	 */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
