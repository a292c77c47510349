package org.telnerio.play;

import java.io.File;

import org.telnerio.box.BoxWorker;
import org.telnerio.play.data.BoxContext;
import org.telnerio.play.data.Config;
import org.telnerio.play.data.Control;
import org.telnerio.play.data.Global;
import org.telnerio.play.view.Renderer;

import play.Play;
import play.mvc.Controller;

/**
 * The superclass of the controllers generated from app/controllers/&lt;Controller&gt;/&lt;action&gt;.ltt.
 */
public class LibrettoController extends Controller {
	/**
	 * The application's box: its key is the directory &lt;app&gt;/libretto, where fs mode keeps it.
	 */
	public static String key() {
		return Play.getFile(Config.TELNERIO_DIR).getAbsolutePath();
	}

	/**
	 * Runs the controller script; unless it ends the request itself (render, redirect, error), its
	 * value becomes c() of the view app/views/&lt;Controller&gt;/&lt;action&gt;.ltt, or of
	 * app/views/_.ltt when that view is missing.
	 */
	protected static void doQuery(File file) {
		String key = key();
		BoxContext box = Global.initBox(key);
		BoxWorker worker = Global.worker(key, false);
		int c = Control.createC(worker, Control.runController(box.ctx, worker, file));
		Global.commitWorkers();
		// The commit let the box's write lock go: the view takes it again before the Handler's
		// monitor, in the controller's order, or it deadlocks with another request's controller.
		worker.getTransactionId();
		try {
			Global.cVar.set(c);
			String view = Config.VIEWS_DIR + file.getParentFile().getName() + "/" + file.getName();
			if (Play.getVirtualFile(view) == null)
				view = Config.VIEWS_DIR + Config.DEFAULT_VIEW;
			Renderer.run(box.ctx, worker, view, false, true);
		} finally {
			Control.removeC(key, c);
		}
	}
}
