package org.braledex.openicf.connectors.servicenow;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AndFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsAllValuesFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.FilterVisitor;
import org.identityconnectors.framework.common.objects.filter.GreaterThanFilter;
import org.identityconnectors.framework.common.objects.filter.GreaterThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.NotFilter;
import org.identityconnectors.framework.common.objects.filter.OrFilter;
import org.identityconnectors.framework.common.objects.filter.PresenceFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

/**
 * Renders connector filters as a ServiceNow encoded query, where ^ joins terms with AND and ^OR
 * with OR. Filter types without a branch here throw UnsupportedOperationException.
 */
public class ServiceNowFilter implements FilterVisitor<String, Void> {

    /**
     * The visitor keeps no state, so this one instance is reused for every nested accept call.
     */
    static final ServiceNowFilter INSTANCE = new ServiceNowFilter();

    private static final String EQUALS = "=";
    private static final String CONTAINS = "LIKE";
    private static final String NOT_CONTAINS = "NOT LIKE";
    private static final String PRESENT = "ISNOTEMPTY";
    private static final String NOT_PRESENT = "ISEMPTY";
    private static final String STARTSWITH = "STARTSWITH";
    private static final String ENDSWITH = "ENDSWITH";
    private static final String GREATERTHAN = ">";
    private static final String GREATEROREQ = ">=";
    private static final String LESSTHAN = "<";
    private static final String LESSOREQ = "<=";
    private static final String AND = "^";
    private static final String OR = "^OR";
    private static final String NOT = "!=";
    /** Splits a query at each ^ that starts a new AND clause, and not at ^OR. */
    private static final String CLAUSE = "\\^(?!OR)";

    @Override
    public String visitAndFilter(Void ignore, AndFilter filter) {

        // Operands are rendered left to right and joined without grouping, so A AND B becomes A^B.
        // An operand without an encoded form (null) is left out: the query then matches more, and
        // the framework's own filter keeps what matches.
        String left = filter.getLeft().accept(INSTANCE, ignore);
        String right = filter.getRight().accept(INSTANCE, ignore);

        return left == null ? right : right == null ? left : left + AND + right;
    }

    @Override
    public String visitContainsFilter(Void ignore, ContainsFilter filter) {
        // Only the first attribute value is used, and an empty value list throws
        // IndexOutOfBoundsException. The value is not encoded here; the whole string is
        // URL-encoded once it is passed to UrlBuilder.setQuery.
        return fieldName(filter.getName()) + CONTAINS + filter.getAttribute().getValue().get(0).toString();
    }

    @Override
    public String visitContainsAllValuesFilter(Void ignore, ContainsAllValuesFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitEqualsFilter(Void ignore, EqualsFilter filter) {
        return fieldName(filter.getName()) + EQUALS + filter.getAttribute().getValue().get(0).toString();
    }

    @Override
    public String visitExtendedFilter(Void ignore, Filter filter) {
        // Presence filters arrive here as extended filters; a field name gives nameISNOTEMPTY.
        if (filter instanceof PresenceFilter) {
            return fieldName(((PresenceFilter) filter).getName()) + PRESENT;
        }
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitGreaterThanFilter(Void ignore, GreaterThanFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitGreaterThanOrEqualFilter(Void ignore, GreaterThanOrEqualFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitLessThanFilter(Void ignore, LessThanFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitLessThanOrEqualFilter(Void ignore, LessThanOrEqualFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitNotFilter(Void ignore, NotFilter filter) {

        // Classes are matched exactly, so subclasses of these filters fall through. A negated AND
        // or OR negates each operand (NOT (A AND B) is NOT A OR NOT B). Any other negated filter,
        // such as starts-with, has no encoded form and yields null.
        if (filter.getFilter().getClass().equals(AndFilter.class)) {
            AndFilter fltr = (AndFilter) filter.getFilter();
            return FilterBuilder.or(FilterBuilder.not(fltr.getLeft()), FilterBuilder.not(fltr.getRight()))
                    .accept(INSTANCE, ignore);

        }
        if (filter.getFilter().getClass().equals(OrFilter.class)) {
            OrFilter fltr = (OrFilter) filter.getFilter();
            return FilterBuilder.and(FilterBuilder.not(fltr.getLeft()), FilterBuilder.not(fltr.getRight()))
                    .accept(INSTANCE, ignore);
        }
        if (filter.getFilter().getClass().equals(EqualsFilter.class)) {
            EqualsFilter equalsFilter = (EqualsFilter) filter.getFilter();
            // Example: NOT (name equals admin) gives name!=admin.
            return fieldName(equalsFilter.getName()) + NOT + equalsFilter.getAttribute().getValue().get(0).toString();
        }
        if (filter.getFilter().getClass().equals(ContainsFilter.class)) {
            ContainsFilter containsFilter = (ContainsFilter) filter.getFilter();
            // Example: NOT (name contains admin) gives nameNOT LIKEadmin.
            return fieldName(containsFilter.getName()) + NOT_CONTAINS + containsFilter.getAttribute().getValue().get(0).toString();
        }
        if (filter.getFilter().getClass().equals(PresenceFilter.class)) {
            PresenceFilter presenceFilter = (PresenceFilter) filter.getFilter();
            // Negated presence becomes ISEMPTY, e.g. nameISEMPTY.
            return fieldName(presenceFilter.getName()) + NOT_PRESENT;
        }

        return null;
    }

    @Override
    public String visitOrFilter(Void ignore, OrFilter filter) {

        String left = filter.getLeft().accept(INSTANCE, ignore);
        String right = filter.getRight().accept(INSTANCE, ignore);

        // ^OR binds tighter than ^, so each AND clause of one side is ORed with each clause of the
        // other. Example: name=a OR name=b gives name=a^ORname=b, and (A AND B) OR C gives
        // A^ORC^B^ORC. An operand without an encoded form leaves the OR without one.
        if (left == null || right == null) {
            return null;
        }
        return Arrays.stream(left.split(CLAUSE)).flatMap(l -> Arrays.stream(right.split(CLAUSE)).map(r -> l + OR + r))
                .collect(Collectors.joining(AND));
    }

    @Override
    public String visitStartsWithFilter(Void ignore, StartsWithFilter filter) {
        return fieldName(filter.getName()) + STARTSWITH + filter.getAttribute().getValue().get(0).toString();
    }

    /**
     * The connector sets both __UID__ and __NAME__ from sys_id, so both are queried as sys_id.
     */
    static String fieldName(String name) {
        return Uid.NAME.equals(name) || Name.NAME.equals(name) ? ServiceNowConnector.SERVICE_NOW_ID : name;
    }

    @Override
    public String visitEndsWithFilter(Void ignore, EndsWithFilter filter) {
        return fieldName(filter.getName()) + ENDSWITH + filter.getAttribute().getValue().get(0).toString();
    }
}
