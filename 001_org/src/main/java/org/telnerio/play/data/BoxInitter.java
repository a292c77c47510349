/*
 * Prepares a box the first time it is used. init opens a worker, runs a require query, and checks
 * whether the play ontology already exists. If it does not, createPlay builds that ontology with a
 * Session class, then an optional LibrettoInit named in the Play configuration runs, and then the
 * model init script is rendered; otherwise only the default prefix is set. In both cases the start
 * script runs before the worker commits, and the worker is closed even when a step fails.
 */
package org.telnerio.play.data;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Logger;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.WHelper;
import org.telnerio.play.LibrettoInit;
import org.telnerio.play.view.Renderer;

import play.Play;
import play.exceptions.ConfigurationException;

public class BoxInitter {
	public static Logger logger = Logger.getLogger(BoxInitter.class.getName());
	
	public static void createPlay(BoxContext box, BoxWorker worker) {
		BoxWriter writer = worker.write();
		writer.newOntology("http://play.telnerio.org/");
		box.ctx.setDefaultPrefix("http://play.telnerio.org/");

		// Session gets a string sessionId property and a long sessionTime property, each passed
		// the trailing argument 1.
		WHelper.ontclass(worker, "http://play.telnerio.org/#Session")
		.tprop("http://play.telnerio.org/#sessionId", "http://telnerio.org/#string", 1)
		.tprop("http://play.telnerio.org/#sessionTime", "http://telnerio.org/#long", 1);
	}
	
	/**
	 * Returns null when no class is configured under libretto.init; a failure to load, instantiate
	 * or type-check the class surfaces as a ConfigurationException that names the configured
	 * value.
	 */
	public static LibrettoInit findLI() {
        Properties p = Play.configuration;
        String librettoInitClass = p.getProperty(Config.LIBRETTO_INIT_KEY);
        if (librettoInitClass != null) {
        	logger.info("Libretto Init Class: " + librettoInitClass);
            try {
                Class<?> librettoInit = Play.classloader.loadClass(librettoInitClass);
                Class<?> i = LibrettoInit.class;
                if(i.isAssignableFrom(librettoInit)) {
                    return (LibrettoInit) librettoInit.newInstance();
                }
                throw new ConfigurationException("The " + librettoInitClass + " class must implement the " + i.getName() + " interface " + " (" + Config.LIBRETTO_INIT_KEY + "=" + librettoInitClass + ")");
            } catch (Exception e) {
                throw new ConfigurationException(e.toString() + " (" + Config.LIBRETTO_INIT_KEY + "=" + librettoInitClass + ")");
            } 
        }
        return null;
	}
	
	public static void init(BoxContext box, String key) {
		// The class is resolved before the worker opens, so a configuration error here leaves no
		// worker that needs closing.
		LibrettoInit librettoInit = findLI();
		BoxWorker worker = box.box.work();
		try {
			logger.info("Init for key: " + key);
			// Query output during initialization goes to standard output.
			box.ctx.setPrintWriter(new PrintWriter(System.out));
			worker.q(box.ctx, "require x \"http://xml.telnerio.org/\"");
			if(worker.entity("http://play.telnerio.org/") != Entity.ONTOLOGY) {
				createPlay(box, worker);
				if (librettoInit != null)
					librettoInit.init(box.ctx, worker);
				Renderer.run(box.ctx, worker, Config.MODEL_INIT_LTT, true, false);
			}
			else 
				box.ctx.setDefaultPrefix("http://play.telnerio.org/");
			// The start script runs on every initialization, whether the ontology was just created
			// or already existed.
			Renderer.run(box.ctx, worker, Config.MODEL_START_LTT, true, false);
			
			worker.commit();
		} finally {
			worker.close();
		}
	}
}
