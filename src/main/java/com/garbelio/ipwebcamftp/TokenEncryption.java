/*
 * Encrypts and decrypts token strings with one key shared across the process and kept in a stored
 * string property. The static initializer runs before either method. It reads the key, makes and
 * stores a random 16-byte one when nothing usable is stored, and builds the shared
 * StringEncryption.
 */
package com.garbelio.ipwebcamftp;

import com.garbelio.commontools.Base64Coder;
import com.garbelio.commontools.StringEncryption;

import java.security.SecureRandom;

public class TokenEncryption
{
	static Consts.StringProp key = new Consts.StringProp("secretKey",null);

	static byte[] secretKey;
	static StringEncryption encryption;

	static
	{
		String s = key.get();

		// generate and store a new key when none is stored or the stored one has an invalid AES length
		if (s==null || "".equals(s) || (secretKey =Base64Coder.decode(s)).length!=16 && secretKey.length!=24 && secretKey.length!=32)
		{
			secretKey = new byte[16];
			new SecureRandom().nextBytes(secretKey);
			key.set(new String(Base64Coder.encode(secretKey)));
		}

		encryption = new StringEncryption(secretKey);
	}


	/**
	 * Returns null for null input, and also when StringEncryption throws, since the exception is
	 * swallowed; decrypt below behaves the same way.
	 */
	public static String encrypt(String plainText)
	{
		String res = null;
		if (plainText!=null)
			try { res = encryption.encrypt(plainText); } catch (Exception e) {}
		return res;
	}

	public static String decrypt(String encrypted)
	{
		String res = null;
		if (encrypted!=null)
			try { res = encryption.decrypt(encrypted); } catch (Exception e) {}
		return res;
	}

}
