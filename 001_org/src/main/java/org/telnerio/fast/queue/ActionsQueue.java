package org.telnerio.fast.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnerio.fast.action.WriteAction;

/**
 * Hands batches of actions to a processor on a thread of its own, so the caller does not wait.
 */
public class ActionsQueue {
	private static final Logger logger = Logger.getLogger(ActionsQueue.class.getName());

	/** Marks the end of the queue. */
	private static final List<WriteAction> END = new ArrayList<WriteAction>(0);

	private final BlockingQueue<List<WriteAction>> batches = new LinkedBlockingQueue<List<WriteAction>>();
	private final QueueProcessor processor;
	private final Thread thread;

	public ActionsQueue(QueueProcessor processor, String name) {
		this.processor = processor;
		thread = new Thread(name) {
			@Override
			public void run() {
				try {
					for (List<WriteAction> batch; (batch = batches.take()) != END;)
						process(batch);
				} catch (InterruptedException e) {
					logger.log(Level.WARNING, getName() + " interrupted", e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void process(List<WriteAction> batch) {
		try {
			for (WriteAction action : batch)
				processor.process(action);
			processor.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE, thread.getName(), e);
		}
	}

	public void putActions(List<WriteAction> actions) {
		batches.add(actions);
	}

	/** Processes the batches already put, then stops the thread and closes the processor. */
	public void close() {
		batches.add(END);
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		processor.close();
	}
}
