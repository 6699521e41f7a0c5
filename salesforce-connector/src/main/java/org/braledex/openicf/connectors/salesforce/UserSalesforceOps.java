/*
 * Handles Salesforce User objects on top of the generic operations by pulling out attributes that
 * the User record itself does not hold. On create and update, the permission-set and group id
 * lists are removed from the attributes and the User is written through the superclass. Those
 * lists are then passed, with the user id, to the matching UserAssignedObject. The feature-license
 * list is turned into one boolean attribute per configured license. On search, the special names
 * are removed from the requested attributes before the superclass query, and a wrapping handler
 * fills them back in for each returned user.
 */
package org.braledex.openicf.connectors.salesforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.AttributesAccessor;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.spi.SearchResultsHandler;

class UserSalesforceOps extends GenericSalesforceOps {
    private static final Log logger = Log.getLog(UserSalesforceOps.class);

    static final ObjectClass OBJECT_CLASS = new ObjectClass("User");
    static final String USER_ATTR_PERMISSION_SET_IDS =
            AttributeUtil.createSpecialName("PermissionSetIds");
    static final String USER_ATTR_GROUP_IDS =
            AttributeUtil.createSpecialName("GroupIds");
    static final String USER_ATTR_FEATURE_LICENSES = AttributeUtil.createSpecialName("FeatureLicenses");
    /**
     * Built in the static block from the keys of userAssignedObjectTypes, so each name here has a
     * handler in that map; its order follows HashMap iteration.
     */
    private static final String[] USER_ASSOCIATED_OBJECT_ATTR_NAMES;
    /**
     * Maps each special id-list attribute name to the UserAssignedObject that creates, updates and
     * queries those assignments; names not in this map stay with the User attributes.
     */
    private static final Map<String, UserAssignedObject> userAssignedObjectTypes = new HashMap<>();
    static {
        userAssignedObjectTypes.put(
                USER_ATTR_PERMISSION_SET_IDS,
                UserAssignedObject.PERMISSION_SET_ASSIGNMENT);
        userAssignedObjectTypes.put(
                USER_ATTR_GROUP_IDS,
                UserAssignedObject.GROUP_MEMBER);
        USER_ASSOCIATED_OBJECT_ATTR_NAMES =
                userAssignedObjectTypes.keySet().toArray(new String[userAssignedObjectTypes.size()]);
    }

    /**
     * Replaces a null attributes-to-get array so the streams below always have an array to
     * iterate.
     */
    private static final String[] emptyArray = new String[0];

    private final SalesforceConnector salesforceConnector;

    /**
     * Holds the id lists taken out of one create or update request; create and update each make a
     * new instance, so extractions do not carry over between calls.
     */
    private static class ArrayExtractor {
        /**
         * Starts with an empty list for every tracked name, so create can iterate all names even
         * when the request carried none of them.
         */
        private final Map<String, List<String>> extractedStringLists = new HashMap<>();
        /**
         * Records whether a tracked name appeared in the input at all, which lets update tell an
         * omitted attribute from one set to an empty list.
         */
        private final Map<String, Boolean> hadExtractions = new HashMap<>();

        ArrayExtractor(String... arrayAttrToExtract) {
            for (String attr : arrayAttrToExtract) {
                extractedStringLists.put(attr, Collections.emptyList());
                hadExtractions.put(attr, false);
            }
        }

