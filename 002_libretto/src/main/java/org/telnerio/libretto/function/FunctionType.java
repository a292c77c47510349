package org.telnerio.libretto.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.RHelper;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.datatype.DValue;

/**
 * The signature of one overload of a function: for the context (index 0) and each parameter, the
 * full name of a class or datatype (null = any value) and the card, COLLECTION_WISE when the
 * type is followed by '*'.
 * <p>
 * The text form of built-ins (readType) lists positions separated by '-': each is its index (0 is
 * the context), then an optional datatype letter (s string, i int, l long, d double, b boolean,
 * t date) and an optional '*' for a collection-wise position. Positions not listed take any
 * value. For example "0-1s": no context type, a string parameter.
 */
public class FunctionType {

	private final List<String> types;

	private final List<T> cards;

	public FunctionType(List<String> types, List<T> cards) {
		this.types = types;
		this.cards = cards;
	}

	public static FunctionType createUntyped(int arity) {
		return new FunctionType(new ArrayList<String>(Collections.nCopies(arity + 1, (String) null)),
			new ArrayList<T>(Collections.nCopies(arity + 1, T.ELEMENT_WISE)));
	}

	public static FunctionType readType(int arity, String spec) {
		FunctionType ft = createUntyped(arity);
		for (String e : spec.split("-")) {
			int n = 0;
			while (n < e.length() && Character.isDigit(e.charAt(n))) {
				n++;
			}
			int i = Integer.parseInt(e.substring(0, n));
			if (e.endsWith("*")) {
				ft.cards.set(i, T.COLLECTION_WISE);
				e = e.substring(0, e.length() - 1);
			}
			if (e.length() > n) {
				int t = "silbdt".indexOf(e.charAt(n));
				if (t < 0 || e.length() > n + 1) {
					throw new RuntimeException("Invalid function type '" + spec + "'");
				}
				ft.types.set(i, "http://telnerio.org/#" + new String[] { "string", "int", "long", "boolean", "double", "date" }[t]);
			}
		}
		return ft;
	}

	public T getCard(int i) {
		return cards.get(i);
	}

	public int getArity() {
		return types.size() - 1;
	}

	public void setElementwise() {
		cards.set(0, T.ELEMENT_WISE);
	}

	public void setCollectionwise() {
		cards.set(0, T.COLLECTION_WISE);
	}

	/** Same types and cards: an overload of this type replaces the other. */
	public boolean isEquiv(FunctionType other) {
		return types.equals(other.types) && cards.equals(other.cards);
	}

	/**
	 * Do the context (args[0]) and the arguments fit the types? A collection fits when all its
	 * values do; no value fits no type.
	 */
	public boolean matches(LocalContext lc, Object[] args) {
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i) != null && !fits(lc.getWorker(), args[i], types.get(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean fits(BoxWorker w, Object value, String type) {
		if (Interp.isFalse(value)) {
			return false;
		}
		if (value instanceof OntCollection) {
			for (Object o : (OntCollection) value) {
				if (!fits(w, o, type)) {
					return false;
				}
			}
			return true;
		}
		Integer t = w.id(type);
		if (t == null) {
			return false;
		}
		Object v = ObjectContainer.getObject(value);
		if (w.entity(t) == Entity.ONTCLASS) {
			return v instanceof ObjectId && RHelper.isInstanceOf(w, ((ObjectId) v).id(), t);
		}
		return DValue.checkValue(w, v, t);
	}

	/**
	 * 1 when this type is at least as specific as the other at every position (the other is
	 * dropped), 2 when the other is, -1 when neither is.
	 */
	public int compare(LocalContext lc, FunctionType other) {
		if (narrower(lc.getWorker(), this, other)) {
			return 1;
		}
		if (narrower(lc.getWorker(), other, this)) {
			return 2;
		}
		return -1;
	}

	private static boolean narrower(BoxWorker w, FunctionType a, FunctionType b) {
		for (int i = 0; i < a.types.size(); i++) {
			String ta = a.types.get(i);
			String tb = b.types.get(i);
			if (tb == null || tb.equals(ta)) {
				continue;
			}
			if (ta == null) {
				return false;
			}
			Integer ia = w.id(ta);
			Integer ib = w.id(tb);
			if (ia == null || ib == null || w.entity(ia) != Entity.ONTCLASS || !RHelper.isSubclassOf(w, ia, ib)) {
				return false;
			}
		}
		return true;
	}
}
