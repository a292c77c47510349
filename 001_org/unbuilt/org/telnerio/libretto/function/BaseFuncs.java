/*
 * Defines the interpreter's built-in functions and registers them in a FunctionTable through init.
 * Each function is a nested subclass of BuiltInFunction or LibrettoFunction, or an anonymous one,
 * and implements call(LocalContext). It reads its inputs through inherited accessors such as
 * getArg, getContext and getCurrentValue, and returns a plain value, a collection, an ObjectId map
 * or a ChoicePoint that yields values lazily. The only state shared between calls is the indexes
 * map, which every index function receives from init, and the rnd generator used by rnd/1. Most
 * COLLECTION_WISE functions read the whole context through getContext, and most ELEMENT_WISE ones
 * read the current element through getCurrentValue.
 */
package org.telnerio.libretto.function;

import com.teacode.exception.ExUtil;
import com.teacode.file.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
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

public class BaseFuncs {
  /**
   * Used only by logInfo/0 to write values at INFO level.
   */
  private static final Logger logger = Logger.getLogger(BaseFuncs.class.getName());

  /**
   * Named indexes shared by index, indexValues, indexKeys, indexDelete and indexRemoveKey. The
   * outer key is the index name, and each inner map sends a key value to the set of values stored
   * under it. The map lives as long as this BaseFuncs instance, so an index built by one query
   * stays visible to later ones.
   */
  private final Map<String,Map<Object,Set>> indexes = new HashMap<>();

  /**
   * One generator serves every call of rnd/1, because Rnd is an inner class that reads this field.
   */
  private final Random rnd = new Random();

  /**
   * Pushes one instance of every function into funs; functions that share a name but differ in
   * arity, such as in/1 and in/2, are separate entries. Call it once per function table, because
   * each call also hands the index functions this instance's indexes map.
   */
  public void init(FunctionTable funs) {

    funs.pushFunction(new FunIn1());
    funs.pushFunction(new FunIn2());

    funs.pushFunction(new FunLast0());
    funs.pushFunction(new FunHead0());
    funs.pushFunction(new FunTail0());
    funs.pushFunction(new FunPartition1());
    funs.pushFunction(new FunContains1());
    funs.pushFunction(new FunDistinct0());
    funs.pushFunction(new FunUnion1());
    funs.pushFunction(new FunIntersection1());
    funs.pushFunction(new FunSubtraction1());
    funs.pushFunction(new FunComplement1());
    funs.pushFunction(new FunDifference1());
    funs.pushFunction(new FunUnion2());
    funs.pushFunction(new FunIntersection2());
    funs.pushFunction(new FunSubtraction2());
    funs.pushFunction(new FunComplement2());
    funs.pushFunction(new FunDifference2());

    funs.pushFunction(new FunCount0());
    funs.pushFunction(new FunSize0());
    funs.pushFunction(new FunI1());
    funs.pushFunction(new FunCollect1());
    funs.pushFunction(new FunReverse0());
    funs.pushFunction(new FunNext1());
    funs.pushFunction(new FunIter1());
    funs.pushFunction(new FunSlice2());

    funs.pushFunction(new FunSplitSequence1());
    funs.pushFunction(new FunSplitSequence3());
    funs.pushFunction(new FunSplitSequence5());
    funs.pushFunction(new FunReduceLeft1());

    // Every index function gets the same map, so an index filled by index/3 or index/4 can be
    // queried by indexValues/indexKeys and removed by indexDelete.
    funs.pushFunction(new FunIndex1(indexes));
    funs.pushFunction(new FunIndex3(indexes));
    funs.pushFunction(new FunIndex4(indexes));
    funs.pushFunction(new FunIndexValues2(indexes));
    funs.pushFunction(new FunIndexKeys1(indexes));
    funs.pushFunction(new FunIndexDelete1(indexes));
    funs.pushFunction(new FunIndexRemoveKey1(indexes));

    funs.pushFunction(new FunSplitSequence2());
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

    funs.pushFunction(new FunEnum2());
    funs.pushFunction(new FunEnum3());
    funs.pushFunction(new FunReadChars0());
    funs.pushFunction(new FunReadLines0());
    funs.pushFunction(new FunReadLines1());
    funs.pushFunction(new FunReadLines2());

    funs.pushFunction(new FunStop0());
    funs.pushFunction(new FunLabel3());
    funs.pushFunction(new FunRollback1());
    funs.pushFunction(new FunError1());

    funs.pushFunction(new FunSha1());

    funs.pushFunction(new FunPlus2());
    funs.pushFunction(new FunMinus2());
    funs.pushFunction(new FunMult2());
    funs.pushFunction(new FunDiv2());
    funs.pushFunction(new FunMod2());
    funs.pushFunction(new FunSleep1());
    funs.pushFunction(new Rnd());
    funs.pushFunction(new LogInfo());

    // toJson/0 and copyFile/2 are registered as anonymous subclasses through addFuncs rather than
    // through pushFunction.
    funs.addFuncs(
        new BuiltInFunction("toJson",0,T.COLLECTION_WISE) {
          @Override
          public Object call(LocalContext lc) {
            // Serializes the whole context collection through JsonHelper, using the worker for the
            // objects it refers to.
            return JsonHelper.toJsonString(lc.getWorker(),contextCollection());
          }
        },
        new BuiltInFunction("copyFile",2,T.STATIC) {
          @Override
          public Object call(LocalContext lc) {
            // Both paths come from getStringM. The source must exist and be a regular file, any
            // IOException from the copy is rethrown unchecked, and the result is the target's
            // absolute path.
            File from = new File(getStringM(1));
            File to = new File(getStringM(2));
            if (!from.exists()) {
              throw new RuntimeException(from+" is not found");
            }
            if (!from.isFile()) {
              throw new RuntimeException(from+" is not a file");
            }
            // A target that is an existing directory is refused, so the caller must give the full
            // target file name and not just a folder.
            if (to.exists() && to.isDirectory()) {
              throw new RuntimeException(to+" is a directory, add a file name to the path");
            }
            try {
             FileUtil.copyFile(from,to);
            }
            catch (IOException e) {
              throw new RuntimeException(e);
            }
            return to.getAbsolutePath();
          }
        });
  }

  /**
   * in/1 returns the current element when it equals a member of the argument collection, or the
   * argument itself when that is not a collection, and returns null otherwise. An ObjectId is
   * never searched for in a data collection, and a non-ObjectId never in an object collection;
   * both cases return null without scanning.
   */
  static class FunIn1 extends BuiltInFunction {
    FunIn1() {super("in", 1, T.ELEMENT_WISE);}

    @Override
    public Object call(LocalContext lc) {
      Object col = getArg(1);
      Object elem = getCurrentValue();
      if (col instanceof OntCollection) {
        OntCollection colcol = (OntCollection)col;
        if (elem instanceof ObjectId && colcol.isDataCol()) {
          return null;
        }
        if (!(elem instanceof ObjectId) && colcol.isObjCol()) {
          return null;
        }
        for (Object o : colcol) {
          if (o.equals(elem)) {
            return elem;
          }
        }
      } else
      if (elem.equals(col)) {
        return elem;
      }
      return null;
    }
  }
    /**
     * Static form of in: the first argument is the value and the second is the collection. A
     * one-element collection given as the value is unwrapped, and any other size throws. For
     * example, in(("a"), ("a","b")) returns "a".
     */
    static class FunIn2 extends BuiltInFunction {
    FunIn2() {super("in", 2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      Object elem = getArg(1);
      Object col = getArg(2);
      if (elem instanceof OntCollection) {
        if (((OntCollection)elem).size()!=1)
          throw new RuntimeException ("The 1st argument of in/2 must be a single value");
        else {
          elem = ((OntCollection)elem).get(0);
        }
      }

      if (col instanceof OntCollection) {
        OntCollection colcol = (OntCollection)col;
        if (elem instanceof ObjectId && colcol.isDataCol()) {
          return null;
        }
        if (!(elem instanceof ObjectId) && colcol.isObjCol()) {
          return null;
        }
        for (Object o : colcol) {
          if (o.equals(elem)) {
            return elem;
          }
        }
      } else
      if (elem.equals(col)) {
        return elem;
      }
      return null;
    }
  }

  /**
   * collect/1 binds the whole context collection to the variable named inside the closure argument
   * and returns the context unchanged, so later steps can refer to the full collection through
   * that variable.
   */
  static class FunCollect1 extends BuiltInFunction {
    FunCollect1() {super("collect", 1, T.COLLECTION_WISE);};

    public Object call(LocalContext lc) {
      Object obj = getSingleArg(1);
      OntCollection oc = getContext();
      if (!(obj instanceof Token)) {
        throw new RuntimeException(
            "The first argument must be an anonymous function with a variable, e.g. _{$x}");
      }

      Token tok = (Token) obj;
      if (tok.getType() != TokenType.CLOSURE) {
        throw new RuntimeException(
            "The first argument must be an anonymous function with a variable, e.g. _{$x}");
      }
      // Descends through tokens that each have exactly one child until it reaches the VAR_REF, for
      // example from the CLOSURE of _{$x} down to $x. Any token with zero or several children
      // throws the same usage error.
      while (tok.getType() != TokenType.VAR_REF) {
        if (tok.getSeq().size() != 1) {
          throw new RuntimeException(
              "The first argument must be an anonymous function with a variable, e.g. _{$x}");
        }
        tok = (Token) tok.getSub(0);
      }

      // The VAR_REF token's object is the variable's slot number, which putVarValue uses to store
      // the collection.
      int i = (int) tok.getObj();
      lc.getVars().putVarValue(i, oc);
      return oc;
    }
  }

  /**
   * i/1 returns the element at a zero-based index, where a negative index counts from the end.
   * With size 5, i(-1) becomes 4 and gives the last element, while i(-6) becomes -1 and gives
   * null; any index outside 0..size-1 gives null.
   */
  static class FunI1 extends BuiltInFunction {
    FunI1() {super("i", 1, T.COLLECTION_WISE);};

    public Object call(LocalContext lc) {
      int i = getIntegerArg(1);
      OntCollection o = getContext();
      if (i < 0) {
        int size = o.size();
        i = size + i;
      }
      if (i < 0 || i >= o.size()) {
        return null;
      } else {
        return o.get(i);
      }
    }

  }

  /**
   * Returns the final element, or null for an empty context.
   */
  static class FunLast0 extends BuiltInFunction {
    FunLast0() {super("last", 0, T.COLLECTION_WISE);};

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      if (o.isEmpty()) {
        return null;
      } else {
        return o.get(o.size() - 1);
      }
    }
  }