        /**
         * Extracts the array attributes and replaces the feature licenses attribute
         * with one boolean attribute per configured license.
         *
         * @param fromAttrs the from attributes
         * @param configFeatureLicenses the feature set defined in the configuration
         * @return the filtered set of attributes
         */
        Set<Attribute> userAttributePreprocessAndExtract(Set<Attribute> fromAttrs, Set<String> configFeatureLicenses) {
            AttributesAccessor attributesAccessor = new AttributesAccessor(fromAttrs);
            Set<Attribute> filteredAttrs = new HashSet<>();
            for (Attribute fromAttr : fromAttrs) {
                String name = fromAttr.getName();
                // Tracked id lists are moved into the extractor and not forwarded. The
                // feature-license attribute is never forwarded as it is, because it is rebuilt
                // below.
                if (extractedStringLists.containsKey(name)) {
                    extractedStringLists.put(name, attributesAccessor.findStringList(name));
                    hadExtractions.put(name, true);
                } else if (!name.equals(USER_ATTR_FEATURE_LICENSES)) {
                    filteredAttrs.add(fromAttr);
                }
            }
            // Example: configured licenses {A, B, C} and a request list [A, X] give A=true,
            // B=false and C=false; X is dropped because only configured names become attributes.
            // If the request has no feature-license attribute, no license attributes are produced
            // at all.
            if (attributesAccessor.hasAttribute(USER_ATTR_FEATURE_LICENSES)) {
                final List<Attribute> addFeatureSet = new ArrayList<>();
                attributesAccessor.findStringList(USER_ATTR_FEATURE_LICENSES)
                        .stream()
                        .filter(configFeatureLicenses::contains)
                        .forEach(item -> addFeatureSet.add(AttributeBuilder.build(item, true)));
                configFeatureLicenses
                        .stream()
                        .filter(license -> !attributesAccessor.findStringList(USER_ATTR_FEATURE_LICENSES)
                                .contains(license))
                        .forEach(item -> addFeatureSet.add(AttributeBuilder.build(item, false)));
                filteredAttrs.addAll(addFeatureSet);

            }
            return filteredAttrs;
        }

        /**
         * Expects a name that was passed to the constructor.
         */
        boolean hadExtractions(String arrayAttrName) {
            return hadExtractions.get(arrayAttrName);
        }

        List<String> getExtractedList(String arrayAttrName) {
            return extractedStringLists.get(arrayAttrName);
        }
    }

    UserSalesforceOps(
            SalesforceConnector salesforceConnector, SalesforceConfiguration salesforceConfig) {
        super(salesforceConnector, salesforceConfig);
        this.salesforceConnector = salesforceConnector;
    }

    @Override
    public Uid create(
            final ObjectClass objectClass,
            final Set<Attribute> createAttributes,
            final OperationOptions options) {
        final ArrayExtractor arrayExtractor =
                new ArrayExtractor(USER_ASSOCIATED_OBJECT_ATTR_NAMES);
        Set<Attribute> filteredUserAttrs = arrayExtractor.userAttributePreprocessAndExtract(createAttributes,
                salesforceConnector.getFeatureLicenseList());
        // The User is written first because the assignments need its id.
        final Uid userId = super.create(objectClass, filteredUserAttrs, options);
        logger.ok("User created {0}", userId);
        // Runs for every tracked name, including names absent from the request, in which case the
        // extractor's initial empty list is passed.
        arrayExtractor.extractedStringLists.forEach((attrName, referencedIds) ->
                userAssignedObjectTypes
                        .get(attrName)
                        .create(referencedIds, userId.getUidValue(), salesforceConnector));
        return userId;
    }

    @Override
    public Uid update(
            final ObjectClass objectClass,
            final Uid uid,
            final Set<Attribute> replaceAttributes,
            final OperationOptions options) {
        final ArrayExtractor arrayExtractor =
                new ArrayExtractor(USER_ASSOCIATED_OBJECT_ATTR_NAMES);
        Set<Attribute> filteredUserAttrs = arrayExtractor.userAttributePreprocessAndExtract(replaceAttributes,
                salesforceConnector.getFeatureLicenseList());
       final Uid updateId = super.update(objectClass, uid, filteredUserAttrs, options);
       logger.ok("User updated {0}", updateId.getUidValue());
        // Unlike create, only names present in the request are touched. Omitting an id list leaves
        // its assignments alone, while an empty list is passed on as empty.
        Arrays.stream(USER_ASSOCIATED_OBJECT_ATTR_NAMES)
                .filter(arrayExtractor::hadExtractions)
                .forEach(attr -> userAssignedObjectTypes
                    .get(attr)
                    .update(
                        arrayExtractor.getExtractedList(attr),
                        uid.getUidValue(),
                        salesforceConnector));

        return updateId;
    }

