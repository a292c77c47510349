package org.telnerio.libretto.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telnerio.libretto.Interp;
import org.telnerio.libretto.LocalContext;
import org.telnerio.libretto.ObjectContainer;
import org.telnerio.libretto.adapter.EntityId;
import org.telnerio.libretto.getchar.CharStream;

/**
 * A query parsed once, to be evaluated many times (Interp.computePath or Interp.eval). Its ?
 * parameters are the special variables _0.._9 (Interp.setSpecVar).
 */
public class LQuery {

	private final Token query;

	public LQuery(Parser parser, Interp interp, String text) {
		this(parser, interp, stream(text));
	}

	public LQuery(Parser parser, Interp interp, CharStream in) {
		parser.reset(in);
		query = parser.getQuery(new Token(TokenType.PROGRAM, 0, in).getSeq(), null);
	}

	private static CharStream stream(String text) {
		CharStream in = CharStream.createCharStream();
		in.rewindString(text);
		return in;
	}

	/** The parsed query instruction. */
	public Token getQuery() {
		return query;
	}

	/**
	 * Plain values of a result: containers are unwrapped and entities become their full names.
	 */
	public static Collection convertTokens(LocalContext lc, Collection col) {
		List<Object> ret = new ArrayList<Object>(col.size());
		for (Object o : col) {
			o = ObjectContainer.getObject(o);
			if (o instanceof EntityId) {
				o = lc.getWorker().name(((EntityId) o).id());
			}
			ret.add(o);
		}
		return ret;
	}
}
