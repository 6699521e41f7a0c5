/*
 * Holds the fixed strings and sets the PeopleSoft connector shares: configuration and message
 * keys, attribute names for accounts, permission lists, roles, employees and external job
 * applicants, and pagination bounds. The unmodifiable sets sort those names into required,
 * optional, non-updatable, not returned by default, BigDecimal and multi-valued groups, and list
 * the supported object classes and the operations each kind of class allows. All members are
 * static and built once when the class is initialised. Declaration order matters only for values
 * computed at run time, such as the special object class names. The class cannot be instantiated.
 */
package org.braledex.openicf.connectors.peoplesoft.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassUtil;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SPIOperation;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * Constants class holds the attribute names used by the PeopleSoft connector for user profiles,
 * permission lists, roles, employees and external job applicants.
 *
 * Constant Variable representing all the error messages
 *
 * All the Required and Optional and Non-updatable attributes for each object class respectively
 *
 */
public final class PeopleSoftConstants {

  // Connector configuration display constants
  public static final String USERID_DISPLAY = "USERID_DISPLAY";
  /**
   * The display and help keys hold their own names as values, except CONNECTOR_DISPLAYNAME, which
   * uses a dotted key.
   */
  public static final String PASSWORD_DISPLAY ="PASSWORD_DISPLAY";
  public static final String PASSWORD_HELP = "PASSWORD_HELP";
  public static final String USERID_HELP = "USERID_HELP";
  public static final String PORT_HELP = "PORT_HELP";
  public static final String PORT_DISPLAY = "PORT_DISPLAY";
  public static final String HOST_HELP = "HOST_HELP";
  public static final String HOST_DISPLAY = "HOST_DISPLAY";
  public static final String CONNECTOR_DISPLAYNAME = "connector.displayName";
  public static final String DOMAIN_CONNECT_PASSWORD_DISPLAY = "DOMAIN_CONNECT_PASSWORD_DISPLAY";
  public static final String DOMAIN_CONNECT_PASSWORD_HELP = "DOMAIN_CONNECT_PASSWORD_HELP";

  /**
   * Plain separator token; it holds no key or message.
   */
  public static final String COLON = ":";
  // Name of the Resource account
  public static final String USER_PROFILE = "USER_PROFILE";
  /**
   * Distinct from USER_PROFILE, so delete work can be named apart from the profile itself.
   */
  public static final String DELETE_USER_PROFILE = "DELETE_USER_PROFILE";

  //Name of the Resource operations
  public static final String CREATE = "CREATE";
  /**
   * Together with CREATE, these four names match the account operations listed in
   * ACCOUNT_OPERATIONS, except schema and test.
   */
  public static final String UPDATE = "UPDATE";
  public static final String DELETE = "DELETE";
  public static final String SEARCH = "SEARCH";

  /**
   * The filter translator accepts an equals filter only on this name or on Uid. It returns the
   * attribute's value as the search string, so an equals filter on UserID with value "JSMITH"
   * yields "JSMITH".
   */
  public static final String USER_ID = "UserID";
  public static final String USER_ID_ALIAS = "UserIDAlias";
  /**
   * Lower-case, unlike most attribute names here. Lookups by this name must match the case
   * exactly.
   */
  public static final String PASSWORD = "password";
  public static final String PORT = "port";
  public static final String HOST = "Host";
  public static final String DOMAIN_CONNECT_PASSWORD = "DomainConnectPassword";
  /**
   * Holds "ConfirmPassword". OPTIONAL_ATTRIBUTES and NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES use
   * the framework's OperationalAttributes.CURRENT_PASSWORD_NAME, not this constant.
   */
  public static final String CURRENT_PASSWORD_NAME = "ConfirmPassword";

