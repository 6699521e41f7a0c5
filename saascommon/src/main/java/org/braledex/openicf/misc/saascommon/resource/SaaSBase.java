/*
 * Describes an outgoing SaaS payload by its HTTP method, extra header map and JSON text.
 */
package org.braledex.openicf.misc.saascommon.resource;

import java.util.HashMap;

import org.braledex.openicf.misc.saascommon.operations.SaaSOperations;

public interface SaaSBase {

    SaaSOperations getMethod();
    HashMap<String, String> getExtraHttpHeaders();
    String toJson();
}
