/*
 * Translates an ICF filter tree into a MongoDB query filter built with the driver's Filters
 * helpers. The caller passes a map from attribute names to document field names; every visit
 * method runs names through substitute before use, and the And, Or and Not visits pass the same
 * map down as they recurse into child filters. Equality on the Uid targets "_id", equality on the
 * Name is rejected, and all-values containment and extended filters other than presence throw.
 */
package org.braledex.openicf.connectors.mongodb;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.AndFilter;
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

public class MongoDBFilterVisitor implements FilterVisitor<Bson, Map<String, String>> {

    /**
     * The visitor has no fields, so this one instance can be reused for every translation.
     */
    public static final MongoDBFilterVisitor INSTANCE = new MongoDBFilterVisitor();

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Bson visitAndFilter(Map<String, String> replace, AndFilter filter) {
        // Each child filter is visited with this same visitor and map, so nested And/Or/Not trees
        // become nested Bson filters in the same order.
        List<Bson> filters = new ArrayList<Bson>();
        for (Filter f : filter.getFilters()) {
            filters.add(f.accept(this, replace));
        }
        return Filters.and(filters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitContainsFilter(Map<String, String> replace, ContainsFilter filter) {
        // Matches the value as written anywhere in the field, ignoring case.
        return Filters.regex(substitute(replace, filter.getName()), Pattern.quote(filter.getValue()), "i");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitContainsAllValuesFilter(Map<String, String> replace, ContainsAllValuesFilter filter) {
        throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitEqualsFilter(Map<String, String> replace, EqualsFilter filter) {
        // Only the first value of the attribute is used; any further values are ignored.
        Object value = filter.getAttribute().getValue().get(0);
        // The Uid check compares the raw filter name, before any substitution, ignoring case.
        if (Uid.NAME.equalsIgnoreCase(filter.getName())) {
            // A Uid string that is a valid ObjectId hex string is matched as an ObjectId; any
            // other string is matched as the plain string.
            if (ObjectId.isValid((String) value)) {
                value = new ObjectId((String) value);
            }
            // The single-argument Filters.eq builds an equality test on "_id", so the replace map
            // plays no part for the Uid.
            return Filters.eq(value);
        } else if (Name.NAME.equalsIgnoreCase(filter.getName())) {
            // Name equality is refused here, so a caller must resolve the Name to another field
            // before building the filter.
            throw new ConnectorException(Name.NAME + " can't be part of a query filter");
        } else {
            // Other attributes compare the renamed field with the first value, stored type
            // unchanged.
            return Filters.eq(substitute(replace, filter.getName()), filter.getAttribute().getValue().get(0));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitExtendedFilter(Map<String, String> replace, Filter filter) {
        // Presence is the only extended filter translated, and it becomes an existence test on the
        // renamed field.
        if (filter instanceof PresenceFilter) {
            return Filters.exists(substitute(replace, ((PresenceFilter) filter).getName()));
        } else {
            throw new UnsupportedOperationException("Filter type is not supported: " + filter.getClass());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitGreaterThanFilter(Map<String, String> replace, GreaterThanFilter filter) {
        // The value is passed to the driver as given, so the comparison follows MongoDB's ordering
        // for that stored type.
        return Filters.gt(substitute(replace, filter.getName()), filter.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitGreaterThanOrEqualFilter(Map<String, String> replace, GreaterThanOrEqualFilter filter) {
        return Filters.gte(substitute(replace, filter.getName()), filter.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitLessThanFilter(Map<String, String> replace, LessThanFilter filter) {
        return Filters.lt(substitute(replace, filter.getName()), filter.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitLessThanOrEqualFilter(Map<String, String> replace, LessThanOrEqualFilter filter) {
        return Filters.lte(substitute(replace, filter.getName()), filter.getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitNotFilter(Map<String, String> replace, NotFilter filter) {
        // The inner filter is translated first and then negated.
        return Filters.not(filter.getFilter().accept(this, replace));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitOrFilter(Map<String, String> replace, OrFilter filter) {
        // Same recursion as the And visit, joined with a logical or.
        List<Bson> filters = new ArrayList<Bson>();
        for (Filter f : filter.getFilters()) {
            filters.add(f.accept(this, replace));
        }
        return Filters.or(filters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitStartsWithFilter(Map<String, String> replace, StartsWithFilter filter) {
        // Anchored at the start and matched case-insensitively; for example "ab" becomes "^\Qab\E".
        return Filters.regex(substitute(replace, filter.getName()), "^" + Pattern.quote(filter.getValue()), "i");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bson visitEndsWithFilter(Map<String, String> replace, EndsWithFilter filter) {
        // Anchored at the end; for example "ab" becomes "\Qab\E$".
        return Filters.regex(substitute(replace, filter.getName()), Pattern.quote(filter.getValue()) + "$", "i");
    }

    /**
     * Returns the mapped field name when the map has a non-null entry for the name, otherwise the
     * name itself; for example {"email":"mail"} turns "email" into "mail", while "phone" stays
     * "phone". A null or empty map leaves every name as it is.
     */
    private String substitute(Map<String, String> replace, String name) {

        if (replace != null && !replace.isEmpty()) {
            return replace.get(name) != null ? replace.get(name) : name;
        } else {
            return name;
        }
    }
}
