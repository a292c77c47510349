/*
 * An object property whose range is a class; an unset range reads as null, and setting null passes
 * a null id to the worker.
 */
package org.telnerio.box.box2model;

import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;

class BoxOProperty extends BoxProperty implements OProperty {

	BoxOProperty(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public OntClass getRange() {
		Integer r = con.worker.range(id);
		return r == null ? null : con.ontClass(r);
	}

	@Override
	public void setRange(OntClass range) {
		con.write(w -> w.setRange(id, BoxConnection.idOrNull(range)));
	}
}
