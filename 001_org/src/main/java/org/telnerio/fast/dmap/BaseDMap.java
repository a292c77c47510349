/*
 * Builds keys from a zero-padded hash of the value plus a random UUID, so equal values share a key
 * prefix but each added value gets its own key.
 */
package org.telnerio.fast.dmap;

import java.util.UUID;

public abstract class BaseDMap implements DMap {

	/**
	 * Example: hashCode 255 gives "ff", lz is 6, result "000000ff"; a negative hashCode already
	 * yields 8 hex digits and is returned as is.
	 */
	private static String hash(String _value) {
	    String hex = Integer.toHexString(_value.hashCode());
		int lz = 8 - hex.length();
		if (lz <= 0)
			return hex;
		else
			return "00000000".substring(0, lz) +hex;
	}
	
	protected static String getKey(String _value) {
		return hash(_value) +'_' +UUID.randomUUID().toString();
	}
	
	protected static String getKeyPrefix(String _value) {
		return hash(_value) +'_';
	}	

	@Override
	public int getMinKeySize() {
		// Every key is 8 hex digits, '_' and a 36-character UUID, 45 characters whatever the
		// value.
		return getKey("").length();
	}

	@Override
	public char getReservedKeyPrefix() {
		return '=';
	}

}
