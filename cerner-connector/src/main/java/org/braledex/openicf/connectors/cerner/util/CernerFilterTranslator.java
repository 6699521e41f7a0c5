/*
 * Turns connector framework filters into fragments of a Cerner REST URL. An equals filter on the
 * uid becomes a "/value" path segment, and an equals filter on another attribute becomes a
 * "name=value" query parameter. The object class given at construction decides which attributes
 * are accepted and how their names map to Cerner parameter names. AND filters join two fragments
 * with "&" and check that alias values come with a system or type. An empty fragment means the
 * filter could not be expressed, and an AND with an empty side yields an empty fragment too.
 */
package org.braledex.openicf.connectors.cerner.util;

import java.net.URLEncoder;

import org.braledex.openicf.connectors.cerner.CernerConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;

public class CernerFilterTranslator extends AbstractFilterTranslator<String> {
    private final static Log logger =
            Log.getLog(CernerFilterTranslator.class);

    /**
     * Only read when translation fails, to build the localized ex.filterError message.
     */
    private final CernerConfiguration configuration;
    /**
     * Picks the branch in both methods: ACCOUNT is compared as an ObjectClass, and the other
     * classes by their string value.
     */
    private final ObjectClass objectClass;

    /**
     * Create the CernerFilter Translator.
     *
     * @param configuration
     *         the cernerConfiguration for this filter.
     * @param objectClass
     *         the object class the filter is built for.
     */
    public CernerFilterTranslator(CernerConfiguration configuration, ObjectClass objectClass) {
        this.configuration = configuration;
        this.objectClass = objectClass;
    }

    /**
     * Translates an equals filter into a Cerner URL fragment: a path segment
     * for the uid, otherwise a query parameter.
     *
     * @param filter
     *         is the Filter to be translated.
     * @param not
     *         whether the filter is negated.
     * @return the URL fragment, empty if the attribute is not supported, null if the filter is
     *         negated, which Cerner cannot express: all objects are then listed and the framework
     *         filters them.
     */

    @Override
    public String createEqualsExpression(EqualsFilter filter, boolean not) {
        if (not) {
            return null;
        }
        // Stays empty when the attribute is not in the class's allowed set or the object class
        // matches none of the four branches, so an empty string is returned rather than null.
        StringBuilder filterUrl = new StringBuilder();
        try {
            Attribute attribute = filter.getAttribute();
            //handling uid attribute
            if (attribute.getName().equals(Uid.NAME)) {
                // The uid value is appended unencoded as a path segment, so uid 42 gives "/42".
                filterUrl.append("/").append(AttributeUtil.getAsStringValue(attribute));
            } else if (objectClass.equals(ObjectClass.ACCOUNT)) {
                if (CernerConstants.FILTER_ATTR.contains(attribute.getName())) {
                    String filterAttribute = null;
                    // Names are matched exactly except formattedName and groupMnemonic, which
                    // match any attribute name containing them; isManual is the only account name
                    // that is renamed, to manualOnly.
                    if (attribute.getName().equals("birthDate")) {
                        filterAttribute = "birthDate";
                    } else if (attribute.getName().equals("gender")) {
                        filterAttribute = "gender";
                    } else if (attribute.getName().equals("isManual")) {
                        filterAttribute = "manualOnly";
                    } else if (attribute.getName().contains("formattedName")) {
                        filterAttribute = "formattedName";
                    } else if (attribute.getName().contains("groupMnemonic")) {
                        filterAttribute = "groupMnemonic";
                    } else {
                        filterAttribute = attribute.getName();
                    }
                    // Only formattedName and the group filter attributes are URL-encoded, e.g.
                    // "Doe, John" becomes "formattedName=Doe%2C+John"; other values such as
                    // birthDate are appended raw.
                    if (attribute.getName().equals("formattedName") ||
                            CernerConstants.GRP_FILTER_ATTRIBUTES.contains(attribute.getName())) {
                        filterUrl.append(filterAttribute).append("=")
                                .append(URLEncoder.encode(AttributeUtil.getAsStringValue(attribute)));
                    } else {
                        filterUrl.append(filterAttribute).append("=")
                                .append(AttributeUtil.getAsStringValue(attribute));
                    }
                } else {
                    logger.warn("Filter of {0} is not supported by Cerner", attribute.getName());
                }
            } else if (objectClass.getObjectClassValue().equals("__PERSONNELGROUP__")) {
                if (CernerConstants.PERSONNELGRP_FILTER_ATTRIBUTES.contains(attribute.getName())) {
                    String filterAttribute = null;
                    if (attribute.getName().equals("name")) {
                        filterAttribute = "name";
                    } else if (attribute.getName().equals("isManual")) {
                        filterAttribute = "manualOnly";
                    } else if (attribute.getName().contains("mnemonic")) {
                        filterAttribute = "mnemonic";
                    } else {
                        filterAttribute = attribute.getName();
                    }
                    filterUrl.append(filterAttribute).append("=")
                            .append(URLEncoder.encode(AttributeUtil.getAsStringValue(attribute)));
                } else {
                    logger.warn("Filter of {0} is not supported by Cerner", attribute.getName());
                }
            } else if (objectClass.getObjectClassValue().equals("__ORGANIZATION__")) {
                if (CernerConstants.ORGANIZATION_FILTER_ATTRIBUTES.contains(attribute.getName())) {
                    String filterAttribute = null;
                    if (attribute.getName().equals("name")) {
                        filterAttribute = "name";
                    } else if (attribute.getName().equals("isManual")) {
                        filterAttribute = "manualOnly";
                    } else {
                        filterAttribute = attribute.getName();
                    }
                    filterUrl.append(filterAttribute).append("=")
                            .append(URLEncoder.encode(AttributeUtil.getAsStringValue(attribute)));
                } else {
                    logger.warn("Filter of {0} is not supported by Cerner", attribute.getName());
                }
            } else if (objectClass.getObjectClassValue().equals("__ORGANIZATIONGROUP__")) {
                // Organization groups accept the alias attributes plus name, with no separate
                // allowed-attribute set.
                if (CernerConstants.ALIAS.contains(attribute.getName()) ||
                        attribute.getName().equals("name")) {
                    String filterAttribute = null;
                    if (attribute.getName().equals("name")) {
                        filterAttribute = "name";
                    } else {
                        filterAttribute = attribute.getName();
                    }
                    filterUrl.append(filterAttribute).append("=")
                            .append(URLEncoder.encode(AttributeUtil.getAsStringValue(attribute)));
                } else {
                    logger.warn("Filter of {0} is not supported by Cerner", attribute.getName());
                }
            }

        } catch (Exception e) {
            logger.error("Error occurred during filter translator: {0}", e.getMessage());
            throw new ConnectorException(this.configuration.getMessage("ex.filterError", e));
        }
        logger.ok("filterUrl: {0}", filterUrl);
        return filterUrl.toString();
    }

