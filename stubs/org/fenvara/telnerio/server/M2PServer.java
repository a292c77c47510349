/*
 * Stand-in for the query server that the Swing client (org.fenvara.telnerio.client) talks to, which
 * is not in this code base: POST /server/m2p with the form field query runs the Libretto program
 * with this project's Libretto on a StorageBox and answers in BML (application/x-bml).
 */
package org.fenvara.telnerio.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teacode.bml.BML;

import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.Handler;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.storage.StorageBox;

/**
 * The reply map: query, error (null on success), result (one row of strings per statement, empty
 * for declarations; entities as full names), ns (prefix to URI) and raw-time (ms). Each request
 * gets its own Libretto handler, so a program names its own prefixes, and runs in one worker,
 * committed on success and rolled back on an error; the data stays in the box.
 */
public class M2PServer {
	private final Box box;
	private final HttpServer server;

	public M2PServer(int port, Box box) throws IOException {
		this.box = box;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/server/m2p", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Arguments: [port (8080)] [box directory (in memory when absent)]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Box box = args.length > 1 ? new StorageBox(new File(args[1])) : new StorageBox();
		new M2PServer(port, box);
		System.out.println("Listening on http://localhost:" + port + "/server/m2p");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String query = null;
			for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if (field.startsWith("query="))
					query = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
			if (!"POST".equals(ex.getRequestMethod()) || query == null) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			Map<String, Object> reply = run(query);
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			boolean gzip = accept != null && accept.contains("gzip");
			ex.getResponseHeaders().set("Content-Type", "application/x-bml");
			if (gzip)
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = gzip ? new GZIPOutputStream(ex.getResponseBody()) : ex.getResponseBody()) {
				BML.save(reply, out);
			}
		} finally {
			ex.close();
		}
	}

	private Map<String, Object> run(String query) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("query", query);
		long start = System.currentTimeMillis();
		Handler handler = new Handler();
		// Built-ins such as count() answer without a prefix until the program names its own default.
		handler.putUriInMap("", "http://telnerio.org/");
		BoxWorker worker = box.work();
		try {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (Collection<?> statement : handler.execute(new LocalContext(handler, worker), query)) {
				List<String> row = new ArrayList<String>();
				if (statement != null)
					add(worker, statement, row);
				rows.add(row);
			}
			worker.commit();
			reply.put("error", null);
			reply.put("result", rows);
			reply.put("ns", new TreeMap<String, String>(handler.getMapping()));
		} catch (RuntimeException e) {
			worker.rollback();
			reply.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
			reply.put("result", null);
			reply.put("ns", null);
		} finally {
			worker.close();
		}
		reply.put("raw-time", System.currentTimeMillis() - start);
		return reply;
	}

	/** Entities as full names, data as text; a generator gives all its values. */
	private static void add(BoxWorker worker, Collection<?> values, List<String> row) {
		for (Object o : values) {
			o = ObjectContainer.getObject(o);
			if (o instanceof ChoicePoint)
				add(worker, ((ChoicePoint) o).getCollection(), row);
			else if (o instanceof EntityId)
				row.add(worker.name(((EntityId) o).id()));
			else if (o != null)
				row.add(o.toString());
		}
	}
}
