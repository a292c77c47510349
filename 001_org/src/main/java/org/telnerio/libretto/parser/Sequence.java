/*
 * Collects parser tokens either as a plain path, appended in arrival order, or as an expression
 * reordered on the fly into prefix (Polish) order by operator priority. In Polish mode addToken
 * hands each token to pushToken. pushToken tracks whether an operand or an operator is expected,
 * rewrites a leading minus or asterisk, folds a unary minus into a numeric literal, and inserts
 * the token by priority. piChecker can then confirm operand counts, and toString renders either
 * form back to text, rebuilding infix notation from the Polish order through constructPolish.
 */
package org.telnerio.libretto.parser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sequence of tokens: either a path (sequential order) or an expression kept in Polish order.
 */
public class Sequence implements Iterable<Token> {
    final ArrayList<Token> sequence;
    /**
     * Holds S_OPER while an operand is expected and S_VALUE right after an operand; only pushToken
     * and clear change it.
     */
    short state;
    /**
     * Index of the most recently placed token, or -1 when nothing has been placed; getLast and the
     * unary minus folding read it.
     */
    int last;
    Token parent;
    /**
     * SEQUENTIAL or POLISH, set at construction; it decides how addToken and toString behave.
     */
    short type;

    final static short SEQUENTIAL = 1;  // Sequences of items, path
    final static short POLISH     = 2;  // Expression, expand all infix operators

    final static short S_OPER  = 1;  // Last item was an operator, a value is expected
    final static short S_VALUE = 2;  // Last item was value

    final static int MAX_PRIOR = 1000000;

    /**
     * Values and other non-operators get priority 0, which is the value pushToken's insertion scan
     * compares against operator priorities.
     */
    private static int getPrior(Token tok) {
        if(tok.type == TokenType.OPER) {
            return Operation.values()[tok.value].getPriority();                        
        }
        return 0;
    }

    public Sequence(Token prnt,short tp) {
        sequence = new ArrayList<Token>();
        state = S_OPER;
        last = -1;
        parent = prnt;
        type = tp;        
    }

    public Sequence(Token prnt) {
        this(prnt,SEQUENTIAL);
    }

    public Sequence(Sequence original) {
        // The list itself is new, but it holds the same token objects as the original.
        sequence = new ArrayList<Token>(original.sequence);
        state = original.state;
        last = original.last;
        parent = original.parent;
        type = original.type;
    }


    /**
     * Returns the index where the token landed; in Polish mode a folded unary minus returns the
     * index of the earlier minus token instead.
     */
    public int addToken(Token tok) {
        if(type == SEQUENTIAL) {
            sequence.add(tok);
            last = sequence.size()-1;
            return last;
        } else {
            return pushToken(tok);
        }        
    }

    private int pushToken(Token tok) {
        int pos;
        
        if(!tok.isValue() && tok.type != TokenType.EMPTY_CONTEXT) {
            if(tok.isInfixOp()) {
                // An infix operator after an operand just makes an operand expected again; where
                // an operand was expected, minus turns into unary minus and an asterisk becomes a
                // namespace wildcard token that counts as an operand.
                if(state != S_OPER) {
                    state = S_OPER;
                } else {
                    if(tok.value == Operation.MINUS.ordinal()) {
                        tok.value = Operation.UMINUS.ordinal();
                    } else {
                        if(tok.value == Operation.MULT.ordinal()) {
                            tok.type = TokenType.ASTERISK;
                            tok.value = Asterisk.AST_NS.ordinal(); // OBJECT in the namespace
                            tok.prefix = null;
                            state = S_VALUE;
                        } else {
                            throw new RuntimeException("Misplaced infix operator in path term '"+Display.opshow[tok.value]+'\'');
                        }
                    }
                }
            } else if(tok.isPrefixOp()) {
                if(state == S_VALUE) {
                    throw new RuntimeException("Misplaced prefix operator in path term"+Display.opshow[tok.value]+'\'');
                }
                state = S_OPER;
            } else {
                throw new RuntimeException("Undefined Polish inverse sequence state for "+tok);
            }
        } else {
             if(state == S_VALUE) {
                throw new RuntimeException("Misplaced value ("+tok.getType()+") in path term");
             }
             // If the previous token is a unary minus and this is an Integer, Double or Long
             // literal, the minus token itself becomes the negated literal and the new token is
             // never stored, so -5 is held as one value.
             if(last >= 0) {
                Token lt = sequence.get(last);
                if(lt.type == TokenType.OPER && lt.value == Operation.UMINUS.ordinal()) {
                    // Numeric minus! Apply to future numeric token.
                    if(tok.type == TokenType.BASIC_TYPE) {
                        Object obj = tok.obj;
                        if(obj instanceof Integer) {
                            lt.type = TokenType.BASIC_TYPE;
                            lt.obj = -((Integer)tok.obj).intValue();
                            state = S_VALUE;
                            return last;
                        } else if (obj instanceof Double) {
                            lt.type = TokenType.BASIC_TYPE;
                            lt.obj = -((Double)tok.obj).doubleValue();
                            state = S_VALUE;
                            return last;
                        } else if (obj instanceof Long) {
                            lt.type = TokenType.BASIC_TYPE;
                            lt.obj = -((Long)tok.obj).longValue();
                            state = S_VALUE;
                            return last;
                        }
                    }
                }
            }
            state = S_VALUE;
        }

        // The token goes just before the first entry whose priority is not above its own. With a +
        // b and + of priority p above zero: a is appended, + goes before a and zeroes it, then b
        // (priority 0) passes + (p) and lands before a, giving [+, b, a].
        tok.prior = getPrior(tok);
        pos = -1;
        for(int i=0;i<sequence.size();i++) {
            Token checked = sequence.get(i);
            if(checked.prior <= tok.prior) {
                pos = i;
                sequence.add(i,tok);
                // Once an operator sits before this token, its priority drops to operand level, so
                // later operands are inserted ahead of it.
                checked.prior = 0;  // Token now has an operator placed before it
                break;
            }
        }
        if(pos == -1) {
           sequence.add(tok);
           pos = sequence.size()-1;  // No token with lower or equal priority found: append at the end
        }
        last = pos;

        return pos;
    }

