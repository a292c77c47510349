/*
 * Turns arrays and primitive lists of ints, longs, dates, booleans and objects into string arrays,
 * and turns strings back into ints and longs. Each output has one element for each input, in the
 * same order. The list overloads copy to an array and reuse the array versions. Dates are long
 * epoch milliseconds formatted through DateHelper.
 */
package org.telnerio.box.helper;

import com.teacode.collection.primitive.BooleanList;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.LongList;

import java.util.Collection;
import java.util.Date;

/**
 * Conversions between value arrays and their string forms.
 */
public class ArrayHelper {

	public static String[] intsToStrings(int[] values) {
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = String.valueOf(values[i]);
		return ret;
	}

	public static String[] intsToStrings(IntList values) {
		// Copies the list to an array and delegates, so the output follows the list's order.
		return intsToStrings(values.toArray());
	}

	/**
	 * For example, {5, -2} gives {"5", "-2"}.
	 */
	public static String[] longsToStrings(long[] values) {
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = String.valueOf(values[i]);
		return ret;
	}

	public static String[] longsToStrings(LongList values) {
		return longsToStrings(values.toArray());
	}

	/** Epoch milliseconds in DateHelper's form. */
	public static String[] datesToStrings(long[] values) {
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = DateHelper.format(new Date(values[i]));
		return ret;
	}

	public static String[] datesToStrings(LongList values) {
		return datesToStrings(values.toArray());
	}

	public static String[] booleansToStrings(BooleanList values) {
		String[] ret = new String[values.size()];
		// Reads the list by index; each value becomes "true" or "false".
		for (int i = 0; i < ret.length; i++)
			ret[i] = String.valueOf(values.get(i));
		return ret;
	}

	/**
	 * The order is the collection's iteration order; a null element becomes the text "null".
	 */
	public static String[] objectsToStrings(Collection<?> values) {
		String[] ret = new String[values.size()];
		int i = 0;
		for (Object v : values)
			ret[i++] = String.valueOf(v);
		return ret;
	}

	/**
	 * Inverse of intsToStrings: "12" gives 12, while a null or non-numeric string throws
	 * NumberFormatException.
	 */
	public static int[] stringsToInts(String[] values) {
		int[] ret = new int[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = Integer.parseInt(values[i]);
		return ret;
	}

	/**
	 * Inverse of longsToStrings, with the same NumberFormatException on bad text.
	 */
	public static long[] stringsToLongs(String[] values) {
		long[] ret = new long[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = Long.parseLong(values[i]);
		return ret;
	}
}
