package org.telnerio.storage;

import java.io.File;

import org.telnerio.fast.box.FastBox;

/**
 * The fast box under the name its users know.
 */
public class StorageBox extends FastBox {

	/** In memory */
	public StorageBox() {
		super();
	}

	/** In a directory, cardinality checks on */
	public StorageBox(File dir) {
		super(dir);
	}
}
