/*
 * Keeps a numbered registry of functions keyed by a name string, with a parallel arity list and a
 * parallel list of FunctionDef entries, both indexed by the number the inherited NameTable assigns
 * to that name. The pushFunction overloads do all registration: a first registration appends to
 * both lists, and a later one under a name already present adds an overload to the existing
 * FunctionDef. checkFunction, getArity and getDefinition look entries up and return -1 or null for
 * unknown numbers. The copy constructor copies the name tables and arities and builds each
 * definition anew through FunctionDef's copy constructor.
 */
package org.telnerio.libretto.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.telnerio.libretto.function.FunctionDef;
import org.telnerio.libretto.function.FunctionType;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.getchar.NameTable;

public class FunctionTable extends NameTable
{
  /**
   * Indexed by name number; holds the arity recorded when the name was first registered.
   */
  private final ArrayList<Integer> arityArray;
  /**
   * Indexed like arityArray; a null slot marks a name reserved through pushFunction(String,int)
   * that has no definition yet.
   */
  private final ArrayList<FunctionDef> definitions;

  public FunctionTable()
  {
    super();
    arityArray = new ArrayList();
    definitions = new ArrayList();
  }

  public FunctionTable(FunctionTable functions)
  {
    super();
    arityArray = new ArrayList();
    definitions = new ArrayList();
    nTable.putAll(functions.nTable);
    namesCounter = functions.namesCounter;
    this.nArray.addAll(functions.nArray);
    this.arityArray.addAll(functions.arityArray);
    // Null slots are copied as null, so every index still lines up with the name numbers copied
    // above.
    for (FunctionDef def : functions.definitions)
    {
      if (def != null)
      {
        this.definitions.add(new FunctionDef(def));
        continue;
      }
      this.definitions.add(null);
    }
  }

  /**
   * Registers a parsed function token whose sub-token 0 carries the arity in its value; the name
   * key becomes full_name plus '/' plus that arity, so "f" with arity 2 gives "f/2".
   */
  public int pushFunction(Token frec, String full_name, FunctionType ft)
  {
    Token head = frec.getSub(0); // takes zero-subtoken
    if (ft==null)
    {
      ft = FunctionType.createUntyped(head.value);
    }

    int numb = pushFunction(full_name, head.value);

    FunctionDef fd = definitions.get(numb);
    if (fd == null)
    {
      fd = new FunctionDef(full_name,ft,frec);
      definitions.set(numb,fd);
    }
    else
    {
      // overloading
      fd.insert(ft, frec);
    }
    return numb;
  }

  public int pushFunction(LibrettoFunction mf)
  {
    int arity = mf.getArity(); // takes arity
    FunctionType ft;
    ft = mf.getFType();
    if (ft==null)
    {
      ft = FunctionType.createUntyped(arity);
    }

    String compname = mf.getTitle();
    int numb = putName(compname);

    // A number below the list size means the title was registered before, so the type is added as
    // an overload; a new title must get the next free number, since add at a larger index throws
    // IndexOutOfBoundsException.
    if (numb < arityArray.size() )
    {
      FunctionDef fd = definitions.get(numb);
      fd.insert(ft,mf);
    }
    else
    {
      arityArray.add(numb,arity);
      FunctionDef fd = new FunctionDef(mf.getName(),ft,mf);
      definitions.add(numb,fd);
    }
    return numb;
  }

  public int pushFunction(LibrettoFunction mf, String types)
  {
    int arity = mf.getArity(); // takes arity
    FunctionType ft;
    ft = mf.getFType();
    // Here the types string decides the signature, not the function's own type: null gives an
    // untyped signature of the function's arity.
    if (types==null)
    {
      ft = FunctionType.createUntyped(arity);
    }
    else
    {
      ft = FunctionType.readType(arity,types);
    }

    String compname = mf.getTitle();
    int numb = putName(compname);

    if (numb < arityArray.size() )
    {
      FunctionDef fd = definitions.get(numb);
      fd.insert(ft,mf);
    }
    else
    {
      arityArray.add(numb,arity);
      FunctionDef fd = new FunctionDef(mf.getName(),ft,mf);
      definitions.add(numb,fd);
    }
    return numb;
  }

  public int pushFunction(String name, int arity)
  {
    int numb = putName(name+'/'+arity);
    // Only a newly added name, whose number equals the current size, gets list slots; a repeated
    // name keeps its existing arity and definition.
    if (numb == arityArray.size())
    {
      arityArray.add(numb,arity);
      definitions.add(numb,null);
    }
    return numb;
  }

  public int checkFunction(String name, int arity)
  {
    int numb = checkName(name+'/'+arity);
    if (numb==-1)
    {
      return -1;
    }
    int ar = arityArray.get(numb);
    // The stored arity must equal the requested one, otherwise the lookup fails as if the name
    // were unknown.
    if (ar!=arity)
    {
      return -1;
    }
    return numb;
  }

  public int getArity(int numb)
  {
    if ( (numb<0) || (numb>=arityArray.size()) )
    {
      return -1;
    }
    return arityArray.get(numb);
  }

  public FunctionDef getDefinition(int numb)
  {
    if ( (numb<0) || (numb>=definitions.size()) )
    {
      return null;
    }
    return definitions.get(numb);
  }

  public void addFuncs(Collection<LibrettoFunction> funcs)
  {
    for (LibrettoFunction func : funcs)
    {
      pushFunction(func);
    }
  }

  public void addFuncs(LibrettoFunction... funcs)
  {
    addFuncs(Arrays.asList(funcs));
  }
  
}
