package org.telnerio.box.box2model;

import org.fenvara.model.AnnotatedEntity;

/**
 * An entity of the box, known by its id; equal to the same kind of entity with the same id in the
 * same worker.
 */
abstract class BoxEntity implements AnnotatedEntity {
	final BoxConnection con;
	final int id;

	BoxEntity(BoxConnection con, int id) {
		this.con = con;
		this.id = id;
	}

	@Override
	public void putAnnotation(String name, String value) {
		con.write(w -> w.annotate(id, name, value));
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((BoxEntity) o).id == id
			&& ((BoxEntity) o).con.worker == con.worker;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
