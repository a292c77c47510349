package org.fenvara.fast.adapter;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenvara.model.Connection;
import org.fenvara.model.Session;
import org.fenvara.model.event.ModelListenerManager;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.fast.box.FastBox;

/**
 * Session over a FastBox, in memory or in a directory. Each connection has its own worker and
 * commits every change it makes.
 */
public class FastSession implements Session {
	private final FastBox box;
	private final ModelListenerManager listeners = new ModelListenerManager();
	private final Collection<Connection> open = new CopyOnWriteArrayList<Connection>();

	public FastSession() {
		box = new FastBox();
	}

	public FastSession(File dir) {
		dir.mkdirs();
		box = new FastBox(dir);
	}

	@Override
	public Connection openConnection() {
		return new BoxConnection(box.work(), listeners, open);
	}

	@Override
	public ModelListenerManager getListenerManager() {
		return listeners;
	}

	@Override
	public void close() {
		for (Connection con : open)
			con.close();
		box.close();
	}
}
