/*
 * Collects executed write actions on an ActionsQueue named "event listener" and delivers them to
 * the registered box listeners in batches. process keeps each BoxEvent in a shared list and logs
 * any other action, flush hands the whole list to every listener, and close shuts the queue.
 */
package org.telnerio.fast.box;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.telnerio.box.BoxEventListener;
import org.telnerio.box.base.BaseBoxListenerManager;
import org.telnerio.box.event.BoxEvent;
import org.telnerio.fast.action.WriteAction;
import org.telnerio.fast.event.ActionListener;
import org.telnerio.fast.queue.ActionsQueue;
import org.telnerio.fast.queue.QueueProcessor;

public class FastListenerManager extends BaseBoxListenerManager implements ActionListener {

	private static Logger logger = Logger.getLogger(FastListenerManager.class.getName());
	
	private final ActionsQueue actionsQueue = new ActionsQueue(new QueueProcessor() {
		
		// Shared by process and flush: the events gathered since the last flush.
		private final List<BoxEvent> events = new ArrayList<BoxEvent>();

			@Override
	        public void process(WriteAction action) throws Exception {
				if (action instanceof BoxEvent) {
					events.add((BoxEvent)action);
				} else {
					logger.warning("Unsupported action: " +action.getClass());
				}
	        }

			@Override
	        public void flush() throws Exception {
				if (!events.isEmpty()) {
					for(BoxEventListener eventListener : eventListeners)
						eventListener.process(events);
				}
				// Cleared after delivery so the next flush sends only newer events.
				events.clear();
	        }

			@Override
	        public void close() {}
	
	}, "event listener");
	
	public final void close() {
		actionsQueue.close();
	}
	
	@Override
	public void actionsExecuted(List<WriteAction> actions) {
		actionsQueue.putActions(actions);
	}

}
