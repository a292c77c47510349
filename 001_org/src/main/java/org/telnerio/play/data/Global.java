/*
 * Keeps one box per key for the whole application and, for each thread, one open worker per key.
 * initBox creates and initializes a box on its first request, either in memory or in a directory
 * named by the key, depending on libretto.mode. It caches the box only after initialization
 * succeeds. worker returns the thread's cached worker, opening it read-only or writable on first
 * use; commitWorkers and closeWorkers finish those workers, and only closeWorkers drops the
 * thread's map. r and c read object ids stored in thread-locals by callers and check that the
 * objects still exist.
 */
package org.telnerio.play.data;

import com.teacode.exception.ExUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.storage.StorageBox;

import play.Play;
import play.exceptions.ConfigurationException;

public class Global {
	public static Logger logger = Logger.getLogger(Global.class.getName());
	/**
	 * Accessed under the class lock through the synchronized closeBoxes and initBox.
	 */
	static Map<String, BoxContext> boxes = new HashMap<>();
	static ThreadLocal<Map<String, BoxWorker>> worker = new ThreadLocal<>();
	
	public static ThreadLocal<Integer> rVar = new ThreadLocal<>();
	public static ThreadLocal<Integer> cVar = new ThreadLocal<>();
	
	public synchronized static void closeBoxes() {
		for (BoxContext box : boxes.values()) 
			box.box.close();
		boxes.clear();
	}
	
	public synchronized static BoxContext initBox(String key) {
		BoxContext box = boxes.get(key);
		if (box == null) {
			logger.info("InitBox (key: "+key+")");
			// Without the key, the mode defaults to mem; any value other than mem or fs is
			// rejected.
			String mode = Play.configuration.getProperty(Config.LIBRETTO_MODE_KEY, "mem");
			if (mode == null || mode.equals("mem"))
				box = new BoxContext(new StorageBox());
			else if (mode.equals("fs"))
				box = new BoxContext(new StorageBox(new File(key)));
			else
				throw new ConfigurationException(Config.LIBRETTO_MODE_KEY + " must be mem or fs (" + Config.LIBRETTO_MODE_KEY+"=" + mode + ")");
			try {
				BoxInitter.init(box, key);
			} catch (RuntimeException e) {
				box.box.close();
				throw e; 
			} catch (Exception e) {
				box.box.close();
				throw (RuntimeException) ExUtil.copy(new RuntimeException(e.getMessage()), e); 
			}
			boxes.put(key, box);
		}
		return box;
	}
	
	public static int r(BoxWorker worker) {
		Integer r = rVar.get();
		if (r == null)
			throw new IllegalStateException("Not a Libretto Play controller");
		if (worker.entity(r) != Entity.ONTOBJECT) {
			throw new IllegalStateException("Object ("+r+") is not found");
		} else
			return r;
	}
	
	public static int c(BoxWorker worker) {
		Integer c = cVar.get();
		if (c == null)
			throw new IllegalStateException("Not a Libretto Play view template");
		if (worker.entity(c) != Entity.ONTOBJECT) {
			throw new IllegalStateException("Object ("+c+") is not found");
		} else
			return c;
	}

	public static BoxWorker worker(String key, boolean readOnly) {
		Map<String, BoxWorker> w = worker.get();
		if (w == null) {
			w = new HashMap<>();
			worker.set(w);
		}
		BoxWorker ret = w.get(key);
		// readOnly matters only on the thread's first call for a key; later calls return the
		// cached worker whatever flag they pass.
		if (ret == null) {
			if (readOnly)
				ret = Global.initBox(key).box.workRO();
			else 
				ret = Global.initBox(key).box.work();
			w.put(key, ret);
		}
		return ret;
	}


	
	public static void commitWorkers() {
		Map<String, BoxWorker> w = worker.get();
		if (w != null) {
			for (BoxWorker boxWorker : w.values()) 
				boxWorker.commit();
		}
	}
	
	public static void closeWorkers() {
		Map<String, BoxWorker> w = worker.get();
		if (w != null) {
			for (BoxWorker boxWorker : w.values()) 
				boxWorker.close();
			// Removing the map lets the next worker call on this thread open fresh workers instead
			// of reusing closed ones.
			worker.remove();
		}
	}
}