  /*OPTIONAL ATTRIBUTES*/
  public static final String ACCOUNT_LOCK = "AccountLocked";
  /**
   * The names from here to EFF_TODATE form OTHER_ATTRIBUTES, 13 names in all.
   */
  public static final String USER_DESC = "UserDescription";
  public static final String PRIMARY_PERM_LIST = "PrimaryPermissionList";
  public static final String ROW_PERM_LIST = "RowSecurityPermissionList";
  public static final String PRO_PERM_LIST = "ProcessProfilePermissionList";
  public static final String NAV_PERM_LIST ="NavigatorHomePermissionList";
  public static final String SYMBOLIC_ID = "SymbolicID";
  public static final String LANGUAGE_CD = "LanguageCode";
  public static final String CURRENCY_CD = "CurrencyCode";
  public static final String WORKLIST_USER = "WorklistUser";
  public static final String EMAIL_USER = "EmailUser";
  public static final String ALTERNATE_USERID = "AlternateUserID";
  public static final String EFF_FROMDATE = "EffectiveDateFrom";
  public static final String EFF_TODATE = "EffectiveDateTo";
  /**
   * The names from MULTI_LANG to OPRTYPE and ALLOW_SWITCHUSER are in both BigDecimal sets.
   */
  public static final String MULTI_LANG = "MultiLanguageEnabled";
  public static final String FAILED_LOGINS = "FailedLogins";
  public static final String EXPERT_ENTRY = "ExpertEntry";
  public static final String OPRTYPE = "Opertype";
  public static final String ALLOW_SWITCHUSER = "AllowSwitchUser";
  /**
   * In ALL_BIGDECIMAL_ATTRIBUTE but not in BIGDECIMAL_ATTRIBUTE_CHECK, and also non-updatable.
   */
  public static final String WORKLIST_ENTRIES_COUNT = "WorklistEntriesCount";
  /**
   * Appears in four sets: optional, non-updatable and both BigDecimal sets.
   */
  public static final String ENCRYPTED = "Encrypted";
  /**
   * EMAIL_ADDRESSES and ROLES are optional and multi-valued.
   */
  public static final String EMAIL_ADDRESSES = "EmailAddresses";
  public static final String ROLES = "Roles";
  /**
   * Required on accounts and also multi-valued, so an account must carry at least this attribute
   * name among its values.
   */
  public static final String IDTYPES = "IDTypes";
  /**
   * Not a member of any set in this class.
   */
  public static final String ID_TYPE = "IDType";

  public static final String NON = "NON";
  /**
   * Like ID_TYPE, ROLENAME and DYNAMIC, this is not a member of any set here.
   */
  public static final String ATTR_VALUE = "AttributeValue";
  /**
   * Holds "RoleName", a different string from ROLE_OBJ_ROLENAME ("ROLENAME"). String comparison is
   * case-sensitive, so the two never match.
   */
  public static final String ROLENAME = "RoleName";
  public static final String DYNAMIC = "Dynamic";

  public static final String EMAIL_TYPE = "EmailType";
  public static final String EMAIL = "EmailAddress";
  public static final String PRIMARY = "PrimaryEmail";

  /* Exception Messages*/
  public static final String EX_OBJECTCLASS = "ex.invalidObjectClass";
  /**
   * Each "ex."-prefixed value is a message key, not message text.
   */
  public static final String EX_ALREADYEXISTS = "ex.userAlreadyExists";
  public static final String EX_INVALID_ATTRIBUTE_VALUE = "ex.invalidAttribute";
  public static final String EX_UNKNOWNUID = "ex.unknownUid";
  public static final String EX_UNKNOWNATTRIBUTE = "ex.unknownAttributes";
  public static final String EX_REQUIRED_ATTRIBUTE_MISSING = "ex.requiredAttributesMissing";
  public static final String EX_ATTRIBUTE_NULL = "ex.attributesNull";
  public static final String EX_UNABLE_TO_GET_CI = "ex.unableToGetCi";
  /**
   * When an equals filter throws, the filter translator passes this key and the caught exception
   * to configuration.getMessage. It then throws the result as a ConnectorException.
   */
  public static final String EX_FILTER = "ex.filterError";
  public static final String EX_PASSWORD_MISMATCH = "ex.passwordMismatch";
  public static final String EX_EMPTY_PASSWORD = "ex.passwordEmpty";

  public static final String CONFLICT = "conflict";
  public static final String INVALID = "Invalid";
  // No rows exist for the user
  public static final String NO_ROW_EXIST = "No rows exist for the specified keys";
  public static final String NOT_UNIQUE = "User ID Alias is not unique";
  /**
   * Literal text, like NO_ROW_EXIST and NOT_UNIQUE.
   */
  public static final String EX_ATTR_VAL = "All Attribute Values for all ID Types are required.";
  public static final String EX_INVALID_STATUS_VALUE = "ex.invalidStatusValue";
  public static final String EX_INVALID_ATTR_VALUE = "ex.invalidAttributeValue";
  /**
   * Literal text, while EX_PRIMARY_EMAIL is the matching "ex."-prefixed key.
   */
  public static final String PRIMARY_EMAIL_MS = "At least one Primary Email Address is required";
  public static final String EX_PRIMARY_EMAIL ="ex.primaryEmail";
  public static final String TOO_LONG = "Too long for the field";
  /**
   * Literal text about ENCRYPTED, which is also in NON_UPDATABLE_ATTRIBUTES.
   */
  public static final String ENCRYPT_UPDATE_MS = "Encrypt attribute cannot be updated";
  public static final String EX_INVALID_ATTR_SET = "ex.invalidAttributeSet";

