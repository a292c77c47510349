/*
 * Converts bytes to and from lowercase hex, two digits per byte, and standard Base64 through
 * java.util.Base64.
 */
package org.telnerio.box.helper;

import java.util.Base64;

/**
 * Text forms of binary values.
 */
public class BinaryHelper {

	public static byte[] fromHex(String hex) {
		// length/2 rounds down, so a trailing odd character is ignored; "0aff" gives bytes 10 and
		// -1, since 255 cast to byte is -1.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}

	public static byte[] fromBase64(String text) {
		// Bad Base64 text makes the decoder throw IllegalArgumentException.
		return Base64.getDecoder().decode(text);
	}

	public static String toBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