  /**
   * Returns the first element of the context after passing it through Helper.wrapInCol; an empty
   * collection gives null.
   */
  static class FunHead0 extends BuiltInFunction {
    FunHead0() {super("head", 0, T.COLLECTION_WISE);};

    public Object call(LocalContext lc) {
      OntCollection o = Helper.wrapInCol(getContext());
      if (o.isEmpty()) {
        return null;
      } else {
        return o.get(0);
      }
    }
  }

  /**
   * Returns a new collection with every element but the first. An empty context gives null, while
   * a one-element context gives an empty collection.
   */
  static class FunTail0 extends BuiltInFunction {
    FunTail0() {super("tail", 0, T.COLLECTION_WISE);};

    public Object call(LocalContext lc) {
      OntCollection o = Helper.wrapInCol(getContext());
      if (o.isEmpty()) {
        return null;
      } else {
        OntCollection oc = OntCC.newCol();
        for (int i = 1; i < o.size(); i++) {
          oc.addAllTyped(o.get(i));
        }
        return oc;
      }
    }
  }

  /**
   * partition/1 evaluates the predicate on each element, with its index and the previous element,
   * and sorts the elements into a true group and a false group. The groups keep input order and
   * are returned as a temporary map with keys "true" and "false".
   */
  static class FunPartition1 extends BuiltInFunction {
    FunPartition1() {
      super("partition",1, T.COLLECTION_WISE);
    }

    @Override
    public Object call(LocalContext lc) {
      OntCollection o = Helper.wrapInCol(getContext());
      Interp interp = lc.getInterp();
      Object cond = getSingleArg(1);
      if (!(cond instanceof Token)) {
        throw new RuntimeException("The 1st argument must be an anonymous function");
      }
      Object prev = null;
      OntCollection f = OntCC.newCol();
      OntCollection t = OntCC.newCol();
      for (int i=0; i<o.size(); i++) {
        Object oo = o.get(i);
        Object res = interp.calcPredicate(oo, (Token) cond, M.P_COMPUTE, o, i, prev);
        // prev is updated after every evaluation, whichever group the element joins, so the
        // predicate always sees the element just before it in the input.
        prev = oo;
        if (Interp.isFalse(res)) {
          f.addAllTyped(oo);
        } else {
          t.addAllTyped(oo);
        }
      }

      // The two groups go into a fresh temporary map object, which is returned as an ObjectId.
      ObjectId oi = lc.createTempMap();
      lc.setMapValue(oi, "true",t);
      lc.setMapValue(oi, "false",f);

      return oi;
    }
  }


  /**
   * Builds a new collection by walking the context from its last index down to 0.
   */
  static class FunReverse0 extends BuiltInFunction {
    FunReverse0() {super("reverse", 0, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();

      OntCollection res = OntCC.newCol();
      for (int i = o.size() - 1; i >= 0; i--) {
        res.addAllTyped(o.get(i));
      }
      return res;
    }
  }

  /**
   * count/0 and size/0 both return the number of elements in the context.
   */
  static class FunCount0 extends BuiltInFunction {
    FunCount0() {super("count", 0, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      return getContext().size();
    }
  }

  static class FunSize0 extends BuiltInFunction {
    FunSize0() {super("size", 0, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      return getContext().size();
    }
  }


  /**
   * distinct/0 keeps the first occurrence of each value in input order, so (a,b,a,c) gives
   * (a,b,c). Values are unwrapped through ObjectContainer.getObject first, so the set compares the
   * contained objects, not their wrappers.
   */
  static class FunDistinct0 extends BuiltInFunction {
    FunDistinct0() {super("distinct", 0, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.add(e)) {
          res.add(e);
        }
      }
      return res;
    }
  }


  /**
   * union/1 first de-duplicates the context, then appends the argument's values that have not been
   * seen yet. For example, (1,2,2) union (2,3) gives (1,2,3). A non-collection argument counts as
   * one value.
   */
  static class FunUnion1 extends BuiltInFunction {
    FunUnion1() {super("union", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object o1 = getArg(1);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.add(e)) {
          res.add(e);
        }
      }

      if (o1 instanceof OntCollection) {
        for (Object e : (OntCollection) o1) {
          e = ObjectContainer.getObject(e);
          if (hm.add(e)) {
            res.add(e);
          }
        }
      } else {
        if (hm.add(ObjectContainer.getObject(o1))) {
          res.add(ObjectContainer.getObject(o1));
        }
      }

      return res;
    }
  }

  /**
   * Same as union/1, but the first argument replaces the context; a non-collection first argument
   * is wrapped with OntCC.singleton.
   */
  static class FunUnion2 extends BuiltInFunction {
    FunUnion2() {super("union", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection o;
      Object o1 = getArg(1);
      if (o1 instanceof OntCollection) {
        o = (OntCollection)o1;
      } else {
        o = OntCC.singleton(o1);
      }
      Object o2 = getArg(2);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.add(e)) {
          res.add(e);
        }
      }

      if (o2 instanceof OntCollection) {
        for (Object e : (OntCollection) o2) {
          e = ObjectContainer.getObject(e);
          if (hm.add(e)) {
            res.add(e);
          }
        }
      } else {
        if (hm.add(ObjectContainer.getObject(o2))) {
          res.add(ObjectContainer.getObject(o2));
        }
      }

      return res;
    }
  }


  /**
   * intersection/1 puts the context values in a set and keeps the argument's values that are in
   * it, in the argument's order. Only membership is checked, so repeats in the argument stay:
   * context (1,2,3) and argument (3,3,4) give (3,3).
   */
  static class FunIntersection1 extends BuiltInFunction {
    FunIntersection1() {super("intersection", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object o1 = getArg(1);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        hm.add(e);
      }

      if (o1 instanceof OntCollection) {
        for (Object e : (OntCollection) o1) {
          e = ObjectContainer.getObject(e);
          if (hm.contains(e)) {
            res.add(e);
          }
        }
      } else {
        if (hm.contains(ObjectContainer.getObject(o1))) {
          res.add(ObjectContainer.getObject(o1));
        }
      }

      return res;
    }
  }

  /**
   * Same as intersection/1, but the first argument, wrapped as a singleton when it is not a
   * collection, supplies the set.
   */
  static class FunIntersection2 extends BuiltInFunction {
    FunIntersection2() {super("intersection", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection o;
      Object o1 = getArg(1);
      Object o2 = getArg(2);
      if (o1 instanceof OntCollection) {
        o = (OntCollection)o1;
      } else {
        o = OntCC.singleton(o1);
      }

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        hm.add(e);
      }

      if (o2 instanceof OntCollection) {
        for (Object e : (OntCollection) o2) {
          e = ObjectContainer.getObject(e);
          if (hm.contains(e)) {
            res.add(e);
          }
        }
      } else {
        if (hm.contains(ObjectContainer.getObject(o2))) {
          res.add(ObjectContainer.getObject(o2));
        }
      }

      return res;
    }
  }


  /**
   * subtraction/1 removes from the de-duplicated context every value found in the argument. The
   * result is read from the HashSet, so it has no repeats and its order follows the set's
   * iteration, not the input. For example, (1,2,2,3) minus (2) gives 1 and 3.
   */
  static class FunSubtraction1 extends BuiltInFunction {
    FunSubtraction1() {super("subtraction", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object o1 = getArg(1);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        hm.add(e);
      }

      if (o1 instanceof OntCollection) {
        for (Object e : (OntCollection) o1) {
          e = ObjectContainer.getObject(e);
          if (hm.contains(e)) {
            hm.remove(e);
          }
        }
      } else {
        if (hm.contains(ObjectContainer.getObject(o1))) {
          hm.remove(ObjectContainer.getObject(o1));
        }
      }

      // The result is copied from the set, so input order is not kept.
      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }

  /**
   * Same as subtraction/1, with the first argument, wrapped when it is not a collection, in place
   * of the context.
   */
  static class FunSubtraction2 extends BuiltInFunction {
    FunSubtraction2() {super("subtraction", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection o;
      Object o1 = getArg(1);
      Object o2 = getArg(2);

      if (o1 instanceof OntCollection) {
        o = (OntCollection)o1;
      } else {
        o = OntCC.singleton(o1);
      }

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        hm.add(e);
      }

      if (o2 instanceof OntCollection) {
        for (Object e : (OntCollection) o2) {
          e = ObjectContainer.getObject(e);
          if (hm.contains(e)) {
            hm.remove(e);
          }
        }
      } else {
        if (hm.contains(ObjectContainer.getObject(o2))) {
          hm.remove(ObjectContainer.getObject(o2));
        }
      }

      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }

  /**
   * complement/1 is the reverse of subtraction: it starts from the argument's values and removes
   * those that occur in the context. Context (1,2) with argument (1,2,3) gives (3). The result has
   * no repeats and follows set iteration order.
   */
  static class FunComplement1 extends BuiltInFunction {
    FunComplement1() {super("complement", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object o1 = getArg(1);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      if (o1 instanceof OntCollection) {
        for (Object e : (OntCollection) o1) {
          e = ObjectContainer.getObject(e);
          hm.add(e);
        }
      } else {
        hm.add(ObjectContainer.getObject(o1));
      }

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.contains(e)) {
          hm.remove(e);
        }
      }

      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }

  /**
   * Second argument minus first argument, computed the same way as complement/1.
   */
  static class FunComplement2 extends BuiltInFunction {
    FunComplement2() {super("complement", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection o;
      Object o1 = getArg(1);
      Object o2 = getArg(2);

      if (o1 instanceof OntCollection) {
        o = (OntCollection)o1;
      } else {
        o = OntCC.singleton(o1);
      }

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      if (o2 instanceof OntCollection) {
        for (Object e : (OntCollection) o2) {
          e = ObjectContainer.getObject(e);
          hm.add(e);
        }
      } else {
        hm.add(ObjectContainer.getObject(o2));
      }

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.contains(e)) {
          hm.remove(e);
        }
      }

      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }

  /**
   * difference/1 is a symmetric difference. It starts with the argument's values, then toggles
   * each context value: the value is removed if present and added otherwise. Argument (1,2) with
   * context (2,3) gives 1 and 3. A value that appears twice in the context toggles twice and drops
   * out.
   */
  static class FunDifference1 extends BuiltInFunction {
    FunDifference1() {super("difference", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object o1 = getArg(1);

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      if (o1 instanceof OntCollection) {
        for (Object e : (OntCollection) o1) {
          e = ObjectContainer.getObject(e);
          hm.add(e);
        }
      } else {
        hm.add(ObjectContainer.getObject(o1));
      }

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.contains(e)) {
          hm.remove(e);
        } else {
          hm.add(e);
        }
      }

      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }

