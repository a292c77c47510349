package org.telnerio.fast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.telnerio.fast.action.ReadAction;
import org.telnerio.fast.action.WriteAction;

/**
 * A transaction of the engine. A write is verified before it changes anything; a rollback runs
 * the undo actions backwards; a commit hands the actions to the log and the listener.
 */
public class Transaction {

	private final Engine engine;
	private final boolean ro;
	private final List<WriteAction> done = new ArrayList<WriteAction>();
	private final List<WriteAction> undo = new ArrayList<WriteAction>();
	private boolean closed = false;

	Transaction(Engine engine, boolean ro) {
		this.engine = engine;
		this.ro = ro;
		if (!ro) engine.lock.writeLock().lock();
	}

	private void assertOpen() {
		if (closed) throw new IllegalStateException("Transaction is closed");
	}

	public void write(WriteAction action) {
		assertOpen();
		if (ro) throw new IllegalStateException("Read-only transaction");
		action.preverify(engine.storage);
		action.doAction(engine.storage);
		// the undo may depend on what doAction found
		undo.add(action.getUndoAction());
		done.add(action);
	}

	public <T> T read(ReadAction<T> action) {
		assertOpen();
		if (!ro) return action.read(engine.storage);
		Lock lock = engine.lock.readLock();
		lock.lock();
		try {
			return action.read(engine.storage);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * @return true if a commit had changes
	 */
	public boolean close(boolean rollback) {
		assertOpen();
		closed = true;
		try {
			if (rollback) {
				for (int i = undo.size() - 1; i >= 0; i--)
					undo.get(i).doAction(engine.storage);
				return false;
			}
			if (done.isEmpty()) return false;
			engine.committed(done);
			return true;
		} finally {
			if (!ro) engine.lock.writeLock().unlock();
		}
	}
}
