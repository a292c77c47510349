/*
 * Evaluates parsed Libretto token trees against a knowledge base reached through LocalContext and
 * its BoxWorker. computePath resets the variables and field values, then hands the first
 * instruction to calcPath or to calcPredicate. calcPath walks a dotted path one step at a time and
 * keeps a stack of choice points, so each multi-valued step is revisited value by value.
 * calcPredicate evaluates one term from its last token down to index 0 with an operand stack and
 * its own backtracking frames. Both methods call each other, applyOperators for comma-separated
 * instructions, calcFunction for calls, and modifyObj or createObjOrMap for writes. They share the
 * VarTable, the field map and the edited-object fields, and ReturnException, BreakException and
 * LabelException carry control back to callers that pop environments.
 */
package org.telnerio.libretto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.box.helper.RHelper;
import org.telnerio.box.helper.TempHelper;
import org.telnerio.libretto.adapter.ClassId;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.adapter.OPropertyId;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.adapter.PropertyId;
import org.telnerio.libretto.adapter.TPropertyId;
import org.telnerio.libretto.adapter.TypeId;
import org.telnerio.libretto.collection.CollectionType;
import org.telnerio.libretto.collection.OntCC;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.collection.PathComparator;
import org.telnerio.libretto.compiler.CompilerWorker;
import org.telnerio.libretto.datatype.DValue;
import org.telnerio.libretto.function.FunctionDef;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.function.OntCollectionCP;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;
import org.telnerio.libretto.parser.Asterisk;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.Instruction;
import org.telnerio.libretto.parser.IterProg;
import org.telnerio.libretto.parser.KeyWord;
import org.telnerio.libretto.parser.Operation;
import org.telnerio.libretto.parser.Operator;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;
import org.telnerio.libretto.parser.VarTable;

/**
 * The interpreter keeps mutable evaluation state in instance fields (edited object and property,
 * creator context, field values, the variable table), and nested calls overwrite that state as
 * they run. A caller that starts a new evaluation should go through computePath, which resets the
 * variables and the field map first.
 */
@SuppressWarnings("unchecked")
/**
 * This class is the interpreter of the libretto language.
 */
public final class Interp {
    /**
     * Reports when a term ran through the compiler and, in filter mode, when compilation failed
     * and the interpreter took over.
     */
    private static final Logger logger = Logger.getLogger(Interp.class.getName());
    /**
     * The public variable allows everybody to access the ontology of the knowledge base
     */
    public final LocalContext konto;
    /**
     * The current state of the Libretto environment, the current and global variables with their values.
     */
    private final VarTable vars;
    /**
     * Function definitions are looked up by the numeric value stored in FUN_CALL tokens and by the
     * numbers returned for getters and setters.
     */
    private final FunctionTable functions;
    /**
     * The parser is only consulted to tell system variables from user variables and to ask whether
     * a step is collection-wise.
     */
    private final Parser parser;
    /**
     * Values read by GET_FIELD steps. computePath clears this map, and when it is non-empty at the
     * end of an outside-called path, each result is wrapped together with it in a FieldContainer.
     */
    private final Map<String, Object> fieldValues;
    /**
     * This is the object being modified by OBJ_MODIFIER command
     */
    public ObjectId editedObj = null;
    /**
     * This is a property of the object modified by OBJ_MODIFIER
     */
    public PropertyId editedProp = null;
    /**
     * Key name kept for a map key that has no property id yet; modifyObj creates the key from this
     * name on first write, as a t-key for data values and an o-key otherwise.
     */
    String editedPropName;
    /**
     * The value that '.' means inside an object or map creator. Callers set it just before
     * createObjOrMap, and modifyObj reads it when the edited property sits in a creator.
     */
    public Object objCreatorContext;
    /**
     * Variable slot -1 collects the values produced by YIELD. Negative variable numbers are local
     * in the variable lookup, so each pushed function environment gets its own yield collection,
     * reset to empty by calcFunction right after pushEnv.
     */
    private int yieldvar = -1;

    /**
     * Only stores the collaborators; fieldValues starts empty and editing state starts unset.
     */
    public Interp(LocalContext kn, VarTable vs, FunctionTable functions, Parser prs) {
        this.konto = kn;
        this.vars = vs;
        this.functions = functions;
        this.parser = prs;
        this.fieldValues = new HashMap<>();
    }

    void setModifier(Modifier md) {
    }

    public FunctionTable getFunctions() {
        return this.functions;
    }

    /**
     * Thrown by getDouble when an operand is the false value. The operator code catches it and
     * pushes FALSE, so a missing value makes the comparison or arithmetic fail quietly instead of
     * raising an error.
     */
    private static class FailureException extends RuntimeException {
    }

    /**
     * Turns any value into a collection for the result of a term: collections go through
     * OntCC.newCol, false-like values (null, FALSE, empty) become an empty collection, and any
     * other value becomes a singleton, for example 5 becomes [5].
     */
    private static OntCollection formCollection(Object o) {
        if (o instanceof OntCollection) return OntCC.newCol((OntCollection) o);
        if (isFalse(o)) return OntCC.newCol();
        return OntCC.singleton(o);
    }

    /**
     * Executing fully the global commands created by Query compiler query
     *
     * @param query the parsed libretto instructions
     * @return the collection of computed values
     */
    public final OntCollection computePath(Token query) {
        // The compiled query is expected to hold exactly one instruction; anything longer is
        // reported as a system error after evaluation.
        Sequence seq = query.getSeq();
        // Clears all variables so that values from a previous query do not leak into this one.
        vars.reset();
        Token pathInstr = seq.get(0);
        OntCollection col;
        // Field values from an earlier query are dropped before the path can fill them again.
        fieldValues.clear();
        // A path expression goes through calcPath with no context; any other instruction is a
        // global predicate evaluated from the empty context.
        if (pathInstr.getType() == TokenType.PATH_EXP)
            col = calcPath(null, pathInstr, CalledFrom.OUTSIDE, null, null, null);
        else { // Global predicate
            // The predicate result is normalized the same way formCollection does it: collections
            // pass through, false-like values give an empty collection, single values a singleton.
            Object o = calcPredicate(null, pathInstr, M.P_COMPUTE, null, null, null);
            if (o instanceof OntCollection) col = (OntCollection) o;
            else if (isFalse(o)) col = OntCC.newCol();
            else col = OntCC.singleton(o);
        }
        if (seq.size() == 1) return col;
        throw new RuntimeException("System error: global property command " + query.getPosition());
    }

    public ObjectId getModifiedObject() {
        return editedObj;
    }

    /**
     * This is a basic function to interpret any predicate applied either to the outer empty input, or
     * to a `context collection' o.
     * A predicate is a regular path expression (or global predicate) where the last term includes `,'
     * separated operators and variable definition instructions.
     * Relative paths can be also preceeded by '.' or '..'.
     * <p/>
     * dataflow insturctions: map, modification instruction, switch statement
     * <p/>
     * <p/>
     * predicate.comma=commaexp #
     * commaexp.and=andexp(',' andexp)* #
     *
     * @param indx      the current index within the loop evaluation
     * @param oo        an ontology object, 'this' variable
     * @param seq       the sequence generated by a path expression
     * @param ddot      the current value of `..'
     * @param currprint the current value of "!"
     * @return the calculated value
     */
    public Object applyOperators(Object oo, Sequence seq, Object ddot,
                                 Integer indx, Object currprint) {
        if (seq.getParent().getType() == TokenType.SWITCH)
            return calcSwitch(oo, seq.getParent(), ddot, indx, currprint);
        Object result = null;
        // Instructions run in order and share the current object oo. Assignments and MAP do not
        // touch the returned value, so the result is that of the last other instruction, or null
        // when there is none; a MAP instruction replaces oo with a fresh map for the instructions
        // that follow it.
        for (int i = 0; i < seq.size(); i++) {
            Token command = seq.get(i);
            if (command.getType() == TokenType.ASSIGN_INSTR) {
                Token var = command.getSub(0);
                // System variables such as the loop index, this and previous are set only by the
                // interpreter, so an explicit assignment to them is rejected.
                if (parser.isSpecVar(var))
                    throw new RuntimeException("The explicit assignment to system variables is forbidden (" + var + ") " + var.getPosition());
                Token varvalue = command.getSub(1);
                Object res = calcPredicate(oo, varvalue, M.P_COMPUTE, ddot, indx, currprint);
                // The value is normalized before it is stored, so later reads see a consistent
                // shape.
                vars.putVarValue(var, OntCC.normalize(res));
            } else if (command.getType() == TokenType.MAP)
                oo = this.konto.createMap();
            else if (command.getType() == TokenType.PROPERTY_COMMAND) {
                // editedObj is reset so that a modification command cannot act on an object chosen
                // by an earlier command; the command's path then runs with the current object
                // wrapped as its context.
                Token cpath = command.getSub(0);
                editedObj = null;
                OntCollection oc = Helper.wrapInCol(oo);
                result = calcPath(oc, cpath, CalledFrom.PRED, ddot, indx, currprint);
            } else result = calcPredicate(oo, command, M.P_COMPUTE, ddot, indx, currprint);
        }
        return result;
    }

    /**
     * Applies one modification operator to the property chosen by the preceding path step, which
     * left its target in editedObj, editedProp and editedPropName. inserted is the running shift
     * of positions in the property's value list caused by earlier edits, and the updated shift is
     * returned so the next edited value lands in the right slot. Two modes exist: when the edited
     * property is the rightmost step, the whole value list is changed at once; otherwise mo is a
     * PropValContainer carrying one value and its original index.
     */
    int modifyObj(Object mo, Token command, int inserted, Integer indx, Object currprint) {
        // The command token's value is the ordinal of the Operator to apply.
        Operator otype = Operator.values()[command.getValue()];
        // The shared editing fields are copied into locals first, because the value term below can
        // run nested paths that reassign those fields.
        ObjectId leditedObj = editedObj;
        Object lobjCreatorContext = objCreatorContext;
        String leditedPropName = editedPropName;
        PropertyId leditedProp = editedProp;
        // With no edited object the path never reached an owner, so nothing changes and the shift
        // is returned as it came in.
        if (leditedObj == null) return inserted;
        if (command.isRightmostEditedProp()) {
            Object res = null;
            if (otype != Operator.DELETE_VALUE) {
                Token cterm = command.getSub(0);
                // Inside an object creator the value term is evaluated with the creator's context
                // as '.' and the edited object as '..'. An empty value on ASSIGN throws
                // EmptyValException, which makes createObjOrMap delete the object being built;
                // other operators just skip the change.
                if (command.isPropInObjCreator()) {
                    res = calcPredicate(lobjCreatorContext, cterm, M.P_COMPUTE, leditedObj, null, null);
                    if (isFalse(res)) {
                        if (otype == Operator.ASSIGN) throw new EmptyValException();
                        return inserted;
                    }
                } else res = calcPredicate(leditedObj, cterm, M.P_COMPUTE, leditedObj, null, null);
            }
            // FALSE becomes an empty collection, so assigning a false value clears the property
            // instead of storing FALSE.
            if (res != null && res.equals(Boolean.FALSE)) res = OntCC.newCol();
            // Deleting from a key that does not exist yet has nothing to remove.
            if (leditedProp == null && res == null) return inserted;
            // A missing property id means the key is created now from editedPropName: a t-key when
            // the new values form a data collection, an o-key otherwise. The cast relies on res
            // being a collection at this point.
            if (leditedProp == null)
                if (((OntCollection) res).isDataCol())
                    leditedProp = TPropertyId.newId(MapHelper.tkey(this.konto.getWorker(), leditedObj.id(), leditedPropName));
                else
                    leditedProp = OPropertyId.newId(MapHelper.okey(this.konto.getWorker(), leditedObj.id(), leditedPropName));
            switch (otype) {
                case DELETE_VALUE:
                    this.konto.removePropValues(leditedObj, leditedProp);
                    break;
                // ASSIGN removes every old value and then inserts the new ones from position 0.
                case ASSIGN:
                    this.konto.removePropValues(leditedObj, leditedProp);
                    this.konto.addPropValues(leditedObj, leditedProp, res, 0);
                    break;
                // INSERT_AFTER adds at position inserted, which calcPath sets to the current
                // number of values; for a property holding 3 values the new ones go to index 3,
                // after the old ones.
                case INSERT_AFTER:
                    this.konto.getPropValNumber(leditedObj, leditedProp);
                    this.konto.addPropValues(leditedObj, leditedProp, res, inserted);
                    break;
                // INSERT_BEFORE puts the new values in front of the existing ones.
                case INSERT_BEFORE:
                    this.konto.addPropValues(leditedObj, leditedProp, res, 0);
                    break;
            }
        } else {
            // Positional edit of one value. The index is the value's original position plus the
            // shift so far: for values [a, b, c], deleting a gives a shift of -1, so b, originally
            // at index 1, is then found at index 0, where it now sits.
            if (mo instanceof PropValContainer) {
                PropValContainer pc = (PropValContainer) mo;
                int index = pc.getIndex() + inserted;
                Object res = null;
                if (otype != Operator.DELETE_VALUE) {
                    Token cterm = command.getSub(0);
                    res = calcPredicate(mo, cterm, M.P_COMPUTE, mo, indx, currprint);
                    // The term may return a single value or FALSE; both are turned into a
                    // collection so the size can be added to the shift.
                    if (!(res instanceof OntCollection))
                        if (Boolean.FALSE.equals(res)) res = OntCC.newCol();
                        else res = OntCC.newCol().addAllTyped(res);
                    // As in the rightmost branch, a missing key is created from its name, typed by
                    // whether the new values are data.
                    if (leditedProp == null)
                        if (((OntCollection) res).isDataCol())
                            leditedProp = TPropertyId.newId(MapHelper.tkey(this.konto.getWorker(), leditedObj.id(), leditedPropName));
                        else
                            leditedProp = OPropertyId.newId(MapHelper.okey(this.konto.getWorker(), leditedObj.id(), leditedPropName));
                }
                switch (otype) {
                    case DELETE_VALUE:
                        this.konto.removePropValue(leditedObj, leditedProp, index);
                        inserted--;
                        break;
                    // ASSIGN replaces one value in place; the net shift is the new count minus
                    // one. Replacing b at index 1 with [x, y] moves the shift by -1 and then +2,
                    // so later values move one place right.
                    case ASSIGN:
                        this.konto.removePropValue(leditedObj, leditedProp, index);
                        inserted--;
                        this.konto.addPropValues(leditedObj, leditedProp, res, index);
                        inserted += ((OntCollection) res).size();
                        break;
                    // INSERT_AFTER puts the new values right behind the current one, at index + 1.
                    case INSERT_AFTER:
                        this.konto.addPropValues(leditedObj, leditedProp, res, index + 1);
                        inserted += ((OntCollection) res).size();
                        break;
                    // INSERT_BEFORE puts the new values at the current value's index, which pushes
                    // the current value to the right.
                    case INSERT_BEFORE:
                        this.konto.addPropValues(leditedObj, leditedProp, res, index);
                        inserted += ((OntCollection) res).size();
                        break;
                }
            } else
                throw new RuntimeException("Something wrong with a modified value in property command " + command.getPosition());
        }
        return inserted;
    }

    /**
     * Signals that an assigned value in an object creator came out empty; createObjOrMap catches
     * it and deletes the object it was building.
     */
    private class EmptyValException extends RuntimeException {
    }

    /**
     * The method changes the current object by creating new ontological values or maps.
     *
     * @param cur       the current execution state of the command
     * @param indx      the current index within the loop evaluation
     * @param currprint the current value of $!
     */
    public OntCollection createObjOrMap(Token cur, Integer indx, Object currprint) {
        // Walks the creator's tokens left to right. A class name is collected and given to every
        // object or map created after it, each OBJ_NAME or MAP starts a new entity and moves the
        // previous one into the result, and an OBJ_MODIFIER runs its instructions on the entity
        // being built. All entities created are returned.
        OntCollection result = OntCC.newCol();
        ObjectId objOrMap = null;
        Sequence mapseq = cur.getSeq();
        BoxWorker worker = this.konto.getWorker();
        ArrayList<ClassId> cls = new ArrayList<>();
        for (Token tk : mapseq) {
            TokenType type = tk.getType();
            switch (type) {
                case MAP:
                case OBJ_NAME:
                    // The previous entity is finished, so it joins the result before the next one
                    // is started.
                    if (objOrMap != null) result.addAllTyped(objOrMap);
                    objOrMap = type == TokenType.MAP ? this.konto.createMap() :
                            this.konto.getObject(tk, KeyWord.CREATE_OR_UPDATE);
                    // Objects marked temporary in the source are flagged through TempHelper right
                    // after creation.
                    if (tk.isTemporaryObj())
                        TempHelper.makeTemporary(worker, objOrMap.id());
                    // Classes named earlier in the creator are added, skipping those the object is
                    // already an instance of.
                    for (ClassId sup : cls)
                        if (!RHelper.isInstanceOf(worker, objOrMap.id(), sup.id()))
                            worker.write().addObjectClass(objOrMap.id(), sup.id());
                    break;
                case CLASS_NAME:
                    // The class is looked up in UPDATE mode and only applies to objects created
                    // after this token.
                    ClassId sup = this.konto.getClass(tk.getName(), this.konto.getTokenURI(tk), KeyWord.UPDATE);
                    cls.add(sup);
                    break;
                case OBJ_MODIFIER:
                    // The modifier runs with the new entity as both '.' and '..', so its property
                    // commands edit that entity.
                    try {
                        this.applyOperators(objOrMap, tk.getSeq(), objOrMap, indx, currprint);
                    } catch (EmptyValException e) {
                        // An empty assigned value deletes the half-built entity and clears the
                        // current slot, so it is not added to the result.
                        this.konto.getWorker().write().delete(objOrMap.id());
                        objOrMap = null;
                    }
                    break;
            }
        }
        // The last entity has no following OBJ_NAME or MAP to push it, so it is added here.
        if (objOrMap != null) result.addAllTyped(objOrMap);
        return result;
    }

