package org.telnerio.fast.dmap;

import java.util.Collection;
import java.util.Set;

/**
 * Object-string storage. Use when you need to store long string values in external place.
 * It's not thread-safe.
 */
public interface DMap {

	/**
	 * @return min key size (so you don't need to store it's length anymore.)
	 */
	public int getMinKeySize();

	/**
	 * key can't start from reserved prefix (otherwise it will not be distinguished from value)
	 * @return reserved prefix
	 */
	public char getReservedKeyPrefix();
	
	public String addValue(String _value);
	
	public String get(String _key);

	/**
	 * Find keys for value. Works fow small count of elements.
	 */
	public Collection<String> find(String _value);
	
	/**
	 * close dmap. warning: slow.
	 * @param _keepKeys keys that should not be deleted
	 */
	void close(Set<String> _keepKeys);

}
