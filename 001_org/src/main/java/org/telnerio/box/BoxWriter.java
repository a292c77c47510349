package org.telnerio.box;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Changes a box inside the transaction of its worker.
 */
public interface BoxWriter {

	int newOntology(String uri);

	int newClass(String name);

	int newObject(String name);

	int newTProperty(String name);

	int newOProperty(String name);

	int newType(String name);

	/** A fresh unused full name in the ontology. */
	String newName(int ontology);

	/** A light-weight object: it is collected on commit when nothing holds or locks it. */
	int newLWObject();

	/** Builds a known ontology if the box lacks it. */
	void require(String uri);

	int createOntology(String uri);

	int createClass(String name);

	int createObject(String name);

	int createOProperty(String name);

	int createTProperty(String name);

	int createType(String name);

	void setDomain(int prop, Integer cl);

	void setRange(int prop, Integer range);

	void addSubclass(int sup, int sub);

	void removeSubclass(int sup, int sub);

	void addObjectClass(int object, int cl);

	void removeObjectClass(int object, int cl);

	/** index -1 appends */
	void addObject(int object, int oprop, int index, int value);

	void addObject(int object, int oprop, int value);

	void addString(int object, int prop, int index, String value);

	void addString(int object, int prop, String value);

	void addString(int object, int prop, int index, Reader value) throws IOException;

	void addBinary(int object, int prop, int index, InputStream value) throws IOException;

	void addInt(int object, int prop, int value);

	void addLong(int object, int prop, long value);

	void removeValue(int object, int prop, int index);

	void removeValues(int object, int prop);

	void removeValues(int object);

	void delete(int id);

	void rename(int id, String newName);

	/** A null value removes the annotation. */
	void annotate(int id, String name, String value);
}
