/*
 * Holds the configuration keys, together with the fixed paths, script suffix, default view name
 * and text encoding used to locate and read the init, start, view and controller scripts.
 */
package org.telnerio.play.data;

public class Config {
    public final static String LIBRETTO_INIT_KEY = "libretto.init";
	public final static String LIBRETTO_MODE_KEY = "libretto.mode";
	public final static String TELNERIO_DIR = "/libretto";
	public final static String LTT = ".ltt";
	public final static String MODEL_INIT_LTT = "/app/models/init.ltt";
	public final static String MODEL_START_LTT = "/app/models/start.ltt";
	public final static String VIEWS_DIR = "/app/views/";
	public final static String DEFAULT_VIEW = "_.ltt";
	public final static String CONTROLLER_DIR = "/app/controllers/";
	public final static String LTT_ENCODING = "UTF-8";
}
