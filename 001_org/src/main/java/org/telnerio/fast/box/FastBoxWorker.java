/*
 * Answers entity, class, property, value and annotation queries by reading the maps of a Storage
 * inside the worker's current Transaction, and applies writes through the same transaction. Almost
 * every query wraps its lookup in a ReadAction passed to read(), which opens a transaction on
 * demand with the worker's read-only flag. Composite queries such as objectsForClass or
 * tpropsForObject call several inherited lookups and merge the results in an IntSet, so duplicates
 * are dropped. commit() first deletes unowned, unlocked objects of the "|" ontology and then
 * closes the transaction. After a commit or rollback the next call opens a fresh transaction;
 * after close() every call that checks assertOpen throws.
 */
package org.telnerio.fast.box;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.process.IntProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnerio.box.BoxDirectClient;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.base.BaseBoxWorker;
import org.telnerio.box.helper.ArrayHelper;
import org.telnerio.box.helper.DateHelper;
import org.telnerio.fast.Transaction;
import org.telnerio.fast.action.ReadAction;
import org.telnerio.fast.action.WriteAction;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntBooleanLazy;
import org.telnerio.fast.util.mapmany.BMapIntInt;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.fast.util.mapmany.BMapIntLongLazy;
import org.telnerio.fast.util.mapmany.BMapIntStringLazy;

public class FastBoxWorker extends BaseBoxWorker {
    /**
     * Used only to log the garbage-collection summary in commit() and a failure while closing the
     * transaction.
     */
    private static Logger logger = Logger.getLogger(FastBoxWorker.class.
            getName());

    private final FastBox box;
    /**
     * Null between a commit or rollback and the next call that needs a transaction; execute, read
     * and getTransactionId reopen it with the same ro flag.
     */
    private Transaction transaction;

    private final boolean ro;
    /**
     * When true, execute commits after every single write action, which also runs the cleanup pass
     * in commit().
     */
    private final boolean autocommit;
    /**
     * Set only at the end of a successful close(); once true, assertOpen makes execute, read,
     * commit, rollback, close and getTransactionId throw IllegalStateException.
     */
    private boolean closed = false;

    public FastBoxWorker(FastBox box, boolean ro, boolean autocommit) {
        super(box);
        this.box = box;
        // The first transaction is opened eagerly here, so a new worker already holds one before
        // any call.
        transaction = box.openTransaction(ro);
        this.ro = ro;
        this.autocommit = autocommit;
    }

    @Override
    public BoxWriter write() {
        // A new writer is created on each call, bound to this worker.
        return new FastBoxWriter(this);
    }

    @Override
    public String name(final int id) {
        return read(new ReadAction<String>() {
            @Override
            public String read(Storage storage) {
                return storage.name(id);
            }
        });
    }

    @Override
    public Integer id(final String name) {
        return read(new ReadAction<Integer>() {
            @Override
            public Integer read(Storage storage) {
                return storage.id(name);
            }
        });
    }

    @Override
    public Entity entity(final int id) {
        return read(new ReadAction<Entity>() {
            @Override
            public final Entity read(Storage storage) {
                return storage.getType(id);
            }
        });
    }