    /**
     * Creates an and expression for the filtering.
     *
     * @param leftFilter
     *         is the left side filter fragment.
     * @param rightFilter
     *         is the right side filter fragment.
     * @return both fragments joined with "&", empty if they cannot be combined.
     */
    @Override
    public String createAndExpression(String leftFilter, String rightFilter) {

        // Stays empty when either side is empty, so an AND containing an unsupported attribute
        // drops both sides.
        StringBuilder url = new StringBuilder();
        logger.ok("leftFilter: {0}", leftFilter);
        logger.ok("rightFilter: {0}", rightFilter);
        if (!leftFilter.isEmpty() && !rightFilter.isEmpty()) {
            if (this.objectClass.getObjectClassValue().equals("__PERSONNELGROUP__")) {
                // Alias detection is a substring match on the fragment text, so a fragment already
                // joined by an earlier AND also counts.
                if (CernerConstants.ALIAS.stream()
                        .anyMatch(attr -> leftFilter.contains(attr) || rightFilter.contains(attr))) {
                    // personnel group alias search needs value and system; the type is always EXTERNAL
                    if (rightFilter.contains("aliasValue") && leftFilter.contains("aliasSystem") ||
                            leftFilter.contains("aliasValue") && rightFilter.contains("aliasSystem")) {
                        // Example: "aliasValue=123" and "aliasSystem=ABC" give
                        // "aliasValue=123&aliasSystem=ABC&aliasType=EXTERNAL".
                        url.append(leftFilter).append("&").append(rightFilter).append("&").
                                append("aliasType=EXTERNAL");
                    } else if (leftFilter.contains("aliasValue") && leftFilter.contains("aliasSystem") ||
                            rightFilter.contains("aliasValue") && rightFilter.contains("aliasSystem")) {
                        // One side is a pair already joined by an earlier AND, with its type.
                        url.append(leftFilter).append("&").append(rightFilter);
                    } else {
                        // No pairing found, e.g. aliasValue alone with name, so the fragment stays
                        // empty and the AND is dropped.
                        logger.warn("AliasValue filter has dependencies on AliasSystem and AliasType");
                    }
                } else {
                    // Personnel group filters without alias attributes are joined as they are.
                    url.append(leftFilter).append("&").append(rightFilter);
                }
            } else {
                // For the other classes, an alias value needs a type or a system on either side,
                // unlike personnel groups, which need a system and add the type themselves.
                if (leftFilter.contains("aliasValue")) {
                    // Example: "aliasValue=1" with "aliasType=X" gives "aliasValue=1&aliasType=X".
                    if (rightFilter.contains("aliasType") || rightFilter.contains("aliasSystem")) {
                        url.append(leftFilter).append("&").append(rightFilter);
                    } else if (leftFilter.contains("aliasType") || leftFilter.contains("aliasSystem")) {
                        url.append(leftFilter).append("&").append(rightFilter);
                    } else {
                        logger.warn("AliasValue filter has dependencies on AliasSystem or AliasType");
                    }
                } else if (rightFilter.contains("aliasValue")) {
                    // Mirrors the left-hand checks for the case where the alias value arrived on
                    // the right.
                    if (leftFilter.contains("aliasType") || leftFilter.contains("aliasSystem")) {
                        url.append(leftFilter).append("&").append(rightFilter);
                    } else if (rightFilter.contains("aliasType") || rightFilter.contains("aliasSystem")) {
                        url.append(leftFilter).append("&").append(rightFilter);
                    } else {
                        logger.warn("AliasValue filter has dependencies on AliasSystem or AliasType");
                    }
                } else {
                    // Neither side has an alias value, so the two fragments are joined with no
                    // dependency check.
                    url.append(leftFilter).
                            append("&").append(rightFilter);
                }
            }
        }
        logger.ok("Cerner AND operation filter url: {0}", url);
        // Returns the empty string whenever an alias dependency is missing or a side was empty.
        return url.toString();
    }
}