    /**
     * Walks from the end with pl starting at the last index and moving left by the operands each
     * operator consumes: an infix needs two tokens to its right, a prefix one. For [+, b, a] pl
     * drops from 2 to 0 at +; any other final value means the operand count is wrong.
     */
    boolean piChecker() {
        int pl = sequence.size()-1;
        for(int i=sequence.size()-1;i>=0;i--) {
            Token tok = sequence.get(i);
            if(tok.isInfixOp()) {
                if(pl-i < 2) {
                    throw new RuntimeException("The lack of arguments in predicate");
                }
                pl -= 2;
            } else if(tok.isPrefixOp()) {
                if(pl-i < 1) {
                    throw new RuntimeException("The lack of arguments in term or predicate");
                }
                pl--;
            }
        }
        if(pl != 0) {
            throw new RuntimeException("Something wrong in term or predicate "+sequence);
        }
        return true;
    }

    // ITERATION
    public Token getParent() {
        return parent;
    }

    public Token parent() {
        return parent;
    }


    public Token getLast() {
        // -1 means nothing has been placed yet or the sequence was cleared.
        if(last == -1) return null;
        return sequence.get(last);
    }

    @Override
    public Iterator<Token> iterator() {
        return sequence.iterator();
    }

    public Token get(int n) {
        if(n < 0 || n >= sequence.size()) return null;
        return sequence.get(n);
    }

    public final Token getFast(int n) {
        return sequence.get(n);
    }

    public int size() {
        return sequence.size();
    }

    public boolean isSingle() {
        return sequence.size() == 1;
    }

    public boolean isAbsolutePath() {
        return get(0).type == TokenType.ASTERISK && get(0).value == Asterisk.AST_ALL.ordinal();
    }

    public void substituteLast(Token tok) {
        Token last = getLast();
        last.copyFrom(tok);
    }
    public void remove(int n) {
        sequence.remove(n);
    }

    public void clear() {
        // Resetting last and state makes the next addToken behave as on a newly built sequence.
        sequence.clear();
        last = -1;
        state = S_OPER;
    }

    public Sequence copy() {
        return new Sequence(this);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toString(sb,null);
        return sb.toString();
    }

    public void toString(StringBuilder sb,Object[] args) {
        boolean next = false;
        if(type == SEQUENTIAL) {
            for(Token t : sequence) {
                // Predicates, modifiers, index operators, field setters and empty contexts are
                // joined with a space rather than a path separator.
                if(next && t.type != TokenType.PREDICATE && t.type != TokenType.OBJ_MODIFIER && t.type != TokenType.OBJ_MODIFY_INSTR &&
                         t.type != TokenType.INDX_OPER && t.type != TokenType.SET_FIELD && t.type != TokenType.EMPTY_CONTEXT) sb.append(" / ");  // Do not split path with these elements
                else if(next) sb.append(" ");
                t.pathToString(sb,args);
                next = true;
                // After an empty context no separator at all is written before the following
                // token.
                if(t.type == TokenType.EMPTY_CONTEXT) {
                    next = false;
                }
            }
        } else {
            // Not sequential translation - in Polish organization
            Iterator<Token> it = sequence.iterator();
            constructPolish(sb, it,MAX_PRIOR,args);
        }
    }

    /**
     * Consumes one subexpression from the iterator and writes it as infix text. Because pushToken
     * stores an infix operator as [op, right, left], the right operand is read first into sbloc
     * and appended after the left operand and the operator, turning [+, b, a] back into a + b.
     */
    public void constructPolish(StringBuilder sb,Iterator<Token> cur,int priority,Object[] args) {
        Token tok = cur.next();
        StringBuilder sbloc = new StringBuilder();
        if(tok.isInfixOp()) {
          sbloc.setLength(0);
          constructPolish(sbloc, cur,tok.prior,args);
          constructPolish(sb, cur,tok.prior,args);
          sb.append(' ');
          sb.append(tok.obj);
          sb.append(' ');
          sb.append(sbloc);
        } else if(tok.isPrefixOp()) {
            sb.append(tok.obj);
            sb.append(' ');
            constructPolish(sb, cur,tok.prior,args);
        } else {
            tok.pathToString(sb,args);
        }
    }
}
