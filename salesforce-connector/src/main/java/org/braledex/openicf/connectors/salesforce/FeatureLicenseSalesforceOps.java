package org.braledex.openicf.connectors.salesforce;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.filter.Filter;

/**
 * Feature licenses are no sObject: each is one of the User license fields that the configuration
 * lists, and its uid and name are the field name.
 */
class FeatureLicenseSalesforceOps extends GenericSalesforceOps {

    static final ObjectClass OBJECT_CLASS = new ObjectClass("FeatureLicense");

    /**
     * Stands in for a describe reply: the class has the one field Id, the license name.
     */
    static final Map<String, Object> resourceDefinition = Map.of(
            "name", OBJECT_CLASS.getObjectClassValue(),
            "fields", List.of(Map.of("name", "Id", "type", "id", "createable", false, "nillable", false,
                    "defaultedOnCreate", true)));

    private final SalesforceConnector salesforceConnector;

    FeatureLicenseSalesforceOps(SalesforceConnector salesforceConnector, SalesforceConfiguration salesforceConfig) {
        super(salesforceConnector, salesforceConfig);
        this.salesforceConnector = salesforceConnector;
    }

    @Override
    public void executeQuery(final ObjectClass objectClass, final Filter query, final ResultsHandler handler,
            final OperationOptions options) {
        for (String license : new TreeSet<>(salesforceConnector.getFeatureLicenseList())) {
            final ConnectorObject object = new ConnectorObjectBuilder().setObjectClass(OBJECT_CLASS)
                    .setUid(license).setName(license).addAttribute("Id", license).build();
            if ((query == null || query.accept(object)) && !handler.handle(object)) {
                return;
            }
        }
    }
}
