/*
 * Views an object by its id: class membership, t-property strings and o-property values are read
 * from the worker on each call. Each change goes through the connection's write, which commits it
 * in a session or rolls it back on failure. The by-name getters fetch every property and then keep
 * only those whose local name matches.
 */
package org.telnerio.box.box2model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.TProperty;

class BoxOntObject extends BoxNamedEntity implements OntObject {

	BoxOntObject(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public void addOntClass(OntClass cl) {
		con.write(w -> w.addObjectClass(id, BoxConnection.id(cl)));
	}

	@Override
	public Collection<OntClass> getOntClasses() {
		return BoxConnection.list(con.worker.classesDirect(id), con::ontClass);
	}

	@Override
	public Collection<OntClass> getAllOntClasses() {
		return BoxConnection.list(con.worker.classes(id), con::ontClass);
	}

	@Override
	public boolean isInstanceOf(OntClass cl) {
		// Unlike the class-side subclass check, a null class gives false instead of throwing.
		return cl != null && BoxConnection.contains(con.worker.classes(id), BoxConnection.id(cl));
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
	public Collection<TProperty> getTProperties(String name) {
		// Filters by local name, not by full name, so properties of the same name from several
		// ontologies can all match.
		return named(getAllTProperties(), name);
	}

	@Override
	public Collection<OProperty> getOProperties(String name) {
		return named(getAllOProperties(), name);
	}

	/**
	 * Removes from the list it is given; that is safe here because BoxConnection.list builds a new
	 * ArrayList on each call.
	 */
	private static <T extends NamedEntity> Collection<T> named(Collection<T> props, String name) {
		props.removeIf(p -> !p.getName().equals(name));
		return props;
	}

	@Override
	public void addTPropertyString(TProperty prop, String value) {
		// Passes -1 as the index; the indexed overload hands it to the box unchanged.
		addTPropertyString(prop, -1, value);
	}

	@Override
	public void addTPropertyString(TProperty prop, int index, String value) {
		con.write(w -> w.addString(id, BoxConnection.id(prop), index, value));
	}

	@Override
	public String getTPropertyString(TProperty prop) {
		String[] s = con.worker.strings(id, BoxConnection.id(prop));
		// Gives only the first stored string, or null when there is none.
		return s.length == 0 ? null : s[0];
	}

	@Override
	public List<String> getTPropertyStrings(TProperty prop) {
		// The list is backed by the worker's array and has a fixed size, so add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(con.worker.strings(id, BoxConnection.id(prop)));
	}

	@Override
	public void removeTPropertyValue(TProperty prop, int index) {
		// The same worker calls serve t- and o-properties; the property id alone tells them apart.
		con.write(w -> w.removeValue(id, BoxConnection.id(prop), index));
	}

	@Override
	public void removeTValues(TProperty prop) {
		con.write(w -> w.removeValues(id, BoxConnection.id(prop)));
	}

	@Override
	public void addOPropertyValue(OProperty prop, OntObject value) {
		addOPropertyValue(prop, -1, value);
	}

	/** The box checks domain, range, index and max. cardinality. */
	@Override
	public void addOPropertyValue(OProperty prop, int index, OntObject value) {
		con.write(w -> w.addObject(id, BoxConnection.id(prop), index, BoxConnection.id(value)));
	}

	@Override
	public OntObject getOPropertyValue(OProperty prop) {
		int[] v = con.worker.objects(id, BoxConnection.id(prop));
		// Gives the first object value, or null when there is none.
		return v.length == 0 ? null : con.ontObject(v[0]);
	}

	@Override
	public List<OntObject> getOPropertyValues(OProperty prop) {
		return BoxConnection.list(con.worker.objects(id, BoxConnection.id(prop)), con::ontObject);
	}

	@Override
	public void removeOPropertyValue(OProperty prop, int index) {
		con.write(w -> w.removeValue(id, BoxConnection.id(prop), index));
	}

	@Override
	public void removeOValues(OProperty prop) {
		con.write(w -> w.removeValues(id, BoxConnection.id(prop)));
	}

	@Override
	public void removeAllValues() {
		con.write(w -> w.removeValues(id));
	}

	@Override
	public Collection<OntObject> getOwners(OProperty prop) {
		// The property id goes first and this object second, giving the objects that hold this
		// object as a value of prop.
		return BoxConnection.list(con.worker.owners(BoxConnection.id(prop), id), con::ontObject);
	}
}
