package org.telnerio.fast.action;

import org.telnerio.fast.storage.Storage;

/**
 * A read inside a transaction; reads may nest.
 */
public interface ReadAction<T> {
	T read(Storage storage);
}
