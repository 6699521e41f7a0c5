/*
 * Turns an equality filter on the Uid or the UserID attribute into the plain string value to look
 * up, and rejects filters on any other attribute.
 */
package org.braledex.openicf.connectors.epic.util;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

/**
 * FilterTranslator for Epic connector
 */
public class EpicFilterTranslator  extends AbstractFilterTranslator<String> {

    private static Log log = Log.getLog(EpicFilterTranslator.class);

    @Override
    protected String createEqualsExpression(EqualsFilter filter, boolean not) {

        Attribute attribute = filter.getAttribute();

        // Only these two attribute names pass; any other raises IllegalArgumentException before
        // negation is considered.
        if(!attribute.getName().equals(Uid.NAME) && !attribute.getName().equals("UserID")) {
            throw new IllegalArgumentException("Filter for Attribute: " + filter.getName() + " is not supported");
        }
        // A lookup by one id cannot exclude it: a negated filter lists all, and the framework
        // filters the results.
        if (not) {
            return null;
        }
        log.ok("Epic Filter Operation for UserId: {0}",AttributeUtil.getAsStringValue(attribute));
        // Returns the attribute's value as text, so a Uid of 12345 yields the string 12345.
        return AttributeUtil.getAsStringValue(attribute);
    }
}
