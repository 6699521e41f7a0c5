/*
 * Holds the connector's shared names as static final constants. These cover message bundle keys
 * for settings and errors, CL parameter keywords and readable names that also serve as user and
 * group attribute names, the user profile command names with the CL message IDs tied to them, and
 * CL special values. The unmodifiable sets at the end sort those attribute names by role, such as
 * optional, not returnable, not updatable, boolean, multivalued, integer or default value, and
 * list the framework operations for accounts and for groups. One attribute can sit in several
 * sets, so the sets do not split the names into separate groups. The String and int fields are
 * compile-time constants that the compiler copies into any class that reads them, so a changed
 * value reaches other classes only after they are compiled again.
 */
package org.braledex.openicf.connectors.as400.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Name;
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
 * @class AS400 Constants
 */
public final class As400Constants {

  // Status values
  public static final String ENABLED = "*ENABLED";
  /**
   * Values of the STATUS parameter, with the leading asterisk of CL special values.
   */
  public static final String DISABLED = "*DISABLED";


  // Display labels of connector config properties
  public static final String AS400_CONNECTOR_DISPLAY = "Connector.displayName";
  /**
   * Keys into the connector's message bundle, not display text; each setting has a label key and a
   * help key.
   */
  public static final String AS400_HOSTNAME_DISPLAY = "host.display";
  /**
   * Each key starts with the name of the setting it labels, so host.display and host.help label
   * the host setting even though the HOSTNAME constant below holds HostName.
   */
  public static final String AS400_HOSTNAME_HELP = "host.help";
  public static final String AS400_USERNAME_DISPLAY = "userName.display";
  public static final String AS400_USERNAME_HELP = "userName.help";
  public static final String AS400_PASSWORD_DISPLAY = "password.display";
  public static final String AS400_PASSWORD_HELP = "password.help";
  /**
   * As400Client checks this flag on every getConnection call to choose between a secure and a
   * plain pooled connection.
   */
  public static final String AS400_ISSECURE_DISPLAY = "isSecure.display";
  public static final String AS400_ISSECURE_HELP = "isSecure.help";
  /**
   * This key and the ones down to isRunMaintenance label the eight pool settings that the
   * As400Client constructor copies into its AS400ConnectionPool.
   */
  public static final String AS400_MAX_CONNECTIONS_DISPLAY = "maxConnections.display";
  public static final String AS400_MAX_CONNECTIONS_HELP = "maxConnections.help";
  /**
   * Lifetime, inactivity, cleanup interval, use time and use count are the five settings
   * null-checked before they reach the pool. Max connections, thread use and run maintenance are
   * passed on without a check.
   */
  public static final String AS400_MAX_LIFETIME_DISPLAY = "maxLifetime.display";
  public static final String AS400_MAX_LIFETIME_HELP = "maxLifetime.help";
  public static final String AS400_MAX_INACTIVITY_DISPLAY = "maxInactivity.display";
  public static final String AS400_MAX_INACTIVITY_HELP = "maxInactivity.help";
  public static final String AS400_CLEANUP_INTERVAL_DISPLAY = "cleanupInterval.display";
  public static final String AS400_CLEANUP_INTERVAL_HELP = "cleanupInterval.help";
  public static final String AS400_MAX_USETIME_DISPLAY = "maxUseTime.display";
  public static final String AS400_MAX_USETIME_HELP = "maxUseTime.help";
  public static final String AS400_MAX_USECOUNT_DISPLAY = "maxUseCount.display";
  public static final String AS400_MAX_USECOUNT_HELP = "maxUseCount.help";
  public static final String AS400_ISTHREAD_USED_DISPLAY = "isThreadUsed.display";
  public static final String AS400_ISTHREAD_USED_HELP = "isThreadUsed.help";
  public static final String AS400_ISRUN_MAINTENANCE_DISPLAY = "isRunMaintenance.display";
  public static final String AS400_ISRUN_MAINTENANCE_HELP = "isRunMaintenance.help";

