/*
 * Adds naming to box entities: the local name, the full name and the owning ontology are read from
 * the worker on each call. Rename and delete go through the connection's write, so a session
 * commits them or rolls them back.
 */
package org.telnerio.box.box2model;

import org.fenvara.model.NamedEntity;
import org.fenvara.model.Ontology;
import org.fenvara.model.event.NamedEntityRenamedEvent;

abstract class BoxNamedEntity extends BoxEntity implements NamedEntity {

	BoxNamedEntity(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public String getName() {
		return con.worker.local(id);
	}

	@Override
	public void setName(String name) {
		// An unchanged name returns early, so there is no write and no rename event; the new full
		// name is built in the entity's own ontology.
		String old = getName();
		if (name.equals(old))
			return;
		con.write(w -> w.rename(id, con.worker.name(con.worker.ontology(id), name)));
		// The event is reached only if the write did not throw.
		if (con.listeners != null)
			con.listeners.fireNamedEntityRenamed(new NamedEntityRenamedEvent(old, name));
	}

	@Override
	public String getFullName() {
		return con.worker.name(id);
	}

	@Override
	public Ontology getOntology() {
		return con.ontology(con.worker.ontology(id));
	}

	@Override
	public void delete() {
		con.write(w -> w.delete(id));
	}
}
