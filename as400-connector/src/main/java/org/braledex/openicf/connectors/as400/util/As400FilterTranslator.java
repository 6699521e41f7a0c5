package org.braledex.openicf.connectors.as400.util;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

/**
 * @class AS400 filter translator
 */
public class As400FilterTranslator extends AbstractFilterTranslator<String> {

    private static final Log logger = Log.getLog(As400FilterTranslator.class);

    /**
     * Create an EQUALS expression
     */
    @Override
    protected String createEqualsExpression(EqualsFilter filter, boolean not) {
        logger.ok("Equals filter: {0}", filter.getAttribute());

        // This can only be a simple user name search
        StringBuilder filterAttribute = new StringBuilder();

        // Make sure it is a usable search.
        // Only strings Name and Uid are supported.
        Attribute attribute = filter.getAttribute();

        // Test to see if the argument is a Name or Uid search.
        if ((attribute.getName().equals(Name.NAME) || attribute.getName().equals(Uid.NAME))) {
            // A profile is looked up by its name alone, so a negated name cannot be sent: null
            // lists every profile and the framework keeps those that match.
            if (not) {
                return null;
            }
            // Name and Uid both carry the profile name, so the whole expression is that single
            // value.
            filterAttribute.append(AttributeUtil.getAsStringValue(attribute));
        } else {
            // Any other attribute only logs a warning and yields an empty expression, never null.
            logger.warn("Search users with equals filter not supported for attribute: {0}",
                    attribute.getName());
        }
        return filterAttribute.toString();
    }

}
