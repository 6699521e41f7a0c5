/*
 * Static helpers that translate between identity-connector attribute sets and the JSON maps a
 * Cerner personnel and organization REST service expects and returns, and that keep memberships in
 * step. On writes, requestPayload first runs validateRequestPayload, then folds __NAME__,
 * aliasType, given and family into nested "aliases" and "name" maps. On reads, convertJsonToMap
 * turns a response body into a map, and buildConnectorObject turns that map into a
 * ConnectorObject, issuing extra GET requests through the supplied connection for membership
 * attributes. getBaseEndpoint and getSearchEndPoint assemble URLs from tenant, region and object
 * class. The two public membership methods compare wanted ids with current ones and send one PUT
 * per added id and one DELETE per removed id.
 */
package org.braledex.openicf.connectors.cerner.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.cerner.CernerConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;

/**
 * This is a Utility class to handle CERNER specific operations and payloads
 */
public final class CernerUtility {

    private static final Log logger = Log.getLog(CernerUtility.class);
    /**
     * Shared Jackson mapper used for convertValue reshaping of already-parsed values;
     * convertJsonToMap creates its own mapper instead of using this one.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Throwing here means even a reflective call to the private constructor fails, so the class is
     * only ever used through its static members.
     */
    private CernerUtility() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * To validate the different object class
     *
     * @param objectClass ObjectClass
     * @param configuration CernerConfiguration
     * @param operation String - operation in which object class is validated
     */
    public static void validateObjectClass(ObjectClass objectClass, CernerConfiguration configuration, String operation) {
        // SEARCH and UPDATE accept the account class plus three custom classes matched by their
        // object class value; any other operation string accepts only the account class. The
        // comparison is case-sensitive, and a null operation throws NullPointerException before
        // any class check.
        if (operation.equals("SEARCH") || operation.equals("UPDATE")) {
            if (!(ObjectClass.ACCOUNT.equals(objectClass)) && !"__PERSONNELGROUP__".equals(objectClass.getObjectClassValue()) &&
                    !("__ORGANIZATION__".equals(objectClass.getObjectClassValue())) && !("__ORGANIZATIONGROUP__".equals(objectClass.getObjectClassValue()))) {
                // The message is built from the class's display name key, so the caller sees which
                // class was refused.
                throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass.getDisplayNameKey()));
            }
        } else {
            if (!(ObjectClass.ACCOUNT.equals(objectClass))) {
                throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass.getDisplayNameKey()));
            }
        }
    }

    /**
     * Prepare request payload for cerner create and update operation
     *
     * @param attributes Set of Attribute
     * @param configuration CernerConfiguration
     * @return Map
     */
    public static Map<String, Object> requestPayload(Set<Attribute> attributes, CernerConfiguration configuration) {
        // Validation runs first, so a null or empty set, or any attribute outside the known
        // schema, throws before any map is built.
        validateRequestPayload(attributes, configuration);
        // attributeMap is the payload returned to the caller; nameAttributeMap only carries the
        // given/family map from the __NAME__ branch to the "name" branch.
        Map<String, Object> attributeMap = new HashMap<>();
        Map<String, Object> nameAttributeMap = new HashMap<>();
        // The set has no fixed iteration order, so the __NAME__ and "name" branches may run in
        // either order. Each checks what the other has left, so the final "name" map holds the
        // "name" value with given and family laid over it in both orders.
        attributes.forEach(attribute -> {
            String attributeName = attribute.getName();
            if (attributeName.equals(Name.NAME)) {
                if (attribute.getValue() != null) {
                    // The __NAME__ value is expected as "<value>,<system>", the same form
                    // buildConnectorObject writes. For example, "123,sysA" gives alias value "123"
                    // and system "sysA"; a value without a system is refused.
                    String[] values = attribute.getValue().get(0).toString().trim().split(",");
                    // String.split drops trailing empty strings, so "123," also yields one element
                    // and is refused. ",sysA" yields ["", "sysA"] and builds an alias with an
                    // empty value. In "a,b,c" only the first two parts are used.
                    if (values.length == 1) {
                        throw new ConnectorException(configuration.getMessage("ex.invalidName", attribute.getValue().get(0)));
                    }
                    // A bare "," (the name read back from an object with no alias) or a value of
                    // "NA" (the placeholder written then) only logs a warning, so no "aliases"
                    // entry is sent for it.
                    if (values.length > 0 && !values[0].equals("NA")) {
                        // One alias entry with value and system taken from __NAME__; its "type" is
                        // filled in from aliasType during the scan below.
                        Map<String, String> requiredAttrMap = new HashMap<>();
                        requiredAttrMap.put("value", values[0]);
                        requiredAttrMap.put("system", values[1]);
                        List<Map<String, String>> aliasList = new ArrayList<>();
                        Map<String, String> name = new HashMap<>();
                        // A second pass over the whole set picks up aliasType, given and family
                        // wherever they sit in iteration order.
                        attributes.forEach(attr -> {
                            if (attr.getName().equals("aliasType")) {
                                requiredAttrMap.put("type", AttributeUtil.getAsStringValue(attr));
                            } else if (attr.getName().equals("given")) {
                                name.put("given", AttributeUtil.getAsStringValue(attr));
                            } else if (attr.getName().equals("family")) {
                                name.put("family", AttributeUtil.getAsStringValue(attr));
                            }
                        });
                        // This records given/family so that a "name" attribute processed later in
                        // the same loop can merge them in (the "name" branch below).
                        nameAttributeMap.put("name", name);
                        // A "name" map already built by the "name" branch is fuller, so it is kept
                        // rather than replaced with the bare given/family map.
                        if (!attributeMap.containsKey("name")) {
                            attributeMap.put("name", name);
                        }
                        // "aliases" is always a one-element list here, matching
                        // buildConnectorObject, which reads back only element 0.
                        aliasList.add(requiredAttrMap);
                        attributeMap.put("aliases", aliasList);
                    } else {
                        logger.warn("Please change required attribute from NA");
                    }
                }
            } else if (CernerConstants.COMPLEX_MULTI_VALUED_ATTRIBUTES.contains(attributeName)) {
                if (attributeName.equals("name")) {
                    if (attribute.getValue() != null) {
                        // The first value is reshaped into a string map, so a "name" attribute is
                        // expected to carry a single map-like value.
                        Map<String, String> nameAttr = MAPPER.convertValue(attribute.getValue().get(0), new TypeReference<Map<String, String>>() {
                        });
                        // A non-empty nameAttributeMap means the __NAME__ branch has already run;
                        // its given and family overwrite the same keys in nameAttr.
                        if (nameAttributeMap.size() > 0) {
                            Map<String, String> requiredNameAttr = MAPPER.convertValue(nameAttributeMap.get("name"), new TypeReference<Map<String, String>>() {
                            });
                            requiredNameAttr.forEach((key, val) -> nameAttr.put(key, val));
                        } else {
                            // Otherwise given and family are gathered straight from the set, so
                            // the result matches the other iteration order.
                            attributes.forEach(attr -> {
                                if (attr.getName().equals("given")) {
                                    nameAttr.put("given", AttributeUtil.getAsStringValue(attr));
                                } else if (attr.getName().equals("family")) {
                                    nameAttr.put("family", AttributeUtil.getAsStringValue(attr));
                                }
                            });
                        }
                        attributeMap.put(attributeName, nameAttr);
                    }

                } else {
                    // Other complex attributes go through as the raw list of values, unconverted.
                    attributeMap.put(attributeName, attribute.getValue());
                }

            } else if (attributeName.equals("languages")) {
                // Each language value is stringified into a new list; a null value is sent as a
                // null entry rather than dropped.
                if (attribute.getValue() != null) {
                    List<String> languages = new ArrayList<>();
                    attribute.getValue().forEach(language -> languages.add(language.toString()));
                    attributeMap.put(attribute.getName(), languages);
                } else {
                    attributeMap.put(attribute.getName(), attribute.getValue());
                }
            } else if (attributeName.equals("isManual")) {
                // isManual is the only attribute sent as a Boolean rather than a string.
                attributeMap.put(attribute.getName(), AttributeUtil.getBooleanValue(attribute));
            } else if (!CernerConstants.PERSONNEL_OTHEROBJECT_ATTRIBUTES.contains(attribute.getName())) {
                // Every remaining attribute is sent as one string. Membership attributes listed in
                // PERSONNEL_OTHEROBJECT_ATTRIBUTES are left out of the payload;
                // buildConnectorObject reads them back through getGroupIds instead.
                attributeMap.put(attribute.getName(), AttributeUtil.getAsStringValue(attribute));
            }
        });
        logger.ok("Cerner request payload: {0}", attributeMap);
        return attributeMap;
    }

    /**
     * Validate Request Payload Attributes
     * @param attributeSet Set of Attribute
     * @param configuration CernerConfiguration
     */
    public static void validateRequestPayload(Set<Attribute> attributeSet, CernerConfiguration configuration) {
        // A null set and an empty set are both refused with the same message.
        if (attributeSet == null || attributeSet.isEmpty()) {
            logger.error("Invalid attribute set in operation: {0}", attributeSet);
            throw new ConnectorException(configuration.getMessage("ex.invalidAttributeSet", attributeSet));
        }
        // The allowed names are the union of three constant sets plus organizationGroupId, which
        // is added by name.
        Set<String> schemaAttributes = new HashSet<>(CernerConstants.CERNER_OPTIONAL_ATTRIBUTES);
        schemaAttributes.addAll(CernerConstants.REQUIRED_ATTRIBUTES);
        schemaAttributes.addAll(CernerConstants.PERSONNEL_OTHEROBJECT_ATTRIBUTES);
        schemaAttributes.add("organizationGroupId");

        // All unknown attributes are collected first, so a single exception reports every unknown
        // name together.
        Set<Attribute> unKnownAttributes = attributeSet.stream()
                .filter(attr -> !schemaAttributes.contains(attr.getName())).collect(Collectors.toSet());
        if (!unKnownAttributes.isEmpty()) {
            logger.error("Unknown attribute found: {0}", unKnownAttributes);
            throw new ConnectorException(configuration.getMessage("ex.unknownAttributes", unKnownAttributes));
        }
    }

    /**
     * To convert Json Response to Map
     *
     * @param jsonResponse String
     * @param configuration CernerConfiguration
     * @return Map
     */
    public static Map<String, Object> convertJsonToMap(String jsonResponse, CernerConfiguration configuration) {
        try {
            // The body must be a JSON object. A JSON array or malformed text raises an IOException
            // subclass in Jackson, which is logged and rethrown as ConnectorException.
            return new ObjectMapper().readValue(jsonResponse, TypeFactory.defaultInstance().constructMapType(Map.class, String.class, Object.class));
        } catch (IOException ex) {
            logger.error("Exception occurred during json to map conversion: {0}", ex.getMessage());
            throw new ConnectorException(configuration.getMessage("ex.jsonToMap", ex));
        }
    }

    /**
     * Build Connector Object from requested response
     *
     * @param attributesToGet array of String
     * @param attributes Map
     * @param objectClass ObjectClass
     * @param configuration CernerConfiguration
     * @param connection CernerConnection
     * @return ConnectorObject
     */
    public static ConnectorObject buildConnectorObject(String[] attributesToGet, Map<String, Object> attributes, ObjectClass objectClass, CernerConfiguration configuration, CernerConnection connection) {
        logger.ok("Building connector object");
        ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
        // With a null attributesToGet, the loop is skipped and the object carries only object
        // class, Uid, Name and the three alias attributes.
        if (attributesToGet != null) {
            for (String attr : attributesToGet) {
                // __UID__ and __NAME__ are skipped here because they are always set after the loop
                // (setUid and setName below).
                if (!attr.equals(Uid.NAME) && !attr.equals(Name.NAME)) {
                    if (CernerConstants.COMPLEX_MULTI_VALUED_ATTRIBUTES.contains(attr)) {
                        if (attr.equals("name")) {
                            // For accounts, name is a map (given, family, formatted) and is also
                            // flattened into given, family and formattedName. Other object classes
                            // carry name as a plain string.
                            if (ObjectClass.ACCOUNT.equals(objectClass)) {
                                Map<String, String> accountMap = MAPPER.convertValue(attributes.get(attr), new TypeReference<Map<String, String>>() {
                                });
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, accountMap));
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build("given", accountMap.get("given")));
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build("family", accountMap.get("family")));
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build("formattedName", accountMap.get("formatted")));
                            } else {
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, attributes.get(attr).toString()));
                            }
                        } else if (attr.equals("dynamicOrganization")) {
                            // dynamicOrganization is exposed as a single string map.
                            Map<String, String> organizationMap = MAPPER.convertValue(attributes.get(attr), new TypeReference<Map<String, String>>() {
                            });
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, organizationMap));
                        } else if (attr.equals("aliases")) {
                            // Only the first alias is exposed. With none, a placeholder map with
                            // "NA" for type, value and system is returned, the same "NA" that
                            // requestPayload treats as no alias.
                            List<Map<String, Object>> aliasList = MAPPER.convertValue(attributes.get(attr), new TypeReference<List<Map<String, Object>>>() {
                            });
                            if (aliasList != null && aliasList.size() > 0) {
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, aliasList.get(0)));
                            } else {
                                Map<String, Object> aliasMap = new HashMap<>();
                                aliasMap.put("type", "NA");
                                aliasMap.put("value", "NA");
                                aliasMap.put("system", "NA");
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, aliasMap));
                            }
                        } else {
                            // Any other complex attribute is kept as a list of maps and left off
                            // the object when the list is absent or empty.
                            List<Map<String, Object>> personnelList = MAPPER.convertValue(attributes.get(attr), new TypeReference<List<Map<String, Object>>>() {
                            });
                            if (personnelList != null && personnelList.size() > 0) {
                                connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, personnelList));
                            }
                        }
                    } else if (!"languages".equals(attr) && !"coverageAreaPostalCodes".equals(attr)) {
                        if (CernerConstants.PERSONNEL_OTHEROBJECT_ATTRIBUTES.contains(attr)) {
                            // Membership attributes are fetched live instead of read from the map.
                            // For an account with id 42, personnelGroupId queries
                            // "<base>/personnel-groups?memberPersonnelId=42" and any other such
                            // attribute queries the organizations endpoint the same way. A
                            // non-account object queries
                            // "<base>/organization-groups/<id>/organizations".
                            List<String> otherObjectList = ObjectClass.ACCOUNT.equals(objectClass) ? getGroupIds(attributes.get("id").toString(), getBaseEndpoint(configuration.getTenant(), configuration.getRegion(), ("personnelGroupId".equals(attr) ? "__PERSONNELGROUP__" : "__ORGANIZATION__")), connection, configuration, ObjectClass.ACCOUNT_NAME)
                                    : getGroupIds(attributes.get("id").toString(), getBaseEndpoint(configuration.getTenant(), configuration.getRegion(), "__ORGANIZATIONGROUP__"), connection, configuration, "__ORGANIZATIONGROUP__");
                            // The list is added even when empty, so the attribute is present with
                            // no values.
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, otherObjectList));
                        } else {
                            // Absent or null plain attributes are left off the object entirely.
                            if (attributes.get(attr) != null) {
                                if (attr.equals("isManual")) {
                                    // isManual keeps the parsed JSON value; every other plain
                                    // attribute is stringified.
                                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, attributes.get(attr)));
                                } else {
                                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, attributes.get(attr).toString()));
                                }
                            }
                        }
                    } else {
                        // languages and coverageAreaPostalCodes are reshaped into string lists.
                        List<String> attrList = MAPPER.convertValue(attributes.get(attr), new TypeReference<List<String>>() {
                        });
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, attrList));
                    }
                }
            }
        }
        connectorObjectBuilder.setObjectClass(objectClass);
        // The response map must contain "id"; the Uid is its string form.
        connectorObjectBuilder.setUid(attributes.get("id").toString());
        // Aliases are read again here regardless of attributesToGet, so Name and the alias
        // attributes are always present.
        List<Map<String, Object>> aliasList = MAPPER.convertValue(attributes.get("aliases"), new TypeReference<List<Map<String, Object>>>() {
        });
        if (aliasList != null && aliasList.size() > 0) {
            Map<String, Object> alias = aliasList.get(0);
            // For {"type":"X","value":"123","system":"sysA"}, Name becomes "123,sysA", the form
            // requestPayload splits back. A missing value or system shows up as "null" in the
            // concatenated string.
            String nameAttr = alias.get("value") + "," + alias.get("system");
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasType", alias.get("type")));
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasValue", alias.get("value")));
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasSystem", alias.get("system")));
            connectorObjectBuilder.setName(nameAttr);
        } else {
            // With no alias, or no aliases field, the Name is just "," and the alias attributes
            // are the "NA" placeholders.
            connectorObjectBuilder.setName(",");
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasType", "NA"));
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasValue", "NA"));
            connectorObjectBuilder.addAttribute(AttributeBuilder.build("aliasSystem", "NA"));
        }
        return connectorObjectBuilder.build();
    }

    /**
     * To get the search end point via query params for search operation
     *
     * @param endpoint String
     * @param objectClass String
     * @param filter String
     * @param offset Integer
     * @param limit Integer
     * @param orderbyKey String
     * @return String
     */
    public static String getSearchEndPoint(String endpoint, String objectClass, String filter, Integer offset, Integer limit, String orderbyKey) {
        // Built incrementally; only the branch taken depends on whether the filter is null, empty
        // or non-empty.
        StringBuffer searchUrl = new StringBuffer();
        searchUrl.append(endpoint);
        // A non-empty filter is appended verbatim. "?" is inserted only when the filter has no
        // "/", so "name=foo" gives "E?name=foo" while "/77" extends the path to "E/77".
        if (filter != null && !filter.isEmpty()) {
            if (!filter.contains("/")) {
                searchUrl.append("?");
            }
            searchUrl.append(filter);
        } else if (filter == null) {
            // A null filter means a paged listing, and limit must then be non-null, since it is
            // unboxed here. For limit 0, offset null, the account class and no sort key, the
            // result is "E?limit=<DEFAULT_LIMIT>&offset=<DEFAULT_OFFSET>&orderBy=formattedName".
            searchUrl.append("?").append("limit=");
            if (limit > 0) {
                searchUrl.append(limit);
            } else {
                searchUrl.append(CernerConstants.DEFAULT_LIMIT);
            }
            searchUrl.append("&offset=");
            if (offset != null) {
                searchUrl.append(offset);
            } else {
                searchUrl.append(CernerConstants.DEFAULT_OFFSET);
            }
            // The default sort key differs by class: formattedName for accounts, name for the
            // others. An explicit orderbyKey overrides either.
            if (objectClass.equals(ObjectClass.ACCOUNT_NAME)) {
                searchUrl.append("&orderBy=");
                if (orderbyKey != null) {
                    searchUrl.append(orderbyKey);
                } else {
                    searchUrl.append("formattedName");
                }
            } else {
                searchUrl.append("&orderBy=");
                if (orderbyKey != null) {
                    searchUrl.append(orderbyKey);
                } else {
                    searchUrl.append("name");
                }
            }
        } else if (filter.isEmpty()) {
            // An empty but non-null filter discards the endpoint and yields an empty string.
            searchUrl = new StringBuffer();
        }
        return searchUrl.toString();
    }

    /**
     * To get Base Endpoint
     *
     * @param tenant String
     * @param region String
     * @param objectClass String
     * @return String
     */
    public static String getBaseEndpoint(String tenant, String region, String objectClass) {
        StringBuilder endpoint = new StringBuilder();
        endpoint.append("https://").append(tenant).append(".").append("api").append(".").append(region).append(".");
        if (objectClass.equals(ObjectClass.ACCOUNT_NAME)) {
            endpoint.append("healtheintent.com/personnel/v1/personnel");
        } else if (objectClass.equals("__PERSONNELGROUP__")) {
            endpoint.append("healtheintent.com/personnel/v1/personnel-groups");
        } else if (objectClass.equals("__ORGANIZATION__")) {
            endpoint.append("healtheintent.com/organization/v1/organizations");
        } else if (objectClass.equals("__ORGANIZATIONGROUP__")) {
            endpoint.append("healtheintent.com/organization/v1/organization-groups");
        }
        return endpoint.toString();
    }

    /**
     * To get the type of the Attribute
     *
     * @param attr String
     * @param objectClass String
     * @return Class
     */
    public static Class<?> getAttributeType(String attr, String objectClass) {
        // These types mirror buildConnectorObject: isManual is Boolean, and complex attributes are
        // Map, except name outside the account class, which is a plain string there.
        if ("isManual".equals(attr)) {
            return Boolean.class;
        } else if (CernerConstants.COMPLEX_MULTI_VALUED_ATTRIBUTES.contains(attr)) {
            if ("name".equals(attr) && !objectClass.equals(ObjectClass.ACCOUNT_NAME)) {
                return String.class;
            } else {
                return Map.class;
            }
        } else {
            return String.class;
        }
    }

    /**
     * To add or Remove Personnel Group or Organization Member to group
     *
     * @param attribute Attribute
     * @param uid Uid
     * @param connection CernerConnection
     * @param configuration CernerConfiguration
     * @param operation String
     * @param objectClass String
     */
    public static void addOrRemovePersonnelGroupOrOrganizationMember(Attribute attribute, Uid uid, CernerConnection connection, CernerConfiguration configuration, String operation, String objectClass) {
        // The endpoint comes from the object class passed in, so the same diff logic serves both
        // personnel groups and organizations.
        String baseEndpoint = CernerUtility.getBaseEndpoint(configuration.getTenant(), configuration.getRegion(), objectClass);
        List<String> updateGroupIds = new ArrayList<>();
        // The attribute must have a non-null value list; each id is stringified before comparison.
        attribute.getValue().forEach(groupId -> updateGroupIds.add(groupId.toString()));
        if (updateGroupIds != null) {
            // CREATE adds every listed id without reading current memberships first, as a new
            // object has none to compare.
            if (operation.equals("CREATE")) {
                CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(baseEndpoint, updateGroupIds, uid.getUidValue(), connection, "ADD");
            } else {
                // Current ids are read through "<base>?memberPersonnelId=<uid>". List equality is
                // order-sensitive, so the same ids in another order still go through the diff,
                // which then finds nothing to send.
                List<String> currentGroupIds = CernerUtility.getGroupIds(uid.getUidValue(), baseEndpoint, connection, configuration, ObjectClass.ACCOUNT_NAME);
                if (!currentGroupIds.equals(updateGroupIds)) {
                    // For current [a, b] and wanted [b, c], the common part is [b], so c is added
                    // and a is removed.
                    List<String> commonGroupIds = updateGroupIds.stream().filter(commonGroupId -> currentGroupIds.contains(commonGroupId)).collect(Collectors.toList());
                    updateGroupIds.removeAll(commonGroupIds);
                    currentGroupIds.removeAll(commonGroupIds);
                    // Adds are sent before removals, each call handling its ids one at a time.
                    if (!updateGroupIds.isEmpty()) {
                        CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(baseEndpoint, updateGroupIds, uid.getUidValue(), connection, "ADD");
                    }
                    if (!currentGroupIds.isEmpty()) {
                        CernerUtility.addOrRemovePersonnelGroupOrOrganizationMember(baseEndpoint, currentGroupIds, uid.getUidValue(), connection, "REMOVE");
                    }
                }
            }
        }
    }

    /**
     * To add or Remove Organization Group to group Member
     *
     * @param attribute Attribute
     * @param uid Uid
     * @param connection CernerConnection
     * @param configuration CernerConfiguration
     * @param operation String
     * @param baseEndpoint String
     */
    public static void addOrRemoveOrganizationGroupMember(Attribute attribute, Uid uid, CernerConnection connection, CernerConfiguration configuration, String operation, String baseEndpoint) {
        // The caller supplies the endpoint here. Ids are appended under the Uid's own path,
        // "<base>/<uid>/organizations/<id>", instead of the member path used by the other method.
        List<String> updateGroupIds = new ArrayList<>();
        attribute.getValue().forEach(groupId -> updateGroupIds.add(groupId.toString()));
        if (updateGroupIds != null) {
            if (operation.equals("CREATE")) {
                CernerUtility.addOrRemoveOrganizationMember(baseEndpoint, updateGroupIds, uid.getUidValue(), connection, "ADD");
            } else {
                // Current ids come from "<base>/<uid>/organizations" because a non-account class
                // is passed to getGroupIds.
                List<String> currentGroupIds = CernerUtility.getGroupIds(uid.getUidValue(), baseEndpoint, connection, configuration, "__ORGANIZATIONGROUP__");
                if (!currentGroupIds.equals(updateGroupIds)) {
                    // Same diff as the personnel variant: ids present in both lists are dropped
                    // from each, leaving only additions and removals.
                    List<String> commonGroupIds = updateGroupIds.stream().filter(commonGroupId -> currentGroupIds.contains(commonGroupId)).collect(Collectors.toList());
                    updateGroupIds.removeAll(commonGroupIds);
                    currentGroupIds.removeAll(commonGroupIds);
                    if (!updateGroupIds.isEmpty()) {
                        CernerUtility.addOrRemoveOrganizationMember(baseEndpoint, updateGroupIds, uid.getUidValue(), connection, "ADD");
                    }
                    if (!currentGroupIds.isEmpty()) {
                        CernerUtility.addOrRemoveOrganizationMember(baseEndpoint, currentGroupIds, uid.getUidValue(), connection, "REMOVE");
                    }
                }
            }
        }
    }

    /**
     * To Fetch personnelGroupId or OrganizationId via for the given Uid
     *
     * @param uid String
     * @param baseEndpoint String
     * @param connection CernerConnection
     * @param configuration CernerConfiguration
     * @param objectClass String
     * @return List of String
     */
    private static List<String> getGroupIds(String uid, String baseEndpoint, CernerConnection connection, CernerConfiguration configuration, String objectClass) {
        List<String> ids = new ArrayList<>();
        List<Map<String, Object>> responseList = new ArrayList<>();
        // The account class, matched case-insensitively, queries by member id; any other class
        // lists the organizations under the Uid's own path.
        String response = connection.executeRequest(objectClass.equalsIgnoreCase(ObjectClass.ACCOUNT_NAME) ? baseEndpoint + "?memberPersonnelId=" + uid : baseEndpoint + "/" + uid + "/organizations", null, CernerConnection.HttpOperationType.GET);
        // A response with an "error" member, the not-found answer to a GET, is logged and thrown.
        Map<String, Object> responsePayload = convertJsonToMap(response, configuration);
        if (responsePayload.containsKey("error")) {
            logger.error("Error: {0} while fetching the group data with search URL: {1}", response, baseEndpoint);
            throw new UnknownUidException(configuration.getMessage("ex.unknownUid", response));
        } else {
            // Collection responses wrap their results in "items"; any other object is treated as a
            // single item.
            if (responsePayload.containsKey("items")) {
                responseList = MAPPER.convertValue(responsePayload.get("items"), new TypeReference<List<Map<String, Object>>>() {
                });
            } else {
                responseList.add(responsePayload);
            }
            logger.ok("responsePayload: {0}", responsePayload);
        }
        // Every item must carry an "id"; only the ids are returned, in response order.
        responseList.forEach(attributes -> {
            ids.add(attributes.get("id").toString());
        });
        return ids;
    }

    /**
     * To add or Remove Personnel Group or Organization Member to group
     *
     * @param baseEndpoint String
     * @param groupIds List of String
     * @param uid String
     * @param connection CernerConnection
     * @param operation String
     */
    private static void addOrRemovePersonnelGroupOrOrganizationMember(String baseEndpoint, List<String> groupIds, String uid, CernerConnection connection, String operation) {
        // One request is sent per id: PUT for "ADD" and DELETE for any other operation string.
        if (groupIds != null) {
            for (Object groupId : groupIds) {
                StringBuilder baseURL = new StringBuilder();
                // The URL is "<base>/<groupId>/members/<uid>", placing the member under each
                // group.
                baseURL.append(baseEndpoint).append("/").append(groupId).append("/members/").append(uid);
                String response = connection.executeRequest(baseURL.toString(), null, operation.equals("ADD") ? CernerConnection.HttpOperationType.PUT : CernerConnection.HttpOperationType.DELETE);
                // A null response, meaning no body, counts as success. Any body is logged and thrown
                // as an error.
                if (response == null) {
                    logger.ok("Adding or removing personnel group or organization member succeeded");
                } else {
                    logger.error("Error while adding or removing personnel group or organization member: {0}", response);
                    // Throwing stops the loop, so ids handled before the failing one stay changed.
                    throw new ConnectorException("Error while adding or removing personnel group or organization member: " + response);
                }
            }
        }
    }

    /**
     * To add or Remove Organization member to groups
     *
     * @param baseEndpoint String
     * @param groupIds List of String
     * @param uid String
     * @param connection CernerConnection
     * @param operation String
     */
    private static void addOrRemoveOrganizationMember(String baseEndpoint, List<String> groupIds, String uid, CernerConnection connection, String operation) {
        if (groupIds != null) {
            for (Object groupId : groupIds) {
                StringBuilder baseURL = new StringBuilder();
                // The path is reversed from the method above,
                // "<base>/<uid>/organizations/<groupId>". A null response counts as success here
                // too, and the first response with a body stops the loop with an exception.
                baseURL.append(baseEndpoint).append("/").append(uid).append("/organizations/").append(groupId);
                String response = connection.executeRequest(baseURL.toString(), null, operation.equals("ADD") ? CernerConnection.HttpOperationType.PUT : CernerConnection.HttpOperationType.DELETE);
                if (response == null) {
                    logger.ok("Adding or removing organization group member succeeded");
                } else {
                    logger.error("Error while adding or removing organization group member: {0}", response);
                    throw new ConnectorException("Error while adding or removing organization group member: " + response);
                }
            }
        }
    }
}
