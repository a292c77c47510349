package org.telnerio.fast.storage;

/**
 * TODO store issue
 */
public class Storage {
}
