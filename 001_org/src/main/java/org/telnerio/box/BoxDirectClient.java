/*
 * Work run straight on engine storage, through a worker's clientDirect.
 */
package org.telnerio.box;

import org.telnerio.fast.storage.Storage;

public interface BoxDirectClient<T> {

	T process(Storage storage) throws Exception;
}
