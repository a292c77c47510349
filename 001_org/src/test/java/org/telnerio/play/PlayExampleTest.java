/*
 * Runs the example application as a separate Java process on a free port, talks to it over HTTP
 * and stops it. Each test first copies play-example into a temporary folder, so edits to its files
 * stay in the copy. start stores the port in a shared field that open reads, so requests go to the
 * most recently started server.
 */
package org.telnerio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a copy of the example application (play-example) in its own JVM, as the README does, and
 * asks its pages. The JVM runs on this test's classpath behind the play jar of Play's framework
 * layout (framework/play-1.5.0.jar, framework/templates, resources/messages), which the build
 * unpacks to target/play (or -Dplay.framework names).
 */
public class PlayExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start; every request built by open goes to this port.
	 */
	private int port;

	@Test
	public void exampleAnswersAndKeepsItsBoxInFsMode() throws Exception {
		Path app = copyExample();
		// Adds a Libretto controller whose second line calls an unknown function, used below to
		// check the file and line on the error page.
		Files.write(app.resolve("app/controllers/Books/broken.ltt"), "\"ok\";\nnope();\n".getBytes(StandardCharsets.UTF_8));

		// First run: list the seeded books, add one through the form, read it back as HTML and as
		// JSON, then call the broken controller.
		Process play = start(app);
		try {
			String list = get("/", 200);
			assertTrue(list, list.contains("War and Peace"));
			assertTrue(list, list.contains("action=\"/books\""));
			HttpURLConnection post = post("Solaris");
			// Redirects are not followed (see open), so the POST's 302 and its Location pointing
			// back to the list are seen directly.
			assertEquals(302, post.getResponseCode());
			assertTrue(post.getHeaderField("Location"), post.getHeaderField("Location").endsWith("/"));
			assertTrue(get("/", 200).contains("Solaris"));
			assertTrue(get("/books.json", 200).contains("\"Solaris\""));
			String error = get("/Books/broken", 500);
			// The error page must name the file by its app-relative path and the line of nope().
			assertTrue(error, error.contains("Compilation error") && error.contains("/app/controllers/Books/broken.ltt (around line 2)"));
		} finally {
			stop(play);
		}
		// A second run on the same copy, again with play.id=fs, must still show the added book.
		play = start(app);
		try {
			assertTrue(get("/", 200).contains("Solaris"));
		} finally {
			stop(play);
		}
	}

	@Test
	public void parallelRequestsAllAnswerWithManyPlayThreads() throws Exception {
		Path app = copyExample();
		// Appends a pool of four Play threads to the copied configuration.
		Files.write(app.resolve("conf/application.conf"), "play.pool=4\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Process play = start(app);
		ExecutorService clients = Executors.newFixedThreadPool(20);
		try {
			List<Future<?>> answers = new ArrayList<>();
			for (int i = 0; i < 20; i++) {
				int n = i;
				// Every third client posts a book and the others read the list or the JSON; n is
				// copied because the lambda needs an effectively final value.
				answers.add(clients.submit(() -> n % 3 == 0 ? post("Book " + n).getResponseCode() : get(n % 3 == 1 ? "/" : "/books.json", 200)));
			}
			for (Future<?> answer : answers)
				answer.get(60, TimeUnit.SECONDS);
			String list = get("/", 200);
			// Books 0, 3, 6 and so on up to 18 were posted, so all seven must appear in the list.
			for (int i = 0; i < 20; i += 3)
				assertTrue(list, list.contains("Book " + i));
		} finally {
			clients.shutdownNow();
			stop(play);
		}
	}

	private Path copyExample() throws IOException {
		Path example = Paths.get("play-example"), app = tmp.newFolder("app").toPath();
		try (Stream<Path> files = Files.walk(example)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = app.resolve(example.relativize(f).toString());
				// The tmp and libretto folders of the example are skipped, so the copy starts
				// without whatever the example left in them.
				if (to.startsWith(app.resolve("tmp")) || to.startsWith(app.resolve("libretto")))
					continue;
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return app;
	}

	private Process start(Path app) throws Exception {
		// Binding port 0 lets the operating system choose a free port; the socket is closed again
		// so Play can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File framework = new File(System.getProperty("play.framework", "target/play"), "framework/play-1.5.0.jar");
		assertTrue(framework + " (Play's framework layout) is missing", framework.isFile());
		// Runs the same java binary with the play jar ahead of the test classpath, the copy as
		// application path and the chosen port.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=UTF-8", "-Dapplication.path=" + app, "-Dplay.id=fs",
				"-cp", framework.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
				"play.server.Server", "--http.port=" + port);
		// Output and errors go to server.log in the copy, whose text is shown if startup fails.
		pb.redirectErrorStream(true).redirectOutput(app.resolve("server.log").toFile());
		Process p = pb.start();
		// Polls up to 600 times at 100 ms, about a minute, until a connection succeeds or the
		// process exits.
		for (int i = 0; i < 600 && p.isAlive(); i++) {
			try (Socket s = new Socket("localhost", port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		stop(p);
		throw new AssertionError("Play did not start: " + new String(Files.readAllBytes(app.resolve("server.log")), StandardCharsets.UTF_8));
	}

	private static void stop(Process p) throws InterruptedException {
		// Asks the process to stop, and kills it if it is still running after 60 seconds.
		p.destroy();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// Redirects stay visible to the tests instead of being followed.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private HttpURLConnection post(String title) throws IOException {
		HttpURLConnection post = open("/books");
		// setDoOutput makes the request a POST; the body is the title form field, sent as written
		// without URL encoding.
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("title=" + title).getBytes(StandardCharsets.UTF_8));
		}
		return post;
	}

	private String get(String path, int status) throws IOException {
		HttpURLConnection c = open(path);
		// The path is the assertion message, so a wrong status names the page.
		assertEquals(path, status, c.getResponseCode());
		// A response with status 400 or higher has its body on the error stream, where
		// getInputStream would throw.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
