package org.identityconnectors.framework.common.objects.filter;

import org.identityconnectors.framework.common.objects.ConnectorObject;

/**
 * Stand-in for the presence filter of a newer framework line: ConnId 1.4.3.0 has none. It matches
 * an object that holds the named attribute, and visitors meet it as an extended filter.
 */
public class PresenceFilter implements Filter {

    private final String name;

    public PresenceFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean accept(ConnectorObject obj) {
        return obj.getAttributeByName(name) != null;
    }

    @Override
    public <R, P> R accept(FilterVisitor<R, P> v, P p) {
        return v.visitExtendedFilter(p, this);
    }
}
