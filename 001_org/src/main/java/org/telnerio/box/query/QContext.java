package org.telnerio.box.query;

import java.io.PrintWriter;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.Values;

/**
 * Context of Libretto queries on boxes: prefixes, default prefix and output. One context may serve
 * many threads.
 */
public class QContext {

	public interface ErrorProcessor {
		void errorDetected(int line, int position);
	}

	public QContext() {
		// TODO Libretto issue
	}

	public Query createQuery(String text) {
		return new Query(text);
	}

	public void setDefaultPrefix(String uri) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setPrefix(String prefix, String uri) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setPrintWriter(PrintWriter out) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Finds the [line:pos] that a Libretto error names and hands it to the processor.
	 */
	public static void detectError(Throwable e, ErrorProcessor processor) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Runs the program on the worker; the result is the last statement's value.
	 */
	public Values run(BoxWorker worker, String program) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Runs the query with its bound parameters on the worker.
	 */
	public Values run(BoxWorker worker, Query query) {
		throw new UnsupportedOperationException("TODO");
	}
}
