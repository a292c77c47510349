package org.telnerio.libretto.function;

import java.util.ArrayList;
import java.util.List;

import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.collection.OntCC;

/**
 * This class implements multiple function definitions with the same name and, therefore,
 * it is located in the function table. Even though we speak here about function definitions, we mean buckets
 * which aggregate all definitions of the function internally.
 * If there is only one internal definition, it will be simply returned.
 * Otherwise, a runtime type checking is made to determine the function definition which can be applied to the current value(c, arg<sub>1</sub>, arg<sub>2</sub>, &hellip;, arg<sub>n</sub>).
 */
public class FunctionDef {

  private ArrayList<Object> defs; // a list of pointers to internal declared definitions
  private ArrayList<FunctionType> ftypes = new ArrayList<FunctionType>(); // a list of corresponding types declared in the source one by one
  private int arity; // arity of all the functions in this definition
  /**
   * Fixed by the first definition; insert rejects any later definition whose card type differs.
   */
  private T cardtype;
  private String name;

  public FunctionDef(String fullname, FunctionType ftype, Object def) {
    ftypes.add(ftype);
    cardtype = ftype.getCard(0);
    defs = new ArrayList<Object>();
    defs.add(def);
    arity = ftype.getArity();
    name = fullname;
  }

  /**
   * This method inserts a function definition into the bucket, replacing an equivalent one if present.
   * @param ftype Type of the function
   * @param def A pointer to the function in the abstract syntax tree
   * @return Position of the replaced definition, or of the new definition (the bucket size before insertion)
   */
  public int insert(FunctionType ftype, Object def) {
    if (ftype.getCard(0) != cardtype) { // cardinality type of the term is different from what it was before
      throw new RuntimeException("A generator and a function can not have the same name and arity");
    }
    int n = getInsertPosition(ftype);
    if (n == -1) {
      // A new definition lands at index size, which is returned. With two definitions, a new one goes
      // to index 2 and returns 2, while a replacement returns its index 0 or 1.
      n = ftypes.size();
      ftypes.add(ftype);
      defs.add(def);
    } else { // some other function with the same context and argument types has already been defined, so the new definition replaces it
      ftypes.set(n, ftype);
      defs.set(n, def);
    }
    return n;
  }

  // Returns the position of an equivalent definition or -1 (if it's not present)
  private int getInsertPosition(FunctionType ft) {
    for (int i = 0; i < ftypes.size(); i++) {
      if (ft.isEquiv(ftypes.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Given the current LocalContext and the list of outer function arguments, select the only matching definition
   * if the latter exists. That is, its context and argument types have to be able to accommodate the real ones.
   * @param lc Current LocalContext
   * @param rargs An array of the outer function argument expressions
   * @return The definition which matches best the outer context and arguments.
   */
  public Object select(LocalContext lc, Object[] rargs) {
    // Indices come back in insertion order, so the first matching definition seeds the comparison
    // below.
    List<Integer> sel = filter(lc, rargs); // select those matching in the bucket
    int size = sel.size();
    if (size == 0) { // no function matches the input types (argument and context)
      StringBuilder s = new StringBuilder();
      // rargs[0] is the context and the rest are the arguments, so the reported arity is length -
      // 1. For example, three entries print as name/2 for context c and arguments (a1, a2).
      for (int i = 0; i < rargs.length; i++) {
        Object o = OntCC.normalize(rargs[i]);
        if (o instanceof String) {
          o = '\"' + (String) o + '\"';
        }
        if (i == 0) {
          s.append(" for context ").append(o).append(" and arguments (");
        } else {
          if (i > 1) {
            s.append(", ");
          }
          s.append(o);
        }
      }
      s.append(')');
      throw new RuntimeException("Function not found " + name + '/' + (rargs.length - 1) + s);
    }
    if (size == 1) {
      return defs.get(sel.get(0));
    }
    // Each further candidate is compared with the kept entries. Result 1 removes the kept entry at
    // j (the next one slides into j), 2 discards the candidate, and the candidate is appended once
    // j reaches the end of the kept list.
    ArrayList<Integer> reslist = new ArrayList<Integer>();
    reslist.add(sel.get(0));
    for (int i = 1; i < size; i++) {
      FunctionType t1 = ftypes.get(sel.get(i));
      // compare the candidate with the definitions kept so far
      int j = 0;
      while (true) {
        FunctionType t2 = ftypes.get(reslist.get(j));
        int res = t1.compare(lc, t2);
        if (res == -1) {
          j++;
        } else if (res == 1) {
          reslist.remove(j);
        } else if (res == 2) {
          break;
        }
        if (j == reslist.size()) {
          reslist.add(sel.get(i));
          break;
        }
      }
    }
    // More than one survivor means no single definition beats the others for these runtime types.
    if (reslist.size() > 1) {
      throw new RuntimeException("Ambiguous definitions of the multimethod");
    }
    return defs.get(reslist.get(0));
  }

  // Select those defined functions whose context and arguments are compatible with the original ones
  // Returns a list of positions, empty if no matching function type has been found
  private List<Integer> filter(LocalContext lc, Object[] rargs) {
    int size = ftypes.size();
    ArrayList<Integer> reslist = new ArrayList<Integer>();
    for (int i = 0; i < size; i++) {
      if (ftypes.get(i).matches(lc, rargs)) {
        reslist.add(i);
      }
    }
    return reslist;
  }

  /**
   * Reflects the first definition's card type, which insert keeps the same for all of them.
   */
  public boolean isCollectionWise() {
    return cardtype == T.COLLECTION_WISE;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the live list, so changes made by the caller alter this bucket.
   */
  public ArrayList<FunctionType> getTypes() {
    return ftypes;
  }

  public int getArity() {
    return arity;
  }
}