  /**
   * Symmetric difference of the two arguments, toggling the first argument's values against the
   * second's.
   */
  static class FunDifference2 extends BuiltInFunction {
    FunDifference2() {super("difference", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection o;
      Object o1 = getArg(1);
      Object o2 = getArg(2);

      if (o1 instanceof OntCollection) {
        o = (OntCollection)o1;
      } else {
        o = OntCC.singleton(o1);
      }

      int size = o.size();
      Set<Object> hm = new HashSet<>(size);
      OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL, size);

      if (o2 instanceof OntCollection) {
        for (Object e : (OntCollection) o2) {
          e = ObjectContainer.getObject(e);
          hm.add(e);
        }
      } else {
        hm.add(ObjectContainer.getObject(o2));
      }

      for (Object e : o) {
        e = ObjectContainer.getObject(e);
        if (hm.contains(e)) {
          hm.remove(e);
        } else {
          hm.add(e);
        }
      }

      for (Object e : hm) {
        res.add(e);
      }

      return res;
    }
  }


  /**
   * next/1 advances an IterContainer, such as the one made by iter/1, and returns the value it
   * yields in a DATA_COL collection. A one-element collection argument is unwrapped first; any
   * other size, or a value that is not an iterator, throws.
   */
  static class FunNext1 extends BuiltInFunction {
    FunNext1() {super("next", 1, T.STATIC);}

    public Object call(LocalContext lc) {
      Object obj;
      OntCollection result = OntCC.newCol(CollectionType.DATA_COL);

      obj = getArg(1);
      if (obj instanceof OntCollection) {
        OntCollection oc = (OntCollection) obj;
        if (oc.size() != 1) {
          throw new RuntimeException("The wrong argument");
        }
        obj = oc.get(0);
      }

      if (obj instanceof IterContainer) {
        obj = ((IterContainer) obj).next();
        result.addAllTyped(obj);

        return result;
      } else {
        throw new RuntimeException("Function next/1 can not be applied to non-iterator");
      }
    }
  }

  /**
   * iter/1 wraps a collection in an IterContainer and returns it inside a one-element DATA_COL
   * collection. A null or FALSE argument is replaced by an empty collection, and any other
   * non-collection throws.
   */
  static class FunIter1 extends BuiltInFunction {
    FunIter1() {super("iter", 1, T.STATIC);}

    public Object call(LocalContext lc) {
      OntCollection result = OntCC.newCol(CollectionType.DATA_COL);

      Object col = getArg(1);
      if (col == null) {
        col = OntCC.newCol(CollectionType.UNDEF_COL);
      } else if (col.equals(Boolean.FALSE)) {
        col = OntCC.newCol(CollectionType.UNDEF_COL);
      }
      if (col instanceof OntCollection) {
        result.addAllTyped(new IterContainer((OntCollection) col));
        return result;
      } else {
        throw new RuntimeException("The argument of iter/1 must be a sequence");
      }
    }
  }

  /**
   * slice/2 takes a start and a length and passes them to range. A negative start counts from the
   * end, so that the slice ends at index size+start. With size 10, start -1 and length 3 give ss =
   * 7, which selects indices 7..9. With size 3, start -1 and length 5, ss is -2, so start becomes
   * 0 and length becomes 3.
   */
  static class FunSlice2 extends BuiltInFunction {
    FunSlice2() {super("slice", 2, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Integer start = getIntegerArg(1);
      Integer length = getIntegerArg(2);

      int size = o.size();
      if (start < 0) {
        int s = start;
        // A negative start with a negative length means from the beginning up to index size+start.
        // With size 10 and start -3, the length becomes 8 and selects indices 0..7.
        if (length < 0) {
          start = 0;
          length = size + s + 1;
        } else {
          int ss = size + s - length + 1;
          start = Math.max(0, ss);
          if (ss < 0) {
            length += ss;
          }
        }
      } else {
        // A non-negative start with a negative length replaces the length with the context size,
        // so the slice runs from start to the end.
        if (length < 0) {
          length = size;
        }
      }
      if (start != null && length != null) {
        return o.range(start, length);
      } else {
        throw new RuntimeException("The arguments must be integer");
      }
    }
  }

  /**
   * splitSequence/1 cuts the context into chunks of the given length. Each chunk becomes a
   * key/value map whose key is the chunk's start offset, so a size-5 context with length 2 gives
   * keys 0, 2 and 4.
   */
  static class FunSplitSequence1 extends BuiltInFunction {
    FunSplitSequence1() {super("splitSequence", 1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);

      Integer length = getIntegerArg(1);
      if (length == null) {
        throw new RuntimeException("The arguments must be integer");
      }

      int count = 0;
      int size = o.size();
      // A non-positive length is rejected only when there is something to split.
      if (length <= 0 && size > 0) {
        throw new RuntimeException("The argument must be a positive integer");
      }
      // The loop runs at least once, so an empty context still yields one map with key 0.
      do {

        result.addAllTyped(lc.createKeyValueMap(count, OntCC.newCol(o.range(count, length)), "key",
            "value"));

        count += length;
      } while (count < size);

      return result;
    }
  }

  /**
   * Splitting modes, parsed by splitCol and splitColRdd from the type string.
   */
  public static enum SPLITTER {
    DIFFERENT, STARTS, ENDS, BETWEEN;
  }

  /**
   * With "starts", each element is tested with chkpath, given its index and the previous element.
   * A true result closes the current group, if it is not empty, as a key/value map and opens a new
   * group whose key is keypath evaluated on that element. Elements before the first match form a
   * group with key "". For a1,b,a2,c, where only a1 and a2 match, the groups are (a1,b) and
   * (a2,c). An unknown type string throws.
   */
  static OntCollection splitCol(OntCollection col, Object chkpath, Object keypath, String typestr,
      Interp interp, String keyname, String valuename) {
    OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);

    // Maps are created through the interpreter's own context, not the caller's.
    LocalContext konto = interp.konto;

    SPLITTER type;

    if (typestr.equals("different")) {
      type = SPLITTER.DIFFERENT;
    } else if (typestr.equals("starts")) {
      type = SPLITTER.STARTS;
    } else if (typestr.equals("ends")) {
      type = SPLITTER.ENDS;
    } else if (typestr.equals("between")) {
      type = SPLITTER.BETWEEN;
    } else {
      throw new RuntimeException("Invalid type (" + typestr + ")");
    }

    OntCollection oc = OntCC.newCol(CollectionType.UNDEF_COL);
    Object key = "";
    int i = 0;
    Object previous = null;

    switch (type) {
      case STARTS: {
        for (Object ooo : col) {
          ooo = ObjectContainer.getObject(ooo);

          Object res = interp.eval(ooo, chkpath, i, previous);

          if (Interp.isTrue(res)) {
            if (!oc.isEmpty()) {
              result.addAllTyped(konto.createKeyValueMap(key, oc, keyname, valuename));
            }
            oc.clear();
            key = interp.eval(ooo, keypath, i, previous);
          }

          oc.addAllTyped(ooo);
          previous = ooo;
          i++;
        }
        // The last group is always added after the loop, even when it is empty, so an empty input
        // still yields one map with key "".
        result.addAllTyped(konto.createKeyValueMap(key, oc, keyname, valuename));
        break;
      }
      default:
    }

    return result;
  }

  /**
   * Groups elements as splitCol does for "starts", but with no key expression: each group is
   * wrapped by createKeyMap under keyname. Every check receives the caller's index and previous
   * value instead of per-element ones. A false col gives null, and "between" is not accepted here.
   */
  static OntCollection splitColRdd(OntCollection col, Object chkpath, String typestr,
      Interp interp, String keyname, Integer indx, Object previous) {
    if (Interp.isFalse(col)) {
      return null;
    }

    OntCollection result = OntCC.newCol(CollectionType.UNDEF_COL);

    LocalContext konto = interp.konto;
    SPLITTER type;

    if (typestr.equals("different")) {
      type = SPLITTER.DIFFERENT;
    } else if (typestr.equals("starts")) {
      type = SPLITTER.STARTS;
    } else if (typestr.equals("ends")) {
      type = SPLITTER.ENDS;
    } else {
      throw new RuntimeException("The invalid type (" + typestr + ") in the 3rd argument");
    }

    OntCollection oc = OntCC.newCol(CollectionType.UNDEF_COL);
    switch (type) {
      case STARTS: {
        for (Object ooo : col) {
          ooo = ObjectContainer.getObject(ooo);

          Object res = interp.eval(ooo, chkpath, indx, previous);
          if (Interp.isTrue(res)) {
            if (!oc.isEmpty()) {
              result.addAllTyped(konto.createKeyMap(oc, keyname));
            }
            oc.clear();
          }
          oc.addAllTyped(ooo);
        }
        result.addAllTyped(konto.createKeyMap(oc, keyname));
        break;
      }
      default:
    }

    return result;
  }

  /**
   * Splits with "key" and "value" as the map's field names.
   */
  static class FunSplitSequence3 extends BuiltInFunction {
    FunSplitSequence3() {super("splitSequence", 3, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();

      Object chkpath = getSingleArg(1);
      Object keypath = getSingleArg(2);
      String typestr = getStringArg(3);

      return splitCol(o, chkpath, keypath, typestr, lc.getInterp(), "key", "value");
    }
  }

  /**
   * Like splitSequence/3, but the caller names the key and value fields.
   */
  static class FunSplitSequence5 extends BuiltInFunction {

    FunSplitSequence5() {super("splitSequence", 5, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();

      Object chkpath = getSingleArg(1);
      Object keypath = getSingleArg(2);
      String typestr = getStringArg(3);
      String keyname = getStringArg(4);
      String valuenm = getStringArg(5);

      return splitCol(o, chkpath, keypath, typestr, lc.getInterp(), keyname, valuenm);
    }
  }

  /**
   * splitSequence/2 always splits in "starts" mode and labels each group with keyname. It throws
   * on an empty context and passes this call's index and previous element into every check.
   */
  static class FunSplitSequence2 extends BuiltInFunction {
    FunSplitSequence2() {super("splitSequence", 2, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();

      if (Interp.isFalse(o)) {
        throw new RuntimeException("Empty context");
      }

      Object chkpath = getSingleArg(1);
      String keyname = getStringArg(2);

      return splitColRdd(o, chkpath, "starts", lc.getInterp(), keyname, getIndex(), getPrevious());
    }
  }


