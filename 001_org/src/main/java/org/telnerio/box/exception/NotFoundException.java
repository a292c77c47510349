/*
 * An unchecked error; kind "class" and name "x" give "class not found: x".
 */
package org.telnerio.box.exception;

public class NotFoundException extends RuntimeException {

	public NotFoundException(String kind, String name) {
		super(kind + " not found: " + name);
	}
}
