/*
 * Converts between OpenICF connector attributes and the request and response shapes of the Epic
 * REST API, and turns CSV rows into connector objects. On the way out, buildRequestPayload first
 * runs validateRequestPayload, then renames each attribute through SPECIAL_ATTR_MAP and wraps
 * identifiers as {ID, Type: External} maps. buildSerRequestPayload instead builds a list of
 * "fieldNumber,value" strings. On the way back, buildConnectorObject, buildResponseObject,
 * resultObjectBuilder and buildCsvObject each read a different result layout and set Name and Uid
 * from it. The remaining helpers call Epic endpoints through EpicConnection for passwords, user
 * groups and import logs, sign an RSA JWT for the token request, and derive schema info from CSV
 * headers. All members are static and share one logger and one ObjectMapper; no other state is
 * kept between calls.
 */
package org.braledex.openicf.connectors.epic.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.epic.EpicConfiguration;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Utility class
 */
public final class EpicUtility {

    private static Log log = Log.getLog(EpicUtility.class);
    /**
     * Shared by every method for convertValue, which reshapes loosely typed response values (maps,
     * lists, strings) into typed collections. It is never reconfigured after creation, so sharing
     * it across calls is acceptable for Jackson.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Private constructor for Utility class to prevent object instantiation
     */
    private EpicUtility() {
        //Private constructor for Utility class to prevent object instantiation
        throw new IllegalStateException("Utility class");
    }

