/*
 * Work run against one worker; it may throw checked exceptions.
 */
package org.telnerio.box;

public interface BoxClient<T> {

	T process(BoxWorker worker) throws Exception;
}
