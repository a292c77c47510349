package org.telnerio.fast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telnerio.fast.action.WriteAction;
import org.telnerio.fast.dmap.onefile.OFileDMap;
import org.telnerio.fast.event.ActionListener;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.FastReader;
import org.telnerio.fast.util.SimpleEscaper;

/**
 * Holds the storage and runs transactions on it. In directory mode every committed action is
 * appended to actions.log as a SimpleEscaper line (class name and saveData) and replayed through
 * the action's String[] constructor when the directory is opened again; long DMap values live in
 * an OFileDMap there.
 * <p>
 * One read-write transaction at a time: it holds the write lock from open to close (the lock is
 * reentrant, so a thread may nest transactions). Read-only transactions take the read lock for each
 * read, so a thread holding one may still open a read-write transaction.
 */
public class Engine {

	private static final String LOG = "actions.log";

	final Storage storage;
	final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final OFileDMap dmap;
	private final Writer log;
	private ActionListener listener;

	/** Memory mode: nothing is kept. */
	public Engine() {
		storage = new Storage(null, true);
		dmap = null;
		log = null;
	}

	/** Directory mode; useCard false: the maximum cardinality is not verified. */
	public Engine(File dir, boolean useCard) {
		dir.mkdirs();
		dmap = new OFileDMap();
		dmap.start(dir);
		storage = new Storage(dmap, useCard);
		File file = new File(dir, LOG);
		try {
			if (file.exists()) replay(file);
			log = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
		} catch (IOException e) {
			dmap.close(null);
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			dmap.close(null);
			throw e;
		}
	}

	private void replay(File file) throws IOException {
		try (Reader reader = new FastReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String pkg = WriteAction.class.getPackage().getName() + '.';
			for (SimpleEscaper.ParsedLine line; (line = SimpleEscaper.parseLine(reader)) != null;) {
				try {
					WriteAction action = (WriteAction) Class.forName(pkg + line.name).getConstructor(String[].class)
							.newInstance((Object) line.data);
					action.doAction(storage);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Unknown action in " + file + ": " + line.name, e);
				}
			}
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public Transaction openTransactionRO() {
		return new Transaction(this, true);
	}

	public Transaction openTransactionRW() {
		return new Transaction(this, false);
	}

	/** Called by a committing transaction, which still holds the write lock. */
	void committed(List<WriteAction> actions) {
		if (log != null) {
			try {
				for (WriteAction action : actions)
					SimpleEscaper.writeLine(log, action.getClass().getSimpleName(), action.saveData());
				log.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (listener != null) listener.actionsExecuted(actions);
	}

	/** Closes the log and the DMap, which drops the DMap values nothing holds. */
	public void close() {
		if (log == null) return;
		try {
			log.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			dmap.close(storage.dmapKeys());
		}
	}
}
