/*
 * Turns a connector filter tree into a SOQL WHERE condition string by visiting it recursively. The
 * And, Or and Not cases wrap the strings of their children in parentheses with the keyword between
 * them. Each attribute comparison goes through getValue, escape and buildSimpleFilterString and
 * yields one parenthesised term. String values have quote and backslash escaped, and for LIKE
 * terms also percent and underscore, before being single-quoted; other values are written as they
 * print. Ends-with, contains-all-values and any extended filter other than presence throw
 * UnsupportedOperationException.
 */
package org.braledex.openicf.connectors.salesforce;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.List;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AndFilter;
import org.identityconnectors.framework.common.objects.filter.AttributeFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsAllValuesFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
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
 * Builds a SOQL condition from a {@link Filter}.
 */
public class SalesforceFilterVisitor implements FilterVisitor<String, Void> {

    /**
     * Shared instance used by the query builder and by the composite cases below to visit child
     * filters. One instance is enough because the class has no fields that change after
     * construction.
     */
    static final SalesforceFilterVisitor FILTER_VISITOR_INSTANCE = new SalesforceFilterVisitor();

    private static final String EQUALS = "=";
    private static final String PRESENCE = "!= null";
    private static final String LIKE = "LIKE";
    private static final String GREATER_THAN = ">";
    private static final String GREATER_OR_EQ = ">=";
    private static final String LESS_THAN = "<";
    private static final String LESS_OR_EQ = "<=";
    private static final String AND = "AND";
    private static final String OR = "OR";
    private static final String NOT = "NOT";
    private static final String SPACE = " ";
    private static final String EMPTY_STRING = "";
    private static final String PERCENT = "%";
    private static final String SINGLE_QUOTE = "'";
    private static final String OPEN_PAREN = "(";
    private static final String CLOSE_PAREN = ")";

    /**
     * Characters escaped with a backslash in every string value, so a quote inside a value is
     * written as \' within the quoted literal.
     */
    static final List<Character> RESERVED = Arrays.asList('\'', '\\');
    /**
     * The LIKE wildcards, escaped only in contains and starts-with terms so that they match
     * literally.
     */
    static final List<Character> RESERVED_LIKE_EXPR = Arrays.asList('_', '%');

    @Override
    public String visitAndFilter(final Void unused, final AndFilter filter) {
        // Both sides are rendered before they are joined, and nesting keeps the grouping: And(a,
        // Or(b, c)) gives "(A AND (B OR C))", where A, B and C are the child terms.
        String left = filter.getLeft().accept(FILTER_VISITOR_INSTANCE, unused);
        String right = filter.getRight().accept(FILTER_VISITOR_INSTANCE, unused);
        return OPEN_PAREN.concat(left).concat(SPACE).concat(AND).concat(SPACE).concat(right).concat(CLOSE_PAREN);
    }

    @Override
    public String visitOrFilter(final Void unused, final OrFilter filter) {
        String left = filter.getLeft().accept(FILTER_VISITOR_INSTANCE, unused);
        String right = filter.getRight().accept(FILTER_VISITOR_INSTANCE, unused);
        return OPEN_PAREN.concat(left).concat(SPACE).concat(OR).concat(SPACE).concat(right).concat(CLOSE_PAREN);
    }

    @Override
    public String visitNotFilter(final Void unused, final NotFilter filter) {
        // Produces "(NOT X)", where X already carries its own parentheses, e.g. "(NOT (Email =
        // 'x'))".
        return OPEN_PAREN.concat(NOT).concat(SPACE)
                .concat(filter.getFilter().accept(FILTER_VISITOR_INSTANCE, unused)).concat(CLOSE_PAREN);
    }

    @Override
    public String visitContainsFilter(final Void unused, final ContainsFilter filter) {
        // Quote and backslash are escaped first and the wildcards second, so the backslashes added
        // for the wildcards are not doubled. Example: 50%_o'k becomes 50%_o\'k, then 50\%\_o\'k,
        // giving "(Title LIKE '%50\%\_o\'k%')".
        return buildSimpleFilterString(filter.getName(),
                PERCENT + escape(RESERVED_LIKE_EXPR, escape(RESERVED, getValue(filter))) + PERCENT,
                LIKE);
    }