  // Display labels of basic section properties
  public static final String BASIC_GROUP = "basic.group";
  /**
   * HOSTNAME is capitalised, unlike PASSWORD and USERNAME.
   */
  public static final String PASSWORD = "password";
  /**
   * These carry no .display or .help suffix. INVALIDFIELDS alone follows the ex. pattern of the
   * error keys further down.
   */
  public static final String USERNAME = "userName";
  public static final String HOSTNAME = "HostName";
  public static final String INVALIDFIELDS = "ex.invalidFields";


  // As400 attributes
  public static final String USER_PROFILE = "USRPRF";
  /**
   * PWDEXP is optional, boolean and one of the two members of ATTRIBUTES_CHANGE_BOOLEAN. USRPRF
   * above is in none of the attribute sets.
   */
  public static final String PASSWORD_EXPIRE = "PWDEXP";
  public static final String USER_CLASS = "USRCLS";
  /**
   * ASTLVL belongs to ATTRIBUTES_DEFAULT_SYSVAL, which holds fourteen of these keywords.
   */
  public static final String ASSISTANCE_LEVEL = "ASTLVL";
  public static final String CURRENT_LIBRARY = "CURLIB";
  public static final String INITIAL_PROGRAM = "INLPGM";
  public static final String INITIAL_MENU = "INLMNU";
  public static final String LIMIT_CAPABILITY = "LMTCPB";
  public static final String TEXT = "TEXT";
  /**
   * SPCAUT is one of the five members of MULTIVALUED_ATTRIBUTES, so it can hold several values
   * instead of one.
   */
  public static final String SPECIAL_AUTHORITY = "SPCAUT";
  public static final String SPECIAL_ENVIRONMENT = "SPCENV";
  public static final String DISPLAY_SIGN_ON_INFORMATION = "DSPSGNINF";
  public static final String PASSWORD_EXPIRE_INTERVAL = "PWDEXPITV";
  public static final String BLOCK_PASSWORD_CHANGE = "PWDCHGBLK";
  /**
   * LCLPWDMGT is boolean and, with PWDEXP, makes up ATTRIBUTES_CHANGE_BOOLEAN.
   */
  public static final String LOCAL_PASSWORD_MANAGEMENT = "LCLPWDMGT";
  public static final String LIMITED_DEVICE_SESSION = "LMTDEVSSN";
  public static final String JOB_DESCRIPTION = "JOBD";
  public static final String OWNER = "OWNER";
  /**
   * DOCPWD is in the optional set but is also listed in NOT_RETURNABLE_ATTRIBUTES.
   */
  public static final String DOCUMENT_PASSWORD = "DOCPWD";
  public static final String MESSAGE_QUEUE = "MSGQ";
  public static final String DELIVERY = "DLVRY";
  /**
   * SEV gets its string default "00" from SEVERITY_DEFAULT further down.
   */
  public static final String SEVERITY = "SEV";
  public static final String PRINT_DEVICE = "PRTDEV";
  public static final String OUTPUT_QUEUE = "OUTQ";
  public static final String ATTENTION_PROGRAM = "ATNPGM";
  public static final String SORT_SEQUENCE = "SRTSEQ";
  public static final String LANGUAGE_ID = "LANGID";
  public static final String COUNTRY_ID = "CNTRYID";
  /**
   * CCSID, LANGID and CNTRYID are all in the *SYSVAL default set.
   */
  public static final String CODED_CHARACTER_SET_ID = "CCSID";
  public static final String CHARACTER_IDENTIFIER_CONTROL = "CHRIDCTL";
  /**
   * SETJOBATR, and USROPT below, are multivalued attributes.
   */
  public static final String LOCALE_JOB_ATTRIBUTES = "SETJOBATR";
  public static final String LOCALE = "LOCALE";
  public static final String USER_OPTIONS = "USROPT";
  /**
   * UID is a different name from the framework's Uid.NAME, which the optional set also lists. Only
   * UID is in ATTRIBUTES_NO_DEFAULT.
   */
  public static final String USER_ID = "UID";
  public static final String HOME_DIRECTORY = "HOMEDIR";
  /**
   * EIMASSOC is both multivalued and not returnable.
   */
  public static final String EIM_ASSOCIATION = "EIMASSOC";
  public static final String USER_EXPIRE_DATE = "USREXPDATE";
  /**
   * USREXPITV and PTYLMT make up INTEGER_ATTRIBUTES. USREXPDATE is not in that set.
   */
  public static final String USER_EXPIRE_INTERVAL = "USREXPITV";
  /**
   * AUT is the only attribute in both NOT_RETURNABLE_ATTRIBUTES and NOT_UPDATABLE_ATTRIBUTES,
   * though it is also listed as optional.
   */
  public static final String AUTHORITY = "AUT";
  /**
   * STATUS is in none of the sets below. Those sets list OperationalAttributes.ENABLE_NAME among
   * the optional and boolean attributes.
   */
  public static final String STATUS = "STATUS";
  public static final String KEYBOARD_BUFFERING = "KBDBUF";
  public static final String MAXIMUM_STORAGE = "MAXSTG";
  /**
   * PTYLMT is an integer attribute, but its default PRIORITY_LIMIT_DEFAULT is the string "3".
   */
  public static final String PRIORITY_LIMIT = "PTYLMT";
  public static final String ACCOUNTING_CODE = "ACGCDE";

