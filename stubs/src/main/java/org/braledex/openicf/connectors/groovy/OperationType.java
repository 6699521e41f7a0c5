package org.braledex.openicf.connectors.groovy;

/**
 * Stand-in for the scripted-connector base of the connectors' maker, written anew from its
 * callers: the operation a script is evaluated for, bound to the script as "operation".
 */
public enum OperationType {
    CREATE, UPDATE, DELETE, SEARCH, TEST
}
