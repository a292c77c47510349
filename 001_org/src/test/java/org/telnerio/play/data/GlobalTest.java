/*
 * Sets up a minimal Play application in a temporary folder by filling Play's static fields, writes
 * the init and start Libretto files, and then drives Global.initBox and Global.closeBoxes. Init
 * counts its calls through the static inits field. counts runs a query that returns how many Run
 * objects init.ltt and start.ltt made, as "init start". Each test closes all boxes afterwards.
 */
package org.telnerio.play.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.query.QContext;
import org.telnerio.play.LibrettoInit;

import play.Play;
import play.classloading.ApplicationClasses;
import play.classloading.ApplicationClassloader;
import play.exceptions.CompilationException;
import play.mvc.results.RenderJson;
import play.mvc.results.RenderText;
import play.vfs.VirtualFile;

/**
 * The box rules of the module: libretto.init and init.ltt run once for a new box, start.ltt at
 * every box start, in mem and fs mode, and a Libretto error names its .ltt line.
 */
public class GlobalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	/**
	 * Static, so every instance made from the configured class name adds to one count; setUp
	 * resets it.
	 */
	static int inits;

	public static class Init implements LibrettoInit {
		@Override
		public void init(QContext ctx, BoxWorker worker) {
			inits++;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		// Play's static state is set by hand, so Global finds the app, its configuration and a
		// class loader without a running server.
		Play.applicationPath = app;
		Play.roots = Collections.singletonList(VirtualFile.open(app));
		Play.configuration = new Properties();
		Play.javaPath = Collections.singletonList(VirtualFile.open(new File(app, "app")));
		Play.classes = new ApplicationClasses();
		Play.classloader = new ApplicationClassloader();
		// Names Init as the class to run for a new box.
		Play.configuration.setProperty(Config.LIBRETTO_INIT_KEY, Init.class.getName());
		inits = 0;
		write(Config.MODEL_INIT_LTT, INIT);
		write(Config.MODEL_START_LTT, START);
	}

	@After
	public void tearDown() {
		Global.closeBoxes();
	}

	@Test
	public void memBoxIsInitialisedOncePerKeyAndAnewAfterClosing() {
		String key = new File(app, "libretto").getPath();
		BoxContext box = Global.initBox(key);
		// While the box is open, the same key gives back the same BoxContext.
		assertSame(box, Global.initBox(key));
		// So far one init run and one start run.
		assertEquals("1 1", counts(key));
		Global.closeBoxes();
		// After closing, the mem box is built anew: init and start run again on empty data, so
		// counts are again 1 1 and Init has run twice.
		assertEquals("1 1", counts(key));
		assertEquals(2, inits);
	}

	@Test
	public void fsBoxKeepsItsDataAndRunsOnlyStartAgain() {
		// In fs mode the box keeps its data across closeBoxes.
		Play.configuration.setProperty(Config.LIBRETTO_MODE_KEY, "fs");
		String key = new File(app, "libretto").getPath();
		assertEquals("1 1", counts(key));
		Global.closeBoxes();
		// Reopening keeps the init Run and adds a second start Run, and Init is not called again.
		assertEquals("1 2", counts(key));
		assertEquals(1, inits);
	}

	@Test
	public void librettoErrorIsACompilationErrorAtItsLine() throws Exception {
		write(Config.MODEL_START_LTT, "1;\n\nnope();\n");
		String key = new File(app, "libretto").getPath();
		try {
			Global.initBox(key);
			fail();
		} catch (CompilationException e) {
			assertEquals(Integer.valueOf(3), e.getLineNumber());
			assertEquals(Config.MODEL_START_LTT, e.getSourceFile());
		}
		// Once start.ltt is restored, the same key must start normally with one run of each.
		write(Config.MODEL_START_LTT, START);
		assertEquals("1 1", counts(key));
	}

	@Test
	public void initClassMayBeAnApplicationClass() throws Exception {
		// Written as an application source in app/models; the configuration then names this class
		// instead of Init.
		write("/app/models/MyInit.java", "package models; public class MyInit extends " + Init.class.getCanonicalName() + " {}");
		Play.configuration.setProperty(Config.LIBRETTO_INIT_KEY, "models.MyInit");
		assertEquals("1 1", counts(new File(app, "libretto").getPath()));
		assertEquals(1, inits);
	}

	@Test
	public void pathIsAStringForTheRenderBuiltIns() {
		String routes = new File(app, "conf/routes").getAbsolutePath();
		// path() gives the absolute file path of an app-relative name as a plain string that
		// renderText accepts, and both call forms must agree.
		assertEquals(routes, rendered("renderText(path(\"/conf/routes\"));"));
		assertEquals(routes, rendered("renderText(\"/conf/routes\"/path());"));
	}

	@Test
	public void renderJsonOfNothingIsAnEmptyList() {
		// An empty selection renders as an empty JSON list.
		assertEquals("[]", rendered("renderJson(t:Run[t:kind = \"none\"]);"));
	}

	private String rendered(String program) {
		BoxContext box = Global.initBox(new File(app, "libretto").getPath());
		BoxWorker worker = box.box.work();
		try {
			// A render built-in ends the program by throwing Play's result, which ExceptionPass
			// lets through unwrapped; reaching the next line means nothing was rendered.
			worker.q(box.ctx, program);
			throw new AssertionError(program);
		} catch (RenderText e) {
			return e.getText();
		} catch (RenderJson e) {
			return e.getJson();
		} finally {
			worker.close();
		}
	}

	private String counts(String key) {
		// A read-only worker; initBox with an already open key returns the same context, so the
		// query runs against that box.
		BoxWorker worker = Global.initBox(key).box.workRO();
		try {
			return worker.qString(Global.initBox(key).ctx, COUNTS);
		} finally {
			worker.close();
		}
	}

	private void write(String path, String text) throws Exception {
		File f = new File(app, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static final String INIT = "ontology t \"http://test/\"; class t:Run(t:kind v:string); t:Run &{t:kind = \"init\"};";
	static final String START = "prefix t \"http://test/\"; t:Run &{t:kind = \"start\"};";
	/**
	 * Returns the two counts joined by a space, such as "1 2" after one init and two starts.
	 */
	static final String COUNTS = "t:Run[t:kind = \"init\"]/v:count() + \" \" + t:Run[t:kind = \"start\"]/v:count();";
}
