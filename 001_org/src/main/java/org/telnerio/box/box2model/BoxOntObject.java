package org.telnerio.box.box2model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.fenvara.model.NamedEntity;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.TProperty;
import org.telnerio.box.exception.DomainException;
import org.telnerio.box.exception.RangeException;

class BoxOntObject extends BoxNamedEntity implements OntObject {

	BoxOntObject(BoxConnection con, int id) {
		super(con, id);
	}

	@Override
	public void addOntClass(final OntClass cl) {
		con.change(w -> {
			w.addObjectClass(id, BoxConnection.id(cl));
			return null;
		});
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
		return named(getAllTProperties(), name);
	}

	@Override
	public Collection<OProperty> getOProperties(String name) {
		return named(getAllOProperties(), name);
	}

	private static <T extends NamedEntity> Collection<T> named(Collection<T> props, String name) {
		props.removeIf(p -> !p.getName().equals(name));
		return props;
	}

	@Override
	public void addTPropertyString(TProperty prop, String value) {
		addTPropertyString(prop, -1, value);
	}

	@Override
	public void addTPropertyString(final TProperty prop, final int index, final String value) {
		check(value, index, getTPropertyStrings(prop).size());
		con.change(w -> {
			w.addString(id, BoxConnection.id(prop), index, value);
			return null;
		});
	}

	@Override
	public String getTPropertyString(TProperty prop) {
		String[] s = con.worker.strings(id, BoxConnection.id(prop));
		return s.length == 0 ? null : s[0];
	}

	@Override
	public List<String> getTPropertyStrings(TProperty prop) {
		return new ArrayList<String>(Arrays.asList(con.worker.strings(id, BoxConnection.id(prop))));
	}

	@Override
	public void removeTPropertyValue(TProperty prop, int index) {
		remove(prop, index, getTPropertyStrings(prop).size());
	}

	@Override
	public void removeTValues(TProperty prop) {
		removeValues(prop);
	}

	@Override
	public void addOPropertyValue(OProperty prop, OntObject value) {
		addOPropertyValue(prop, -1, value);
	}

	/** The domain is checked before the range; a null domain or range accepts any object. */
	@Override
	public void addOPropertyValue(final OProperty prop, final int index, final OntObject value) {
		check(value, index, getOPropertyValues(prop).size());
		OntClass domain = prop.getDomain();
		if (domain != null && !isInstanceOf(domain))
			throw new DomainException(getFullName() + " is not in the domain of " + prop.getFullName());
		OntClass range = prop.getRange();
		if (range != null && !value.isInstanceOf(range))
			throw new RangeException(value.getFullName() + " is not in the range of " + prop.getFullName());
		con.change(w -> {
			w.addObject(id, BoxConnection.id(prop), index, BoxConnection.id(value));
			return null;
		});
	}

	@Override
	public OntObject getOPropertyValue(OProperty prop) {
		int[] v = con.worker.objects(id, BoxConnection.id(prop));
		return v.length == 0 ? null : con.ontObject(v[0]);
	}

	@Override
	public List<OntObject> getOPropertyValues(OProperty prop) {
		return BoxConnection.list(con.worker.objects(id, BoxConnection.id(prop)), con::ontObject);
	}

	@Override
	public void removeOPropertyValue(OProperty prop, int index) {
		remove(prop, index, getOPropertyValues(prop).size());
	}

	@Override
	public void removeOValues(OProperty prop) {
		removeValues(prop);
	}

	@Override
	public void removeAllValues() {
		con.change(w -> {
			w.removeValues(id);
			return null;
		});
	}

	@Override
	public Collection<OntObject> getOwners(OProperty prop) {
		int[] owners = con.worker.owners(BoxConnection.id(prop), id);
		return BoxConnection.list(Arrays.stream(owners).distinct().toArray(), con::ontObject);
	}

	/** Checks a value to add at index (-1 appends) to size values. */
	private static void check(Object value, int index, int size) {
		if (value == null)
			throw new IllegalArgumentException("No value");
		if (index < -1 || index > size)
			throw new IndexOutOfBoundsException("Index " + index + ", values " + size);
	}

	private void remove(final Object prop, final int index, int size) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index " + index + ", values " + size);
		con.change(w -> {
			w.removeValue(id, BoxConnection.id(prop), index);
			return null;
		});
	}

	private void removeValues(final Object prop) {
		con.change(w -> {
			w.removeValues(id, BoxConnection.id(prop));
			return null;
		});
	}
}
