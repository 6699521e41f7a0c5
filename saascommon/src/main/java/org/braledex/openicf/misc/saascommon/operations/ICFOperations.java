/*
 * Enumerates connector operation kinds: five that change data, four that read.
 */
package org.braledex.openicf.misc.saascommon.operations;

public enum ICFOperations {
    CREATE,
    UPDATE,
    DELETE,
    ADD_VALUES,
    REMOVE_VALUES,

    GET,
    QUERY,
    SYNC,
    GET_SYNC_TOKEN
}
