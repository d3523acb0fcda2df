package org.talvitia.log;

/**
 * Marks classes that log key/value rows.
 */
public interface LogKeys {
}
