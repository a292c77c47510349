/*
 * Registers Libretto's built-in functions in a FunctionTable and holds their implementations as
 * nested classes. init pushes one instance of each class. Each class passes a name and an argument
 * count to its superclass constructor and overrides call(LocalContext), reading its arguments
 * through getArg/getSingleArg/getStringArg and the pipeline input through getContext or
 * getCurrentValue. Two pieces of state belong to the BaseFuncs instance: the indexes map, which
 * every index function is given, and the Random that the inner class FunRnd1 reads. The static
 * helpers splitCol, splitColRdd, getOntClass, getOnt, createObject and conduct carry shared logic.
 * SimpleRange, ReadLine and ReadChar are ChoicePoint iterators that enum/2, enum/3, read-lines and
 * read-chars return instead of finished collections.
 */
package org.telnerio.libretto.function;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import org.fenvara.exchange.OWLXImport;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.Entity;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.OntologyHelper;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.XMLHelper;
import org.telnerio.exchange.MVX;
import org.telnerio.libretto.ChoicePoint;
import org.telnerio.libretto.Interp;
import org.telnerio.libretto.IterContainer;
import org.telnerio.libretto.LabelException;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.M;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.T;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.FunctionId;
import org.telnerio.libretto.adapter.OPropertyId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.PropertyId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.collection.CollectionType;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.helper.JsonHelper;
import org.telnerio.libretto.parser.Box2Libretto;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;

/**
 * This class contains Libretto's base functions.
 */

@SuppressWarnings({"unchecked", "rawtypes"})
public class BaseFuncs {

	// named indexes shared by the index functions
	private final Map<String, Map<Object, Set>> indexes = new HashMap<String, Map<Object, Set>>();

	// Class-wide logger; log-info/0 writes each value it receives to it at INFO level and passes
	// the value on.
	private static final Logger logger = Logger.getLogger(BaseFuncs.class.getName());

	// used by rnd/1 of this instance
	private final Random rnd = new Random();

	/**
	 * Push base functions into function table
	 * @param funs - the function table
	 */
	public void init(FunctionTable funs)
	{
		// for modifiers

		funs.pushFunction(new FunIn1());
		// in/1 and in/2 are registered under the same name "in" and differ only in the argument
		// count given to their constructors; split-sequence, union, intersection, subtraction,
		// complement, difference, read, read-xml, read-html, write, write-xml, read-lines and enum
		// are also pushed in several arities.
		funs.pushFunction(new FunIn2());

		// base functions
		funs.pushFunction(new FunLast0());
		funs.pushFunction(new FunHead0());
		funs.pushFunction(new FunTail0());
		funs.pushFunction(new FunPartition1());

		funs.pushFunction(new FunContains1());
		
		// sets
		funs.pushFunction(new FunDistinct0());
		funs.pushFunction(new FunUnion1());
		funs.pushFunction(new FunIntersection1());
		funs.pushFunction(new FunSubtraction1());
		funs.pushFunction(new FunComplement1());
		funs.pushFunction(new FunDifference1());

		// sets as functions
		funs.pushFunction(new FunUnion2());
		funs.pushFunction(new FunIntersection2());
		funs.pushFunction(new FunSubtraction2());
		funs.pushFunction(new FunComplement2());
		funs.pushFunction(new FunDifference2());
		
		// service functions
		funs.pushFunction(new FunCount0());
		funs.pushFunction(new FunSize0());
		funs.pushFunction(new FunI1());
		funs.pushFunction(new FunCollect1());
		funs.pushFunction(new FunReverse0());
		
		// node iterators
		funs.pushFunction(new FunNext1());
		funs.pushFunction(new FunIter1());

		// split-sequence
		funs.pushFunction(new FunSlice2());
		funs.pushFunction(new FunSplitSequence1());
		funs.pushFunction(new FunSplitSequence3());
		funs.pushFunction(new FunSplitSequence5());
		funs.pushFunction(new FunReduceLeft1());

		// indexes
		funs.pushFunction(new FunIndex1(indexes));
		// Every index function gets this instance's indexes map, so an index built by index/1,
		// index/3 or index/4 is seen by index-values, index-keys, index-delete and
		// index-remove-key of the same BaseFuncs; a second BaseFuncs instance keeps its own
		// indexes.
		funs.pushFunction(new FunIndex3(indexes));
		funs.pushFunction(new FunIndex4(indexes));
		funs.pushFunction(new FunIndexValues2(indexes));
		funs.pushFunction(new FunIndexKeys1(indexes));
		funs.pushFunction(new FunIndexDelete1(indexes));
		funs.pushFunction(new FunIndexRemoveKey1(indexes));

		funs.pushFunction(new FunSplitSequence2());

		// maps
		funs.pushFunction(new FunTKeys0());
		funs.pushFunction(new FunOKeys0());
		funs.pushFunction(new FunGetKeyValue1());

		funs.pushFunction(new FunRead1());
		funs.pushFunction(new FunRead2());
		funs.pushFunction(new FunReadXML1());
		funs.pushFunction(new FunReadXML0());
		funs.pushFunction(new FunReadHTML2());
		funs.pushFunction(new FunReadHTML0());

		funs.pushFunction(new FunWrite2());
		funs.pushFunction(new FunWrite3());

		funs.pushFunction(new FunWriteXML2());
		funs.pushFunction(new FunWriteXML0());

		funs.pushFunction(new FunPrint0());
		funs.pushFunction(new FunPrintln0());
		funs.pushFunction(new FunVoid1());
		funs.pushFunction(new FunExit1());
		funs.pushFunction(new FunEvall1());
		funs.pushFunction(new FunEval0());
		funs.pushFunction(new FunExecute0());
		funs.pushFunction(new FunLoad1());

		funs.pushFunction(new FunBoxToMvx1());
		funs.pushFunction(new FunMvxToBox1());
		funs.pushFunction(new FunOwlxToBox1());
		funs.pushFunction(new FunOwlxToBox2());
		funs.pushFunction(new FunBoxToLibretto0());
		funs.pushFunction(new FunTboxToLibretto0());
		funs.pushFunction(new FunBoxToRepo1());

		// technical
		funs.pushFunction(new FunEnum2());
		funs.pushFunction(new FunEnum3());
		funs.pushFunction(new FunReadChars0());
		funs.pushFunction(new FunReadLines0());
		funs.pushFunction(new FunReadLines1());
		funs.pushFunction(new FunReadLines2());
		funs.pushFunction(new FunStop0());

		// errors
		funs.pushFunction(new FunLabel3());
		funs.pushFunction(new FunRollback1());
		funs.pushFunction(new FunError1());

		// cryptography
		funs.pushFunction(new FunSha1());

		funs.pushFunction(new FunAddFunction1());

		funs.pushFunction(new FunPlus2());
		funs.pushFunction(new FunMinus2());
		funs.pushFunction(new FunMult2());
		funs.pushFunction(new FunDiv2());
		funs.pushFunction(new FunMod2());
		funs.pushFunction(new FunSleep1());
		// FunRnd1 is an inner (non-static) class, so the instance created here is bound to this
		// BaseFuncs and draws from its rnd field.
		funs.pushFunction(new FunRnd1());
		funs.pushFunction(new FunLogInfo0());
		funs.pushFunction(new FunToJson0());
		funs.pushFunction(new FunCopyFile2());

	}

	/**
	 * Returns the context value if it belongs to the first argument value that is considered as a collection
	 *
	 */
	static class FunIn1 extends BuiltInFunction
	{
		/**
		 * Membership test applied to one context value per call: the current value is returned
		 * when it is found, null when it is not.
		 */
		FunIn1()
		{
			super("in", 1, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// The argument may be a collection or a single value; a single value is compared with
			// equals against the current value directly.
			Object col = getArg(1);
			Object elem = getCurrentValue();
			if (col instanceof OntCollection)
			{
				OntCollection colcol = (OntCollection)col;
				// Typed shortcut: an ObjectId is never searched for in a data collection, and a
				// non-ObjectId value never in an object collection; both cases return null without
				// scanning.
				if ((elem instanceof ObjectId) && colcol.isDataCol())
					return null;
				if (!(elem instanceof ObjectId) && colcol.isObjCol())
					return null;
				// Linear scan with equals; on a match the current value itself is returned, not
				// the stored element, so the result keeps the caller's value.
				for (Object o:colcol)
				{
					if (o.equals(elem))
						return elem;
				}
			}
			else if (elem.equals(col))
				return elem;
			// Null signals "not a member" to the caller.
			return null;
		}
	}

	/**
	 * Returns the first argument value if it belongs to the second argument value that is considered as a collection
	 *
	 */
	static class FunIn2 extends BuiltInFunction
	{
		FunIn2()
		{
			super("in", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			// The first argument is the value sought and the second the collection, the reverse of
			// how in/1 takes its input.
			Object elem = getArg(1);
			Object col = getArg(2);
			// A one-element collection in the first argument is unwrapped to its single value; any
			// other size throws, so in/2 tests exactly one value per call.
			if (elem instanceof OntCollection)
			{
				if (((OntCollection) elem).size() != 1)
					throw new RuntimeException("The 1st argument of in/2 must be a single value");
				elem = ((OntCollection) elem).get(0);
			}
			// From here the check repeats in/1: type shortcut first, then a linear equals scan;
			// e.g. in(2, (1 2 3)) returns 2 and in(4, (1 2 3)) returns null.
			if (col instanceof OntCollection)
			{
				OntCollection colcol = (OntCollection)col;
				if ((elem instanceof ObjectId) && colcol.isDataCol())
					return null;
				if (!(elem instanceof ObjectId) && colcol.isObjCol())
					return null;
				for (Object o:colcol)
				{
					if (o.equals(elem))
						return elem;
				}
			}
			else if (elem.equals(col))
				return elem;
			return null;
		}
	}

	/**
	 * collects whole context into local variable
	 */
	static class FunCollect1 extends BuiltInFunction
	{
		FunCollect1()
		{
			super("collect", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// The argument is read as a single value and must be the token of an anonymous
			// function such as _{$x}.
			Object obj = getSingleArg(1);
			OntCollection oc = getContext();
			if (!(obj instanceof Token))
				throw new RuntimeException("The first argument of collect/1 must be an anonymous function with a variable, e.g. _{$x}");
			Token tok = (Token)obj;
			if (tok.getType() != TokenType.CLOSURE)
				throw new RuntimeException("The first argument of collect/1 must be an anonymous function with a variable, e.g. _{$x}");
			// Descends through single-child tokens until a variable reference is reached, e.g. a
			// closure whose only child leads to $x; a node with zero or several children throws,
			// so the body must be nothing but the variable.
			while(tok.getType() != TokenType.VAR_REF)
			{
				if (tok.getSeq().size() != 1)
					throw new RuntimeException("The first argument of collect/1 must be an anonymous function with a variable, e.g. _{$x}");
			    tok = tok.getSub(0);
			}
			// The variable slot number is the reference token's object; the whole context
			// collection is stored there and also returned, so the pipeline continues with an
			// unchanged context while the variable holds all of it.
			lc.getVars().putVarValue((Integer)tok.getObj(), oc);
			return oc;
		}
	}

	/**
	 * Takes value number i of the context with indexes 0,1,2,...
	 */
	static class FunI1 extends BuiltInFunction
	{
		FunI1()
		{
			super("i", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// Positions are zero-based over the whole context collection.
			int i = getIntegerArg(1);
			OntCollection o = getContext();
			// Negative positions count from the end: with 5 values, -1 becomes 4 and -5 becomes 0,
			// while -6 becomes -1 and falls out of range.
			if (i < 0)
			{
				int size = o.size();
				i = size+i;
			}
			// Any position outside 0..size-1, including every position on an empty context, yields
			// null rather than an exception.
			if (i >= 0 && i < o.size())
				return o.get(i);
			return null;
		}
	}

	/**
	 * Returns the last element of the context as a scalar value
	 */
	static class FunLast0 extends BuiltInFunction
	{
		FunLast0()
		{
			super("last", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			// An empty context gives null instead of reading position -1.
			if (o.isEmpty())
				return null;
			return o.get(o.size()-1);
		}
	}

	/**
	 * Returns the first element of the context as a scalar value
	 */
	static class FunHead0 extends BuiltInFunction
	{
		FunHead0()
		{
			super("head", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// The context is passed through Helper.wrapInCol before the emptiness check; an empty
			// context yields null.
			OntCollection o = Helper.wrapInCol(getContext());
			if (o.isEmpty())
				return null;
			return o.get(0);
		}
	}

