/*
 * Wraps an Engine as a box, held in memory or persisted in a directory, and hands out workers that
 * run over it. Each constructor builds the engine, then a FastListenerManager, and registers that
 * manager as the engine's listener. Workers are created with read-only and autocommit flags and
 * obtain their transactions through openTransaction. Closing shuts the listener manager first,
 * then the engine.
 */
package org.telnerio.fast.box;

import java.io.File;
import java.util.logging.Logger;

import org.telnerio.box.BoxListenerManager;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.base.BaseBox;
import org.telnerio.fast.Engine;
import org.telnerio.fast.Transaction;
import org.telnerio.storage.StorageBox;

/**
 * Box backed by the fast engine, either in memory or in a directory.
 *
 */
public class FastBox extends BaseBox {
	
	
	private static Logger logger = Logger.getLogger(StorageBox.class.getName());
	
	private final Engine engine ;
	private final FastListenerManager manager;

	/**
	 * Create in memory TelneRio 
	 */
	public FastBox() {
		logger.info("TelneRio Storage: Memory only mode (data is not persistent)");
		engine = new Engine();
		manager = new FastListenerManager();
		engine.setListener(manager);
	}

	/**
	 * Same as the two-argument constructor with useCard set to true.
	 */
	public FastBox(File file) {
		logger.info("TelneRio Storage: Normal file mode (persistent), "+file.getAbsolutePath());
		engine = new Engine(file,true);
		manager = new FastListenerManager();
		engine.setListener(manager);

	}	

	/**
	 * useCard chooses the logged mode message and is passed straight to the Engine.
	 */
	public FastBox(File file, boolean useCard) {
		if (useCard) {
			logger.info("TelneRio Storage: Normal file mode (persistent), "+file.getAbsolutePath());
		}
		else {
			logger.info("TelneRio Storage: Legacy file mode (persistent, max. cardinality is not verified), "+file.getAbsolutePath());		
		}
		engine = new Engine(file,useCard);
		manager = new FastListenerManager();
		engine.setListener(manager);

	}	

	@Override
	public BoxWorker workRO() {
		// Flags are read-only then autocommit, so a read-only worker never autocommits.
		return new FastBoxWorker(this, true, false);
	}

	@Override
	public BoxWorker work() {
		return new FastBoxWorker(this, false, false);
	}
	
	@Override
	public BoxWorker workAutocommit() {
		return new FastBoxWorker(this, false, true);
	}

	/**
	 * Package-private so workers can open transactions; ro selects a read-only transaction,
	 * otherwise read-write.
	 */
	final Transaction openTransaction(boolean ro) {
		if (ro) {
			return engine.openTransactionRO();
		}
		return engine.openTransactionRW();
	}

	@Override
	public void close() {
		manager.close();
		engine.close();
	}

	@Override
	public BoxListenerManager getListenerManager() {
		return manager;
	}


}
