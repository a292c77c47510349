package org.telnerio.play.libretto;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.logging.Logger;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.NameHelper;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.helper.JsonHelper;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.play.data.Global;

import play.Play;
import play.data.Upload;
import play.i18n.Lang;
import play.i18n.Messages;
import play.libs.Time;
import play.mvc.Http;
import play.mvc.Router;
import play.mvc.Scope;
import play.mvc.results.Redirect;
import play.mvc.results.RenderBinary;
import play.mvc.results.RenderHtml;
import play.mvc.results.RenderJson;
import play.mvc.results.RenderText;
import play.mvc.results.RenderXml;

public class PlayFuncs {
	private static final Logger log = Logger.getLogger(PlayFuncs.class.getName());

	/**
	 * Nine named classes are pushed one by one and the rest are added as anonymous PlayF
	 * instances. Names such as object, url, path, redirect, renderBinaryFile and error appear with
	 * several arities, and each arity is a separate entry.
	 */
	public static void init(FunctionTable funcs) {
		
		funcs.pushFunction(new Path1());
		funcs.pushFunction(new Path0());
		funcs.pushFunction(new URL1());
		funcs.pushFunction(new URL2());
		funcs.pushFunction(new URL0());
		funcs.pushFunction(new R0());
		funcs.pushFunction(new C0());
		funcs.pushFunction(new Redirect1());
		funcs.pushFunction(new Redirect2());
		
		funcs.addFuncs(
				new PlayF("config", 1, T.STATIC) {
					@Override
					public Object call(LocalContext lc) {
						return Play.configuration.getProperty(stringM(1));
					}
				},
				new PlayF("int", 0, T.ELEMENT_WISE) {
					@Override
					public Object call(LocalContext lc) {
						return toInt(context());
					}
				},
				new PlayF("file", 0, T.ELEMENT_WISE) {
					@Override
					public Object call(LocalContext lc) {
						return PlayFuncs.toFile(context());
					}
				},
				new PlayF("object", 0, T.ELEMENT_WISE) {
					@Override
					public Object call(LocalContext lc) {
						return PlayFuncs.toObject(lc, context(), null);
					}
				},
				new PlayF("object", 1, T.ELEMENT_WISE) {
					@Override
					public Object call(LocalContext lc) {
						// An ObjectId argument reverses the direction: the object's full name
						// comes back. Any other argument is read as a prefix, and the context
						// string is looked up as a local name within that prefix's namespace.
						Object arg = arg(1);
						
						if ( arg instanceof ObjectId )
							return PlayFuncs.fromObject(lc, ((ObjectId) arg).id(), null);
						else
							return PlayFuncs.toObject(lc, context(), LibrettoFunction.string(arg(1)));
					}
				},
				new PlayF("object", 2, T.STATIC) {
					@Override
					public Object call(LocalContext lc) {
						// This is the reverse of object/1 with a prefix: it gives the local name
						// when the object lies in that prefix's namespace, and the full name
						// otherwise.
						int obj = objectM(1);
						String prefix = stringM(2);
						return PlayFuncs.fromObject(lc, obj, prefix);
					}
				},
				new PlayF("session", 0, T.STATIC) {
					@Override
					public Object call(LocalContext lc) {
						// Returns the Session object whose sessionId equals the current Play
						// session id and pushes its expiry forward, or null when none matches.
						BoxWorker worker = lc.getWorker();
						
						// Resolve session properties and objects
						int idProp = worker.resolve("http://play.telnerio.org/#sessionId", Entity.TPROPERTY);
						int timeProp = worker.resolve("http://play.telnerio.org/#sessionTime", Entity.TPROPERTY);
						int[] objects = worker.objects(
								worker.resolve("http://play.telnerio.org/#Session", Entity.ONTCLASS));
						
						// If cookie expiration not set, don't remove expired sessions
						String expire = Scope.COOKIE_EXPIRE;
						// Expiry times are only written when COOKIE_EXPIRE is set (see
						// updateSessionTime), so without it every session would have no timestamp
						// and would be deleted.
						if ( expire != null ) {
							// Remove expired objects
							boolean deleted = false;
							BoxWriter writer = worker.write();
							for ( int session : objects ) {
								// Check expiration
								Long ts = RHelper.longValue(worker, session, timeProp);
								// A session with no stored timestamp counts as expired.
								if ( ts == null || ts < System.currentTimeMillis() ) {
									log.info("Session "+RHelper.stringValue(worker, session, idProp)+" expired");
									writer.delete(session);
									deleted = true;
								}
							}
							
							// The list is fetched again so that deleted sessions can't be matched
							// below.
							if ( deleted )
								objects = worker.objects(
										worker.resolve("http://play.telnerio.org/#Session", Entity.ONTCLASS));
						}
						
						// Find bound session
						String id = Scope.Session.current().getId();
						for ( int session : objects ) {
							if ( id.equals(RHelper.stringValue(worker, session, idProp)) ) {
								updateSessionTime(worker, session);
								return ObjectId.newId(worker, session);
							}
						}
						
						return null;
					}
				},
				new PlayF("bindSession", 0, T.ELEMENT_WISE) {
					@Override
					public Object call(LocalContext lc) {
						// Old id values are removed before the current id is added, so the object
						// holds only this session's id. Several objects may still share an id, and
						// session returns the first one it finds.
						int session = objectM();
						BoxWorker worker = lc.getWorker();
						
						// Bind object to session
						int idProp = worker.resolve("http://play.telnerio.org/#sessionId", Entity.TPROPERTY);
						BoxWriter writer = worker.write();
						writer.removeValues(session, idProp);
						writer.addString(session, idProp, Scope.Session.current().getId());
						
						updateSessionTime(worker, session);
						return ObjectId.newId(worker, session);
					}
				},
				
				// lang
				new PlayF("lang", 0, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						return Lang.get();
					}
				},
				new PlayF("msg", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						return Messages.get(stringM(1));
					}
				},
				