	/**
	 * Drops the first element of the context and returns the tail
	 */
	static class FunTail0 extends BuiltInFunction
	{
		FunTail0()
		{
			super("tail", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = Helper.wrapInCol(getContext());
			// An empty context gives null, while a one-element context gives an empty new
			// collection because the copy loop from position 1 runs zero times.
			if (o.isEmpty())
				return null;
			OntCollection oc = OntCC.newCol();
			for (int i = 1; i < o.size(); i++)
				oc.addAllTyped(o.get(i));
			return oc;
		}
	}

	/**
	 * Partitions the context in two lists according to the condition in the argument
	 */
	static class FunPartition1 extends BuiltInFunction
	{
		FunPartition1()
		{
			super("partition", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = Helper.wrapInCol(getContext());
			Interp interp = lc.getInterp();
			Object cond = getSingleArg(1);
			// The condition must be a token (anonymous function or quoted expression); it is
			// evaluated once per element.
			if (!(cond instanceof Token))
				throw new RuntimeException("The 1st argument must be an anonymous function");
			Object oo;
			Object res;
			Object prev = null;
			OntCollection f = OntCC.newCol();
			OntCollection t = OntCC.newCol();
			for (int i = 0; i < o.size(); i++)
			{
				oo = o.get(i);
				// calcPredicate receives the element, the condition, the mode M.P_COMPUTE, the
				// whole collection, the element's position and the previous element.
				res = interp.calcPredicate(oo, (Token)cond, M.P_COMPUTE, o, i, prev);
				// prev is updated after every element, whichever list the element went to.
				prev = oo;
				// Results that Interp.isFalse accepts go to the false list; every other result,
				// whatever its type, goes to the true list.
				if (Interp.isFalse(res))
					f.addAllTyped(oo);
				else
					t.addAllTyped(oo);
			}
			// The answer is a temporary map whose keys "true" and "false" are both set, possibly
			// to empty collections; e.g. context 1 2 3 4 with an "is even" condition gives true →
			// 2 4 and false → 1 3.
			ObjectId oi = lc.createTempMap();
			lc.setMapValue(oi, "true", t);
			lc.setMapValue(oi, "false", f);
			return oi;
		}
	}

	/**
	 * Reverses the context
	 */
	static class FunReverse0 extends BuiltInFunction
	{
		FunReverse0()
		{
			super("reverse", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection res = OntCC.newCol();
			// Walks from the last position down to 0 into a new collection; an empty context gives
			// an empty collection.
			for (int i = o.size()-1; i >= 0; i--)
				res.addAllTyped(o.get(i));
			return res;
		}
	}

	/**
	 * Evaluates the quantity of elements in the context
	 */
	static class FunCount0 extends BuiltInFunction
	{
		FunCount0()
		{
			super("count", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// Returns the size of the whole context as an Integer; an empty context gives 0.
			return getContext().size();
		}
	}

	// Same result as count/0: the number of values in the context, 0 when it is empty.
	static class FunSize0 extends BuiltInFunction
	{
		FunSize0()
		{
			super("size", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			return getContext().size();
		}
	}

	/**
	 * Makes a sequence of unique values out of the context
	 */
	static class FunDistinct0 extends BuiltInFunction
	{
		FunDistinct0()
		{
			super("distinct", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			int size = o.size();
			// The HashSet only tests for repeats; res keeps the order in which values first appear
			// in the context.
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				// Each value is unwrapped with ObjectContainer.getObject before hashing, so
				// duplicates are found on unwrapped values and the result holds unwrapped values;
				// e.g. a b a c gives a b c.
				e = ObjectContainer.getObject(e);
				if (hm.add(e))
					res.add(e);
			}
			return res;
		}
	}

	/**
	 * Makes a union of the context and the argument value; eliminates duplicates
	 */
	static class FunUnion1 extends BuiltInFunction
	{
		FunUnion1()
		{
			super("union", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object o1 = getArg(1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			// Context values come first in their original order, then argument values not seen
			// before; e.g. context 1 2 2 with argument 2 3 gives 1 2 3.
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.add(e))
					res.add(e);
			}
			// A non-collection argument is treated as one value and appended only if it is new.
			if (o1 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o1)
				{
					e = ObjectContainer.getObject(e);
					if (hm.add(e))
						res.add(e);
				}
			}
			else if (hm.add(ObjectContainer.getObject(o1)))
				res.add(ObjectContainer.getObject(o1));
			return res;
		}
	}

	/**
	 * Makes a union of the two argument values; eliminates duplicates
	 */
	static class FunUnion2 extends BuiltInFunction
	{
		FunUnion2()
		{
			super("union", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object o1 = getArg(1);
			OntCollection o;
			// A scalar first argument is wrapped with OntCC.singleton so the code below can always
			// iterate it; the rest follows union/1 with the first argument in place of the
			// context.
			if (o1 instanceof OntCollection)
				o = (OntCollection)o1;
			else
				o = OntCC.singleton(o1);
			Object o2 = getArg(2);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.add(e))
					res.add(e);
			}
			if (o2 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o2)
				{
					e = ObjectContainer.getObject(e);
					if (hm.add(e))
						res.add(e);
				}
			}
			else if (hm.add(ObjectContainer.getObject(o2)))
				res.add(ObjectContainer.getObject(o2));
			return res;
		}
	}

	/**
	 * Makes an intersection of the context and the argument - values present in both
	 */
	static class FunIntersection1 extends BuiltInFunction
	{
		FunIntersection1()
		{
			super("intersection", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object o1 = getArg(1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				hm.add(e);
			}
			// Result order follows the argument, not the context, and res is not deduplicated, so
			// a value repeated in the argument repeats in the result; e.g. context 1 2 3 with
			// argument 2 2 4 gives 2 2.
			if (o1 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o1)
				{
					e = ObjectContainer.getObject(e);
					if (hm.contains(e))
						res.add(e);
				}
			}
			else
			{
				if (hm.contains(ObjectContainer.getObject(o1)))
					res.add(ObjectContainer.getObject(o1));
			}
			return res;
		}
	}

	/**
	 * Makes an intersection of the two argument values
	 */
	static class FunIntersection2 extends BuiltInFunction
	{
		FunIntersection2()
		{
			super("intersection", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object o1 = getArg(1);
			Object o2 = getArg(2);
			OntCollection o;
			if (o1 instanceof OntCollection)
				o = (OntCollection)o1;
			else
				o = OntCC.singleton(o1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);
			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				hm.add(e);
			}
			// Same rules as intersection/1, with the first argument (wrapped if scalar) in the
			// context's role and the second argument driving the result order.
			if (o2 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o2)
				{
					e = ObjectContainer.getObject(e);
					if (hm.contains(e))
						res.add(e);
				}
			}
			else
			{
				if (hm.contains(ObjectContainer.getObject(o2)))
					res.add(ObjectContainer.getObject(o2));
			}
			return res;
		}
	}

