/*
 * Wraps a query created from a context and binds each extra argument to the parameter at its
 * position, counting from zero. For example, ("a", 5) binds a string at 0 and an object id at 1.
 */
package org.telnerio.play.data;

import java.util.Collections;
import java.util.List;

import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;

public class QQuery {
	@SuppressWarnings("unchecked")
	public QQuery(QContext ctx,String query, Object... data) {
		this.ctx = ctx;
		q = ctx.createQuery(query);
		int t = 0;
		for (Object d : data) {
			if (d instanceof String) 
				q.setString(t, (String) d);
			else if (d instanceof Integer) 
				q.setObject(t, (Integer) d);
			else if (d instanceof List) {
				List<Object> list = (List<Object>) d;
				// An empty list has no element to reveal its type, so it is bound as an empty
				// string list; a non-empty list is typed by its first element alone.
				if (list.isEmpty())
					q.setStrings(t, Collections.<String>emptyList());
				else {
					Object v = list.get(0);
					if (v instanceof String)
						q.setStrings(t, (List<String>) d);
					else if (v instanceof Integer) 
						q.setObjects(t, (List<Integer>) d);
					else
						throw new IllegalArgumentException("List of unsupported data: "+v+" ("+v.getClass()+")");
				}
			} else 
				throw new IllegalArgumentException("Unsupported data: "+d+" ("+d.getClass()+")");
			t++;
		}
	}
	
	public Query q() { return q; } 
	
	protected QContext ctx;
	protected Query q;
}
