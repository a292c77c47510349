/*
 * Views a class by its id: each query asks the worker for an id array and wraps each id as a
 * class, object or property of the same connection. The worker's Direct calls back the plain
 * getters, and its other calls back the All getters and isSubclassOf.
 */
package org.telnerio.box.box2model;

import java.util.Collection;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;

class BoxOntClass extends BoxNamedEntity implements OntClass {

	BoxOntClass(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public void addSubClass(OntClass sub) {
		// This class is the super class: its id goes first and the sub's id second; sub must be a
		// box entity, or the cast in id fails.
		con.write(w -> w.addSubclass(id, BoxConnection.id(sub)));
	}

	@Override
	public boolean isSubclassOf(OntClass sup) {
		// Checks the same id list that getAllSuperClasses wraps; sup must not be null, since its
		// id is read directly.
		return BoxConnection.contains(con.worker.classes(id), BoxConnection.id(sup));
	}

	@Override
	public Collection<OntClass> getSubClasses() {
		return BoxConnection.list(con.worker.subclassesDirect(id), con::ontClass);
	}

	@Override
	public Collection<OntClass> getSuperClasses() {
		return BoxConnection.list(con.worker.classesDirect(id), con::ontClass);
	}

	@Override
	public Collection<OntClass> getAllSuperClasses() {
		return BoxConnection.list(con.worker.classes(id), con::ontClass);
	}

	@Override
	public Collection<OntObject> getOntObjects() {
		return BoxConnection.list(con.worker.objectsDirect(id), con::ontObject);
	}

	@Override
	public Collection<OntObject> getAllOntObjects() {
		return BoxConnection.list(con.worker.objects(id), con::ontObject);
	}

	@Override
	public Collection<OProperty> getOProperties() {
		return BoxConnection.list(con.worker.opropsDirect(id), con::oproperty);
	}

	@Override
	public Collection<OProperty> getAllOProperties() {
		return BoxConnection.list(con.worker.oprops(id), con::oproperty);
	}
}
