package org.telnerio.libretto;

/**
 * A wrapper that carries a value with extra data through collections.
 */
public abstract class ObjectContainer {

	private final Object object;

	private Object data;

	protected ObjectContainer(Object object) {
		this.object = object;
	}

	/** The wrapped value. */
	public Object getObject() {
		return object;
	}

	/** Unwraps a container; any other value is returned as it is. */
	public static Object getObject(Object o) {
		if (o instanceof ObjectContainer) {
			return ((ObjectContainer) o).getObject();
		}
		return o;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