  // Auto-Generated user profile attributes
  public static final String PASSWORD_EXPIRE_DATE = "PasswordExpireDate";
  public static final String PREVIOUS_SIGNON = "PreviousSignOn";
  public static final String PASSWORD_CHANGED_DATE = "PasswordChangedDate";
  /**
   * IsPasswordNone, IsUserEntitlementRequired and both IsAuthCollection names are also boolean
   * attributes.
   */
  public static final String IS_PASSWORD_NONE = "IsPasswordNone";
  public static final String USER_EXPIRATION_ACTION = "UserExpirationAction";
  public static final String STORAGE_USED = "StorageUsed";
  public static final String OBJECT_AUDIT_VALUE = "ObjectAuditValue";
  public static final String ACTION_AUDIT_LEVEL = "ActionAuditLevel";
  public static final String IS_USER_ENTITLEMENT_REQIRED = "IsUserEntitlementRequired";
  public static final String IS_AUTH_COLLECTION_ACTIVE = "IsAuthCollectionActive";
  public static final String IS_AUTH_COLLECTION_REPOSITORY_EXIST = "IsAuthCollectionRepositoryExist";

  // Group membership attributes
  public static final String GROUP_PROFILE = "GRPPRF";
  /**
   * GRPAUT and GRPAUTTYP appear in GROUP_ATTRIBUTES. GRPPRF above and SUPGRPPRF below are user
   * profile attributes in the optional set.
   */
  public static final String GROUP_AUTHORITY = "GRPAUT";
  public static final String GROUP_AUTHORITY_TYPE = "GRPAUTTYP";
  /**
   * SUPGRPPRF is multivalued, while GRPPRF is not.
   */
  public static final String SUPPLEMENTAL_GROUPS = "SUPGRPPRF";

  /**
   * GID appears only in GROUP_ATTRIBUTES.
   */
  public static final String GROUP_ID = "GID";
  public static final String STAR_GROUP = "*GROUP";

  // Commands
  public static final String CREATE_USER_PROFILE_COMMAND = "CRTUSRPRF";
  /**
   * Each command has a success message ID below, matched by name: CRTUSRPRF with CPC2204,
   * CHGUSRPRF with CPC2205 and DLTUSRPRF with CPC2191.
   */
  public static final String UPDATE_USER_PROFILE_COMMAND = "CHGUSRPRF";
  public static final String DELETE_USER_PROFILE_COMMAND = "DLTUSRPRF";

  // Constants
  public static final int DEFAULT_LIMIT = 50;
  public static final int MINIMUM_LIMIT = 1;
  public static final int DEFAULT_OFFSET = 0;

