package org.telnerio.play;

import org.telnerio.box.BoxWorker;
import org.telnerio.box.query.QContext;

/**
 * Set by libretto.init: prepares a new box before app/models/init.ltt runs. Needs a public
 * constructor without arguments.
 */
public interface LibrettoInit {
	void init(QContext ctx, BoxWorker worker);
}
