/*
 * A type adds nothing to BoxNamedEntity's naming, ontology and deletion.
 */
package org.telnerio.box.box2model;

import org.fenvara.model.Type;

class BoxType extends BoxNamedEntity implements Type {

	BoxType(BoxConnection con, int id) {
		super(con, id);
	}
}