	/**
	 * Subtracts the argument from the context and returns the difference as a sequence
	 */
	static class FunSubtraction1 extends BuiltInFunction
	{
		FunSubtraction1()
		{
			super("subtraction", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object o1 = getArg(1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				hm.add(e);
			}
			if (o1 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o1)
				{
					e = ObjectContainer.getObject(e);
					if (hm.contains(e))
						hm.remove(e);
				}
			}
			else
			{
				if (hm.contains(ObjectContainer.getObject(o1)))
					hm.remove(ObjectContainer.getObject(o1));
			}
			// The result is read out of the HashSet, so it has no duplicates and follows the set's
			// iteration order rather than the context order; e.g. context 1 2 3 minus argument 2
			// gives 1 and 3.
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Subtracts the second argument from the first and return the difference as a sequence
	 */
	static class FunSubtraction2 extends BuiltInFunction
	{
		FunSubtraction2()
		{
			super("subtraction", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object o1 = getArg(1);
			Object o2 = getArg(2);
			OntCollection o;
			if (o1 instanceof OntCollection)
				o = (OntCollection)o1;
			else
				o = OntCC.singleton(o1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);
			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				hm.add(e);
			}
			if (o2 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o2)
				{
					e = ObjectContainer.getObject(e);
					if (hm.contains(e))
						hm.remove(e);
				}
			}
			else
			{
				if (hm.contains(ObjectContainer.getObject(o2)))
					hm.remove(ObjectContainer.getObject(o2));
			}
			// As in subtraction/1, the result comes from the HashSet, so it is duplicate-free and
			// in set iteration order; e.g. subtraction((1 2 3), 2) gives 1 and 3.
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Returns a sequence with all values of the argument that are 
	 * not present in the context
	 */
	static class FunComplement1 extends BuiltInFunction
	{
		FunComplement1()
		{
			super("complement", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object o1 = getArg(1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			// The set is built from the argument and then context values are removed from it, so
			// the result is argument minus context; e.g. context 1 2 with argument 2 3 4 gives 3
			// and 4.
			if (o1 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o1)
				{
					e = ObjectContainer.getObject(e);
					hm.add(e);
				}
			}
			else
				hm.add(ObjectContainer.getObject(o1));
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.contains(e))
					hm.remove(e);
			}
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Returns a sequence with all values of the 2nd argument that are 
	 * not present in the first argument
	 */
	static class FunComplement2 extends BuiltInFunction
	{
		FunComplement2()
		{
			super("complement", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object o1 = getArg(1);
			Object o2 = getArg(2);
			OntCollection o;
			if (o1 instanceof OntCollection)
				o = (OntCollection)o1;
			else
				o = OntCC.singleton(o1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);
			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			// The second argument fills the set and the first (wrapped if scalar) is taken away,
			// mirroring complement/1; e.g. complement((1 2), (2 3 4)) gives 3 and 4.
			if (o2 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o2)
				{
					e = ObjectContainer.getObject(e);
					hm.add(e);
				}
			}
			else
				hm.add(ObjectContainer.getObject(o2));
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.contains(e))
					hm.remove(e);
			}
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Returns the symmetric difference of the context and the argument:
	 * values present in only one of them
	 */
	static class FunDifference1 extends BuiltInFunction
	{
		FunDifference1()
		{
			super("difference", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object o1 = getArg(1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);

			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			if (o1 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o1)
				{
					e = ObjectContainer.getObject(e);
					hm.add(e);
				}
			}
			else
				hm.add(ObjectContainer.getObject(o1));
			// Each context value toggles its membership: removed if present, added if absent; e.g.
			// argument 1 2 with context 2 3 gives {1, 3}. A value that appears twice in the
			// context toggles twice, so context 3 3 with an empty argument gives nothing.
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.contains(e))
					hm.remove(e);
				else
					hm.add(e);
			}
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Returns the symmetric difference of the two arguments:
	 * values present in only one of them
	 */
	static class FunDifference2 extends BuiltInFunction
	{
		FunDifference2()
		{
			super("difference", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object o1 = getArg(1);
			Object o2 = getArg(2);
			OntCollection o;
			if (o1 instanceof OntCollection)
				o = (OntCollection)o1;
			else
				o = OntCC.singleton(o1);
			int size = o.size();
			Set<Object> hm = new HashSet<Object>(size);
			OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);
			if (o2 instanceof OntCollection)
			{
				for (Object e:(OntCollection)o2)
				{
					e = ObjectContainer.getObject(e);
					hm.add(e);
				}
			}
			else
				hm.add(ObjectContainer.getObject(o2));
			// Same toggling as difference/1 with the first argument in the context's role; the
			// output order is the HashSet's iteration order.
			for (Object e:o)
			{
				e = ObjectContainer.getObject(e);
				if (hm.contains(e))
					hm.remove(e);
				else
					hm.add(e);
			}
			for (Object e:hm)
				res.add(e);
			return res;
		}
	}

	/**
	 * Takes the next element from an iterator created by iter/1
	 */
	static class FunNext1 extends BuiltInFunction
	{
		FunNext1()
		{
			super("next", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object obj = getArg(1);
			if (obj instanceof OntCollection)
			{
				OntCollection oc = (OntCollection)obj;
				// A one-element collection is unwrapped to the iterator it holds; any other size
				// throws, matching the one-element collection that iter/1 returns.
				if (oc.size() != 1)
					throw new RuntimeException("The wrong argument of next/1");
				obj = oc.get(0);
			}
			// Calls next() on the IterContainer, which moves it forward; the value is returned
			// inside a new collection.
			if (obj instanceof IterContainer)
			{
				obj = ((IterContainer)obj).next();
				result.addAllTyped(obj);
				return result;
			}
			// Any argument that is not an IterContainer (after unwrapping) throws.
			throw new RuntimeException("Function next/1 can not be applied to non-iterator");
		}
	}

	/**
	 * This constructor creates an iterator for a sequence argument
	 *
	 */
	static class FunIter1 extends BuiltInFunction
	{
		FunIter1()
		{
			super("iter", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object col = getArg(1);
			// A null argument, or one equal to Boolean false, is replaced by an empty collection
			// before being wrapped, so iter/1 on no input still returns an iterator.
			if (col == null)
				col = OntCC.newCol(CollectionType.UNDEF_COL);
			else if (col.equals(false))
				col = OntCC.newCol(CollectionType.UNDEF_COL);
			if (col instanceof OntCollection)
			{
				// The IterContainer is returned inside a one-element data collection, which next/1
				// unwraps before advancing.
				result.addAllTyped(new IterContainer((OntCollection)col));
				return result;
			}
			else
				throw new RuntimeException("The argument of iter/1 must be a sequence");
		}
	}

	/**
	 * This static function returns the class with 
	 * specified name and URI (reference)
	 * @param konto
	 * @param cls - a token or a string designating the class concerned
	 * @param where - only for error message
	 * @return - id of the class entity
	 */
	private static ClassId getOntClass(LocalContext konto, Object cls, String where) {
		// A quoted class name arrives as a Token; its first child must be a single CLASS_NAME
		// token, which getFullName turns into the full class name string.
		if(cls instanceof Token)
		{
			Token tc = (Token)cls;
			if (tc == null)
				throw new RuntimeException("Invalid quoted class name in "+where);
			tc = tc.getSub(0);
			if (tc.getType() != TokenType.CLASS_NAME || tc.getSeq().size() > 1)
				throw new RuntimeException("Invalid quoted class name in "+where);
			cls = konto.getFullName(tc);
		}
		// Only a String gets past this point; it must name an ONTCLASS entity in the box worker,
		// otherwise the message names the caller given in where.
		if (!(cls instanceof String))
			throw new RuntimeException("Invalid class name in "+where);
		BoxWorker worker = konto.getWorker();
		String className = (String)cls;
		if (worker.entity(className) != Entity.ONTCLASS)
			throw new RuntimeException("Invalid class URI \""+className+"\" in "+where);
		return ClassId.newId(worker.id(className));
	}

	/**
	 * This static function returns the ontology 
	 * with specified name and URI (reference)
	 * @param konto
	 * @param ont - a token or a string designating the ontology concerned
	 * @param where - only for error message
	 * @return - id of the ontology entity
	 */
	private static OntologyId getOnt(LocalContext konto, Object ont, String where) {
		if(ont instanceof Token)
		{
			Token tc = (Token)ont;
			if (tc == null)
				throw new RuntimeException("Invalid quoted class name in "+where);
			tc = tc.getSub(0);
			// A quoted ontology name must have an ASTERISK token as its first child; the URI
			// string comes from getTokenURI.
			if (tc.getType() != TokenType.ASTERISK)
				throw new RuntimeException("Invalid quoted class name in "+where);
			ont = konto.getTokenURI(tc);
		}
		if (!(ont instanceof String))
			throw new RuntimeException("Invalid class name in "+where);
		BoxWorker worker = konto.getWorker();
		String name = (String)ont;
		// The name must resolve to an ONTOLOGY entity in the worker; the returned id wraps the
		// worker's numeric id for that name.
		if (worker.entity(name) != Entity.ONTOLOGY)
			throw new RuntimeException("Invalid class URI \""+ont+"\" in "+where);
		return OntologyId.newId(worker.id(name));
	}

	/**
	 * This static function creates a new object of the given class 
	 * in the given ontology
	 * @param konto
	 * @param cls - a token or a string designating the class of the object
	 * @param ont - an ontology id, a token or a string designating the ontology
	 * @param where -only for error message
	 * @return - the new object
	 */
	private static ObjectId createObject(LocalContext konto, Object cls, Object ont, String where) {
		ClassId oc = getOntClass(konto, cls, where);
		// The ontology may already be an OntologyId; anything else is resolved through getOnt,
		// which throws on an unknown name.
		if (!(ont instanceof OntologyId))
			ont = getOnt(konto, ont, where);
		OntologyId ontId = (OntologyId)ont;
		BoxWorker worker = konto.getWorker();
		BoxWriter writer = worker.write();
		// Order matters: the writer first creates a fresh name in the ontology, then an object
		// carrying that name, then attaches the class; the ObjectId wraps the new object's number.
		int objId = writer.newObject(writer.newName(ontId.id()));
		writer.addObjectClass(objId, oc.id());
		return ObjectId.newId(worker, objId);
	}

	/**
	 * Makes a new sequence from the current one using the first argument as the index of the 
	 * first element to select and the second argument as the length of the new sequence;
	 * if the first number is negative, then the selection starts from the last element - length;
	 * if the second is negative then the length = size + i + 1; if the start
	 * index is less than 0 after taking into account the next element into 
	 * consideration, it will be included; if the slice is in the range, then
	 * the lengths is adjusted.
	 */
	static class FunSlice2 extends BuiltInFunction
	{
		FunSlice2()
		{
			super("slice", 2, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Integer start = getIntegerArg(1);
			Integer length = getIntegerArg(2);
			int size = o.size();
			// Only negative starts are rewritten; a start at or beyond 0 is passed on as given,
			// with a negative length replaced by the context size.
			if (start < 0)
			{
				int s = start;
				// Negative start and negative length: start becomes 0 and length becomes
				// size+start+1; e.g. size 5, start -2 gives start 0 and length 4.
				if (length < 0)
				{
					start = 0;
					length = size+s+1;
				}
				else
				{
					// Negative start with a length: the start is moved back so the slice ends at
					// size+start; e.g. size 5, start -1, length 2 gives ss = 3, start 3, length 2
					// (the last two values).
					int ss = size+s-length+1;
					start = Math.max(0, ss);
					// When the computed start is before 0 the start is clamped to 0 and the length
					// shortened by the overshoot; e.g. size 5, start -1, length 7 gives ss = -2,
					// start 0, length 5.
					if (ss < 0)
					length += ss;
				}
			}
			else
			{
				if (length < 0)
					length = size;
			}
			// The adjusted start and length are handed to OntCollection.range.
			if (start != null && length != null)
				return o.range(start, length);
			else
				throw new RuntimeException("The arguments must be integer in builtin slice/2");
		}
	}

	/**
	 * Splits the main sequence into parts of a given length 
	 * and returns sequence of key-value maps: key is the index in the main sequence, the value is 
	 * corresponding range; e.g. in 
	 * "'12345678' split-seq 3" result is "0-'123' 3-'456' 6-'78'";
	 * "'12345678' split-seq 5" result is "0-'12345' 5-'678'"
	 */
	static class FunSplitSequence1 extends BuiltInFunction
	{
		FunSplitSequence1()
		{
			super("split-sequence", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);
			Integer length = getIntegerArg(1);
			// getIntegerArg can yield null, which is reported here as a non-integer argument.
			if (length == null)
				throw new RuntimeException("The arguments must be integer in builtin split-sequence/1");
			int count = 0;
			int size = o.size();
			// A non-positive length throws only for a non-empty context; with an empty context the
			// do-while still runs once and emits a single map with key 0.
			if (length <= 0 && size > 0)
				throw new RuntimeException("The argument must be a positive integer in builtin split-sequence/1");
			do
			{
				// Each chunk is range(count, length) copied into a new collection and keyed by its
				// start position; e.g. 7 values with length 3 give keys 0, 3 and 6, the last chunk
				// holding one value.
				result.addAllTyped(lc.createKeyValueMap(Integer.valueOf(count), OntCC.newCol(o.range(count, length)), "key", "value"));
				count += length;
			}
			while (count < size);
			return result;
		}
	}

	// Splitter kinds parsed from the strings "different", "starts", "ends" and "between"; the
	// split helpers below produce fragments only for STARTS.
	public enum SPLITTER
	{
		DIFFERENT, STARTS, ENDS, BETWEEN
	}

	/**
	 * A static method for the implementation of the split-sequence functions with 3 and 5 arguments;
	 * only the "starts" splitter produces fragments, the other types give an empty result
	 * @param col - all input values
	 * @param chkpath - the condition marking the first element of a fragment; has to be in a quotation
	 * @param keypath - the path to keys; it also has to be in a quotation
	 * @param typestr - the type of splitter
	 * @param interp - interpreter from the local context
	 * @param keyname - the name of "key" field in the generated key-value map
	 * @param valuename - the name of "value" field in the generated key-value map
	 * @return - the split sequence
	 */
	static OntCollection splitCol(OntCollection col, Object chkpath, Object keypath, 
			String typestr, Interp interp, String keyname, String valuename)
	{
		OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);
		LocalContext konto = interp.konto;

		SPLITTER type;
		// Any other type string throws; splitCol accepts all four names, while splitColRdd accepts
		// only the first three.
		if (typestr.equals("different"))
		    type = SPLITTER.DIFFERENT;
		else if (typestr.equals("starts"))
			type = SPLITTER.STARTS;
		else if (typestr.equals("ends"))
			type = SPLITTER.ENDS;
		else if (typestr.equals("between"))
			type = SPLITTER.BETWEEN;
		else
			throw new RuntimeException("Invalid type in function split-col/3");
		OntCollection oc = OntCC.newCol(CollectionType.UNDEF_COL);
		// key keeps its initial value until the first match, so values before the first matching
		// element are grouped under that initial key.
		Object key = "";
		int i = 0;
		Object res;
		Object previous = null;
		switch(type)
		{
		case STARTS:
			for (Object ooo:col)
			{
				ooo = ObjectContainer.getObject(ooo);
				// The condition is evaluated with the element, its position i and the previous
				// element; previous is null for the first element.
				res = interp.eval(ooo, chkpath, i, previous);
				if (Interp.isTrue(res))
				{
					// A fragment is emitted only when values have been collected, so a match on
					// the very first element emits nothing yet.
					if (!oc.isEmpty())
					{
						result.addAllTyped(konto.createKeyValueMap(key, oc, keyname, valuename));
					}
					oc.clear();
					// The key of the new fragment is evaluated on the element that starts it; e.g.
					// values 1 5 2 6 split where the value exceeds 4, keyed by the value itself,
					// give (initial key, 1), (5, 5 2) and (6, 6).
					key = interp.eval(ooo, keypath, i, previous);
				}
				oc.addAllTyped(ooo);
				previous = ooo;
				i++;
			}
			// The last fragment is emitted after the loop unconditionally, so an empty input still
			// yields one map with the initial key and an empty fragment.
			result.addAllTyped(konto.createKeyValueMap(key, oc, keyname, valuename));
			break;
		// DIFFERENT, ENDS and BETWEEN fall through here and return the empty result.
		default:
			break;
		}
		return result;
	}

	/**
	 * A static method for the implementation of the split-sequence function with 2 arguments
	 * @param col - all input values
	 * @param chkpath - the condition marking the first element of a fragment; has to be in a quotation
	 * @param typestr - the type of splitter
	 * @param interp - interpreter from the local context
	 * @param keyname - the name of "key" field in the generated key map
	 * @param indx - the current element index in the main sequence
	 * @param previous - the previous element in the main sequence if any
	 * @return - the split sequence
	 */
	static OntCollection splitColRdd(OntCollection col, Object chkpath, 
			String typestr, Interp interp, String keyname, Integer indx, Object previous)
	{
		// An input that Interp.isFalse accepts returns null before the type string is checked.
		if (Interp.isFalse(col))
			return null;
		OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);
		LocalContext konto = interp.konto;

		SPLITTER type;
		if (typestr.equals("different"))
		    type = SPLITTER.DIFFERENT;
		else if (typestr.equals("starts"))
			type = SPLITTER.STARTS;
		else if (typestr.equals("ends"))
			type = SPLITTER.ENDS;
		else
			throw new RuntimeException("The invalid type ("+typestr+") in the 3rd argument of split-col/3");
		OntCollection oc = OntCC.newCol(CollectionType.UNDEF_COL);
		Object res;
		switch(type)
		{
		case STARTS:
			for (Object ooo:col)
			{
				ooo = ObjectContainer.getObject(ooo);
				// Every element is evaluated with the same indx and previous given by the caller,
				// not with per-element positions as in splitCol.
				res = interp.eval(ooo, chkpath, indx, previous);
				if (Interp.isTrue(res))
				{
					if (!oc.isEmpty())
					{
						// Fragments are wrapped by createKeyMap under the field named keyname; no
						// key expression is involved, unlike splitCol.
						result.addAllTyped(konto.createKeyMap(oc, keyname));
					}
					oc.clear();
				}
				oc.addAllTyped(ooo);
			}
			// As in splitCol, the final fragment is always emitted after the loop.
			result.addAllTyped(konto.createKeyMap(oc, keyname));
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Splits the context into fragments, each starting at an element for which the condition
	 * in the first argument is true, and returns a sequence of maps holding the fragments
	 * under the key named by the second argument.
	 */
	static class FunSplitSequence2 extends BuiltInFunction
	{
		FunSplitSequence2()
		{
			super("split-sequence", 2, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			// An empty context throws here, so the null return of splitColRdd for empty input is
			// not reached from this function.
			if (Interp.isFalse(o))
				throw new RuntimeException("Empty context for split-sequence/2");
			Object chkpath = getSingleArg(1);

			String keyname = getStringArg(2);
			// The splitter type is fixed to "starts"; the current position and previous value of
			// this call are forwarded as indx and previous.
			return BaseFuncs.splitColRdd(o, chkpath, "starts", lc.getInterp(), keyname, getIndex(), getPrevious());
		}
	}

	/**
	 * Splits the context into fragments, each starting at an element for which the condition
	 * in the first argument is true, and returns a sequence of key-value maps: the key is the value
	 * of the second argument for the starting element, the value is the fragment.
	 * <br>
	 * Arguments: the first argument must be a quoted expression for the condition;
	 * the second argument must be a quoted expression for the key;
	 * the third argument must be "different"/"starts"/"ends"/"between" depending on the purpose of the splitting;
	 * the map fields are named "key" and "value".
	 */
	static class FunSplitSequence3 extends BuiltInFunction
	{
		FunSplitSequence3()
		{
			super("split-sequence", 3, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object chkpath = getSingleArg(1);
			
			Object keypath = getSingleArg(2);
			// The type string decides the splitter; only "starts" yields fragments and the other
			// accepted names give an empty sequence.
			String typestr = getStringArg(3);
			return BaseFuncs.splitCol(o, chkpath, keypath, typestr, lc.getInterp(), "key", "value");
		}
	}

	/**
	 * Same as split-sequence/3, with the fourth and fifth arguments giving the names
	 * of the key and value fields of the generated maps.
	 */
	static class FunSplitSequence5 extends BuiltInFunction
	{
		FunSplitSequence5()
		{
			super("split-sequence", 5, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object chkpath = getSingleArg(1);
			
			Object keypath = getSingleArg(2);
			String typestr = getStringArg(3);

			String keyname = getStringArg(4);
			String valuenm = getStringArg(5);
			// Identical to split-sequence/3 except that the map field names come from the fourth
			// and fifth arguments.
			return BaseFuncs.splitCol(o, chkpath, keypath, typestr, lc.getInterp(), keyname, valuenm);
		}
	}

	/**
	 * Folds the context from the left using the binary function
	 * defined in the argument
	 */
	static class FunReduceLeft1 extends BuiltInFunction
	{
		FunReduceLeft1()
		{
			super("reduce-left", 1, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection o = getContext();
			Object fun = getSingleArg(1);
			
			// The function may be a FunctionId entity or an anonymous function token; anything
			// else throws before the context is read.
			if (!(fun instanceof Token) && !(fun instanceof FunctionId))
				throw new RuntimeException("The 1st argument must be a function entity or an anonymous function in builtin reduce-left/1");
			int size = o.size();
			// An empty context returns null and a one-element context returns that element without
			// calling the function.
			if (size == 0)
				return null;
			if (size == 1)
				return o.get(0);
			Object result = o.get(0);
			// Slot 0 stays null; slots 1 and 2 carry the running result and the next element and
			// are reused each step; e.g. 1 2 3 with plus computes plus(1,2) = 3, then plus(3,3) =
			// 6.
			Object[] rargs = new Object[3];
			rargs[0] = null;
			for (int i = 1; i < size; i++)
			{
				rargs[1] = result;
				rargs[2] = o.get(i);
				result = Helper.applyFunction(lc, null, null, null, fun, rargs);
			}
			return result;
		}
	}
	
	// Step kinds used by conduct: BREAK emits a value and resets the accumulator, CONTINUE
	// replaces the accumulator, STOP emits and ends the input, ERROR throws with the evaluated
	// value as message.
	private enum Transitions { BREAK, CONTINUE, STOP, ERROR };
	// One rule of a state machine run by conduct; rules are grouped per state and tried in list
	// order.
	private static class Instruction
	{
		String state;
		/**
		 * Evaluated on the current input element with its position and previous element; the first
		 * rule whose result is true fires.
		 */
		Object condition;
		Object newvalue;
		Transitions step;
		String newstate;
		
		/**
		 * Only read on BREAK: evaluated on the current element to give the accumulator's new
		 * starting value.
		 */
		Object init;
		/**
		 * When true, the input element is not advanced after the rule fires, so the same element
		 * is handled again in newstate.
		 */
		boolean thesame;
	}
	
	// A complete program for conduct: the rules per state name, the accumulator variable and its
	// initial value.
	private static class IterProg
	{
		/**
		 * Slot of the local variable that holds the accumulator while conduct runs.
		 */
		Integer collectvarnum;
		/**
		 * Evaluated with no input value before the first element to give the accumulator's first
		 * content.
		 */
		Object initval;
		/**
		 * Rules keyed by state name; processing begins with the list stored under "start".
		 */
		Map<String, List<Instruction>> code;
	}
	
	// Runs prog over input as a state machine: each element is matched against the current state's
	// rules, which update the accumulator, emit values to the result or move to another state.
	static OntCollection conduct(LocalContext lc, OntCollection input, IterProg prog) {
		Interp interp = lc.getInterp();
		Map<String, List<Instruction>> program = prog.code;
		Integer collectvarnum = prog.collectvarnum;
		Object initval = prog.initval;
		// The accumulator variable is reset on every run, so values from an earlier run do not
		// leak in.
		lc.getVars().putVarValue(collectvarnum, interp.eval(null, initval, null, null));
		// previous starts as Boolean false, not null, for the first element's evaluations.
		Object previous = false;
		Integer indx = -1;
		String curstate = "start";
		OntCollection result = OntCC.newCol();
		List<Instruction> curinstr;
		Object newval;
		boolean success;
		boolean thesame = false;
		Set<Instruction> sameset = new HashSet<Instruction>();

		Iterator inputIter = input.iterator();
		// An empty input skips the loop entirely, so the result holds only the initial accumulator
		// value.
		if (inputIter.hasNext()) {
			Object ooo = inputIter.next();
		    inputLoop:
		    while (ooo != null)
		    {
			    // indx grows on every pass, including passes that reprocess the same element
			    // through thesame, so a reprocessed element is seen with a higher position.
			    indx++;
			    curinstr = program.get(curstate);
			    success = false;
			    // Rules are tried in order and the first true condition wins; the break at the end
			    // of the loop body stops after one rule fires.
			    for (Instruction instr:curinstr) {
				    if (!Interp.isTrue(interp.eval(ooo, instr.condition, indx, previous)))
					    continue;
				    success = true;
				    thesame = instr.thesame;
				    newval = Helper.getNormalized(interp.eval(ooo, instr.newvalue, indx, previous));
				    // ERROR throws before the step runs, so no state change or accumulator update
				    // happens.
				    if (instr.step == Transitions.ERROR)
					    throw new RuntimeException("Composer reports error at value "+ Helper.shortenString(ooo)+": "+newval);
					// Loop guard: a thesame rule that fires twice before any advancing rule clears
					// sameset throws, e.g. rule A moves to state s2 without advancing and s2's
					// rule returns to A on the same element.
					if (thesame) {
						if (sameset.contains(instr))
							throw new RuntimeException("Loop for value " + Helper.shortenString(ooo) + " in state " + curstate + " (through continue-s/break-s instructions)");
						sameset.add(instr);
					}
				    switch(instr.step) {
				    case BREAK:
					    // A rule that advances the input clears the loop guard, since a new
					    // element will be seen next.
					    if (!thesame)
						    sameset.clear();
						result.addAllTyped(newval);
						// On BREAK the emitted value is newvalue and the accumulator restarts from
						// init, evaluated on the same element.
						Object init = Helper.getNormalized(interp.eval(ooo, instr.init, indx, previous));
						lc.getVars().putVarValue(collectvarnum, init);
						curstate = instr.newstate;
						break;
				    case CONTINUE:
					    if (!thesame)
						    sameset.clear();
						lc.getVars().putVarValue(collectvarnum, newval);
						curstate = instr.newstate;
						break;
					// STOP appends newvalue and leaves the outer loop; the final accumulator is
					// still appended below.
					case STOP:
						result.addAllTyped(newval);
						break inputLoop;
				    }
				    break;
			    }
			    // No rule matched the element in the current state, which is treated as an error
			    // rather than skipped.
			    if (!success)
				    throw new RuntimeException("Failed to handle value "+ Helper.shortenString(ooo)+" at state "+curstate);
			    // The input moves forward only when the firing rule did not ask for the same
			    // element; at the end ooo becomes null, which ends the loop.
			    if (!thesame)
			    {
				    previous = ooo;
					if (inputIter.hasNext())
						ooo = inputIter.next();
					else
						ooo = null;
			    }
		    }
		}
		// After the input ends or STOP fires, the accumulator's current value is appended last;
		// e.g. initval 0 and a single CONTINUE rule adding each element to it gives, for input 1 2
		// 3, a result of just 6.
		result.addAllTyped(lc.getVars().getVarValue(collectvarnum));
		return result;
	}
	
	// Looks up the current value, or each member when it is a collection, in the named index and
	// gathers the stored value sets into one collection.
	static class FunIndexValues2 extends  BuiltInFunction {
		
		final Map<String, Map<Object, Set>> indexes;
		
		FunIndexValues2(Map<String, Map<Object, Set>> ixs) {
			super("index-values", 1, T.ELEMENT_WISE);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			Map<Object, Set> index = indexes.get(indexname);
			// A name that index/1, index/3 or index/4 never created throws instead of giving an
			// empty result.
			if (index == null)
				throw new RuntimeException("Index '"+indexname+"\" does not exist in index-values/1");
			Object e = getCurrentValue();
			Object o = ObjectContainer.getObject(e);
			OntCollection result = OntCC.newCol();
			// Keys absent from the index are skipped silently; present keys contribute their whole
			// stored set.
			if (o instanceof OntCollection) {
				for (Object oo:(OntCollection)o)
					if (index.containsKey(oo))
						result.addAllTyped(index.get(oo));
			}
			else if (index.containsKey(o))
				result.addAllTyped(index.get(o));
			return result;
		}
	}

	// Returns every key of the named index as one collection; an unknown name throws.
	static class FunIndexKeys1 extends  BuiltInFunction {
		
		final Map<String, Map<Object, Set>> indexes;
		
		FunIndexKeys1(Map<String, Map<Object, Set>> ixs) {
			super("index-keys", 1, T.STATIC);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String ind = getStringArg(1);
			Map<Object, Set> index = indexes.get(ind);
			if (index == null)
				throw new RuntimeException("Index '"+ind+"\" does not exist in index-keys/1");
			OntCollection result = OntCC.newCol();
			// The key set is handed over whole; its order is that of the underlying HashMap.
			result.addAllTyped(index.keySet());
			return result;
		}
	}

	// Removes an entire named index from the shared map and returns true; an unknown name throws.
	static class FunIndexDelete1 extends  BuiltInFunction {

		final Map<String, Map<Object, Set>> indexes;

		FunIndexDelete1(Map<String, Map<Object, Set>> ixs) {
			super("index-delete", 1, T.STATIC);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			Map<Object, Set> index = indexes.get(indexname);
			if (index == null)
				throw new RuntimeException("Index with name \""+indexname+"\" not found");
			indexes.remove(indexname);
			return true;
		}
	}
	
	// Removes the current value as a key from the named index; true when a key was removed.
	static class FunIndexRemoveKey1 extends  BuiltInFunction {

		final Map<String, Map<Object, Set>> indexes;

		FunIndexRemoveKey1(Map<String, Map<Object, Set>> ixs) {
			super("index-remove-key", 1, T.ELEMENT_WISE);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			Object key = getCurrentValue();
			Map<Object, Set> index = indexes.get(indexname);
			if (index == null)
				throw new RuntimeException("Index with name \""+indexname+"\" not found");
			// Only String keys are removed; a non-String current value, or a key not in the index,
			// returns false without error.
			if (key instanceof String) {
				if (index.containsKey(key)) {
					index.remove(key);
					return true;
				}
			}
			return false;
		}
	}

	// Builds or extends a named index over a domain collection: for each element a quoted key
	// expression gives the keys and a quoted value expression the values stored under them.
	static class FunIndex4 extends  BuiltInFunction {
		
		final Map<String, Map<Object, Set>> indexes;
		
		FunIndex4(Map<String, Map<Object, Set>> ixs) {
			super("index", 4, T.STATIC);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			Object domobj = getArg(2);
			Token key = getQuotedArg(3);
			Token indexed = getQuotedArg(4);
			if (indexname == null)
				throw new RuntimeException("The 1st argument (index name) must be a string");
			if (indexed == null)
				throw new RuntimeException("The 4th argument (value) must be a quoted expression");
			if (key == null)
				throw new RuntimeException("The 3rd argument (key) must be a quoted expression");
			Map<Object, Set> index = indexes.get(indexname);
			// An existing index is extended in place rather than replaced, so repeated calls
			// accumulate entries.
			if (index == null)
				index = new HashMap<Object, Set>();
			Set s;
			Object indexingVal;
			Object indexedElem;
			OntCollection oc;
			OntCollection ioc;
			Interp interp = lc.getInterp();
			// The domain check comes after the name and quotation checks, so a non-collection
			// domain is reported only when those pass.
			if (!(domobj instanceof OntCollection))
				throw new RuntimeException("The domain of index must be a collection");
			int indx = 0;
			for (Object oo:(OntCollection)domobj) {
				// Key and value expressions are evaluated on the element with its position in the
				// domain and no previous value.
				indexingVal = interp.eval(oo, key, indx, null);
				// Both results are wrapped as collections so every key value is linked to every
				// indexed value; e.g. an element with keys a b and value x gives a → {x} and b →
				// {x}.
				oc = Helper.wrapInCol(indexingVal);

				indexedElem = interp.eval(oo, indexed, indx, null);
				ioc = Helper.wrapInCol(indexedElem);
				indx++;
				
				for (Object val:oc) {
					if (index.containsKey(val))
						s = index.get(val);
					else {
						// Each key gets a HashSet, so a value indexed twice under the same key is
						// stored once.
						s = new HashSet();
						index.put(val, s);
					}
					for (Object el:ioc) {
						s.add(el);
					}
				}
			}
			// Storing the index back is what makes a newly created index visible to the other
			// index functions.
			indexes.put(indexname, index);
			return Boolean.TRUE;
		}
	}

	// Adds the given key(s) and value(s) directly to a named index, creating the index when it is
	// missing; returns true.
	static class FunIndex3 extends  BuiltInFunction {
		
		final Map<String, Map<Object, Set>> indexes;
		
		FunIndex3(Map<String, Map<Object, Set>> ixs) {
			super("index", 3, T.STATIC);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			Object key = getArg(2);
			Object value = getArg(3);
			if (indexname == null)
				throw new RuntimeException("The 1st argument (index name) must be a string in index/3");
			// Keys and values judged false by Interp.isFalse, such as an empty collection, throw
			// rather than adding nothing.
			if (Interp.isFalse(key))
				throw new RuntimeException("The key in 2nd argument is empty in index/3");
			if (Interp.isFalse(value))
				throw new RuntimeException("The value in 3rd argument is empty in index/3");
			Map<Object, Set> index = indexes.get(indexname);
			if (index == null)
				index = new HashMap<Object, Set>();
			lc.getInterp();
			Set s;
			OntCollection oc;
			OntCollection ioc;

			// Scalars are wrapped as one-element collections; e.g. index('ix', 'a', (1 2)) gives a
			// → {1, 2}, and a later index('ix', 'a', (2 3)) makes it {1, 2, 3}.
			oc = key instanceof OntCollection? (OntCollection)key:OntCC.singleton(key);
			ioc = value instanceof OntCollection? (OntCollection)value:OntCC.singleton(value);
			
			for (Object val:oc) {
				if (index.containsKey(val))
					s = index.get(val);
				else {
					s = new HashSet();
					index.put(val, s);
				}
				for (Object el:ioc) {
					s.add(el);
				}
			}
			indexes.put(indexname, index);
			return Boolean.TRUE;
		}
	}

	// Ensures an index with the given name exists; an existing index is kept as it is, so this
	// call never clears entries.
	static class FunIndex1 extends  BuiltInFunction {
		
		final Map<String, Map<Object, Set>> indexes;
		
		FunIndex1(Map<String, Map<Object, Set>> ixs) {
			super("index", 1, T.STATIC);
			indexes = ixs;
		}
		@Override
		public Object call(LocalContext lc) {
			String indexname = getStringArg(1);
			if (indexname == null)
				throw new RuntimeException("The 1st argument (index name) must be a string");
			Map<Object, Set> index = indexes.get(indexname);
			// A missing index is created empty; the put below also re-stores an existing one
			// unchanged.
			if (index == null)
				index = new HashMap<Object, Set>();
			indexes.put(indexname, index);
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Returns the context value if it is a string containing the string in the argument
	 */
	static class FunContains1 extends BuiltInFunction
	{
		FunContains1()
		{
			super("contains", 1, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			Object oo = getSingleArg(1);
			oo = ObjectContainer.getObject(oo);
			// A collection argument is reduced to its first element, so only that string is
			// searched for.
			if (oo instanceof OntCollection)
				oo = ((OntCollection)oo).get(0);
			// A non-string argument yields null, while a non-string current value (below) yields
			// an empty collection.
			if (oo instanceof String) {
				String s = (String)oo;
				Object str = getCurrentValue();
				str = ObjectContainer.getObject(str);
				if (str instanceof String) {
					// Plain substring test with String.indexOf; e.g. current value "hello" with
					// argument "ell" gives position 1 and "hello" is returned inside a data
					// collection.
					int idx = ((String)str).indexOf(s);
					if (idx >= 0)
						result.add(str);
				}
				return result;
			}
			else
				return null;
		}
	}

	/**
	 * Enumerates URIs of all non-object properties of the context
	 */
	static class FunTKeys0 extends BuiltInFunction
	{
		FunTKeys0()
		{
			super("tkeys", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object oo = ObjectContainer.getObject(getCurrentValue());
			// Only ObjectIds that lc.isMap accepts are read; any other value yields an empty
			// collection.
			if (oo instanceof ObjectId && lc.isMap(oo))
				result.addAllTyped(MapHelper.getTKeys(lc.getWorker(), ((ObjectId)oo).id()));
			return result;
		}
	}

	/**
	 * Enumerates URIs of all object properties of the context
	 */
	static class FunOKeys0 extends BuiltInFunction
	{
		FunOKeys0()
		{
			super("okeys", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object oo = getCurrentValue();
			oo = ObjectContainer.getObject(oo);
			// Same guard as tkeys/0, but MapHelper.getOKeys supplies the object-property keys.
			if (oo instanceof ObjectId && lc.isMap(oo))
				result.addAllTyped(MapHelper.getOKeys(lc.getWorker(), ((ObjectId)oo).id()));
			return result;
		}
	}

	/**
	 * Extracts the value stored in the context map under the key given by the string argument
	 */
	static class FunGetKeyValue1 extends BuiltInFunction
	{
		FunGetKeyValue1()
		{
			super("get-key-value", 1, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			String key = getStringArg(1);
			Object oo = getCurrentValue();
			oo = ObjectContainer.getObject(oo);
			if (oo instanceof ObjectId && lc.isMap(oo))
			{
				ObjectId map = (ObjectId)oo;
				PropertyId prop;
				Object res = null;
				// The key string is resolved to a property of the map; which branch runs depends
				// on the kind of property returned.
				prop = lc.getMapKey(map, key);
				// A TPropertyId is read through the worker's strings lookup for that map and
				// property.
				if (prop instanceof TPropertyId)
				{
					TPropertyId tprop = (TPropertyId)prop;
					res = lc.getWorker().strings(map.id(), tprop.id());
				}
				else if (prop instanceof OPropertyId)
				{
					// An OPropertyId is read through the worker's objects lookup and the result
					// converted to ObjectIds.
					OPropertyId oprop = (OPropertyId)prop;
					res = ObjectId.convert(lc.getWorker(), lc.getWorker().objects(map.id(), oprop.id()));
				}
				// When the key is unknown or holds nothing, the result stays an empty collection.
				if (res != null)
					result.addAllTyped(res);
			}
			return result;
		}
	}

	/**
	 * Reads a file from the disk
	 */
	static class FunRead1 extends BuiltInFunction
	{
		FunRead1()
		{
			super("read", 1, T.STATIC, "0-1s");
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String name = getStringArg(1);
			try
			{
				// The name goes through Helper.getProtocolStream and the bytes are decoded as
				// UTF-8.
				InputStream is = Helper.getProtocolStream(name) ;
				Reader reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
				try
				{
					// Reads in chunks of up to 1000 chars until read returns -1, so files of any
					// length end up in one string.
					char[] buf = new char[1000];
					int i;
					StringBuilder sb = new StringBuilder();
					while(true)
					{
						i = reader.read(buf);
						if (i == -1)
							break;
						sb.append(buf,0,i);
					}
					result.addAllTyped(sb.toString());
					return result;
				}
				finally
				{
					// The reader is closed on both success and failure of the read loop.
					reader.close();
				}
			}
			catch (Exception e)
			{
				// Any failure, including opening the stream, is rethrown as a RuntimeException
				// naming the file and keeping the cause.
				throw new RuntimeException("File read error ("+name+"): "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads a file from the disk with specific encoding
	 */
	static class FunRead2 extends BuiltInFunction
	{
		FunRead2()
		{
			super("read", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
			String name = getStringArg(1);
			String enc = getStringArg(2);
			try
			{
				// Same loop as read/1, but Helper.getProtocolReader builds the reader with the
				// caller's encoding name.
				Reader reader = Helper.getProtocolReader(name, enc);
				try
				{
					char[] buf = new char[1000];
					int i;
					StringBuilder sb = new StringBuilder();
					while(true)
					{
						i = reader.read(buf);
						if (i == -1)
							break;
						sb.append(buf,0,i);
					}
					result.addAllTyped(sb.toString());
					return result;
				}
				finally
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("File read error ("+name+"): "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Parses XML string and loads the corresponding XML DOM into the BOX
	 */
	static class FunReadXML0 extends LibrettoFunction
	{
		FunReadXML0()
		{
			super("read-xml", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
			String xml = getCurrentString("read-xml/0");
			BoxWorker worker = lc.getWorker();
			// Parsed XML always goes into the ontology that getXMLHeap returns, not into the
			// caller's ontology.
			int ontid = lc.getLE().getXMLHeap();
			int xmlid;
			try
			{
				// The string is encoded to UTF-8 bytes and parsed from memory; the id returned by
				// importXML becomes the resulting ObjectId.
				xmlid = XMLHelper.importXML(worker, ontid, 
						    new ByteArrayInputStream(xml.getBytes("UTF-8")));
			}
			catch (Exception e)
			{
				throw new RuntimeException("XML string read error: "+e.getMessage()+"in read-xml/0", e);
			}
			return ObjectId.newId(worker, xmlid);
		}
	}

	/**
	 * Reads XML 1.0 file from disk and makes a DOM representation
	 */
	static class FunReadXML1 extends LibrettoFunction
	{
		FunReadXML1()
		{
			super("read-xml", 1, T.STATIC, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			BoxWorker worker = lc.getWorker();
			int ontid = lc.getLE().getXMLHeap();
			int xmlid;
			InputStream is = null;
			try
			{
				is = Helper.getProtocolStream(filename);
				xmlid = XMLHelper.importXML(lc.getWorker(), ontid, is);
			}
			catch (Exception e)
			{
				throw new RuntimeException("XML file read error: "+e.getMessage()+"in read-xml/1", e);
			}
			finally
			{
				// Closing the stream is attempted whether or not the import failed, and a failure
				// to close is ignored so it cannot hide the import result.
				if (is != null)
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
			}
			return ObjectId.newId(worker, xmlid);
		}
	}

	/**
	 * Parses an HTML string and loads the corresponding DOM tree into the 
	 * built-in heap of XML elements; default encoding = UTF-8
	 */
	static class FunReadHTML0 extends LibrettoFunction
	{
		FunReadHTML0()
		{
			super("read-html", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
			String xml = getCurrentString("read-html/0");
			int ontid = lc.getLE().getXMLHeap();
			BoxWorker worker = lc.getWorker();
			int xmlid;
			try
			{
				// The string is encoded as UTF-8 and the same encoding name is passed to
				// importHTML, so the bytes and the declared encoding agree.
				xmlid = XMLHelper.importHTML(worker, ontid, new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
			}
			catch (Exception e)
			{
				throw new RuntimeException("HTML string read error: "+e.getMessage()+"in read-html/0", e);
			}
			return ObjectId.newId(worker, xmlid);
		}
	}

	/**
	 * Parses an HTML file and loads the corresponding DOM tree into the 
	 * built-in heap of XML elements
	 */
	static class FunReadHTML2 extends LibrettoFunction
	{
		FunReadHTML2()
		{
			super("read-html", 2, T.STATIC, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			String encoding = getStringArg(2);
			BoxWorker worker = lc.getWorker();
			int ontid = lc.getLE().getXMLHeap();
			int xmlid;
			InputStream is = null;
			try
			{
				is = Helper.getProtocolStream(filename);
				// Unlike read-html/0, the caller's encoding is passed to the HTML parser; the
				// stream is closed in the finally block below.
				xmlid = XMLHelper.importHTML(lc.getWorker(), ontid, is, encoding);
			}
			catch (Exception e)
			{
				throw new RuntimeException("HTML file "+filename+" read error: "+e.getMessage(), e);
			}
			finally
			{
				if (is != null)
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
			}
			return ObjectId.newId(worker, xmlid);
		}
	}

	/**
	 * Writes a string into a file
	 */
	static class FunWrite2 extends BuiltInFunction
	{
		FunWrite2()
		{
			super("write", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String name = getStringArg(1);
        	Object contents = getArg(2);
        	// A one-element collection is unwrapped so the file receives its value's toString, not
        	// the collection's.
        	if (contents instanceof OntCollection)
        	{
        		OntCollection oc = (OntCollection)contents;
        		if (oc.size() == 1)
        			contents = oc.get(0);
        	}
			try
			{
				// The file is opened with FileOutputStream, which truncates an existing file, and
				// written as UTF-8; the writer is closed in finally.
				Writer writer = new OutputStreamWriter(new FileOutputStream(name),"utf-8");
				try
				{
		            writer.append(contents.toString());
		            writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error in writing to file ("+name+"): "+e.getMessage(), e);
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Writes a string into a file in a specified encoding
	 */
	static class FunWrite3 extends BuiltInFunction
	{
		FunWrite3()
		{
			super("write", 3, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String name = getStringArg(1);
        	Object contents = getArg(2);
        	String enc = getStringArg(3);

        	if (contents instanceof OntCollection)
        	{
        		OntCollection oc = (OntCollection)contents;
        		if (oc.size() == 1)
        			contents = oc.get(0);
        	}

        	try
			{
				FileOutputStream fos = new FileOutputStream(name);
				Writer writer;
				try
				{
					// An unsupported encoding name makes OutputStreamWriter throw
					// UnsupportedEncodingException, an IOException; the stream opened above is
					// closed before the exception is rethrown.
					writer = new OutputStreamWriter(fos,enc);
				}
				catch (IOException e)
				{
					fos.close();
					throw e;
				}
				try
				{
		            writer.append(contents.toString());
		            writer.flush();
				}
				finally
				{
					writer.close();
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error in writing to file ("+name+"): "+e.getMessage(), e);
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Persists an XML document into a XML file
	 */
	static class FunWriteXML2 extends LibrettoFunction
	{
		FunWriteXML2()
		{
			super("write-xml", 2, T.STATIC, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
			String name = getStringArg(1);
        	Object root = getSingleArg(2);

        	if (!(root instanceof ObjectId))
        		throw new RuntimeException("The 2nd argument must be an XML object");
        	int xid = ((ObjectId)root).id();
        	Integer did = null;
        	BoxWorker w = lc.getWorker();
        	// An element that is an instance of XELEM_ID is exported through a document that
        	// XMLFuncs.newDoc creates in the element's ontology; xid then points to that document.
        	if (RHelper.isInstanceOf(w, xid, lc.XELEM_ID))
        	{
        		int onto = w.ontology(xid);
        		did = XMLFuncs.newDoc(lc, xid, onto);
        		xid = did.intValue();
        	}
			try
			{
				File xml = new File(name);
		        XMLHelper.exportXML(lc.getWorker(), xml, xid);
		        // The document made for an element is deleted after export, so write-xml/2 leaves
		        // the box as it found it.
		        if (did != null)
		        	w.write().delete(did);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error in writing to XML file ("+name+"): "+e.getMessage(), e);
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * Persists an XML document into a string
	 */
	static class FunWriteXML0 extends LibrettoFunction
	{
		FunWriteXML0()
		{
			super("write-xml", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
		}
		@Override
		public Object call(LocalContext lc) {
        	Object root = getCurrentValue();

        	if (!(root instanceof ObjectId))
        		throw new RuntimeException("The context value must be an XML object");
        	int xid = ((ObjectId)root).id();
        	Integer did = null;
        	BoxWorker w = lc.getWorker();
        	// Same element-to-document step as write-xml/2, but the XML goes to a StringWriter and
        	// comes back as a string.
        	if (RHelper.isInstanceOf(w, xid, lc.XELEM_ID))
        	{
        		int onto = w.ontology(xid);
        		did = XMLFuncs.newDoc(lc, xid, onto);
        		xid = did.intValue();
        	}

        	String xml = null;
			try
			{
				StringWriter sw = new StringWriter();
		        XMLHelper.exportXML(lc.getWorker(), sw, xid);
		        xml = sw.toString();
		        if (did != null)
		        	w.write().delete(did);
		        return xml;
		    }
			catch (Exception e)
			{
				throw new RuntimeException("Error in writing to XML string: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * Displays the contents of the current sequence - for testing purposes
	 */
	static class FunPrint0 extends BuiltInFunction
	{
		FunPrint0()
		{
			super("print", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object oo = getCurrentValue();
			// Output goes to the handler's PrintWriter, flushed after each value so output appears
			// in step with evaluation.
			PrintWriter pw = lc.getHandler().getPrintWriter();
			pw.print(oo);
			pw.flush();
			result.addAllTyped(oo);
			// The value is returned unchanged, so print can sit in the middle of a pipeline.
			return oo;
		}
	}

	/**
	 * Displays the contents of the current sequence with a \n at the end- for testing purposes
	 */
	static class FunPrintln0 extends BuiltInFunction
	{
		FunPrintln0()
		{
			super("println", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			OntCollection result = OntCC.newCol();
			Object oo = getCurrentValue();
			PrintWriter pw = lc.getHandler().getPrintWriter();
			pw.println(oo);
			pw.flush();
			result.addAllTyped(oo);
			return oo;
		}
	}

	/**
	 * Returns the argument value as is
	 */
	static class FunVoid1 extends BuiltInFunction
	{
		FunVoid1()
		{
			super("void", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			// The argument is returned as a single value, passed through unchanged.
			return getSingleArg(1);
		}
	}

	/**
	 * Exits from the system with the status given in the argument
	 */
	static class FunExit1 extends BuiltInFunction
	{
		FunExit1()
		{
			super("exit", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			int n = getIntegerArg(1);
			// System.exit ends the JVM with status n; the return below is never reached.
			System.exit(n);
			return null;
		}
	}

	/**
	 * Compiles a string into another Libretto program and executes it and return the result for all values from the sequence
	 */
	static class FunEvall1 extends BuiltInFunction
	{
		FunEvall1()
		{
			super("evall", 1, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			Object quoted = getSingleArg(1);
			// A string argument is first compiled into a query; a fresh CharStream is pushed for
			// the compile and popped in finally even when compiling fails. A non-string argument,
			// such as a token, is evaluated as it is.
			if (quoted instanceof String)
			{
				CharStream in = CharStream.createCharStream();
				lc.pushIn1(in);
				try
				{
					quoted = lc.getHandler().createQuery(lc, (String)quoted).getQuery();
				}
				finally
				{
					lc.popIn1();
				}
			}
			// The query runs with the current value as input and this call's position and previous
			// value.
			return lc.getInterp().eval(getCurrentValue(), quoted, getIndex(), getPrevious());
		}
	}

	/**
	 * Compiles a string from the sequence into another Libretto query , executes it with null input and return the result for all values from the sequence
	 */
	static class FunEval0 extends BuiltInFunction
	{
		FunEval0()
		{
			super("eval", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// Here the current value itself is the program text; it is compiled the same way as in
			// evall/1.
			Object quoted = getCurrentValue();
			if (quoted instanceof String)
			{
				CharStream in = CharStream.createCharStream();
				lc.pushIn1(in);
				try
				{
					quoted = lc.getHandler().createQuery(lc, (String)quoted).getQuery();
				}
				finally
				{
					lc.popIn1();
				}
			}
			// The compiled query runs with null as its input value, so it cannot read the current
			// value.
			return lc.getInterp().eval(null, quoted, getIndex(), getPrevious());
		}
	}
	/**
	 * Compiles entire text representing the current value into a Libretto program and executes it and shows results
	 */
	static class FunExecute0 extends BuiltInFunction
	{
		FunExecute0()
		{
			super("execute", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			String program = getCurrentString("execute/0");
			// The empty PROGRAM token is filled with one child per statement during execution;
			// those children are paired with results below.
			Token prog = new Token(TokenType.PROGRAM, 0, null);
			CharStream in = CharStream.createCharStream();
			// The new CharStream is pushed before it is loaded with the program text and must be
			// popped on every exit path.
			lc.pushIn1(in);
			in.rewindCharStream(new StringReader(program));
			Iterator chain;
			try
			{
			    // A RuntimeException from execution closes the stream, pops it and is rethrown
			    // with an "execute/0 reports" prefix.
			    chain = lc.getHandler().execute(prog, lc, in).iterator();
			}
			catch (RuntimeException e)
			{
				in.close();
				lc.popIn1();
				throw new RuntimeException("execute/0 reports: "+e.getMessage());
			}
			// Statement tokens are walked in step with the results, so each answer is paired with
			// the quoted statement that produced it.
			Iterator seq = prog.getSeq().iterator();
			OntCollection result = OntCC.newCol();
			Object res;
			Token curtok;
			int i = 0;
			while(chain.hasNext())
			{
				i++;
				if (i == 69)
				{
				}
				res = chain.next();
				curtok = ((Token)seq.next()).quote();
				// Answers judged false by Interp.isFalse are replaced with an empty string before
				// the map is built.
				if (Interp.isFalse(res))
					res = "";
				ObjectId obj;
				// If a map cannot hold the answer, it is retried with an empty-string answer so
				// that one bad result does not abort the rest.
				try
				{
				    obj = lc.createKeyValueMap(curtok, res, "query", "answer");
				}
				catch (Exception e)
				{
				    obj = lc.createKeyValueMap(curtok, "", "query", "answer");
				}
				result.addAllTyped(obj);
			}
			// The stream pushed at the start is popped only after all results have been collected.
			lc.popIn1();
			return result;
		}
	}

	/**
	 * Loads, compiles and executes a Libretto program from a file
	 */
	static class FunLoad1 extends BuiltInFunction
	{
		FunLoad1()
		{
			super("load", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			boolean setwasempty;
			// loadnameset lists programs being loaded; the outermost load creates it and
			// setwasempty marks that call as its owner.
			if (lc.getParser().loadnameset == null)
			{
				lc.getParser().loadnameset = new HashSet<String>();
				setwasempty = true;
			}
			else
				setwasempty = false;
			String progname = getStringArg(1);
			// Loading a name that is already being loaded throws, e.g. a program that loads itself
			// directly or through another loaded file.
			if (lc.getParser().loadnameset.contains(progname))
				throw new RuntimeException("load/1 reports: loop in loading " + progname);
			lc.getParser().loadnameset.add(progname);
			Token prog = new Token(TokenType.PROGRAM, 0, null);
			CharStream in = CharStream.createCharStream();
			lc.pushIn1(in);
			try
			{
				InputStream is = Helper.getProtocolStream(progname);
				Reader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
				in.rewindCharStream(rd);
			}
			catch (Exception e)
			{
				// On a failure to open the file the stream is popped and the name released, so a
				// later load of the same name is not reported as a loop.
				lc.popIn1();
				lc.getParser().loadnameset.remove(progname);
				throw new RuntimeException("load/1("+progname+") reports:" + e.getMessage());
			}
			Iterator chain;
			try
			{
				chain = lc.getHandler().execute(prog, lc, in).iterator();
			}
			catch (Exception e)
			{
				in.close();
				lc.popIn1();
				lc.getParser().loadnameset.remove(progname);
				throw new RuntimeException("load/1("+progname+") reports: " + e.getMessage());
			}
			// The name is released as soon as execution has produced its result chain, before the
			// results are read.
			lc.getParser().loadnameset.remove(progname);
			Iterator seq = prog.getSeq().iterator();
			OntCollection result = OntCC.newCol();
			Object res;
			Token curtok;
			int i = 0;
			while (chain.hasNext())
			{
				i++;
				if (i == 69)
				{
				}
				res = chain.next();
				// Each statement of the loaded program is quoted and paired with its answer as in
				// execute/0.
				curtok = ((Token)seq.next()).quote();
				if (Interp.isFalse(res))
					res = "";
				ObjectId obj;
				try
				{
					obj = lc.createKeyValueMap(curtok, res, "query", "answer");
				}
				catch (Exception e)
				{
					obj = lc.createKeyValueMap(curtok, "", "query", "answer");
				}
				result.addAllTyped(obj);
			}
			lc.popIn1();
			// Only the outermost load resets the set to null; nested loads leave it for their
			// caller.
			if (setwasempty)
				lc.getParser().loadnameset = null;
			return result;
		}
	}

	/**
	 * Saves the current Box ontology in a MVX file
	 */
	static class FunBoxToMvx1 extends BuiltInFunction
	{
		FunBoxToMvx1()
		{
			super("box2mvx", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			// Exports everything in the worker of the interpreter's context to the named file and
			// returns true.
			MVX.exportFile(new File(filename), lc.getInterp().konto.getWorker());
			return Boolean.TRUE;
		}
	}

	/**
	 * Import a box MVX file
	 */
	static class FunMvxToBox1 extends BuiltInFunction
	{
		FunMvxToBox1()
		{
			super("mvx2box", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			try
			{
				File file = new File(filename);
				BoxWorker worker = lc.getInterp().konto.getWorker();
				// MVX.importFile loads the file into the current worker; any failure is rethrown
				// with an "MVX reports" prefix and without the cause.
				MVX.importFile(file, worker);
			}
			catch (Exception e)
			{
				throw new RuntimeException("MVX reports: "+e.getMessage());
			}
			return Boolean.TRUE;
		}
	}

	/** Imports an OWLX file into the box as a new ontology
	 */
	static class FunOwlxToBox1 extends BuiltInFunction
	{
		FunOwlxToBox1()
		{
			super("owlx2box", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			File file = new File(stringM(1));
			try {
				BoxWorker worker = lc.getInterp().konto.getWorker();
				// The worker is wrapped in a BoxConnection for OWLXImport; failures are rethrown
				// with the file name appended and the cause kept.
				new OWLXImport().load(new BoxConnection(worker), file);
			} catch(Exception e) {
				throw new RuntimeException(e.getMessage()+" ("+file+")", e);
			}
			return Boolean.TRUE;
		}
	}

	/** Imports an OWLX file into the box as the ontology named by the 2nd argument
	 */
	static class FunOwlxToBox2 extends BuiltInFunction
	{
		FunOwlxToBox2()
		{
			super("owlx2box", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			File file = new File(stringM(1));
			String ont = stringM(2);
			try {
				BoxWorker worker = lc.getInterp().konto.getWorker();
				// Same as owlx2box/1, with the second argument passed to load as the ontology
				// name.
				new OWLXImport().load(new BoxConnection(worker), file, ont);
			} catch(Exception e) {
				throw new RuntimeException(e.getMessage()+" ("+file+")", e);
			}
			return Boolean.TRUE;
		}
	}

	/** Transforms the current Box contents into the source code of a Libretto program
	 */
	static class FunBoxToLibretto0 extends BuiltInFunction
	{
		FunBoxToLibretto0()
		{
			super("box2libretto", 0, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Writer w;
			try
			{
				w = new StringWriter();
				// generate is called with false here and true in tbox2libretto/0; the source text
				// is collected in memory and returned as a string.
				new Box2Libretto(lc.getWorker()).generate(w, false);
				w.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Function box-to-libretto: "+e.getMessage(), e);
			}
    		return w.toString();
		}
	}

	/** Transforms the current Box T-box into the source code of a Libretto program
	 */
	static class FunTboxToLibretto0 extends BuiltInFunction
	{
		FunTboxToLibretto0()
		{
			super("tbox2libretto", 0, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Writer w;
			try
			{
				w = new StringWriter();
				// Same generation as box2libretto/0 but with the flag set to true.
				new Box2Libretto(lc.getWorker()).generate(w, true);
				w.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Function tbox2libretto: "+e.getMessage());
			}
    		return w.toString();
		}
	}

	/** Exports an ontology, given as an ontology entity or a name, into a MVX file
	 * named after the SHA of the ontology name; returns the ontology entity
	 */
	static class FunBoxToRepo1 extends BuiltInFunction
	{
		FunBoxToRepo1()
		{
			super("box2repo", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			BoxWorker worker = lc.getWorker();
			Integer oid;
			String oname;
			Object onto = getSingleArg(1);
			// An ontology entity is turned into its name through the worker, since the file name
			// is derived from the name.
			if (onto instanceof OntologyId)
			{
				OntologyId oo = (OntologyId)onto;
				oid = oo.id();
			    oname = worker.name(oid);
			}
			else if (onto instanceof String)
			{
				oname = (String)onto;
				oid = worker.id(oname);
				// A name unknown to the worker is translated through the handler's mapping and
				// looked up again; failing both lookups throws.
				if (oid == null)
				{
					// try to map
					oname = lc.getHandler().getMapping().get(oname);
				}
				oid = worker.id(oname);
				if (oid  == null)
					throw new RuntimeException("Ontology not found ");
			}
			else
				throw new RuntimeException("Argument of box2repo/1 must be an ontology entity or a string");
			// The file name is Helper-style OntologyHelper.sha of the ontology name plus ".mvx",
			// created relative to the working directory.
			MVX.exportOntology(worker, new File(OntologyHelper.sha(oname)+".mvx"), oid, true);
			
			return OntologyId.newId(oid);
	    }
	}

	/**
	 * An execution construction with error handling: it evaluates the second argument for the current value;
	 * if a LabelException with the key in the first argument is thrown, it evaluates the third argument instead;
	 * a LabelException with another key is thrown further
	 * <br>
	 * Form for catching exception:
	 * <br><code>(...)label('key', {... this code may generate an exception if some condition is true ...},
	 * 						  {...this code is executed for the current value when the exception is caught ...})</code><br>
	 * the second argument must be an anonymous function or quoted expression,
	 * because its evaluation depends on the input value.
	 */
	static class FunLabel3 extends BuiltInFunction
	{
		FunLabel3()
		{
			super("label", 3, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String key = getStringArg(1);
			Object tryexp = getSingleArg(2);
			// Only the try expression is checked to be a token; the catch expression is passed to
			// eval as given.
			if (!(tryexp instanceof Token))
				throw new RuntimeException("The second argument must be an anonymous function or quoted expression in label/3");
			Object catchexp = getSingleArg(3);
			Object result;
			try
			{
				// The try expression sees the same current value, position and previous value as
				// the label call itself.
				result = lc.getInterp().eval(getCurrentValue(), tryexp, getIndex(), getPrevious());
			}
			catch (LabelException e)
			{
				// On a matching key the catch expression is evaluated on the same current value;
				// on any other key a new LabelException with that key is thrown so an enclosing
				// label can catch it, e.g. label('a', {... rollback('a') ...}, {...}).
				if (e.getKey().equals(key))
					result = lc.getInterp().eval(getCurrentValue(), catchexp, getIndex(), getPrevious());
				else
					throw new LabelException(e.getKey());
			}
			return result;
		}
	}

	/**
	 * Throws a LabelException with the key argument; it has to be wrapped in a label with the same key
	 * in a Libretto program
	 */
	static class FunRollback1 extends BuiltInFunction
	{
		FunRollback1()
		{
			super("rollback", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String key = getStringArg(1);
			// Control never returns normally; only a label/3 with an equal key turns this into a
			// value.
			throw new LabelException(key);
		}
	}

	/**
	 * Throws a RuntimeException with the argument as the message; it breaks the program running
	 */
	static class FunError1 extends BuiltInFunction
	{
		FunError1()
		{
			super("error", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String key = getStringArg(1);
			// The argument string becomes the exception message; label/3 does not catch it, since
			// it is not a LabelException.
			throw new RuntimeException(key);
		}
	}

	/**
	 * Return an iterator of integers from the first argument to the second argument with inc/dec 1
	 */
	static class FunEnum2 extends BuiltInFunction
	{
		FunEnum2()
		{
			super("enum", 2, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			int start = getIntegerArg(1);
			int end = getIntegerArg(2);
			// The step is 1 and SimpleRange derives the direction, so enum(5, 1) gives 5 4 3 2 1
			// and enum(3, 3) gives 3.
			ChoicePoint cp = new SimpleRange(start, end, 1);
			return cp;
		}
	}

	/**
	 * Return an iterator of integers from the first argument to the second argument with the absolute value
	 * of the third argument as the step; the direction follows from the start and end values
	 */
	static class FunEnum3 extends BuiltInFunction
	{
		FunEnum3()
		{
			super("enum", 3, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			int start = getIntegerArg(1);
			int end = getIntegerArg(2);
			int step = getIntegerArg(3);
			// Only the size of the step matters; its sign is replaced, so enum(1, 10, -3) gives 1
			// 4 7 10 and enum(10, 1, 3) gives 10 7 4 1.
			ChoicePoint cp = new SimpleRange(start, end, step);
			return cp;
		}
	}

	// Lazy integer range: values are produced one per next() call, and getCollection builds a full
	// copy only when asked.
	private static class SimpleRange implements ChoicePoint
	{
		final int start;
		final int end;
		final int step;
		int current;
		int pointer;
		boolean up;
		/**
		 * Counts values returned by next(); it starts at 0.
		 */
		int counter;
		OntCollection collection = null;
		SimpleRange(int s, int e, int st)
		{
			start = s;
			end = e;
			counter = 0;
			// A zero step is rejected because the range would never reach its end.
			if (st == 0)
				throw new RuntimeException("The step of enum must not be zero");
			// An ascending range needs start < end; equal bounds count as descending, which still
			// yields the single value start.
			if (s<e)
			{
				step = Math.abs(st);
				up = true;
			}
			else
			{
				step = -Math.abs(st);
				up = false;
			}
			current = start;
		}

		@Override
		public boolean hasNext()
		{
			// Inclusive end: an ascending range ends once current exceeds end, a descending one
			// once it drops below.
			return (up && current <= end) || (!up && current >= end);
		}

		@Override
		public Object next()
		{
			// Returns the value before advancing, so current always holds the next value to hand
			// out.
			int cur = current;
			current += step;
			counter++;
			return Integer.valueOf(cur);
		}

		@Override
		public int getCounter()
		{
			return counter;
		}

		@Override
		public int getPointer()
		{
			return pointer;
		}

		@Override
		public Object getCurrent()
		{
			// current is one step ahead, so subtracting step gives the last value returned; before
			// the first next() this gives start-step.
			return Integer.valueOf(current-step);
		}

		@Override
		public void setPointer(int pt)
		{
			pointer = pt;
		}

		@Override
		public OntCollection getCollection()
		{
			// The full range is built once from start, independent of how far next() has gone, and
			// cached for later calls.
			if (collection == null)
			{
				int crnt = start;
				collection = OntCC.newCol();
				while ((up && crnt <= end) || (!up && crnt >= end))
				{
					collection.addAllTyped(Integer.valueOf(crnt));
					crnt += step;
				}
			}
			return collection;
		}

	}

	static class FunReadLines0 extends BuiltInFunction
	{
		FunReadLines0()
		{
			super("read-lines", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String string = getCurrentString("read-lines/0");
			BufferedReader rd;
			try
			{
				rd = new BufferedReader(new StringReader(string));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}
			// Returns a ChoicePoint that yields the string's lines one at a time instead of a
			// finished collection.
			ChoicePoint cp = new ReadLine(rd);
			return cp;
		}
	}

	static class FunReadLines1 extends BuiltInFunction
	{
		FunReadLines1()
		{
			super("read-lines", 1, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			BufferedReader rd;
			try
			{
				InputStream is = Helper.getProtocolStream(filename);
				// The file is opened through Helper.getProtocolStream and decoded as UTF-8; the
				// reader is owned and closed by ReadLine.
				rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}
			ChoicePoint cp = new ReadLine(rd);
			return cp;
		}
	}

	static class FunReadLines2 extends BuiltInFunction
	{
		FunReadLines2()
		{
			super("read-lines", 2, T.STATIC);
		}

		@Override
		public Object call(LocalContext lc) {
			String filename = getStringArg(1);
			String enc = getStringArg(2);
			BufferedReader rd;
			try
			{
				// Like read-lines/1 but with the caller's encoding; open errors are rethrown with
				// only their message.
				rd = Helper.getProtocolReader(filename, enc);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}
			ChoicePoint cp = new ReadLine(rd);
			return cp;
		}
	}

	// Line iterator with one-line lookahead: next holds the line that the following next() call
	// will return, and null when input is exhausted.
	private static class ReadLine implements ChoicePoint
	{
		BufferedReader rd;
		String current;
		String next;
	    int counter;
	    int pointer;
		ReadLine(BufferedReader r)
		{
			rd = r;
			// Starts at -1 so that after the first next() the counter is 0, the position of the
			// current line.
			counter = -1;
			try
			{
				// The first line is read ahead at construction; empty input closes the reader at
				// once and hasNext is false from the start.
				next = rd.readLine();
				if (next == null)
					rd.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}
		}

		@Override
		public boolean hasNext()
		{
			return next != null;
		}

		@Override
		public Object next()
		{
			try
			{
			    current = next;
			    // After the last line, next becomes null, hasNext turns false and the reader is closed.
			    if (next != null)
			        next = rd.readLine();
			    if (next == null)
			        rd.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage());
			}
			// counter rises after the lookahead, so it equals the zero-based position of the line
			// just returned.
			counter++;
			return current;
		}

		@Override
		public int getCounter()
		{
			return counter;
		}

		@Override
		public int getPointer()
		{
			return pointer;
		}

		@Override
		public Object getCurrent()
		{
			return current;
		}

		@Override
		public void setPointer(int pt)
		{
			pointer = pt;
		}

		@Override
		public OntCollection getCollection()
		{
			// Returns null: lines are only available by iterating, with no materialized collection
			// behind them.
			return null;
		}

	}

	static class FunReadChars0 extends BuiltInFunction
	{
		FunReadChars0()
		{
			super("read-chars", 0, T.ELEMENT_WISE);
		}

		@Override
		public Object call(LocalContext lc) {
			String string = getCurrentString("read-chars/0");
			// Returns a ChoicePoint that yields the characters of the current string one at a
			// time.
			ChoicePoint cp = new ReadChar(string);
			return cp;
		}
	}

	// Character iterator over a fixed string; counter is the position of the next character to
	// read and also the number consumed so far.
	private static class ReadChar implements ChoicePoint
	{
		String string;
		Character current;
		Character next;
	    int counter;
	    int pointer;
		ReadChar(String str)
		{
			string = str;
			// An empty string makes next null right away, so hasNext is false before any call to
			// next().
			counter = 0;
			if (string.length() == 0)
				next = null;
			else
				next = string.charAt(counter);
		}

		@Override
		public boolean hasNext()
		{
			return next != null;
		}

		@Override
		public Object next()
		{
			// After taking the lookahead character, next is reloaded from the new position or set
			// to null at the end of the string.
			current = next;
		    counter++;
		    if (counter == string.length())
		    	next = null;
		    else
		        next = string.charAt(counter);
		    // Characters are returned as their int char values, e.g. "ab" yields 97 then 98.
		    return (int)current.charValue();
		}

		@Override
		public int getCounter()
		{
			return counter;
		}

		@Override
		public int getPointer()
		{
			return pointer;
		}

		@Override
		public Object getCurrent()
		{
			return (int)current.charValue();
		}

		@Override
		public void setPointer(int pt)
		{
			pointer = pt;
		}

		@Override
		public OntCollection getCollection()
		{
			// Returns null: characters exist only through iteration.
			return null;
		}

	}

	static class FunStop0 extends BuiltInFunction
	{
		FunStop0()
		{
			super("stop", 0, T.STATIC);
		}
		@Override
		public Object call(LocalContext konto) {
			// Calls stop on the local context and returns true.
			konto.stop();
			return Boolean.TRUE;
		}
	}

	static class FunSha1 extends BuiltInFunction
	{
		FunSha1()
		{
			super("sha", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String ss = getStringArg(1);
			// A non-string argument, for which getStringArg yields null here, throws instead of
			// reaching Helper.sha.
			if (ss == null)
				throw new RuntimeException("The argument of sha/1 must be a string");
			return Helper.sha(ss);
		}
	}

	static class FunAddFunction1 extends BuiltInFunction
	{
		FunAddFunction1()
		{
			super("add-function", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			String funcode = getStringArg(1);
	
			// The source text is handed to the parser's addFunction, and its return value becomes
			// the result.
			return lc.getParser().addFunction(funcode);
		}
		
	}
	
	public static String PLUS_FUN = "http://telnerio.org/#plus";
	static class FunPlus2 extends BuiltInFunction
	{
		FunPlus2()
		{
			super("plus", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object arg1 = getSingleArg(1);
			Object arg2 = getSingleArg(2);
			// Integer plus Integer stays Integer with Java int addition, which wraps on overflow;
			// a Double on either side gives a Double, and a String on either side concatenates
			// both toString forms, e.g. 2 plus 1.5 gives 3.5 and 1 plus "a" gives "1a".
			if (arg1 instanceof Integer) {
				if (arg2 instanceof Integer)
					return (Integer)arg1 + (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Integer)arg1 + (Double)arg2;
				else if (arg2 instanceof String)
					return arg1.toString() + arg2.toString();
				else
					throw new RuntimeException("Invalid 2nd argument of plus/2");
			}
			else if (arg1 instanceof Double) {
				if (arg2 instanceof Integer)
					return (Double)arg1 + (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Double)arg1 + (Double)arg2;
				else if (arg2 instanceof String)
					return arg1.toString() + arg2.toString();
				else
					throw new RuntimeException("Invalid 2nd argument of plus/2");
			}
			else if (arg1 instanceof String) {
				if (arg2 instanceof Integer)
					return arg1.toString() + arg2.toString();
				else if (arg2 instanceof Double)
					return arg1.toString() + arg2.toString();
				else if (arg2 instanceof String)
					return arg1.toString() + arg2.toString();
				else
					throw new RuntimeException("Invalid 2nd argument of plus/2");
			}
			else
				throw new RuntimeException("Invalid 1st argument of plus/2");
		}
	}
		
	public static String MINUS_FUN = "http://telnerio.org/#minus";
	static class FunMinus2 extends BuiltInFunction
	{
		FunMinus2()
		{
			super("minus", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object arg1 = getSingleArg(1);
			Object arg2 = getSingleArg(2);
			// Same numeric rules as plus/2 but strings are rejected; Integer minus Integer stays
			// Integer, any Double gives a Double.
			if (arg1 instanceof Integer) {
				if (arg2 instanceof Integer)
					return (Integer)arg1 - (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Integer)arg1 - (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of minus/2");
			}
			else if (arg1 instanceof Double) {
				if (arg2 instanceof Integer)
					return (Double)arg1 - (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Double)arg1 - (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of minus/2");
			}
			else
				throw new RuntimeException("Invalid 1st argument of minus/2");
		}
	}
	
	public static String MULT_FUN = "http://telnerio.org/#mult";
	static class FunMult2 extends BuiltInFunction
	{
		FunMult2()
		{
			super("mult", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object arg1 = getSingleArg(1);
			Object arg2 = getSingleArg(2);
			// Integer times Integer is int multiplication and wraps on overflow; mixing in a
			// Double gives a Double.
			if (arg1 instanceof Integer) {
				if (arg2 instanceof Integer)
					return (Integer)arg1 * (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Integer)arg1 * (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of mult/2");
			}
			else if (arg1 instanceof Double) {
				if (arg2 instanceof Integer)
					return (Double)arg1 * (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Double)arg1 * (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of mult/2");
			}
			else
				throw new RuntimeException("Invalid 1st argument of mult/2");
		}
	}
	
	public static String DIV_FUN = "http://telnerio.org/#div";
	static class FunDiv2 extends BuiltInFunction
	{
		FunDiv2()
		{
			super("div", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object arg1 = getSingleArg(1);
			Object arg2 = getSingleArg(2);
			if (arg1 instanceof Integer) {
				// Integer by Integer is integer division truncating toward zero, e.g. 7/2 gives 3
				// and -7/2 gives -3, and a zero divisor throws ArithmeticException; any Double
				// operand gives a floating-point result, where dividing by zero gives Infinity or
				// NaN.
				if (arg2 instanceof Integer)
					return (Integer)arg1 / (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Integer)arg1 / (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of div/2");
			}
			else if (arg1 instanceof Double) {
				if (arg2 instanceof Integer)
					return (Double)arg1 / (Integer)arg2;
				else if (arg2 instanceof Double)
					return (Double)arg1 / (Double)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of div/2");
			}
			else
				throw new RuntimeException("Invalid 1st argument of div/2");
		}
	}
	
	public static String MOD_FUN = "http://telnerio.org/#mod";
	static class FunMod2 extends BuiltInFunction
	{
		FunMod2()
		{
			super("mod", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			Object arg1 = getSingleArg(1);
			Object arg2 = getSingleArg(2);
			if (arg1 instanceof Integer)
			{
				// Only two Integers are accepted; Java's % keeps the sign of the dividend, e.g. -7
				// mod 3 gives -1, and a zero divisor throws ArithmeticException.
				if (arg2 instanceof Integer)
					return (Integer)arg1 % (Integer)arg2;
				else
					throw new RuntimeException("Invalid 2nd argument of mod/2");
			}
			else
				throw new RuntimeException("Invalid 1st argument of mod/2");
		}
	}
	
	static class FunSleep1 extends BuiltInFunction
	{
		FunSleep1()
		{
			super("sleep", 1, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			Object context = getCurrentValue();
			// The duration comes from getLongArg; null, meaning the argument is not an integer or
			// long, throws.
			Long l = getLongArg(1);		
			if (l == null)
				throw new RuntimeException("Invalid argument of sleep/1 (must be an integer or a long");
			try {
				// Thread.sleep takes milliseconds; the context value is returned unchanged
				// afterwards, and an interruption is rethrown as a RuntimeException.
				Thread.sleep(l);
				return context;
			}
			catch(Exception e) {
				throw new RuntimeException("Error in sleep/1 :"+e.getMessage());
			}
		}
	}

	// Inner rather than static so that rnd/1 can use the enclosing instance's Random.
	class FunRnd1 extends BuiltInFunction
	{
		FunRnd1()
		{
			super("rnd", 1, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			// Random.nextInt(n) returns a value from 0 to n-1, e.g. rnd(6) gives 0..5, and throws
			// IllegalArgumentException when n is zero or negative.
			return rnd.nextInt(getIntegerM(1));
		}
	}

	/** Logs the context value and passes it through
	 */
	static class FunLogInfo0 extends BuiltInFunction
	{
		FunLogInfo0()
		{
			super("log-info", 0, T.ELEMENT_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			Object oo = context();
			// String.valueOf turns a null value into the text "null" instead of failing; the value
			// is passed through unchanged.
			logger.info(String.valueOf(oo));
			return oo;
		}
	}

	static class FunToJson0 extends BuiltInFunction
	{
		FunToJson0()
		{
			super("to-json", 0, T.COLLECTION_WISE);
		}
		@Override
		public Object call(LocalContext lc) {
			// The whole context collection is converted in one call, so the result is a single
			// JSON string for the entire sequence.
			return JsonHelper.toJsonString(lc.getWorker(), contextCollection());
		}
	}

	static class FunCopyFile2 extends BuiltInFunction
	{
		FunCopyFile2()
		{
			super("copy-file", 2, T.STATIC);
		}
		@Override
		public Object call(LocalContext lc) {
			File from = new File(getStringM(1));
			File to = new File(getStringM(2));
			// The source must exist and be a regular file; each failure gets its own message.
			if (!from.exists()) {
				throw new RuntimeException(from+" is not found");
			}
			if (!from.isFile()) {
				throw new RuntimeException(from+" is not a file");
			}
			// An existing directory as target is rejected, since the copy needs a full file path.
			if (to.exists() && to.isDirectory()) {
				throw new RuntimeException(to+" is a directory, add a file name to the path");
			}
			try {
				// REPLACE_EXISTING overwrites an existing target file; I/O failures are rethrown
				// wrapped in a RuntimeException.
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The absolute path of the target is returned so that later steps can refer to the
			// copy.
			return to.getAbsolutePath();
		}
	}

}