  /**
   * reduceLeft/1 folds the context from the left with a function entity or an anonymous function.
   * An empty context gives null and one element is returned as is; (1,2,3) with plus gives
   * plus(plus(1,2),3) = 6.
   */
  static class FunReduceLeft1 extends BuiltInFunction {
    FunReduceLeft1() {super("reduceLeft",1, T.COLLECTION_WISE);}

    public Object call(LocalContext lc) {
      OntCollection o = getContext();
      Object fun = getSingleArg(1);
      if (fun instanceof Token || fun instanceof FunctionId) {
      } else {
        throw new RuntimeException("The 1st argument must be a function entity or an anonymous function");
      }
      int size = o.size();
      if (size == 0) {
        return null;
      }
      if (size == 1) {
        return o.get(0);
      }
      Object result = o.get(0);
      // Slot 0 of the argument array stays null and slots 1 and 2 hold the running result and the
      // next element; the same array is reused on every step.
      Object[] rargs = new Object[3];
      rargs[0] = null;
      for (int i = 1; i < size; i++) {
        rargs[1] = result;
        rargs[2] = o.get(i);
        result = Helper.applyFunction(lc, null, null, null, fun, rargs);
      }
      return result;
    }
  }

  /**
   * What a matched Instruction does once its new value is computed.
   */
  private static enum Transitions {
    BREAK,CONTINUE,STOP,ERROR;
  }

  /**
   * One rule of a state in conduct. When condition is true in state, newvalue is computed and step
   * applied, moving to newstate. init is the accumulator's next value after a BREAK, and thesame
   * keeps the current element so it is processed again in the new state.
   */
  private static class Instruction {
    String state;
    Object condition;
    Object newvalue;
    Transitions step;
    String newstate;
    Object init;
    boolean thesame;
  }

  /**
   * Input to conduct: the accumulator's variable slot, the expression for its first value, and the
   * instruction lists keyed by state name. Execution starts in the state named "start".
   */
  private static class IterProg {
    Integer collectvarnum;
    Object initval;
    Map<String,List<Instruction>> code;
  }

  // Runs the state machine of prog over the input elements; the first matching instruction of the current state decides the transition
  static OntCollection conduct(LocalContext lc, OntCollection input, IterProg prog) {
    Interp interp = lc.getInterp();
    Map<String,List<Instruction>> program = prog.code;
    Integer collectvarnum = prog.collectvarnum;
    Object initval = prog.initval;
    // The accumulator variable is set from initval evaluated with no element, index or previous
    // value.
    lc.getVars().putVarValue(collectvarnum, interp.eval(null,initval,null,null));
    Object previous = Boolean.FALSE;
    Integer indx = -1;
    String curstate = "start";
    OntCollection result = OntCC.newCol();
    boolean thesame = false;
    Set<Instruction> sameset = new HashSet<>();
    Iterator elit = input.iterator();
    Object ooo = null;
    // An empty input skips the loop entirely, so the result holds only the initial accumulator
    // value.
    if (elit.hasNext()) {
      ooo = elit.next();
    }
 l1: while (ooo != null) {
      indx++;
      List<Instruction> curinstr = program.get(curstate);
      boolean success = false;
   l2:  for (Iterator instrs = curinstr.iterator(); instrs.hasNext(); ) {
        Instruction instr = (Instruction)instrs.next();
        if (Interp.isTrue(interp.eval(ooo,instr.condition,indx,previous))) {
          success = true;
          // thesame comes from the instruction that matched and decides, after the switch, whether
          // the element is consumed.
          thesame = instr.thesame;
          Object newval = Helper.getNormalized(interp.eval(ooo,instr.newvalue,indx,previous));
          if (instr.step == Transitions.ERROR) {
            throw new RuntimeException("Composer reports error at value " +
                Helper.shortenString(ooo) + ": " + newval);
          }
          // sameset records every instruction applied to the current element without consuming it.
          // Meeting one a second time means the states cycle on this element, so the loop is
          // reported instead of spinning. The set is cleared whenever a BREAK or CONTINUE consumes
          // an element.
          if (thesame) {
            if (sameset.contains(instr)) {
              throw new RuntimeException("Loop for value " + Helper.shortenString(ooo) +
                  " in state " + curstate + " (through continue-s/break-s instructions)");
            }
            sameset.add(instr);
          }
          switch (instr.step) {
            // BREAK emits newval, resets the accumulator to init evaluated on the current element,
            // and moves to newstate.
            case BREAK: {
              if (! thesame) {
                sameset.clear();
              }
              result.addAllTyped(newval);
              Object init = Helper.getNormalized(interp.eval(ooo, instr.init, indx, previous));
              lc.getVars().putVarValue(collectvarnum, init);
              curstate = instr.newstate;
              break l2;
            }
            // CONTINUE emits nothing; the new value replaces the accumulator and the machine moves
            // to newstate.
            case CONTINUE: {
              if (! thesame) {
                sameset.clear();
              }
              lc.getVars().putVarValue(collectvarnum, newval);
              curstate = instr.newstate;
              break l2;
            }
            // STOP emits newval and leaves both loops; the accumulator is still appended after the
            // loop.
            case STOP: {
              result.addAllTyped(newval);
              break l1;
            }
          }
        }
      }
      // If no instruction of the current state matches, the element cannot be handled and the run
      // fails.
      if (! success) {
        throw new RuntimeException ("Failed to handle value " + Helper.shortenString(ooo) +
            " at state " + curstate);
      }
      // Only a consuming instruction advances the input; when the input runs out the loop ends
      // normally.
      if (! thesame) {
        previous = ooo;
        if (elit.hasNext()) {
          ooo = elit.next();
        } else {
          break;
        }
      }
    }
    // The final accumulator is appended on every exit. For example, with input (1,2,3), init 0,
    // and one always-true CONTINUE rule in "start" whose value is accumulator+element, the
    // accumulator goes 1, 3, 6 and the result is (6).
    result.addAllTyped(lc.getVars().getVarValue(collectvarnum));
    return result;
  }



  /**
   * Looks up the current element, or each member when it is a collection, in the named index, and
   * merges all the stored values into one collection. Keys that are not in the index add nothing,
   * while an unknown index name throws.
   */
  static class FunIndexValues2 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndexValues2(Map<String, Map<Object, Set>> ixs) {super("indexValues", 1, T.ELEMENT_WISE);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Map<Object,Set> index = indexes.get(indexname);
      if (index == null) {
        throw new RuntimeException("Index '"+indexname + "\" does not exist in indexValues/1");
      }

      Object e = getCurrentValue();
      // The element is unwrapped so it matches the keys stored by index/3 and index/4.
      Object o = ObjectContainer.getObject(e);

      OntCollection result = OntCC.newCol();
      if (o instanceof OntCollection) {
        for (Object oo : (OntCollection) o) {
          if (index.containsKey(oo)) {
            result.addAllTyped(index.get(oo));
          }
        }
      } else
      if (index.containsKey(o)) {
        result.addAllTyped(index.get(o));
      }

      return result;
    }
  }


  /**
   * Returns every key of the named index; an unknown name throws.
   */
  static class FunIndexKeys1 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndexKeys1(Map<String, Map<Object, Set>> ixs) {super("indexKeys", 1, T.STATIC);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Map<Object,Set> index = indexes.get(indexname);
      if (index == null) {
        throw new RuntimeException("Index '"+indexname + "\" does not exist in indexKeys/1");
      }

      OntCollection result = OntCC.newCol();
      result.addAllTyped(index.keySet());

      return result;
    }
  }


  /**
   * Drops the whole named index and returns true; an unknown name throws.
   */
  static class FunIndexDelete1 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndexDelete1(Map<String, Map<Object, Set>> ixs) {super("indexDelete", 1, T.STATIC);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Map<Object, Set> index = indexes.get(indexname);
      if (index == null) {
        throw new RuntimeException("Index with name \"" + indexname + "\" not found");
      } else {
        indexes.remove(indexname);
        return true;
      }
    }
  }

  /**
   * Removes the current element as a key of the named index. It returns true only when the key is
   * a String present in the index, and false otherwise.
   */
  static class FunIndexRemoveKey1 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndexRemoveKey1(Map<String, Map<Object, Set>> ixs) {super("indexRemoveKey", 1, T.ELEMENT_WISE);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Object key = getCurrentValue();
      Map<Object, Set> index = indexes.get(indexname);
      if (index == null) {
        throw new RuntimeException("Index with name \"" + indexname + "\" not found");
      } else {
        if (key instanceof String && index.containsKey(key)) {
          index.remove(key);
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * index/4 builds or extends a named index over a domain collection. For each element, the quoted
   * key and value expressions are evaluated, each result is wrapped as a collection, and every key
   * value receives every value value. A domain p1,p2 with key age, where both ages are 30, and
   * value self gives 30 -> {p1,p2}.
   */
  static class FunIndex4 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndex4(Map<String, Map<Object, Set>> ixs) {super("index", 4, T.STATIC);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Object domobj = getArg(2);
      Token key = getQuotedArg(3);
      Token indexed = getQuotedArg(4);
      if (indexname == null) {
        throw new RuntimeException("The 1st argument (index name) must be a string");
      }
      if (key == null) {
        throw new RuntimeException("The 3rd argument (key) must be a quoted expression");
      }
      if (indexed == null) {
        throw new RuntimeException("The 4the argument (value) must be a quoted expression");
      }

      // An existing index is changed in place, while a new one is registered only after the loop
      // completes.
      Map<Object, Set> index = indexes.get(indexname);
      if (index == null) {
        index = new HashMap<>();
      }

      Interp interp = lc.getInterp();
      if (!(domobj instanceof OntCollection)) {
        throw new RuntimeException("The domain of index must be a collection");
      }
      int indx = 0;
      for (Object oo : (OntCollection)domobj) {
        // The element's position is passed as its index and the previous value is null.
        Object indexingVal = interp.eval(oo,key,indx,null);
        OntCollection oc = Helper.wrapInCol(indexingVal);
        Object indexedElem = interp.eval(oo,indexed,indx,null);
        OntCollection ioc = Helper.wrapInCol(indexedElem);
        indx++;
        for (Object val : oc) {
          Set s;
          if (index.containsKey(val)) {
            s = index.get(val);
          } else {
            s = new HashSet();
            index.put(val,s);
          }
          for (Object el : ioc) {
            s.add(el);
          }
        }
      }

      indexes.put(indexname,index);

      return Boolean.TRUE;
    }
  }

  /**
   * index/3 stores values directly: every key value, or the single key, gets every value value.
   * Key (a,b) with value (1) gives a -> {1} and b -> {1}; duplicates collapse because each entry
   * is a Set. An empty key or value throws.
   */
  static class FunIndex3 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndex3(Map<String, Map<Object, Set>> ixs) {super("index", 3, T.STATIC);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      Object key = getArg(2);
      Object value = getArg(3);
      if (indexname == null) {
        throw new RuntimeException("The 1st argument (index name) must be a string in index/3");
      }
      if (Interp.isFalse(key)) {
        throw new RuntimeException("The key in 2nd argument is empty in index/3");
      }
      if (Interp.isFalse(value)) {
        throw new RuntimeException("The value in 3rd argument is empty in index/3");
      }

      Map<Object, Set> index = indexes.get(indexname);
      if (index == null) {
        index = new HashMap<>();
      }

      lc.getInterp();
      OntCollection oc = key instanceof OntCollection? (OntCollection)key : OntCC.singleton(key);
      OntCollection ioc = value instanceof OntCollection? (OntCollection)value : OntCC.singleton(value);
      for (Object val : oc) {
        Set s;
        if (index.containsKey(val)) {
          s = index.get(val);
        } else {
          s = new HashSet();
          index.put(val,s);
        }
        for (Object el : ioc) {
          s.add(el);
        }
      }

      indexes.put(indexname,index);

      return Boolean.TRUE;
    }
  }