				// Render methods
				new PlayF("renderText", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						throw new RenderText(stringM(1));
					}
				},
				new PlayF("renderJson", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						// A false argument is rendered as the empty JSON array "[]".
						BoxWorker worker = lc.getWorker();
						// An empty result arrives as false.
						throw new RenderJson(Boolean.FALSE.equals(arg(1)) ? "[]" : JsonHelper.toJsonString(worker, arg(1)));
					}
				},
				new PlayF("renderXml", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						BoxWorker worker = lc.getWorker();
						Object arg = arg(1);
						
						// An XML identifier is tried before a plain string; any other argument
						// raises WrongArg.
						Integer xml = xml(worker, arg);
						if ( xml != null ) {
							// XML identifier
							StringWriter sw = new StringWriter();
							XMLHelper.exportXML(worker, sw, xml);
							throw new RenderXml(sw.toString());
						}
						
						// String
						String str = string(arg);
						if ( str != null )
							throw new RenderXml(str);
						
						throw new WrongArg(1, "string or xml");
					}
				},
				new PlayF("renderHtml", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						BoxWorker worker = lc.getWorker();
						Object arg = arg(1);
						
						// This uses the same dispatch as renderXml, but the XML is exported
						// through the HTML writer.
						Integer xml = xml(worker, arg);
						if ( xml != null ) {
							// XML identifier
							StringWriter sw = new StringWriter();
							XMLHelper.exportHTML(worker, sw, xml);
							throw new RenderHtml(sw.toString());
						}
						
						// String
						String str = string(arg);
						if ( str != null )
							throw new RenderHtml(str);
						
						throw new WrongArg(1, "string or xml");
					}
				},
				new PlayF("renderBinaryFile", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						File file = new File(stringM(1));
						throw new RenderBinary(file);
					}
				},
				new PlayF("renderBinaryFile", 2, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						File file = new File(stringM(1));
						throw new RenderBinary(file, stringM(2));
					}
				},
				new PlayF("renderBinaryFileInline", 2, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						// The second argument is the file name, and the true flag asks for inline
						// display rather than download.
						throw new RenderBinary(new File(stringM(1)), stringM(2), true);
					}
				},
				new PlayF("error", 1, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						throw new play.mvc.results.Error(stringM(1));
					}
				},
				new PlayF("error", 2, T.STATIC) {
					
					@Override
					public Object call(LocalContext lc) {
						// The first argument is the HTTP status code and the second is the reason
						// text.
						throw new play.mvc.results.Error(getIntegerM(1), stringM(2));
					}
				}
		);
	}
	
	/**
	 * Fixes the namespace and the last constructor argument, so each subclass only supplies a
	 * name, an arity and a context type.
	 */
	abstract static class PlayF extends LibrettoFunction {
	
		protected PlayF(String name, int arity, T ctxtype) {
			super(name, arity, ctxtype, "http://play.telnerio.org/", null);
		}
	}
	
	static class Path1 extends PlayF {
		
		Path1() {
			super("path", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			// Play.getFile resolves the path against the application root, and the absolute path
			// is returned as a string.
			return Play.getFile(getStringM(1)).getAbsolutePath();
		}
	}
	
	static class Path0 extends LibrettoFunction {
		
		Path0() {
			super("path", 0, T.ELEMENT_WISE, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			// Because this is ELEMENT_WISE, it works on the current context string rather than an
			// argument.
			return Play.getFile(getCurrentString()).getAbsolutePath();
		}
	}
	
	static class URL2 extends LibrettoFunction {
		
		URL2() {
			super("url", 2, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			// The second argument must be a map; its entries are converted into action parameters
			// for reverse routing.
			int map = getMapM(worker, 2);
			return Router.reverse(getStringM(1), MapHelper.toTMaps2(worker, map)).url;
		}
	}
	
	static class URL1 extends LibrettoFunction {
		
		URL1() {
			super("url", 1, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			return Router.reverse(getStringM(1)).url;
		}
	}
	
	static class URL0 extends LibrettoFunction {
		
		URL0() {
			super("url", 0, T.ELEMENT_WISE, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			return Router.reverse(getCurrentString()).url;
		}
	}
	
	static class R0 extends LibrettoFunction {
		
		R0() {
			super("r", 0, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			return ObjectId.newId(worker, Global.r(worker));
		}
	}
	
	static class C0 extends LibrettoFunction {
		
		C0() {
			super("c", 0, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			return ObjectId.newId(worker, Global.c(worker));
		}
	}
	
	static class Redirect1 extends LibrettoFunction {
		
		Redirect1() {
			super("redirect", 1, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			// The action name is reverse-routed to a URL before the Redirect is thrown.
			String path = Router.reverse(getStringM(1)).url;
			System.out.println("Redirect to "+path);
			throw new Redirect(path);
		}
	}
	
	static class Redirect2 extends LibrettoFunction {
		
		Redirect2() {
			super("redirect", 2, T.STATIC, "http://play.telnerio.org/", null);
		}
		
		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			// Same as redirect/1, except the map in the second argument supplies the route
			// parameters.
			String path = Router.reverse(getStringM(1),
					MapHelper.toTMaps2(worker, getMapM(worker, 2))).url;
			System.out.println("Redirect to "+path);
			throw new Redirect(path);
		}
	}
	
	/**
	 * Integers pass through and decimal strings are parsed, so "42" gives 42. A string such as
	 * "4.2" or "abc", or any other type, gives null.
	 */
	public static Integer toInt(Object obj) {
		
		if ( obj instanceof Integer )
			return (Integer) obj;
		
		if ( obj instanceof String ) {
			try {
				return Integer.valueOf((String) obj);
			} catch ( NumberFormatException e ) {}
		}
		
		return null;
	}
	
	public static Object toFile(Object obj) {
		// Always returns a collection and never null; it is empty when there is no string, no
		// upload list, or no matching non-empty upload.
		OntCollection ret = OntCC.newCol();
		
		if ( obj instanceof String ) {
			String value = (String) obj;
			
			@SuppressWarnings("unchecked")
			List<Upload> uploads = (List<Upload>) Http.Request.current().args.get("__UPLOADS");
			if ( uploads == null )
				return ret;
			for ( Upload upload : uploads )
				if ( upload.getFieldName().equals(value) ) {
					File file = upload.asFile();
					
					// Skip empty files
					if ( file.length() > 0 )
						ret.add(file.getAbsolutePath());
				}
		}
		
		return ret;
	}
	
	/**
	 * A name containing '#' is treated as a full name. Otherwise it needs a prefix that the
	 * handler maps to a namespace: with prefix "ex" mapped to "N", the name "Car" becomes "N#Car".
	 * The result is null unless the name denotes an ONTOBJECT.
	 */
	public static Object toObject(LocalContext lc, Object obj, String prefix) {
		BoxWorker worker = lc.getWorker();
		
		if ( obj instanceof String ) {
			String name = (String) obj;
			
			if ( name.contains("#") ) {
				// Full name
				if ( worker.entity(name) == Entity.ONTOBJECT )
					return ObjectId.newId(worker, worker.id(name));
			}
			else {
				// Prefixed name
				if ( prefix != null ) {
					String ns = lc.getHandler().getMapping().get(prefix);
					if ( ns != null ) {
						String fullName = ns + "#" + name;
						if ( worker.entity(fullName) == Entity.ONTOBJECT )
							return ObjectId.newId(worker, worker.resolve(fullName));
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Example: with "ex" mapped to "N", an object named "N#Car" gives "Car", while "M#Car" is
	 * returned whole. A null prefix or an unmapped prefix also returns the full name.
	 */
	public static Object fromObject(LocalContext lc, int obj, String prefix) {
		String name = lc.getWorker().name(obj);
		
		// Prefixed name
		if ( prefix != null ) {
			String ns = lc.getHandler().getMapping().get(prefix);
			if ( ns != null && name.startsWith(ns + '#') )
				return NameHelper.splitName(name).local();
		}
		
		return name;
	}
	
	private static void updateSessionTime(BoxWorker worker, int session) {
		// Save expiration time to the session
		
		String expire = Scope.COOKIE_EXPIRE;
		if ( expire != null ) {
			int prop = worker.resolve("http://play.telnerio.org/#sessionTime");

			// The duration is parsed into seconds, so "30mn" gives 1800, and the stored value is
			// now plus 1,800,000 milliseconds.
			long ts = System.currentTimeMillis() + Time.parseDuration(expire)*1000L;
			// The old timestamp is removed first, so each session keeps exactly one expiry value.
			BoxWriter writer = worker.write();
			writer.removeValues(session, prop);
			writer.addLong(session, prop, ts);
		}
	}
}