    /**
     * Get the String representation of Exception
     *
     * @param ex exception
     * @return string
     */
    public static String getErrorTrace(Exception ex) {
        // Writes the full stack trace, including any causes, into an in-memory writer, so a logger
        // can record it as one string.
        StringWriter errorTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(errorTrace));
        return errorTrace.toString();
    }

    /**
     * Builds the request payload from the given attributes.
     * Special attributes are mapped to their Epic names and complex attributes are converted to nested maps.
     *
     * @param attributesSet attribute set
     * @return attributes MAP
     */
    public static Map<String, Object> buildRequestPayload(Set<Attribute> attributesSet, EpicConfiguration configuration) {
        // Validation runs before any mapping, so one unknown attribute name aborts the whole
        // request and no partial payload is built.
        validateRequestPayload(attributesSet, configuration);
        log.info("Epic Request Payload validated");
        Map<String, Object> attributesMap = new HashMap<>();
        Map<String, String> userComplexNameMap = new HashMap<>();
        // Each attribute is keyed by its Epic name from SPECIAL_ATTR_MAP, or by its own name when
        // it has no entry. The branches below are tested in order, so only the first matching
        // branch handles an attribute.
        attributesSet.forEach(attr -> {
            String attrName = EpicConstants.SPECIAL_ATTR_MAP.getOrDefault(attr.getName(), attr.getName());
            // Group name and Name attributes are never written into the payload body.
            if (!(attrName.equals(ObjectClass.GROUP_NAME) || attrName.equals(Name.NAME))) {
                // Only the first value of a complex attribute is converted into a nested map, and
                // any further values are dropped. A complex attribute with an empty value list
                // falls through to the later branches.
                if (EpicConstants.EPIC_COMPLEX_TYPE_ATTR_SET.contains(attrName) && attr.getValue().size() > 0) {
                    Map<String, Object> attrMap = objectMapper.convertValue(attr.getValue().get(0), new TypeReference<Map<String, Object>>() {});
                    attributesMap.put(attrName, attrMap);
                } else if (attrName.equals(OperationalAttributes.PASSWORD_NAME)) {
                    // The guarded password can only be read inside the access callback, so the
                    // plain string is put into the map from within it.
                    AttributeUtil.getGuardedStringValue(attr).access(passwordCharArr -> attributesMap.put(attrName, new String(passwordCharArr)));
                } else if (EpicConstants.USER_COMPLEX_NAME_ATTRS.contains(attrName)) {
                    // Name parts are gathered separately and nested together under UserComplexName
                    // after the loop, so the order of the attribute set does not matter.
                    userComplexNameMap.put(attrName, AttributeUtil.getAsStringValue(attr));
                } else if (attrName.equals("DefaultLoginDepartmentID") || attrName.equals("PrimaryManager")) {
                    // The single value is wrapped as an external identifier. For example,
                    // PrimaryManager "E100" is sent as {"ID": "E100", "Type": "External"}.
                    Map<String, String> externalIdMap = new HashMap<>();
                    externalIdMap.put("ID", AttributeUtil.getAsStringValue(attr));
                    externalIdMap.put("Type", "External");
                    attributesMap.put(attrName, externalIdMap);
                } else if (attrName.equals("DefaultTemplateID")) {
                    // DefaultTemplateID is not sent under its own name. One template map is reused
                    // as DefaultTemplateID, as AppliedTemplateID and as the only entry of
                    // AvailableLinkableTemplates, all under LinkedTemplatesConfig.
                    Map<String, Object> configMap = new HashMap<>();
                    Map<String, Object> templateMap = new HashMap<>();
                    templateMap.put("ID", AttributeUtil.getAsStringValue(attr));
                    templateMap.put("Type", "External");
                    configMap.put("DefaultTemplateID", templateMap);
                    configMap.put("AppliedTemplateID", templateMap);
                    List<Map<String, Object>> templatesList = new ArrayList<>();
                    templatesList.add(templateMap);
                    configMap.put("AvailableLinkableTemplates", templatesList);
                    attributesMap.put("LinkedTemplatesConfig", configMap);
                } else if (attrName.equals("UserSubtemplateIDs") || attrName.equals("UsersManagers")) {
                    // A null value list leaves the key out of the payload. Otherwise each value
                    // becomes an entry that pairs an External identifier with a 1-based Index in
                    // list order: ["A", "B"] gives A at Index 1 and B at Index 2.
                    List<Object> ids = attr.getValue();
                    if (ids != null) {
                        List<Map<String, Object>> idsList = new ArrayList<>();
                        int index = 1;
                        for (Object idObject : ids) {
                            // Each value is converted to a String by Jackson rather than cast, so
                            // a value that is not textual is coerced or fails here.
                            String id = objectMapper.convertValue(idObject, new TypeReference<String>() {});
                            Map<String, Object> attributeEntry = new HashMap<>();
                            Map<String, Object> identifierEntry = new HashMap<>();
                            identifierEntry.put("ID", id);
                            identifierEntry.put("Type", "External");
                            attributeEntry.put("Identifier", identifierEntry);
                            attributeEntry.put("Index", index);
                            index++;
                            idsList.add(attributeEntry);
                        }
                        attributesMap.put(attrName, idsList);
                    }
                } else if (attrName.equals("Provider")) {
                    // Provider is sent under the key LinkedProviderID, which is also where
                    // buildConnectorObject reads it back.
                    Map<String, Object> providerMap = new HashMap<>();
                    providerMap.put("ID", AttributeUtil.getAsStringValue(attr));
                    providerMap.put("Type", "External");
                    attributesMap.put("LinkedProviderID", providerMap);
                } else if (EpicConstants.EPIC_MULTI_VALUED_ATTR_SET.contains(attrName)) {
                    if (attr.getValue() != null) {
                        // Multi-valued attributes are sent as the raw value list, without
                        // conversion.
                        attributesMap.put(attrName, attr.getValue());
                    }
                } else if (EpicConstants.BOOLEAN_ATTR_SET.contains(attrName)) {
                    // Boolean attributes are sent as Boolean values rather than as text.
                    attributesMap.put(attrName, AttributeUtil.getBooleanValue(attr));
                } else if (attr.getName().equals("ContactDate")) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                    Date currentDate = new Date();
                    attributesMap.put(attr.getName(),formatter.format(currentDate));
                }  else {
                    // Any attribute not handled above is sent as a single string value.
                    attributesMap.put(attrName, AttributeUtil.getAsStringValue(attr));
                }
            }
        });

        // UserComplexName is added only when at least one name part was present, so an update
        // without name parts leaves it out of the payload.
        if (!userComplexNameMap.isEmpty()) {
            attributesMap.put("UserComplexName", userComplexNameMap);
        }
        return attributesMap;
    }

    /**
     * This method is used to validate the presence of required attributes in attribute set for create operation
     *
     * @param attributesSet Attributes for Create operation
     * @param configuration
     */
    public static void validateCreateRequestRequiredAttributeInPayload(Set<Attribute> attributesSet,
                                                                       EpicConfiguration configuration) {
        // A null or empty attribute set is rejected with ex.invalidCreateAttr before any name
        // check.
        if (attributesSet != null && !attributesSet.isEmpty()) {
            // The check uses the connector attribute names as received, not the Epic names
            // produced by SPECIAL_ATTR_MAP.
            Set<String> attributesNameSet = attributesSet.stream().map(attr -> attr.getName()).collect(Collectors.toSet());
            if (!attributesNameSet.containsAll(EpicConstants.EPIC_MANDATORY_ATTRIBUTES)) {
                // The missing names are the mandatory set minus the names present. For example,
                // mandatory {A, B, C} and present {A, X} report {B, C}. Extra names are not
                // checked here.
                Set<String> missingReqAttrs = new HashSet<>(EpicConstants.EPIC_MANDATORY_ATTRIBUTES);
                missingReqAttrs.removeAll(attributesNameSet);
                log.error("Missing Required attribute in Create Operation: {0}", missingReqAttrs);
                throw new ConnectorException(configuration.getMessage("ex.missingCreateAttr", missingReqAttrs));
            }
        } else {
            log.error("Invalid Attribute set in Create Operation: {0}", attributesSet);
            throw new ConnectorException(configuration.getMessage("ex.invalidCreateAttr", attributesSet));
        }
    }

    /**
     * This method is used to reject attributes that are neither mandatory nor optional schema attributes
     *
     * @param attributesSet Attributes of the request
     * @param configuration
     */
    public static void validateRequestPayload(Set<Attribute> attributesSet, EpicConfiguration configuration) {
        // The allowed names are the union of the mandatory and optional sets. The check runs on
        // connector names before any renaming, and every unknown attribute is listed in one
        // exception.
        Set<String> schemaAttributes = new HashSet<>(EpicConstants.EPIC_MANDATORY_ATTRIBUTES);
        schemaAttributes.addAll(EpicConstants.EPIC_OPTIONAL_ATTRIBUTES);
        Set<Attribute> unknownAttrs = attributesSet.stream().filter(attr -> !schemaAttributes.contains(attr.getName())).collect(Collectors.toSet());
        if (!unknownAttrs.isEmpty()) {
            log.error("Unknown attributes found: {0}", unknownAttrs);
            throw new ConnectorException(configuration.getMessage("ex.unknownAttr", unknownAttrs));
        }
    }

    /**
     * This method validate the object class passed in request
     *
     * @param objectClass   ObjectClass
     * @param configuration
     */
    public static void validateObjectClass(ObjectClass objectClass, EpicConfiguration configuration) {
        // The object class value must be one of the known Epic classes.
        if (!EpicConstants.EPIC_OBJECTCLASS_SET.contains(objectClass.getObjectClassValue())) {
            log.error("ObjectClass {0} is invalid", objectClass.getObjectClassValue());
            throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass));
        }
        // Classes backed by CSV files also need a non-blank file path from getCsvObjectPath. A
        // class with no configured path is reported as invalid instead of failing later when its
        // file is read.
        if (EpicConstants.EPIC_CSV_OBJECTS_SET.contains(objectClass.getObjectClassValue())
                && StringUtil.isBlank(getCsvObjectPath(objectClass.getObjectClassValue(), configuration))) {
            log.error("CSVObjectClass {0} is invalid", objectClass.getObjectClassValue());
            throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass));
        }
    }

    /**
     * This method builds the connector object according to attributes to get
     *
     * @param result          result from epic system
     * @param objectClass     object class
     * @param attributesToGet attributes to get from epic
     * @param configuration
     * @return connector object
     */
    public static ConnectorObject buildConnectorObject(Map<String, Object> result, ObjectClass objectClass, String[] attributesToGet, EpicConfiguration configuration) {
        // The array is cast to Object so the logger receives it as one argument instead of
        // spreading it as varargs.
        log.info("Building Connector Object with the following Attributes to Get {0}", (Object) attributesToGet);
        ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
        Map<String, String> uidMap = new HashMap<>();
        Map<String, Object> userComplexName = new HashMap<>();
        // With no identifier list in the result, the method returns null instead of an object, so
        // callers must handle null.
        if (result.get(EpicConstants.EPIC_ATTR_MAP.get("uidList")) == null) {
            return null;
        }
        // The identifier list holds {Type, ID} maps. The External entry supplies the uid, and an
        // entry whose Type equals the Epic mapping of Name supplies "name". When several entries
        // match, the last one wins.
        List<Map<String, String>> userIdMapList = objectMapper.convertValue(result.get(EpicConstants.EPIC_ATTR_MAP.get("uidList")),
                new TypeReference<List<Map<String, String>>>() {});
        userIdMapList.forEach(userIdMap -> {
            // Every entry must carry a Type. External is matched ignoring case, but the name type
            // is matched exactly.
            if (userIdMap.get("Type").equalsIgnoreCase("External")) {
                uidMap.put("uid", userIdMap.get("ID"));
            }
            if (userIdMap.get("Type").equals(EpicConstants.SPECIAL_ATTR_MAP.get(Name.NAME))) {
                uidMap.put("name", userIdMap.get("ID"));
            }
        });
        // Without attributes to get, only Name, Uid and the object class are set.
        if (attributesToGet != null) {
            for (String attrName : attributesToGet) {
                // Complex attributes are returned as the raw response value and skipped when it is
                // absent.
                if (EpicConstants.EPIC_COMPLEX_TYPE_ATTR_SET.contains(attrName)) {
                    if (result.get(attrName) != null) {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get(attrName)));
                    }
                } else if (attrName.equals("DefaultTemplateID")) {
                    // This reverses the outbound shape. DefaultTemplateID is read from
                    // LinkedTemplatesConfig, where it is a list of identifiers, and the first
                    // External one supplies the value.
                    Map<String, Object> configMap = objectMapper.convertValue(result.get("LinkedTemplatesConfig"), new TypeReference<Map<String, Object>>() {});
                    List<Map<String, Object>> templateList = objectMapper.convertValue(configMap.get("DefaultTemplateID"), new TypeReference<List<Map<String, Object>>>() {});
                    Map<String, Object> templateMap = templateList.stream().filter(attr -> attr.get("Type").equals("External"))
                            .findFirst().orElse(null);
                    if (templateMap != null) {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, templateMap.get("ID")));
                    }
                } else if (attrName.equals("UserSubtemplateIDs") || attrName.equals("UsersManagers")) {
                    // Each response entry carries an Identifiers list, and its External ID is
                    // collected. Entries without one add nothing, so the attribute can be an empty
                    // list when the response list is non-empty but none of them match.
                    List<Map<String, Object>> list = objectMapper.convertValue(result.get(attrName), new TypeReference<List<Map<String, Object>>>() {});
                    List<String> idsList = new ArrayList<>();
                    if (list != null && list.size() > 0) {
                        list.forEach(subTemplateObject -> {
                            Map<String, Object> idMap = objectMapper.convertValue(subTemplateObject.get("Identifiers"), new TypeReference<List<Map<String, Object>>>() {})
                                    .stream().filter(record -> record.get("Type").equals("External"))
                                    .findFirst().orElse(null);
                            if (idMap != null) {
                                idsList.add(idMap.get("ID").toString());
                            }
                        });
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName,
                                objectMapper.convertValue(idsList, new TypeReference<List<String>>() {})));
                    }
                } else if (EpicConstants.USER_COMPLEX_NAME_ATTRS.contains(attrName)) {
                    // UserComplexName is converted once, on the first name part requested, and
                    // then reused for the remaining parts.
                    if (userComplexName.isEmpty()) {
                        userComplexName = objectMapper.convertValue(result.get("UserComplexName"), new TypeReference<Map<String, Object>>() {});
                    }
                    if (userComplexName.get(attrName) != null) {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userComplexName.get(attrName).toString()));
                    }
                } else if(attrName.equals("DefaultLoginDepartmentID") || attrName.equals("PrimaryManager")) {
                    // The response holds a list of identifiers for these attributes. The value is
                    // the ID of an External entry, and nothing is added when there is none.
                    List<Map<String, Object>> complexList = objectMapper.convertValue(result.get(attrName), new TypeReference<List<Map<String, Object>>>() {});
                    if (complexList != null && complexList.size() > 0) {
                        Map<String, Object> attributeMap = complexList.stream().filter(record -> record.get("Type").equals("External"))
                                .findAny().orElse(null);
                        if (attributeMap != null) {
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, attributeMap.get("ID")));
                        }
                    }
                } else if (EpicConstants.EPIC_MULTI_VALUED_ATTR_SET.contains(attrName) || attrName.equals(ObjectClass.GROUP_NAME) || attrName.equals("CategoryReportGrouper6")) {
                    // These attributes are converted to a list of strings and added even when the
                    // response has no value for them.
                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, objectMapper.convertValue(result.get(attrName), new TypeReference<List<String>>() {})));
                } else if (attrName.contains("Provider")) {
                    List<Map<String, Object>> providerValue = objectMapper.convertValue(result.get("LinkedProviderID"), new TypeReference<List<Map<String, Object>>>() {});
                    if (providerValue != null && providerValue.size() > 0) {
                        Map<String, Object> providerMap = providerValue.stream().filter(record -> record.get("Type").equals("External"))
                                .findAny().orElse(null);
                        if (providerMap != null) {
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, providerMap.get("ID")));
                        }
                    }
                } else if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
                    // The status value is found through EPIC_ATTR_MAP and cast to boolean, so the
                    // response must hold a Boolean there.
                    connectorObjectBuilder.addAttribute(AttributeBuilder.buildEnabled((boolean) result.get(EpicConstants.EPIC_ATTR_MAP.get("status"))));
                } else if (attrName.equals(Name.NAME) || attrName.equals(Uid.NAME)) {
                    // Name and Uid are set from the uid list below
                }
                else {
                    // Plain attributes are skipped when null or empty text. Those in the boolean
                    // set are parsed from their text, so "TRUE" or "true" give true and any other
                    // text gives false.
                    Object value = result.get(attrName);
                    if (value != null && !value.toString().isEmpty()) {
                        if (EpicConstants.BOOLEAN_ATTR_SET.contains(attrName)) {
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Boolean.valueOf(value.toString())));
                        } else {
                            connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, value));
                        }
                    } else if (attrName.equals("UserID") && uidMap.get("uid") != null && !uidMap.get("uid").isEmpty()) {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, uidMap.get("uid")));
                    }
                }
            }
        }
        // Name and Uid both come from the External identifier. The "name" entry collected above
        // does not affect them.
        connectorObjectBuilder.setName(uidMap.get("uid")).setUid(uidMap.get("uid"));
        connectorObjectBuilder.setObjectClass(objectClass);
        return connectorObjectBuilder.build();
    }

    /**
     * This method makes the setPassword api call to the Epic system.
     *
     * @param connection
     * @param password
     * @param userId
     * @param configuration
     */
    public static void setUserPassword(EpicConnection connection, String password, String userId, EpicConfiguration configuration) {
        // The user ID travels as a request parameter, while the body states that it is an External
        // ID and carries the new password in plain text for the PUT.
        Map<String, Object> paramRequestMap = new HashMap<>();
        Map<String, Object> bodyRequestMap = new HashMap<>();
        paramRequestMap.put("UserID", userId);
        bodyRequestMap.put("UserIDType", "External");
        bodyRequestMap.put("NewPassword", password);
        connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2012/Security/PersonnelManagement/SetUserPassword/Personnel/User/EpicPassword",
                EpicConnection.HttpOperationType.PUT, paramRequestMap, bodyRequestMap, Boolean.TRUE);
    }

    /**
     * This method makes the ViewUserGroups API call to the Epic system
     *
     * @param connection
     * @param userId
     * @param configuration
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static List<String> getUserGroups(EpicConnection connection, String userId, EpicConfiguration configuration) throws Exception {
        // The user is identified in the body as an External ID. The UserGroups field of the POST
        // response is converted to a list of strings, and an absent field gives null.
        Map<String, Object> paramRequestMap = new HashMap<>();
        Map<String, Object> bodyRequestMap = new HashMap<>();
        Map<String, String> innerRequestMap = new HashMap<>();
        innerRequestMap.put("ID", userId);
        innerRequestMap.put("Type", "External");
        bodyRequestMap.put("UserID", innerRequestMap);
        return objectMapper.convertValue(connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2016/Security/PersonnelManagement/ViewUserGroups/Personnel/User/Groups/View",
                EpicConnection.HttpOperationType.POST, paramRequestMap, bodyRequestMap, false).get("UserGroups"), new TypeReference<List<String>>() {});
    }

    /**
     * This method makes the Updateusergroups API call to the Epic system
     *
     * @param connection
     * @param userId
     * @param userGroupsName
     * @param configuration
     * @throws Exception
     */
    public static void setUserGroups(EpicConnection connection, String userId, List<Object> userGroupsName, EpicConfiguration configuration) throws Exception {
        // Each group value is sent as its toString form, in the order given. An empty input sends
        // an empty UserGroups list.
        List<String> userGroupsId = new ArrayList<>();
        Map<String, Object> bodyRequestMap = new HashMap<>();
        Map<String, String> innerRequestMap = new HashMap<>();
        userGroupsName.forEach(name -> {
            userGroupsId.add(name.toString());
        });
        innerRequestMap.put("ID", userId);
        innerRequestMap.put("Type", "External");
        bodyRequestMap.put("UserID", innerRequestMap);
        bodyRequestMap.put("UserGroups", userGroupsId);
        connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2016/Security/PersonnelManagement/UpdateUserGroups/Personnel/User/Groups/Update",
                EpicConnection.HttpOperationType.POST, new HashMap<>(), bodyRequestMap, false);
    }

    /**
     * Method used to generate RSA private key by decoding the Base64 PKCS#8 key held in the guarded string
     *
     * @param privateKey
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    private static PrivateKey getPrivateKey(GuardedString privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // A GuardedString can only be read inside its access callback, so the decrypted text is
        // captured into a list and read back afterwards. The text must be bare Base64 of a PKCS#8
        // key, because the basic decoder rejects PEM header lines and line breaks.
        List<String> rsaPrivateKeyList = new ArrayList<>();
        privateKey.access(data -> rsaPrivateKeyList.add(new String(data)));
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(rsaPrivateKeyList.get(0)));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(keySpec);
    }

    /**
     * Generate the SignedJWT token
     *
     * @param clientId
     * @param privateKey
     * @return
     */
    public static String generateSignedJwtToken(String clientId, GuardedString privateKey, EpicConfiguration configuration) throws Exception {
        // Only the private key is given because this method signs tokens and never verifies them.
        // RSA256 produces an RS256 signature.
        Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) getPrivateKey(privateKey));
        // The client ID is both issuer and subject, and the audience is the OAuth token URL under
        // the REST endpoint. The JWT ID joins five random segments of 4, 5, 5, 5 and 4 characters
        // with hyphens, and the token expires five minutes after creation.
        return JWT.create()
                .withHeader(EpicConstants.EPIC_JWT_HEADER)
                .withIssuer(clientId)
                .withSubject(clientId)
                .withAudience(configuration.getRestEndpoint() + "oauth2/token")
                .withJWTId(MessageFormat.format("{0}-{1}-{2}-{3}-{4}", getRandomString(4), getRandomString(5), getRandomString(5),
                        getRandomString(5), getRandomString(4)))
                .withExpiresAt(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)))   //Expires after 5 minutes
                .sign(algorithm);
    }

    /**
     * Generate random String of given length
     *
     * @param length
     * @return random String
     * @throws Exception
     */
    public static String getRandomString(int length) throws Exception {
        // Fills 256 random bytes and decodes them as UTF-8, so byte sequences that are not valid
        // UTF-8 become replacement characters.
        byte[] array = new byte[256];
        new Random().nextBytes(array);
        String randomString = new String(array, Charset.forName("UTF-8"));
        StringBuffer result = new StringBuffer();
        for (int k = 0; k < randomString.length(); k++) {
            char ch = randomString.charAt(k);
            // Only the characters A to Z and 1 to 9 are kept, and never 0 or lowercase letters.
            // Collection stops once length characters are taken, so the result holds at most
            // length characters.
            if (((ch >= 'A' && ch <= 'Z') || (ch >= '1' && ch <= '9')) && (length > 0)) {
                result.append(ch);
                length--;
            }
        }
        return result.toString();
    }

    /**
     * This method is used to identify type of attribute
     *
     * @param attr attribute name.
     * @return Class<?> type of attribute.
     */
    public static Class<?> getAttributeType(String attr) {
        // The boolean set is tested first, then password, then the complex set, so a name in more
        // than one set takes the type of the first test it meets. All other names are String.
        if (EpicConstants.BOOLEAN_ATTR_SET.contains(attr)) {
            return Boolean.class;
        } else if (attr.equals(OperationalAttributes.PASSWORD_NAME)) {
            return GuardedString.class;
        } else if (EpicConstants.EPIC_COMPLEX_TYPE_ATTR_SET.contains(attr)) {
            return Map.class;
        } else {
            return String.class;
        }
    }

    /**
     * Method used to get the respective csv file path according to subtpyes.
     *
     * @param objectType
     * @return String
     */
    public static String getCsvObjectPath(String objectType, EpicConfiguration configuration) {
        // Maps each CSV-backed object class to its configured file path. Any other type logs a
        // warning and returns null, which validateObjectClass treats as invalid.
        String path = null;
        switch (objectType) {
            case "UserTemplate":
                path = configuration.getUserTemplatesFilePath();
                break;
            case "UserSubTemplate":
                path = configuration.getSubTemplatesFilePath();
                break;
            case "InBasketClassifications":
                path = configuration.getInBasketFilePath();
                break;
            case "__GROUP__":
                path = configuration.getGroupsFilePath();
                break;
            default:
                log.warn("Unknown CSV Object");
        }
        return path;
    }

    /**
     * Method used to construct the attribute info for the csv
     *
     * @param objectType
     * @param path
     * @param csvBuilder
     * @param configuration
     * @return ObjectClassInfoBuilder
     */
    public static ObjectClassInfoBuilder csvObjectBuilder(String objectType, String path, EpicCsvBuilder csvBuilder, EpicConfiguration configuration) {
        ObjectClassInfoBuilder csvObjectInfoBuilder = new ObjectClassInfoBuilder();
        csvObjectInfoBuilder.setType(objectType);
        // The detected settings must include "delimiter" and "headers". An empty map means the
        // file format could not be recognized.
        Map<String, Object> csvSettings = csvBuilder.detectSettings(path);
        if (csvSettings.isEmpty()) {
            log.error("Invalid format in the resource CSV: {0}", path);
            throw new ConnectorException(configuration.getMessage("ex.csvFormat", path));
        }
        // The quote character is a double quote, and the delimiter is the first character of the
        // detected delimiter. In Super CSV the CRLF end-of-line setting applies only when writing.
        CsvPreference csvPreference = new CsvPreference.Builder('"', csvSettings.get("delimiter").toString().charAt(0), "\r\n").build();
        try (ICsvMapReader reader = new CsvMapReader(new FileReader(path), csvPreference)) {
            // Read the headers, falling back to the detected ones
            String[] csvHeaders = reader.getHeader(true);
            if (csvHeaders.length < 2) {
                csvHeaders = (String[]) csvSettings.get("headers");
            }

            int column = 0;
            // A header containing any ID marker becomes the required Uid, and one containing any
            // name marker becomes the required Name. Any other header becomes a String attribute
            // returned by default. IDs are tested first, so a header matching both markers becomes
            // Uid.
            for (String header : csvHeaders) {
                if (header != null && !header.isEmpty()) {
                    if (EpicConstants.EPIC_CSV_IDS_SET.stream().anyMatch(attr -> header.contains(attr))) {
                        csvObjectInfoBuilder.addAttributeInfo(
                                new AttributeInfoBuilder().setName(Uid.NAME).setType(String.class).setRequired(true).build());
                    } else if (EpicConstants.EPIC_CSV_NAMES_SET.stream().anyMatch(attr -> header.contains(attr))) {
                        csvObjectInfoBuilder.addAttributeInfo(
                                new AttributeInfoBuilder().setName(Name.NAME).setType(String.class).setRequired(true).build());
                    } else {
                        csvObjectInfoBuilder.addAttributeInfo(
                                new AttributeInfoBuilder().setName(header).setType(String.class).setReturnedByDefault(true).build());
                    }
                } else {
                    // Blank or missing headers get a positional name, so a blank third column
                    // (index 2) becomes "Undefined2".
                    csvObjectInfoBuilder.addAttributeInfo(
                            new AttributeInfoBuilder().setName("Undefined" + column).setType(String.class).setReturnedByDefault(true).build());
                }
                // The column counter advances for every header, named or not, so the generated
                // names keep the column's zero-based position.
                column++;
            }
            return csvObjectInfoBuilder;
        } catch (FileNotFoundException ex) {
            log.error("FileNotFoundException for Epic: {0}", ex.getMessage());
            throw new ConnectorException(configuration.getMessage("ex.fileNotFound", ex.getMessage()));
        } catch (IOException ex) {
            log.error("Failed to open the resource CSV: {0}", getErrorTrace(ex));
            throw new ConnectorException(configuration.getMessage("ex.io", ex.getLocalizedMessage()));
        }
    }

    /**
     * This method builds the connector object according to attributes to get
     *
     * @param result          result from epic system
     * @param objectClass     object class
     * @param attributesToGet attributes to get from epic
     * @param configuration
     * @return connector object
     */
    public static ConnectorObject buildResponseObject(Map<String, Object> result, ObjectClass objectClass,
                                                      String[] attributesToGet, EpicConfiguration configuration) {
        // Unlike buildConnectorObject, this reads a flat result in which Status, ExternalID and
        // Name are top-level fields.
        log.info("Building Connector Object with the following Attributes to Get {0}", (Object) attributesToGet);
        ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
        if (attributesToGet != null) {
            for (String attrName : attributesToGet) {
                if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
                    if (result.get("Status") != null) {
                        // Enabled is true when the Status text contains "Active". A missing Status
                        // reports the object as disabled.
                        connectorObjectBuilder.addAttribute(AttributeBuilder.buildEnabled(result.get("Status").toString().contains("Active")));
                    } else {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.buildEnabled(false));
                    }
                } else if (attrName.equals("UserID")) {
                    // UserID is taken from ExternalID, which also supplies Name and Uid below.
                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get("ExternalID")));
                } else if (attrName.equals("FirstName")) {
                    // Name is expected as "Last, First". For "Doe, Jane", LastName is "Doe" and
                    // FirstName is "Jane". A Name without a first part gives no FirstName.
                    String[] nameParts = result.get("Name").toString().split(",");
                    if (nameParts.length > 1) {
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, nameParts[1].trim()));
                    }
                } else if (attrName.equals("LastName")) {
                    // LastName is the text before the first comma, trimmed. A Name without a comma
                    // becomes LastName whole.
                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get("Name").toString().split(",")[0].trim()));
                } else if (result.get(attrName) != null) {
                    // Any other requested attribute is copied as-is, and absent attributes are
                    // skipped.
                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get(attrName)));
                }
            }
        }
        // ExternalID must be present, since both Name and Uid are built from it.
        connectorObjectBuilder.setName(result.get("ExternalID").toString()).setUid(result.get("ExternalID").toString());
        connectorObjectBuilder.setObjectClass(objectClass);
        return connectorObjectBuilder.build();
    }

    /**
     * This method builds the connector object according to attributes to get
     *
     * @param result          result from epic system
     * @param objectClass     object class
     * @param attributesToGet attributes to get from epic
     * @return connector object
     */
    public static ConnectorObject resultObjectBuilder(Map<String, Object> result, ObjectClass objectClass,
                                                      String[] attributesToGet) {
        // Unlike the methods above, this logs the array through Arrays.toString, so no cast to
        // Object is needed.
        log.info("Building Connector Object with the following Attributes to Get {0}", Arrays.toString(attributesToGet));
        ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
        if (attributesToGet != null) {
            for (String attrName : attributesToGet) {
                // Uid and Name are never added as plain attributes; they are set after the loop
                // from the result's identifiers.
                if (!(attrName.equals(Uid.NAME) || attrName.equals(Name.NAME))) {
                    if (attrName.equals("ID")) {
                        // ID is required to be present in the result, because its value is read
                        // without a null check.
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get(attrName).toString().trim()));
                    } else if (result.get(attrName) != null) {
                        // Values present under the requested name are returned as trimmed strings.
                        connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, result.get(attrName).toString().trim()));
                    } else if (result.get(EpicConstants.EPIC_ORIGINAL_NAME_MAP.get(attrName)) != null
                            && objectClass.getObjectClassValue().equals("Provider")) {
                        // Only for the Provider class, a missing attribute is looked up under its
                        // Epic name from EPIC_ORIGINAL_NAME_MAP. dateOfBirth is reformatted from
                        // year-month-day to month/day/year, and a value that does not parse raises
                        // ConnectorException.
                        if (attrName.equals("dateOfBirth")) {
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                Date dob = simpleDateFormat.parse(result.get(EpicConstants.EPIC_ORIGINAL_NAME_MAP.get(attrName)).toString());
                                simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                connectorObjectBuilder.addAttribute(
                                        AttributeBuilder.build(attrName, simpleDateFormat.format(dob)));
                            } catch (ParseException ex) {
                                throw new ConnectorException(ex);
                            }
                        } else {
                            connectorObjectBuilder.addAttribute(
                                    AttributeBuilder.build(attrName, result.get(EpicConstants.EPIC_ORIGINAL_NAME_MAP.get(attrName)).toString()));
                        }
                    } else {
                        // As a last resort the value is searched in AdditionalFields, a list of
                        // {Title, Value} entries. Only the first entry with a matching Title is
                        // used, and nothing is added when AdditionalFields is absent.
                        List<Map<String, Object>> fieldsList = objectMapper.convertValue(result.get("AdditionalFields"), new TypeReference<List<Map<String, Object>>>() {});

                        if (fieldsList != null) {
                            if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
                                // Enabled comes from the first AdditionalFields entry titled
                                // "Status", judged by whether its value contains "Active". With
                                // no such entry the object is reported disabled.
                                List<Map<String, Object>> matchingFields = fieldsList.stream()
                                        .filter(attr -> attr.get("Title").equals("Status")).collect(Collectors.toList());
                                connectorObjectBuilder.addAttribute(
                                        AttributeBuilder.buildEnabled(matchingFields.size() > 0 && matchingFields.get(0).get("Value").toString().contains("Active")));
                            } else if (attrName.equals("epicPractice")) {
                                // epicPractice is stored under the Title "Practice Name". It is
                                // added only when that entry has a non-empty value.
                                List<Map<String, Object>> matchingFields = fieldsList.stream()
                                        .filter(attr -> attr.get("Title").equals("Practice Name")).collect(Collectors.toList());
                                if (matchingFields.size() > 0 && matchingFields.get(0).get("Value") != null
                                        && matchingFields.get(0).get("Value").toString().length() > 0) {
                                    connectorObjectBuilder.addAttribute(
                                            AttributeBuilder.build(attrName, matchingFields.get(0).get("Value")));
                                }
                            } else {
                                // Any other attribute is matched by a Title equal to its own name.
                                // Null or empty values are not added.
                                List<Map<String, Object>> matchingFields = fieldsList.stream()
                                        .filter(attr -> attr.get("Title").equals(attrName)).collect(Collectors.toList());
                                if (matchingFields.size() > 0 && matchingFields.get(0).get("Value") != null) {
                                    if (matchingFields.get(0).get("Value").toString().length() > 0) {
                                        connectorObjectBuilder.addAttribute(
                                                AttributeBuilder.build(attrName, matchingFields.get(0).get("Value")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A flat result with both Name and ExternalID sets Name and Uid directly and adds
        // providerId from ExternalID.
        if (result.get("Name") != null && result.get("ExternalID") != null) {
            connectorObjectBuilder.setName(result.get("Name").toString()).setUid(result.get("ExternalID").toString());
            connectorObjectBuilder.addAttribute("providerId", result.get("ExternalID").toString());
        } else {
            // Otherwise the result is read as a FHIR-style resource with "name" and "identifier"
            // lists, and both lists must be present.
            Map<Object, Object> nameMp = result.entrySet().stream().filter(id -> id.getKey().equals("name"))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
            List<Map<String, Object>> nameLst = objectMapper.convertValue(nameMp.get("name"), new TypeReference<List<Map<String, Object>>>() {});
            // Name is set once per name entry, so the last entry wins. The value is family, then "
            // ," and the given text with every "value" substring removed: family "Doe" and given
            // "Jane" give "Doe ,Jane".
            nameLst.forEach(name -> {
                StringBuilder lfName = new StringBuilder();
                if (name.get("family") != null) {
                    lfName.append(name.get("family").toString());
                }
                if (name.get("given") != null) {
                    lfName.append(" ,").append(name.get("given").toString().replaceAll("value", ""));
                }
                connectorObjectBuilder.setName(lfName.toString());
            });

            Map<Object, Object> identifierMp = result.entrySet().stream().filter(id -> id.getKey().equals("identifier"))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
            List<Map<String, Object>> identifierLst = objectMapper.convertValue(identifierMp.get("identifier"), new TypeReference<List<Map<String, Object>>>() {});
            // Only an identifier whose type text contains EXTERNAL and whose system ends with
            // EXTERNALID_URN_ID supplies providerId and Uid. With several matches, the last one
            // sets Uid.
            identifierLst.forEach(identifier -> {
                if (identifier.get("type") != null && identifier.get("type").toString().contains("EXTERNAL")) {
                    if (identifier.get("system") != null && identifier.get("system").toString().endsWith(EpicConstants.EXTERNALID_URN_ID)) {
                        connectorObjectBuilder.addAttribute("providerId", identifier.get("value").toString());
                        connectorObjectBuilder.setUid(identifier.get("value").toString());
                    }
                }
            });
        }
        connectorObjectBuilder.setObjectClass(objectClass);
        return connectorObjectBuilder.build();
    }

    /**
     * This method converts CSV map object into ConnectorObject
     *
     * @param objectMap
     * @param objectClass
     * @param keyMap
     * @param attributesToGet
     * @return ConnectorObject
     */
    public static ConnectorObject buildCsvObject(Map<String, Object> objectMap, ObjectClass objectClass, Map<String, Object> keyMap,
                                                 String[] attributesToGet) {
        // Builds one object from one CSV row, whose columns are named by keyMap.
        log.info("Building Connector Object for {0}", objectClass.getObjectClassValue());
        ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
        // Without attributes to get, every column is returned, as the schema's defaults are.
        for (String attribute : attributesToGet != null ? attributesToGet : objectMap.keySet().toArray(new String[0])) {
            // The configured objectName and objectId columns become Name and Uid rather than plain
            // attributes. Both must have values.
            if (!attribute.equals(keyMap.get("objectName")) && !attribute.equals(keyMap.get("objectId"))) {
                // Columns that are null in the row are skipped, and all others are returned as
                // strings.
                if (objectMap.get(attribute) != null) {
                    connectorObjectBuilder.addAttribute(AttributeBuilder.build(attribute, objectMap.get(attribute).toString()));
                }
            }
        }
        // The configured objectName and objectId columns become Name and Uid, using the same
        // keyMap entries as the exclusion test above.
        connectorObjectBuilder.setName(objectMap.get(keyMap.get("objectName")).toString()).setUid(objectMap.get(keyMap.get("objectId")).toString());
        connectorObjectBuilder.setObjectClass(objectClass);
        return connectorObjectBuilder.build();
    }

    /**
     * Build SER REST Call payload for Serv Provider
     *
     * @param attributesSet
     * @return Map<String, Object>
     */
    public static Map<String, Object> buildSerRequestPayload(Set<Attribute> attributesSet, String uid) {
        // The payload is {"Data": [...]}, where each entry is a field number, a comma and a value.
        // For example, gender "F" becomes SEX_FIELD_NUMBER followed by ",F".
        Map<String, Object> attributesMap = new HashMap<>();
        List<String> data = new ArrayList<>();

        // A given uid takes precedence over a providerId attribute, and at most one provider ID
        // entry is added.
        if (uid != null) {
            data.add(EpicConstants.PROVIDER_ID_FIELD_NUMBER + "," + uid);
        } else if (AttributeUtil.find("providerId", attributesSet) != null) {
            data.add(EpicConstants.PROVIDER_ID_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(AttributeUtil.find("providerId", attributesSet)));
        }
        if (AttributeUtil.find(Name.NAME, attributesSet) != null) {
            data.add(EpicConstants.PROVIDER_NAME_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(AttributeUtil.find(Name.NAME, attributesSet)));
        }

        // The reference source type "Provider" is always sent, whatever attributes are present.
        data.add(EpicConstants.REF_SOURCE_TYPE_FIELD_NUMBER + ",Provider");

        // Enable is sent only when present: true as "Active", false as "InActive".
        if (AttributeUtil.find(OperationalAttributes.ENABLE_NAME, attributesSet) != null) {
            if (AttributeUtil.getBooleanValue(AttributeUtil.find(OperationalAttributes.ENABLE_NAME, attributesSet))) {
                data.add(EpicConstants.STATUS_FIELD_NUMBER + ",Active");
            } else {
                data.add(EpicConstants.STATUS_FIELD_NUMBER + ",InActive");
            }
        }

        // Only the five attribute names listed below are sent as extra fields. Others are ignored,
        // attributes with a null string value are skipped, and entries follow the set's iteration
        // order.
        attributesSet.forEach(attr -> {
            if (AttributeUtil.getAsStringValue(attr) != null) {
                switch (attr.getName()) {
                    case "clinicalTitle":
                        data.add(EpicConstants.CLINICIAN_TITLE_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(attr));
                        break;
                    case "gender":
                        data.add(EpicConstants.SEX_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(attr));
                        break;
                    case "dateOfBirth":
                        data.add(EpicConstants.DOB_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(attr));
                        break;
                    case "providerType":
                        data.add(EpicConstants.PROVIDER_TYPE_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(attr));
                        break;
                    case "specialties":
                        data.add(EpicConstants.SPECIALTY_FIELD_NUMBER + "," + AttributeUtil.getAsStringValue(attr));
                        break;
                }
            }
        });
        attributesMap.put("Data", data);
        return attributesMap;
    }

    /**
     * checkSerLogResponse
     *
     * @param responseLog
     * @param configuration
     * @param connection
     */
    public static void checkSerLogResponse(Map<String, Object> responseLog, EpicConfiguration configuration, EpicConnection connection) {
        Map<String, Object> bodyRequestMap = new HashMap<>();
        bodyRequestMap.put("StartLine", "1");
        bodyRequestMap.put("MaximumLinesToRead", responseLog.get("LogLength"));

        Map<String, Object> paramRequestMap = new HashMap<>();
        paramRequestMap.put("MasterFile", "SER");
        paramRequestMap.put("FirstLogIndex", responseLog.get("FirstLogIndex").toString());
        paramRequestMap.put("SecondLogIndex", responseLog.get("SecondLogIndex").toString());

        Map<String, Object> response = connection.executeRequest(configuration.getRestEndpoint() + "api/epic/2016/Core/DataUtility/GetImportDataLog/GetImportLog",
                EpicConnection.HttpOperationType.POST, paramRequestMap, bodyRequestMap, Boolean.TRUE);
        // The log lines are converted to a list of strings, and the first five lines are skipped
        // before checking.
        List<String> logLines = objectMapper.convertValue(response.get("Log"), new TypeReference<List<String>>() {});
        logLines.stream().skip(5).forEach(line -> {
            // The first line containing "Error" throws and stops processing. Split with a limit of
            // 1 returns the whole line as a single element, so the exception message carries the
            // full line.
            if (line.contains("Error")) {
                log.error("Epic operation failed : Message {0}", Arrays.toString(line.split(":", 1)));
                throw new ConnectorException(configuration.getMessage("ex.operationFailed", (Object[]) line.split(":", 1)));
            } else if (!line.startsWith("End")) {
                log.warn("Epic operation warning : Message {0}: " + line);
            }
        });
    }
}
