package org.telnerio.box;

import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import org.telnerio.box.helper.VMap;
import org.telnerio.box.helper.Values;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;

/**
 * Reads a box inside one transaction. Entities are known by int ids; full names are
 * "ontology-uri#local".
 */
public interface BoxWorker {

	BoxWriter write();

	/** Full name, or null if the id is unknown. */
	String name(int id);

	/** Id, or null if the name is unknown. */
	Integer id(String name);

	/** Kind, or null if the id is unknown. */
	Entity entity(int id);

	/** Kind, or null if the name is unknown. */
	Entity entity(String name);

	/** Id of the name; NotFoundException if unknown. */
	int resolve(String name);

	/** Id of the name of the given kind; NotFoundException if unknown or of another kind. */
	int resolve(String name, Entity entity);

	/** Full name of a local name in an ontology. */
	String name(int ontology, String local);

	/** Local part of the entity's name. */
	String local(int id);

	/** Id of the entity's ontology. */
	int ontology(int id);

	int[] ontologies();

	/** Objects of an ontology, instances of a class and its subclasses, or the object values of an object. */
	int[] objects(int id);

	int[] objectsDirect(int cl);

	/** All superclasses of a class, all classes of an object, or the classes of an ontology. */
	int[] classes(int id);

	/** Direct superclasses of a class, direct classes of an object, or root classes of an ontology. */
	int[] classesDirect(int id);

	int[] subclasses(int cl);

	int[] subclassesDirect(int cl);

	int[] types(int ontology);

	int[] tprops(int id);

	int[] tpropsDirect(int cl);

	int[] oprops(int id);

	int[] opropsDirect(int cl);

	String[] strings(int object, int tprop);

	int[] objects(int object, int oprop);

	int[] owners(int oprop, int value);

	int[] owners(int tprop, String value);

	/** Objects that hold the object as a value of any o-property. */
	int[] owners(int object);

	/** Objects that hold the text as a value of any t-property. */
	int[] owners(String value);

	Integer domain(int prop);

	Integer range(int prop);

	String anno(int id, String name);

	String[] annames(int id);

	void binaries(int object, int prop, int index, OutputStream out);

	void string(int object, int prop, int index, Writer out);

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	<T> T clientDirect(BoxDirectClient<T> client);

	int getTransactionId();

	boolean commit();

	void rollback();

	void close();

	void q(QContext ctx, String query);

	Values qValues(QContext ctx, String query);

	Values qValues(QContext ctx, Query query);

	String qString(QContext ctx, String query);

	String qString(QContext ctx, Query query);

	List<String> qStrings(QContext ctx, String query);

	List<String> qStrings(QContext ctx, Query query);

	List<Integer> qObjects(QContext ctx, String query);

	List<Integer> qObjects(QContext ctx, Query query);

	VMap qMap(QContext ctx, String query);

	List<VMap> qMaps(QContext ctx, String query);

	List<VMap> qMaps(QContext ctx, Query query);
}