    @Override
    public String visitEqualsFilter(final Void unused, final EqualsFilter filter) {
        // Non-string values pass through escape unchanged, so an Integer 30 on Age gives "(Age =
        // 30)" without quotes.
        return buildSimpleFilterString(filter.getName(), escape(RESERVED, getValue(filter)), EQUALS);
    }

    @Override
    public String visitGreaterThanFilter(final Void unused, final GreaterThanFilter filter) {
        return buildSimpleFilterString(filter.getName(), escape(RESERVED, getValue(filter)), GREATER_THAN);
    }

    @Override
    public String visitGreaterThanOrEqualFilter(final Void unused, final GreaterThanOrEqualFilter filter) {
        return buildSimpleFilterString(filter.getName(), escape(RESERVED, getValue(filter)), GREATER_OR_EQ);
    }

    @Override
    public String visitLessThanFilter(final Void unused, final LessThanFilter filter) {
        return buildSimpleFilterString(filter.getName(), escape(RESERVED, getValue(filter)), LESS_THAN);
    }

    @Override
    public String visitLessThanOrEqualFilter(final Void unused, final LessThanOrEqualFilter filter) {
        return buildSimpleFilterString(filter.getName(), escape(RESERVED, getValue(filter)), LESS_OR_EQ);
    }

    @Override
    public String visitStartsWithFilter(final Void unused, final StartsWithFilter filter) {
        // Only a trailing percent is added, so the value must match from the start of the field.
        return buildSimpleFilterString(filter.getName(),
                escape(RESERVED_LIKE_EXPR, escape(RESERVED, getValue(filter))) + PERCENT, LIKE);
    }

    @Override
    public String visitEndsWithFilter(final Void unused, final EndsWithFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitContainsAllValuesFilter(final Void unused, final ContainsAllValuesFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    @Override
    public String visitExtendedFilter(final Void unused, final Filter filter) {
        // Presence is the only extended filter handled. It renders as a null check, e.g. "(Email
        // != null)", and unlike the comparison terms its name is not mapped to Id.
        if (filter instanceof PresenceFilter) {
            return OPEN_PAREN.concat(((PresenceFilter) filter).getName()).concat(SPACE).concat(PRESENCE)
                    .concat(CLOSE_PAREN);
        }
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    private String buildSimpleFilterString(String name, Object value, final String operator) {
        // map Uid and Name to the 'Id' attribute
        if (Uid.NAME.equalsIgnoreCase(name) || Name.NAME.equalsIgnoreCase(name)) {
            name = "Id";
        }
        // Quotes are added only when the value is a String, which is the one case the callers
        // escape. String.valueOf writes any other value, such as true or 30, as a bare literal.
        return OPEN_PAREN.concat(name).concat(SPACE).concat(operator).concat(SPACE)
                .concat(value instanceof String ? SINGLE_QUOTE : EMPTY_STRING).concat(String.valueOf(value))
                .concat(value instanceof String ? SINGLE_QUOTE : EMPTY_STRING).concat(CLOSE_PAREN);
    }

    /**
     * Only the first value of the attribute is used; any further values of a multi-valued
     * attribute are ignored.
     */
    private static Object getValue(final AttributeFilter filter) {
        return filter.getAttribute().getValue().get(0);
    }

    /**
     * Returns non-strings unchanged. For a string, it copies each character and puts a backslash
     * before each one found in the given list. An empty string yields an empty string, because the
     * iterator's first current() is already DONE.
     */
    private static Object escape(final List<Character> reserved, final Object value) {
        if (!(value instanceof String)) {
            // not a string, nothing to escape
            return value;
        }
        final StringBuilder result = new StringBuilder();
        final StringCharacterIterator iterator = new StringCharacterIterator(value.toString());
        for (char character = iterator.current(); character != CharacterIterator.DONE; character = iterator.next()) {
            if (reserved.contains(character)) {
                result.append('\\').append(character);
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }
}