  /**
   * Creates an empty index under the name unless it already exists, in which case it is left
   * untouched; it always returns TRUE.
   */
  static class FunIndex1 extends BuiltInFunction {

    final Map<String,Map<Object,Set>> indexes;

    FunIndex1(Map<String, Map<Object, Set>> ixs) {super("index", 1, T.STATIC);
      indexes = ixs;
    }

    @Override
    public Object call(LocalContext lc) {
      String indexname = getStringArg(1);
      if (indexname == null) {
        throw new RuntimeException("The 1st argument (index name) must be a string");
      }
      Map<Object, Set> index = indexes.get(indexname);
      if (index == null) {
        indexes.put(indexname, new HashMap<Object, Set>());
      }
      return Boolean.TRUE;
    }
  }




  /**
   * Substring test: the argument, or its first member when it is a collection, must be a String,
   * otherwise null is returned. If the current element is a String containing it, the element is
   * returned in a DATA_COL collection, so "abc" with "bc" gives ("abc"); otherwise the collection
   * is empty.
   */
  static class FunContains1 extends BuiltInFunction {
    FunContains1() {
      super("contains", 1, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext lc) {
      OntCollection result;

      result = OntCC.newCol(CollectionType.DATA_COL);

      Object oo = getSingleArg(1);
      oo = ObjectContainer.getObject(oo);
      if (oo instanceof OntCollection) {
        oo = ((OntCollection) oo).get(0);
      }
      if (oo instanceof String) {
        String s = (String) oo;
        Object str = getCurrentValue();
        str = ObjectContainer.getObject(str);
        if (str instanceof String) {
          int i = ((String) str).indexOf(s);
          if (i >= 0) {
            result.add(str);
          }
        }
        return result;
      } else {
        return null;
      }
    }
  }

  /**
   * Returns MapHelper.getTKeys for the current element when it is a map object, and an empty
   * collection for anything else.
   */
  static class FunTKeys0 extends BuiltInFunction {
    FunTKeys0() {super("tkeys", 0, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      OntCollection result = OntCC.newCol();
      Object oo = ObjectContainer.getObject(getCurrentValue());
      if(oo instanceof ObjectId && lc.isMap(oo)){
        result.addAllTyped(MapHelper.getTKeys(lc.getWorker(), ((ObjectId) oo).id()));
      }
      return result;
    }
  }

  /**
   * Returns MapHelper.getOKeys for the current element when it is a map object, and an empty
   * collection for anything else.
   */
  static class FunOKeys0 extends BuiltInFunction {
    FunOKeys0() {super("okeys", 0, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      OntCollection result = OntCC.newCol();

      Object oo = getCurrentValue();
      oo = ObjectContainer.getObject(oo);

      if(oo instanceof ObjectId && lc.isMap(oo)){
        result.addAllTyped(MapHelper.getOKeys(lc.getWorker(),((ObjectId) oo).id()));
      }
      return result;
    }
  }

  /**
   * Looks up the key's property in the current map object: a TPropertyId is read with
   * worker.strings and an OPropertyId with worker.objects. Non-maps and unknown keys give an empty
   * collection.
   */
  static class FunGetKeyValue1 extends BuiltInFunction {
    FunGetKeyValue1() {super("getKeyValue", 1, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      OntCollection result = OntCC.newCol();

      String key = getStringArg(1);

      Object oo = getCurrentValue();
      oo = ObjectContainer.getObject(oo);


      if(oo instanceof ObjectId && lc.isMap(oo)){
        ObjectId map = (ObjectId) oo;

        Object res = null;
        PropertyId prop = lc.getMapKey(map,key);

        if(prop instanceof TPropertyId){
          TPropertyId tprop = (TPropertyId) prop;
          res = lc.getWorker().strings(map.id(),tprop.id());
        } else if (prop instanceof OPropertyId){
          OPropertyId oprop = (OPropertyId) prop;
          res = lc.getWorker().objects(map.id(),oprop.id());
        }

        if(res != null){
          result.addAllTyped(res);
        }
      }
      return result;
    }
  }



  /**
   * read/1 opens the name through Helper.getProtocolStream and returns its whole content, decoded
   * as UTF-8, as one string in a DATA_COL collection. Any failure is rethrown with the name in the
   * message.
   */
  static class FunRead1 extends BuiltInFunction {

    FunRead1() {super("read", 1, T.STATIC, "0-1s");}

    public Object call(LocalContext lc) {

      OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
      String name = getStringArg(1);
      try {
        InputStream is = Helper.getProtocolStream(name);
        Reader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        try {
          char[] buf = new char[1000];
          StringBuilder sb = new StringBuilder();
    // read fills up to 1000 chars and returns the count, or -1 at the end of the stream; only the
    // filled part of the buffer is appended.
    l:    while (true) {
            int i = reader.read(buf);
            switch (i) {
              case -1 : {
                break l;
              }
              default: {
                sb.append(buf,0,i);
              }
            }
          }
          result.addAllTyped(sb.toString());
        }
        finally {
          reader.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("File read error (" + name + "): " + e.getMessage(), e);
      }
      return result;
    }
  }

  /**
   * read/2 is read/1 with a caller-given encoding.
   */
  static class FunRead2 extends BuiltInFunction {

    FunRead2() {super("read", 2, T.STATIC);}

    public Object call(LocalContext lc) {

      OntCollection result = OntCC.newCol(CollectionType.DATA_COL);
      String name = getStringArg(1);
      String enc = getStringArg(2);
      try {
        InputStream is = Helper.getProtocolStream(name);
        Reader reader;
        try {
          // If the reader cannot be built, the stream is closed here because no reader exists yet
          // to close it in the finally block.
          reader = new BufferedReader(new InputStreamReader(is, enc));
        } catch (IOException e) {
          is.close();
          throw e;
        }
        try {
          char[] buf = new char[1000];
          StringBuilder sb = new StringBuilder();
l:        while (true) {
            int i = reader.read(buf);
            switch (i) {
              case -1 : {
                break l;
              }
              default: {
                sb.append(buf,0,i);
              }
            }
          }
          result.addAllTyped(sb.toString());
        }
        finally {
          reader.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("File read error (" + name + "): " + e.getMessage(), e);
      }
      return result;
    }
  }

  /**
   * Parses the current string, as UTF-8 bytes, as XML into the XML heap ontology and returns an
   * ObjectId for the id that importXML gives.
   */
  static class FunReadXML0 extends LibrettoFunction{

    FunReadXML0() {
      super("readXML", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
    }

    @Override
    public Object call(LocalContext lc) {
      String xml = getCurrentString();
      BoxWorker worker = lc.getWorker();
      int ontid = lc.getLE().getXMLHeap(lc);
      int xmlid;
      try{
        xmlid = XMLHelper.importXML(worker, ontid, new ByteArrayInputStream(xml.getBytes("UTF-8")));
      }catch(Exception e){
        throw new RuntimeException("XML string read error: "+e.getMessage(),e);
      }
      return ObjectId.newId(worker, xmlid);
    }
  }

  /**
   * Reads XML from a file or protocol resource into the XML heap. The stream is closed in finally,
   * and errors raised while closing it are ignored.
   */
  static class FunReadXML1 extends LibrettoFunction{

    FunReadXML1() {
      super("readXML", 1, T.STATIC, "http://xml.telnerio.org/", null);
    }

    @Override
    public Object call(LocalContext lc) {
      String filename = getStringArg(1);
      BoxWorker worker = lc.getWorker();
      int ontid = lc.getLE().getXMLHeap(lc);
      InputStream is = null;
      int xmlid;
      try{
        is = Helper.getProtocolStream(filename);
        xmlid = XMLHelper.importXML(lc.getWorker(), ontid, is);
      }catch(Exception e){
        throw new RuntimeException("XML file read error: "+e.getMessage(),e);
      }finally {
        if(is!=null){try{is.close();}catch(Exception e){}}
      }
      return ObjectId.newId(worker, xmlid);
    }
  }

  /**
   * Parses the current value, read through stringM, as UTF-8 HTML into the XML heap.
   */
  static class FunReadHTML0 extends LibrettoFunction{

    FunReadHTML0() {
      super("readHTML", 0, T.ELEMENT_WISE, "http://xml.telnerio.org/", null);
    }

    @Override
    public Object call(LocalContext lc) {
      String html = stringM();
      int ontid = lc.getLE().getXMLHeap(lc);
      BoxWorker worker = lc.getWorker();
      int xmlid;
      try{
        xmlid = XMLHelper.importHTML(worker, ontid, new ByteArrayInputStream(html.getBytes("UTF-8")),"UTF-8");
      }catch(Exception e){
        throw new RuntimeException("HTML string read error: "+e.getMessage(),e);
      }
      return ObjectId.newId(worker, xmlid);
    }
  }

