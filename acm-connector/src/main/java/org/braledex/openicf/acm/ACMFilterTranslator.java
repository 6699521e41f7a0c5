/*
 * Turns the framework's parsed query into one Filter tree that keeps its original form, so
 * executeQuery can test each fetched user with accept in memory. Leaf filters come back unchanged
 * or wrapped in a NOT, and every AND or OR becomes a composite of its two sides, so any operator
 * the base translator hands over is kept.
 */
package org.braledex.openicf.acm;

import org.identityconnectors.framework.common.objects.filter.AbstractFilterTranslator;
import org.identityconnectors.framework.common.objects.filter.ContainsAllValuesFilter;
import org.identityconnectors.framework.common.objects.filter.ContainsFilter;
import org.identityconnectors.framework.common.objects.filter.EndsWithFilter;
import org.identityconnectors.framework.common.objects.filter.EqualsFilter;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.common.objects.filter.GreaterThanFilter;
import org.identityconnectors.framework.common.objects.filter.GreaterThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanFilter;
import org.identityconnectors.framework.common.objects.filter.LessThanOrEqualFilter;
import org.identityconnectors.framework.common.objects.filter.StartsWithFilter;

/**
 * Filter Translator
 * @see {@link AbstractFilterTranslator}.
 */
public class ACMFilterTranslator extends AbstractFilterTranslator<Filter> {

    /**
     * An instance of this class.
     */
    static final ACMFilterTranslator INSTANCE = new ACMFilterTranslator();

    /**
     * Returning a composite instead of null keeps the whole expression as a single query, and an
     * object is accepted only when both sides accept it.
     */
    protected Filter createAndExpression(Filter leftExpression, Filter rightExpression) {
        return FilterBuilder.and(leftExpression, rightExpression);
    }

    /**
     * OR works the same way: it becomes one composite, and an object is accepted when either side
     * accepts it.
     */
    protected Filter createOrExpression(Filter leftExpression, Filter rightExpression) {
        return FilterBuilder.or(leftExpression, rightExpression);
    }

    /**
     * The base class passes a negated leaf as the plain filter with not set to true, and wrapping
     * restores the negation. For example, NOT(email contains "x") comes in as the contains filter
     * with true and leaves as a NOT around it.
     */
    protected Filter createContainsExpression(ContainsFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createEndsWithExpression(EndsWithFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createEqualsExpression(EqualsFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createGreaterThanExpression(GreaterThanFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createGreaterThanOrEqualExpression(GreaterThanOrEqualFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createLessThanExpression(LessThanFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createLessThanOrEqualExpression(LessThanOrEqualFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    protected Filter createStartsWithExpression(StartsWithFilter filter, boolean not) {
        return not ? FilterBuilder.not(filter) : filter;
    }

    /**
     * @see {@link AbstractFilterTranslator#createContainsAllValuesExpression(ContainsAllValuesFilter, boolean)}
     */
    protected Filter createContainsAllValuesExpression(ContainsAllValuesFilter filter, boolean not) {
        // The same pattern applies here: the multi-value filter is kept whole and is negated only
        // when not is true.
        return not ? FilterBuilder.not(filter) : filter;
    }
}
