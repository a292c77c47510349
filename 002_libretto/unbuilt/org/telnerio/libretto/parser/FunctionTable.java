package org.telnerio.libretto.parser;

import java.util.ArrayList;

import org.telnerio.libretto.function.FunctionDef;
import org.telnerio.libretto.function.FunctionType;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.getchar.NameTable;

/**
 * Names live in the NameTable. arityArray and definitions are parallel lists indexed by the same
 * name number.
 */
public class FunctionTable extends NameTable {
	private final ArrayList<Integer> arityArray = new ArrayList<>();
	private final ArrayList<FunctionDef> definitions = new ArrayList<>();

	public FunctionTable() {
		super();
	}

	/**
	 * Добавить функцию с описанием типа   fd.
	 * Если такая функция уже есть в таблице имен,
	 * то описание добавляется к существующему определению.
	 *
	 * @param frec токен определения функции
	 * @param full_name уникальное имя с родным Ontology
	 * @param fd type
	 * @return index function in table
	 */
	public int pushFunction(Token frec, String full_name, FunctionType fd) {
		// The value of the first sub-token is used as the arity.
		Token head = frec.getSub(0);
		
		if (fd == null) {
			fd = FunctionType.createUntyped(head.value);
		}

		// The key is "full_name/arity", so the same name with different arities gets separate
		// entries.
		int numb = pushFunction(full_name, head.value);

		FunctionDef x = definitions.get(numb);
		// Slots created by pushFunction(String,int) hold null. The first definition fills the
		// slot, and later ones are merged with insert.
		if (x == null) {
			x = new FunctionDef(full_name, fd, frec);
			definitions.set(numb, x);
		} else
			x.insert(fd, frec);

		return numb;
	}

	/**
	 * Занести функцию с ее типом в список имен функций
	 *
	 * @param mf function
	 * @return index in name table
	 */
	public int pushFunction(LibrettoFunction mf) {
		int arity = mf.getArity();
		FunctionType ft = mf.getFType();
		if(ft==null) {
			ft = FunctionType.createUntyped(arity);
		}

		String compname = mf.getTitle();
		// Keyed by title. A new name needs numb <= the list size, or add(numb, …) throws.
		int numb = this.putName(compname);

		if (numb < arityArray.size()) {
			FunctionDef x = definitions.get(numb);
			x.insert(ft, mf);
		} else {
			arityArray.add(numb, arity);
			FunctionDef x = new FunctionDef(mf.getName(), ft, mf);
			definitions.add(numb,x);
		}

	    return numb;
	}
	
	/**
	 * Занести функцию с ее типом в список имен функций
	 *
	 * @param mf function
	 * @param types type description, or null for an untyped function
	 * @return index in name table
	 */
	public int pushFunction(LibrettoFunction mf, String types) {
		int arity = mf.getArity();
		FunctionType ft = mf.getFType();
		// When types is given, it is parsed against the function's arity.
		if (types == null) {
			ft = FunctionType.createUntyped(arity);
		} else {
			ft = FunctionType.readType(arity, types);
		}

		String compname = mf.getTitle();
		int numb = this.putName(compname);

		if (numb < arityArray.size()) {
			FunctionDef x = definitions.get(numb);
			x.insert(ft, mf);
		} else {
			arityArray.add(numb, arity);
			FunctionDef x = new FunctionDef(mf.getName(), ft, mf);
			definitions.add(numb,x);
		}

	    return numb;
	}
	
	/** Добавить в список функцию без описания типа.
	 * @param name function name
	 * @param arity number of arguments
	 * @return number in ftable
	 */
	public int pushFunction(String name, int arity) {
		
		int numb = this.putName(name+'/'+arity);
		
		// Only a new name gets entries, with a null definition. A known name leaves both lists
		// unchanged.
		if (numb == arityArray.size()) {
			arityArray.add(numb, arity);
			definitions.add(numb, null);
		}
		
		return numb;
	}

	/** Проверить наличие функции в списке.
	 * @param name name
	 * @param arity number of arguments
	 * @return index in arrays or -1 if name is not found.
	 */
	public int checkFunction(String name, int arity) {
		
		// Returns -1 when the "name/arity" key is missing or the stored arity differs.
		int numb = this.checkName(name+'/'+arity);
		
		if (numb == -1) return -1;
		int ar = arityArray.get(numb);
		if (ar != arity)
			return -1;
		
		return numb;
	}

	/**
	 * Get the arity of a function.
	 * @param numb numb
	 * @return arity
	 */
	public int getArity(int numb) {
		// An out-of-range index gives -1 instead of throwing.
		if (numb >= 0 && numb < arityArray.size()) {
			return arityArray.get(numb);
		} else {
			return -1;
		}
	}

	/**
	 * Get function definition if exist otherwise null
	 *
	 * @param numb number
	 * @return {@link FunctionDef} or null
	 */
	public FunctionDef getDefinition(int numb) {
		if (numb >= 0 && numb < definitions.size()) {
			return definitions.get(numb);
		} else {
			return null;
		}
	}
}
