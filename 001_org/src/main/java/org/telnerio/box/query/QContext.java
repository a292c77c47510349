package org.telnerio.box.query;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.Values;
import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.ExceptionPass;
import org.telnerio.libretto.Handler;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.parser.Token;

/**
 * Context of Libretto queries on boxes: prefixes, default prefix and output. One context may serve
 * many threads: it owns one Libretto handler, so prefixes and functions that a program declares
 * stay for the later runs, and runs take turns on it. Each run has its own local context (and so
 * its own variables) on its worker.
 */
public class QContext {

	public interface ErrorProcessor {
		void errorDetected(int line, int position);
	}

	private static final String XML_URI = "http://xml.telnerio.org/";

	/** [line:pos] or [file, line:pos], as Libretto errors name their position. */
	private static final Pattern POSITION = Pattern.compile("\\[(?:[^\\[\\]]*, )?(\\d+):(\\d+)\\]");

	private final Handler handler = new Handler();

	public Query createQuery(String text) {
		return new Query(text);
	}

	public void setDefaultPrefix(String uri) {
		handler.putUriInMap("", uri);
	}

	public void setPrefix(String prefix, String uri) {
		handler.setPrefix(prefix, uri);
	}

	public void setPrintWriter(PrintWriter out) {
		handler.setPrintWriter(out);
	}

	/**
	 * Finds the [line:pos] that a Libretto error names and hands it to the processor.
	 */
	public static void detectError(Throwable e, ErrorProcessor processor) {
		String message = e.getMessage();
		if (message == null) {
			return;
		}
		Matcher m = POSITION.matcher(message);
		String[] pos = null;
		// The first position in the program itself (no file named) is the error's own; Handler
		// appends where its reading stopped, which may be a statement or a line later.
		while (m.find()) {
			pos = new String[] { m.group(1), m.group(2) };
			if (m.group().indexOf(',') < 0) {
				break;
			}
		}
		if (pos != null) {
			processor.errorDetected(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]));
		}
	}

	/**
	 * Runs the program on the worker; the result is the last statement's value.
	 */
	public Values run(BoxWorker worker, String program) {
		synchronized (handler) {
			Collection<?> last = null;
			for (Collection<?> c : handler.execute(context(worker), program)) {
				if (c != null) {
					last = c;
				}
			}
			return values(worker, last);
		}
	}

	/**
	 * Runs the query with its bound parameters on the worker.
	 */
	public Values run(BoxWorker worker, Query query) {
		synchronized (handler) {
			LocalContext lc = context(worker);
			CharStream in = CharStream.createCharStream();
			in.rewindString(query.getText());
			try {
				Token t = handler.createQuery(lc, in).getQuery();
				for (Map.Entry<Integer, Query.Param> p : query.getParams().entrySet()) {
					lc.getInterp().setSpecVar(p.getKey(), value(worker, p.getValue()));
				}
				return values(worker, lc.getInterp().computePath(t));
			} catch (RuntimeException e) {
				if (ExceptionPass.isPassed(e)) {
					throw e;
				}
				throw new RuntimeException(e.getMessage() + " (" + in.getPosition() + ')', e);
			}
		}
	}

	private LocalContext context(BoxWorker worker) {
		LocalContext lc = new LocalContext(handler, worker);
		// A program of an earlier run may have required the XML ontology.
		if (handler.librettoEnv.xmlisloaded && worker.entity(XML_URI) == Entity.ONTOLOGY) {
			lc.xmlStart();
		}
		return lc;
	}

	@SuppressWarnings("unchecked")
	private Object value(BoxWorker worker, Query.Param p) {
		switch (p.kind) {
		case STRING:
			return p.value;
		case ID:
			return ObjectId.newId(worker, (Integer) p.value);
		case FULL_NAME:
			return ObjectId.newId(worker, worker.resolve((String) p.value, Entity.ONTOBJECT));
		case LOCAL_NAME:
			int ont = worker.resolve(handler.getUriByPrefix(""), Entity.ONTOLOGY);
			return ObjectId.newId(worker, worker.resolve(worker.name(ont, (String) p.value), Entity.ONTOBJECT));
		case STRINGS:
			return OntCC.newCol((List<String>) p.value);
		default:
			List<Integer> ids = (List<Integer>) p.value;
			int[] a = new int[ids.size()];
			for (int i = 0; i < a.length; i++) {
				a[i] = ids.get(i);
			}
			return OntCC.newCol(worker, a);
		}
	}

	private static Values values(BoxWorker worker, Collection<?> col) {
		List<Object> ret = new ArrayList<Object>();
		if (col != null) {
			add(worker, col, ret);
		}
		return new Values(worker, ret);
	}

	/**
	 * Objects become their ids, other entities their full names, data its text; a generator (a
	 * choice point) gives all its values.
	 */
	private static void add(BoxWorker worker, Collection<?> col, List<Object> ret) {
		for (Object o : col) {
			o = ObjectContainer.getObject(o);
			if (o instanceof ChoicePoint) {
				ChoicePoint cp = (ChoicePoint) o;
				Collection<?> values = cp.getCollection();
				if (values == null) {
					// read-lines gives its lines only one by one
					List<Object> read = new ArrayList<Object>();
					while (cp.hasNext()) {
						read.add(cp.next());
					}
					values = read;
				}
				add(worker, values, ret);
			} else if (o instanceof ObjectId) {
				ret.add(((ObjectId) o).id());
			} else if (o instanceof EntityId) {
				ret.add(worker.name(((EntityId) o).id()));
			} else if (o != null) {
				ret.add(o.toString());
			}
		}
	}
}
