/*
 * Runs controller script files against a box. runController first copies the current HTTP request
 * parameters and the session id into a new lightweight object and stores that object's id in
 * Global.rVar. It then reads the script, executes it, and clears the thread-local afterwards, even
 * when the script fails. createC turns a query result into a locked object, and removeC later
 * clears that lock in its own worker after clearing Global.cVar.
 */
package org.telnerio.play.data;

import com.teacode.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.Values;
import org.telnerio.box.query.QContext;

import play.exceptions.CompilationException;
import play.exceptions.TemplateNotFoundException;
import play.mvc.Http;
import play.mvc.Scope;
import play.mvc.results.Result;
import play.vfs.VirtualFile;

public class Control {
	protected static void initR(BoxWorker worker) {
		BoxWriter writer = worker.write();
		int r = writer.newLWObject();
		for (Map.Entry<String, String[]> entry : Http.Request.current().params.all().entrySet()) {
			String name = entry.getKey();
			// A request parameter named sessionId is skipped, so the only value under that key is
			// the server-side session id added after the loop.
			if (name.equals("sessionId"))
				continue;
			int prop = MapHelper.tkey(worker, r, name);
			// A multi-valued parameter adds one string per value under the same key.
			for (String v : entry.getValue())
				writer.addString(r, prop, v);
		}
		writer.addString(r, MapHelper.tkey(worker, r, "sessionId"), Scope.Session.current().getId());
		Global.rVar.set(r);
	}
	
	public static Values runController(final QContext ctx, final BoxWorker worker, final File file) {
		try {
			initR(worker); 
			String query;
			try {
				query = FileUtil.readFullText(file, Config.LTT_ENCODING);
			} catch (IOException e) { throw new TemplateNotFoundException(file.getAbsolutePath()); }
			try {
				return worker.qValues(ctx, query);
			} catch (Result result) {
				throw result;
			} catch (RuntimeException e) {
				// If detectError reports a line and position, a CompilationException on the script
				// file at that line replaces the error; otherwise the original exception is
				// rethrown below.
				QContext.detectError(e, new QContext.ErrorProcessor() {
					@Override
					public void errorDetected(int line, int position) {
						e.printStackTrace();
						throw new CompilationException(VirtualFile.open(file), e.getMessage(), line, -1, -1);
					}
				});
				throw e;
			}
		} finally {
			Global.rVar.remove();
		}
	}
	
	public static int createC(BoxWorker worker, Values value) {
		BoxWriter writer = worker.write();
		int ret;
		// An existing object is reused. A null object or a non-object value gets a new lightweight
		// object, and a non-null string is stored on it under the text key.
		if (value.isObject()) {
			Integer obj = value.object();
			if (obj != null)
				ret = obj;
			else
				ret = writer.newLWObject();
		} else {
			ret = writer.newLWObject();
			String str = value.string();
			if (str != null) {
				int text = MapHelper.tkey(worker, ret, "text");
				writer.addString(ret, text, str);
			}
		}
		writer.annotate(ret, "http://telnerio.org/#Lock", "http://telnerio.org/#Lock");
		return ret;
	}
	
	public static void removeC(String key, int c) {
		Global.cVar.remove();
		BoxContext box = Global.initBox(key);
		BoxWorker worker = box.box.work();
		try {
			// The lock is cleared, and the change committed, only if the object still exists.
			if (worker.entity(c) != null) {
				worker.write().annotate(c, "http://telnerio.org/#Lock", null);
				worker.commit();
			}
		} finally {
			worker.close();
		}
	}
}
