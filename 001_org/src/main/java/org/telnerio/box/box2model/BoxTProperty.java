/*
 * A text property whose range is a type, with a reverse lookup from a string value to the objects
 * that hold it.
 */
package org.telnerio.box.box2model;

import java.util.Collection;

import org.fenvara.model.OntObject;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;

class BoxTProperty extends BoxProperty implements TProperty {

	BoxTProperty(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public Type getRange() {
		Integer r = con.worker.range(id);
		return r == null ? null : con.type(r);
	}

	@Override
	public Collection<OntObject> getOwners(String value) {
		// Asks the worker for the objects that hold this string as a value of this property.
		return BoxConnection.list(con.worker.owners(id, value), con::ontObject);
	}
}
