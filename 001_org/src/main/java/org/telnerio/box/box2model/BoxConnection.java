package org.telnerio.box.box2model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.fenvara.model.Connection;
import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;
import org.fenvara.model.event.ModelListenerManager;
import org.fenvara.model.event.OntologyEvent;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;

/**
 * The model over a box worker: every model object is an id read from the worker on demand.
 * A connection made on a foreign worker never commits, rolls back or closes it and fires no events.
 * A session's connection owns its worker: it commits after each change that succeeds, rolls back
 * one that fails, fires the session's events and commits and closes the worker on close().
 */
public class BoxConnection implements Connection {
	final BoxWorker worker;
	final ModelListenerManager listeners;
	private final Collection<Connection> open;

	public BoxConnection(BoxWorker worker) {
		this(worker, null, null);
	}

	/**
	 * A session's connection; open is the session's set of open connections, which it joins until
	 * close().
	 */
	public BoxConnection(BoxWorker worker, ModelListenerManager listeners, Collection<Connection> open) {
		this.worker = worker;
		this.listeners = listeners;
		this.open = open;
		if (open != null)
			open.add(this);
	}

	/**
	 * Runs a change of the box (which checks names, kinds and values); a session's connection
	 * commits it or, on failure, rolls it back.
	 */
	<T> T change(Function<BoxWriter, T> c) {
		try {
			T r = c.apply(worker.write());
			if (open != null)
				worker.commit();
			return r;
		} catch (RuntimeException e) {
			if (open != null)
				worker.rollback();
			throw e;
		}
	}

	void write(Consumer<BoxWriter> c) {
		change(w -> {
			c.accept(w);
			return null;
		});
	}

	/** NotFoundException if no entity of the kind has the name. */
	<T> T find(String fullName, Entity kind, IntFunction<T> make) {
		return make.apply(worker.resolve(fullName, kind));
	}

	static <T> List<T> list(int[] ids, IntFunction<T> make) {
		List<T> ret = new ArrayList<T>(ids.length);
		for (int id : ids)
			ret.add(make.apply(id));
		return ret;
	}

	static boolean contains(int[] ids, int id) {
		for (int i : ids)
			if (i == id)
				return true;
		return false;
	}

	static int id(Object entity) {
		return ((BoxEntity) entity).id;
	}

	static Integer idOrNull(Object entity) {
		return entity == null ? null : id(entity);
	}

	BoxOntology ontology(int id) {
		return new BoxOntology(this, id);
	}

	BoxOntClass ontClass(int id) {
		return new BoxOntClass(this, id);
	}

	BoxOntObject ontObject(int id) {
		return new BoxOntObject(this, id);
	}

	BoxTProperty tproperty(int id) {
		return new BoxTProperty(this, id);
	}

	BoxOProperty oproperty(int id) {
		return new BoxOProperty(this, id);
	}

	BoxType type(int id) {
		return new BoxType(this, id);
	}

	@Override
	public Collection<Ontology> getOntologies() {
		return list(worker.ontologies(), this::ontology);
	}

	@Override
	public Ontology getOntology(String uri) {
		return find(uri, Entity.ONTOLOGY, this::ontology);
	}

	@Override
	public Ontology createOntology(String uri) {
		Ontology ont = ontology(change(w -> w.newOntology(uri)));
		if (listeners != null)
			listeners.fireOntologyCreated(new OntologyEvent(ont));
		return ont;
	}

	@Override
	public NamedEntity getEntity(String fullName) {
		Integer id = worker.id(fullName);
		Entity kind = id == null ? null : worker.entity(id);
		if (kind == null)
			return null;
		switch (kind) {
		case ONTCLASS:
			return ontClass(id);
		case ONTOBJECT:
			return ontObject(id);
		case TPROPERTY:
			return tproperty(id);
		case OPROPERTY:
			return oproperty(id);
		case TYPE:
			return type(id);
		default:
			return null;
		}
	}

	@Override
	public OntClass getOntClassByFullName(String fullName) {
		return find(fullName, Entity.ONTCLASS, this::ontClass);
	}

	@Override
	public OntObject getOntObjectByFullName(String fullName) {
		return find(fullName, Entity.ONTOBJECT, this::ontObject);
	}

	@Override
	public TProperty getTPropertyByFullName(String fullName) {
		return find(fullName, Entity.TPROPERTY, this::tproperty);
	}

	@Override
	public OProperty getOPropertyByFullName(String fullName) {
		return find(fullName, Entity.OPROPERTY, this::oproperty);
	}

	@Override
	public Type getTypeByFullName(String fullName) {
		return find(fullName, Entity.TYPE, this::type);
	}

	@Override
	public BoxWorker getWorker() {
		return worker;
	}

	@Override
	public void close() {
		if (open != null && open.remove(this)) {
			try {
				worker.commit();
			} finally {
				worker.close();
			}
		}
	}
}