  /**
   * Parses HTML from a resource in the given encoding; the stream is closed in finally whether the
   * import succeeds or not.
   */
  static class FunReadHTML2 extends LibrettoFunction{

    FunReadHTML2() {
      super("readHTML", 2, T.STATIC, "http://xml.telnerio.org/", null);
    }

    @Override
    public Object call(LocalContext lc) {
      String filename = getStringArg(1);
      String encoding = getStringArg(2);
      BoxWorker worker = lc.getWorker();
      int ontid = lc.getLE().getXMLHeap(lc);
      InputStream is = null;
      int xmlid;
      try{
        is = Helper.getProtocolStream(filename);
        xmlid = XMLHelper.importHTML(lc.getWorker(), ontid, is, encoding);
      }catch(Exception e){
        throw new RuntimeException("HTML file "+filename+" read error: "+e.getMessage(),e);
      }finally {
        if(is!=null){try{is.close();}catch(Exception e){}}
      }
      return ObjectId.newId(worker, xmlid);
    }
  }

  /**
   * write/2 writes the content's toString to the named file in UTF-8, replacing its old content,
   * and returns TRUE.
   */
  static class FunWrite2 extends BuiltInFunction {

    FunWrite2() {super("write", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      String name = getStringArg(1);
      Object contents = getArg(2);
      // A one-element collection is unwrapped, so the value itself is written and not the
      // collection's text form.
      if (contents instanceof OntCollection) {
        OntCollection oc = (OntCollection)contents;
        if (oc.size()==1) {
          contents = oc.get(0);
        }
      }
      try {
        Writer writer = new OutputStreamWriter(new FileOutputStream(name),"utf-8");
        try {
          writer.append(contents.toString());
          writer.flush();
        }
        finally {
          writer.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("Error in writing to file (" + name + "): " + e.getMessage(), e);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * write/3 is write/2 with a caller-given encoding.
   */
  static class FunWrite3 extends BuiltInFunction {

    FunWrite3() {super("write", 3, T.STATIC);}

    public Object call(LocalContext lc) {
      String name = getStringArg(1);
      Object contents = getArg(2);
      String enc = getStringArg(3);
      if (contents instanceof OntCollection) {
        OntCollection oc = (OntCollection)contents;
        if (oc.size()==1) {
          contents = oc.get(0);
        }
      }
      try {
        FileOutputStream fos = new FileOutputStream(name);
        Writer writer;
        try {
          // If the writer cannot be built for the encoding, the open file stream is closed before
          // the error propagates.
          writer = new OutputStreamWriter(fos,enc);
        } catch (IOException e) {
          fos.close();
          throw e;
        }
        try {
          writer.append(contents.toString());
          writer.flush();
        }
        finally {
          writer.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("Error in writing to file (" + name + "): " + e.getMessage(), e);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * writeXML/2 exports an XML object to a file. An element is first wrapped in a temporary
   * document made by XMLFuncs.newDoc and exported through it; that document is deleted only after
   * a successful export.
   */
  static class FunWriteXML2 extends LibrettoFunction {
    FunWriteXML2() {
      super("writeXML", 2, T.STATIC, "http://xml.telnerio.org/", null);
    }

    @Override
    public Object call(LocalContext lc) {
      String name = getStringArg(1);
      Object root = getSingleArg(2);
      if(!(root instanceof ObjectId)){
        throw new RuntimeException("The 2nd argument must be an XML object");
      }
      int xid = ((ObjectId) root).id();
      Integer did = null;
      BoxWorker w = lc.getWorker();
      if(RHelper.isInstanceOf(w, xid, lc.getXmlEl())){
        int onto = w.ontology(xid);
        did = XMLFuncs.newDoc(lc,xid,onto);
        xid = did;
      }
      try {
        File xml = new File(name);
        XMLHelper.exportXML(lc.getWorker(),xml,xid);
        if(did!=null){
          w.write().delete(did);
        }
      } catch (Exception e) {
        throw new RuntimeException("Error in writing to XML file (" + name + "): " + e.getMessage(), e);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * Prints the current value without a newline to the handler's PrintWriter and returns it
   * unchanged.
   */
  static class FunPrint0 extends BuiltInFunction {

    FunPrint0() {super("print", 0, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      OntCollection result;

      result = OntCC.newCol(CollectionType.DATA_COL);

      Object oo = getCurrentValue();
      PrintWriter pw = lc.getHandler().getPrintWriter();
      pw.print(oo);
      result.addAllTyped(oo);

      return oo;
    }
  }

  /**
   * Like print/0, but ends the output with a newline.
   */
  static class FunPrintln0 extends BuiltInFunction {

    FunPrintln0() {super("println", 0, T.ELEMENT_WISE);
    }



    public Object call(LocalContext lc) {
      OntCollection result;

      result = OntCC.newCol();

      Object oo = getCurrentValue();
      PrintWriter pw = lc.getHandler().getPrintWriter();
      pw.println(oo);
      result.addAllTyped(oo);

      return oo;
    }
  }

  /**
   * Returns its single argument as given.
   */
  static class FunVoid1 extends BuiltInFunction {

    FunVoid1() {
      super("void", 1, T.STATIC);
    }


    @Override
    public Object call(LocalContext lc) {
      return getSingleArg(1);
    }
  }

  /**
   * Ends the whole JVM with the given status code; the return is never reached.
   */
  static class FunExit1 extends BuiltInFunction {

    FunExit1() {super("exit", 1, T.STATIC);
    }



    public Object call(LocalContext lc) {
      int n = getIntegerArg(1);
      System.exit(n);
      return null;
    }
  }

  /**
   * evall/1 evaluates an expression with the current element as its context, along with its index
   * and previous value. A String argument is first parsed into a query while a fresh CharStream is
   * pushed, and the finally block pops it so the input stack stays balanced even when parsing
   * fails.
   */
  static class FunEvall1 extends BuiltInFunction {
    FunEvall1() {super("evall", 1, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      Object quoted = getSingleArg(1);
      if (quoted instanceof String) {
        CharStream in = CharStream.createCharStream();
        lc.pushIn1(in);
        try {
          quoted = lc.getHandler().createQuery(lc,(String)quoted).getQuery();
        } finally {
          lc.popIn1();
        }
      }
      return lc.getInterp().eval(getCurrentValue(), quoted, getIndex(), getPrevious());
    }
  }

  /**
   * eval/0 treats the current element itself as the expression, parsing it when it is a String,
   * and evaluates it with no context element.
   */
  static class FunEval0 extends BuiltInFunction {
    FunEval0() {super("eval", 0, T.ELEMENT_WISE);}

    public Object call(LocalContext lc) {
      Object quoted = getCurrentValue();
      if (quoted instanceof String) {
        CharStream in = CharStream.createCharStream();
        lc.pushIn1(in);
        try {
          quoted = lc.getHandler().createQuery(lc,(String)quoted).getQuery();
        } finally {
          lc.popIn1();
        }
      }
      return lc.getInterp().eval(null, quoted, getIndex(), getPrevious());
    }
  }

  /**
   * execute/0 runs the current string as a program and pairs each result with its statement. The
   * statement is quoted under "query" and the result goes under "answer" in a key/value map. A
   * false result is stored as "", and if a map cannot be built the answer falls back to "".
   */
  static class FunExecute0 extends BuiltInFunction {

    FunExecute0() {super("execute", 0, T.ELEMENT_WISE);
    }

    public Object call(LocalContext lc) {
      String program = getCurrentString();
      Token prog = new Token (TokenType.PROGRAM,0,null);
      CharStream in = CharStream.createCharStream();
      lc.pushIn1(in);
      in.rewindCharStream(new StringReader(program));
      Iterator chain;
      try {
        chain = lc.getHandler().execute(prog,lc,in).iterator();
      } catch (RuntimeException e) {
        in.close();
        lc.popIn1();
        throw new RuntimeException("execute/0 reports: " + e.getMessage());
      }
      // The program token's children are the executed statements, consumed in step with the
      // results so each answer meets its own query.
      Iterator seq = prog.getSeq().iterator();
      OntCollection result = OntCC.newCol();
      int i=0;
      while (chain.hasNext()) {
        if (++i == 69) {}
        Object res = chain.next();
        Token curtok = ((Token) seq.next()).quote();
        if (Interp.isFalse(res)) {
          res = "";
        }
        ObjectId obj;
        try {
          obj = lc.createKeyValueMap(curtok, res, "query", "answer");
        } catch (Exception e) {
          obj = lc.createKeyValueMap(curtok, "", "query", "answer");
        }
        result.addAllTyped(obj);
      }
      // Balances the pushIn1 made before execution.
      lc.popIn1();
      return result;
    }
  }

  /**
   * load/1 works like execute/0 but reads the program from a resource in UTF-8. The parser's
   * loadnameset holds the names currently loading, so A loading B loading A throws. The outermost
   * call creates the set and sets it back to null at the end, as tracked by setwasempty.
   */
  static class FunLoad1 extends BuiltInFunction {

    FunLoad1() {super("load", 1, T.STATIC);
    }

    public Object call(LocalContext lc) {
      boolean setwasempty;
      if (lc.getParser().loadnameset == null) {
        lc.getParser().loadnameset = new HashSet<>();
        setwasempty = true;
      } else {
        setwasempty = false;
      }
      String progname = getStringArg(1);
      // A name already in the set means this program is already being loaded further up the chain.
      if (lc.getParser().loadnameset.contains(progname)) {
        throw new RuntimeException("load/1 reports: loop in loading " + progname);
      } else {
        lc.getParser().loadnameset.add(progname);
      }
      Token prog = new Token (TokenType.PROGRAM,0,null);
      CharStream in = CharStream.createCharStream();
      lc.pushIn1(in);
      try {
        InputStream is = Helper.getProtocolStream(progname);
        Reader rd = new BufferedReader(new InputStreamReader(is,"utf-8"));
        in.rewindCharStream(rd);
      } catch (Exception e) {
        in.close();
        lc.popIn1();
        lc.getParser().loadnameset.remove(progname);
        if (setwasempty) {
          lc.getParser().loadnameset = null;
        }
        throw new RuntimeException("load/1("+progname+") reports:" + e.getMessage());
      }
      Iterator chain;
      try {
        chain = lc.getHandler().execute(prog,lc,in).iterator();
      } catch (Exception e) {
        in.close();
        lc.popIn1();
        throw new RuntimeException("load/1("+progname+") reports: " + e.getMessage());
      }
      // The name is removed once the program has run, so the same program can be loaded again
      // later in sequence.
      lc.getParser().loadnameset.remove(progname);
      Iterator seq = prog.getSeq().iterator();
      OntCollection result = OntCC.newCol();
      int i=0;
      while (chain.hasNext()) {
        if (++i == 69) {}
        Object res = chain.next();
        Token curtok = ((Token) seq.next()).quote();
        if (Interp.isFalse(res)) {
          res = "";
        }
        ObjectId obj;
        try {
          obj = lc.createKeyValueMap(curtok, res, "query", "answer");
        } catch (Exception e) {
          obj = lc.createKeyValueMap(curtok, "", "query", "answer");
        }
        result.addAllTyped(obj);
      }
      lc.popIn1();
      if (setwasempty) {
        lc.getParser().loadnameset = null;
      }
      return result;
    }
  }

  /**
   * Exports the interpreter worker's content to the named MVX file and returns TRUE.
   */
  static class FunBoxToMvx1 extends BuiltInFunction {
    FunBoxToMvx1() {super("box2mvx", 1, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      String filename = getStringArg(1);
      MVX.exportFile(new File(filename),lc.getInterp().konto.getWorker());
      return Boolean.TRUE;
    }
  }


  /**
   * Imports the named MVX file into the interpreter's worker; failures are rethrown with an "MVX
   * reports" prefix.
   */
  static class FunMvxToBox1 extends BuiltInFunction {

    FunMvxToBox1() {super("mvx2box", 1, T.STATIC);}

    public Object call(LocalContext lc) {

      String filename = getStringArg(1);
      try {
        File file = new File(filename);
        BoxWorker worker = lc.getInterp().konto.getWorker();
        MVX.importFile(file, worker);
      } catch (Exception e) {
        throw new RuntimeException("MVX reports: " + e.getMessage());
      }
      return Boolean.TRUE;
    }
  }

  /**
   * Loads the file with OWLXImport into the worker through a BoxConnection. Failures become a
   * RuntimeException whose message adds the file, passed through ExUtil.copy together with the
   * original exception.
   */
  static class FunOwlxToBox1 extends BuiltInFunction {

    FunOwlxToBox1() {super("owlx2box", 1, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      File file = new File(stringM(1));
      try {
        BoxWorker worker = lc.getInterp().konto.getWorker();
        new OWLXImport().load(new BoxConnection(worker),file);
      } catch(Exception e){
        throw (RuntimeException) ExUtil.copy(new RuntimeException(e.getMessage()+" ("+file+")"), e);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * Like owlx2box/1, but also passes an ontology name, read through stringM, to the import.
   */
  static class FunOwlxToBox2 extends BuiltInFunction {

    FunOwlxToBox2() {super("owlx2box", 2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      File file = new File(stringM(1));
      String ont = stringM(2);
      try {
        BoxWorker worker = lc.getInterp().konto.getWorker();
        new OWLXImport().load(new BoxConnection(worker),file, ont);
      } catch(Exception e){
        throw (RuntimeException) ExUtil.copy(new RuntimeException(e.getMessage()+" ("+file+")"), e);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * Generates source text for the worker's content into a string, with generate's flag false, and
   * returns it.
   */
  static class FunBoxToLibretto0 extends BuiltInFunction {

    FunBoxToLibretto0() {super("box2libretto", 0, T.STATIC);
    }

    public Object call(LocalContext lc) {
      Writer w;
      try {
        w = new StringWriter();
        new Box2Libretto(lc.getWorker()).generate(w,false);
        w.close();
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(),e);
      }
      return w.toString();
    }
  }

  /**
   * Same as box2libretto/0, but with generate's flag true.
   */
  static class FunTboxToLibretto0 extends BuiltInFunction {

    FunTboxToLibretto0() {super("tbox2libretto", 0, T.STATIC);
    }

    public Object call(LocalContext lc) {
      Writer w;
      try {
        w = new StringWriter();
        new Box2Libretto(lc.getWorker()).generate(w, true);
        w.close();
      } catch (Exception e) {
        throw new RuntimeException("Function tbox2libretto: " + e.getMessage());
      }
      return w.toString();
    }
  }

  /**
   * box2repo/1 resolves an ontology from an OntologyId or a name. A name the worker does not know
   * is translated through the handler's mapping and looked up again, and it throws if it is still
   * unknown. The ontology is exported to sha(name)+".mvx" in the working directory, and its
   * OntologyId is returned.
   */
  static class FunBoxToRepo1 extends BuiltInFunction {

    FunBoxToRepo1() {super("box2repo", 1, T.STATIC);
    }

    @Override
    public Object call(LocalContext lc) {
      BoxWorker worker = lc.getWorker();
      Integer oid;
      String oname;
      Object onto = getSingleArg(1);
      if (onto instanceof OntologyId) {
        oid = ((OntologyId) onto).id();
        oname = worker.name(oid);
      } else
      if (onto instanceof String) {
        oname = (String) onto;
        oid = worker.id(oname);
        if (oid==null) {
          oname = (String)lc.getHandler().getMapping().get(oname);
        }
        oid = worker.id(oname);
        if (oid == null) {
          throw new RuntimeException("Ontology not found ");
        }
      } else {
        throw new RuntimeException("Argument of box2repo/1 must be an ontology entity or a string");
      }
      MVX.exportOntology(worker, new File(OntologyHelper.sha(oname)+".mvx"), oid, true);
      return OntologyId.newId(oid);
    }
  }

  /**
   * enum/2 yields an inclusive integer range lazily with step 1: enum(1,3) gives 1, 2, 3 and
   * enum(3,1) gives 3, 2, 1.
   */
  static class FunEnum2 extends BuiltInFunction {
    FunEnum2() {super("enum", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      int start = getIntegerArg(1);
      int end = getIntegerArg(2);
      ChoicePoint cp = new SimpleRange(start,end,1);
      return cp;
    }
  }

  /**
   * The step's sign is ignored; direction comes from comparing start and end, so enum(0,10,-3)
   * gives 0, 3, 6, 9.
   */
  static class FunEnum3 extends BuiltInFunction {
    FunEnum3() {super("enum", 3, T.STATIC);}

    public Object call(LocalContext lc) {
      int start = getIntegerArg(1);
      int end = getIntegerArg(2);
      int step = getIntegerArg(3);
      ChoicePoint cp = new SimpleRange(start,end,step);
      return cp;
    }
  }


  /**
   * Lazy inclusive range used by enum. current is the next value to hand out, counter counts the
   * values handed out, and pointer is stored for the caller.
   */
  private static class SimpleRange implements ChoicePoint {
    final int start;
    final int end;
    final int step;
    int current;
    int pointer;
    boolean up;
    int counter;

    SimpleRange(int s, int e, int st) {
      start = s;
      end = e;
      counter = 0;
      if (st == 0) {
        throw new RuntimeException("The step of enum must not be zero");
      }
      // When start equals end the range counts down, which still yields exactly that one value.
      if (s < e) {
        step = Math.abs(st);
        up = true;
      } else {
        step = -Math.abs(st);
        up = false;
      }
      current = start;
    }

    @Override
    public boolean hasNext() {
      // The end is inclusive in both directions.
      return (up && current <= end || ! up && current >= end);
    }

    @Override
    public Object next() {
      int cur = current;
      current += step;
      counter++;
      return cur;
    }

    @Override
    public int getCounter() {
      return counter;
    }

    @Override
    public int getPointer() {
      return pointer;
    }

    @Override
    public Object getCurrent() {
      // current has already moved past the last value returned, so one step is taken back; before
      // any next call this gives start minus step.
      return current - step;
    }

    @Override
    public void setPointer(int pt) {
      pointer = pt;
    }

    /**
     * Filled once, on the first getCollection call, with every value of the range, and then
     * reused.
     */
    OntCollection collection = null;

    @Override
    public OntCollection getCollection() {
      if (collection == null) {
        int crnt = start;
        collection = OntCC.newCol();
        while (up && crnt <= end || ! up && crnt >= end) {
          collection.addAllTyped(crnt);
          crnt += step;
        }
      }
      return collection;
    }
  }

  /**
   * readLines/0 yields the lines of the current string one at a time through a ReadLine.
   */
  static class FunReadLines0 extends BuiltInFunction {
    FunReadLines0() {
      super("readLines", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext lc) {
      String string = getCurrentString();
      BufferedReader rd;
      try {
        rd = new BufferedReader(new StringReader(string));
      } catch(Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      ChoicePoint cp = new ReadLine(rd);
      return cp;
    }
  }

  /**
   * Yields a resource's lines lazily in UTF-8; ReadLine closes the reader once it is exhausted.
   */
  static class FunReadLines1 extends BuiltInFunction {

    FunReadLines1() {super("readLines", 1, T.STATIC);}

    public Object call(LocalContext lc) {
      String filename = getStringArg(1);
      BufferedReader rd;
      try {
        InputStream is = Helper.getProtocolStream(filename);
        rd = new BufferedReader(new InputStreamReader(is,"utf-8"));
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      ChoicePoint cp = new ReadLine(rd);
      return cp;
    }
  }

  /**
   * Like readLines/1, with a caller-given encoding.
   */
  static class FunReadLines2 extends BuiltInFunction {

    FunReadLines2() {super("readLines", 2, T.STATIC);}

    public Object call(LocalContext lc) {
      String filename = getStringArg(1);
      String enc = getStringArg(2);
      BufferedReader rd;
      try {
        InputStream is = Helper.getProtocolStream(filename);
        rd = new BufferedReader(new InputStreamReader(is,enc));
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      ChoicePoint cp = new ReadLine(rd);
      return cp;
    }
  }

  /**
   * ChoicePoint over a reader's lines with a one-line look-ahead: next holds the line to hand out,
   * so hasNext needs no I/O. The reader is closed as soon as readLine returns null, including at
   * construction for empty input.
   */
  private static class ReadLine implements ChoicePoint {
    BufferedReader rd;
    String current;
    String next;
    int counter;
    int pointer;

    ReadLine(BufferedReader r) {
      rd = r;
      // counter starts at -1, so after the first next it is 0, the index of the line just
      // returned.
      counter = -1;
      try {
        next = rd.readLine();
        if (next == null) {
          rd.close();
        }
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public Object next() {
      try {
        current = next;
        // After the last line the reader is closed, so it is read no further.
        if (next != null) {
          next = rd.readLine();
        }
        if (next == null) {
          rd.close();
        }
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      counter++;
      return current;
    }

    @Override
    public int getCounter() {
      return counter;
    }

    @Override
    public int getPointer() {
      return pointer;
    }

    @Override
    public Object getCurrent() {
      return current;
    }

    @Override
    public void setPointer(int pt) {
      pointer = pt;
    }

    @Override
    public OntCollection getCollection() {
      return null;
    }
  }

  /**
   * readChars/0 yields the current string's characters one by one as int codes through a ReadChar.
   */
  static class FunReadChars0 extends BuiltInFunction {
    FunReadChars0() {
      super("readChars", 0, T.ELEMENT_WISE);
    }

    @Override
    public Object call(LocalContext lc) {
      String string = getCurrentString();
      ChoicePoint cp = new ReadChar(string);
      return cp;
    }
  }

  /**
   * ChoicePoint over a string's chars. counter is the position of the char held in next, and also
   * the number already returned; an empty string yields nothing.
   */
  private static class ReadChar implements ChoicePoint {
    String string;
    Character current;
    Character next;
    int counter;
    int pointer;

    ReadChar(String str) {
      string = str;
      counter = 0;
      if (string.length() == 0) {
        next = null;
      } else {
        next = string.charAt(counter);
      }
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public Object next() {
      current = next;
      counter++;
      if (counter == string.length()) {
        next = null;
      } else {
        next = string.charAt(counter);
      }
      // The Character is unboxed and widened, so "A" is returned as 65.
      return (int) current;
    }

    @Override
    public int getCounter() {
      return counter;
    }

    @Override
    public int getPointer() {
      return pointer;
    }

    @Override
    public Object getCurrent() {
      return (int) current;
    }

    @Override
    public void setPointer(int pt) {
      pointer = pt;
    }

    @Override
    public OntCollection getCollection() {
      return null;
    }
  }

  /**
   * Calls stop on the local context and returns TRUE.
   */
  static class FunStop0 extends BuiltInFunction {
    FunStop0() {super("stop", 0, T.STATIC);
    }

    @Override
    public Object call(LocalContext konto) {
      konto.stop();
      return Boolean.TRUE;
    }
  }

  /**
   * Returns Helper.sha of the string argument; a missing string throws.
   */
  static class FunSha1 extends BuiltInFunction {
    FunSha1() {super("sha", 1, T.STATIC);
    }

    @Override
    public Object call(LocalContext lc) {
      String ss = getStringArg(1);
      if (ss == null) {
        throw new RuntimeException("The argument of sha/1 must be a string");
      }
      return Helper.sha(ss);
    }
  }

  public static String PLUS_FUN = "http://telnerio.org/#plus";

  /**
   * plus/2 adds two Integers as an int and gives a double when either number is a Double:
   * plus(1,2.5) is 3.5. Any pairing that involves a String concatenates the text forms, so
   * plus(1,"a") is "1a". Any other type throws.
   */
  static class FunPlus2 extends BuiltInFunction {
    FunPlus2() {super("plus",2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      Object arg1 = getSingleArg(1);
      Object arg2 = getSingleArg(2);
      if (arg1 instanceof Integer) {
        if (arg2 instanceof Integer) {
          return (int)arg1 + (int)arg2;
        } else
        if (arg2 instanceof Double) {
          return (int) arg1 + (double) arg2;
        } else
        if (arg2 instanceof String) {
          return arg1.toString() + arg2.toString();
        } else {
          throw new RuntimeException("Invalid 2nd argument of plus/2");
        }
      } else
      if (arg1 instanceof Double) {
        if (arg2 instanceof Integer) {
          return (double)arg1 + (int) arg2;
        } else
        if (arg2 instanceof Double) {
          return (double) arg1 + (double) arg2;
        } else
        if (arg2 instanceof String) {
          return arg1.toString() + arg2.toString();
        } else {
          throw new RuntimeException("Invalid 2nd argument of plus/2");
        }
      } else
      if (arg1 instanceof String) {
        if (arg2 instanceof Integer) {
          return arg1.toString() +  arg2.toString();
        } else
        if (arg2 instanceof Double) {
          return arg1.toString() +  arg2.toString();
        } else
        if (arg2 instanceof String) {
          return arg1.toString() +  arg2.toString();
        } else {
          throw new RuntimeException("Invalid 2nd argument of plus/2");
        }
      } else {
        throw new RuntimeException("Invalid 1st argument of plus/2");
      }
    }
  }

  public static String MINUS_FUN = "http://telnerio.org/#minus";

  /**
   * minus/2 accepts only numbers; two Integers give an int, and any Double makes the result a
   * double.
   */
  static class FunMinus2 extends BuiltInFunction {
    FunMinus2() {super("minus",2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      Object arg1 = getSingleArg(1);
      Object arg2 = getSingleArg(2);
      if (arg1 instanceof Integer) {
        if (arg2 instanceof Integer) {
          return (int)arg1 - (int)arg2;
        } else
        if (arg2 instanceof Double) {
          return (int) arg1 - (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else
      if (arg1 instanceof Double) {
        if (arg2 instanceof Integer) {
          return (double)arg1 - (int) arg2;
        } else
        if (arg2 instanceof Double) {
          return (double) arg1 - (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else {
        throw new RuntimeException("Invalid 1st argument of minus/2");
      }
    }
  }

  public static String MULT_FUN = "http://telnerio.org/#mult";

  /**
   * mult/2 follows the same type rules as minus/2: int for two Integers and double otherwise.
   */
  static class FunMult2 extends BuiltInFunction {
    FunMult2() {super("mult",2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      Object arg1 = getSingleArg(1);
      Object arg2 = getSingleArg(2);
      if (arg1 instanceof Integer) {
        if (arg2 instanceof Integer) {
          return (int)arg1 * (int)arg2;
        } else
        if (arg2 instanceof Double) {
          return (int) arg1 * (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else
      if (arg1 instanceof Double) {
        if (arg2 instanceof Integer) {
          return (double)arg1 * (int) arg2;
        } else
        if (arg2 instanceof Double) {
          return (double) arg1 * (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else {
        throw new RuntimeException("Invalid 1st argument of minus/2");
      }
    }
  }

  public static String DIV_FUN = "http://telnerio.org/#div";

  /**
   * Two Integers give Java integer division, truncated toward zero, so div(7,2) is 3 and div(-7,2)
   * is -3, and an integer zero divisor throws ArithmeticException. With a Double, the division is
   * in double arithmetic.
   */
  static class FunDiv2 extends BuiltInFunction {
    FunDiv2() {super("div",2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      Object arg1 = getSingleArg(1);
      Object arg2 = getSingleArg(2);
      if (arg1 instanceof Integer) {
        if (arg2 instanceof Integer) {
          return (int)arg1 / (int)arg2;
        } else
        if (arg2 instanceof Double) {
          return (int) arg1 / (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else
      if (arg1 instanceof Double) {
        if (arg2 instanceof Integer) {
          return (double)arg1 / (int) arg2;
        } else
        if (arg2 instanceof Double) {
          return (double) arg1 / (double) arg2;
        } else {
          throw new RuntimeException("Invalid 2nd argument of minus/2");
        }
      } else {
        throw new RuntimeException("Invalid 1st argument of minus/2");
      }
    }
  }

  public static String MOD_FUN = "http://telnerio.org/#mod";

  /**
   * Java remainder, whose sign follows the dividend: mod(-7,3) is -1.
   */
  static class FunMod2 extends BuiltInFunction {
    FunMod2() {super("mod",2, T.STATIC);}

    @Override
    public Object call(LocalContext lc) {
      return getIntegerM(1) % getIntegerM(2);
    }
  }

  /**
   * Pauses the calling thread for the given milliseconds and returns the current element
   * unchanged; an interruption is rethrown unchecked.
   */
  static class FunSleep1 extends BuiltInFunction {
    FunSleep1() {super("sleep", 1, T.ELEMENT_WISE);}

    @Override
    public Object call(LocalContext lc) {
      try {
        Thread.sleep(getLongM(1));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return getCurrentValue();
    }
  }

  /**
   * Non-static so it can use the enclosing rnd field. It returns a value from 0 up to, but not
   * including, the bound; Random.nextInt throws for a bound of zero or less.
   */
  class Rnd extends BuiltInFunction {
    Rnd() {super("rnd", 1, T.STATIC);}

    public Object call(LocalContext lc) {
        return rnd.nextInt(getIntegerM(1));
    }
  }

  /**
   * Logs String.valueOf the context at INFO and passes the context through unchanged.
   */
  class LogInfo extends BuiltInFunction {
    LogInfo() {super("logInfo",0, T.ELEMENT_WISE);
    }

    public Object call(LocalContext lc) {
      Object oo = context();
      logger.info(String.valueOf(oo));
      return oo;
    }
  }


  /**
   * label/3 works as try/catch by label. It evaluates the second argument on the current element,
   * and if a LabelException with this key escapes, it evaluates the third argument instead. It
   * pairs with rollback/1, which raises the exception.
   */
  static class FunLabel3 extends BuiltInFunction {
    FunLabel3(){ super("label", 3, T.ELEMENT_WISE);
    }

    public Object call(LocalContext lc){
      Object result;
      String key = getStringArg(1);
      Object tryexp = getSingleArg(2);
      if (tryexp instanceof Token) {
        //do nothing
      } else {
        throw new RuntimeException("The second argument must be an anonymous function or quoted expression in label/3");
      }
      Object catchexp = getSingleArg(3);
      try {
        result = lc.getInterp().eval(getCurrentValue(), tryexp,getIndex(),getPrevious());
      } catch (LabelException e) {
        // An exception with another key is rethrown with that key so an outer label with the
        // matching key can handle it.
        if (! e.getKey().equals(key)) {
          throw new LabelException(e.getKey());
        } else {
          result = lc.getInterp().eval(getCurrentValue(), catchexp, getIndex(), getPrevious());
        }
      }
      return result;
    }
  }

  /**
   * Always throws a LabelException carrying the key, to be caught by the enclosing label/3 with
   * the same key.
   */
  static class FunRollback1 extends BuiltInFunction {
    FunRollback1(){super("rollback", 1, T.STATIC);
    }

    @Override
    public Object call(LocalContext lc) {
      String key = getStringArg(1);
      throw new LabelException(key);
    }
  }

  /**
   * Always throws a RuntimeException whose message is the given string, ending the evaluation.
   */
  static class FunError1 extends BuiltInFunction {
    FunError1(){super("error", 1, T.STATIC);
    }

    @Override
    public Object call(LocalContext lc) {
      String key = getStringArg(1);
      throw new RuntimeException(key);
    }
  }

}