    private Object calcSwitch(Object curvalue, Token swtch,
                              Object ddot, Integer indx, Object currprint) {
        // The switch sequence holds condition and value tokens in pairs; a null condition marks
        // the default branch.
        Sequence sw = swtch.getSeq();
        // The first pair whose condition is true (or absent) gives the value. For [c1, v1, null,
        // v2] with c1 false, the loop reaches index 2, finds the null condition and returns the
        // value of v2.
        for (int i = 0; i < sw.size(); i += 2) {
            Token cond = sw.get(i);
            if (cond == null ||
                    isTrue(calcPredicate(curvalue, cond, M.P_COMPUTE, ddot, indx, currprint)))
                return calcPredicate(curvalue, sw.get(i + 1), M.P_COMPUTE, ddot, indx, currprint);
        }
        // No branch matched, so the switch yields the false value.
        return Boolean.FALSE;
    }

    /**
     * Runs a state machine over the input elements. prog.code maps each state name to instructions
     * that are tried in order; the first one whose condition holds (or has none) runs its tokens,
     * appending YIELD values to the result, and moves to its new state. When the input runs out,
     * control moves to a "stop" state if the program has one; otherwise the collected result is
     * returned.
     */
    OntCollection generateSeq(OntCollection input, IterProg prog) {
        Map<String, List<Instruction>> program = prog.code;
        // previous is the last element consumed, shown to conditions as the previous value; it is
        // FALSE before the first element.
        Object previous = Boolean.FALSE;
        // indx counts every step, including repeated visits to the same element, starting at 0.
        Integer indx = -1;
        // Execution always starts in the state named start.
        String curstate = "start";
        OntCollection result = OntCC.newCol();
        // thesame is set by the instruction that fires; when true the element is not consumed and
        // is handed to the next state again.
        boolean thesame = false;
        Set<Instruction> sameset = new HashSet<>();
        Iterator elit = input.iterator();
        Object ooo = null;
        // An empty input leaves ooo null, but the first flag still lets the start state run once.
        if (elit.hasNext()) ooo = elit.next();
        boolean first = true;
        while (first || (ooo != null)) {
            indx++;
            // Instructions for the current state; a state without instructions is handled after
            // this block.
            List<Instruction> curinstr = program.get(curstate);
            if (curinstr != null) {
                boolean success = false;

                for (Instruction instr : curinstr) {
                    // Conditions are quoted expressions evaluated with the element, the step index
                    // and the previous element.
                    if (instr.condition == null ||
                            isTrue(Interp.this.eval(ooo, instr.condition, indx, previous))) {
                        success = true;
                        thesame = instr.thesame;
                        Sequence newval = instr.newvalues;
                        // Moving to the error state aborts the run, and the value of the first
                        // token in the instruction becomes part of the message.
                        if (instr.newstate != null && instr.newstate.equals("error")) {
                            throw new RuntimeException("Composer reports error at value " +
                                    Helper.shortenString(ooo) + ": " +
                                    Interp.this.eval(ooo, newval.get(0), indx, previous));
                        }
                        sameset.clear();

                        for (Token tok : instr.newvalues) {
                            // YIELD tokens add their value to the output; other tokens run only
                            // for their side effects.
                            if (tok.getType() == TokenType.YIELD)
                                result.addAllTyped(Interp.this.eval(ooo, tok.getSub(0), indx, previous));
                            else Interp.this.eval(ooo, tok, indx, previous);
                        }
                        // In the stop state the matching instruction still runs, but then the run
                        // ends with what was collected.
                        if (curstate.equals("stop")) {
                            return result;
                        }
                        // The state changes only after the instruction's tokens have run, so they
                        // still see the old state name.
                        curstate = instr.newstate;
                        break;
                    }
                }

                // Each element must be handled by some instruction of the current state; otherwise
                // the run fails with the element and state in the message.
                if (!success) {
                    throw new RuntimeException("Failed to handle value " + Helper.shortenString(ooo) + " at state " + curstate);
                }
                // An instruction without a new state ends the run early.
                if (curstate == null) {
                    return result;
                }
                // Only when the element was consumed does the machine advance; at the end of the
                // input it switches to stop if that state exists, otherwise it returns.
                if (!thesame) {
                    first = false;
                    previous = ooo;
                    if (elit.hasNext()) ooo = elit.next();
                    else if (program.containsKey("stop"))
                        curstate = "stop";
                    else {
                        return result;
                    }
                }
            } else if (curstate.equals("stop")) {
                // Reaching a stop state that has no instructions ends the run normally.
                break;
            } else {
                // Any other missing state is an error in the program.
                throw new RuntimeException("State '" + curstate + "' is undefined.");
            }
        }
        return result;
    }

    /**
     * This is a general function for object modifications on ontology
     *
     * @param col       the set of the modifiable objects
     * @param modifier  the todo list as a term expression (sequence of annotated tokens)
     * @param indx      the current index within the loop evaluation
     * @param currprint the current value of $!
     * @return object identifiers that have been modified
     */
    @SuppressWarnings("unchecked")
    public OntCollection modifyObjects(OntCollection col, Token modifier, Integer indx, Object currprint) {
        // The modifier's instruction sequence is applied to each object of col in turn, and the
        // objects that were processed are returned.
        Sequence seq = modifier.getSeq();
        OntCollection result = OntCC.newCol();
        // With no input collection the instructions run once with no current object, which is how
        // global modifications are done.
        if (col == null) {
            applyOperators(null, seq, null, null, null);
            return result;
        }
        for (Object oo : col) {
            // Containers are unwrapped so that instructions act on the object itself.
            oo = ObjectContainer.getObject(oo);
            try {
                this.applyOperators(oo, seq, oo, indx, currprint);
            } catch (BreakException e) {
                // A break inside the instructions stops the loop; the new exception carries the
                // objects modified so far, not counting the current one, so calcPath can use them
                // as the step's result.
                throw new BreakException(result);
            }
            result.addAllTyped(oo);
        }
        // The edited object is cleared once all objects are done, so a later command cannot act on
        // it.
        editedObj = null; // after all modifications
        return result;
    }

    /**
     * Feeds a value for a non-final position of a term into calcPredicate. Null or empty
     * collections push FALSE; a single value is pushed as is; a single ChoicePoint is replaced by
     * its collection; several values get a PredStackRecord built from the collection, the term
     * position and both stacks, so that backtracking can later restore the saved operand stack and
     * take the next value. Returns true only when such a record was made.
     */
    private static boolean manageCollection(OntCollection oc, Deque<Object> ipStack, int curpoint, Deque<PredStackRecord> stack) {
        if (oc == null) {
            ipStack.push(Boolean.FALSE);
            return false;
        }
        if (oc.isEmpty()) {
            ipStack.push(Boolean.FALSE);
            return false;
        }
        if (oc.size() == 1) {
            Object m = oc.get(0);
            if (m instanceof ChoicePoint)
                return manageCollection((((ChoicePoint) m).getCollection()), ipStack, curpoint, stack);
            ipStack.push(m);
            return false;
        }
        new PredStackRecord(oc, curpoint, ipStack, stack);
        return true;
    }

    /**
     * Returns the member itself when it is found and FALSE otherwise, so 'in' yields a truthy
     * value on success. Matching uses equals, so an Integer only matches an Integer.
     */
    private static Object isInCollection(Object obj, Collection col) {
        for (Object ooo : col)
            if (ooo.equals(obj)) return obj;
        return Boolean.FALSE;
    }

    @SuppressWarnings("unused")
    private static Collection toIntCollection(Collection col) {
        OntCollection oc = OntCC.newCol();
        for (Object ooo : col)
            oc.addAllTyped(Integer.valueOf((String) ooo));
        return oc;
    }

    /**
     * Drains the choice point into a collection; afterwards the choice point has no values left.
     */
    private OntCollection getAllInCP(ChoicePoint rec) {
        OntCollection c = OntCC.newCol();
        while (rec.hasNext()) c.addAllTyped(rec.next());
        return c;
    }

    /**
     * For the complex dynamic concatenation
     *   return XXX$x$y data$z;
     * @return a concatenated string
     */
    private String stringSegment(Token cur, Object curvalue, Integer indx, Object currprint) {
        // The sequence alternates literals and expressions: [literal0, expr1, literal1, expr2,
        // literal2, ...]. The result starts with literal0 and appends each expression's text
        // followed by the literal after it; for ["id-", $n, "-x"] with $n = 7 the result is
        // "id-7-x".
        Sequence s = cur.getSeq();
        Token tok = s.get(0);
        // The first token is always a literal, so the loop steps over expression and literal pairs
        // starting at index 1.
        String rstr = (String) tok.getObj();
        for (int i = 1; i < s.size(); i += 2) {
            tok = s.get(i);
            // Expressions run with the current value as '.', with no '..'.
            Object o = calcPredicate(curvalue, tok, M.P_COMPUTE, null, indx, currprint);
            // A single value is used as is; several values are joined without a separator, so [1,
            // 2] gives "12".
            if (o instanceof OntCollection) {
                if (((OntCollection) o).size() == 1) o = ((OntCollection) o).get(0);
                else {
                    StringBuilder sb = new StringBuilder();
                    for (Object e : (OntCollection) o)
                        sb.append(e.toString());
                    o = sb.toString();
                }
            }
            // An unwrapped false value prints as "()", and ontology objects print as the name the
            // worker stores for them.
            if (o instanceof ObjectContainer) o = ObjectContainer.getObject(o);
            if (isFalse(o)) o = "()";
            else if (o instanceof ObjectId)
                o = this.konto.getWorker().name(((ObjectId) o).id());
            rstr += o.toString() + s.get(i + 1).getObj();
        }
        return rstr;
    }

