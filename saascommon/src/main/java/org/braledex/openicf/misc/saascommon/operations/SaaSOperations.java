/*
 * Lists the five HTTP methods a SaaS request can use.
 */
package org.braledex.openicf.misc.saascommon.operations;

public enum SaaSOperations {
    GET,
    PATCH,
    PUT,
    POST,
    DELETE
}