  //Default limit value supported by Pagination
  public static final int MIN_LIMIT  = 1;
  /**
   * DEFAULT_LIMIT (50) lies inside MIN_LIMIT..MAX_LIMIT (1..300). Keep it inside that range when
   * either bound changes.
   */
  public static final int MAX_LIMIT  = 300;
  public static final int DEFAULT_LIMIT = 50;
  /**
   * Offsets start at zero.
   */
  public static final int DEFAULT_OFFSET = 0;
  // All the Required and Optional attributes
  public static final Set<String> REQUIRED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(IDTYPES, Name.NAME, USER_ID)));
  /**
   * Holds 25 names and none of the three required ones. It is made of the three operational names,
   * the 13 OTHER_ATTRIBUTES, the 7 ALL_BIGDECIMAL_ATTRIBUTE names, and EMAIL_ADDRESSES and ROLES.
   * A name added to one of those groups must be added here too. ACCOUNT_LOCK is not included.
   */
  public static final Set<String> OPTIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(OperationalAttributes.ENABLE_NAME, OperationalAttributes.PASSWORD_NAME, OperationalAttributes.CURRENT_PASSWORD_NAME,
          USER_DESC, PRIMARY_PERM_LIST, ROW_PERM_LIST, PRO_PERM_LIST, NAV_PERM_LIST, SYMBOLIC_ID, LANGUAGE_CD, CURRENCY_CD,
          WORKLIST_USER, EMAIL_USER, ALTERNATE_USERID, EFF_FROMDATE, EFF_TODATE, MULTI_LANG, FAILED_LOGINS,
          EXPERT_ENTRY, OPRTYPE, ALLOW_SWITCHUSER, WORKLIST_ENTRIES_COUNT, ENCRYPTED, EMAIL_ADDRESSES, ROLES)));
  /**
   * USER_ID is required, while WORKLIST_ENTRIES_COUNT and ENCRYPTED are optional. All three can be
   * set, but this set lists them as not updatable.
   */
  public static final Set<String> NON_UPDATABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(USER_ID, WORKLIST_ENTRIES_COUNT, ENCRYPTED)));
  /**
   * Both entries are also optional, so they can be supplied but are not in the
   * not-returned-by-default group.
   */
  public static final Set<String> NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(OperationalAttributes.PASSWORD_NAME, OperationalAttributes.CURRENT_PASSWORD_NAME)));
  /**
   * The 7 optional names in the BigDecimal group. BIGDECIMAL_ATTRIBUTE_CHECK is this set minus
   * WORKLIST_ENTRIES_COUNT.
   */
  public static final Set<String> ALL_BIGDECIMAL_ATTRIBUTE = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(ENCRYPTED, MULTI_LANG, FAILED_LOGINS, EXPERT_ENTRY, OPRTYPE, ALLOW_SWITCHUSER, WORKLIST_ENTRIES_COUNT)));
  /**
   * Mixes one required name (IDTYPES) with two optional ones.
   */
  public static final Set<String> MULTI_VALUED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(EMAIL_ADDRESSES, ROLES, IDTYPES)));
  /**
   * The optional names that are in neither BigDecimal set, neither multi-valued set nor the
   * operational set.
   */
  public static final Set<String> OTHER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(USER_DESC, PRIMARY_PERM_LIST, ROW_PERM_LIST, PRO_PERM_LIST, NAV_PERM_LIST, SYMBOLIC_ID, LANGUAGE_CD,
          CURRENCY_CD, WORKLIST_USER, EMAIL_USER, ALTERNATE_USERID, EFF_FROMDATE, EFF_TODATE)));
  /**
   * Six names. WORKLIST_ENTRIES_COUNT is left out, so a check driven by this set never covers it.
   */
  public static final Set<String> BIGDECIMAL_ATTRIBUTE_CHECK = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(MULTI_LANG, FAILED_LOGINS, EXPERT_ENTRY, OPRTYPE, ALLOW_SWITCHUSER, ENCRYPTED)));
  /**
   * HashSet membership uses String.equals, so "y" or "Yes" is not contained. Only "Y" and "N"
   * match.
   */
  public static final Set<String> ACCEPTED_VALUES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList("Y", "N")));
  /**
   * Also an exact string match: "1" is contained, but "01" or "1.0" is not.
   */
  public static final Set<String> BIGDECIMAL_ACCEPTED_VALUES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList("0", "1")));
  /**
   * Literal text, not an "ex." key.
   */
  public static final String EX_CI="Unable to create CI for the add keysprovided";
  public static final String EMPTY_STRING = "";
  public static final String EX_SESSION = "Unable to connect to the Application Server";
  /**
   * A message key despite the name; its value is "ex.invalidFields".
   */
  public static final String MISSING_ATTRIBUTES = "ex.invalidFields";
  public static final String NA = "NA";

  /**
   * These four names are computed by ObjectClassUtil.createSpecialName, for example "__ROLE__",
   * not compile-time constants. They are set in declaration order during class initialisation.
   * OBJECTCLASS_SET below reads them, so it must stay declared after them, or it would hold nulls.
   */
  public static final String PERMISSION = ObjectClassUtil.createSpecialName("PERMISSION");
  public static final String ROLE = ObjectClassUtil.createSpecialName("ROLE");
  public static final String EMPLOYEE = ObjectClassUtil.createSpecialName("EMPLOYEE");
  public static final String EXTERNAL_JOB_APPLICANT = ObjectClassUtil.createSpecialName("EXTERNAL_JOB_APPLICANT");
  // Permission variables
  public static final Set<String> PERMISION_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(Uid.NAME, Name.NAME, PeopleSoftConstants.KEYPROPCLASSID)));

  // Variables for Attributes defined under Role
  public static final Set<String> ROLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(Uid.NAME, Name.NAME, PeopleSoftConstants.DESCR, PeopleSoftConstants.QRYNAME,
          PeopleSoftConstants.RECNAME, PeopleSoftConstants.FIELDNAME, PeopleSoftConstants.PC_FUNCTION_NAME,
          PeopleSoftConstants.ROLE_PCODE_RULE_ON, PeopleSoftConstants.ROLE_QUERY_RULE_ON,
          PeopleSoftConstants.LDAP_RULE_ON, PeopleSoftConstants.DESCRLONG, PeopleSoftConstants.ALLOWNOTIFY,
          PeopleSoftConstants.ALLOWLOOKUP, PeopleSoftConstants.PSROLECLASS, PeopleSoftConstants.PSROLEMEMBER,
          PeopleSoftConstants.PSROLEDYNMEMBER, PeopleSoftConstants.PSROLECANGRANT,
          PeopleSoftConstants.PSROLEGRANTORVW)));

  /**
   * This and the sets above it refer to names declared further down, such as PSROLECLASS and
   * KEYPROPCLASSID. That works only because those are compile-time constant strings, which are
   * inlined. Turning one into a computed value would put null into these sets.
   */
  public static final Set<String> ROLE_MULTI_VAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(PeopleSoftConstants.PSROLECLASS, PeopleSoftConstants.PSROLEMEMBER,
          PeopleSoftConstants.PSROLEDYNMEMBER, PeopleSoftConstants.PSROLECANGRANT,
          PeopleSoftConstants.PSROLEGRANTORVW)));

  // EJA Variables
  public static final Set<String> EJA_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(Uid.NAME, Name.NAME)));
  //Variables for Attributes defined under Employee
  public static final Set<String> EMP_REQUIRED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(Uid.NAME,Name.NAME,PeopleSoftConstants.COLL_NAME_TYPE_VW,PeopleSoftConstants.PROP_DERIVED_EMP)));
  /**
   * Every entry is a forward reference to a constant string declared below. COLL_NAME_TYPE_VW is
   * both required and multi-valued.
   */
  public static final Set<String> EMP_MULTIVAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(PeopleSoftConstants.COLL_NAME_TYPE_VW, PeopleSoftConstants.COLL_ADDRESS_TYPE_VW,
          PeopleSoftConstants.COLL_PERSONAL_PHONE, PeopleSoftConstants.COLL_EMAIL_ADDRESSES)));
  /**
   * LAST_NAME and PROP_NAME are two of the three names the prefix filter accepts.
   */
  public static final Set<String> EMP_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(PeopleSoftConstants.PROP_BIRTHDATE, PeopleSoftConstants.PROP_BIRTHCOUNTRY,
          PeopleSoftConstants.PROP_NAME, PeopleSoftConstants.LAST_NAME)));
  // other constants
  public static final String CI_PERM_LIST = "CI_PERM_LIST";
  public static final String ROLE_MAINT = "ROLE_MAINT"; // Component Interface for Role
  public static final String HRS_APP_CI = "HRS_APP_CI"; // Component Interface for External Job Applicant
  public static final String CI_PERSONAL_DATA = "CI_PERSONAL_DATA";  // Component Interface for employee

  // Supported ObjectClass types
  public static final Set<String> OBJECTCLASS_SET = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(ObjectClass.ACCOUNT_NAME, PERMISSION, ROLE, EMPLOYEE, EXTERNAL_JOB_APPLICANT)));
  //Attributes for Role
  public static final String DESCR = "DESCR";
  /**
   * DESCR is the third name accepted by the starts-with filter, with PROP_NAME and LAST_NAME.
   */
  public static final String QRYNAME = "QRYNAME";
  public static final String RECNAME ="RECNAME";
  public static final String FIELDNAME ="FIELDNAME";
  public static final String PC_FUNCTION_NAME = "PC_FUNCTION_NAME" ;
  public static final String ROLE_PCODE_RULE_ON = "ROLE_PCODE_RULE_ON";
  public static final String ROLE_QUERY_RULE_ON = "ROLE_QUERY_RULE_ON";
  public static final String LDAP_RULE_ON = "LDAP_RULE_ON";
  public static final String DESCRLONG = "DESCRLONG";
  public static final String ALLOWNOTIFY = "ALLOWNOTIFY";
  public static final String ALLOWLOOKUP = "ALLOWLOOKUP";
  public static final String PSROLECLASS = "PSROLECLASS";
  /**
   * CLASSID, ROLEUSER, ROLE_OBJ_ROLENAME and GRANTROLENAME are not in ROLE_ATTRIBUTES. The PSROLE
   * names around them are in both role sets.
   */
  public static final String CLASSID = "CLASSID";
  public static final String PSROLEMEMBER = "PSROLEMEMBER";
  public static final String ROLEUSER = "ROLEUSER";
  public static final String ROLE_OBJ_ROLENAME = "ROLENAME";
  public static final String PSROLEDYNMEMBER = "PSROLEDYNMEMBER";
  public static final String GRANTROLENAME = "GRANTROLENAME";
  public static final String PSROLECANGRANT = "PSROLECANGRANT";
  public static final String PSROLEGRANTORVW = "PSROLEGRANTORVW";

  //Variables for Employee
  public static final String PROP_BIRTHDATE = "PROP_BIRTHDATE";
  public static final String PROP_BIRTHCOUNTRY = "PROP_BIRTHCOUNTRY";
  public static final String PROP_DERIVED_EMP = "PROP_DERIVED_EMP";
  public static final String COLL_NAME_TYPE_VW = "COLL_NAME_TYPE_VW";
  /**
   * A starts-with filter on this name with value "Smi" becomes "PROP_NAME-Smi". It is built from
   * the attribute name, HYPEN and the value.
   */
  public static final String PROP_NAME = "PROP_NAME";
  public static final String FIRST_NAME = "FIRST_NAME";
  /**
   * A starts-with filter here becomes "LAST_NAME-" followed by the value, e.g. "LAST_NAME-Sm". Any
   * other attribute name yields an empty string instead.
   */
  public static final String LAST_NAME = "LAST_NAME";
  public static final String KEYPROP_NAME_TYPE = "KEYPROP_NAME_TYPE";
  public static final String COLL_ADDRESS_TYPE_VW = "COLL_ADDRESS_TYPE_VW";
  public static final String KEYPROP_ADDRESS_TYPE = "KEYPROP_ADDRESS_TYPE";
  public static final String KEYPROP_EFFDT = "KEYPROP_EFFDT";
  public static final String PROP_EFF_STATUS = "PROP_EFF_STATUS";
  public static final String PROP_COUNTRY = "PROP_COUNTRY";
  public static final String PROP_ADDRESS1 = "PROP_ADDRESS1";
  public static final String PROP_ADDRESS2 = "PROP_ADDRESS2";
  public static final String PROP_ADDRESS3 = "PROP_ADDRESS3";
  public static final String PROP_ADDRESS4 = "PROP_ADDRESS4";
  public static final String PROP_CITY = "PROP_CITY";
  public static final String PROP_NUM1 = "PROP_NUM1";
  public static final String PROP_NUM2 = "PROP_NUM2";
  public static final String PROP_HOUSE_TYPE = "PROP_HOUSE_TYPE";
  public static final String PROP_ADDR_FIELD1 = "PROP_ADDR_FIELD1";
  public static final String PROP_ADDR_FIELD2 = "PROP_ADDR_FIELD2";
  public static final String PROP_ADDR_FIELD3 = "PROP_ADDR_FIELD3";
  public static final String PROP_COUNTY = "PROP_COUNTY";
  public static final String PROP_STATE = "PROP_STATE";
  public static final String PROP_POSTAL = "PROP_POSTAL";
  public static final String PROP_GEO_CODE = "PROP_GEO_CODE";
  public static final String PROP_IN_CITY_LIMIT = "PROP_IN_CITY_LIMIT";
  public static final String PROP_ADDRESS1_AC = "PROP_ADDRESS1_AC";
  public static final String PROP_ADDRESS2_AC = "PROP_ADDRESS2_AC";
  public static final String PROP_ADDRESS3_AC = "PROP_ADDRESS3_AC";
  public static final String PROP_CITY_AC = "PROP_CITY_AC";
  public static final String PROP_REG_REGION = "PROP_REG_REGION";
  public static final String COLL_PERSONAL_PHONE = "COLL_PERSONAL_PHONE";
  public static final String KEYPROP_PHONE_TYPE = "KEYPROP_PHONE_TYPE";
  public static final String PROP_COUNTRY_CODE = "PROP_COUNTRY_CODE";
  public static final String PROP_PHONE = "PROP_PHONE";
  public static final String PROP_EXTENSION = "PROP_EXTENSION";
  public static final String PROP_PREF_PHONE_FLAG = "PROP_PREF_PHONE_FLAG";
  public static final String COLL_EMAIL_ADDRESSES = "COLL_EMAIL_ADDRESSES";
  public static final String KEYPROP_E_ADDR_TYPE = "KEYPROP_E_ADDR_TYPE";
  public static final String PROP_EMAIL_ADDR = "PROP_EMAIL_ADDR";
  public static final String PROP_PREF_EMAIL_FLAG = "PROP_PREF_EMAIL_FLAG";
  /**
   * The constant's name has no underscore before CLASSID, but its value does: "KEYPROP_CLASSID".
   */
  public static final String KEYPROPCLASSID = "KEYPROP_CLASSID";
  /**
   * The filter translator's AND joins two non-empty terms with this token, so "A" and "B" give
   * "A&&B". If one side is empty only the other is kept, and if both are empty the result is
   * empty. A negated equals or starts-with filter translates to null.
   */
  public static final String AND = "&&";
  /**
   * Separates the attribute name from the prefix value in starts-with terms.
   */
  public static final String HYPEN = "-";
  public static final String SPACE = " ";
  /**
   * Three-letter code, distinct from PRIMARY ("PrimaryEmail").
   */
  public static final String PRIMARY_NAME = "PRI";

  /**
   * Accounts get all six operations: schema, test, create, search, update and delete.
   */
  public static final Set<Class<? extends SPIOperation>> ACCOUNT_OPERATIONS = Collections
      .unmodifiableSet(new HashSet<Class<? extends SPIOperation>>(Arrays.asList(SchemaOp.class, TestOp.class,
          UpdateOp.class, SearchOp.class, CreateOp.class, DeleteOp.class)));

  /**
   * Other object classes get only schema, test and search, so no create, update or delete.
   */
  public static final Set<Class<? extends SPIOperation>> OTH_OBJ_OPERATIONS = Collections
      .unmodifiableSet(new HashSet<Class<? extends SPIOperation>>(Arrays.asList(SchemaOp.class, TestOp.class,
          SearchOp.class)));

  // To Prevent the instance creation to PeopleSoftConstants class
  private PeopleSoftConstants() {
    // Throwing here also stops instantiation by reflection, which can bypass the private modifier.
    throw new IllegalStateException("PeopleSoft Constants class");
  }
}
