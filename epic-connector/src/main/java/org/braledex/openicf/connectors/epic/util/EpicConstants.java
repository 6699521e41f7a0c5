/*
 * Holds the fixed values the connector shares: lookup keys for error and configuration messages,
 * sets of attribute names that shape the account and provider schemas, relative REST endpoint
 * paths with their base addresses, SOAP and WS-Security element names, OAuth form parameter names,
 * CSV parsing settings and field numbers for provider import. Every member is static, and the sets
 * and maps are built once during class initialization by the field initializers and static blocks.
 * Most collections are wrapped as unmodifiable views, so callers can read them but cannot add to
 * them. Because the sets are backed by HashSet, their iteration order is not the order in which
 * names are listed.
 */
package org.braledex.openicf.connectors.epic.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;

/**
 * Declared final, with a constructor that throws, so the class can only serve as a holder of
 * static members.
 */
public final class EpicConstants {
	// String constants
	public static final String EQUALS_SYMBOL = "=";
	/**
	 * Together with EQUALS_SYMBOL and QUERY_SYMBOL these are the separators of a URL query string;
	 * for example, path p with a=1 and b=2 joins to p?a=1&b=2.
	 */
	public static final String LOGICAL_AND_SYMBOL= "&";
	public static final String QUERY_SYMBOL="?";
	public static final String COMMA_SYMBOL=",";
	public static final String WHITE_SPACE_CHARACTER = " ";
	/**
	 * Percent-encoded form of WHITE_SPACE_CHARACTER, the form a space takes inside a URL; for
	 * example a b becomes a%20b.
	 */
	public static final String ENCODED_SPACE_CHARACTER = "%20";
	public static final String USER_ID_TYPE_VALUE = "External";
	/**
	 * UserID is the target field both EPIC_ATTR_MAP and SPECIAL_ATTR_MAP translate to, and it is
	 * the first of the mandatory attributes; USERID further down holds the same text.
	 */
	public static final String USER_ID_FIELD = "UserID";
	public static final String STATUS_FIELD = "IsActive";
	public static final String USER_PASSWORD_FIELD = "NewPassword";
	public static final String USER_ID_TYPE_FIELD = "UserIDType";

	/**
	 * Private constructor.
	 */
	private EpicConstants() {
		// Throwing instead of leaving the body empty means even a reflective call after
		// setAccessible fails, so no instance can ever exist.
		throw new IllegalStateException("Epic Constants class");
	}
	