  // Special string /Characters
  public static final String OPEN_BRACKET = "(";
  /**
   * Together with SPACE these can write a CL command as keyword(value) pairs. For example,
   * CHGUSRPRF + SPACE + TEXT + OPEN_BRACKET + x + CLOSE_BRACKET gives CHGUSRPRF TEXT(x).
   */
  public static final String CLOSE_BRACKET = ")";
  public static final String SPACE = " ";
  /**
   * Matches digits only; the star quantifier also lets an empty string match, so a required value
   * needs its own length check.
   */
  public static final String REGEX = "^[0-9]*$";
  

  // Log Exception Constants
  public static final String AS400_OBJECTCLASS_INVALID = "ex.invalidObjectClass";
  /**
   * Message bundle keys passed to getMessage, as As400Client does with EX_INVALIDCREDENTIALS.
   */
  public static final String EX_OPERATIONFAILED = "ex.operationFailed";
  public static final String EX_INVALIDCREDENTIALS = "ex.invalidCredentials";
  /**
   * EX_UNKNOWNUID and EX_ALREADYEXISTS have the same meaning as the CL codes UNKNOWN_USER_CODE and
   * USER_EXIST_CODE below.
   */
  public static final String EX_UNKNOWNUID = "ex.unknownUid";
  public static final String EX_ALREADYEXISTS = "ex.userAlreadyExists";
  public static final String EX_INVALID_ATTRIBUTE = "ex.unknownAttributes";

  // CL message codes.
  public static final String CREATE_USER_SUCCESS_CODE = "CPC2204";
  /**
   * The CPC IDs here are completion messages, one for each profile command.
   */
  public static final String UPDATE_USER_SUCCESS_CODE = "CPC2205";
  public static final String DELETE_USER_SUCCESS_CODE = "CPC2191";
  /**
   * The CPF IDs are failures. CPF2204 is named for a profile that does not exist and CPF2214 for
   * one that already exists.
   */
  public static final String UNKNOWN_USER_CODE = "CPF2204";
  public static final String USER_EXIST_CODE = "CPF2214";

  // success messages
  public static final String CREATE = "CREATE";
  public static final String UPDATE = "UPDATE";

  // Literals
  public static final String SINGLE_QUOTE = "'";
  /**
   * CL special values keep their leading asterisk; MAIN and QDFTJOBD have none.
   */
  public static final String YES = "*YES";
  public static final String NO = "*NO";
  public static final String NONE = "*NONE";
  /**
   * These special values match the default sets by name: *SYSVAL for ATTRIBUTES_DEFAULT_SYSVAL,
   * *WRKSTN for ATTRIBUTES_DEFAULT_WRKSTN and *USRPRF for ATTRIBUTES_DEFAULT_USRPRF.
   */
  public static final String SYSTEM_VALUE = "*SYSVAL";
  public static final String WORK_STATION = "*WRKSTN";
  public static final String STAR_USER_PROFILE = "*USRPRF";
  /**
   * *USER is a different value from *USRPRF just above.
   */
  public static final String STAR_USER = "*USER";
  public static final String CURRENT_DEFAULT = "*CRTDFT";
  public static final String MAIN = "MAIN";
  public static final String NOTIFY = "*NOTIFY";
  public static final String NO_MAXIMUM = "*NOMAX";
  public static final String Q_DEFAULT_JOB_DESCRIPTION = "QDFTJOBD";
  public static final String BLANK = "*BLANK";
  /**
   * Kept as strings, so the leading zero of "00" is not lost as it would be with an int.
   */
  public static final String PRIORITY_LIMIT_DEFAULT = "3";
  /**
   * Both defaults are all digits, so REGEX matches "00" and "3" alike.
   */
  public static final String SEVERITY_DEFAULT = "00";
  /**
   * Two-digit year, month before day.
   */
  public static final String DATE_FORMAT = "MM/dd/yy";

  // Constructor
  private As400Constants() {
    // Throwing here also blocks reflective instantiation; the class holds only static members.
    throw new IllegalStateException("As400 constants class");
  }

