/*
 * Holds an ArrayList as an OntCollection whose elements must all be one kind, either object ids or
 * plain data values. The kind starts undefined, the first typed insertion fixes it through
 * setType, and inserting the other kind later throws. The typed add paths unwrap ObjectContainer
 * values to pick the kind, skip null and FALSE, and call Handler.check once the list passes 100
 * elements. The plain add and Collection methods go straight to the list without any type check.
 * Object ids can also be built from int ids through a BoxWorker.
 */
package org.telnerio.libretto.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.telnerio.box.BoxWorker;
import org.telnerio.libretto.Handler;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.NamedEntityId;
import org.telnerio.libretto.adapter.ObjectId;

/**
 * Контейнер для Object
 */
class SimpleCol implements OntCollection {

    private final List<Object> list;
    private CollectionType type;

	SimpleCol() {
		type = CollectionType.UNDEF_COL;
		list = new ArrayList<Object>(100);
	}

    SimpleCol(CollectionType type) {
        this.type = type;
		list = new ArrayList<Object>(100);
	}

    SimpleCol(CollectionType type, int initCapacity) {
        this.type = type;
        list = new ArrayList<Object>(initCapacity);
    }

	/**
	 * Types each element by its own class without unwrapping or skipping nulls, so a mix of
	 * ObjectId and other values throws part way through.
	 */
	SimpleCol(Collection c) {
		list = new ArrayList<Object>(c.size());
		type = CollectionType.UNDEF_COL;
		for ( Object o : c ) {
			if ( o instanceof ObjectId ) setType(CollectionType.OBJECT_COL);
			else setType(CollectionType.DATA_COL);
			add(o);
		}
	}

