package org.braledex.openicf.connectors.racf.util;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

/**
 * RacfFilterTranslator object for ConnectorFacade to filter results.
 */
public class RacfFilterTranslator extends AbstractFilterTranslator<String> {

    /**
     * Setup logging for the {@link RacfFilterTranslator}.
     */

    private static final Log logger = Log.getLog(RacfFilterTranslator.class);

    /**
     * Only equality on Uid or "GID" yields a value. For any other attribute, or a negated
     * equality, the result is null, meaning there is no native expression for that filter.
     */
    @Override
    protected String createEqualsExpression(EqualsFilter filter, boolean not) {
        Attribute attribute = filter.getAttribute();
        String filterValue = null;
        if (!not && (attribute.getName().equals(Uid.NAME) || attribute.getName().equals("GID"))) {
            logger.info("RACF filter operation for user id or group id: {0}",
                    AttributeUtil.getAsStringValue(attribute));
            filterValue = AttributeUtil.getAsStringValue(attribute);
        } else {
            logger.info("RACF filter operation cannot be performed");
        }

        return filterValue;
    }

    /**
     * The two sides are joined with a single space, so "A" and "B" give "A B". An empty side is
     * dropped, and two empty sides give an empty string.
     */
    @Override
    protected String createOrExpression(String leftFilter, String rightFilter) {
        logger.info("RACF search users using OR filter");
        StringBuilder orExpression = new StringBuilder();
        // isEmpty() is called on both sides, so neither may be null.
        if (!leftFilter.isEmpty() && !rightFilter.isEmpty()) {
            orExpression.append(leftFilter).append(" ").append(rightFilter);
        } else if (!leftFilter.isEmpty()) {
            logger.info("RACF right filter is empty");
            orExpression.append(leftFilter);
        } else if (!rightFilter.isEmpty()) {
            logger.info("RACF left filter is empty");
            orExpression.append(rightFilter);
        } else {
            logger.info("RACF both the filters are empty");
        }

        return orExpression.toString();
    }
}
