/*
 * Collects an object class, an optional filter and operation options, then turns them into a
 * SalesforceQuery in build. A filter that is only an equality on __UID__ becomes a direct get
 * carrying the uid value. Any other filter is rendered by the shared SalesforceFilterVisitor. The
 * inner SOQL builder then combines it with the selected fields and the first sort key.
 * addOperationOptions must run before build, because build reads the options without a null check.
 */
package org.braledex.openicf.connectors.salesforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;

/**
 * Builds an object that enumerates the information necessary to execute a query against Salesforce Rest API
 */
class SalesforceQueryBuilder {

    private Filter query;
    private OperationOptions options;
    private String type;

    SalesforceQueryBuilder addOperationOptions(final OperationOptions options) {
        // A null argument is replaced by empty options, so later reads of page size, fields and
        // sort keys see defaults rather than a null object.
        if (options == null) {
            this.options = new OperationOptionsBuilder().build();
        } else {
            this.options = options;
        }
        return this;
    }

    SalesforceQueryBuilder addQueryFilter(final Filter query) {
        this.query = query;
        return this;
    }

    SalesforceQueryBuilder addObjectClassType(final String type) {
        this.type = type;
        return this;
    }

    SalesforceQuery build() {
        SalesforceSOQLBuilder soqlBuilder = new SalesforceSOQLBuilder().withType(type);

        if (query != null) {
            // a filter on the uid alone becomes a direct get of that object
            final Uid uid = getUidIfGetOperation(query);
            if (uid != null) {
                // The uid value becomes the query text, and the flags mark the query as a get that
                // is never paged.
                return new SalesforceQuery(uid.getUidValue(), false, false);
            }
            soqlBuilder.withCondition(query.accept(SalesforceFilterVisitor.FILTER_VISITOR_INSTANCE, null));
        }

        soqlBuilder.withAttributes(processAttributesToGet()).withSortBy(processSorting());
        // Paging is marked only when a page size was set, whatever its value.
        return new SalesforceQuery(soqlBuilder.build(), true, Objects.nonNull(options.getPageSize()));
    }

    /**
     * The uid of a filter that is an equality on __UID__ alone, else null.
     */
    private static Uid getUidIfGetOperation(final Filter filter) {
        // The name check is case-sensitive, unlike the Id mapping in the visitor. A uid filter
        // with other casing therefore becomes a SOQL condition on Id instead of a get.
        if (filter instanceof EqualsFilter && Uid.NAME.equals(((EqualsFilter) filter).getName())) {
            return new Uid(AttributeUtil.getStringValue(((EqualsFilter) filter).getAttribute()));
        }
        return null;
    }

    /**
     * The framework's uid and name attributes are dropped because Id is always selected in their
     * place; {__UID__, Email} yields "Email,Id". This method never returns null, so the SELECT
     * list is never empty.
     */
    private String processAttributesToGet() {
        String[] attrsToGet = options.getAttributesToGet();
        if (attrsToGet != null && attrsToGet.length > 0) {
            List<String> copyOfAttrs = new ArrayList<>(Arrays.asList(attrsToGet));
            copyOfAttrs.remove(Uid.NAME);
            copyOfAttrs.remove(Name.NAME);

            // if Id is not present add it
            if (!copyOfAttrs.contains("Id")) {
                copyOfAttrs.add("Id");
            }

            return String.join(",", copyOfAttrs);
        } else {
            // if list is null or empty only get the Id
            return "Id";
        }
    }

    private String processSorting() {
        SortKey[] sortKeys = options.getSortKeys();
        if (sortKeys != null && sortKeys.length > 0) {
            // The leading space is needed because the SOQL builder appends this text directly
            // after the condition or the type.
            StringBuilder sb = new StringBuilder(" ORDER BY ");
            // only the first sorting key is used
            sb.append(sortKeys[0].getField());
            // Descending order also puts nulls last, e.g. " ORDER BY LastName DESC NULLS LAST";
            // ascending order adds nothing after the field.
            if (!sortKeys[0].isAscendingOrder()) {
                sb.append(" DESC NULLS LAST");
            }
            return sb.toString();
        }
        return null;
    }

    private class SalesforceSOQLBuilder {
        private String attributes;
        private String condition;
        private String sortBy;
        private String type;

        SalesforceSOQLBuilder withAttributes(String attributes) {
            this.attributes = attributes;
            return this;
        }

        SalesforceSOQLBuilder withCondition(String condition) {
            this.condition = condition;
            return this;
        }

        SalesforceSOQLBuilder withSortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        SalesforceSOQLBuilder withType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Parts are joined in SOQL clause order and each is skipped when null, e.g. "SELECT
         * Email,Id FROM User WHERE (Email LIKE 'a%') ORDER BY Email".
         */
        String build() {
            StringBuilder sb = new StringBuilder("SELECT ");
            if (attributes != null) {
                sb.append(attributes);
            }
            if (type != null) {
                sb.append(" FROM ").append(type);
            }
            if (condition != null) {
                sb.append(" WHERE ").append(condition);
            }
            if (sortBy != null) {
                sb.append(sortBy);
            }
            return sb.toString();
        }
    }
}
