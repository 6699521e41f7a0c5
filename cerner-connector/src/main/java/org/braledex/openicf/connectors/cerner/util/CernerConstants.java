/*
 * Holds the string keys, field names, URL fragments, paging numbers and name sets shared across
 * the connector; nothing here has behavior beyond static initialization. Message keys label
 * configuration properties and exception texts, which callers resolve through the configuration's
 * getMessage, as CernerConnection does. The sets group attribute names and framework operation
 * classes. Most are wrapped as unmodifiable, while several are plain HashSets. The class cannot be
 * instantiated.
 */
package org.braledex.openicf.connectors.cerner.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SPIOperation;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Constants class for cerner constants.
 *
 */
public final class CernerConstants {
    
    /**
     * Properties Constant for configuration labels.
     */
    public static final String BEARER_TOKEN_DISPLAY = "bearerToken.display";
    /**
     * Each configuration label comes as a pair of keys in the form propertyName.display and
     * propertyName.help. The property part matches the configuration getter names, such as
     * httpProxyHost for getHttpProxyHost.
     */
    public static final String BEARER_TOKEN_HELP = "bearerToken.help";
    public static final String TENANT_DISPLAY = "tenant.display";
    public static final String TENANT_HELP = "tenant.help";
    public static final String REGION_DISPLAY = "region.display";
    public static final String REGION_HELP = "region.help";
    /**
     * Named differently from their neighbors, but they follow the same key pattern for the
     * maxConnections property.
     */
    public static final String CERNER_CONFIG_MAX_CONNECTION_DISPLAY_MSG_KEY = "maxConnections.display";
    public static final String CERNER_CONFIG_MAX_CONNECTION_HELP_MSG_KEY = "maxConnections.help";
    public static final String CONNECTION_TIMEOUT_DISPLAY = "connectionTimeout.display";
    public static final String CONNECTION_TIMEOUT_HELP = "connectionTimeout.help";
    public static final String PROXYHOST_DISPLAY = "httpProxyHost.display";
    public static final String PROXYHOST_HELP = "httpProxyHost.help";
    public static final String PROXYPORT_DISPLAY = "httpProxyPort.display";
    public static final String PROXYPORT_HELP = "httpProxyPort.help";
    public static final String PROXYUSER_DISPLAY = "httpProxyUsername.display";
    public static final String PROXYUSER_HELP = "httpProxyUsername.help";
    public static final String PROXYPASSWORD_DISPLAY = "httpProxyPassword.display";
    public static final String PROXYPASSWORD_HELP = "httpProxyPassword.help";
    /**
     * A message key like the others, but it names a group of properties rather than a single
     * property.
     */
    public static final String BASIC_GROUP = "basic.group";
    