	/** Common Exceptions and messages **/
	public static final String EX_OPERATIONFAILED = "ex.operationFailed";
	/**
	 * These values are lookup keys in the dotted ex. namespace, not user-facing text, so a renamed
	 * key must match wherever the keys are resolved.
	 */
	public static final String EPIC_OBJECTCLASS_INVALID = "ex.invalidObjectClass";
	public static final String EX_JSON_PARSE_RESPONSE = "ex.jsonParseResponse";
	public static final String EX_USER_EXISTS = "ex.userAlreadyExists";
	public static final String EX_BADREQUEST = "ex.badRequest";
	public static final String EX_UNKNOWNUID = "ex.unknownUid";
	public static final String EX_IO = "ex.io";
	public static final String EX_SOAP = "ex.soap";
	public static final String EX_UNSUPPORTED_OPERATION = "ex.unsupportedOperation";
	public static final String EX_RESOURCE_CLOSURE = "ex.resourceCloseFailure";
	public static final String EX_FILE_NOT_FOUND = "ex.fileNotFound";
	public static final String EX_CREATE_FAILED = "ex.userCreateFailure";
	public static final String EX_INVALID_CREATE = "ex.invalidCreateAttr";
	public static final String EX_MISSING_CREATE = "ex.missingCreateAttr";
	public static final String EX_UNKOWN_ATTR = "ex.unknownAttr";
	public static final String EX_UNAUTHORIZED = "ex.unauthorized";
	public static final String EX_CSV = "ex.csvFormat";

	
	// Configuration Messages
	public static final String CONFIG_CLIENT_ID_DISPLAY_MSG_KEY = "clientId.display";
	/**
	 * Each configuration property has a pair of keys, one ending in .display for its label and one
	 * ending in .help for its help text. In this block only basic.group, connector.displayName and
	 * the ex.invalidAttributes key lack such a pair.
	 */
	public static final String CONFIG_ACCESS_TOKEN_DISPLAY_MSG_KEY = "accessToken.display";
	public static final String EPIC_CONFIG_PRIVATE_KEY_DISPLAY_MSG_KEY = "privateKey.display";
	public static final String EPIC_CONFIG_CLIENT_ID_HELP_MSG_KEY = "clientId.help";
	public static final String EPIC_CONFIG_ACCESS_TOKEN_HELP_MSG_KEY = "accessToken.help";
	public static final String EPIC_CONFIG_PRIVATE_KEY_HELP_MSG_KEY = "privateKey.help";
	public static final String EPIC_CONFIG_GROUP_MSG_KEY = "basic.group";
	public static final String EPIC_CONNECTOR_DISPLAY_NAME_KEY = "connector.displayName";
	public static final String EPIC_CONFIG_USERNAME_DISPLAY_MSG_KEY = "userName.display";
	public static final String EPIC_CONFIG_USERNAME_HELP_MSG_KEY = "userName.help";
	public static final String EPIC_CONFIG_PASSWORD_DISPLAY_MSG_KEY = "password.display";
	public static final String EPIC_CONFIG_PASSWORD_HELP_MSG_KEY = "password.help";
	public static final String EPIC_CONFIG_USER_TEMPLATE_DISPLAY_MSG_KEY = "userTemplate.display";
	public static final String EPIC_CONFIG_USER_TEMPLATE_HELP_MSG_KEY = "userTemplate.help";
	public static final String EPIC_CONFIG_USER_SUBTEMPLATE_DISPLAY_MSG_KEY = "userSubtemplate.display";
	public static final String EPIC_CONFIG_USER_SUBTEMPLATE_HELP_MSG_KEY = "userSubtemplate.help";
	public static final String CONFIG_IN_BASKET_CLASS_DISPLAY_MSG_KEY = "inBasketClassifications.display";
	public static final String CONFIG_IN_BASKET_CLASS_HELP_MSG_KEY = "inBasketClassifications.help";
	public static final String CONFIG_GROUP_DISPLAY_MSG_KEY = "group.display";
	public static final String EPIC_CONFIG_GROUP_HELP_MSG_KEY = "group.help";
	public static final String EPIC_CONFIG_TOKEN_VALID_DISPLAY_MSG_KEY = "tokenValidity.display";
	public static final String EPIC_CONFIG_TOKEN_VALID_HELP_MSG_KEY = "tokenValidity.help";
	public static final String EPIC_CONFIG_MAX_RECORD_DISPLAY_MSG_KEY = "maxRecords.display";
	public static final String EPIC_CONFIG_MAX_RECORD_HELP_MSG_KEY = "maxRecords.help";
	public static final String EPIC_CONFIG_MAX_CONNECTION_DISPLAY_MSG_KEY = "maxConnections.display";
	public static final String EPIC_CONFIG_MAX_CONNECTION_HELP_MSG_KEY = "maxConnections.help";
	public static final String EPIC_CONFIG_CONNECTION_TIMEOUT_DISPLAY_MSG_KEY = "connectionTimeout.display";
	public static final String EPIC_CONFIG_CONNECTION_TIMEOUT_HELP_MSG_KEY = "connectionTimeout.help";
	public static final String EPIC_HTTP_PROXY_HOST_DISPLAY_KEY = "httpProxyHost.display";
	public static final String EPIC_HTTP_PROXY_HOST_HELP_KEY = "httpProxyHost.help";
	public static final String EPIC_HTTP_PROXY_PORT_DISPLAY_KEY = "httpProxyPort.display";
	public static final String EPIC_HTTP_PROXY_PORT_HELP_KEY = "httpProxyPort.help";
	public static final String EPIC_HTTP_PROXY_USERNAME_DISPLAY_KEY = "httpProxyUsername.display";
	public static final String EPIC_HTTP_PROXY_USERNAME_HELP_KEY = "httpProxyUsername.help";
	public static final String EPIC_HTTP_PROXY_PASSWORD_DISPLAY_KEY = "httpProxyPassword.display";
	public static final String EPIC_HTTP_PROXY_PASSWORD_HELP_KEY = "httpProxyPassword.help";
	public static final String EPIC_REST_ENDPOINT_DISPLAY_KEY = "restEndpoint.display";
	public static final String EPIC_REST_ENDPOINT_HELP_KEY = "restEndpoint.help";
	public static final String EPIC_SOAP_ENDPOINT_DISPLAY_KEY = "soapEndpoint.display";
	public static final String EPIC_SOAP_ENDPOINT_HELP_KEY = "soapEndpoint.help";
	/**
	 * Unlike its neighbours, this is an error key in the ex. namespace, not a configuration label.
	 */
	public static final String EPIC_MISSING_ATTRIBUTES = "ex.invalidAttributes";

