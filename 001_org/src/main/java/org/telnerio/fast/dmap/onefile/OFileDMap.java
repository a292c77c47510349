/*
 * Stores long strings under generated keys, holding each in memory until a background thread
 * writes it to its own file. The writer writes the file before removing the entry, so get finds a
 * value in memory, on disk or both. Size counts pending characters so addValue can block while too
 * much waits. start must run first, as it sets the directory and starts the writer that close
 * joins.
 */
package org.telnerio.fast.dmap.onefile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnerio.fast.dmap.BaseDMap;

public class OFileDMap extends BaseDMap {
	
	private static final Logger logger = Logger.getLogger(OFileDMap.class.getName());
	
	/**
	 * Counted in characters, not bytes: up to 41,943,040 chars may wait.
	 */
	private static final int MAX_VALUES_SIZE = 40 *1024 *1024; // 40MB
	private static final int MAX_BUFFER_LEN = 1024 *1024; // 1MB - release memory if it's overcome
	
	private File dmap;
	
	/**
	 * Values accepted but not yet on disk; also the monitor the writer waits on.
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	
	private final Size valuesSize = new Size();
	/**
	 * The writer exits only once it sees this set and values is empty.
	 */
	private boolean valuesStop = false;
	
	private Thread dropper;
	
	public void start(File _dir) {
		dmap = new File(_dir, "ofiledmap");
		dmap.mkdirs();
		
		dropper = new Thread("dmap-saver") {
			public void run() {
				int files = 0;
				ByteBuffer buf = null;
				try {
					for(;;) {
						String key, value;
						synchronized(values) {
							// Picks any pending entry without removing it, so get can still serve
							// it from memory while its file is written.
							for(;;) {
								Iterator<Map.Entry<String, String>> itr = values.entrySet().iterator();
								if (itr.hasNext()) {
									Map.Entry<String, String> next = itr.next();
									key = next.getKey();
									value = next.getValue();
									break;
								}
								if (valuesStop) {
									logger.info("Stopping dmap write-thread. " +files +" files.");
									return;
								}
								values.wait();								
							}
						}
						try {
							// Each char takes two bytes in the buffer's default big-endian order,
							// which get(File) reads back.
							FileOutputStream out = new FileOutputStream(getFile(key));
							try {
								FileChannel ch = out.getChannel();
								try {
									int len = value.length();
									int dlen = len *2;
									if (buf == null || buf.capacity() < dlen)
										buf = ByteBuffer.allocate(dlen);
									buf.clear();
									for(int t = 0; t < len; ++t)
										buf.putChar(value.charAt(t));
									buf.flip();
									ch.write(buf);
									
									// Example: a 600,000-char value needs 1,200,000 bytes, over
									// 1,048,576, so the buffer is dropped instead of reused.
									if (dlen > MAX_BUFFER_LEN)
										buf = null;
								} finally {
									ch.close();
								}
								++files;
							} finally {
								out.close();
							}
						} catch(IOException _ex) {
							logger.log(Level.SEVERE, key, _ex);
							throw new RuntimeException(_ex);
						}
						synchronized (values) {
							// Removed only after the file is closed, so a concurrent get always
							// finds the key in one place.
							values.remove(key);
							valuesSize.subSize(value);
						}
					}
				} catch (Exception _ex) {
					logger.log(Level.SEVERE, "thread", _ex);
					valuesSize.fail(_ex);
				}
			}
		};
		
		dropper.start();
	}
	
	public synchronized String addValue(String _value) {
		String key = getKey(_value);
		// This blocks before insertion while more than the limit is pending, and throws once the
		// writer has stopped on an error. It runs outside the values lock so the writer can keep
		// draining and call subSize.
		valuesSize.assertSize();
		synchronized (values) {
			values.put(key, _value);
			valuesSize.addSize(_value);
			values.notify();
		}
		return key;
	}
	
	/**
	 * A miss in memory falls through to the key's file; null means neither holds it.
	 */
	public synchronized String get(String _key) {
		synchronized (values) {
			String v = values.get(_key);
			if (v != null)
				return v;
		}
		File file = getFile(_key);
		if (file.exists()) {
			return get(file);
		} else {
			return null;
		}
	}
	
