/*
 * Turns text into Base64 SEED ciphertext and back, for the requests the screens send and the
 * replies they read. Both directions go through the one helper seed. Each call builds a new Bouncy
 * Castle cipher from the fixed KEY and IV, so calls share no cipher state, and a reply decrypts
 * only if it was made with the same pair.
 */
package com.lanlatia.bau_abookn;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The cipher of every request and reply: KISA's block cipher SEED in CBC mode with PKCS#7 padding
 * over UTF-8 text, Base64 text out.
 */
public class kisa {
	private static final byte[] KEY = {
			0x7C, 0x67, 0x6C, 0x49, 0x36, 0x26, 0x44, 0x6d, 0x61, 0x6f, 0x50, 0x2d, 0x60, 0x37, 0x25, 0x63 };
	private static final byte[] IV = {
			0x27, 0x4d, 0x13, 0x6a, 0x0e, 0x51, 0x3c, 0x72, 0x19, 0x60, 0x2b, 0x45, 0x08, 0x7e, 0x34, 0x56 };

	public String sencrypt(String str) throws UnsupportedEncodingException {
		return Base64.encodeToString(seed(true, str.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** A text that does not decrypt gives "". */
	public String sdecrypt(String str) throws UnsupportedEncodingException {
		// Bad Base64 or a failed padding check both arrive here as a RuntimeException: Android's
		// decode throws one itself, and seed rethrows the padding error as
		// IllegalArgumentException. Either way the result is the empty string.
		try {
			return new String(seed(false, Base64.decode(str, Base64.DEFAULT)), "UTF-8");
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static byte[] seed(boolean encrypt, byte[] in) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		// getOutputSize is only an upper bound, and decryption removes the padding. The copy at
		// the end trims out to len, the number of bytes actually written.
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		try {
			len += cipher.doFinal(out, len);
		} catch (InvalidCipherTextException e) {
			throw new IllegalArgumentException(e);
		}
		return Arrays.copyOf(out, len);
	}
}
