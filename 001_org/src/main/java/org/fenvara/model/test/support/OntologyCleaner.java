/*
 * Records model entities created during a test and deletes them later, newest first, sending each
 * to the delete method of its concrete kind.
 */
package org.fenvara.model.test.support;

import java.util.ArrayList;
import java.util.List;

import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;

public class OntologyCleaner {
	private final List<NamedEntity> entities = new ArrayList<NamedEntity>();

	public void addEntity(final NamedEntity entity) {
		// Inserting at the front reverses the order: adding A then B makes cleanup delete B, then
		// A.
		entities.add(0, entity);
	}

	public void cleanup() {
		for (final NamedEntity entity : entities) {
			// The checks run in this order, so an entity that matches more than one type takes the
			// first matching branch.
			if (entity instanceof OntObject) {
				final OntObject ontObject = (OntObject) entity;
				ontObject.delete();
			} else if (entity instanceof OProperty) {
				final OProperty oprop = (OProperty) entity;
				oprop.delete();
			} else if (entity instanceof TProperty) {
				final TProperty tprop = (TProperty) entity;
				tprop.delete();
			} else if (entity instanceof OntClass) {
				final OntClass cl = (OntClass) entity;
				cl.delete();
			} else if (entity instanceof Type) {
				final Type t = (Type) entity;
				t.delete();
			} else {
				// When this is thrown, entities earlier in the list are already deleted and later
				// ones are left as they are.
				throw new IllegalArgumentException("Unsupported entity: " + entity.getFullName() +
					" (" + entity.getClass().getName() + ')');
			}
		}
	}
}