	// Constants for AccountSchema specific to Epic
	public static final Set<String> EPIC_MANDATORY_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(USER_ID_FIELD, "FirstName", "LastName")));

	/**
	 * Mixes framework names such as __ENABLE__, __PASSWORD__, __GROUP__ and __NAME__ with field
	 * names of the target system, and repeats UserID from the mandatory set. Membership is exact
	 * string equality, so Name.NAME (__NAME__) and the plain string Name are two different
	 * entries.
	 */
	public static final Set<String> EPIC_OPTIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(OperationalAttributes.ENABLE_NAME, OperationalAttributes.PASSWORD_NAME, "ContactDate",
					"ContactComment", "LDAPOverrideID", "SystemLoginID", "UserAlias", "UserPhotoPath", "Sex",
					"ReportGrouper1", "ReportGrouper2", "ReportGrouper3", "Notes", "BlockStatus", "GivenNameInitials",
					"MiddleName", "LastNamePrefix", "SpouseLastName", "SpousePrefix", "Suffix", "AcademicTitle",
					"PrimaryTitle", "SpouseLastNameFirst", ObjectClass.GROUP_NAME, "PrimaryManager", "UsersManagers",
					"UserSubtemplateIDs", "InBasketClassifications", "DefaultLoginDepartmentID", "Provider",
					"DefaultTemplateID", USER_ID_FIELD, Name.NAME, "Name")));
	/**
	 * Epic attributes that cannot be updated.
	 */
	public static final Set<String> EPIC_NOT_UPDATEABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(Name.NAME, "SystemLoginID")));

	/**
	 * Epic attributes that are not readable.
	 */
	public static final Set<String> EPIC_NOT_READEABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(Name.NAME, OperationalAttributes.PASSWORD_NAME, "SystemLoginID")));

	/**
	 * Object classes supported by the connector.
	 */
	public static final Set<String> EPIC_OBJECTCLASS_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			ObjectClass.ACCOUNT_NAME, "Provider", "Department", "UserTemplate", "UserSubTemplate", ObjectClass.GROUP_NAME,
			"InBasketClassifications")));

	/**
	 * Epic Complex type attributes specifics.
	 */
	public static final Set<String> EPIC_COMPLEX_TYPE_ATTR_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"BlockStatus")));

	/**
	 * Epic Multi-Valued attributes
	 */
	public static final Set<String> EPIC_MULTI_VALUED_ATTR_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"UsersManagers", "UserSubtemplateIDs", "InBasketClassifications")));

	/**
	 * JWT header used for the client assertion.
	 */
	public static final Map<String, Object> EPIC_JWT_HEADER = Stream.of(new String[][] {
			{"alg", "RS384" },
			{"typ", "JWT" }}).collect(Collectors.collectingAndThen(
				Collectors.toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap));

	/**
	 * Content types and authorization token type.
	 */
	public static final String APPLICATION_JSON = "application/json";
	/**
	 * Under the OAuth 2.0 standard, a token request sends its GRANT_TYPE, CLIENT_ASSERTION_TYPE
	 * and CLIENT_ASSERTION parameters in this form encoding rather than as JSON.
	 */
	public static final String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	/**
	 * The trailing space lets the header value be built by concatenation: TOKEN_TYPE plus token
	 * abc123 gives Bearer abc123. Without the space the result, Bearerabc123, no longer follows
	 * the Bearer scheme.
	 */
	public static final String TOKEN_TYPE = "Bearer ";
	// Definitions related to error and response handling.
	public static final String API_ERROR_MESSAGE_KEY = "ExceptionMessage";
	/**
	 * ExceptionMessage and Message are distinct JSON property names, and lookups are
	 * case-sensitive, so a lookup with one key never finds the other.
	 */
	public static final String API_RESPONSE_MESSAGE_KEY = "Message";
	
	/**
	 * URL and constant values used to create, delete, update and find user.
	 */
	public static final String ACCESS_TOKEN = "access_token";
	/**
	 * Base address for the token call. It ends in a slash and the relative paths below start
	 * without one, so plain concatenation gives exactly one separator.
	 */
	public static final String EPIC_OAUTH = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-oauth/";

	/**
	 * Endpoint paths are relative and carry differing year segments (2012, 2014, 2016, and 2019
	 * further down), so they cannot be derived from one shared prefix. CreateUser and ViewUser
	 * stop at the operation name, while the other paths carry further segments.
	 */
	public static final String EPIC_CREATE_USER_ENDPOINT = "api/epic/2014/Security/PersonnelManagement/CreateUser";
	public static final String EPIC_GET_USER_ENDPOINT = "api/epic/2014/Security/PersonnelManagement/ViewUser";
	public static final String EPIC_UPDATE_USER_ENDPOINT = "api/epic/2014/Security/PersonnelManagement/UpdateUser/Personnel/User";
	/**
	 * Setting a password has its own path, separate from UpdateUser; the password value itself
	 * travels under USER_PASSWORD_FIELD.
	 */
	public static final String EPIC_SET_USER_PASSWORD_ENDPOINT = "api/epic/2012/Security/PersonnelManagement/SetUserPassword/Personnel/User/EpicPassword";
	public static final String EPIC_DELETE_USER_ENDPOINT = "api/epic/2012/Security/PersonnelManagement/DeleteUser/Personnel/User/Delete";
	public static final String EPIC_ACCESS_TOKEN_ENDPOINT = "oauth2/token";
	public static final String EPIC_GET_USER_GROUPS_ENDPOINT = "api/epic/2016/Security/PersonnelManagement/ViewUserGroups/Personnel/User/Groups/View";
	public static final String EPIC_UPDATE_USER_GROUPS_ENDPOINT = "api/epic/2016/Security/PersonnelManagement/UpdateUserGroups/Personnel/User/Groups/Update";
	public static final String EPIC_GET_DEPARTMENT_ENDPOINT = "api/epic/2016/Security/PersonnelManagement/ViewLoginDepartments/Personnel/User/LoginDepartments/View";
	/**
	 * Second base address; it differs from EPIC_OAUTH only in its final path segment and also ends
	 * in a slash for the relative paths above.
	 */
	public static final String APP_DOMAIN = "https://vendorservices.epic.com/Interconnect-amcurprd-personnel-username/";
	
	/**
	 * SOAP endpoint and action.
	 */
	public static final String SOAP_END_POINT = "httplistener.ashx"; 
	/**
	 * Holds the same text as GET_RECORDS_URN further down, as two separate literals.
	 */
	public static final String SOAP_ACTION ="urn:epicsystems-com:Core.2008-04.Services";
	/**
	 * Definitions related to JSON attributes
	 * Account JSON attributes for Epic web service.
	 */
	public static final String EPIC_ATTR_PRIMARY_MANAGER = "PrimaryManager";
	/**
	 * PrimaryManager and DefaultLoginDepartmentID also appear as literals in
	 * EPIC_OPTIONAL_ATTRIBUTES, so renaming a constant here does not change that set.
	 */
	public static final String EPIC_ATTR_DEFAULT_LOGIN_DEPT_ID = "DefaultLoginDepartmentID";
	public static final String TYPE = "Type";
	/**
	 * UserSubtemplateIDs and InBasketClassifications also appear as literals in
	 * EPIC_MULTI_VALUED_ATTR_SET and EPIC_OPTIONAL_ATTRIBUTES. InBasketClassifications is declared
	 * again below as INBASKET_CLASSIFICATION.
	 */
	public static final String EPIC_ATTR_USER_SUBTEMPLATE_IDS = "UserSubtemplateIDs";
	public static final String IDENTIFIER = "Identifier";
	/**
	 * The singular and plural forms are distinct JSON keys, and a lookup with one will not match
	 * the other.
	 */
	public static final String IDENTIFIERS = "Identifiers";
	public static final String INDEX = "Index";
	public static final String EPIC_ATTR_INBASKET_CLASSIFICATIONS = "InBasketClassifications";
	/**
	 * Same text as CATEGORY_REPORT_GROUPER6 further down.
	 */
	public static final String EPIC_ATTR_CATEGORY_REPORT_GROUPER_6 = "CategoryReportGrouper6";

	// Complex attributes
	public static final String PROVIDER = "Provider";
	/**
	 * Provider and Department are also object class names in EPIC_OBJECTCLASS_SET, and Provider is
	 * also in EPIC_OPTIONAL_ATTRIBUTES.
	 */
	public static final String DEPARTMENT = "Department";
	public static final String DEFAULT_TEMPLATE_ID = "DefaultTemplateID";
	public static final String APPLIED_TEMPLATE_ID = "AppliedTemplateID";
	/**
	 * Holds LinkedProviderID, not providerId; the lower-case providerId is EPIC_PROVIDER_ID, which
	 * is the name the provider attribute sets use.
	 */
	public static final String PROVIDER_ID = "LinkedProviderID";
	public static final String AVAILABLE_TEMPLATES = "AvailableLinkableTemplates";
	public static final String TEMPLATES_CONFIG = "LinkedTemplatesConfig";
	
	// Object class names
	public static final String USER_TEMPLATE ="UserTemplate";
	/**
	 * The object class spells UserSubTemplate with a capital T, while the account field
	 * UserSubtemplateIDs uses a lower-case t. String comparison is case-sensitive, so the two
	 * spellings never match each other.
	 */
	public static final String USER_SUBTEMPLATE = "UserSubTemplate";
	/**
	 * Equal to the framework constant ObjectClass.GROUP_NAME, written here as a literal.
	 */
	public static final String USER_GROUP = "__GROUP__";

	/**
	 * Maps request attribute names to Epic field names.
	 */
	public static final Map<String, String> EPIC_ATTR_MAP;
	static {
		// Keys are lower-case request names and values are target field names. For example,
		// get("uid") returns UserID, get("status") returns IsActive and get("uidList") returns
		// UserIDs. A key not listed here returns null.
		final Map<String, String> attrs = new HashMap<>();
		attrs.put("uid", USER_ID_FIELD);
		attrs.put("status", STATUS_FIELD);
		attrs.put("uidList", "UserIDs");
		attrs.put("id", "ID");
		attrs.put("name", "Name");
		// The map is assigned only after every entry is put, inside class initialization, so no
		// reader sees it partly filled.
		EPIC_ATTR_MAP = attrs;
	}
	
	/**
	 * Special attribute, operational attributes handling, different with
	 * external attribute name.
	 */
	public static final Map<String, String> SPECIAL_ATTR_MAP;
	static {
		final Map<String, String> attrs = new HashMap<>();
		// In the framework Uid.NAME is __UID__ and ENABLE_NAME is __ENABLE__, so this map turns
		// operational names into field names. For example, __ENABLE__ becomes IsActive, the same
		// text as STATUS_FIELD.
		attrs.put(Uid.NAME, USER_ID_FIELD);
		attrs.put(OperationalAttributes.ENABLE_NAME, "IsActive"); // Epic active status
		SPECIAL_ATTR_MAP = attrs;
	}
	/**
	 * Holds both the framework name __ENABLE__ and the field name IsActive, so a membership check
	 * gives the same answer before and after a name has been translated through SPECIAL_ATTR_MAP.
	 */
	public static final Set<String> BOOLEAN_ATTR_SET = new HashSet<>(Arrays.asList(OperationalAttributes.ENABLE_NAME,
			STATUS_FIELD, "SpouseLastNameFirst", "IsBlocked"));
	// SOAP/XML attributes
	public static final String SOAP_URN_VALUE = "urn:epicsystems-com:ManagedCare.2010.Services.Account";
	/**
	 * These are case-sensitive XML element names. The CSV sets further down reuse XML_FIELDS_KEY
	 * (Title) and XML_FIELDS_VALUE (Value) as alternative column headers.
	 */
	public static final String RESULT_RECORD_TAG = "ResultRecord";
	public static final String ADD_FIELDS_TAG = "AdditionalFields";
	public static final String XML_RECORD_ID = "ExternalID";
	public static final String XML_RECORD_NAME = "Name";
	public static final String XML_FIELDS_KEY = "Title";
	public static final String XML_FIELDS_VALUE = "Value";
	public static final String XML_FIELDS_STATUS = "Status";
	public static final String XML_STATUS_VALUE = "Active";
	public static final String SEARCH_CONTEXT="SearchStateContext";
	public static final String OBJECT_NOT_USER = "INVALID-RECORD-TYPE";
	public static final String RECORDLIST = "recordList";
	
	/**
	 * URL and constant values used to create and get Token using API
	 */

	public static final String GRANT_TYPE = "grant_type";
	/**
	 * Under the OAuth 2.0 JWT client-assertion standard, these names pair as
	 * grant_type=client_credentials and client_assertion_type=JWT_URN, while client_assertion
	 * carries a signed token whose header matches EPIC_JWT_HEADER.
	 */
	public static final String CLIENT_CREDENTIALS = "client_credentials";
	public static final String CLIENT_ASSERTION_TYPE = "client_assertion_type";
	public static final String JWT_URN=	"urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
	/**
	 * In a standard OAuth token response, expires_in gives the token lifetime in seconds.
	 */
	public static final String EXPIRES_IN = "expires_in";
	public static final String CLIENT_ASSERTION = "client_assertion";
	public static final String EPIC_CLIENT_ID = "Epic-Client-ID";
	/**
	 * A java.text.MessageFormat-style pattern with five positional slots joined by hyphens; the
	 * arguments a, b, c, d and e produce a-b-c-d-e. Fewer than five arguments would leave the
	 * unfilled slots as literal text.
	 */
	public static final String FORMAT = "{0}-{1}-{2}-{3}-{4}";
	public static final String USERID = "UserID";

	public static final String CRITERIA_HASH = "CriteriaHash";
	public static final String RESUME_INFO = "ResumeInfo";
	public static final String MAX_REC_PER_FETCH = "MaximumRecordsPerFetch";
	public static final String USE_IF_NEEDED = "UseIfNeeded";
	public static final String SOUNDS_LIKE_MODE = "SoundsLikeMode";
	public static final String SKIPENROL = "SkipEnRol";
	public static final String FALSE = "false";
	public static final String ACTIVE = "Active";
	public static final String RECORDSTATE = "RecordState";
	public static final String SEARCH_STRING = "SearchString";
	/**
	 * Short record-type codes; SER also leads the ImportSpecificationID value in
	 * PARAM_REQUEST_MAP.
	 */
	public static final String EMP = "EMP";
	public static final String INI = "INI";
	public static final String SEARCH_CRITERIA = "SearchCriteria";
	public static final String SER = "SER";
	public static final String DEP = "DEP";
	public static final String XSI = "xsi";
	public static final String XSI_URN = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String GET_RECORDS = "GetRecords";
	public static final String GET_RECORDS_URN = "urn:epicsystems-com:Core.2008-04.Services";
	public static final String TEXT_NODE_IQ = "iQNWtmoUlkGIUDj2x2YY7g==";
	public static final String ENCODING_TYPE = "EncodingType";
	/**
	 * A WS-Security attribute value stating that the text of the element named by NONCE is
	 * Base64-encoded; ENCODING_TYPE names the attribute that carries it.
	 */
	public static final String ENCODING_TYPE_URN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
	public static final String NONCE = "Nonce";
	public static final String WSSE = "wsse";
	public static final String AMPERSAND = "&";
	/**
	 * XML escape for AMPERSAND. A raw ampersand in XML text is not well-formed, so a&b must be
	 * written a&amp;b.
	 */
	public static final String AMP_CHAR_REF = "&amp;";
	/**
	 * In the username token profile, this type means the Password element holds the password as
	 * plain text rather than as a digest.
	 */
	public static final String TYPE_PASSWORD_URN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
	public static final String PASSWORD = "Password";
	public static final String USERNAME = "Username";
	public static final String EMP_COLON = "emp:";
	public static final String WSU_ID = "wsu:Id";
	public static final String USERNAME_TOKEN_ID = "UsernameToken-A2D1F6D49E5DC5B9D915224298759042";
	public static final String USERNAME_TOKEN = "UsernameToken";
	/**
	 * Prefix and namespace pairs for the WS-Security header: wsu goes with XMLNS_WSU_URN, and wsse
	 * goes with SECURITY_URN.
	 */
	public static final String XMLNS_WSU = "xmlns:wsu";
	public static final String XMLNS_WSU_URN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	public static final String SECURITY = "Security";
	public static final String SECURITY_URN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String XMLNS_URN = "xmlns:urn";
	public static final String USER_INTERNAL_ID = "UserInternalID";
	public static final String EXTERNAL = "External";
	/**
	 * UID, UID_LIST, UPDATE_NAME and STATUS spell keys of EPIC_ATTR_MAP. ID spells the value ID in
	 * that map, not its key id.
	 */
	public static final String UID = "uid";
	public static final String UID_LIST = "uidList";
	public static final String ID = "ID";
	public static final String UPDATE_NAME = "name";
	public static final String ITEMS = "items";
	public static final String REPLACE = "Replace";
	public static final String MODE = "Mode";
	public static final String CATEGORY_REPORT_GROUPER6 = "CategoryReportGrouper6";
	public static final String INBASKET_CLASSIFICATION = "InBasketClassifications";
	public static final String STATUS= "status";
	public static final String USERGROUPS= "UserGroups";
	/**
	 * Standard Java cryptography algorithm name. The RS384 in EPIC_JWT_HEADER is, under the JWT
	 * standard, an RSA signature with SHA-384, so the key used for signing must be an RSA key.
	 */
	public static final String RSA = "RSA";
	public static final String UTF = "UTF-8";
	public static final String USER_IDS = "UserIDs";

	/**
	 * Default configuration values.
	 */
	public static final int DEFAULT_MAX_RECORDS = 50;
	/**
	 * These int defaults are compile-time constants, so any class that reads them has the value
	 * copied in at compile time; a change here takes effect there only after that class is
	 * recompiled.
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 10;
	public static final int DEFAULT_MAX_TIMEOUT = 600;
	// Definitions for Java built in types
	public static final String EMPTY_STRING = "";

	/**
	 * Constants for user attributes
	 */
	public static final String COMPLEX_NAME = "UserComplexName";
	/**
	 * These names are members of USER_COMPLEX_NAME_ATTRS, which groups them under COMPLEX_NAME.
	 */
	public static final String LAST_NAME = "LastName";
	public static final String FIRST_NAME = "FirstName";
	public static final String MIDDLE_NAME = "MiddleName";
	// Definitions for Encoded String built in types
	public static final String ENCODED_EMPTY_STRING = "\"";
	/**
	 * Constants for error codes
	 */
	public static final String ERR_MSG_USER_ID_EXISTS = "ID-IN-USE"; // Error message for existing User ID
	public static final String ERR_MSG_INVALID_USER_ID = "NO-USER-FOUND"; // Error message for invalid user ID
	public static final String FAILED_AUTENTICATION_CODE="FailedAuthentication";
	public static final String APPLICATION_FAULT_CODE=" ApplicationFault";
	/**
	 * Department attributes and CSV parsing constants
	 */
	public static final Set<String> EPIC_DEPARTMENT_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("Center", "Specialty", "Location", "Service Area")));
	/**
	 * A char, not a String, so it compares against single characters. Under the common CSV
	 * convention, a quote inside a quoted field is doubled: a"b is written "a""b".
	 */
	public static final char QUOTE_CHAR = '"';
	/**
	 * Candidate field separators in a fixed order: comma, semicolon, tab, pipe, caret. Being a
	 * List, it keeps that order, unlike the HashSet-backed sets.
	 */
	public static final List<String> POSSIBLE_DELIMITERS = Collections.unmodifiableList(Arrays.asList(
			COMMA_SYMBOL, ";", "\t", "|","^"));
	/**
	 * A two-character line ending, carriage return followed by line feed, so a split on the line
	 * feed alone leaves a trailing carriage return on each line.
	 */
	public static final String END_OF_LINE = "\r\n";
	
	/**
	 * Constants for CSV file
	 */
	public static final Set<String> EPIC_CSV_IDS_SET = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(ID, XML_FIELDS_VALUE)));
	/**
	 * EPIC_CSV_IDS_SET and this set each list alternative header spellings for one column: ID or
	 * Value for the id, and Name or Title for the name.
	 */
	public static final Set<String> EPIC_CSV_NAMES_SET = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("Name", XML_FIELDS_KEY)));
	public static final String COL_UNDEFINED = "Undefined";
	public static final String CSV_DELIMITER= "delimiter";
	public static final String CSV_HEADERS = "headers";
	/**
	 * Every name here is also in EPIC_OBJECTCLASS_SET; __GROUP__ comes in through
	 * ObjectClass.GROUP_NAME.
	 */
	public static final Set<String> EPIC_CSV_OBJECTS_SET = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(USER_SUBTEMPLATE, USER_TEMPLATE , INBASKET_CLASSIFICATION, ObjectClass.GROUP_NAME)));
	public static final String OBJ_ID_KEY = "objectId";
	public static final String OBJ_NAME_KEY = "objectName";
	
	/**
	 * Constants for exception
	 */
	public static final String EX_SOAP_FAULT_EXCEPTION= "ex.soapException";

	/**
	 * Constants for SOAP attributes
	 */
	public static final String GET_RECORDS_RESPONSE = "GetRecordsResponse";
	public static final String XML_FIELD_TAG = "Field"; 
	public static final String PRACTICE_FIELD_TAG = "epicPractice";
	public static final String PRACTICE_VALUE_TAG = "Practice Name";
	/**
	 * Patterns in SimpleDateFormat style, where MM is month and mm would be minutes. Day 7 of
	 * month 3 is written 03/07/yyyy under DATE_FOMRAT and yyyy-03-07 under EPIC_BIRTH_DATE_FOMRAT.
	 */
	public static final String DATE_FOMRAT = "MM/dd/yyyy";
	public static final String EPIC_BIRTH_DATE_FOMRAT = "yyyy-MM-dd";
	public static final String CONTACTDATE = "ContactDate";
	/**
	 * Attributes that make up the user's complex name
	 */
	public static final Set<String> USER_COMPLEX_NAME_ATTRS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			FIRST_NAME, "GivenNameInitials", MIDDLE_NAME, LAST_NAME, "LastNamePrefix", "SpouseLastName", "SpousePrefix",
			"Suffix", "AcademicTitle", "PrimaryTitle", "SpouseLastNameFirst")));
	/**
	 * UsersManagers is one of the names in EPIC_MULTI_VALUED_ATTR_SET.
	 */
	public static final String USERS_MANAGERS = "UsersManagers";
	public static final String NAME = "Name";
	
	/**
	 * Constants for JSON attributes
	 */
	public static final String RESOURCE_TYPE = "resourceType";
	/**
	 * Lower-case camel-case provider attribute names, distinct from the capitalised account field
	 * names above.
	 */
	public static final String PROVIDER_TYPE = "providerType";
	public static final String SPECIALTIES = "specialties";
	public static final String GENDER = "gender";
	public static final String DATE_OF_BIRTH = "dateOfBirth";
	public static final String CLINICAL_TITLE = "clinicalTitle";
	
	/**
	 * Both providerId and __NAME__ are listed as required; __NAME__ is not among
	 * EPIC_PROVIDER_ATTRIBUTES.
	 */
	public static final Set<String> EPIC_SER_REQUIRED_ATTRIBUTE_SET = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("providerId", Name.NAME)));
	/**
	 * On create, __UID__, resourceType, streetAddress and phone are excluded.
	 */
	public static final Set<String> EPIC_SER_NOT_CREATABLE_ATTRIBUTE_SET = Collections
			.unmodifiableSet(new HashSet<>(
					Arrays.asList(Uid.NAME, RESOURCE_TYPE, "streetAddress", "phone")));
	/**
	 * The update exclusions are the create exclusions plus providerId.
	 */
	public static final Set<String> EPIC_SER_NOT_UPDATABLE_ATTRIBUTE_SET = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(Uid.NAME, "providerId", RESOURCE_TYPE, "streetAddress", "phone")));
	/**
	 * Contains every name in the two exclusion sets above, plus __ENABLE__ and the descriptive
	 * fields.
	 */
	public static final Set<String> EPIC_PROVIDER_ATTRIBUTES = Collections
			.unmodifiableSet(new HashSet<>(
					Arrays.asList(Uid.NAME, "providerId", CLINICAL_TITLE, RESOURCE_TYPE, GENDER, DATE_OF_BIRTH,
							SPECIALTIES, OperationalAttributes.ENABLE_NAME, "streetAddress", "phone")));
	/**
	 * The 2019 import path; PARAM_REQUEST_MAP holds the fixed parameters that go with it.
	 */
	public static final String EPIC_SER_POST_API_BASE_ENDPOINT = "api/epic/2019/Core/DataUtility/ImportData/ImportData";
	/**
	 * InActive has a capital A, while ACTIVE is Active, so the two differ in more than a prefix.
	 */
	public static final String INACTIVE = "InActive";
	public static final String DATA = "Data";
	public static final String ENTRY = "entry";
	public static final String ERROR = "Error";
	public static final String END = "End";
	public static final String SEMICOLON = ":";
	public static final String RESOURCE = "resource";
	public static final String LOG = "Log";
	public static final String ISSUE = "issue";
	public static final String MASTERFILE = "MasterFile";
	public static final String FIRST_LOG_INDEX = "FirstLogIndex";
	public static final String SECOND_LOG_INDEX = "SecondLogIndex";
	public static final String START_LINE = "StartLine";
	public static final String MAXIMUM_LINES_TO_READ = "MaximumLinesToRead";
	public static final String LOG_LENGTH = "LogLength";
	public static final String EPIC_PROVIDER_ID = "providerId";
	public static final String EPIC_IDENTIFIER = "identifier";
	public static final String FAMILY = "family";
	public static final String GIVEN = "given";
	public static final String VALUE = "value";
	public static final String REPLACE_REGEX = "value";
	public static final String SYSTEM = "system";
	public static final String EXTERNALID_URN_ID = "836982";
	public static final String EPIC_EXTERNAL = "External%7C";
	public static final String EPIC_PROVIDER_LOG_INDEX_API_ENDPOINT = "api/epic/2016/Core/DataUtility/GetImportDataLog/GetImportLog";
	/**
	 * Relative path of the FHIR R4 Practitioner resource. The lower-case keys family, given,
	 * identifier, system and value above are FHIR JSON names.
	 */
	public static final String EPIC_PROVIDER_PRACTITIONER_API_ENDPOINT = "api/FHIR/R4/Practitioner";
	public static final Map<String, Object> EPIC_ORIGINAL_NAME_MAP;
	static {
		// Maps connector attribute names to outside names; for example, clinicalTitle gives Title
		// and __ENABLE__ gives active. Collectors.toMap throws IllegalStateException on a repeated
		// key, so a duplicate first cell would make class initialization fail, and every later use
		// of EpicConstants would then fail too.
		final Map<String, Object> attrs = Stream.of(new String[][] { 
			{"npiId", "NPI ID" },
			{"epicPractice", "Epic Practice" }, 
			{"providerType", "Provider Type"}, 
			{"clinicalTitle", "Title" }, 
			{"specialties", "Specialty" }, 
			{"streetAddress", "Street Address" }, 
			{"phone", "Phone" },
			{OperationalAttributes.ENABLE_NAME, "active" },
			{"dateOfBirth", "birthDate" },
			{"gender", "gender" },
			{"resourceType", "resourceType" }}).collect(Collectors.collectingAndThen(
				Collectors.toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap));
		EPIC_ORIGINAL_NAME_MAP = attrs;
	}
	
	public static final Map<String, Object> PARAM_REQUEST_MAP;
	static {
		// Fixed values for the import call. The trailing comma after the last row is legal in a
		// Java array initializer and adds no row.
		final Map<String, Object> ParamRequestMap = Stream.of(new String[][] { 
			{"ImportSpecificationID", "SER,1000" }, 
			{"ImportSpecificationIDType", "EXTERNAL" }, 
			{"ImportingUserID", "1" }, 
			{"ImportingUserIDType", "EXTERNAL" },}).collect(Collectors.collectingAndThen(
				Collectors.toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap));
		PARAM_REQUEST_MAP = ParamRequestMap;
	}
	/**
	 * Field numbers are kept as strings, and string order is not numeric order; sorted as strings,
	 * 1040 comes before 35.
	 */
	public static final String PROVIDER_ID_FIELD_NUMBER ="1";
	public static final String PROVIDER_NAME_FIELD_NUMBER ="2";
	public static final String CLINICIAN_TITLE_FIELD_NUMBER ="5";
	public static final String STATUS_FIELD_NUMBER ="35";
	public static final String REF_SOURCE_TYPE_FIELD_NUMBER ="45";
	public static final String SEX_FIELD_NUMBER ="1340";
	public static final String DOB_FIELD_NUMBER ="1360";
	public static final String PROVIDER_TYPE_FIELD_NUMBER ="1040";
	public static final String SPECIALTY_FIELD_NUMBER ="1050";

}
