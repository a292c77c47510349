package org.telnerio.play;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.telnerio.play.data.Config;
import org.telnerio.play.data.Global;
import org.telnerio.play.java.JavaGenerator;

import play.Play;
import play.PlayPlugin;

/**
 * Registered by the play.plugins resource. Makes a controller class with one action per script
 * from app/controllers/&lt;Controller&gt;/&lt;action&gt;.ltt, commits and closes the thread's
 * workers after each invocation and closes the boxes when the application stops.
 */
public class LibrettoPlugin extends PlayPlugin {
	private JavaGenerator generator;
	private List<File> scripts;

	@Override
	public void onLoad() {
		generator = new JavaGenerator();
		generate();
	}

	/**
	 * DEV mode: a script added or removed changes the generated classes before Play looks for
	 * changed sources. An edited script needs nothing: it is read on every request.
	 */
	@Override
	public void beforeDetectingChanges() {
		generate();
	}

	@Override
	public void onInvocationSuccess() {
		Global.commitWorkers();
	}

	@Override
	public void invocationFinally() {
		Global.closeWorkers();
	}

	@Override
	public void onApplicationStop() {
		Global.closeBoxes();
	}

	private synchronized void generate() {
		File[] dirs = Play.getFile(Config.CONTROLLER_DIR).listFiles(File::isDirectory);
		List<File> found = new ArrayList<>();
		for (File dir : dirs == null ? new File[0] : dirs)
			found.addAll(Arrays.asList(dir.listFiles((d, name) -> name.endsWith(Config.LTT))));
		Collections.sort(found);
		if (found.equals(scripts))
			return;
		scripts = found;
		generator.cleanUp();
		Map<String, StringBuilder> bodies = new TreeMap<>();
		for (File script : found) {
			String name = script.getName();
			bodies.computeIfAbsent(script.getParentFile().getName(), k -> new StringBuilder())
			.append(JavaGenerator.generateMethodQuery(name.substring(0, name.length() - Config.LTT.length()), script));
		}
		for (Map.Entry<String, StringBuilder> body : bodies.entrySet())
			generator.generateJava(body.getKey(), body.getValue().toString());
	}
}