    @Override
    public void executeQuery(
            final ObjectClass objectClass,
            final Filter query,
            final ResultsHandler handler,
            final OperationOptions options) {
        // Removes the special id-list names because they are not User fields; a null list becomes
        // empty.
        final String[] filteredAttributes =
                Arrays
                .stream(Optional.ofNullable(options.getAttributesToGet()).orElse(emptyArray))
                .filter(attr -> !userAssignedObjectTypes.containsKey(attr))
                .toArray(String[]::new);
        final Map<String, Object> filteredOptions = new HashMap<>(options.getOptions());
        // Replaces the feature-license name with the configured license names, skipping any
        // already requested. Example: requested [Name, GroupIds, FeatureLicenses] with configured
        // [A, B] is narrowed to [Name, FeatureLicenses] and queried as [Name, A, B].
        if (Arrays.asList(filteredAttributes).contains(USER_ATTR_FEATURE_LICENSES)) {
            final List<String> queryParamFeatureLicenses =
                    Arrays.stream(filteredAttributes).collect(Collectors.toList());
            queryParamFeatureLicenses.remove(USER_ATTR_FEATURE_LICENSES);
            salesforceConnector.getFeatureLicenseList()
                    .stream()
                    .filter(attr -> !queryParamFeatureLicenses.contains(attr))
                    .forEach(queryParamFeatureLicenses::add);
            filteredOptions.put(OperationOptions.OP_ATTRIBUTES_TO_GET, queryParamFeatureLicenses
                    .toArray(new String[queryParamFeatureLicenses.size()]));
        } else {
            filteredOptions.put(OperationOptions.OP_ATTRIBUTES_TO_GET, filteredAttributes);
        }
        final OperationOptions operationOptions = new OperationOptions(filteredOptions);
        // Forwards the final search result only when the caller's handler can accept it. Each
        // object is enriched before it is passed on, and the caller's boolean return goes back to
        // the superclass unchanged.
        final SearchResultsHandler wrappedHandler = new SearchResultsHandler() {
            @Override
            public void handleResult(SearchResult result) {
                if (handler instanceof SearchResultsHandler) {
                    ((SearchResultsHandler) handler).handleResult(result);
                }
            }

            @Override
            public boolean handle(ConnectorObject connectorObject) {
                // Uses the caller's original options, not the narrowed ones, so the special names
                // removed above are still seen here and filled in.
                return handler.handle(retrieveUserAssignedObjectTypeAttributes(options, connectorObject));
            }
        };
        super.executeQuery(objectClass, query, wrappedHandler, operationOptions);
    }

    /**
     * Copies every attribute of the fetched object, then adds one list attribute for each
     * requested id-list name by querying that user's assignments, which is one lookup per name per
     * user. The feature-license attribute is added as the list of licenses whose boolean attribute
     * is true; the per-license booleans also stay on the object.
     */
    private ConnectorObject retrieveUserAssignedObjectTypeAttributes(OperationOptions options,
            ConnectorObject connectorObject) {

        final String userUid = connectorObject.getUid().getUidValue();
        final ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder().add(connectorObject);
        final String[] attributesToGet =
                Optional.ofNullable(options.getAttributesToGet()).orElse(emptyArray);

        Arrays.stream(attributesToGet)
                .filter(userAssignedObjectTypes::containsKey)
                .forEach(attrName -> {
                    final List<String> refIds = userAssignedObjectTypes
                            .get(attrName)
                            .queryAllAssigned(userUid, salesforceConnector);
                    connectorObjectBuilder.addAttribute(attrName, refIds);
                });
        if (Arrays.asList(attributesToGet).contains(USER_ATTR_FEATURE_LICENSES)) {
            connectorObjectBuilder.addAttribute(USER_ATTR_FEATURE_LICENSES,
                    getAssignedFeatureLicenses(connectorObject));

        }
        return connectorObjectBuilder.build();
    }

    /**
     * Example: with configured licenses [A, B] and attributes A=true, B=false, the result is [A].
     * Only the first value of each license attribute is checked, and it must equal Boolean true.
     */
    private List<String> getAssignedFeatureLicenses(final ConnectorObject connectorObject) {
        return connectorObject.getAttributes()
                .stream()
                .filter(attr -> salesforceConnector.getFeatureLicenseList().contains(attr.getName())
                        && attr.getValue().get(0).equals(true))
                .map(Attribute::getName)
                .collect(Collectors.toList());
    }
}
