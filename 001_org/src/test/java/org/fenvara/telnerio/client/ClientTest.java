package org.fenvara.telnerio.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import org.fenvara.telnerio.server.M2PServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.storage.StorageBox;

/**
 * Client.query against the query server stand-in, which runs the program with Libretto on a
 * StorageBox.
 */
public class ClientTest {
	private final Box box = new StorageBox();
	private M2PServer server;

	@Before
	public void start() throws IOException {
		server = new M2PServer(0, box);
	}

	@After
	public void stop() {
		server.stop();
		box.close();
	}

	private ClientResult query(String program, boolean gzip) throws IOException {
		return new Client(new URL("http://localhost:" + server.getPort() + "/server/m2p"), "user", "secret", gzip).query(program);
	}

	/** One row per statement (empty for declarations), the prefixes in force, and the data kept for the next request. */
	@Test
	public void programGivesRowsAndMapping() throws IOException {
		ClientResult r = query("ontology . \"http://test/\"; class Person(name v:string, age v:int);"
				+ " Person &joe {name = \"Joe\"; age = 42}; Person &ann {name = \"Ann\"; age = 30};"
				+ " Person[age > 35]; Person/name; v:enum(1,3);", true);
		assertNull(r.getError());
		assertEquals(asList(Collections.emptyList(), Collections.emptyList(), asList("http://test/#joe"), asList("http://test/#ann"),
				asList("http://test/#joe"), asList("Joe", "Ann"), asList("1", "2", "3")), r.getResult());
		assertEquals("http://test/", r.getMapping().get(""));
		assertEquals("http://telnerio.org/", r.getMapping().get("v"));
		assertTrue(r.isGZip());
		assertTrue(r.getRawTime() >= 0);
		r = query("*:*/count();", false);
		assertEquals(asList(asList("2")), r.getResult());
	}

	@Test
	public void syntaxErrorComesBackAsTheReplysError() throws IOException {
		ClientResult r = query("1;\n1 +;", false);
		assertTrue(r.getError(), r.getError().contains("[2:"));
		assertNull(r.getResult());
	}

	/** A row of exactly as many values as a screen shows is printed whole, with no "and 0 more". */
	@Test
	public void fullRowHasNoMoreNote() {
		java.util.List<String> row = new java.util.ArrayList<String>(Collections.nCopies(40, "v"));
		ClientResult r = new ClientResult("q", null, asList((java.util.Collection<String>) row), null, null, 0, false);
		ColoredScreen colored = new ColoredScreen();
		SimpleScreen simple = new SimpleScreen();
		colored.done(1, r);
		simple.done(1, r);
		assertTrue(!colored.getText().contains("more") && !simple.getText().contains("more"));
	}
}
