/*
 * Common read and remove access for int-keyed multi-value maps, by index.
 */
package org.telnerio.fast.util.mapmany;

public interface BMapInt {
	public String getDirectAsString(int key, int index);

	public int getDirectSize(int key);

	public int[] keys();

	public void removeDirect(int key, int index);
}
