/*
 * Views an ontology by its id and makes entities in it: each local name is turned into a full name
 * of this ontology before it reaches the worker. Each create runs as one change, so in a session
 * the new entity and its links, domain, range and cardinalities commit together or roll back
 * together. Renames and deletes fire the session's ontology events once the write has succeeded.
 */
package org.telnerio.box.box2model;

import java.util.Collection;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;
import org.fenvara.model.event.OntologyEvent;
import org.fenvara.model.event.OntologyRenamedEvent;
import org.telnerio.box.Entity;

class BoxOntology extends BoxEntity implements Ontology {

	BoxOntology(BoxConnection con, int id) {
		super(con, id);
	}

	/** Full name of a local name of this ontology. */
	private String fn(String name) {
		return con.worker.name(id, name);
	}

	@Override
	public String getURI() {
		return con.worker.name(id);
	}

	@Override
	public void setURI(String uri) {
		// Returns early for an unchanged URI, so no write and no event happen; a null uri throws
		// here.
		String old = getURI();
		if (uri.equals(old))
			return;
		con.write(w -> w.rename(id, uri));
		if (con.listeners != null)
			con.listeners.fireOntologyRenamed(new OntologyRenamedEvent(this, old, uri));
	}

	@Override
	public void delete() {
		// The event is fired after the delete, so listeners get an ontology whose id is no longer
		// in the box.
		con.write(w -> w.delete(id));
		if (con.listeners != null)
			con.listeners.fireOntologyDeleted(new OntologyEvent(this));
	}

	@Override
	public OntClass createOntClass(String name, OntClass... superClasses) {
		// The class and all its super-class links are made in one change, so if one link fails in
		// a session, the new class is rolled back as well.
		return con.ontClass(con.change(w -> {
			int cl = w.newClass(fn(name));
			for (OntClass sup : superClasses)
				w.addSubclass(BoxConnection.id(sup), cl);
			return cl;
		}));
	}

	@Override
	public OntClass getOntClass(String name) {
		return con.find(fn(name), Entity.ONTCLASS, con::ontClass);
	}

	@Override
	public Collection<OntClass> getOntClasses() {
		// Wraps the worker's classes of this ontology; getBasicOntClasses uses the Direct call on
		// the same id.
		return BoxConnection.list(con.worker.classes(id), con::ontClass);
	}

	@Override
	public Collection<OntClass> getBasicOntClasses() {
		return BoxConnection.list(con.worker.classesDirect(id), con::ontClass);
	}

	@Override
	public OntObject createOntObject(OntClass... classes) {
		// The cast makes the classes array the varargs array itself instead of one element of a
		// new array.
		return createOntObject(null, (Object[]) classes);
	}

	@Override
	public OntObject createOntObject(String name, Object... classes) {
		return con.ontObject(con.change(w -> {
			// Without a name, the writer makes a new one in this ontology; each class must be a
			// box entity, or the cast in id fails.
			int obj = w.newObject(name != null ? fn(name) : w.newName(id));
			for (Object cl : classes)
				w.addObjectClass(obj, BoxConnection.id(cl));
			return obj;
		}));
	}

	@Override
	public OntObject getOntObject(String name) {
		return con.find(fn(name), Entity.ONTOBJECT, con::ontObject);
	}

	@Override
	public Collection<OntObject> getAllOntObjects() {
		return BoxConnection.list(con.worker.objects(id), con::ontObject);
	}

	@Override
	public TProperty createTProperty(String name, OntClass domain, String range, Integer min, Integer max) {
		// The range is a type's full name; a name with no type throws NotFoundException before any
		// change is made.
		Integer r = range == null ? null : BoxConnection.id(con.getTypeByFullName(range));
		return con.tproperty(createProperty(Entity.TPROPERTY, name, domain, r, min, max));
	}

	@Override
	public TProperty createTProperty(String name, OntClass domain, Type range, int min, Integer max) {
		// A primitive min is always boxed, so this overload always stores a min cardinality, even
		// 0.
		return con.tproperty(createProperty(Entity.TPROPERTY, name, domain, BoxConnection.idOrNull(range), min, max));
	}

	@Override
	public OProperty createOProperty(String name, OntClass domain, OntClass range, Integer min, Integer max) {
		return con.oproperty(createProperty(Entity.OPROPERTY, name, domain, BoxConnection.idOrNull(range), min, max));
	}

	/** A null or negative max is unbounded. */
	private int createProperty(Entity kind, String name, OntClass domain, Integer range, Integer min,
		Integer max) {
		return con.change(w -> {
			// The domain and range are set even when they are null; the cardinalities are stored
			// as decimal annotations that BoxProperty reads back.
			int p = kind == Entity.TPROPERTY ? w.newTProperty(fn(name)) : w.newOProperty(fn(name));
			w.setDomain(p, BoxConnection.idOrNull(domain));
			w.setRange(p, range);
			// Any given min is stored, including negative ones.
			if (min != null)
				w.annotate(p, BoxProperty.MINCARD, String.valueOf(min));
			// A negative max stores nothing: max -1 leaves no annotation, so getMaxCardinality
			// returns null.
			if (max != null && max >= 0)
				w.annotate(p, BoxProperty.MAXCARD, String.valueOf(max));
			return p;
		});
	}

	@Override
	public TProperty getTProperty(String name) {
		return con.find(fn(name), Entity.TPROPERTY, con::tproperty);
	}

	@Override
	public OProperty getOProperty(String name) {
		return con.find(fn(name), Entity.OPROPERTY, con::oproperty);
	}

	@Override
	public Collection<TProperty> getAllTProperties() {
		return BoxConnection.list(con.worker.tprops(id), con::tproperty);
	}

	@Override
	public Collection<OProperty> getAllOProperties() {
		return BoxConnection.list(con.worker.oprops(id), con::oproperty);
	}

	@Override
	public Type createType(String name) {
		return con.type(con.change(w -> w.newType(fn(name))));
	}

	@Override
	public Type getType(String name) {
		return con.find(fn(name), Entity.TYPE, con::type);
	}
}
