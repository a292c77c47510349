package org.telnerio.box;

/**
 * Ontology store. Every access goes through a worker, which holds one transaction at a time.
 */
public interface Box {

	BoxWorker work();

	BoxWorker workRO();

	BoxWorker workAutocommit();

	void close();

	BoxListenerManager getListenerManager();

	/**
	 * Runs the client in a new worker, commits and closes it.
	 */
	<T> T client(BoxClient<T> client);
}