	private File getFile(String _keyBase) {
		// Subdirectories are named by the first three hex digits of the hash and created on
		// demand, even for lookups.
		File subDir = new File(dmap, _keyBase.substring(0, 3));
		subDir.mkdirs();	
		return new File(subDir, _keyBase);
	}
	
	private static String get(File _file) {
		try {
			FileInputStream in = new FileInputStream(_file);
			try {
				FileChannel ch = in.getChannel();
				int len = (int)ch.size() / 2;
				
				ByteBuffer bf = ByteBuffer.allocate(len *2);
				ch.read(bf);
				bf.flip();
				
				StringBuilder sb = new StringBuilder(len);
				for(int t = 0; t < len; ++t)
					sb.append(bf.getChar());
				return sb.toString();
			} finally {
				in.close();
			}
		} catch(IOException _ex) {
			throw new RuntimeException(_ex);
		}
	}
	
	@Override
	public Collection<String> find(String _value) {
		synchronized (values) {
			// A set, since an entry being written can be both in memory and on disk.
			Collection<String> ret = new HashSet<String>();
			for(Map.Entry<String, String> entry : values.entrySet())
				if (_value.equals(entry.getValue()))
					ret.add(entry.getKey());
	
			final String keyPrefix = getKeyPrefix(_value);
			// The prefix shares its first three characters with every key for this value, so it
			// resolves to their subdirectory.
			File subDir = getFile(keyPrefix).getParentFile();
			File[] files = subDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(keyPrefix);
				}
			});
			for(File file : files) {
				if (file.isFile()) {
					String name = file.getName();
					// Contents are compared because different values can share a hash prefix.
					if (_value.equals(get(file)))
						ret.add(name);
				}
			}
			return ret;
		}		
	}
	
	/**
	 * Files that cannot be deleted now are scheduled for deletion at JVM exit.
	 */
	private static void cleanupSubDir(File _subDir, final Set<String> _keys) {
		File[] files = _subDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !_keys.contains(name);
			}
		});
		for(File file : files) {
			if (file.isFile() && !file.delete())
				file.deleteOnExit();
		}
	}
	
	@Override
	public synchronized void close(Set<String> _keepKeys) {
		synchronized(values) {
			// Pending values outside the keep set are dropped unwritten; a null set keeps
			// everything and skips disk cleanup.
			if (_keepKeys != null) {
				Set<String> k = new HashSet<String>(values.keySet());
				for(String s : k)
					if (!_keepKeys.contains(s))
						values.remove(s);
			}
			valuesStop = true;
			values.notify();
		}
		try {
			dropper.join();
		} catch (InterruptedException _ex) {
			logger.log(Level.SEVERE, "close", _ex);
		}
		// Entries left after join mean the writer stopped on an error.
		if (!values.isEmpty())
			throw new IllegalStateException("dmap write-thread stopped, " +values.size() +" values not written");
		if (_keepKeys != null)
			for(File subDir : dmap.listFiles())
				if (subDir.isDirectory())
					cleanupSubDir(subDir, _keepKeys);
	}
	
	private static class Size {
		private int size = 0;
		private Exception failure = null;
		
		public synchronized void addSize(String _value) {
			size += _value.length();
		}
		
		public synchronized void subSize(String _value) {
			size -= _value.length();
			notify();
		}
		
		/** The writer has stopped on _ex: a caller waiting in assertSize, and any later one, gets it. */
		public synchronized void fail(Exception _ex) {
			failure = _ex;
			notify();
		}
		
		public synchronized void assertSize() {
			// Example: with 41,943,000 chars pending, under the limit, a 1,000-char value is
			// accepted, so the total can exceed the limit by one value.
			while(size > MAX_VALUES_SIZE && failure == null) {
				try {
					logger.info("dmap memory buffer size too big, waiting");
					wait();
				} catch (InterruptedException _ex) {
					throw new RuntimeException(_ex);
				}
			}
			if (failure != null)
				throw new RuntimeException(failure);
		}
	}

}
