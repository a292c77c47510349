package org.telnerio.box.helper;

/**
 * Told of each step of a long task.
 */
public interface ProgressListener {

	void nextStep(String message);
}