  // Optional user profile attributes
  public static final Set<String> AS400_USER_PROFILE_OPTIONAL_ATTRIBUTES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
          OperationalAttributes.PASSWORD_NAME, OperationalAttributes.ENABLE_NAME, PREVIOUS_SIGNON,
          PASSWORD_CHANGED_DATE, IS_PASSWORD_NONE, USER_EXPIRATION_ACTION, STORAGE_USED,
          OBJECT_AUDIT_VALUE, PASSWORD_EXPIRE, USER_CLASS, ASSISTANCE_LEVEL, CURRENT_LIBRARY,
          INITIAL_PROGRAM, INITIAL_MENU, IS_USER_ENTITLEMENT_REQIRED, IS_AUTH_COLLECTION_ACTIVE,
          IS_AUTH_COLLECTION_REPOSITORY_EXIST, LIMIT_CAPABILITY, TEXT, SPECIAL_AUTHORITY,
          SPECIAL_ENVIRONMENT, DISPLAY_SIGN_ON_INFORMATION, PASSWORD_EXPIRE_INTERVAL,
          BLOCK_PASSWORD_CHANGE, LOCAL_PASSWORD_MANAGEMENT, LIMITED_DEVICE_SESSION,
          KEYBOARD_BUFFERING, MAXIMUM_STORAGE, PRIORITY_LIMIT, JOB_DESCRIPTION, OWNER,
          ACCOUNTING_CODE, DOCUMENT_PASSWORD, MESSAGE_QUEUE, DELIVERY, SEVERITY, PRINT_DEVICE,
          OUTPUT_QUEUE, ATTENTION_PROGRAM, SORT_SEQUENCE, LANGUAGE_ID, COUNTRY_ID,
          CODED_CHARACTER_SET_ID, CHARACTER_IDENTIFIER_CONTROL, LOCALE_JOB_ATTRIBUTES, LOCALE,
          USER_OPTIONS, USER_ID, Uid.NAME, HOME_DIRECTORY, USER_EXPIRE_DATE, USER_EXPIRE_INTERVAL,
          AUTHORITY, EIM_ASSOCIATION, ACTION_AUDIT_LEVEL, PASSWORD_EXPIRE_DATE, GROUP_PROFILE,
          SUPPLEMENTAL_GROUPS })));

  // Group attributes
  public static final Set<String> GROUP_ATTRIBUTES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] { Uid.NAME,
          Name.NAME, GROUP_ID, GROUP_AUTHORITY, GROUP_AUTHORITY_TYPE })));


  // Auto-generated user profile attributes
  public static final Set<String> AUTO_GENERATED_ATTRIBUTES =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { PREVIOUS_SIGNON,
          IS_PASSWORD_NONE, PASSWORD_CHANGED_DATE, USER_EXPIRATION_ACTION, STORAGE_USED,
          OBJECT_AUDIT_VALUE, ACTION_AUDIT_LEVEL, IS_USER_ENTITLEMENT_REQIRED,
          IS_AUTH_COLLECTION_ACTIVE, IS_AUTH_COLLECTION_REPOSITORY_EXIST, Uid.NAME,
          PASSWORD_EXPIRE_DATE })));

  // Not returnable user profile attributes
  public static final Set<String> NOT_RETURNABLE_ATTRIBUTES =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
          DOCUMENT_PASSWORD, OperationalAttributes.PASSWORD_NAME, EIM_ASSOCIATION, AUTHORITY })));

  // Not updatble User profile attributes
  public static final Set<String> NOT_UPDATABLE_ATTRIBUTES =
      Collections
          .unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { AUTHORITY,
              PREVIOUS_SIGNON, IS_PASSWORD_NONE, PASSWORD_CHANGED_DATE, USER_EXPIRATION_ACTION,
              STORAGE_USED, OBJECT_AUDIT_VALUE, ACTION_AUDIT_LEVEL, IS_USER_ENTITLEMENT_REQIRED,
              IS_AUTH_COLLECTION_ACTIVE, IS_AUTH_COLLECTION_REPOSITORY_EXIST, Uid.NAME,
              PASSWORD_EXPIRE_DATE, Name.NAME })));

  // Boolean type user profile attributes
  public static final Set<String> BOOLEAN_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(new String[] { LOCAL_PASSWORD_MANAGEMENT, PASSWORD_EXPIRE,
          IS_USER_ENTITLEMENT_REQIRED, OperationalAttributes.ENABLE_NAME,
          IS_AUTH_COLLECTION_ACTIVE, IS_AUTH_COLLECTION_REPOSITORY_EXIST, IS_PASSWORD_NONE })));



  // Multivalued user profile attributes
  public static final Set<String> MULTIVALUED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
      Arrays.asList(new String[] { USER_OPTIONS, LOCALE_JOB_ATTRIBUTES, EIM_ASSOCIATION,
          SPECIAL_AUTHORITY, SUPPLEMENTAL_GROUPS })));

  // Integer type user profile attributes
  public static final Set<String> INTEGER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays
      .asList(new String[] { USER_EXPIRE_INTERVAL, PRIORITY_LIMIT })));
	
	  // Default system value user profile attributes
  public static final Set<String> ATTRIBUTES_DEFAULT_SYSVAL = Collections.unmodifiableSet(new HashSet<String>(
		  Arrays.asList(new String[] { ASSISTANCE_LEVEL, SPECIAL_ENVIRONMENT, DISPLAY_SIGN_ON_INFORMATION, PASSWORD_EXPIRE_INTERVAL,
			BLOCK_PASSWORD_CHANGE, LIMITED_DEVICE_SESSION, KEYBOARD_BUFFERING, ATTENTION_PROGRAM, 
			SORT_SEQUENCE, LANGUAGE_ID, COUNTRY_ID, CHARACTER_IDENTIFIER_CONTROL, CODED_CHARACTER_SET_ID, LOCALE })));
			
  /**
   * This set, the *SYSVAL set above and the *WRKSTN set below share no attribute.
   */
  public static final Set<String> ATTRIBUTES_DEFAULT_USRPRF = Collections.unmodifiableSet(new HashSet<String>(
		  Arrays.asList(new String[] { HOME_DIRECTORY, OWNER, MESSAGE_QUEUE })));
		
  /**
   * PRTDEV and OUTQ are the only members, matching the WORK_STATION value *WRKSTN.
   */
  public static final Set<String> ATTRIBUTES_DEFAULT_WRKSTN = Collections.unmodifiableSet(new HashSet<String>(
		  Arrays.asList(new String[] { PRINT_DEVICE, OUTPUT_QUEUE })));
		  
  /**
   * Subset of BOOLEAN_ATTRIBUTES; both members are also optional attributes.
   */
  public static final Set<String> ATTRIBUTES_CHANGE_BOOLEAN = Collections.unmodifiableSet(new HashSet<String>(
		  Arrays.asList(new String[] { PASSWORD_EXPIRE, LOCAL_PASSWORD_MANAGEMENT })));

  /**
   * UID and EIMASSOC are in none of the default sets above; EIMASSOC is also never returned.
   */
  public static final Set<String> ATTRIBUTES_NO_DEFAULT = Collections.unmodifiableSet(new HashSet<String>(
		  Arrays.asList(new String[] { USER_ID, EIM_ASSOCIATION })));
			
			

  // Supported operations set
  public static final Set<Class<? extends SPIOperation>> ACCOUNT_OPERATIONS =
      Collections.unmodifiableSet(new HashSet<>(Arrays
          .<Class<? extends SPIOperation>>asList(new Class[] { SchemaOp.class, TestOp.class, UpdateOp.class, SearchOp.class,
              CreateOp.class, DeleteOp.class })));

  /**
   * Groups support only schema, test and search; create, update and delete exist for accounts
   * alone.
   */
  public static final Set<Class<? extends SPIOperation>> GROUP_OBJECT_OPERATIONS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.<Class<? extends SPIOperation>>asList(new Class[] { SchemaOp.class,
          TestOp.class, SearchOp.class })));

}
