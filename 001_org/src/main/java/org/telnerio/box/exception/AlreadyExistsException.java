/*
 * An unchecked error whose message joins kind and name, e.g. "class" and "x" give "class already
 * exists: x".
 */
package org.telnerio.box.exception;

public class AlreadyExistsException extends RuntimeException {

	public AlreadyExistsException(String kind, String name) {
		super(kind + " already exists: " + name);
	}
}
