package org.telnerio.box.base;

import org.telnerio.box.Box;
import org.telnerio.box.BoxClient;
import org.telnerio.box.BoxWorker;

/**
 * Box logic that does not depend on the engine.
 */
public abstract class BaseBox implements Box {

	@Override
	public <T> T client(BoxClient<T> client) {
		BoxWorker worker = work();
		try {
			T ret = client.process(worker);
			worker.commit();
			return ret;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// close() rolls back whatever was not committed
			worker.close();
		}
	}
}
