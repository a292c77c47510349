package org.telnerio.play.view;

import com.teacode.file.FileUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.Values;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.box.query.QContext;
import org.telnerio.play.data.Config;

import play.Play;
import play.exceptions.CompilationException;
import play.exceptions.TemplateNotFoundException;
import play.mvc.results.RenderHtml;
import play.mvc.results.Result;
import play.vfs.VirtualFile;

/**
 * Runs an .ltt script of the application: a model script, or a view that renders its value.
 */
public class Renderer {
	/**
	 * The path is relative to the application root ("/app/..."). A missing script is skipped when
	 * optional. With render the value ends the request as HTML: an XML document or element is
	 * exported, anything else is sent as its string. A Libretto error becomes a compilation error
	 * at the script's line.
	 */
	public static Values run(QContext ctx, BoxWorker worker, String path, boolean optional, boolean render) {
		final VirtualFile file = Play.getVirtualFile(path);
		if (file == null || file.isDirectory()) {
			if (optional)
				return null;
			throw new TemplateNotFoundException(path);
		}
		String text;
		try {
			text = FileUtil.readFullText(file.getRealFile(), Config.LTT_ENCODING);
		} catch (IOException e) { throw new TemplateNotFoundException(path); }
		Values value;
		try {
			value = worker.qValues(ctx, text);
		} catch (Result result) {
			throw result;
		} catch (RuntimeException e) {
			QContext.detectError(e, new QContext.ErrorProcessor() {
				@Override
				public void errorDetected(int line, int position) {
					throw new CompilationException(file, e.getMessage(), line, -1, -1);
				}
			});
			throw e;
		}
		if (!render)
			return value;
		Integer obj = value.isObject() ? value.object() : null;
		if (obj != null && (XMLHelper.isXML(worker, obj) || XMLHelper.isElement(worker, obj))) {
			StringWriter sw = new StringWriter();
			XMLHelper.exportHTML(worker, sw, obj);
			throw new RenderHtml(sw.toString());
		}
		String str = value.string();
		throw new RenderHtml(str == null ? "" : str);
	}
}
