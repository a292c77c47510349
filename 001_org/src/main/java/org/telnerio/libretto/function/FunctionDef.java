/*
 * Holds every overload of one named function of fixed arity and picks the one that fits a call.
 * Each FunctionType in ftypes is paired by index with the definition in defs, and insert keeps the
 * two lists in step. select first keeps the types whose matches accepts the runtime arguments,
 * then narrows them with FunctionType.compare. It returns the single remaining definition and
 * throws when none or several remain.
 */
package org.telnerio.libretto.function;

import java.util.ArrayList;
import java.util.List;

import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.T;
import org.telnerio.libretto.collection.OntCC;

public class FunctionDef {
    
    /**
     * Parallel to ftypes: defs.get(i) is the definition belonging to ftypes.get(i), so both lists
     * must always grow and change together.
     */
    private final ArrayList<Object> defs = new ArrayList();
    private ArrayList<FunctionType> ftypes = new ArrayList();
    private int arity;
    /**
     * Card of the first type. insert rejects any later type with a different card, so all
     * overloads of one name and arity share it.
     */
    private T   cardtype;
    private String name;
    
    public FunctionDef(String fullname, FunctionType ftype, Object def) {
        ftypes.add(ftype);
        cardtype = ftype.getCard(0);
        defs.add(def);
        arity = ftype.getArity();
        name  = fullname;
    }
    
    /**
     * Copies both lists into this object's own lists, so later inserts on either object leave the
     * other unchanged; the types and definitions themselves are shared.
     */
    public FunctionDef(FunctionDef def) {
        defs.addAll(def.defs);
        ftypes.addAll(def.ftypes);
        arity = def.arity;
        cardtype = def.cardtype;
        name     = def.name;
    }

    /**
     * Returns the index of the stored pair. A type equivalent to one already present replaces it
     * and its definition in the same slot; otherwise the pair is appended at the end.
     */
    public int insert(FunctionType ftype, Object def) {
        if (ftype.getCard(0)!=cardtype) {
            throw new RuntimeException("A generator and a function can not have the same name and arity");
        }
        int n = getInsertPosition(ftype);
        if (n == -1) {
            n = ftypes.size();
            ftypes.add(ftype);
            defs.add(def);
        } else {
            ftypes.set(n, ftype);
            defs.set(n, def);
        }
        return n;
    }

    private int getInsertPosition(FunctionType ft) {
        for (int i=0; i<ftypes.size(); i++) {
            if (ft.isEquiv(ftypes.get(i))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * rargs[0] is the call context and the remaining entries are the arguments, so the error
     * reports rargs.length-1 as the arity. For example, {ctx, 1, "a"} gives "Function not found
     * name/2 for context ctx and arguments (1, "a")".
     */
    public Object select(LocalContext lc, Object[] rargs) {
        List<Integer> sel = filter(lc, rargs);
        int size = sel.size();
        if (size==0) {
            StringBuilder s = new StringBuilder();
            for (int i=0; i< rargs.length; i++) {
                Object o = OntCC.normalize(rargs[i]);
                if (o instanceof String) o = "\""+o+"\"";
                if(i==0) {
                    s.append(" for context "); s.append(o); s.append(" and arguments (");
                } else {
                    if (i>1) s.append(", ");
                    s.append(o);
                }
            }
            s.append(")");            
            throw new RuntimeException("Function not found "+name+'/'+(rargs.length-1)+s);
        }
        if (size==1) return defs.get(sel.get(0));
        ArrayList<Integer> reslist = new ArrayList();
        reslist.add(sel.get(0));
        // Narrows the matches pairwise. A result of 1 removes the compared earlier candidate, 2
        // drops t1 and -1 keeps both. More than one survivor is reported as ambiguous.
        for (int i=1; i<size; i++) {            
            FunctionType t1 = ftypes.get(sel.get(i));
            int j=0;
            while (true) {
                FunctionType t2 = ftypes.get(reslist.get(j));
                int res = t1.compare(lc, t2);
                if (res==-1) {
                    j++;
                } else if (res == 1) {
                    // j is not advanced, so the next survivor slides into slot j and is compared
                    // next. If the list empties, j equals size 0 and t1 is added below.
                    reslist.remove(j);
                } else if (res == 2) {
                    break;                    
                }
                if (j==reslist.size()) {
                    reslist.add(sel.get(i));
                    break;
                }
            }
        }
        if (reslist.size() > 1) throw new RuntimeException("Ambiguous definitions of the multimethod");
        return defs.get(reslist.get(0));
    }
    
    /**
     * Returns the ftypes indexes whose type accepts the arguments, in insertion order, so select's
     * first candidate is the earliest matching overload.
     */
    private List<Integer> filter(LocalContext lc, Object[] rargs) {
        int size = ftypes.size();
        ArrayList<Integer> reslist = new ArrayList();
        for (int i=0; i<size; i++) {
            if (ftypes.get(i).matches(lc, rargs)) reslist.add(i);            
        }
        return reslist;
    }
    
    public boolean isCollectionWise() {
        return cardtype==T.COLLECTION_WISE;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect later select
     * calls.
     */
    public ArrayList<FunctionType> getTypes() {
        return ftypes;
    }

    public int getArity() {
        return arity;
    }
}
