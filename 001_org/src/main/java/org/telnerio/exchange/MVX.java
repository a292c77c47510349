package org.telnerio.exchange;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.base.BaseBoxWriter;
import org.telnerio.fast.util.FastReader;
import org.telnerio.fast.util.SimpleEscaper;

/**
 * MVX: a whole box, or one ontology of it, as UTF-8 text that rebuilds it in another box. The first
 * line is "MVX 1"; every further line is one change, written by SimpleEscaper as the name of the
 * box's write action and its arguments, full names and never ids:
 * CreateOntology, CreateType, CreateClass, AddSubclass, CreateTProperty, CreateOProperty,
 * SetT/OPropertyDomain, SetT/OPropertyRange, SetAnnotation, CreateObject, AddObjectClass,
 * AddTValue, AddOValue, in the order that rebuilds the box: the schema, its annotations, the
 * objects with their classes and annotations, then the values in their order.
 */
public class MVX {
	private static final String HEADER = "MVX";
	private static final String VERSION = "1";

	/** Writes every ontology of the box, the hidden one of light-weight objects included. */
	public static void exportFile(File file, BoxWorker worker) {
		int[] onts = worker.ontologies();
		Integer lw = worker.id(BaseBoxWriter.LW_ONTOLOGY);
		if (lw != null) {
			onts = Arrays.copyOf(onts, onts.length + 1);
			onts[onts.length - 1] = lw;
		}
		export(file, worker, onts, true);
	}

	/**
	 * Writes one ontology: its schema, and when withObjects is set also its objects, their
	 * classes, annotations and values. Names of other ontologies are written as references.
	 */
	public static void exportOntology(BoxWorker worker, File file, int ontology, boolean withObjects) {
		export(file, worker, new int[] {ontology}, withObjects);
	}

	private static void export(File file, BoxWorker w, int[] onts, boolean withObjects) {
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			line(out, HEADER, VERSION);
			List<Integer> schema = new ArrayList<>();
			for (int o : onts) {
				line(out, "CreateOntology", w.name(o));
				schema.add(o);
			}
			for (int o : onts) {
				for (int t : w.types(o)) {
					line(out, "CreateType", w.name(t));
					schema.add(t);
				}
			}
			for (int o : onts) {
				for (int c : w.classes(o)) {
					line(out, "CreateClass", w.name(c));
					schema.add(c);
				}
			}
			for (int o : onts) {
				for (int c : w.classes(o)) {
					for (int sup : w.classesDirect(c)) {
						line(out, "AddSubclass", w.name(sup), w.name(c));
					}
				}
			}
			for (int o : onts) {
				for (int p : w.tprops(o)) {
					property(out, w, p, "T");
					schema.add(p);
				}
				for (int p : w.oprops(o)) {
					property(out, w, p, "O");
					schema.add(p);
				}
			}
			for (int id : schema) {
				annotations(out, w, id);
			}
			if (!withObjects) {
				return;
			}
			for (int o : onts) {
				for (int obj : w.objects(o)) {
					line(out, "CreateObject", w.name(obj));
					for (int c : w.classesDirect(obj)) {
						line(out, "AddObjectClass", w.name(obj), w.name(c));
					}
					annotations(out, w, obj);
				}
			}
			for (int o : onts) {
				for (int obj : w.objects(o)) {
					for (int p : w.tprops(obj)) {
						for (String v : w.strings(obj, p)) {
							line(out, "AddTValue", w.name(obj), w.name(p), v);
						}
					}
					for (int p : w.oprops(obj)) {
						for (int v : w.objects(obj, p)) {
							line(out, "AddOValue", w.name(obj), w.name(p), w.name(v));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** kind is "T" or "O". */
	private static void property(Writer out, BoxWorker w, int p, String kind) throws IOException {
		line(out, "Create" + kind + "Property", w.name(p));
		Integer domain = w.domain(p);
		if (domain != null) {
			line(out, "Set" + kind + "PropertyDomain", w.name(p), w.name(domain));
		}
		Integer range = w.range(p);
		if (range != null) {
			line(out, "Set" + kind + "PropertyRange", w.name(p), w.name(range));
		}
	}

	private static void annotations(Writer out, BoxWorker w, int id) throws IOException {
		for (String name : w.annames(id)) {
			line(out, "SetAnnotation", w.name(id), name, w.anno(id, name));
		}
	}

	private static void line(Writer out, String action, String... data) throws IOException {
		SimpleEscaper.writeLine(out, action, data);
	}

	/**
	 * Rebuilds an MVX file in the worker's transaction; the caller commits. Entities that already
	 * exist are reused, as are subclass links, object classes, domains and ranges already set.
	 */
	public static void importFile(File file, BoxWorker worker) {
		try (Reader in = new FastReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			SimpleEscaper.ParsedLine l = SimpleEscaper.parseLine(in);
			if (l == null || !HEADER.equals(l.name)) {
				throw new IllegalArgumentException(file + " is not an MVX file");
			}
			BoxWriter writer = worker.write();
			while ((l = SimpleEscaper.parseLine(in)) != null) {
				apply(worker, writer, l.name, l.data);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void apply(BoxWorker w, BoxWriter wr, String action, String[] d) {
		if (action.startsWith("Create")) {
			if (w.id(d[0]) == null) {
				create(wr, action, d[0]);
			}
			return;
		}
		switch (action) {
			case "AddSubclass": {
				int id = w.resolve(d[0]), sub = w.resolve(d[1]);
				if (!contains(w.classesDirect(sub), id)) {
					wr.addSubclass(id, sub);
				}
				break;
			}
			case "AddObjectClass": {
				int id = w.resolve(d[0]), cl = w.resolve(d[1]);
				if (!contains(w.classesDirect(id), cl)) {
					wr.addObjectClass(id, cl);
				}
				break;
			}
			case "SetTPropertyDomain":
			case "SetOPropertyDomain": {
				int id = w.resolve(d[0]);
				Integer cl = w.resolve(d[1]);
				if (!cl.equals(w.domain(id))) {
					wr.setDomain(id, cl);
				}
				break;
			}
			case "SetTPropertyRange":
			case "SetOPropertyRange": {
				int id = w.resolve(d[0]);
				Integer range = w.resolve(d[1]);
				if (!range.equals(w.range(id))) {
					wr.setRange(id, range);
				}
				break;
			}
			case "SetAnnotation":
				wr.annotate(w.resolve(d[0]), d[1], d[2]);
				break;
			case "AddTValue":
				wr.addString(w.resolve(d[0]), w.resolve(d[1]), d[2]);
				break;
			case "AddOValue":
				wr.addObject(w.resolve(d[0]), w.resolve(d[1]), w.resolve(d[2]));
				break;
			default:
				throw new IllegalArgumentException("Unknown MVX line: " + action);
		}
	}

	private static void create(BoxWriter wr, String action, String name) {
		switch (action) {
			case "CreateOntology": wr.newOntology(name); break;
			case "CreateType": wr.newType(name); break;
			case "CreateClass": wr.newClass(name); break;
			case "CreateTProperty": wr.newTProperty(name); break;
			case "CreateOProperty": wr.newOProperty(name); break;
			case "CreateObject": wr.newObject(name); break;
			default: throw new IllegalArgumentException("Unknown MVX line: " + action);
		}
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}
}