    /**
     * CernerClient sends this value as both Content-Type and Accept on every request.
     */
    public static final String APPLICATION_JSON = "application/json";
    /**
     * The trailing space is required, because CernerClient appends the decrypted token directly
     * after this prefix.
     */
    public static final String BEARER_TOKEN_TYPE = "Bearer ";
    /**
     * Not the header prefix; the Authorization header is built from BEARER_TOKEN_TYPE instead.
     */
    public static final String BEARER_TOKEN = "Bearer_Token";
    public static final String AMPERSAND = "&";
    public static final String PLUS = "+";
    public static final String CONNECTOR_DISPLAYNAME = "connector.displayName";
    /**
     * The constant name differs from the attribute it holds, isManual, which several sets below
     * also spell as a literal.
     */
    public static final String BOOLEAN_ATTRIBUTE = "isManual";
    public static final String BIRTH_DATE = "birthDate";
    public static final String GENDER = "gender";
    public static final String ALIASES = "aliases";
    public static final String LANGUAGES = "languages";
    public static final String NEXT_LINK = "nextLink";
    public static final String FORMATTED_NAME = "formattedName";
    /**
     * A plain field name, distinct from the framework's Name.NAME; the required-attribute sets
     * list both.
     */
    public static final String NAME = "name";
    public static final String UID = "id";
    /**
     * CernerConnection treats any response body containing this text as an error body and logs its
     * MESSAGE entry.
     */
    public static final String ERROR = "error";
    public static final String ITEMS = "items";
    /**
     * Key read from the parsed error body for the log line.
     */
    public static final String MESSAGE = "message";
    public static final String GIVEN = "given";
    public static final String FAMILY = "family";
    public static final String FORMATTED = "formatted";
    public static final String SPACE = " ";
    public static final String DOT = ".";
    public static final String COMMA = ",";
    /**
     * Holds the scheme only; the endpoint constants below carry none of their own.
     */
    public static final String HTTPS = "https://";
    public static final String API = "api";
    public static final String PLAYGROUND_API = "playground";
    /**
     * A fixed region value; a region property is also labeled through REGION_DISPLAY and
     * REGION_HELP.
     */
    public static final String REGION = "us-1";
    /**
     * Each base endpoint is a domain and path without a scheme, one each for personnel, personnel
     * groups, organizations and organization groups.
     */
    public static final String BASE_ENDPOINT = "healtheintent.com/personnel/v1/personnel";
    public static final String PERSONNEL_GROUP_BASE_ENDPOINT = "healtheintent.com/personnel/v1/personnel-groups";
    public static final String ORGANIZATION_BASE_ENDPOINT = "healtheintent.com/organization/v1/organizations";
    public static final String ORGANIZATIONGRP_BASE_ENDPOINT = "healtheintent.com/organization/v1/organization-groups";
    /**
     * All exception message keys from here to EX_INVALID_ATTR_SET share the ex. prefix.
     * CernerConnection passes several of them to getMessage, with the response payload or the
     * caught exception as the argument.
     */
    public static final String INVALIDFIELDS = "ex.invalidFields";
    public static final String EX_OBJECTCLASS = "ex.invalidObjectClass";
    public static final String EX_JSON_TO_MAP = "ex.jsonToMap";
    public static final String EX_UNKNOWN_ATTRIBUTE = "ex.unknownAttributes";
    /**
     * Used when closing the request or response fails, as opposed to EX_READRESPONSE for failures
     * while executing or reading.
     */
    public static final String EX_RESOURCEFAILED = "ex.resourceCloseFailure";
    public static final String EX_READRESPONSE = "ex.readResponse";
    public static final String EX_UNKNOWNUID = "ex.unknownUid";
    public static final String EX_UNAUTHORIZED = "ex.unAuthorized";
    public static final String EX_BADREQUEST = "ex.badRequest";
    public static final String EX_USERALREADYEXISTS = "ex.userAlreadyExists";
    public static final String EX_OPERATION_FAILED = "ex.operationFailed";
    public static final String EX_FILTER_ERROR = "ex.filterError";
    public static final String EX_INVALID_ATTR_SET = "ex.invalidAttributeSet";
    public static final String ENDPOINT_DELIM = "/";
    /**
     * Paging numbers: page sizes bounded by 1 and 100, a default page size of 20 and a first
     * offset of 0.
     */
    public static final int MIN_LIMIT = 1;
    public static final int MAX_LIMIT = 100;
    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_OFFSET = 0;
    /**
     * LIMIT has no leading ampersand while ORDER_BY and OFFSET have one, so LIMIT must come right
     * after QUERY. Joining QUERY, LIMIT, 20, OFFSET and 0 gives ?limit=20&offset=0.
     */
    public static final String QUERY = "?";
    public static final String LIMIT = "limit=";
    public static final String ORDER_BY = "&orderBy=";
    public static final String OFFSET = "&offset=";
    public static final String EQUALS_FILTER = "=";
    public static final String FILTER_MANUAL_ONLY = "manualOnly";
    /**
     * Field names inside each alias entry. The flattened names aliasSystem, aliasValue and
     * aliasType are used in the filter sets.
     */
    public static final String ALIASE_SYSTEM = "system";
    public static final String ALIASE_VALUE = "value";
    public static final String ALIASE_TYPE = "type";
    
    /**
     * Throwing, not just being private, also stops instantiation through reflection.
     */
    private CernerConstants() {
        throw new IllegalStateException("Cerner Constants class");
    }
    