    public SimpleCol(BoxWorker worker, int[] ids) {
        list = new ArrayList<Object>(ids.length);
        type = CollectionType.UNDEF_COL;
        this.addObjects(worker, ids);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * With a null worker, a named id prints as id^SimpleClassName, for example 5^ObjectId. With a
     * worker it prints the entity name, adding the class in angle brackets for ids that are not
     * ObjectId. Strings are quoted and all other values use their own toString.
     */
    public String toString(BoxWorker worker) {
        StringBuilder sb = new StringBuilder(100);
        sb.append('(');
        Iterator it = iterator();
        while(it.hasNext()) {
            Object o = it.next();
            o = ObjectContainer.getObject(o);
            if (o instanceof NamedEntityId) {
                int id = ((NamedEntityId)o).id();

                if (worker == null) {
                    sb.append(id).append('^').append(o.getClass().getSimpleName());
                }
                else {
                    sb.append(worker.name(id));
                    if (!(o instanceof ObjectId)) {
                        sb.append('<').append(o.getClass().getSimpleName()).append('>');
                    }
                }

            } else if (o instanceof String) {
                sb.append('"').append(o).append('"');
            } else {
                sb.append(o);
            }

            if (it.hasNext()) sb.append(", ");
        }
        sb.append(')');

        return sb.toString();
    }

	/**
	 * Only an undefined collection may take a new kind. Setting the same kind again does nothing,
	 * and any other kind throws.
	 */
	public final void setType(CollectionType tp) {
		if ( type == CollectionType.UNDEF_COL ) type = tp;
		else if ( tp != type ) {
			throw new RuntimeException("The types of the collection elements are different (trying to change " + type + " to " + tp + ')');
		}
	}

	public boolean isUndefCol() {
		return type == CollectionType.UNDEF_COL;
	}

	public boolean isDataCol() {
        return type == CollectionType.DATA_COL;
    }
	
	public boolean isObjCol() {
        return type == CollectionType.OBJECT_COL;
    }

	/**
	 * The kind is taken from the unwrapped value, but the original argument is what gets stored.
	 */
	private void addTyped( Object obj ) {
        Object e = ObjectContainer.getObject(obj);
		if ( e == null ) return;
		if ( obj.equals(Boolean.FALSE) ) return;
		if ( e instanceof ObjectId ) setType(CollectionType.OBJECT_COL);
		else setType(CollectionType.DATA_COL);
		add(obj);
		if ( size() > 100 ) Handler.check(); 
	}

    // Add with index
    private void addTyped( Object obj, int index ) {
        Object e = ObjectContainer.getObject(obj);
		if ( e == null ) return;
		if ( obj.equals(Boolean.FALSE) ) return;
		if ( e instanceof ObjectId ) setType(CollectionType.OBJECT_COL);
		else setType(CollectionType.DATA_COL);
		add(index, obj);
		if ( size() > 100 ) Handler.check(); 
	}
	
	/**
	 * A Collection is added element by element with nulls skipped, and a String array element by
	 * element. Any other value is added as a single element.
	 */
	public OntCollection addAllTyped(Object col) {
		if ( col instanceof Collection ) for ( Object o : (Collection)col ) {
			if ( o != null ) addTyped(o);
		}
        else if(col instanceof int[]) {
            throw new RuntimeException("int[] object arrays are unsupported, use ObjectId.convert() to wrap");
        }
		else if(col instanceof String[]) {
			String[] objects = (String[]) col;
			for(String object : objects) {
				addTyped(object);
			}
		}
		else addTyped(col);
		return this;
	}

    /**
     * idx moves on only when an element was really inserted, so skipped FALSE values leave no gap.
     * For example, adding [x, FALSE, y] at 1 into (p, q) gives (p, x, y, q).
     */
    public OntCollection addAllTyped(Object col, int idx) {
        if ( col instanceof Collection ) {
            for ( Object o : (Collection)col ) {
                if ( o != null ) {
                    int before = size();
                    addTyped(o,idx);
                    if ( size() > before ) idx++;
                }
            }
        }
		else addTyped(col, idx);

        return this;
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    public OntCollection remove(int idx) {
        try {
            list.remove(idx);
        }catch(Exception e) {
            return null;
        }
        return this;
    }

    public Object get(int n) {
        return list.get(n);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains( Object o ) {
        return list.contains(o);
    }

    /**
     * A start outside 0 to size-1 gives an empty result, and the end is cut to the size. For
     * example, size 5, first 3, length 10 copies elements 3 and 4, while a negative length copies
     * nothing. Copies go through addTyped, so the result is typed afresh.
     */
    public OntCollection range(int first, int length) {
        final SimpleCol oc = new SimpleCol(CollectionType.UNDEF_COL);
        if ( first < 0 || first >= size() ) return oc;
        int l = Math.min(size(), first+length);

        for(int i=first; i<l; i++) {
            oc.addTyped(get(i));
        }
        return oc;
    }

    public final Iterator<Object> iterator() {
        return list.iterator();
    }

    public final Object[] toArray() {
        return list.toArray();
    }

    public Object[] toArray( Object[] a ) {
        return list.toArray(a);
    }

    public final boolean add(Object o) {
        return list.add(o);
    }

    public final void add(int index, Object o) {
        list.add(index,o);
    }

    public boolean remove (Object o) {
        return list.remove(o);
    }

    public boolean containsAll( Collection<?> c) {
        return list.containsAll(c);
    }

    public boolean addAll( Collection<? extends Object> c) {
        return list.addAll(c);
    }

    public boolean removeAll(Collection<?> c) {
        return list.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return list.retainAll(c);
    }

    /**
     * Resetting the kind lets a cleared collection be refilled with the other kind.
     */
    public void clear() {
        type = CollectionType.UNDEF_COL;
        list.clear();
    }

    public void sort(Comparator<? super Object> comp) {
        Collections.sort(list, comp);
    }

    /**
     * Fixing the kind before adding makes this throw on a data collection.
     */
    public void addObject(BoxWorker worker, int id) {
        setType(CollectionType.OBJECT_COL);
        add(ObjectId.newId(worker, id));
    }

    public void addObjects(BoxWorker worker, int[] ids) {
        setType(CollectionType.OBJECT_COL);
        for(int id : ids) {
            add(ObjectId.newId(worker, id));
        }
    }
}
