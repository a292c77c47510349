package org.telnerio.box.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OntologyHelper {

	/** SHA-1 of the text in hex, e.g. a file name for an ontology URI. */
	public static String sha(String text) {
		try {
			return BinaryHelper.toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
