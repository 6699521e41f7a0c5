package org.braledex.openicf.connectors.peoplesoft.util;

import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.AND;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.DESCR;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.EX_FILTER;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.HYPEN;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.LAST_NAME;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.PROP_NAME;
import static org.braledex.openicf.connectors.peoplesoft.util.PeopleSoftConstants.USER_ID;

import org.braledex.openicf.connectors.peoplesoft.PeopleSoftConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

/**
 * Turns framework filters into one String. Equality on Uid or UserID gives the bare value,
 * starts-with gives "NAME-prefix", and AND joins two parts with "&&". Operators not overridden
 * here are left to AbstractFilterTranslator.
 */
public class PeopleSoftFilterTranslator extends AbstractFilterTranslator<String> {

  private static final Log logger = Log.getLog(PeopleSoftFilterTranslator.class);
  private final PeopleSoftConfiguration configuration;

  public PeopleSoftFilterTranslator(PeopleSoftConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * This method is used to search filter that are equals to Uid or UserId attribute
   *
   * @param filter
   *            : Filter to search
   * @param not
   *            : True if the filter is negated else false
   * @return : Return the filterstring to search, or null if the attribute is not supported or
   *         the filter is negated
   *
   */
  @Override
  public String createEqualsExpression(EqualsFilter filter, boolean not) {
    // A lookup by one id cannot exclude that id: the framework then filters the full list.
    if (not) {
      return null;
    }
    String filterValue = null;
    try {
      Attribute attribute = filter.getAttribute();
      // Only Uid and UserID are matched; any other attribute leaves the result null.
      if (attribute.getName().equals(Uid.NAME) || attribute.getName().equals(USER_ID)) {
        // This takes the attribute's value as a string, e.g. Uid "jdoe" gives "jdoe".
        filterValue = AttributeUtil.getAsStringValue(attribute);
        
      } else {
        logger.warn("Filter {0} is not supported by peoplesoft", attribute.getName());
      }
      logger.ok("filterUrl: {0}", filterValue);
      return filterValue;

    } catch (Exception exception) {
      logger.error("Error occurred during filter translator: {0}", exception.getMessage());
      // Any failure, including a missing attribute, surfaces as a ConnectorException built from
      // the EX_FILTER message key.
      throw new ConnectorException(configuration.getMessage(EX_FILTER, exception));
    }
  }

  /**
   * This method is used to search filters using AND connector
   *
   * @param leftFilter
   *            : LeftSide filter to search
   * @param rightFilter
   *            : RightSide filter to search
   * @return : Return the filterstring to search
   *
   */
  @Override
  protected String createAndExpression(String leftFilter, String rightFilter) {
    logger.ok("PeopleSoft search users using AND filter");
    StringBuffer andExpression = new StringBuffer();
    // Both operands must be non-null. An empty side is dropped, so "jdoe" and "" give "jdoe", and
    // two empty sides give "".
    if (!(leftFilter.isEmpty()) && !(rightFilter.isEmpty())) {
      andExpression.append(leftFilter).append(AND).append(rightFilter);
      
    } else if (!(leftFilter.isEmpty())) {
      logger.ok("PeopleSoft right filter is empty");
      andExpression.append(leftFilter);
      
    } else if (!(rightFilter.isEmpty())) {
      logger.ok("PeopleSoft left filter is empty");
      andExpression.append(rightFilter);

    } else {
      logger.ok("PeopleSoft both the filters are empty");
      return andExpression.toString();
    }
    return andExpression.toString();
  }

  /**
   * This method is used to startswith filter on the PROP_NAME / LAST_NAME / DESCR attribute
   *
   * @param filter
   *            : Filter to search
   * @param not
   *            : True if the filter is negated else false
   * @return : Return the filterstring to search, or null if the filter is negated
   *
   */
  @Override
  protected String createStartsWithExpression(StartsWithFilter filter, boolean not) {
    logger.ok("PeopleSoft search users using starts with filter");
    StringBuffer expression = new StringBuffer();
    Attribute filterAttribute = filter.getAttribute();
    // A null value list is refused before any expression is built.
    if (filterAttribute.getValue() == null) {
      throw new UnsupportedOperationException("Null value cannot be used as a filter operand");
    }
    // A prefix lookup cannot exclude a prefix: the framework then filters the full list.
    if (not) {
      return null;
    }
    // Unsupported attributes give "" here, not null as in createEqualsExpression, and
    // createAndExpression then drops that empty part.
    if (filterAttribute.getName().equals(PROP_NAME) || filterAttribute.getName().equals(LAST_NAME)
        || filterAttribute.getName().equals(DESCR)) {
      expression.append(filterAttribute.getName()).append(HYPEN).append(AttributeUtil.getAsStringValue(filterAttribute));
    } else {
      logger.warn("Filter {0} is not supported by peoplesoft", filterAttribute.getName());
    }
    return expression.toString();
  }
}
