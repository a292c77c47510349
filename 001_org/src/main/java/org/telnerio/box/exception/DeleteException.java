/*
 * An unchecked error; kind "class", name "x" and reason "in use" give "class x can't be deleted:
 * in use".
 */
package org.telnerio.box.exception;

public class DeleteException extends RuntimeException {

	public DeleteException(String kind, String name, String reason) {
		super(kind + " " + name + " can't be deleted: " + reason);
	}
}