    /**
     * Properties Constants for filter attributes.
     */
    public static final Set<String> FILTER_ATTR  = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(FORMATTED_NAME, BIRTH_DATE, GENDER, BOOLEAN_ATTRIBUTE, "aliasValue", "aliasType", "aliasSystem", "groupMnemonic")));
    
    /**
     * Properties Constants for sorting attributes.
     */
    public static final Set<String> SORT_ATTR = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(FORMATTED_NAME, "givenName", "familyName")));
    
    /**
     * Set of optional attributes for personnel.
     */
    
    public static final Set<String> CERNER_OPTIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(UID, NAME, BIRTH_DATE, GENDER, ALIASES, "addresses", "telecoms", "qualifications", "sourceIdentifiers", LANGUAGES, "isManual", "createdAt", "updatedAt")));
    
    /**
     * Set of attributes for filter operation.
     */
    public static final Set<String> FILTER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(FORMATTED_NAME, "aliasValue", "aliasSystem", "groupMnemonic")));
    
    /**
     * Set of auto generated attributes.
     */
    public static final Set<String> AUTO_GENERATED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(UID,"createdAt","updatedAt", "isManual")));
    
    /**
     * Properties Constants for multi valued attributes for schema.
     */
    public static final Set<String> MULTI_VALUED_ATTRIBUTES_SCHEMA = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(LANGUAGES, "telecoms", "addresses", "qualifications", "sourceIdentifiers","coverageAreaPostalCodes")));
    
    /**
     * Properties Constants for complex multi valued attributes for schema.
     */
    public static final Set<String> COMPLEX_MULTI_VALUED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(NAME, ALIASES, "addresses", "telecoms", "qualifications", "sourceIdentifiers", "dynamicOrganization")));
    
    /**
     * The same three names are spelled as literals in FILTER_ATTR and FILTER_ATTRIBUTES above.
     */
    public static final String ALIASESYSTEM = "aliasSystem";
    public static final String ALIASEVALUE = "aliasValue";
    public static final String ALIASETYPE = "aliasType";
    
     /**
     * Set of required attributes for create request.
     */
    public static final Set<String> REQUIRED_ATTRIBUTES = new HashSet<>(
            Arrays.asList(GIVEN, FAMILY, ALIASETYPE, Name.NAME));
    
    /**
     * Constant for field NA.
     */
    public static final String NA = "NA";
    /**
     * Matches the literal key CernerClient throws with when no bearer token is set.
     */
    public static final String EX_INVALIDCREDENTIALS = "ex.invalidCredentials";
    /**
     * Object class names in the framework's double-underscore form, one each for personnel groups,
     * organizations and organization groups.
     */
    public static final String PERSONNEL_GROUP = "__PERSONNELGROUP__";
    public static final String ORGANIZATION = "__ORGANIZATION__";
    public static final String ORGANIZATIONGROUP = "__ORGANIZATIONGROUP__";
    /**
     * The group's own field is mnemonic, while PERSONNELGROUP_MNEMONIC holds groupMnemonic, the
     * name used in FILTER_ATTR.
     */
    public static final String PERSONNEL_GROUP_MNEMONIC = "mnemonic";
    public static final String PERSONNEL_GROUP_ID = "personnelGroupId";
    /**
     * Has slashes on both sides, so it sits between two path segments.
     */
    public static final String PERSONNEL_MEMBER = "/members/";
    /**
     * Set of required attributes for create request.
     */
    
    public static final Set<String> PERSONNEL_GROUP_REQUIRED_ATTRIBUTES = new HashSet<>(
            Arrays.asList(NAME, PERSONNEL_GROUP_MNEMONIC, ALIASETYPE, Name.NAME));
    
    /**
    * Set of optional  attributes for personnel group.
    */
    
    public static final Set<String> PERSONNEL_GROUP_OPTIONAL_ATTRIBUTES = new HashSet<>(
            Arrays.asList("mnemonicType", ALIASES, UID, "createdAt", "updatedAt", BOOLEAN_ATTRIBUTE));
    /* Organization Constants*/
    public static final String DYNAMIC_ORGANIZATION = "dynamicOrganization";
    /**
     * Plain field names for organization and organization group identifiers; organizationId also
     * appears in PERSONNEL_OTHEROBJECT_ATTRIBUTES and ORGANIZATION_GROUP_OPTIONAL_ATTRIBUTES.
     */
    public static final String ORGANIZATION_ID = "organizationId";
    public static final String ORGANIZATION_GROUP_ID = "organizationGroupId";
    public static final String ORGANIZATION_COVERAGEAREA_POSTAL_CODES = "coverageAreaPostalCodes";
    /**
     * Set of required attributes for create request.
     */
    
    public static final Set<String> ORGANIZATION_REQUIRED_ATTRIBUTES = new HashSet<>(
            Arrays.asList(NAME, ALIASETYPE, Name.NAME));
    
    /**
     * Includes dynamicOrganization and coverageAreaPostalCodes, which are absent from
     * CERNER_OPTIONAL_ATTRIBUTES.
     */
    public static final Set<String> ORGANIZATION_OPTIONAL_ATTRIBUTES = new HashSet<>(
            Arrays.asList(UID, NAME, ALIASES, "addresses", "telecoms", "sourceIdentifiers", LANGUAGES, BOOLEAN_ATTRIBUTE, "createdAt", "updatedAt", "dynamicOrganization","coverageAreaPostalCodes"));
    /**
     * Wrapped as unmodifiable, unlike the personnel group and organization optional sets above it.
     */
    public static final Set<String> ORGANIZATION_GROUP_OPTIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
                    Arrays.asList(UID,"createdAt","updatedAt",ALIASES, "organizationId")));
    
    /**
     * Both names are identifiers of other objects: an organization id and a personnel group id.
     */
    public static final Set<String> PERSONNEL_OTHEROBJECT_ATTRIBUTES= new HashSet<>(
            Arrays.asList("organizationId", PERSONNEL_GROUP_ID));
    
    /**
     * Organization groups get schema, test, search and update but not create or delete.
     * ACCOUNT_OPERATIONS lists all six and GROUP_OPERATIONS three.
     */
    public static final Set<Class<? extends SPIOperation>> ORG_GROUP_OPERATIONS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(SchemaOp.class, TestOp.class,SearchOp.class,UpdateOp.class)));
    
    /**
     * Operation names as plain strings, separate from the SPIOperation classes in the operation
     * sets.
     */
    public static final String CREATE_OP = "CREATE";
    public static final String UPDATE_OP = "UPDATE";
    public static final String DELETE_OP = "DELETE";
    public static final String SEARCH_OP = "SEARCH";
    /**
     * With the trailing slash, an organization id can follow directly; ORGANIZATIONS, without it,
     * ends the path.
     */
    public static final String ORGANIZATION_MEMBER = "/organizations/";
    public static final String ORGANIZATIONS = "/organizations";
    /**
     * Begins with a question mark, so it opens the query string rather than following another
     * parameter; the personnel id goes after the equals sign.
     */
    public static final String MEMBER_PERSONNEL_ID = "?memberPersonnelId=";
    /**
     * Plain action names; nothing in this class ties them to a request type.
     */
    public static final String ADD = "ADD";
    public static final String REMOVE = "REMOVE";
    /**
     * A plain mutable set holding the three flattened alias attribute names.
     */
    public static final Set<String> ALIAS = new HashSet<>(
            Arrays.asList("aliasValue", "aliasSystem", ALIASETYPE));
    /**
     * Personnel group filters accept alias fields, name, isManual and mnemonic. The organization
     * set below is the same without mnemonic.
     */
    public static final Set<String> PERSONNELGRP_FILTER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(ALIASEVALUE, ALIASESYSTEM, ALIASETYPE, NAME, BOOLEAN_ATTRIBUTE, PERSONNEL_GROUP_MNEMONIC)));
    
    public static final Set<String> ORGANIZATION_FILTER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(ALIASEVALUE, ALIASESYSTEM, ALIASETYPE, NAME, BOOLEAN_ATTRIBUTE)));
    /**
     * A complete name=value pair with no leading question mark or ampersand, so whatever uses it
     * must supply the separator.
     */
    public static final String PERSONNELGROUP_ALIASTYPE = "aliasType=EXTERNAL";
    /**
     * Only the alias value and system, a subset of both filter sets above.
     */
    public static final Set<String> GRP_FILTER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(ALIASEVALUE, ALIASESYSTEM)));
    /**
     * Same text as the literal listed in FILTER_ATTR and FILTER_ATTRIBUTES.
     */
    public static final String PERSONNELGROUP_MNEMONIC = "groupMnemonic";
    /**
     * Sort fields name and mnemonic, in contrast to SORT_ATTR with formattedName, givenName and
     * familyName.
     */
    public static final Set<String> GROUP_SORT_ATTR = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(NAME, PERSONNEL_GROUP_MNEMONIC)));
            
    /**
     * Properties Constant for descending order of sorting.
     */
    public static final String DESC_ORDER_BY = "-";
    /**
     * Set of available operations on connector for accounts.
     */
    public static final Set<Class<? extends SPIOperation>> ACCOUNT_OPERATIONS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                SchemaOp.class, TestOp.class, UpdateOp.class, SearchOp.class, CreateOp.class, DeleteOp.class)));

    /**
     * Set of available operations on connector for groups.
     */
    public static final Set<Class<? extends SPIOperation>> GROUP_OPERATIONS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                 SchemaOp.class, TestOp.class, SearchOp.class)));

    
}