    @Override
    public int[] ontologies() {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                final IntList list = CCreator.newIntList(100);
                storage.ontologies.forEach(new IntProcessor() {
                    @Override
                    public boolean process(int i) {
                        // The ontology named "|" is left out of the list; it is the one whose
                        // objects commit() collects as garbage.
                        if (!storage.name(i).equals("|"))
                            list.add(i);
                        return true;
                    }
                });
                return list.toArray();
            }
        });
    }

    @Override
    protected int[] objectsForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                // Reverse side of the objects map: every object recorded under ontology id.
                return storage.objects.getReverse(id).toArray();
            }
        });
    }

    @Override
    protected int[] objectsForClass(final int id) {
        // Union of the objects directly in the class and those directly in each of its subclasses;
        // an object in several of these classes appears once, and the array is in set order, not
        // sorted.
        final IntSet ret = CCreator.newIntSet(16);
        ret.addAll(objectsDirect(id));
        for (int cl : subclasses(id)) {
            ret.addAll(objectsDirect(cl));
        }
        return ret.toArray();
    }

    @Override
    protected int[] objectsDirectForClass(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(final Storage storage) {
                final IntSet reverse = storage.objectClasses.getReverse(id);
                final IntSet set = CCreator.newIntSet(reverse.size());
                reverse.forEach(new IntProcessor() {
                    @Override
                    public boolean process(int i) {
                        // Objects whose name starts with '|' are hidden from class membership
                        // results.
                        if (storage.name(i).charAt(0) != '|')
                            set.add(i);
                        return true;
                    }
                });
                return set.toArray();
            }
        });
    }

    @Override
    protected int[] classesForClass(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.getAllSuperclasses(id).toArray();
            }
        });

    }

    @Override
    protected int[] classesForObject(final int id) {
        // Starts from the direct classes and adds whatever classes() returns for each of them. For
        // example, an object directly in A, where classes(A) gives B, yields {A, B}.
        int[] a = classesDirect(id);
        final IntSet ret = CCreator.newIntSet(16);
        ret.addAll(a);
        for (int ontClass : a) {
            ret.addAll(classes(ontClass));
        }
        return ret.toArray();
    }

    @Override
    protected int[] classesForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.classes.getReverse(id).toArray();
            }
        });
    }

    @Override
    protected int[] classesDirectForClass(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                // In the subclasses map the direct side maps a class to its subclasses, so the
                // reverse side gives the classes that list id as a subclass, that is, its direct
                // superclasses.
                return storage.subclasses.getReverse(id).toArray();
            }
        });
    }

    @Override
    protected int[] classesDirectForObject(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                // Direct side of objectClasses maps an object to its classes; the reverse side,
                // used in objectsDirectForClass, maps a class to its objects.
                return storage.objectClasses.getDirect(id).toArray();
            }
        });
    }

    @Override
    protected int[] classesDirectForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                // Keeps only the ontology's classes that no class lists as a subclass, i.e.
                // top-level classes. With classes A, B, C where A lists B, the result is {A, C}.
                final IntList ret = CCreator.newIntList(16);
                final BMapIntInt subclasses = storage.subclasses;
                storage.classes.getReverse(id).forEach(new IntProcessor() {
                    @Override
                    public boolean process(int classId) {
                        // An empty reverse set means classId has no direct superclass.
                        if (subclasses.getReverse(classId).isEmpty()) {
                            ret.add(classId);
                        }
                        return true;
                    }
                });
                return ret.toArray();
            }
        });
    }

    @Override
    protected int[] subclassesForClass(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.getAllSubclasses(id).toArray();
            }
        });
    }

    @Override
    protected int[] subclassesDirectForClass(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.subclasses.getDirect(id).toArray();
            }
        });
    }

    @Override
    protected int[] typesForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.types.getReverse(id).toArray();
            }
        });
    }

    @Override
    protected int[] tpropsForClass(final int id) {
        // Collects text properties whose domain is the class itself, any class returned by
        // classes(id), or no domain at all.
        final IntSet ret = CCreator.newIntSet(16);
        ret.addAll(tpropsDirectFast(id));
        for (int cl : classes(id)) {
            ret.addAll(tpropsDirectFast(cl));
        }
        // A null domain key gathers properties declared without a domain, which apply to every
        // class.
        ret.addAll(tpropsDirectFast(null));
        return ret.toArray();
    }

    @Override
    protected int[] tpropsForObject(final int id) {
        // Unlike tpropsForClass, id itself is not added as a domain, since it names an object;
        // only its classes and domain-less properties count.
        final IntSet ret = CCreator.newIntSet(16);
        for (int cl : classes(id)) {
            ret.addAll(tpropsDirectFast(cl));
        }
        ret.addAll(tpropsDirectFast(null));
        return ret.toArray();
    }

    @Override
    protected int[] tpropsForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.tProperties.getReverse(id).toArray();
            }
        });
    }

    /**
     * Takes Integer rather than int so callers can pass null to ask for properties that have no
     * domain.
     */
    private int[] tpropsDirectFast(final Integer fn) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.tpropDomain.getReverse(fn).toArray();
            }
        });
    }

    @Override
    protected int[] tpropsDirectForClass(int fn) {
        return tpropsDirectFast(fn);
    }

    @Override
    protected int[] opropsForClass(final int id) {
        // Same merge as tpropsForClass, but over the opropDomain map for object properties.
        final IntSet ret = CCreator.newIntSet(16);
        ret.addAll(opropsDirectFast(id));
        for (int cl : classes(id)) {
            ret.addAll(opropsDirectFast(cl));
        }
        ret.addAll(opropsDirectFast(null));
        return ret.toArray();
    }

    @Override
    protected int[] opropsForObject(final int id) {
        // Domains come only from the object's classes plus domain-less object properties.
        final IntSet ret = CCreator.newIntSet(16);
        for (int cl : classes(id)) {
            ret.addAll(opropsDirectFast(cl));
        }
        ret.addAll(opropsDirectFast(null));
        return ret.toArray();
    }

    @Override
    protected int[] opropsForOntology(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.oProperties.getReverse(id).toArray();
            }
        });
    }

    private int[] opropsDirectFast(final Integer fn) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                return storage.opropDomain.getReverse(fn).toArray();
            }
        });
    }

    @Override
    protected int[] opropsDirectForClass(int id) {
        return opropsDirectFast(id);
    }

    /**
     * Lists every distinct value stored for the property, formatted by its value type. The type
     * checks run in this order: int, long, boolean, date, and anything else is read as text. A
     * property with no value map yields an empty array.
     */
    @Override
    protected String[] stringsForTProperty(final int id) {
        return read(new ReadAction<String[]>() {
            @Override
            public final String[] read(Storage storage) {
                if (storage.isIntTProp(id)) {
                    BMapIntIntLazy map =
                            storage.tintegers.get(id);
                    if (map == null) return EMPTY_STRING;
                    // reverseKeySet gives each stored value once; sorting happens before
                    // conversion so numbers come out in numeric, not text, order.
                    int[] values = map.reverseKeySet();
                    Arrays.sort(values);
                    return ArrayHelper.intsToStrings(values);
                } else if (storage.isLongTProp(id)) {
                    BMapIntLongLazy map =
                            storage.tlongs.get(id);
                    if (map == null) return EMPTY_STRING;
                    long[] values = map.reverseKeySet();
                    Arrays.sort(values);
                    return ArrayHelper.longsToStrings(values);
                } else if (storage.isBooleanTProp(id)) {
                    BMapIntBooleanLazy map =
                            storage.tbooleans.get(id);
                    if (map == null) return EMPTY_STRING;
                    // Boolean values are not sorted; their order is whatever the set gives.
                    Set<Boolean> values = map.reverseKeySet();
                    return ArrayHelper.objectsToStrings(values);
                } else if (storage.isDateTProp(id)) {
                    // Dates share the tlongs map with long properties; sorting the raw long values
                    // before formatting puts them in chronological order.
                    BMapIntLongLazy map =
                            storage.tlongs.get(id);
                    if (map == null) return EMPTY_STRING;
                    long[] values = map.reverseKeySet();
                    Arrays.sort(values);
                    return ArrayHelper.datesToStrings(values);
                } else {
                    BMapIntStringLazy map =
                            storage.tstrings.get(id);
                    if (map == null) return EMPTY_STRING;
                    Set<String> values = map.reverseKeySet();
                    List<String> ret = new ArrayList<String>(values.size());
                    // For DMap properties the stored keys are turned into display text by getDMap
                    // with no object id, and sorting is on that text.
                    if (storage.isDMapTProp(id)) {
                        for (String s : values)
                            ret.add(storage.getDMap(s, null, id));
                    } else {
                        ret.addAll(values);
                    }
                    Collections.sort(ret);
                    return ret.toArray(new String[ret.size()]);
                }
            }
        });
    }

    @Override
    protected int[] intsForTProperty(final int id) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                if (storage.isIntTProp(id)) {
                    BMapIntIntLazy map = storage.tintegers.get(id);
                    if (map == null) return EMPTY_INT;
                    int[] values = map.reverseKeySet();
                    Arrays.sort(values);
                    return values;
                } else {
                    // Non-int properties fall back to the text values parsed as ints; the nested
                    // stringsForTProperty call goes through read() again and uses the same
                    // transaction, since the field is already set.
                    return ArrayHelper.stringsToInts(stringsForTProperty(id));
                }
            }
        });
    }

    @Override
    protected long[] longsForTProperty(final int id) {
        return read(new ReadAction<long[]>() {
            @Override
            public final long[] read(Storage storage) {
                if (storage.isLongTProp(id)) {
                    BMapIntLongLazy map = storage.tlongs.get(id);
                    if (map == null) return EMPTY_LONG;
                    long[] values = map.reverseKeySet();
                    Arrays.sort(values);
                    return values;
                } else {
                    // Non-long properties, dates included, fall back to the text values parsed by
                    // stringsToLongs.
                    return ArrayHelper.stringsToLongs(stringsForTProperty(id));
                }
            }
        });
    }

    /**
     * Same type dispatch as stringsForTProperty but limited to one object's values, and unlike
     * that method the values are not sorted.
     */
    @Override
    protected String[] stringsForObject(final int id, final int prop) {
        return read(new ReadAction<String[]>() {
            @Override
            public final String[] read(Storage storage) {
                if (storage.isIntTProp(prop)) {
                    BMapIntIntLazy tv =
                            storage.tintegers.get(prop);
                    // An empty map is treated like a missing one and short-circuits to the empty
                    // result before getDirect is asked.
                    if (tv == null || tv.isEmpty()) return EMPTY_STRING;
                    return ArrayHelper.intsToStrings(tv.getDirect(id));
                } else if (storage.isLongTProp(prop)) {
                    BMapIntLongLazy tv =
                            storage.tlongs.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_STRING;
                    return ArrayHelper.longsToStrings(tv.getDirect(id));
                } else if (storage.isBooleanTProp(prop)) {
                    BMapIntBooleanLazy tv =
                            storage.tbooleans.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_STRING;
                    return ArrayHelper.booleansToStrings(tv.getDirect(id));
                } else if (storage.isDateTProp(prop)) {
                    BMapIntLongLazy tv =
                            storage.tlongs.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_STRING;
                    return ArrayHelper.datesToStrings(tv.getDirect(id));
                } else {
                    BMapIntStringLazy tv =
                            storage.tstrings.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_STRING;
                    List<String> direct = tv.getDirect(id);
                    String[] ret;
                    if (storage.isDMapTProp(prop)) {
                        ret = new String[direct.size()];
                        int index = 0;
                        for (String s : direct)
                            ret[index++] = storage.getDMap(s, id, prop);
                    } else {
                        ret = direct.toArray(
                                new String[direct.size()]);
                    }
                    return ret;
                }
            }
        });
    }

    @Override
    protected int[] intsForObject(final int id, final int prop) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                if (storage.isIntTProp(prop)) {
                    BMapIntIntLazy tv =
                            storage.tintegers.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_INT;
                    return tv.getDirect(id).toArray();
                } else {
                    // Other property types are read as text and parsed, so a stored value that is
                    // not an integer fails in stringsToInts.
                    return ArrayHelper.stringsToInts(stringsForObject(id, prop));
                }
            }
        });
    }

    @Override
    protected long[] longsForObject(final int id, final int prop) {
        return read(new ReadAction<long[]>() {
            @Override
            public final long[] read(Storage storage) {
                if (storage.isLongTProp(prop)) {
                    BMapIntLongLazy tv =
                            storage.tlongs.get(prop);
                    if (tv == null || tv.isEmpty()) return EMPTY_LONG;
                    return tv.getDirect(id).toArray();
                } else {
                    return ArrayHelper.stringsToLongs(stringsForObject(id, prop));
                }
            }
        });
    }

    @Override
    protected int[] ovaluesForObject(final int id, final int prop) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                // ovalues holds one map per object property: the direct side is owner to target
                // objects, and the reverse side, used by ownersForOProperty, is target to owners.
                BMapIntIntLazy ov = storage.ovalues.get(prop);
                if (ov == null) return EMPTY_INT;
                return ov.getDirect(id).toArray();
            }
        });
    }

    @Override
    protected int[] ownersForOProperty(final int prop, final int value) {
        return read(new ReadAction<int[]>() {
            @Override
            public final int[] read(Storage storage) {
                BMapIntIntLazy ov = storage.ovalues.get(prop);
                if (ov == null) return EMPTY_INT;
                return ov.getReverse(value).toArray();
            }
        });
    }

    /**
     * Finds the objects holding the given value. The text is first parsed to the property's type,
     * so a malformed number throws NumberFormatException even when the property has no values.
     * Date is checked before boolean here, unlike the listing methods.
     */
    @Override
    protected int[] ownersForTProperty(final int prop, final String value) {
        return read(new ReadAction<int[]>() {
            @Override
            public int[] read(Storage storage) {
                if (storage.isIntTProp(prop)) {
                    int intvalue = Integer.parseInt(value);
                    BMapIntIntLazy tvalues = storage.tintegers.get(prop);
                    if (tvalues == null || tvalues.isEmpty()) return EMPTY_INT;
                    return tvalues.getReverse(intvalue).toArray();
                } else if (storage.isLongTProp(prop)) {
                    long longvalue = Long.parseLong(value);
                    BMapIntLongLazy tlongs =
                            storage.tlongs.get(prop);
                    if (tlongs == null || tlongs.isEmpty()) return EMPTY_INT;
                    return tlongs.getReverse(longvalue).toArray();
                } else if (storage.isDateTProp(prop)) {
                    long longvalue = DateHelper.parse(value).getTime();
                    BMapIntLongLazy tvalues =
                            storage.tlongs.get(prop);
                    if (tvalues == null || tvalues.isEmpty()) return EMPTY_INT;
                    return tvalues.getReverse(longvalue).toArray();
                } else if (storage.isBooleanTProp(prop)) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text searches for owners of false.
                    boolean booleanvalue = Boolean.parseBoolean(value);
                    BMapIntBooleanLazy tvalues =
                            storage.tbooleans.get(prop);
                    if (tvalues == null || tvalues.isEmpty()) return EMPTY_INT;
                    return tvalues.getReverse(booleanvalue).toArray();
                } else {
                    BMapIntStringLazy tvalues =
                            storage.tstrings.get(prop);
                    if (tvalues == null || tvalues.isEmpty()) return EMPTY_INT;
                    // Text properties normally need an exact match of the stored string; DMap
                    // properties go through findDMap instead, and binary DMap properties are
                    // refused.
                    if (storage.isDMapTProp(prop)) {
                        if (storage.isDMapBinaryTProp(prop)) {
                            throw new UnsupportedOperationException(
                                    "not supported yet");
                        } else {
                            final IntSet owners = CCreator.newIntSet(16);
                            final IntProcessor addAll = new IntProcessor() {
                                @Override
                                public boolean process(int i) {
                                    owners.add(i);
                                    return true;
                                }
                            };
                            // findDMap turns the given text into matching stored keys, and owners
                            // are collected for each key. An owner stored under several matching
                            // keys is listed once.
                            for (String s : storage.findDMap(value)) {
                                tvalues.getReverse(s).forEach(addAll);
                            }
                            return owners.toArray();
                        }
                    }
                    return tvalues.getReverse(value).toArray();
                }
            }
        });
    }

    @Override
    protected Integer rangeForTProperty(final int id) {
        return read(new ReadAction<Integer>() {
            @Override
            public final Integer read(Storage storage) {
                // Range and domain lookups read the direct side of the one-to-one range and domain
                // maps for the property.
                return storage.tpropRange.getDirect(id);
            }
        });
    }

    @Override
    protected Integer rangeForOProperty(final int id) {
        return read(new ReadAction<Integer>() {
            @Override
            public final Integer read(Storage storage) {
                return storage.opropRange.getDirect(id);
            }
        });
    }

    @Override
    protected Integer domainForTProperty(final int id) {
        return read(new ReadAction<Integer>() {
            @Override
            public final Integer read(Storage storage) {
                return storage.tpropDomain.getDirect(id);
            }
        });
    }

    @Override
    protected Integer domainForOProperty(final int id) {
        return read(new ReadAction<Integer>() {
            @Override
            public final Integer read(Storage storage) {
                return storage.opropDomain.getDirect(id);
            }
        });
    }

    @Override
    protected String annoForEntity(final int id, final String name) {
        return read(new ReadAction<String>() {
            @Override
            public final String read(Storage storage) {
                // annotations maps an entity to its name-to-value map; an entity with no map has
                // no annotations, so null is returned.
                Map<String, String> anno = storage.annotations.get(id);
                if (anno != null) {
                    return anno.get(name);
                }
                return null;
            }
        });
    }

    @Override
    protected String[] annamesForEntity(final int id) {
        return read(new ReadAction<String[]>() {
            @Override
            public final String[] read(Storage storage) {
                Map<String, String> anno = storage.annotations.get(id);
                if (anno != null) {
                    // Names are copied into a list and sorted, so callers get them alphabetically.
                    ArrayList<String> ret = new ArrayList<String>(anno.keySet());
                    Collections.sort(ret);
                    return ret.toArray(new String[ret.size()]);
                }
                return EMPTY_STRING;
            }
        });
    }

    /**
     * Gives the client raw Storage access inside the current transaction. Any exception it throws,
     * checked or unchecked, reaches the caller wrapped in a RuntimeException.
     */
    @Override
    public <T> T clientDirect(final BoxDirectClient<T> client) {
        return read(new ReadAction<T>() {
            @Override
            public T read(Storage storage) {
                try {
                    return client.process(storage);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    final void assertOpen() {
        if (closed) throw new IllegalStateException("Already closed worker");
    }

    /**
     * Runs a write in the current transaction, opening one if needed. With autocommit the
     * transaction is committed and cleared right away, so the next call opens a new one.
     */
    final void execute(WriteAction action) {
        assertOpen();
        if (transaction == null) transaction = box.openTransaction(ro);
        transaction.write(action);
        if (autocommit) commit();
    }

    /**
     * Every query funnels through here, so all reads share the one transaction the worker
     * currently holds.
     */
    final <T> T read(ReadAction<T> action) {
        assertOpen();
        if (transaction == null) transaction = box.openTransaction(ro);
        return transaction.read(action);
    }

    /**
     * @return Transaction's ID
     */
    @Override
    public int getTransactionId() {
        assertOpen();
        if (transaction == null) transaction = box.openTransaction(ro);
        // Identity hash of the current Transaction object; a transaction is opened first so the
        // value always names a live transaction. Identity hashes are not guaranteed unique across
        // objects.
        return System.identityHashCode(transaction);
    }

    @Override
    public boolean commit() {
        assertOpen();
        // With no open transaction there is nothing to clean up or commit, and false is returned.
        if (transaction != null) {
            // delete unreferenced, unlocked objects of the "|" ontology until none are left
            Integer ont = id("|");
            if (ont != null) {
                int deleted = 0;
                long t1 = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                // Repeats passes because deleting one object can leave others without owners. A
                // pass that deletes nothing ends the loop. For example, passes seeing 5, 3 and 2
                // objects that delete 2, 1 and 0 log "GC: 3 deleted (/5/3/2)".
                while (true) {
                    int objects[] = objects(ont);
                    int counter = 0;
                    sb.append("/").append(String.valueOf(objects.length));
                    for (int object : objects) {
                        // Only objects with no owners and no Lock annotation are removed; locked
                        // objects are kept even when unreferenced.
                        if (owners(object).length == 0 &&
                                anno(object, "http://telnerio.org/#Lock") == null) {
                            write().delete(object);
                            counter++;
                        }
                    }
                    if (counter == 0) {
                        long t2 = System.currentTimeMillis();
                        logger.info("GC: " + deleted + " deleted (" + sb + "), " +
                                (t2 - t1) + " ms");
                        break;
                    }
                    deleted += counter;
                }
            }
            // close(false) commits, while rollback and close pass true to discard. Clearing the
            // field makes the next call open a fresh transaction.
            boolean ret = transaction.close(false);
            transaction = null;
            return ret;
        }
        return false;
    }

    @Override
    public void rollback() {
        assertOpen();
        if (transaction != null) {
            // Discards pending work but leaves the worker open for further use.
            transaction.close(true);
            transaction = null;
        }
    }

    @Override
    public final void close() {
        // A second close() throws here because closed is already true.
        assertOpen();
        try {
            if (transaction != null) {
                transaction.close(true);
                transaction = null;
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Closing transaction", e);
            throw e;
        }
        closed = true;
    }
}