    /**
     * This is an invokation function to calculate predicates, that include
     * regular path expressions as well as filter, switch, for loops, call(object) and other data flow instructions.
     * As input it takes one object or a collection.
     * The predicate result is a collection/set of objects/data.
     * <p/>
     * P is a predicate, curvalue an object or a collection, the value of `.' is
     * curvalue when P is a filter and (the surrounding) ddot when P is an argument.
     * The curvalue is not used outside the ( .. ) filters
     * Attribute execmode is set to the value of P_FILTER when P is a filter of a collection.
     * <p/>
     * predicate=:equality
     * |FILTER_EXP COLON equality/filter
     * |equality '?' '?' switch % switch (a list of if {},{} values (if {},)?{})
     *
     * @param curvalue an ontological object or a collection
     * @param prTok    the current predicate to be applied
     * @param mode     the execution mode (P_COMPUTE/P_FILTER/P_CHECK/P_ALL)
     * @param ddot     the parent object (a value of `..')
     * @param indx     the current index within the loop evaluation
     * @param currprint the     previous value of `!'
     * @return the output of the predicate execution, that is either a collection or a boolean value
     */
    public Object calcPredicate(Object curvalue, Token prTok, M mode,
                                Object ddot, Integer indx, Object currprint) {
        // A compiled form is tried first; when the compiler instance exists and succeeds, its
        // collection is the result and the interpreter below does not run.
        try {
            org.telnerio.libretto.compiler.Compiler comp = CompilerWorker.getInstance();
            if (comp != null) {
                OntCollection ret = comp.calcPredicate(this.konto, curvalue, prTok, mode, ddot);
                logger.info(prTok + " has been compiled and executed");
                return ret;
            }
        } catch (Throwable e) {
            // Any failure of the compiled path falls back to interpretation; only filter mode logs
            // a warning about it.
            if (mode == M.P_FILTER)
                logger.warning(prTok + " compilation error: " + e + ". It will be executed by the interpreter");
        }

        /////////////// Compiled query has not been managed //////////////////////
        if (prTok.getType() == TokenType.QUOTED_EXP) {
            // A quoted expression is not evaluated but turned into a closure, which is allowed
            // only in compute mode.
            if (mode != M.P_COMPUTE)
                throw new RuntimeException("Misplaced quoted expression " + prTok.getPosition());
            return createClosure(prTok);
        }
        // pred is the token sequence of the term that the loop below walks through.
        Sequence pred = null;
        // Tokens that are not full terms become one-token sequences so the same loop handles them.
        if (prTok.getType() != TokenType.TERM_EXP) pred = prTok.createSingleton();
        else pred = prTok.getSeq();
        // stack holds backtracking frames for positions that produced several values; ipStack is
        // the operand stack of the term.
        Deque<PredStackRecord> stack = new ArrayDeque<>();
        Deque<Object> ipStack = new ArrayDeque<>();
        OntCollection col = null;
        int index = 0;
        Iterator collectionIt;
        // The input is normalized: false-like values become FALSE with no further elements, a
        // collection yields its first element as the current value with an iterator over the rest,
        // and any other value is used once.
        if (isFalse(curvalue)) {
            curvalue = Boolean.FALSE;
            collectionIt = OntCC.newCol().iterator();
        } else if (curvalue instanceof OntCollection) {
            col = (OntCollection) curvalue;
            collectionIt = col.iterator();
            curvalue = collectionIt.next();
        } else collectionIt = OntCC.newCol().iterator();
        // isStatic stays true while only tokens that do not depend on the current value have been
        // seen. A static term gives the same answer for every element, so compute mode stops after
        // the first element instead of repeating it.
        boolean isStatic = true;
        /*   All calculated values are in result;  QUERY -- filter;
             These cases are used when all elements of the input collection must be inspected; forall and exists
             in other cases result will be just empty; */
        //Filter is the list of filtered input values
        OntCollection filter = OntCC.newCol();
        // Tokens are consumed from the last index down to 0, and a binary operator pops its second
        // operand first, so operands sit to the right of their operator: a stored [MINUS, b, a]
        // pushes a, then b, and pops b as the second argument and a as the first. Reaching index 0
        // ends one evaluation of the term.
        int curpoint = pred.size() - 1;
        // result collects the values of the term for compute mode; filter, declared above,
        // collects the input elements that satisfied it for filter and all modes.
        OntCollection result = OntCC.newCol();
        if (curvalue == null) curvalue = Boolean.FALSE;
        for (; ; ) {
            // One iteration processes the token at curpoint; the block after the switch decides
            // whether to continue leftwards, backtrack or move to the next input element.
            Token cur = pred.get(curpoint);
            TokenType type = cur.getType();
            switch (type) {
                // An object name pushes the object itself, whatever the current value is.
                case OBJ_NAME:
                    ObjectId oo = this.konto.getOntObject(cur);
                    ipStack.push(oo);
                    break;

                case CLASS_NAME:
                    OntCollection oc = OntCC.newCol();
                    // With no current value a class name means all its instances. At index 0 they
                    // go straight into the result and the operand is whether there were any;
                    // elsewhere they enter backtracking through manageCollection.
                    if (isFalse(curvalue)) {
                        Collection ls = ObjectId.convert(this.konto.getWorker(), this.konto.getClassObjects(cur));
                        oc = OntCC.newCol(ls);
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = oc;
                            else result.addAllTyped(oc);
                            ipStack.push(!oc.isEmpty());
                        } else manageCollection(oc, ipStack, curpoint, stack);
                    } else if (curvalue instanceof ObjectId) {
                        // With an object as current value a class name is a type test: the object
                        // is pushed when it is an instance, FALSE otherwise. Any other current
                        // value also gives FALSE.
                        ClassId cl = this.konto.getOntClass(cur);
                        if (RHelper.isInstanceOf(this.konto.getWorker(), ((ObjectId) curvalue).id(), cl.id()))
                            ipStack.push(curvalue);
                        else ipStack.push(Boolean.FALSE);
                    } else ipStack.push(Boolean.FALSE);
                    break;

                case VAR_REF:
                    int varnum = cur.getValue();
                    // The loop index, this and previous are system variables read from the call
                    // arguments, not from the variable table; each makes the term non-static.
                    // Other system variable numbers fall through to the table lookup.
                    if (parser.isSpecVar(cur)) {
                        // The loop index is only available inside a loop; outside one it is an
                        // error.
                        if (varnum == this.konto.getHandler().indexVarNumber)
                            if (indx == null)
                                throw new RuntimeException("The index value for $_i is not determined " + cur.getPosition());
                            else {
                                ipStack.push(indx);
                                isStatic = false;
                                break;
                            }
                        else if (varnum == this.konto.getHandler().thisVarNumber) {
                            isStatic = false;
                            ipStack.push(curvalue);
                            break;
                        } else if (varnum == this.konto.getHandler().prevVarNumber)
                            if (currprint == null)
                                throw new RuntimeException("The previous value for $_prev is not determined " + cur.getPosition());
                            else {
                                isStatic = false;
                                ipStack.push(currprint);
                                break;
                            }
                    }

                    // A null value means the variable was never assigned; negative numbers are
                    // reported as local variables and the others as global ones.
                    Object o = this.vars.getVarValue(varnum);
                    if (o == null)
                        if (varnum < 0)
                            throw new RuntimeException("Local variable is not instantiated $" + cur.getName() + ' ' + cur.getPosition());
                        else
                            throw new RuntimeException("Global variable is not instantiated $" + cur.getName() + ' ' + cur.getPosition());
                    // Collection values are merged into the result at index 0 and enter
                    // backtracking elsewhere; single values are pushed as they are.
                    if (o instanceof OntCollection) {
                        oc = (OntCollection) o;
                        if (curpoint == 0) {
                            result.addAllTyped(oc);
                            ipStack.push(!oc.isEmpty());
                        } else manageCollection(oc, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                case MAP_OBJECT_CREATOR:
                    // The creator sees the term's current value as its context.
                    this.objCreatorContext = curvalue;
                    oc = createObjOrMap(cur, indx, currprint);
                    if (isFalse(oc)) ipStack.push(Boolean.FALSE);
                    else if (curpoint == 0) {
                        result.addAllTyped(oc);
                        ipStack.push(!oc.isEmpty());
                    } else manageCollection(oc, ipStack, curpoint, stack);
                    break;

                // A property name reads values of the current value. With no current value only
                // its existence is checked and FALSE is pushed; on a non-object entity only @keys
                // are allowed and they read annotations; on an object a getter function wins over
                // the stored values.
                case PROP_NAME:
                    isStatic = false;
                    Object curval;
                    if (curvalue instanceof ObjectContainer)
                        curval = ((ObjectContainer) curvalue).getObject();
                    else curval = curvalue;
                    PropertyId pp = this.konto.getProperty(cur);
                    // Unknown names fail even without a current value, unless they are keys.
                    if (curval.equals(Boolean.FALSE))
                        if (pp == null && !cur.isKey())
                            throw new RuntimeException("Property '" + this.konto.getFullName(cur) + "' not found");
                        else ipStack.push(Boolean.FALSE);
                    else if (curval instanceof EntityId && !(curval instanceof ObjectId)) {
                        // Entities other than objects have no property values, only annotations
                        // under keys.
                        if (!cur.isKey())
                            throw new RuntimeException("Only @keys can be used as entity annotations");
                        int eid = ((EntityId) curval).id();
                        String key = this.konto.getFullName(cur);
                        ipStack.push(this.konto.getWorker().anno(eid, key));
                    } else if (curval instanceof ObjectId) {
                        oo = (ObjectId) curval;
                        String uri = this.konto.getTokenURI(cur);
                        try {
                            BoxWorker worker = this.konto.getWorker();
                            // A getter number of -1 means no getter is defined; otherwise the
                            // getter runs with no argument and its result is the value.
                            int fnum = this.konto.getLE().getGetter(this.konto, cur);
                            // O-properties return objects, and t-properties return strings
                            // converted to the property's datatype. When pp is null, pp.id()
                            // throws, which sends key lookups on maps into the catch block below.
                            if (fnum != -1) oc = OntCC.newCol().addAllTyped(calcSGetter(oo, null, fnum));
                            else if (pp instanceof OPropertyId)
                                oc = OntCC.newCol(worker, worker.objects(oo.id(), pp.id()));
                            else
                                oc = this.konto.typedCollection(Arrays.asList(worker.strings(oo.id(), pp.id())), (TPropertyId) pp);
                            // At index 0 the values join the result and the operand tells whether
                            // there were any; elsewhere several values enter backtracking.
                            if (curpoint == 0) {
                                if (result.isEmpty()) result = oc;
                                else result.addAllTyped(oc);
                                ipStack.push(!oc.isEmpty());
                            } else {
                                manageCollection(oc, ipStack, curpoint, stack);
                            }
                        } catch (Exception e) {
                            // A name that is neither a key nor a property is an error unless the
                            // current object is a map.
                            if (!cur.isKey() && pp == null && !this.konto.isMap(oo))
                                throw new RuntimeException("The property '" + cur + "' not found");
                            // On a map the name is read as a key; a missing key gives an empty
                            // collection rather than an error.
                            if (this.konto.isMap(oo)) {
                                oc = this.konto.getMapKeyValues(oo, cur.getName());
                                if (oc == null) {
                                    oc = OntCC.newCol();
                                }
                                if (curpoint == 0) {
                                    if (result.isEmpty()) result = oc;
                                    else result.addAllTyped(oc);
                                    ipStack.push(!oc.isEmpty());
                                } else {
                                    manageCollection(oc, ipStack, curpoint, stack);
                                }
                            } else {
                                // A key on an ordinary object with no stored values simply fails.
                                ipStack.push(Boolean.FALSE);
                            }
                        }
                    } else
                        throw new RuntimeException("Invalid attempt to apply property '" + this.konto.getFullName(cur) + "' to a non-object");
                    break;

                case PATH_EXP:// (pp1.pp2 ...)
                    Sequence seq = cur.getSeq();
                    // Any path that is not absolute depends on the current value, so the term is
                    // no longer static.
                    if (!seq.isAbsolutePath()) isStatic = false;
                    OntCollection col1;
                    // A false current value means no context; a choice point passes its whole
                    // collection; any other value becomes a one-element context.
                    if (isFalse(curvalue)) col1 = null;
                    else if (curvalue instanceof ChoicePoint)
                        col1 = ((ChoicePoint) curvalue).getCollection();
                    else col1 = OntCC.singleton(curvalue);
                    Object resc = calcPath(col1, cur, CalledFrom.PRED, ddot, indx, currprint);
                    if (curpoint == 0) {
                        if (result.isEmpty()) result = (OntCollection) resc;
                        else result.addAllTyped(resc);
                        ipStack.push(!((OntCollection) resc).isEmpty());
                    } else manageCollection((OntCollection) resc, ipStack, curpoint, stack);
                    break;

                // The closure itself is the operand; it is only run later, for example by eval.
                case QUOTED_EXP:
                    ipStack.push(createClosure(cur));
                    break;

                // The anonymous function's instructions run with the current value as this and the
                // surrounding '..'.
                case ANONYM_FUN:
                    o = applyOperators(curvalue, cur.getSeq(), ddot, indx, currprint);
                    if (o instanceof OntCollection) resc = (OntCollection) o;
                    else if (isFalse(o)) resc = OntCC.newCol();
                    else resc = OntCC.singleton(o);
                    if (curpoint == 0) {
                        result = (OntCollection) resc;
                        ipStack.push(!((OntCollection) resc).isEmpty());
                    } else manageCollection((OntCollection) resc, ipStack, curpoint, stack);
                    break;

                case CLOSURE:
                    Token fun = cur.getSub(0);
                    // The closure's argument array was filled with the captured variables when it
                    // was created; slot 0 is reserved for the current value at each call.
                    Object[] rargs1 = (Object[]) cur.getObj();
                    rargs1[0] = curvalue;
                    if (fun.getType() == TokenType.ANONYM_FUN) {
                        Token body = fun;
                        // The closure body runs in its own environment built from the argument
                        // array and the function's variable map.
                        this.vars.pushEnv(rargs1, (HashMap) fun.getObj());
                        try {
                            o = applyOperators(curvalue, body.getSeq(), ddot, indx, currprint);
                        } catch (RuntimeException e) {
                            // Labels and exceptions marked to pass go up unchanged after the
                            // environment is popped; other runtime errors get " in anonymous
                            // function" appended to their message.
                            if (e instanceof LabelException || ExceptionPass.isPassed(e)) {
                                this.vars.popEnv();
                                throw e;
                            }
                            throw new RuntimeException(e.getMessage() + " in anonymous function");
                        }
                        // FALSE and null results become an empty collection before they reach the
                        // result or backtracking.
                        resc = OntCC.newCol();
                        if (o != null && !o.equals(Boolean.FALSE))
                            ((OntCollection) resc).addAllTyped(o);

                        this.vars.popEnv();
                        if (curpoint == 0) {
                            result = (OntCollection) resc;
                            ipStack.push(!((OntCollection) resc).isEmpty());
                        } else
                            manageCollection((OntCollection) resc, ipStack, curpoint, stack);

                    } else
                        throw new RuntimeException("Use '!' or functions eval/1 and eval/2 for handling anonymous functions");
                    break;

                case EMBEDDED_LANG:
                    List al = (List) cur.getObj();
                    EmbeddedLanguage el = (EmbeddedLanguage) al.get(0);
                    Object code = al.get(1);
                    // The embedded language gets an empty context or a singleton of the current
                    // value, and returns a collection.
                    if (isFalse(curvalue))
                        col1 = OntCC.newCol();
                    else
                        col1 = OntCC.singleton(curvalue);
                    resc = el.execute(this.konto, code, col1);
                    if (curpoint == 0) {
                        result = (OntCollection) resc;
                        ipStack.push(!((OntCollection) resc).isEmpty());
                    } else manageCollection((OntCollection) resc, ipStack, curpoint, stack);
                    break;

                // The quantifier first computes its path from the current value. An empty path
                // gives FALSE when the token's value is 2 and TRUE for any other value. Otherwise
                // the inner predicate is checked over all path values in all mode, which returns
                // FALSE at the first element that fails.
                case FORALL_QUANT:
                    isStatic = false;
                    Token pth = cur.getSub();
                    if (isFalse(curvalue)) col1 = null;
                    else col1 = OntCC.singleton(curvalue);
                    col1 = this.calcPath(col1, pth, CalledFrom.PATH, ddot, indx, currprint);
                    if (col1.isEmpty())
                        if (cur.getValue() == 2) ipStack.push(Boolean.FALSE);
                        else ipStack.push(Boolean.TRUE);
                    else {
                        Token ps = cur.getSub(1);
                        o = calcPredicate(col1, ps.getSub(), M.P_ALL, ddot, indx, currprint);
                        // The quantified predicate may return a collection; a non-empty one counts
                        // as true.
                        if (o instanceof OntCollection)
                            ipStack.push(!((OntCollection) o).isEmpty());
                        else ipStack.push(o);
                    }
                    break;

                case ASTERISK:
                    // A plain asterisk means every object; a prefixed one means every object of
                    // that ontology, and its prefix must resolve to a known ontology.
                    if (cur.getValue() == Asterisk.AST_ALL.ordinal()) resc = this.konto.getAllObjects();
                    else {
                        String uri = this.konto.getTokenURI(cur);
                        if (uri == null)
                            if (cur.getPrefix() == null)
                                throw new RuntimeException("Default ontology not defined in '*' " + cur.getPosition());
                            else
                                throw new RuntimeException("Ontology with prefix '" + cur.getPrefix() + "' not defined" + cur.getPosition());
                        resc = OntCC.newCol(CollectionType.OBJECT_COL);
                        ((OntCollection) resc).addAll(this.konto.getAllOntObjects(uri));
                    }
                    if (curpoint == 0) {
                        result = (OntCollection) resc;
                        ipStack.push(!((OntCollection) resc).isEmpty());
                    } else manageCollection((OntCollection) resc, ipStack, curpoint, stack);
                    break;

                // The loop index is pushed as given, which may be null outside a loop.
                case INDX:
                    ipStack.push(indx);
                    break;

                // Literal values such as numbers and strings are stored on the token itself.
                case BASIC_TYPE:
                    ipStack.push(cur.getObj());
                    break;

                case DOT:
                    isStatic = false;
                    // With no current value '.' falls back to '..'. Inside a generator the current
                    // value can be an OntCollectionCP, and then '.' stands for its whole
                    // collection.
                    if (isFalse(curvalue))
                        if (ddot == null) ipStack.push(Boolean.FALSE);
                        else if (ddot instanceof OntCollection) {
                            if (curpoint == 0) {
                                if (result.isEmpty()) result = formCollection(ddot);
                                else result.addAllTyped(ddot);
                                ipStack.push(!((OntCollection) ddot).isEmpty());
                            } else manageCollection((OntCollection) ddot, ipStack, curpoint, stack);
                        } else
                            ipStack.push(ddot);
                    else if (curvalue instanceof OntCollectionCP) {
                        OntCollection oc2 = ((OntCollectionCP) curvalue).getCollection();
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(oc2);
                            else result.addAllTyped(oc2);
                            ipStack.push(!oc2.isEmpty());
                        } else manageCollection(oc2, ipStack, curpoint, stack);
                    } else
                        ipStack.push(curvalue);
                    break;

                case DDOT:
                    isStatic = false;
                    // '..' has to be supplied by the caller; without it the term cannot be
                    // evaluated.
                    if (ddot == null)
                        throw new RuntimeException("'..' is not determined '" + cur.getName() + "' " + cur.getPosition());
                    if (ddot instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(ddot);
                            else result.addAllTyped(ddot);
                            ipStack.push(!((OntCollection) ddot).isEmpty());
                        } else manageCollection((OntCollection) ddot, ipStack, curpoint, stack);
                    } else
                        ipStack.push(ddot);
                    break;

                case YIELD:
                    // The yielded value is computed without loop index or previous value and
                    // appended to the yield collection of the current environment; it also becomes
                    // the operand.
                    o = calcPredicate(curvalue, cur.getSub(0), M.P_COMPUTE, ddot, null, null);
                    oc = (OntCollection) vars.getVarValue(yieldvar);
                    oc.addAllTyped(o);
                    if (o instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(o);
                            else result.addAllTyped(o);
                            ipStack.push(!((OntCollection) o).isEmpty());
                        } else manageCollection((OntCollection) o, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                case RETURN:
                    // A return without an argument gives an empty collection. The ReturnException
                    // unwinds to calcFunction, which takes its value as the function result.
                    if (cur.getSeq().size() == 1)
                        o = calcPredicate(curvalue, cur.getSub(0), M.P_COMPUTE, ddot, indx, currprint);
                    else o = OntCC.newCol();
                    throw new ReturnException(o);

                // Fields must have been set earlier in the same query.
                case GET_FIELD:
                    if (!this.fieldValues.containsKey(cur.getName()))
                        throw new RuntimeException("Can not retrieve data from undefined field '" + cur.getName() + "' " + cur.getPosition());
                    else ipStack.push(this.fieldValues.get(cur.getName()));
                    break;

                // The entity id was resolved when the token was built and is pushed as is.
                case ENTITY_TYPE:
                    ipStack.push(cur.getObj());
                    break;

                case PROPERTY_COMMAND:
                    Token cpath = cur.getSub(0);
                    this.editedObj = null;
                    if (isFalse(curvalue)) col1 = null;
                    else col1 = OntCC.singleton(curvalue);
                    // The command's path runs with the current value as both context and '..', and
                    // its collection replaces the result directly.
                    result = calcPath(col1, cpath, CalledFrom.PRED, col1, indx, currprint);
                    break;

                case OPER:
                    // Prefix operators take a single operand from the stack.
                    if (cur.isPrefixOp()) {
                        int oper = cur.getValue();
                        Object arg1 = ipStack.pop();
                        if (arg1 instanceof ObjectContainer) arg1 = ((ObjectContainer) arg1).getObject();
                        Operation opt = Operation.values()[oper];
                        switch (opt) {
                            // Negation keeps integers as integers; other values go through double
                            // conversion, and a false operand yields FALSE.
                            case UMINUS:
                                if (arg1 instanceof Integer) {
                                    int n = ((Integer) arg1).intValue();
                                    ipStack.push(-n);
                                } else {
                                    try {
                                        double f = getDouble(arg1, cur);
                                        ipStack.push(-f);
                                    } catch (FailureException e) {
                                        ipStack.push(Boolean.FALSE);
                                    }
                                }
                                break;

                            case NOT:
                                // NOT uses the same truthiness as AND and OR, so an empty
                                // collection is false and 0 is true.
                                ipStack.push(!getBoolean(arg1));
                                break;

                            default:
                                break;
                        }
                    } else {
                        int oper = cur.getValue();
                        // The second operand is on top, so it is popped first.
                        Object arg2 = ipStack.pop();
                        Object arg1 = ipStack.pop();
                        if (arg1 instanceof ObjectContainer) arg1 = ((ObjectContainer) arg1).getObject();
                        if (arg2 instanceof ObjectContainer) arg2 = ((ObjectContainer) arg2).getObject();
                        // AND and OR use getBoolean on both operands: FALSE, null and empty
                        // collections are false, and any other value, including 0 and the empty
                        // string, is true.
                        if (oper == Operation.AND.ordinal())
                            ipStack.push(getBoolean(arg1) && getBoolean(arg2));
                        else if (oper == Operation.OR.ordinal())
                            ipStack.push(getBoolean(arg1) || getBoolean(arg2));
                        else if (isFalse(arg1) || isFalse(arg2)) {
                            // For every other operator a false operand makes the result FALSE,
                            // except inequality, which gives TRUE: a missing value compared with
                            // != 3 holds.
                            if (oper == Operation.NEQ.ordinal()) ipStack.push(Boolean.TRUE);
                            else ipStack.push(Boolean.FALSE);
                        } else if (arg1 instanceof EntityId && oper != Operation.IN.ordinal()) {
                            // Ontology entities may only be compared with other entities, by name,
                            // through objectRel.
                            if (arg2 instanceof EntityId)
                                ipStack.push(objectRel((EntityId) arg1, (EntityId) arg2, oper, cur));
                            else
                                throw new RuntimeException("Error in application of arithmetic operator/relation to objects " + cur.getPosition());
                        } else if (oper == Operation.MULT.ordinal() ||
                                oper == Operation.PLUS.ordinal() ||
                                oper == Operation.MINUS.ordinal() ||
                                oper == Operation.DIV.ordinal() ||
                                oper == Operation.MOD.ordinal()) {
                            // Arithmetic on a false operand inside arithOp is turned into FALSE
                            // rather than an error.
                            try {
                                ipStack.push(arithOp(arg1, arg2, oper, cur));
                            } catch (FailureException e) {
                                ipStack.push(Boolean.FALSE);
                            }
                        } else if (oper == Operation.PPLUS.ordinal())
                            ipStack.push(arg1.toString() + arg2.toString());
                        else if (oper == Operation.IN.ordinal()) {
                            // The set operand of 'in' is stored on the token. When it is a token
                            // it is evaluated once with no context, and choice points are replaced
                            // by their collections.
                            Object set = cur.getObj();
                            if (set instanceof Token) {
                                set = calcPredicate(null, (Token) set, M.P_COMPUTE, null, indx, currprint);
                                if (set instanceof ChoicePoint)
                                    set = ((ChoicePoint) set).getCollection();
                                // A one-element result whose member is a choice point or a map
                                // stands for that member.
                                if (set instanceof OntCollection && ((OntCollection) set).size() == 1) {
                                    Object m = ((OntCollection) set).get(0);
                                    if (m instanceof ChoicePoint) set = ((ChoicePoint) m).getCollection();
                                    else if (this.konto.isMap(m))
                                        set = m;
                                }
                                // After evaluation the set operand has to be a collection.
                                if (!(set instanceof OntCollection))
                                    throw new RuntimeException("The 2nd argument of 'in' must be either a sequence or a map");
                            }
                            // A Java Map operand is a date constraint with optional "year",
                            // "month" and "day" entries; the first operand must parse as a date,
                            // and every present entry has to contain the matching Integer.
                            if (set instanceof Map) {
                                Date date = this.konto.getNormalizedDate(arg1.toString());
                                if (date == null)
                                    throw new RuntimeException("If the 2nd argument of 'in' is map, then the 1st must be a date");
                                Map<String, Collection> datedata = (Map<String, Collection>) set;
                                boolean datein = true;
                                Calendar cal = new GregorianCalendar();
                                cal.setTime(date);
                                if (datedata.containsKey("year")) {
                                    Integer yeari = cal.get(Calendar.YEAR);
                                    datein = datein && !Boolean.FALSE.equals(isInCollection(yeari, datedata.get("year")));
                                }
                                if (datedata.containsKey("month")) {
                                    // Calendar months start at 0, so one is added: a date in
                                    // December has MONTH 11, which is checked as 12.
                                    Integer monthi = cal.get((Calendar.MONTH)) + 1;
                                    datein = datein && !Boolean.FALSE.equals(isInCollection(monthi, datedata.get("month")));
                                }
                                if (datedata.containsKey("day")) {
                                    Integer monthi = cal.get((Calendar.DAY_OF_MONTH));
                                    datein = datein && !Boolean.FALSE.equals(isInCollection(monthi, datedata.get("day")));
                                }
                                ipStack.push(datein);
                            } else
                                ipStack.push(isInCollection(arg1, (Collection) set));
                        } else try {
                                // The remaining relations compare numbers or strings; a false
                                // operand found during conversion gives FALSE.
                                ipStack.push(arithRel(arg1, arg2, oper, cur));
                            } catch (FailureException e) {
                                ipStack.push(Boolean.FALSE);
                            }
                    }
                    break;

                // Assignment inside a term also yields the assigned value as the term's value.
                // Unlike assignments run by applyOperators, the value is stored without
                // normalizing it.
                case ASSIGN_INSTR:
                    Sequence ss = cur.getSeq();
                    Token vr = ss.get(0);
                    if (parser.isSpecVar(vr))
                        throw new RuntimeException("The explicit assignment to system variables is forbidden (" + vr + ") " + vr.getPosition());
                    Token tr = ss.get(1);
                    isStatic = false;
                    o = calcPredicate(curvalue, tr, M.P_COMPUTE, ddot, indx, currprint);
                    vars.putVarValue(vr, o);
                    if (o instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(o);
                            else result.addAllTyped(o);
                            ipStack.push(!((OntCollection) o).isEmpty());
                        } else manageCollection((OntCollection) o, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                // A nested term is evaluated with the same current value, '..' and index.
                case PREDICATE:
                    isStatic = false;
                    o = calcPredicate(curvalue, cur.getSub(), M.P_COMPUTE, ddot, indx, currprint);
                    if (o instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(o);
                            else {
                                result.addAllTyped(o);
                            }
                            ipStack.push(!((OntCollection) o).isEmpty());
                        } else manageCollection((OntCollection) o, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                // The switch result counts like any other value: collections go to the result or
                // to backtracking, single values are pushed.
                case SWITCH:
                    isStatic = false;
                    o = calcSwitch(curvalue, cur, ddot, indx, currprint);
                    if (o instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(o);
                            else result.addAllTyped(o);
                            ipStack.push(!((OntCollection) o).isEmpty());
                        } else manageCollection((OntCollection) o, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                case STRING_SEGMENT:
                    isStatic = false;
                    String rstr = stringSegment(cur, curvalue, indx, currprint);
                    // A null string is treated as a failed value.
                    if (rstr == null) {
                        ipStack.push(Boolean.FALSE);
                        break;
                    }
                    ipStack.push(rstr);
                    break;

                // Conditionals and loops are evaluated as paths from the current value.
                case IF_EXP:
                case FOR_EXP:
                    isStatic = false;
                    if (isFalse(curvalue)) col1 = null;
                    else col1 = OntCC.singleton(curvalue);
                    resc = this.calcPath(col1, cur, CalledFrom.PRED, ddot, indx, currprint);
                    if (curpoint == 0) {
                        if (result.isEmpty()) result = (OntCollection) resc;
                        else result.addAllTyped(resc);
                        ipStack.push(!((OntCollection) resc).isEmpty());
                    } else manageCollection((OntCollection) resc, ipStack, curpoint, stack);
                    break;

                case FUN_CALL:
                    isStatic = false;
                    // '..' is wrapped into a collection because calcFunction takes it as the input
                    // collection.
                    if (ddot != null) if (!(ddot instanceof OntCollection))
                        ddot = OntCC.singleton(ddot);
                    // The function receives the position of the current element within the input
                    // collection, not the loop index of an enclosing path.
                    o = calcFunction(cur, curvalue, (OntCollection) ddot, index, ddot, currprint);
                    if (o == null) {
                        ipStack.push(Boolean.FALSE);
                        break;
                    }
                    // A choice point result is drained at index 0. Elsewhere its first value is
                    // pushed, and a frame is kept only if more values remain, so a generator with
                    // one value does not cause backtracking.
                    if (o instanceof ChoicePoint) {
                        ChoicePoint rec = (ChoicePoint) o;
                        if (curpoint == 0) {
                            OntCollection c = this.getAllInCP(rec);
                            if (result.isEmpty()) result = formCollection(c);
                            else result.addAllTyped(c);
                            ipStack.push(!c.isEmpty());
                        } else if (!rec.hasNext()) {
                            ipStack.push(Boolean.FALSE);
                        } else {
                            ipStack.push(rec.next());
                            if (rec.hasNext()) {
                                new PredStackRecord((ChoicePoint) o, curpoint, ipStack, stack);
                            }
                        }
                    } else if (o instanceof OntCollection) {
                        if (curpoint == 0) {
                            if (result.isEmpty()) result = formCollection(o);
                            else result.addAllTyped(o);
                            ipStack.push(!((OntCollection) o).isEmpty());
                        } else manageCollection((OntCollection) o, ipStack, curpoint, stack);
                    } else ipStack.push(o);
                    break;

                // A break leaves the term at once; path steps and modifyObjects catch it to stop
                // their iterations.
                case BREAK:
                    throw new BreakException();

                case SET_EXP:
                    isStatic = false;
                    Sequence pps = cur.getSeq();
                    OntCollection res = null;
                    // Each member of the set is evaluated in order and their values are joined;
                    // duplicates are not removed here.
                    for (int i = 0; i < pps.size(); i++) {
                        o = calcPredicate(curvalue, pps.get(i), M.P_COMPUTE, ddot, indx, currprint);
                        if (res == null) res = formCollection(o);
                        else res.addAllTyped(o);
                    }
                    if (curpoint == 0) {
                        if (result.isEmpty()) result = res;
                        else result.addAllTyped(res);
                        if (res == null) result = res = OntCC.newCol();
                        ipStack.push(!res.isEmpty());
                    } else manageCollection(res, ipStack, curpoint, stack);
                    break;
            }

            // At index 0 the whole term has been evaluated, and the top of the operand stack
            // decides what happens next. True and false values steer filtering and backtracking;
            // any other value is a result of the term.
            if (curpoint == 0) {
                Object o1 = ipStack.peek();
                Object ooo = o1;
                // Containers and generator wrappers are unwrapped so that a boolean inside them is
                // recognized.
                if (o1 instanceof ObjectContainer) o1 = ((ObjectContainer) o1).getObject();
                if (o1 instanceof OntCollectionCP) o1 = ((OntCollectionCP) o1).getCollection();
                if (o1 instanceof Boolean)
                    if ((Boolean) o1) {
                        // A true term with no collected values records TRUE, so compute mode
                        // returns TRUE rather than an empty collection.
                        if (result.isEmpty()) result.addAllTyped(Boolean.TRUE);
                        // Check mode only needs one success.
                        if (mode == M.P_CHECK) return Boolean.TRUE;
                        // Filter and all modes accept the current element and restart the whole
                        // term on the next one, clearing both stacks, so other combinations of the
                        // same element are not tried. At the end filter mode returns the accepted
                        // elements and all mode returns TRUE.
                        if (mode == M.P_FILTER || mode == M.P_ALL) {
                            filter.addAllTyped(curvalue);
                            if (collectionIt.hasNext()) {
                                curvalue = collectionIt.next();
                                index++;
                                curpoint = pred.size() - 1;
                                ipStack.clear();
                                stack.clear();
                            } else if (mode == M.P_FILTER) return filter;
                            else return Boolean.TRUE;
                        } else if (stack.isEmpty())
                            if (!collectionIt.hasNext() || isStatic) {
                                // Compute mode ends when no frames and no elements are left, or at
                                // once for a static term; it returns the collected values or TRUE
                                // if there are none.
                                if (result.isEmpty()) return Boolean.TRUE;
                                else return result;
                            } else {
                                // The next input element restarts the term from its last token.
                                curvalue = collectionIt.next();
                                index++;
                                curpoint = pred.size() - 1;
                                ipStack.clear();
                            }
                        else {
                            // Backtracking restores a copy of the saved operand stack and
                            // position, pushes the frame's next value and continues left of that
                            // position; an exhausted frame is popped. In filter mode this means an
                            // element passes if any combination works: with child ages [5, 12] and
                            // the term age > 10, 5 fails, backtracking tries 12, and the element
                            // is kept.
                            PredStackRecord frame = stack.peek();
                            ipStack = new ArrayDeque<>(frame.getStack());
                            curpoint = frame.getPointer();
                            ipStack.push(frame.next());
                            curpoint--;
                            if (!frame.hasNext()) stack.pop();
                        }
                    } else if (mode == M.P_ALL) return Boolean.FALSE;
                    else if (stack.isEmpty())
                        if (!collectionIt.hasNext() || isStatic) {
                            // When a false outcome leaves no frames and no elements, filter mode
                            // returns what it accepted, compute mode its collected values, or else
                            // FALSE. All mode has already returned FALSE at the first failing
                            // element.
                            if (mode == M.P_FILTER) return filter;
                            if (!result.isEmpty()) return result;
                            return Boolean.FALSE;
                        } else {
                            curvalue = collectionIt.next();
                            index++;
                            curpoint = pred.size() - 1;
                            ipStack.clear();
                        }
                    else {
                        PredStackRecord frame = stack.peek();
                        ipStack = new ArrayDeque<>(frame.getStack());
                        curpoint = frame.getPointer();
                        ipStack.push(frame.next());
                        curpoint--;
                        if (!frame.hasNext()) stack.pop();
                    }
                else if (mode == M.P_CHECK) return Boolean.TRUE;
                else {
                    // A non-boolean outcome is a value of the term: it joins the result, and in
                    // filter and all modes it also accepts the current element.
                    result.addAllTyped(ooo);
                    if (mode == M.P_FILTER || mode == M.P_ALL) {
                        filter.addAllTyped(curvalue);
                        if (collectionIt.hasNext()) {
                            curvalue = collectionIt.next();
                            index++;
                            curpoint = pred.size() - 1;
                            ipStack.clear();
                            stack.clear();
                        } else if (mode == M.P_FILTER) return filter;
                        else return Boolean.TRUE;
                    } else if (stack.isEmpty())
                        if (!collectionIt.hasNext() || (isStatic && mode == M.P_COMPUTE))
                            return result;
                        else {
                            // Non-static terms in compute mode continue with the next input
                            // element and collect its values too.
                            curvalue = collectionIt.next();
                            index++;
                            curpoint = pred.size() - 1;
                            ipStack.clear();
                        }
                    else {
                        PredStackRecord frame = stack.peek();
                        ipStack = new ArrayDeque<>(frame.getStack());
                        curpoint = frame.getPointer();
                        ipStack.push(frame.next());
                        curpoint--;
                        if (!frame.hasNext()) stack.pop();
                    }
                }
            } else curpoint--;
        }
    }

    /**
     * Entities are compared by the names the worker stores for them, so two ids are equal exactly
     * when their names are; only = and != are allowed.
     */
    private boolean objectRel(EntityId oo1, EntityId oo2, int rel, Token cur) {
        int res;
        try {
            BoxWorker worker = this.konto.getWorker();
            String o1 = worker.name(oo1.id());
            String o2 = worker.name(oo2.id());
            res = o1.compareTo(o2);
        } catch (Exception e) {
            throw new RuntimeException("The problem with getting the full id of the object " + cur.getPosition());
        }
        if (rel == Operation.EQ.ordinal()) return res == 0;
        else if (rel == Operation.NEQ.ordinal()) return res != 0;
        else throw new RuntimeException("Invalid application of the arithmetic relation to the ontology objects " + cur.getPosition());
    }

    /**
     * Two strings are compared lexicographically; any other pair is compared as doubles, so "10" <
     * "9" is true but "10" < 9 is false, because "10" is parsed as the number 10.
     */
    static boolean arithRel(Object o1, Object o2, int rel, Token cur) {
        if (o1 instanceof String && o2 instanceof String) {
            int res = ((String) o1).compareTo((String) o2);
            if (rel == Operation.LEQ.ordinal()) return res <= 0;
            else if (rel == Operation.LT.ordinal()) return res < 0;
            else if (rel == Operation.GEQ.ordinal()) return res >= 0;
            else if (rel == Operation.GT.ordinal()) return res > 0;
            else if (rel == Operation.EQ.ordinal()) return res == 0;
            else if (rel == Operation.NEQ.ordinal()) return res != 0;
            else {
                throw new RuntimeException("Something wrong with arith relation " + cur.getPosition());
            }
        }
        double f1, f2;
        try {
            f1 = getDouble(o1, cur);
            f2 = getDouble(o2, cur);
        } catch (Exception e) {
            // When conversion fails, a false operand makes the relation false, and equality with a
            // non-numeric string is false ("abc" = 3); other failures are errors.
            if (o1.equals(Boolean.FALSE) || o2.equals(Boolean.FALSE)) return false;
            else if (rel == Operation.EQ.ordinal() && (o1 instanceof String || o2 instanceof String))
                return false;
            else
                throw new RuntimeException("Can not cast " + o1.toString() + " and " + o2.toString() + ' ' + cur.getPosition());
        }
        // Numbers of different Java types meet as doubles, so 2 = 2.0 holds.
        if (rel == Operation.LEQ.ordinal()) return f1 <= f2;
        else if (rel == Operation.LT.ordinal()) return f1 < f2;
        else if (rel == Operation.GEQ.ordinal()) return f1 >= f2;
        else if (rel == Operation.GT.ordinal()) return f1 > f2;
        else if (rel == Operation.EQ.ordinal()) return f1 == f2;
        else if (rel == Operation.NEQ.ordinal()) return f1 != f2;
        else {
            throw new RuntimeException("Something wrong with arith relation " + cur.getPosition());
        }
    }

    /**
     * Chooses the arithmetic by operand types: + with any string concatenates (1 + "a" gives
     * "1a"), two Integers use int arithmetic, Integer or Long pairs use long arithmetic, and
     * anything else goes through doubles.
     */
    static Object arithOp(Object o1, Object o2, int op, Token cur) {
        if (op == Operation.PLUS.ordinal() && (o1 instanceof String || o2 instanceof String))
            return o1.toString() + o2.toString();
        else if (o1 instanceof Integer && o2 instanceof Integer) {
            // int arithmetic truncates division (7 / 2 is 3) and wraps on overflow like Java int,
            // instead of widening to long.
            int i1 = ((Integer) o1).intValue();
            int i2 = ((Integer) o2).intValue();
            if (op == Operation.PLUS.ordinal()) return i1 + i2;
            else if (op == Operation.MINUS.ordinal()) return i1 - i2;
            else if (op == Operation.MULT.ordinal()) return i1 * i2;
            else if (op == Operation.DIV.ordinal()) {
                // Integer division by zero is reported with the token position.
                if (i2 == 0) throw new RuntimeException("/ by zero " + cur.getPosition());
                return i1 / i2;
            } else if (op == Operation.MOD.ordinal()) return i1 % i2;
            else
                throw new RuntimeException("Something wrong with arithop " + cur.getPosition() + ' ' + cur.getPosition());
        } else if ((o1 instanceof Integer || o1 instanceof Long) && (o2 instanceof Integer || o2 instanceof Long)) {
            // A Long on either side widens both operands to long.
            long i1;
            if (o1 instanceof Integer) i1 = ((Integer) o1).longValue();
            else i1 = ((Long) o1).longValue();
            long i2;
            if (o2 instanceof Integer) i2 = ((Integer) o2).longValue();
            else i2 = ((Long) o2).longValue();
            if (op == Operation.PLUS.ordinal()) return i1 + i2;
            else if (op == Operation.MINUS.ordinal()) return i1 - i2;
            else if (op == Operation.MULT.ordinal()) return i1 * i2;
            else if (op == Operation.DIV.ordinal()) {
                if (i2 == 0) throw new RuntimeException("/ by zero " + cur.getPosition());
                return i1 / i2;
            } else if (op == Operation.MOD.ordinal()) return i1 % i2;
            else
                throw new RuntimeException("Something wrong with arithop " + cur.getPosition() + ' ' + cur.getPosition());
        } else {
            // Strings reach this branch only for operators other than +, and are parsed as
            // numbers.
            double f1;
            try {
                f1 = getDouble(o1, cur);
            } catch (Exception e) {
                throw new RuntimeException("Failed to convert the 1st argument " + o1 + " to double/integer in arith operation " + cur.getPosition());
            }
            double f2;
            try {
                f2 = getDouble(o2, cur);
            } catch (Exception e) {
                throw new RuntimeException("Failed to convert the 2nd argument " + o2 + "  to double/integer in arith operation " + cur.getPosition());
            }
            // With doubles, 7 / 2.0 gives 3.5, and division by zero follows double rules instead
            // of raising an error.
            if (op == Operation.PLUS.ordinal()) return f1 + f2;
            else if (op == Operation.MINUS.ordinal()) return f1 - f2;
            else if (op == Operation.MULT.ordinal()) return f1 * f2;
            else if (op == Operation.DIV.ordinal()) return f1 / f2;
            else throw new RuntimeException("Something wrong with arithop " + cur.getPosition());
        }
    }

    /**
     * Truthiness used by AND, OR and NOT: a Boolean is itself, a collection is true when
     * non-empty, and any other non-null value is true, including 0.
     */
    static boolean getBoolean(Object obj) {
        if (obj instanceof Boolean) return ((Boolean) obj).booleanValue();
        if (obj instanceof OntCollection) return !((OntCollection) obj).isEmpty();
        return obj != null;
    }

    /**
     * Converts numbers and numeric strings to double. A false value throws FailureException so
     * operators can turn it into FALSE; a string that is not a number throws
     * NumberFormatException; any other type, TRUE included, is an error.
     */
    static double getDouble(Object obj, Token cur) {
        double f;
        if (obj instanceof Boolean && ((Boolean) obj) == false) throw new FailureException();
        if (obj instanceof Integer) f = ((Integer) obj).intValue();
        else if (obj instanceof Long) f = ((Long) obj).longValue();
        else if (obj instanceof Double) f = ((Double) obj).doubleValue();
        else if (obj instanceof String) f = new Double((String) obj).doubleValue();
        else
            throw new RuntimeException("Something wrong with arguments of the arithmetic operation " + cur.getPosition());
        return f;
    }

    /**
     * Evaluates the condition in check mode and returns the branch token: sub 1 when the condition
     * holds, sub 2 when it is false-like. The caller evaluates that branch.
     */
    private Token calcIf(OntCollection col, Token ifrec, Object ddot, Integer indx, Object currprint) {
        Token cond = ifrec.getSub(0);
        Object cres = calcPredicate(col, cond, M.P_CHECK, ddot, indx, currprint);
        if (isFalse(cres)) return ifrec.getSub(2);
        else return ifrec.getSub(1);
    }

    /**
     * Builds the text of a call from its name and first arity arguments, prints it to standard
     * output and returns it.
     */
    String debugFunCall(String name, int arity, Object[] rargs) {
        String call = "";
        call = name + '(';
        for (int i = 0; i < arity; i++) {
            if (i > 0) call += ", ";
            call += rargs[i].toString();
        }
        call += ')';
        System.out.println(" + " + call);
        return call;
    }

    /**
     * Special function for processing  s-getters
     *
     * @return the value of the object
     */
    public Object calcSGetter(ObjectId ooo, Object arg, int fnum) {
        // Runs a user-defined getter or setter on an object. With no argument it is called as a
        // getter of arity 0; with one it is a setter receiving the new value. The result is a
        // collection, empty when the body returns a false value.
        int arity;
        if (arg == null) arity = 0;
        else arity = 1;
        OntCollection res = OntCC.newCol();
        // fnum comes from the getter or setter lookup of the local context, which returns -1 when
        // none exists.
        FunctionDef fd = functions.getDefinition(fnum);
        // Slot 0 holds the object, slot 1 the setter's value.
        Object[] rargs = new Object[arity + 1];
        rargs[0] = ooo;
        if (arg != null) rargs[1] = arg;
        // The definition is selected for these arguments; only Libretto definitions, whose body is
        // a token, are expected here.
        Object def = fd.select(this.konto, rargs);
        Token deffun = (Token) def;
        Sequence defSeq = deffun.getSeq();
        // The argument array grows to the number of variables the definition uses, so its locals
        // have slots. A getter with 3 variables gets an array of length 4: the object at 0 and
        // empty slots 1 to 3.
        int nnvars = deffun.getNumber();
        Object[] rargs1;
        if (nnvars > arity) {
            rargs1 = new Object[nnvars + 1];
            for (int i = 0; i < rargs.length; i++)
                rargs1[i] = rargs[i];
        } else rargs1 = rargs;
        // The body, the second element of the definition sequence, runs in a new environment with
        // the object as both this and '..'; the environment is popped afterwards.
        this.vars.pushEnv(rargs1, (HashMap) deffun.getObj());
        Object o = applyOperators(ooo, defSeq.get(1).getSeq(), ooo, null, null);
        if (!isFalse(o)) res.addAllTyped(o);
        this.vars.popEnv();
        return res;
    }

    /**
     * Wraps a quoted function into a CLOSURE token whose object is the argument array. Captured
     * variables are copied now: each entry of the function's info maps to a variable token whose
     * negated value is the local slot and whose object is the outer variable number. A token with
     * value -2 and object 5 puts the current value of variable 5 into slot 2; reassigning variable
     * 5 later does not change the closure. Slot 0 stays free for the current value, which the
     * CLOSURE case fills in at each call.
     */
    Token createClosure(Token quote) {
        Token fun = quote.getSub(0);
        int nnvars;
        if (fun.getType() == TokenType.DECLARE_INSTR)
            nnvars = fun.getNumber();
        else if (fun.getType() == TokenType.SET_EXP) {
            nnvars = fun.getNumber();
            // The array has one slot more than the function's variable count, because slot 0 is
            // the current value.
            Object[] rargs1 = new Object[nnvars + 1];
            Token closure = new Token(TokenType.CLOSURE, 0, null);
            closure.getSeq().addToken(fun);
            closure.setObj(rargs1);
            Map<Integer, Token> closedvars = (Map<Integer, Token>) fun.getInfo();
            for (int idx : closedvars.keySet()) {
                Token var = closedvars.get(idx);
                int lnum = -var.getValue();
                int gnum = (Integer) var.getObj();
                rargs1[lnum] = vars.getVarValue(gnum);
            }
            return closure;
        } else nnvars = fun.getNumber();
        Object[] rargs1 = new Object[nnvars + 1];
        Token closure = new Token(TokenType.CLOSURE, 0, null);
        closure.getSeq().addToken(fun);
        closure.setObj(rargs1);
        Map<Integer, Token> closedvars = (Map<Integer, Token>) fun.getInfo();
        for (int idx : closedvars.keySet()) {
            Token var = closedvars.get(idx);
            int lnum = -var.getValue();
            int gnum = (Integer) var.getObj();
            rargs1[lnum] = vars.getVarValue(gnum);
        }
        return closure;
    }

    /**
     * The method calculates a function call
     *
     * @param cur       the current state of the execution process in Libretto code
     * @param curvalue  an ontological object or a collection
     * @param inputCol  an ontological collection provided as an input in regular paths (.. is also applied to it)
     * @param index     the current index within the loop
     * @param ddot      the dot
     * @param currprint the current output
     * @return either a collection or a non-collection value, as the result of function execution
     */
    Object calcFunction(Token cur, Object curvalue, OntCollection inputCol, Integer index,
                        Object ddot, Object currprint) {
        // Calls function number cur.getValue(). Collection-wise functions such as aggregates run
        // once over the whole input; element-wise functions run once per element and join their
        // results. Both kinds may be Java builtins (LibrettoFunction) or Libretto definitions
        // given as tokens.
        Sequence fargs = cur.getSeq();
        int fnum = cur.getValue();
        FunctionDef fd = functions.getDefinition(fnum);
        // The arity counts only the explicit arguments; slot 0 of the argument array is the
        // current value.
        int arity = fargs.size();
        // An unknown function number is an error that names the function.
        if (fd == null)
            throw new RuntimeException("Function " + functions.getName(fnum) + " not defined " + cur.getPosition());
        // The new '..' for the arguments is the input collection when given, else the current
        // value.
        Object ddotnew = (inputCol == null) ? curvalue : inputCol;
        Object curresult;

        Object[] rargs = new Object[arity + 1];
        if (fd.isCollectionWise()) { // The function is a collection-wise generalization (min, aggr, ...)
            rargs[0] = curvalue;
            for (int i = 1; i <= arity; i++) {
                // Arguments of a collection-wise call are evaluated with no current value and with
                // the input as '..', so they see the collection, not a single element.
                rargs[i] = calcPredicate(null, fargs.get(i - 1), M.P_COMPUTE, ddotnew, null, null);
            }
            Object def = fd.select(this.konto, rargs);
            // A builtin gets its context collection from the input: empty for a false value, the
            // collection itself, a drained choice point, or a singleton. The index is -1 and
            // previous and current value are cleared, because there is no single element.
            if (def instanceof LibrettoFunction) {
                LibrettoFunction bdef = (LibrettoFunction) def;
                if (inputCol == null) {
                    if (isFalse(curvalue)) bdef.setContext(OntCC.newCol());
                    else if (curvalue instanceof OntCollection) bdef.setContext((OntCollection) curvalue);
                    else if (curvalue instanceof ChoicePoint) {
                        ChoicePoint cp = (ChoicePoint) curvalue;
                        OntCollection oc = OntCC.newCol();
                        while (cp.hasNext())
                            oc.addAllTyped(cp.next());
                        bdef.setContext(oc);
                    } else
                        bdef.setContext(OntCC.singleton(curvalue));
                } else
                    bdef.setContext(inputCol);
                ((LibrettoFunction) def).setArguments(rargs);
                ((LibrettoFunction) def).setIndex(-1);
                ((LibrettoFunction) def).setPrevious(null);
                ((LibrettoFunction) def).setCurrentValue(null);
                ((LibrettoFunction) def).setCurrentObject(cur.getObj());
                curresult = ((LibrettoFunction) def).call(this.konto);
            } else {
                // A Libretto collection-wise definition is a generator: its body fills the yield
                // collection.
                Token deffun = (Token) def;
                Sequence defSeq = deffun.getSeq();
                int nvars = deffun.getNumber();

                Object[] rargs1;
                // When the variable count plus one exceeds the arity, the arguments are copied
                // into a larger array one slot to the right. For arity 1, rargs [cur, a1] and 3
                // variables the new array is [null, cur, a1, null, null].
                if (nvars + 1 > arity) {
                    rargs1 = new Object[nvars + 1 + 1];
                    for (int i = 1; i <= rargs.length; i++)
                        rargs1[i] = rargs[i - 1];
                } else
                    rargs1 = rargs;
                this.vars.pushEnv(rargs1, (HashMap) deffun.getObj());
                Object o;
                // The yield slot is reset after pushEnv, so it belongs to the callee's environment
                // and starts empty.
                this.vars.putVarValue(yieldvar, OntCC.newCol());
                // An automaton body consumes the input elements one by one through generateSeq,
                // and its yielded values are the result.
                if (defSeq.get(1).getType() == TokenType.AUTOMATA) {  // The basic language execution mode with automata
                    if (isFalse(curvalue)) curvalue = OntCC.newCol();
                    try {
                        o = generateSeq((OntCollection) curvalue, (IterProg) defSeq.get(1).getObj());
                    } catch (LabelException e) {
                        // A label passes through after the environment is popped; the label's
                        // catch expression then runs in the caller's variables.
                        vars.popEnv(); // for the label's catch expression
                        throw e;
                    }
                } else { // The executable is a libretto filter
                    // A filter body sees a collection input wrapped as an OntCollectionCP, so '.'
                    // inside it can reach the whole collection; the body's value itself is ignored
                    // and the yield collection becomes the result.
                    Object prev = null;
                    if (curvalue instanceof OntCollection) {
                        ChoicePoint cp = new OntCollectionCP((OntCollection) curvalue);
                        try {
                            // A break cannot leave a generator. A return adds its value to the
                            // yielded values; other runtime errors that are not marked to pass are
                            // reported with the generator's name.
                            applyOperators(cp, defSeq.get(1).getSeq(), cp, null, prev);
                        } catch (BreakException e) {
                            throw new RuntimeException("Uncaught break in the generator");
                        } catch (ReturnException e) {
                            o = e.getResult();
                            OntCollection oc = (OntCollection) vars.getVarValue(yieldvar);
                            oc.addAllTyped(o);
                        } catch (LabelException e) {
                            vars.popEnv(); // for the label's catch expression
                            throw e;
                        } catch (RuntimeException e) {
                            if (ExceptionPass.isPassed(e)) throw e;
                            throw new RuntimeException(e.getMessage() + " in generator " + functions.getName(fnum));
                        }
                    } else {
                        try {
                            // With no collection input the body runs without a current value;
                            // errors are rethrown as ThroughException with the generator's name.
                            applyOperators(null, defSeq.get(1).getSeq(), null, null, prev);
                        } catch (BreakException e) {
                            throw new RuntimeException("Uncaught break in the generator");
                        } catch (ReturnException e) {
                            o = e.getResult();
                            OntCollection oc = (OntCollection) vars.getVarValue(yieldvar);
                            oc.addAllTyped(o);
                        } catch (LabelException e) {
                            vars.popEnv(); // for the label's catch expression
                            throw e;
                        } catch (ThroughException e) {
                            throw new ThroughException(e.getMessage());
                        } catch (RuntimeException e) {
                            if (ExceptionPass.isPassed(e)) throw e;
                            throw new ThroughException(e.getMessage() + " in generator " + functions.getName(fnum));
                        }
                    }
                    // The generator's result is whatever was yielded, including values added by
                    // return.
                    o = vars.getVarValue(yieldvar);
                }
                // A false or null result gives an empty collection, and the callee's environment
                // is popped before returning.
                OntCollection resultCol = OntCC.newCol();
                if (o != null && !o.equals(Boolean.FALSE))
                    resultCol.addAllTyped(o);
                this.vars.popEnv();
                curresult = resultCol;
            }
        } else { // element-wise functions
            OntCollection oc;
            // A single value is handled as a one-element input.
            if (curvalue instanceof OntCollection) oc = (OntCollection) curvalue;
            else oc = OntCC.singleton(curvalue);
            OntCollection res = OntCC.newCol();
            for (Object ooo : oc) {
                rargs[0] = ooo;
                for (int i = 1; i <= arity; i++) {
                    // Arguments are evaluated once per element, with the element as '.' and the
                    // whole input as '..', then normalized.
                    Object o = calcPredicate(ooo, fargs.get(i - 1), M.P_COMPUTE, oc, index, currprint);
                    o = OntCC.normalize(o);
                    rargs[i] = o;
                }
                // Overloads are selected again for each element, because the argument values can
                // differ from one element to the next.
                Object def = fd.select(this.konto, rargs);
                if (def instanceof LibrettoFunction) {    // java-based definition
                    // A builtin receives the element, the whole input as context, the index and
                    // the previous value.
                    curvalue = OntCC.singleton(ooo);
                    LibrettoFunction func = (LibrettoFunction) def;
                    func.setArguments(rargs);
                    func.setCurrentValue(ooo);
                    func.setContext(oc);
                    ((LibrettoFunction) def).setIndex(index);
                    ((LibrettoFunction) def).setPrevious(currprint);
                    func.setCurrentObject(cur.getObj());
                    // Label and break exceptions, and those ExceptionPass marks, pass through; other
                    // exceptions are rewrapped with the builtin's name.
                    try {
                        curresult = func.call(this.konto);
                    } catch (LabelException e) {
                        // Labels and breaks are rethrown as new exceptions of the same kind;
                        // exceptions marked by ExceptionPass go up unchanged, and other failures
                        // are rewrapped with the builtin's name and position.
                        throw new LabelException(e.getKey());
                    } catch (BreakException e) {
                        throw new BreakException(e.getResult());
                    } catch (Exception e) {
                        if (e instanceof RuntimeException && ExceptionPass.isPassed(e)) throw (RuntimeException) e;
                        throw new RuntimeException(e.getMessage() + " in builtin function " + functions.getName(fnum) + ' ' + cur.getPosition());
                    }
                    res.addAllTyped(curresult);
                } else {    // libretto-based definition
                    // A Libretto definition runs its body, the second element of its sequence,
                    // once per element.
                    Token deffun = (Token) def;
                    Sequence defSeq = deffun.getSeq();
                    defSeq.get(defSeq.size() - 1);
                    Object[] rargs1;
                    // As for getters, the argument array grows to the number of variables so the
                    // function's locals have slots.
                    int nnvars = deffun.getNumber();
                    if (nnvars > arity) {
                        rargs1 = new Object[nnvars + 1];
                        for (int i = 0; i < rargs.length; i++)
                            rargs1[i] = rargs[i];
                    } else
                        rargs1 = rargs;
                    vars.pushEnv(rargs1, (HashMap) deffun.getObj());
                    Object o;
                    try {
                        // The body runs with the element as this and the caller's input collection
                        // as '..'.
                        o = this.applyOperators(ooo, defSeq.get(1).getSeq(), inputCol, index, currprint);
                    } catch (ReturnException e) {
                        // A return gives the function's value for this element.
                        o = e.getResult();
                    } catch (BreakException e) {
                        // A break pops the callee's environment and goes on to the caller's loop
                        // with its collected result.
                        vars.popEnv(); // for the variables of the caller that the break reaches
                        throw new BreakException(e.getResult());
                    } catch (LabelException e) {
                        vars.popEnv(); // for the label's catch expression
                        throw e;
                    } catch (ThroughException e) {
                        throw new ThroughException(e.getMessage());
                    } catch (RuntimeException e) {
                        if (ExceptionPass.isPassed(e)) throw e;
                        // Other failures are rethrown as ThroughException, with the function's
                        // name appended.
                        throw new ThroughException(e.getMessage() + " in user-defined function " + functions.getName(fnum), e);
                    }
                    // Results from each element are joined and false ones skipped: f over [a, b]
                    // returning [1] and FALSE gives [1].
                    if (o != null && !o.equals(Boolean.FALSE)) res.addAllTyped(o);
                    vars.popEnv();
                }
            }
            curresult = res;
        }
        return curresult;
    }

    /**
     * Adds res to sc and reports whether it was a real value; null and FALSE add nothing and
     * return false, while an empty collection still returns true.
     */
    private static boolean changeCollection(OntCollection sc, Object res) {
        if (res == null) return false;
        if (res.equals(Boolean.FALSE)) return false;
        sc.addAllTyped(res);
        return true;
    }

    /**
     * Resolves an ENTITY_TYPE token to a typed id. A missing name or "*" means the ontology of the
     * token's URI; otherwise the entity URI#name is looked up, and its kind in the worker chooses
     * the id class.
     */
    private Object getEntityType(BoxWorker worker, Token cur) {
        String uri = this.konto.getTokenURI(cur);
        String prefix = cur.getPrefix();
        if (uri == null)
            throw new RuntimeException("Entity `" + (prefix == null ? "" :
                    prefix + ':' + ((cur.getName() == null) ? '*' : cur.getName())) +
                    " not found " + cur.getPosition());
        if (cur.getName() == null || cur.getName().equals("*")) {
            Integer ont = worker.id(uri);
            if (ont == null) throw new RuntimeException("Failed to find ontology \"" + uri + '\"');
            return OntologyId.newId(ont);
        }
        Integer ne = this.konto.getEntity(uri + '#' + cur.getName());
        if (ne == null)
            throw new RuntimeException("Entity `" + (prefix == null ? "" : prefix + ':' + cur.getName()) +
                    " not found " + cur.getPosition());
        Object obj = null;
        switch (worker.entity(worker.name(ne.intValue()))) {
            case ONTCLASS:
                obj = ClassId.newId(ne);
                break;
            case ONTOLOGY:
                obj = OntologyId.newId(ne);
                break;
            case TYPE:
                obj = TypeId.newId(ne);
                break;
            case OPROPERTY:
                obj = OPropertyId.newId(ne);
                break;
            case TPROPERTY:
                obj = TPropertyId.newId(ne);
                break;
            case ONTOBJECT:
                obj = ObjectId.newId(worker, ne);
                break;
        }
        return obj;
    }

    /**
     * Tokens that produce their own start collection, so a path beginning with one of them needs
     * no context.
     */
    public static boolean isAbsolutePath(Token fst) {
        TokenType fsttype = fst.getType();
        return fsttype == TokenType.ASTERISK ||
                fsttype == TokenType.VAR_REF ||
                fsttype == TokenType.CLASS_NAME ||
                fsttype == TokenType.OBJ_NAME ||
                fsttype == TokenType.DDOT ||
                fsttype == TokenType.ENTITY_TYPE ||
                fsttype == TokenType.EMBEDDED_LANG;
    }

    /**
     * This is a basic function to interpret the predicate applied to a `context collection' col
     * The field fieldValues can be modified by g-setters or by '@fields'; the methods that temporarily
     * changed the stored map must erase all its elements after use.
     * The Object can be either a frame or a ValContainer (if call pth from modifyobj) or
     * the initial object if globalProp is used (with ddot==col)
     *
     * @param col        the values of the predecessor
     * @param pth        the current subpath
     * @param calledFrom defines where the function has been called from
     * @param ddot       the dot
     * @param indx       the current index within the loop
     * @param currprint  the current value of $!
     * @return the calculated collection
     */
    public OntCollection calcPath(OntCollection col, Token pth, CalledFrom calledFrom,
                                  Object ddot, Integer indx, Object currprint) {
        // Walks a path over the context collection col. The first token is either turned into the
        // start collection (shift 0) or kept as a step to apply to col (shift 1). Each later step
        // maps the current value to a result; several results push a choice point, a null result
        // means failure and backtracks, and values reaching the rightmost step are collected.
        // Collection-wise steps wait until all choice points are used up and then run once over
        // the gathered values.
        Sequence pathSeq;
        // A single token is treated as a one-step path.
        if (pth.getType() == TokenType.PATH_EXP) pathSeq = pth.getSeq();
        else pathSeq = pth.createSingleton();
        // Running shift of positions in the value list of an edited property, carried between
        // modification steps.
        int inserted = 0;
        Object curresult;
        Token fst = pathSeq.get(0);
        TokenType fsttype = fst.getType();
        boolean hasEmptyContext;
        // If there is an empty context marker
        if (fsttype == TokenType.EMPTY_CONTEXT) {
            // The empty-context marker drops any incoming context; the real first token is the one
            // after it.
            hasEmptyContext = true;
            col = null;
            fst = pathSeq.get(1);
            fsttype = fst.getType();
        } else hasEmptyContext = false;
        if (fsttype == TokenType.IF_EXP) {
            // A conditional path picks its branch first and then evaluates only that branch as the
            // whole result; a false value gives an empty collection.
            Token cur = calcIf(col, fst, ddot, indx, currprint);
            OntCollection emptycol = OntCC.newCol(CollectionType.UNDEF_COL);
            Object res = calcPredicate(col, cur, M.P_COMPUTE, ddot, indx, currprint);
            if (res instanceof OntCollection) return (OntCollection) res;
            else if (res.equals(Boolean.FALSE)) return emptycol;
            else return OntCC.singleton(res);
        }

        // shift says whether token 0 is already consumed: with shift 0, step k runs token k; with
        // shift 1, step k runs token k - 1. For a path a.b.c applied to a context, shift is 1 and
        // rightmost is 3, so steps 1, 2 and 3 run tokens 0, 1 and 2.
        int shift;
        // A nested path at the start is computed on the context, with the context as its '..'.
        if (fsttype == TokenType.PATH_EXP) {
            col = calcPath(col, fst, CalledFrom.PATH, col, indx, currprint);
            shift = 0;
        } else if (fsttype == TokenType.FUN_CALL) {
            // A leading function call receives the whole context as its current value.
            OntCollection sc = OntCC.newCol();
            Object res = calcFunction(fst, col, null, 0, ddot, currprint);
            changeCollection(sc, res);
            shift = 0;
            col = sc;
        } else if (fsttype == TokenType.ANONYM_FUN || fsttype == TokenType.SWITCH) {
            OntCollection sc = OntCC.newCol();
            // A leading anonymous function or switch runs once with the whole context as this and
            // '..'.
            Object res = applyOperators(col, fst.getSeq(), col, 0, currprint);
            changeCollection(sc, res);
            shift = 0;
            col = sc;
        } else if (fsttype == TokenType.PREDICATE) {
            OntCollection sc = OntCC.newCol();
            Object res = calcPredicate(col, fst.getSub(), M.P_COMPUTE, ddot, indx, currprint);
            // A false leading predicate ends the path with an empty result.
            if (!changeCollection(sc, res)) return sc;
            shift = 0;
            col = sc;
        } else if (fsttype == TokenType.STRING_SEGMENT) {
            OntCollection cl = OntCC.newCol();
            // A string template is built once without context, or once for each context element.
            if (isFalse(col)) {
                String rstr = stringSegment(fst, null, indx, currprint);
                cl.addAllTyped(rstr);
            } else
                for (Object o : col) {
                    String rstr = stringSegment(fst, o, indx, currprint);
                    cl.addAllTyped(rstr);
                }
            col = cl;
            shift = 0;

        } else if (((isAbsolutePath(fst) || col == null && fsttype == TokenType.SET_EXP) &&
                col == null) || fsttype == TokenType.VAR_REF || fsttype == TokenType.DDOT) {
            // Absolute starts, and a set expression with no context, build the starting collection
            // without col. A variable reference and '..' always do so, even when a context exists.
            col = getInitCol(col, fst, ddot, indx, currprint);
            // A one-token path is just its start collection.
            if (pathSeq.size() == 1) return col;
            shift = 0;
        } else if (fsttype == TokenType.SORTER) {
            // A sorter computes its inner path and sorts the values with a PathComparator over the
            // sorter terms; an empty sorted result ends the path.
            Sequence sorters = (Sequence) fst.getObj();
            Token ordered = fst.getSub();
            OntCollection sc = OntCC.sort(
                    calcPath(col, ordered, CalledFrom.PATH, ddot, indx, currprint),
                    new PathComparator(this, sorters));
            shift = 0;
            if (sc.isEmpty()) return OntCC.newCol();
            col = sc;
        } else if (fsttype == TokenType.BASIC_TYPE) {
            // A literal starts the path as a one-element collection.
            col = OntCC.singleton(fst.getObj());
            shift = 0;
        } else if (fsttype == TokenType.QUOTED_EXP) {
            col = OntCC.singleton(this.createClosure(fst));
            shift = 0;
        } else if (fsttype == TokenType.FORALL_QUANT) {
            // A quantifier with no context gets a one-element collection holding FALSE, so the
            // step runs exactly once; shift 1 keeps the quantifier as the first step.
            if (col == null) {
                col = OntCC.newCol(CollectionType.UNDEF_COL);
                col.addAllTyped(Boolean.FALSE);
            }
            shift = 1;
        } else if (fsttype == TokenType.OBJ_MODIFIER) {
            // A leading modifier edits the context objects, and the modified objects become the
            // start collection.
            col = modifyObjects(col, fst, indx, currprint);
            shift = 0;
        } else if (fsttype == TokenType.MAP_OBJECT_CREATOR) {
            OntCollection r = OntCC.newCol();
            // Each context element gets its own creator run, with that element as the creator
            // context.
            if (isFalse(col)) {
                this.objCreatorContext = null;
                r.addAllTyped(createObjOrMap(fst, indx, currprint));
            } else
                for (Object o : col) {
                    this.objCreatorContext = o;
                    r.addAllTyped(createObjOrMap(fst, indx, currprint));
                }
            col = r;
            shift = 0;
        } else {
            // Other first tokens, such as properties, need a context; without one the path is
            // empty, but a property name must still exist.
            if (col == null) {
                if (fsttype == TokenType.PROP_NAME) {
                    Entity e = this.konto.getWorker().entity(this.konto.getFullName(fst));
                    if (e != Entity.TPROPERTY && e != Entity.OPROPERTY)
                        throw new RuntimeException("Property or class not found " + this.konto.getFullName(fst) + fst.getPosition());
                }
                return OntCC.newCol();
            }
            shift = 1;
        }
        // stack holds choice points whose remaining values are tried on failure or after a full
        // match.
        Deque<ChoicePoint> stack = new ArrayDeque<>();
        // counts[k] numbers the values step k has seen since its left neighbour last changed; it
        // is the loop index at that step. For $list.f with $list = [a, b, c], step f sees indices
        // 0, 1 and 2.
        int[] counts = new int[pathSeq.size() + shift];
        for (int i = 0; i < counts.length; i++) counts[i] = -1;
        // result collects the values of the rightmost step, and also the values gathered for a
        // waiting collection-wise step.
        OntCollection result = OntCC.newCol();
        int curstep = 0;
        // An empty start collection is returned at once.
        if (col.isEmpty()) return col;
        Object curvalue;
        if (col.size() > 1) {
            // Several start values become a choice point at step 0; the first value is taken,
            // previous is reset to FALSE, and the loop index is set from the record's counter.
            stack.push(new PathStackRecord(col, 0));
            curvalue = stack.peek().next();
            currprint = Boolean.FALSE;
            indx = stack.peek().getCounter();
            vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
        } else {
            curvalue = col.get(0);
            // A single start value may itself be a choice point, such as a generator. An exhausted
            // OntCollectionCP is rewound so it can be read again, and it is pushed only if more
            // values remain after the first.
            if (curvalue instanceof ChoicePoint) {
                ChoicePoint rec = (ChoicePoint) curvalue;
                if (!rec.hasNext()) {
                    if (curvalue instanceof OntCollectionCP) {
                        OntCollectionCP ocp = (OntCollectionCP) curvalue;
                        ocp.rewind();
                    }
                }
                if (!rec.hasNext()) return OntCC.newCol();
                curvalue = rec.next();
                currprint = Boolean.FALSE;
                indx = rec.getCounter();
                vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
                if (rec.hasNext()) {
                    stack.push(rec);
                    rec.setPointer(curstep);
                }
            }
        }
        // Index of the last step; a value reaching it is part of the output.
        int rightmost = pathSeq.size() + shift - 1;
        // The empty-context marker occupies step 1, so the walk starts after it.
        if (hasEmptyContext) curstep++;
        // When the start already covers the whole path, the start collection is the result.
        if (curstep >= rightmost) return col;
        // Step of a collection-wise operator that is waiting for all values; -1 when none is
        // waiting.
        int collectorPt = -1;
        Token cur;
        TokenType type;
        ObjectId oo;
        for (; ; ) {
            // Each pass runs one step on the current value and leaves its value in curresult; null
            // means the step failed for this value.
            curstep++;
            cur = pathSeq.get(curstep - shift);
            // The step's counter is advanced and published as the loop index variable before the
            // step runs.
            counts[curstep]++;
            indx = counts[curstep];
            vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
            type = cur.getType();
            curresult = null;
            switch (type) {
                // An object name replaces the current value with that object.
                case OBJ_NAME:
                    oo = this.konto.getOntObject(cur);
                    curresult = oo;
                    break;

                case CLASS_NAME:
                    // A class name in mid-path yields all its instances, whatever the current
                    // value is.
                    curresult = getCurResult(OntCC.newCol(this.konto.getWorker(), this.konto.getClassObjects(cur)));
                    break;

                case OBJ_MODIFIER:
                    // A collection-wise modifier gathers the values; while choice points remain it
                    // defers, and once they are all used it edits all gathered objects in one
                    // call.
                    if (cur.isCollectionWise(parser)) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            Token term = cur.getSub();
                            OntCollection res = modifyObjects(result, cur, null, null);
                            curresult = getCurResult(res);
                            result.clear();
                        }

                    } else {
                        // An element-wise modifier edits the current value; a break keeps the
                        // objects modified so far and drops the remaining choice points, so the
                        // path stops.
                        OntCollection res;
                        try {
                            res = modifyObjects(OntCC.singleton(curvalue), cur, indx, currprint);
                        } catch (BreakException e) {
                            res = e.getResult();
                            stack.clear();
                        }
                        curresult = getCurResult(res);
                    }
                    break;

                case VAR_REF:
                    int varnum = cur.getValue();
                    // The system variables read the loop index, the current value or the previous
                    // value; other variables come from the table.
                    if (parser.isSpecVar(cur)) {
                        if (varnum == this.konto.getHandler().indexVarNumber)
                            if (indx == null)
                                throw new RuntimeException("The index value for $_i is not determined " + cur.getPosition());
                            else {
                                curresult = indx;
                                break;
                            }
                        else if (varnum == this.konto.getHandler().thisVarNumber) {
                            curresult = curvalue;
                            break;
                        } else if (varnum == this.konto.getHandler().prevVarNumber)
                            if (currprint == null)
                                throw new RuntimeException("The previous value for $_prev is not determined " + cur.getPosition());
                            else {
                                curresult = currprint;
                                break;
                            }
                    }
                    Object o = vars.getVarValue(varnum);
                    if (o == null) throw new RuntimeException("Variable $" + cur.getName() + " is not instantiated" + ' ' + cur.getPosition());
                    // A collection value with several members becomes a choice point below, a
                    // single member is unwrapped, and an empty one fails.
                    if (o instanceof OntCollection) curresult = getCurResult((OntCollection) o);
                    else curresult = o;
                    break;

                case MAP_OBJECT_CREATOR:
                    // The creator sees the current value as its context; an empty result fails the
                    // step.
                    objCreatorContext = curvalue;
                    curresult = createObjOrMap(cur, indx, currprint);
                    if (isFalse(curresult)) curresult = null;
                    break;

                case PROP_NAME:
                case INVERSE_OPROP_NAME:
                case INVERSE_TPROP_NAME:
                case INVERSE_KEY:
                case EDITED_PROP_NAME:
                    if (curvalue instanceof ObjectContainer) curvalue = ((ObjectContainer) curvalue).getObject();
                    // Only objects can carry properties, but inverse t-properties take data values
                    // and keys may be applied to entities.
                    if (!(curvalue instanceof ObjectId) && type != TokenType.INVERSE_TPROP_NAME && !cur.isKey())
                        throw new RuntimeException("\"" + cur.getName() + "\" is an undeclared variable or a property applied to a non-object " + cur.getPosition());
                    if (curvalue instanceof ObjectId) oo = (ObjectId) curvalue;
                    else if (curvalue instanceof EntityId) {
                        // On a non-object entity only keys are allowed, and they read annotations.
                        if (!cur.isKey()) throw new RuntimeException("Only @keys can be used as entity annotations");
                        int eid = ((EntityId) curvalue).id();
                        String key = this.konto.getFullName(cur);
                        curresult = this.konto.getWorker().anno(eid, key);
                        // Editing an entity key writes the annotation at once. The next token
                        // holds the value term; a collection is joined with spaces, so ["a", "b"]
                        // becomes "a b", and FALSE removes the annotation. The path then ends with
                        // an empty result.
                        if (cur.getType() == TokenType.EDITED_PROP_NAME) {
                            if (!cur.isRightmostEditedProp())
                                throw new RuntimeException("Misplaced predicate/filter after the modified entity key/annotation");
                            curstep++;
                            cur = pathSeq.get(curstep - shift);
                            Token cterm = cur.getSub(0);
                            Object res = calcPredicate(curvalue, cterm, M.P_COMPUTE, curvalue, null, null);
                            String v = "";
                            if (res instanceof OntCollection) {
                                for (Object a : (OntCollection) res) {
                                    if (!v.equals("")) v += ' ';
                                    v += a.toString();
                                }
                                res = v;
                            }
                            if (res == Boolean.FALSE)
                                this.konto.getWorker().write().annotate(eid, key, null);
                            else
                                this.konto.getWorker().write().annotate(eid, key, res.toString());
                            return OntCC.newCol();
                        }
                        break;
                    } else oo = null;
                    // An edited name with no property may be a setter function. The setter has to
                    // be the last edited step, and it is called with the value computed by the
                    // following token.
                    PropertyId pp = this.konto.getProperty(cur);
                    if (type == TokenType.EDITED_PROP_NAME) {
                        this.editedProp = pp;
                        if (this.editedProp == null) {
                            int fnum = this.konto.getLE().getSetter(this.konto, cur);
                            if (fnum != -1)
                                if (cur.isRightmostEditedProp()) {
                                    curstep++;
                                    cur = pathSeq.get(curstep - shift);
                                    Token cterm = cur.getSub(0);
                                    Object res = calcPredicate(oo, cterm, M.P_COMPUTE, oo, null, null);
                                    calcSGetter(oo, res, fnum);
                                    return OntCC.newCol();
                                } else throw new RuntimeException("Misplaced setter " + this.konto.getFullName(cur) + cur.getPosition());
                        }
                    }
                    // A name may be a property or a getter but not both; one that is neither must
                    // be a key.
                    int fnum = this.konto.getLE().getGetter(this.konto, cur);
                    if (pp == null && !cur.isKey() && fnum == -1)
                        throw new RuntimeException("The property " + this.konto.getFullName(cur) + " not found");
                    if (pp != null && fnum != -1)
                        throw new RuntimeException("Ambiguous property name " + this.konto.getFullName(cur) + " both a property and a getter");
                    // T-property values are data, so they have no inverse through objects.
                    if (pp instanceof TPropertyId && type == TokenType.INVERSE_OPROP_NAME)
                        throw new RuntimeException("Invalid attempt to inverse t-property " + cur.getPosition());
                    // Managing the forward properties
                    try {
                        BoxWorker worker = this.konto.getWorker();
                        Collection l;
                        // An inverse t-property finds the objects whose value equals the current
                        // value's text. A getter runs with no argument. T-properties return typed
                        // strings, and o-properties return target objects or, inverted, the owners
                        // pointing to the current object.
                        if (type == TokenType.INVERSE_TPROP_NAME)
                            l = ObjectId.convert(worker, worker.owners(pp.id(), curvalue.toString()));
                        else if (fnum != -1) l = OntCC.newCol().addAllTyped(calcSGetter(oo, null, fnum));
                        else if (pp instanceof TPropertyId)
                            l = this.konto.typedCollection(Arrays.asList(worker.strings(oo.id(), pp.id())),
                                    (TPropertyId) pp);
                        else if (pp instanceof OPropertyId) {
                            if (type == TokenType.INVERSE_OPROP_NAME)
                                l = ObjectId.convert(worker, worker.owners(pp.id(), oo.id()));
                            else l = ObjectId.convert(worker, worker.objects(oo.id(), pp.id()));
                        } else
                            throw new Exception("");

                        // One value becomes the current value, several become a choice point, and
                        // none fails the step.
                        if (l.size() == 1) curresult = l.iterator().next();
                        else if (l.size() > 1) curresult = OntCC.newCol(l);
                        else
                            curresult = null;
                    } catch (Exception e) {  // It is a map
                        // A property lookup that throws means the name is used as a key, as on
                        // maps; keys without a prefix are looked up here, and anything else fails.
                        if (!cur.isKey()) curresult = null;
                        if (cur.isKey() && cur.getPrefix() == null) {
                            String name = cur.getName();
                            BoxWorker w = this.konto.getWorker();
                            OntCollection ocl;
                            // An inverse key on a non-object finds the owners of a t-key with that
                            // value; the key has to exist already.
                            if (oo == null)
                                if (cur.getType() != TokenType.INVERSE_KEY)
                                    throw new RuntimeException("Attempt to apply a property or key '" + cur.getName() + "' to a non-object");
                                else {
                                    String tkey = "http://telnerio.org/map#tprop-" + cur.getName();
                                    Entity ken = w.entity(tkey);
                                    if (ken == null) throw new RuntimeException("TKey @" + cur.getName() + " not defined yet");
                                    ocl = OntCC.newCol(w, w.owners((w.id(tkey)).intValue(), curvalue.toString()));
                                }
                            else if (cur.getType() == TokenType.INVERSE_KEY) {
                                String okey = "http://telnerio.org/map#oprop-" + cur.getName();
                                Entity ken = w.entity(okey);
                                if (ken == null) throw new RuntimeException("OKey @" + cur.getName() + " not defined yet");
                                // An inverse key on an object finds the owners of an o-key
                                // pointing to it; any other key reads the map's values under that
                                // name.
                                ocl = OntCC.newCol(w, w.owners(w.id(okey).intValue(), oo.id()));
                            } else
                                ocl = this.konto.getMapKeyValues(oo, name);
                            if (ocl != null && ocl.size() == 1) curresult = ocl.get(0);
                            else if (ocl == null)
                                curresult = null;
                            else curresult = ocl;
                            // Editing a map key records the key, or its name when it does not
                            // exist yet, and the owner. Values are wrapped in PropValContainer
                            // with their positions, so [x, y] becomes (x, 0) and (y, 1) for later
                            // positional edits.
                            if (type == TokenType.EDITED_PROP_NAME) {
                                this.editedProp = this.konto.getMapKey(oo, name);
                                if (this.editedProp == null) this.editedPropName = name;
                                this.editedObj = oo;
                                OntCollection sc = OntCC.newCol(CollectionType.UNDEF_COL);
                                if (curresult instanceof OntCollection) {
                                    int num = 0;
                                    for (Object ooo : (OntCollection) curresult) {
                                        sc.addAllTyped(new PropValContainer(ooo, num));
                                        num++;
                                    }
                                    curresult = sc;
                                } else if (curresult != null)
                                    curresult = new PropValContainer(curresult, 0);
                                // A key that is not the last edited step ends the case here, and
                                // the positioned values flow on to the following filters.
                                if (!cur.isRightmostEditedProp()) break;
                            }
                        } else {
                            // Prefixed keys belong to entities only, and unprefixed names must be
                            // an existing key.
                            if (cur.isKey() && cur.getPrefix() != null)
                                throw new RuntimeException("Qualified keys (with the prefix) are allowed only for entities (ontologies, classes, properties)");
                            if (pp == null && cur.getPrefix() != null)
                                throw new RuntimeException("'" + cur + " neither o-property, nor t-property " + cur.getPosition());
                            if (cur.getPrefix() == null && pp == null && !this.konto.doesKeyExist(cur))
                                throw new RuntimeException("'" + cur + " neither o-property, nor t-property " + cur.getPosition());
                            curresult = null;
                        }
                    }
                    // For an edited property the owner is recorded. As the last edited step, the
                    // next token is the modification and it runs right away; inserted starts at
                    // the current number of values, so a property with 2 values gets appended
                    // values at index 2. The path then ends with an empty result.
                    if (type == TokenType.EDITED_PROP_NAME) {
                        this.editedObj = oo;
                        if (cur.isRightmostEditedProp()) {
                            if (isFalse(curresult)) inserted = 0;
                            else if (curresult instanceof OntCollection) inserted = ((OntCollection) curresult).size();
                            else inserted = 1;
                            curstep++;
                            cur = pathSeq.get(curstep - shift);
                            this.modifyObj(curresult, cur, inserted, null, null);
                            return OntCC.newCol();
                        } else {
                            // Not the last edited step: values are wrapped with their positions so
                            // that a later modification instruction can edit each one in place.
                            OntCollection sc = OntCC.newCol(CollectionType.UNDEF_COL);
                            if (curresult instanceof OntCollection) {
                                int num = 0;
                                for (Object ooo : (OntCollection) curresult) {
                                    sc.addAllTyped(new PropValContainer(ooo, num));
                                    num++;
                                }
                                curresult = sc;
                            } else if (curresult != null)
                                curresult = new PropValContainer(curresult, 0);
                        }
                    }
                    break;

                case PATH_EXP: { // (pp1.pp2 ...)
                    // A nested path runs from the current value alone, and its result is merged
                    // like any other step.
                    col = OntCC.singleton(curvalue);
                    OntCollection ocl = this.calcPath(col, cur, CalledFrom.PATH, ddot, indx, currprint);
                    curresult = getCurResult(ocl);
                    break;
                }

                // The closure becomes the value; it is not run here.
                case QUOTED_EXP:
                    curresult = this.createClosure(cur);
                    break;

                case ANONYM_FUN:
                    try {
                        o = applyOperators(curvalue, cur.getSeq(), curvalue, indx, currprint);
                        if (o instanceof OntCollection)
                            curresult = getCurResult((OntCollection) o);
                        else curresult = o;
                    } catch (BreakException e) {
                        // A break ends the walk by dropping all remaining choice points.
                        curresult = null;
                        stack.clear();
                        break;
                    }
                    break;

                case EMBEDDED_LANG: {
                    List al = (List) cur.getObj();
                    EmbeddedLanguage el = (EmbeddedLanguage) al.get(0);
                    Object code = al.get(1);
                    // The embedded language gets the current value as a singleton, or an empty
                    // context when the value is FALSE.
                    if (curvalue.equals(Boolean.FALSE)) col = OntCC.newCol();
                    else col = OntCC.singleton(curvalue);
                    OntCollection resc = el.execute(this.konto, code, col);
                    curresult = getCurResult(resc);
                    break;
                }

                case ASTERISK:
                    // A plain asterisk keeps the value; a prefixed one keeps only objects that
                    // belong to the named ontology and fails for other objects.
                    if (cur.getValue() == Asterisk.AST_ALL.ordinal()) {
                        curresult = curvalue;
                    } else {
                        if (!(curvalue instanceof ObjectId))
                            throw new RuntimeException("ontology entities 'a*' can be applied only to objects " + cur.getPosition());
                        else {
                            oo = (ObjectId) curvalue;
                            if (this.konto.belongsTo(oo, this.konto.getOntology(this.konto.getTokenURI(cur))))
                                curresult = curvalue;
                        }
                    }
                    break;

                // As a step, '.' and '..' keep the current value.
                case DOT:
                case DDOT:
                    curresult = curvalue;
                    break;

                // return leaves the path with its value; calcFunction catches it as the function
                // result.
                case RETURN:
                    if (cur.getSeq().size() == 1) o = eval(curvalue, cur.getSub(0), indx, currprint);
                    else o = OntCC.newCol();
                    throw new ReturnException(o);

                // A field must be set before it is read in the path.
                case GET_FIELD:
                    String field = cur.getName();
                    if (!this.fieldValues.containsKey(field))
                        throw new RuntimeException("The field '" + field + "' is not defined in the path " + cur.getPosition());
                    curresult = this.fieldValues.get(field);
                    break;

                // The entity id was resolved when the token was built.
                case ENTITY_TYPE:
                    curresult = cur.getObj();
                    break;

                case PREDICATE:
                    // A collection-wise filter waits for all values and then filters each of them
                    // with the whole gathered collection as '..'.
                    if (cur.isCollectionWise(parser)) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            Token term = cur.getSub();
                            try {
                                OntCollection oc = OntCC.newCol();
                                for (Object el : result) {
                                    // In filter mode calcPredicate returns the collection of
                                    // accepted elements, which the cast relies on.
                                    OntCollection res = (OntCollection) calcPredicate(
                                            el, term, M.P_FILTER, result, null, currprint);
                                    oc.addAllTyped(res);
                                }
                                curresult = getCurResult(oc);
                            } catch (BreakException e) {
                                curresult = null;
                            }
                            result.clear();
                        }
                    } else {
                        // An ordinary filter keeps the current value if the predicate holds for
                        // it; a break drops the remaining choice points.
                        Token term = cur.getSub();
                        try {
                            OntCollection res = (OntCollection) calcPredicate(curvalue, term, M.P_FILTER,
                                    null, indx, currprint);
                            curresult = getCurResult(res);
                        } catch (BreakException e) {
                            stack.clear();
                            curresult = null;
                        }
                    }
                    break;

                case SWITCH:
                    try {
                        // A switch uses the current value as both this and '..'.
                        o = calcSwitch(curvalue, cur, curvalue, indx, currprint);
                        if (o instanceof OntCollection) curresult = getCurResult((OntCollection) o);
                        else curresult = o;
                    } catch (BreakException e) {
                        stack.clear();
                        curresult = null;
                    }
                    break;

                case FUN_CALL:
                    // A collection-wise call waits for all values and then gets the gathered
                    // collection as current value, input and '..'; the gathering collection is
                    // replaced afterwards.
                    if (cur.isCollectionWise(parser)) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            curresult = calcFunction(cur, result, result, null, result, null);
                            if (curresult instanceof OntCollection) curresult = getCurResult((OntCollection) curresult);
                            result = OntCC.newCol();
                        }
                    } else {
                        try {
                            // An ordinary call runs on the current value with the path's loop
                            // index.
                            curresult = calcFunction(cur, curvalue, null, indx, null, currprint);
                        } catch (BreakException e) {
                            stack.clear();
                            curresult = null;
                        }
                        if (curresult instanceof OntCollection) curresult = getCurResult((OntCollection) curresult);
                    }
                    break;
                // A break finilizes the iteration
                case BREAK:
                    throw new BreakException();

