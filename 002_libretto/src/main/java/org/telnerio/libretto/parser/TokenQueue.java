package org.telnerio.libretto.parser;

import java.util.ArrayDeque;

/**
 * The lookahead queue of the lexer; it reads more tokens while it is empty.
 */
public class TokenQueue {

	private final Tokens tokens;

	private final ArrayDeque<Token> queue = new ArrayDeque<Token>();

	public TokenQueue(Tokens tokens) {
		this.tokens = tokens;
	}

	public void add(Token tok) {
		queue.add(tok);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public Token poll() {
		while (queue.isEmpty()) {
			tokens.nextToQueue();
		}
		return queue.poll();
	}
}
