package org.telnerio.libretto.function;

import org.telnerio.libretto.T;

/**
 * The following class should be used if and only if the function is defined in a library built
 * into Libretto.
 */
public abstract class BuiltInFunction extends LibrettoFunction {
	/**
	 * Namespace URI handed to the superclass by both constructors, so every built-in function
	 * shares it.
	 */
	public static final String BUILT_URI = "http://telnerio.org/";

	/**
	 * Constructor with the name, arity and cardinality type.
	 *
	 * @param name    The name of the function.
	 * @param arity   The arity of the function.
	 * @param ctxtype The context type. The latter can be:
	 * - {@link T#STATIC}: for the function with no context.
	 * - {@link T#ELEMENT_WISE}: for the functions which need a context as an object.
	 * - {@link T#COLLECTION_WISE}: for the functions which work on the context as a whole collection. For example, an aggregate
	 * function like "sum".
	 */
	public BuiltInFunction(String name, int arity, T ctxtype) {
		// No function type string is given here, so null is passed in its place; use the
		// four-argument constructor to declare argument types.
		super(name, arity, ctxtype, BUILT_URI, null);
	}

	/**
	 * @param name     The name of the function.
	 * @param arity    The arity of the function.
	 * @param ctxtype The context type. The latter can be:
	 * - {@link T#STATIC}: for the function with no context.
	 * - {@link T#ELEMENT_WISE}: for the functions which need a context as an object.
	 * - {@link T#COLLECTION_WISE}: for the functions which work on the context as a whole collection. For example, an aggregate
	 * function like "sum".
	 * @param funtype The function type. For a discussion of the argument type definition syntax, see {@link org.telnerio.libretto.function.FunctionType}.
	 */
	public BuiltInFunction(String name, int arity, T ctxtype, String funtype) {
		// Same as above, but forwards the declared function type string.
		super(name, arity, ctxtype, BUILT_URI, funtype);
	}

}