                case SET_EXP:
                    if (cur.isCollectionWise(parser)) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            OntCollection sc = OntCC.newCol(CollectionType.UNDEF_COL);
                            Sequence pps = cur.getSeq();
                            try {
                                // A collection-wise set evaluates each member expression for each
                                // gathered value, with the gathered collection as '..'.
                                for (Object r : result)
                                    for (int i = 0; i < pps.size(); i++)
                                        sc.addAllTyped(calcPredicate(r, pps.get(i), M.P_COMPUTE, result, null, null));
                                curresult = getCurResult(sc);
                            } catch (BreakException e) {
                                curresult = null;
                            }
                            result.clear();
                        }
                    } else {
                        OntCollection sc = OntCC.newCol();
                        Sequence pps = cur.getSeq();
                        try {
                            for (int i = 0; i < pps.size(); i++) {
                                try {
                                    // A break inside one member drops the choice points, but the
                                    // members already computed are kept.
                                    o = calcPredicate(curvalue, pps.get(i), M.P_COMPUTE, null, indx, currprint);
                                    sc.addAllTyped(o);
                                } catch (BreakException e) {
                                    stack.clear();
                                }
                            }
                            curresult = getCurResult(sc);
                        } catch (BreakException e) {
                            curresult = null;
                            stack.clear();
                        }
                    }
                    break;

                case DATATYPE_NAME:
                    BoxWorker w = this.konto.getWorker();
                    // A datatype step keeps only values that check against the datatype, which the
                    // worker resolves by full name.
                    Integer datatype = w.id(this.konto.getFullName(cur));
                    if (DValue.checkValue(w, curvalue, datatype))
                        curresult = curvalue;
                    else curresult = null;
                    if (datatype == null)
                        throw new RuntimeException("Datatype " + this.konto.getFullName(cur) + " not found" + cur.getPosition());
                    break;

                // A collection-wise term runs once on the gathered collection; otherwise it runs
                // on the current value alone.
                case TERM_EXP:
                    if (cur.isCollectionWise(parser)) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            try {
                                OntCollection res = (OntCollection) calcPredicate(result, cur, M.P_COMPUTE,
                                        ddot, null, null);
                                curresult = getCurResult(res);
                            } catch (BreakException e) {
                                curresult = null;
                            }
                            result.clear();
                        }
                    } else {
                        try {
                            OntCollection res = (OntCollection) calcPredicate(curvalue, cur, M.P_COMPUTE,
                                    null, indx, currprint);
                            curresult = getCurResult(res);
                        } catch (BreakException e) {
                            stack.clear();
                            curresult = null;
                        }
                    }
                    break;

                case EMPTY_CONTEXT:
                    // An empty-context marker as the last step fails the step.
                    if (curstep == rightmost) {
                        curresult = null;
                        break;
                    }
                    // Mid-path, the next token is evaluated with no context: a call with no
                    // current value, or an absolute start built by getInitCol.
                    curstep++;
                    cur = pathSeq.get(curstep - shift);
                    if (cur.getType() == TokenType.FUN_CALL)
                        curresult = calcFunction(cur, null, null, 0, ddot, currprint);
                    else curresult = getInitCol(null, cur, ddot, indx, currprint);
                    if (curresult instanceof OntCollection) curresult = getCurResult((OntCollection) curresult);
                    break;

                case OBJ_MODIFY_INSTR:
                    // Modifying the last edited property gathers all values and changes them in
                    // one call once no choice points remain; it starts from the count of gathered
                    // values.
                    if (cur.isRightmostEditedProp()) {
                        if (curvalue != null) result.addAllTyped(curvalue);
                        if (!stack.isEmpty()) {
                            collectorPt = curstep;
                            curresult = null;
                        } else {
                            collectorPt = -1;
                            // The gathering is cleared after the single modification.
                            inserted = modifyObj(result, cur, result.size(), null, null);
                            result.clear();
                        }
                    } else inserted = this.modifyObj(curvalue, cur, inserted, indx, currprint);
                    // A modification step passes the current value on unchanged, so later steps
                    // can still read it.
                    curresult = curvalue;
                    break;

                case INDX_OPER:
                    Token ix = cur.getSub(0);
                    // An index step keeps the current value only when the loop index equals the
                    // given integer or appears in the given collection. For [1] over values a, b
                    // and c the indices are 0, 1 and 2, so only b stays.
                    Object idx = calcPredicate(curvalue, ix, M.P_COMPUTE, null, indx, currprint);
                    if (idx instanceof Integer)
                        if (idx instanceof Integer && idx.equals(indx))
                            curresult = curvalue;
                        else curresult = null;
                    else if (idx instanceof OntCollection) {
                        OntCollection ocl = (OntCollection) idx;
                        curresult = null;
                        for (Object ob : ocl)
                            if (ob instanceof Integer && ob.equals(indx)) {
                                curresult = curvalue;
                                break;
                            }
                    } else curresult = null;
                    break;

                // A modifying switch runs for its side effects and passes the current value on.
                case MODIF_SWITCH:
                    try {
                        calcSwitch(curvalue, cur, curvalue, indx, currprint);
                        curresult = curvalue;
                    } catch (BreakException e) {
                        stack.clear();
                        curresult = null;
                    }
                    break;

                case SET_FIELD:
                    curresult = curvalue;
                    // The current value is stored in the variable the token names and is also
                    // passed on.
                    vars.putVarValue(cur, curvalue);
                    break;
            }
            if (curresult == null) { // failure
                // Failure with no choice points left ends the walk, unless a collection-wise step
                // is waiting; then control goes back to that step with no current value, so it
                // runs once over the gathered values.
                if (stack.isEmpty()) {
                    indx = null;
                    // The loop index variable is set to -1 once the walk has no value left.
                    vars.putVarValue(this.konto.getHandler().indexVarNumber, Integer.valueOf(-1));
                    if (collectorPt < 0) return result;
                    currprint = Boolean.FALSE;
                    curvalue = null;
                    curstep = collectorPt - 1;
                } else {
                    // Backtracking resumes right after the choice point's step. Counters of steps
                    // beyond the one it feeds are reset, the previous value is taken from the
                    // record, and an exhausted record is popped.
                    ChoicePoint rec = stack.peek();
                    curstep = rec.getPointer();
                    for (int i = curstep + 2; i < counts.length; i++)
                        counts[i] = -1;
                    currprint = rec.getCurrent();
                    curvalue = rec.next();
                    indx = rec.getCounter();
                    vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
                    if (!rec.hasNext()) stack.pop();
                }
            } else if (curresult instanceof OntCollection) {
                OntCollection c = (OntCollection) curresult;
                // A one-element collection is unwrapped, and previous is reset to FALSE for the
                // next step.
                if (c.size() == 1) {
                    curresult = c.get(0);
                    curvalue = curresult;
                    currprint = Boolean.FALSE;
                } else if (curstep == rightmost) {
                    // At the last step a collection is kept whole, because it goes into the output
                    // as it is.
                    curresult = c;
                } else {
                    // In mid-path several values become a choice point at this step, and the walk
                    // goes on with the first one.
                    ChoicePoint rec = new PathStackRecord(c, curstep);
                    stack.push(rec);
                    curvalue = rec.next();
                    indx = rec.getCounter();
                    vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
                }
            } else if (curresult instanceof ChoicePoint) {
                // At the last step a choice point is drained into the output; elsewhere it is
                // pushed and read value by value.
                if (curstep == rightmost) {  // final path step --- output all
                    curresult = this.getAllInCP((ChoicePoint) curresult);
                } else {
                    ChoicePoint rec = (ChoicePoint) curresult;
                    rec.setPointer(curstep);
                    stack.push(rec);
                    curvalue = rec.next();
                    indx = rec.getCounter();
                    vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
                }
            } else curvalue = curresult;
            if (curstep == rightmost) {
                // Only paths called from outside wrap their output with the current field values,
                // so nested paths return plain values.
                if (calledFrom == CalledFrom.OUTSIDE && !this.fieldValues.isEmpty()) {
                    if (curresult instanceof OntCollection) {
                        OntCollection fsc = OntCC.newCol();
                        for (Object ooo : (OntCollection) curresult)
                            fsc.addAllTyped(new FieldContainer(ooo, this.fieldValues));
                        curresult = fsc;
                    } else
                        curresult = new FieldContainer(curresult, this.fieldValues);
                }
                result.addAllTyped(curresult);
                // With no choice points left the walk is complete; otherwise the next value of the
                // top choice point continues it.
                if (stack.isEmpty()) return result;
                else {
                    ChoicePoint rec = stack.peek();
                    curstep = rec.getPointer();
                    for (int i = curstep + 2; i < counts.length; i++) counts[i] = -1;
                    currprint = rec.getCurrent();
                    curvalue = rec.next();
                    indx = rec.getCounter();
                    vars.putVarValue(this.konto.getHandler().indexVarNumber, indx);
                    if (!rec.hasNext()) stack.pop();
                }
            }
        }
    }

    /**
     * This is a way to manage system variables out of the arithmetic
     *
     * @param vnum  the local number of the special variable (_i, _this, _prev)
     * @param value the value
     */
    public void setSpecVar(int vnum, Object value) {
        // Special variables are stored at specialVarsBase plus their local number.
        vars.putVarValue(this.konto.getHandler().specialVarsBase + vnum, value);
    }

    /**
     * Maps a step's collection to its value: none means failure (null), one is unwrapped, and
     * several stay a collection.
     */
    private static Object getCurResult(OntCollection sc) {
        Object curresult;
        if (sc.size() == 1) curresult = sc.get(0);
        else if (sc.size() > 1) curresult = sc;
        else curresult = null;
        return curresult;
    }

    /**
     * Builds the start collection of an absolute path, or of a step with no context, from its
     * first token. Returns null for token types it does not handle.
     */
    OntCollection getInitCol(OntCollection curvalue, Token ps, Object ddot, Integer indx, Object currprint) {
        TokenType fsttype = ps.getType();
        // A plain asterisk gives all objects; a prefixed one gives all objects of that ontology,
        // and the prefix must resolve.
        if (fsttype == TokenType.ASTERISK) {
            if (ps.getValue() == Asterisk.AST_ALL.ordinal())
                return this.konto.getAllObjects();
            else {
                OntCollection sc = OntCC.newCol(CollectionType.OBJECT_COL);
                String uri = this.konto.getTokenURI(ps);
                if (uri == null)
                    if (ps.getPrefix() == null)
                        throw new RuntimeException("Default ontology not found");
                    else
                        throw new RuntimeException("Ontology with prefix '" + ps.getPrefix() + "' not found");
                sc.addAll(this.konto.getAllOntObjects(uri));
                return sc;
            }
        } else if (fsttype == TokenType.EMBEDDED_LANG) {
            List al = (List) ps.getObj();
            EmbeddedLanguage el = (EmbeddedLanguage) al.get(0);
            Object code = al.get(1);
            return el.execute(this.konto, code, null);
        } else if (fsttype == TokenType.VAR_REF) {
            int varnum = ps.getValue();
            // Numbers below specialVarsNumber are system variables: the loop index and previous
            // become singletons, and this returns the given collection.
            if (varnum < this.konto.getHandler().specialVarsNumber) {
                if (varnum == this.konto.getHandler().indexVarNumber)
                    if (indx == null)
                        throw new RuntimeException("The index value for $_i is not determined " + ps.getPosition());
                    else {
                        return OntCC.singleton(indx);
                    }
                else if (varnum == this.konto.getHandler().thisVarNumber) {
                    return curvalue;
                } else if (varnum == this.konto.getHandler().prevVarNumber)
                    if (currprint == null)
                        throw new RuntimeException("The previous value for $_prev is not determined " + ps.getPosition());
                    else return OntCC.singleton(currprint);
            }
            // A FALSE variable starts an empty path; an unset one is an error, and a single value
            // becomes a singleton.
            Object o = vars.getVarValue(varnum);
            if (Boolean.FALSE.equals(o)) o = OntCC.newCol(CollectionType.UNDEF_COL);
            if (o == null)
                throw new RuntimeException("Variable is not instantiated $" + ps.getName() + ' ' + ps.getPosition());
            if (!(o instanceof OntCollection)) {
                o = OntCC.singleton(o);
            }
            return (OntCollection) o;
        } else if (fsttype == TokenType.SET_EXP) { // Collection
            // Each member of the set is evaluated with no context and the values are joined in
            // order.
            Sequence pps = ps.getSeq();
            OntCollection res = OntCC.newCol(CollectionType.UNDEF_COL);
            for (int i = 0; i < pps.size(); i++)
                res.addAllTyped(calcPredicate(null, pps.get(i), M.P_COMPUTE, ddot, indx, currprint));
            return res;
        } else if (fsttype == TokenType.CLASS_NAME) {
            // A class name starts the path with all its instances.
            return OntCC.newCol(this.konto.getWorker(), this.konto.getClassObjects(ps));
        } else if (fsttype == TokenType.OBJ_NAME) {
            // An object name must resolve to an existing object; otherwise the error names the
            // object and its ontology.
            Object oo;
            try {
                oo = this.konto.getOntObject(ps);
            } catch (Exception e) {
                throw new RuntimeException("Object " + ps + " does not exist in ontology " +
                        this.konto.getTokenURI(ps) + ' ' + ps.getPosition());
            }
            return OntCC.singleton(oo);
        } else if (fsttype == TokenType.ENTITY_TYPE) {
            return OntCC.singleton(getEntityType(this.konto.getWorker(), ps));
        } else if (fsttype == TokenType.PATH_EXP) {
            return this.calcPath(null, ps, CalledFrom.PATH, ddot, indx, currprint);
        } else if (fsttype == TokenType.DDOT) {
            // '..' starts the path with the outer value, or with nothing when it is false.
            if (isFalse(ddot)) return OntCC.newCol();
            else
                if (ddot instanceof OntCollection)
                    return (OntCollection) ddot;
                else return OntCC.singleton(ddot);
        } else if (fsttype == TokenType.OBJ_MODIFIER) {
            // A modifier at the start runs once with no objects, as a global modification.
            return modifyObjects(null, ps, indx, currprint);
        } else if (fsttype == TokenType.MAP_OBJECT_CREATOR) { // object/map
            Object o;
            OntCollection r = OntCC.newCol();
            // The creator runs once with no context, and the created entities start the path.
            this.objCreatorContext = null;
            o = createObjOrMap(ps, indx, currprint);
            return r.addAllTyped(o);
        } else return null;
    }

    /**
     * The functions executes the `quoted' expression with the context o
     *
     * @param indx     the current index within the loop
     * @param o        the current object of Ontology
     * @param quoted   the expression to evaluate (token)
     * @param previous the previous value that was added to result collection
     */
    public Object eval(Object o, Object quoted, Integer indx, Object previous) {
        // Runs a quoted expression on a value. A generator wrapper is replaced by its collection,
        // and values that are not tokens are returned unchanged because they are already
        // evaluated.
        if (o instanceof OntCollectionCP) o = ((OntCollectionCP) o).getCollection();
        if (!(quoted instanceof Token)) return quoted;
        if (!(quoted instanceof Token))
            throw new RuntimeException("The argument of eval/1 must be a quoted expression ");
        // A quoted expression is rebuilt as a term that shares its token sequence and position; a
        // query instruction contributes its inner term.
        Token tq = (Token) quoted, termexp;
        if (tq.getType() == TokenType.QUOTED_EXP) {
            termexp = new Token(TokenType.TERM_EXP, 0, null);
            termexp.setPosition(tq.getPosition());
            termexp.setSeq(tq.getSeq());
        } else if (tq.getType() == TokenType.QUERY_INSTR)
            termexp = tq.getSub();
        else termexp = tq;
        // The value is used as '.' only inside a loop, that is when an index is given; it is
        // always passed as '..'.
        Object oo = (indx == null) ? null : o;
        return calcPredicate(oo, termexp, M.P_COMPUTE, o, indx, previous);
    }

    /**
     * Starts a new yield collection in the current environment's slot -1.
     */
    public void resetYield() {
        vars.putVarValue(yieldvar, OntCC.newCol());
    }

    /**
     * The values yielded so far in the current environment.
     */
    public OntCollection getYield() {
        return (OntCollection) vars.getVarValue(yieldvar);
    }

    /**
     * The false value of the language: null, FALSE, an empty collection, or a collection whose
     * first element is FALSE after unwrapping. So [FALSE, 3] is false but [3, FALSE] is not.
     */
    public static boolean isFalse(Object o) {
        if (o == null) return true;
        o = ObjectContainer.getObject(o);
        if (o instanceof Boolean) return o.equals(Boolean.FALSE);
        else if (o instanceof OntCollection) {
            if (((OntCollection) o).isEmpty()) return true;
            o = ((OntCollection) o).get(0);
            o = ObjectContainer.getObject(o);
            return o.equals(Boolean.FALSE);
        } else return false;
    }

    /**
     * The exact opposite of isFalse, so any non-null value that is not FALSE, such as 0 or an
     * empty string, counts as true.
     */
    public static boolean isTrue(Object o) {
        return !isFalse(o);
    }

}
