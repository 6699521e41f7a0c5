/*
 * Gathers the fixed strings, numeric bounds and name sets used across the RACF connector. These
 * cover configuration message keys, pieces of an HTTPS request to a TSO command endpoint, RACF
 * command verbs and keywords, labels and segment headings that appear in LISTUSER and LISTGRP
 * text, exception message keys, and groupings of attribute names. Every field is static and final,
 * so there is no instance state and no call order to keep. Each set is a HashSet wrapped by
 * Collections.unmodifiableSet: membership tests work, but add or remove throws
 * UnsupportedOperationException. Lookups are exact and case-sensitive, so a label must match the
 * spelling and spacing written here.
 */
package org.braledex.openicf.connectors.racf.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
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
 * Final class whose only constructor is private and throws, so it can be neither subclassed nor
 * instantiated. Members are reached statically, as in RacfConstants.OWNER.
 */
public final class RacfConstants {

    /**
     * These values are lookup keys, not display text. Each configuration setting has a pair ending
     * in .display and .help that share one prefix, such as hostName.display and hostName.help, so
     * renaming one side of a pair alone leaves the two out of step.
     */
    public static final String RACF_CONNECTOR_DSP_MSG_KEY = "connector.displayName";

    //********************RACF PROPERTY KEYS**************************************/
    public static final String RACF_HOSTNAME_DSP_MSG_KEY = "hostName.display";
    public static final String RACF_HOSTNAME_HELP_MSG_KEY = "hostName.help";
    public static final String RACF_PORT_DSP_MSG_KEY = "port.display";
    public static final String RACF_PORT_HELP_MSG_KEY = "port.help";
    public static final String RACF_USERID_DSP_MSG_KEY = "userId.display";
    public static final String RACF_USERID_HELP_MSG_KEY = "userId.help";
    public static final String RACF_PASSWORD_DSP_MSG_KEY = "password.display";
    public static final String RACF_PASSWORD_HELP_MSG_KEY = "password.help";
    public static final String RACF_SEGMENTS_DSP_MSG_KEY = "segments.display";
    public static final String RACF_SEGMENTS_HELP_MSG_KEY = "segments.help";
    public static final String SELF_SIGNED_CERT_DSP_MSG_KEY = "acceptSelfSignedCertificates.display";
    public static final String SELF_SIGNED_CERT_HELP_MSG_KEY = "acceptSelfSignedCertificates.help";
    public static final String CLIENT_CERT_ALIAS_DSP_MSG_KEY = "clientCertAlias.display";
    public static final String CLIENT_CERT_ALIAS_HELP_MSG_KEY = "clientCertAlias.help";
    public static final String CLIENT_CERT_PASSWORD_DSP_MSG_KEY = "clientCertPassword.display";
    public static final String CLIENT_CERT_PASSWORD_HELP_MSG_KEY = "clientCertPassword.help";
    public static final String RACF_CONFIG_MAX_CONNECTIONS_DISPLAY_MSG_KEY = "maxConnections.display";
    public static final String RACF_CONFIG_MAX_CONNECTIONS_HELP_MSG_KEY = "maxConnections.help";
    /**
     * The proxy and timeout constants drop the RACF_ and _MSG_KEY parts of the constant names
     * above. Their key values still follow the same prefix.display and prefix.help form.
     */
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

    /**********************Security Constants************************/
    public static final String BASIC_GROUP = "basic.group";
    /**
     * The trailing space is part of the value. Appending encoded credentials straight after it
     * leaves exactly one space between the scheme word and the credentials; trimming it would run
     * the two together.
     */
    public static final String BASIC = "Basic ";

    //*********************HTTP URL STRINGS*****************************/
    public static final String HTTPS = "https://";
    public static final String COLON = ":";
    /**
     * The path ends at command=, so anything appended becomes that query parameter's value. Spaces
     * and brackets in command text are not legal raw in a query, and URLEncoder.encode with the
     * UTF charset name below escapes them.
     */
    public static final String RACF_TSO_API = "/rseapi/api/v1/tso?command=";

    /**
     * Each user verb here (ADDUSER, ALTUSER, DELUSER, LISTUSER) has a group counterpart (ADDGROUP,
     * ALTGROUP, DELGROUP, LISTGRP). LISTGRP is abbreviated, while the other group verbs are
     * spelled out.
     */
    public static final String ADD_USER = "ADDUSER";
    public static final String ADD_GROUP = "ADDGROUP";
    public static final String ATTR_NAME = "NAME";
    public static final String ATTR_USER = "USER";
    /**
     * Single-character punctuation for joining keywords and values. OWNER + OPEN_BRACKET + value +
     * CLOSE_BRACKET gives OWNER(value), and SPACE separates one operand from the next.
     */
    public static final String SINGLE_QUOTES = "'";
    public static final String OWNER = "OWNER";
    public static final String SPACE = " ";
    public static final String OPEN_BRACKET = "(";
    public static final String CLOSE_BRACKET = ")";
    public static final String PASSWORD = "PASSWORD";
    public static final String OUTPUT = "output";
    /**
     * The sets below write the literal "userId" instead of using this constant. Changing ID_ATTR
     * alone leaves RACF_REQUIRED_ATTRIBUTES and RACF_NONUPDATABLE_ATTRIBUTES with the old text.
     */
    public static final String ID_ATTR = "userId";

    public static final String ALT_USER = "ALTUSER";
    public static final String ALT_GROUP = "ALTGROUP";

    /**
     * Both are complete SEARCH commands that differ only in the CLASS operand, GROUP versus USER.
     */
    public static final String SEARCH_GROUP = "SEARCH CLASS(GROUP)";
    public static final String RACF_AUTH = "AUTH";
    public static final String RACF_UACC = "UACC";
    public static final String OPERPARM_AUTH = "OPERPARM_AUTH";
    /**
     * Unlike the keywords around it, this value begins with a space. Concatenating it directly
     * after another word therefore already separates the two.
     */
    public static final String RACF_DATE = " DATE";
    public static final String GET_ALL_USR = "SEARCH CLASS(USER)";
    public static final String LIST_USER = "LISTUSER";

    /**
     * Same word that ends the segment headings, such as TSO INFORMATION, collected in the sets
     * further down.
     */
    public static final String INFORMATION = "INFORMATION";

    /**
     * These join into attribute names. TME + UNDERSCORE_ROLES gives TME_ROLES, equal to TMEROLES,
     * and OMVS + UNDERSCORE_GID gives OMVS_GID, equal to the OMVS_GID constant.
     */
    public static final String RACF_CONNECT = "CONNECT";
    public static final String TME = "TME";
    public static final String UNDERSCORE_ROLES = "_ROLES";
    public static final String UNDERSCORE_GID = "_GID";

    //*********************************RACF ATTRIBUTES *******************************************
    public static final String RACF_TERMUACC = "TERMUACC";
    public static final String RACF_UNIVERSAL = "UNIVERSAL";
    public static final String RACF_REMOVE = "REMOVE";
    public static final String RACF_PHRASE = "PHRASE";
    public static final String RACF_ATTRIBUTES = "ATTRIBUTES";
    public static final String EQUALTO = "=";
    /**
     * The bracketed (S) is part of the value. Because "SUBGROUP(S)".contains("SUBGROUP") is true,
     * a contains test with the plain SUBGROUP constant also matches this text, while an equals
     * test does not.
     */
    public static final String SUBGROUPS = "SUBGROUP(S)";
    /**
     * Holds USER(S), not the bare keyword; the bare USER is ATTR_USER.
     */
    public static final String USER = "USER(S)";
    public static final String NONE = "NONE";

    public static final String DELETE_USER = "DELUSER";
    public static final String DELETE_GROUP = "DELGROUP";

    public static final String RACF_GROUP = "GROUP";

    /**
     * Two spellings, DFLTGRP and DEFAULT-GROUP. An exact comparison against one never matches the
     * other.
     */
    public static final String RACF_DFLT_GRP = "DFLTGRP";
    public static final String DEFAULT_GROUP = "DEFAULT-GROUP";
    public static final String UNMODIFIED_MSG = "CONNECTION NOT MODIFIED";

    /**
     * Mixed case, unlike nearly every other value here. An exact lookup with upper-case text such
     * as USERS misses it. This value is also a member of RACF_GROUP_ATTRIBUTES.
     */
    public static final String USERS = "Users";
    public static final String COMMA = ",";
    /**
     * SUPGROUP and SUPERIOR GROUP are the keyword and spaced forms, and neither equals the other.
     */
    public static final String SUPGROUP = "SUPGROUP";
    public static final String SUPERIOR_GROUP = "SUPERIOR GROUP";
    public static final String SUBGROUP = "SUBGROUP";
    public static final String MGMTCLASS = "MGMTCLASS";
    public static final String STORCLASS = "STORCLASS";
    public static final String LIST_GROUP = "LISTGRP";
    public static final String PASSPHRASE = "PASSPHRASE";

    public static final String ERROR_MSG = "errorMsg";
    /**
     * GRP_ID_MSG and GROUP_TAG hold identical text, so either one compares equal to the other.
     */
    public static final String GRP_ID_MSG = "INFORMATION FOR GROUP";
    public static final String GROUP_ID = "groupId";
    /**
     * Starts with a message identifier followed by text. UNKNOWN_USER further down is a different
     * string that does not contain this one.
     */
    public static final String UNKNOWN_USER_ID = "ICH21009I UNABLE TO LOCATE";

    public static final String CLAUTH = "CLAUTH";

    //*********************AGGREGATED ATTRIBUTE LITERALS*******************************************
    public static final Set<String> RACF_REQUIRED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "userId",
                    Name.NAME
            })));

    /**
     * Holds the plain RACF keyword NAME alongside framework names such as
     * OperationalAttributes.PASSWORD_NAME and ObjectClass.GROUP_NAME. The plain NAME is a
     * different string from Name.NAME in the required set, so the required and optional sets share
     * no entry.
     */
    public static final Set<String> RACF_OPTIONAL_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    OperationalAttributes.PASSWORD_NAME,
                    "NAME",
                    ObjectClass.GROUP_NAME,
                    "OWNER",
                    "DFLTGRP",
                    "ATTRIBUTES",
                    "WHEN",
                    "CLAUTH",
                    "SECLEVEL",
                    "SECLABEL",
                    "MODEL",
                    "RESUME",
                    "REVOKE",
                    "LAST-ACCESS",
                    "PASS-INTERVAL",
                    "PHRASEDATE",
                    "PASSDATE",
                    OperationalAttributes.ENABLE_NAME
            })));

    /**
     * The only entry, the password name, is also in the optional set. Membership in one of these
     * sets therefore does not exclude membership in the other.
     */
    public static final Set<String> RACF_NON_RETURN_BY_DEFAULT_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    OperationalAttributes.PASSWORD_NAME
            })));

    /**
     * Contains every name of RACF_OPERPARM_SCHEMA_ATTRS, RACF_OMVS_SCHEMA_ATTRS and
     * RACF_WORKATTR_SCHEMA_ATTRS, plus eight base names also found in the optional set. A name
     * added to one of those segment sets is not added here unless it is listed by hand.
     */
    public static final Set<String> RACF_NONCREATEABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(new String[]{"SECLEVEL",
                            "SECLABEL", "RESUME", "REVOKE", "LAST-ACCESS", "PASS-INTERVAL", "PHRASEDATE", "PASSDATE", "WORKATTR_WANAME",
                            "WORKATTR_WABLDG", "WORKATTR_WADEPT", "WORKATTR_WAROOM", "WORKATTR_WAADDR1", "WORKATTR_WAADDR2",
                            "WORKATTR_WAADDR3", "WORKATTR_WAADDR4", "WORKATTR_WAACCNT", "WORKATTR_WAEMAIL",
                            "OPERPARM_STORAGE", "OPERPARM_ALTGRP", "OPERPARM_AUTH",
                            "OPERPARM_CMDSYS", "OPERPARM_DOM", "OPERPARM_HC", "OPERPARM_INTIDS", "OPERPARM_KEY",
                            "OPERPARM_LEVEL", "OPERPARM_LOGCMDRESP", "OPERPARM_MFORM", "OPERPARM_MIGID", "OPERPARM_MONITOR",
                            "OPERPARM_MSCOPE", "OPERPARM_ROUTCODE", "OPERPARM_UD", "OPERPARM_UNKNIDS",
                            "OMVS_UID", "OMVS_HOME", "OMVS_PROGRAM", "OMVS_CPUTIMEMAX", "OMVS_ASSIZEMAX",
                            "OMVS_FILEPROCMAX", "OMVS_PROCUSERMAX", "OMVS_THREADSMAX", "OMVS_MMAPAREAMAX", "OMVS_MEMLIMIT",
                            "OMVS_SHMEMMAX", "OPERPARM_AUTO"
                    })));

    /**
     * All six date and security names here also appear in the non-creatable set. RESUME and REVOKE
     * are non-creatable but not listed here, while userId, Name.NAME and DFLTGRP appear only here.
     */
    public static final Set<String> RACF_NONUPDATABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(new String[]{
                    "userId",
                    Name.NAME,
                    "DFLTGRP",
                    "SECLEVEL",
                    "SECLABEL",
                    "LAST-ACCESS",
                    "PASS-INTERVAL",
                    "PHRASEDATE",
                    "PASSDATE",
            })
    ));

    /**
     * Contains both the bare GID and the segment forms OVM_GID and OMVS_GID, plus all four names
     * of RACF_DFP_SCHEMA_ATTRS. DFLTGRP is here but absent from RACF_GROUP_ATTRIBUTES.
     */
    public static final Set<String> RACF_GROUP_CREATABLE_ATTRIBUTES_ALL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    RACF_TERMUACC,
                    RACF_UNIVERSAL,
                    "MODEL",
                    "DATA",
                    OWNER,
                    RACF_DFLT_GRP,
                    SUPGROUP,
                    "DFP_DATAAPPL",
                    "DFP_DATACLAS",
                    "DFP_MGMTCLAS",
                    "DFP_STORCLAS",
                    "OVM_GID",
                    "OMVS_GID",
                    "TME_ROLES",
                    "GID",
                    Name.NAME
            })));


    /**
     * Of these four names, GROUP_NAME, ATTRIBUTES and CLAUTH are also optional base names, and
     * KERB_ENCRYPT is a member of RACF_KERB_SCHEMA_ATTRS.
     */
    public static final Set<String> RACF_MULTIVALUED_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    ObjectClass.GROUP_NAME,
                    "ATTRIBUTES",
                    "CLAUTH",
                    "KERB_ENCRYPT"
            })));

    /**
     * Each entry equals an existing constant (RACF_DFLT_GRP, OWNER, MODEL, SUPGROUP), so a lookup
     * with that constant succeeds. With the bracket constants, such a keyword and a value form
     * DFLTGRP(value).
     */
    public static final Set<String> RACF_BRACKET_ATTRS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "DFLTGRP",
                    "OWNER",
                    "MODEL",
                    "SUPGROUP"
            })));

    /**
     * Mixes plain RACF keywords with the framework's enable name, so a check here accepts either
     * naming style.
     */
    public static final Set<String> RACF_STATUS_ATTRS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    "RESUME",
                    "REVOKE",
                    OperationalAttributes.ENABLE_NAME
            })));

    /**
     * CONNECT has the same text as RACF_CONNECT, and REVOKE and RESUME equal the REVOKE and RESUME
     * constants.
     */
    public static final Set<String> RACF_ROW_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "REVOKE",
                    "RESUME",
                    "CLASS",
                    "CONNECT"
            })));

    /**
     * The fourteen segment names match the prefixes of the fourteen RACF_*_SCHEMA_ATTRS sets. A
     * segment name, UNDERSCORE and a field give the schema names; for example, OMVS + _ + UID is
     * OMVS_UID, a member of RACF_OMVS_SCHEMA_ATTRS.
     */
    public static final Set<String> RACF_OTHER_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "TSO",
                    "CICS",
                    "DFP",
                    "DCE",
                    "KERB",
                    "OPERPARM",
                    "OMVS",
                    "NETVIEW",
                    "LANGUAGE",
                    "WORKATTR",
                    "LNOTES",
                    "NDS",
                    "OVM",
                    "PROXY"
            })));

    /**
     * DATE here lacks the leading space of RACF_DATE, so " DATE" is not a member.
     */
    public static final Set<String> RACF_SUBROW_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{"DATE",
                    "AUTHORIZATIONS"})));
    /**
     * Joined forms without spaces. HOME_CELL, HOME_CELL_UUID and DCE_AUTOLOGIN further down hold
     * the spaced forms listed in SINGLE_COLUMN_ATTRS.
     */
    public static final String HOMECELL = "HOMECELL";
    public static final String HOMEUUID = "HOMEUUID";
    public static final String AUTOLOGIN = "AUTOLOGIN";
    //********************** EXCEPTION ******************************//
    public static final String EX_NULL_ATTR_SET = "Attribute Set is Null";
    public static final String EX_SSLFAILED = "ex.sslFailure";
    public static final String EX_CLIENT_PROTOCOL = "ex.clientProtocol";
    public static final String EX_IO = "ex.io";
    public static final String EX_RESOURCE_FAILED = "ex.resourceCloseFailure";
    public static final String EX_BADREQUEST = "ex.badRequest";
    public static final String EX_INVALIDCREDENTIALS = "ex.invalidCredentials";
    public static final String INVALIDFIELDS = "ex.invalidFields";
    public static final String EX_UNKNOWNUID = "ex.unknownId";
    public static final String EX_OPERATIONFAILED = "ex.operationFailed";
    public static final String EX_SERVER = "ex.internalServer";
    public static final String EX_OBJECTCLASS_INVALID = "ex.invalidObjectClass";
    public static final String EX_CRUD_FAILED = "ex.crud";
    public static final String EX_INVALID_ATTRIBUTE = "ex.unknownAttributes";
    /**
     * SECLEVEL is the keyword and SECURITY_LEVEL further down holds the hyphenated SECURITY-LEVEL;
     * likewise SECLABEL and SECURITY-LABEL.
     */
    public static final String SECLEVEL = "SECLEVEL";
    public static final String SECURITY_LABEL = "SECURITY-LABEL";

    //********************TSO API output literals******************************//
    public static final String PRETTY_OUTPUT = "prettyOutput";
    public static final String KEY_ENCRYPT_TYPE = "KEY ENCRYPTION TYPE";
    /**
     * Boolean.parseBoolean ignores case, so it reads this lower-case text as true just as it would
     * TRUE.
     */
    public static final String TRUE = "true";
    /**
     * Bare scheme names without ://, unlike HTTPS above, which already includes the separator.
     */
    public static final String RER_HTTPS = "https";
    public static final String RER_HTTP = "http";
    public static final String EMPTY_STRING = "";
    public static final String UPDATE = "UPDATE";
    public static final String GRP = "Grp";
    public static final String DAYS = "DAYS";
    public static final String TIME = "TIME";
    /**
     * Holds a real newline character, not a backslash and n, so splitting or searching on it works
     * line by line.
     */
    public static final String SLASH_N = "\n";
    public static final String TSLKEY = "TSLKEY";
    public static final String RSLKEY = "RSLKEY";
    public static final String TSO = "TSO";
    public static final String CICS = "CICS";
    public static final String WHEN = "WHEN";
    public static final String DFP = "DFP";
    public static final String DCE = "DCE";
    /**
     * The internal runs of spaces are part of the value, so an exact or contains match needs the
     * spacing unchanged.
     */
    public static final String WHEN_INFO = "LOGON ALLOWED   (DAYS)          (TIME)";
    public static final String KERB = "KERB";
    public static final String OPERPARM = "OPERPARM";
    public static final String OMVS = "OMVS";
    public static final String DOTTED_LINE = "-------------";
    /**
     * The value is only spaces. String.split reads it as a pattern needing that whole run, so a
     * shorter gap between words does not split.
     */
    public static final String WHENCOMPLEX_ATTR_SPLITTER = "                     ";
    public static final String CLASS_AUTH = "CLASS AUTHORIZATIONS";
    public static final String MODEL_NAME = "MODEL-NAME";
    public static final String MODEL_INFO = "MODEL DATA SET";
    public static final String INTALLATION_DATA = "INSTALLATION DATA";
    public static final String MODEL = "MODEL";
    public static final String DATA = "DATA";
    public static final String SECURITY_LEVEL = "SECURITY-LEVEL";
    public static final String SECLABEL = "SECLABEL";
    public static final String NETVIEW = "NETVIEW";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String WORKATTR = "WORKATTR";
    public static final String LNOTES = "LNOTES";
    public static final String NDS = "NDS";
    public static final String OVM = "OVM";
    public static final String PROXY = "PROXY";
    /**
     * DEFAULT_LIMIT of 50 lies within the bounds 1 to 1000, and DEFAULT_OFFSET starts at 0.
     * Keeping a count n inside the bounds, as Math.max(MIN_LIMIT, Math.min(MAX_LIMIT, n)) does,
     * maps 5000 to 1000 and 0 to 1.
     */
    public static final int MIN_LIMIT = 1;
    public static final int MAX_LIMIT = 1000;
    public static final int DEFAULT_LIMIT = 50;
    public static final int DEFAULT_OFFSET = 0;
    /**
     * All three ids are lower case and the set compares exactly, so an upper-case spelling of the
     * same id is not a member.
     */
    public static final Set<String> UNKNOWNUSERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("irrcerta", "irrmulti", "irrsitec")));
    /**
     * Holds six framework operation interfaces: SchemaOp, TestOp, UpdateOp, SearchOp, CreateOp and
     * DeleteOp. ACCOUNT_OPERATIONS.contains(SearchOp.class) is true, and any operation class not
     * listed is not a member.
     */
    public static final Set<Class<? extends SPIOperation>> ACCOUNT_OPERATIONS = Collections.unmodifiableSet(new HashSet<Class<? extends SPIOperation>>(
            Arrays.<Class<? extends SPIOperation>>asList(new Class[]{SchemaOp.class, TestOp.class,
                    UpdateOp.class, SearchOp.class, CreateOp.class, DeleteOp.class})));
    public static final String CREATE = "CREATE";
    /**
     * A dotted message key in the same ex.* form as the exception keys above, though declared
     * apart from them.
     */
    public static final String DATE_EXCEPTION = "ex.dateformat";
    /**
     * The literal entries HOME CELL UUID, HOME CELL and DCE AUTOLOGIN hold the same text as the
     * constants of those names declared later, so lookups with those constants succeed.
     */
    public static final Set<String> SINGLE_COLUMN_ATTRS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(new String[]{MODEL_NAME,
                            CLASS_AUTH,
                            SECURITY_LEVEL, SECURITY_LABEL, "LAST-ACCESS", "HOME CELL UUID", "HOME CELL", "DCE AUTOLOGIN", KEY_ENCRYPT_TYPE
                    }
            )));

    /**
     * Unprefixed field names. OVM + UNDERSCORE + each entry gives the four members of
     * RACF_OVM_SCHEMA_ATTRS; for example, FSROOT becomes OVM_FSROOT.
     */
    public static final Set<String> RACF_OVM_ATTRS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{
            "UID",
            "FSROOT",
            "HOME",
            "PROGRAM"
    })));

    /**
     * These hyphenated forms, such as NO-MODEL-NAME and NO-INSTALLATION-DATA, differ from the
     * spaced NO MODEL DATA SET and NO INSTALLATION DATA of RACF_GROUP_SKIPROWATTRIBUTES, and the
     * two sets share no entry.
     */
    public static final Set<String> RACF_SKIPROWATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{"NO-MODEL-NAME",
                    "NO-INSTALLATION-DATA",
                    "CATEGORY-AUTHORIZATION",
                    "NONE SPECIFIED",
                    ""
            })
    ));
    /**
     * Twelve entries are NO plus a space and an entry of REPLACE_INFO_SEGMENTS. NO NETVIEW
     * INFORMATION has no counterpart there, and OVM appears in neither set.
     */
    public static final Set<String> SKIP_NO_INFO_SEGMENTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "NO CICS INFORMATION",
                    "NO TSO INFORMATION",
                    "NO DFP INFORMATION",
                    "NO LNOTES INFORMATION",
                    "NO LANGUAGE INFORMATION",
                    "NO NETVIEW INFORMATION",
                    "NO WORKATTR INFORMATION",
                    "NO DCE INFORMATION",
                    "NO KERB INFORMATION",
                    "NO OPERPARM INFORMATION",
                    "NO OMVS INFORMATION",
                    "NO NDS INFORMATION",
                    "NO PROXY INFORMATION"
            })));
    /**
     * Removing the trailing space and INFORMATION from an entry leaves a segment name of
     * RACF_OTHER_ATTRIBUTES; for example, KERB INFORMATION gives KERB. NETVIEW and OVM headings
     * are absent and exist only as NETVIEW_INFO and OVM_INFO.
     */
    public static final Set<String> REPLACE_INFO_SEGMENTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{
            "CICS INFORMATION",
            "DCE INFORMATION",
            "TSO INFORMATION",
            "DFP INFORMATION",
            "OMVS INFORMATION",
            "LANGUAGE INFORMATION",
            "LNOTES INFORMATION",
            "NDS INFORMATION",
            "PROXY INFORMATION",
            "WORKATTR INFORMATION",
            "KERB INFORMATION",
            "OPERPARM INFORMATION",
    })));

    /**
     * Plural forms of TSLKEY and RSLKEY. "TSLKEYS".startsWith("TSLKEY") is true, so a prefix test
     * with the singular also matches the plural.
     */
    public static final String TSLKEYS = "TSLKEYS";
    public static final String RSLKEYS = "RSLKEYS";
    public static final String HOME_CELL = "HOME CELL";
    public static final String HOME_CELL_UUID = "HOME CELL UUID";
    public static final String DCE_AUTOLOGIN = "DCE AUTOLOGIN";
    public static final String ENCRYPT = "ENCRYPT";
    /**
     * Equals GRP + RACF_ATTRIBUTES, that is Grp followed by ATTRIBUTES.
     */
    public static final String GRP_ATTRIBUTES = "GrpATTRIBUTES";
    public static final String OVM_INFO = "OVM INFORMATION";
    public static final String NETVIEW_INFO = "NETVIEW INFORMATION";
    public static final String DATE_FORMAT = "MM/DD/YY";
    public static final String NORACF = "NORACF";
    /**
     * Hyphenated labels; exact lookups need the hyphen kept.
     */
    public static final Set<String> UNKNOWN_GROUP_ATTR = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{
            "CONNECT-DATE",
            "LAST-CONNECT"
    })));
    /**
     * Equals the optional set without the password and enable names, plus Name.NAME and Uid.NAME.
     */
    public static final Set<String> RACF_BASE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{"NAME",
                    ObjectClass.GROUP_NAME,
                    OWNER,
                    RACF_DFLT_GRP,
                    RACF_ATTRIBUTES,
                    "WHEN",
                    "CLAUTH",
                    "SECLEVEL",
                    "SECLABEL",
                    "MODEL",
                    "RESUME",
                    "REVOKE",
                    "LAST-ACCESS",
                    "PASS-INTERVAL",
                    "PHRASEDATE",
                    "PASSDATE",
                    Name.NAME,
                    Uid.NAME
            })));
    public static final String UNKNOWN_USER = "UNABLE TO LOCATE USER";
    /**
     * USER_TAG and CONNECTS end in an equals sign, so the value follows directly; for example,
     * USER_TAG + id gives USER=id.
     */
    public static final String USER_TAG = "USER=";
    public static final String GROUPS = "GROUPS";
    public static final String CONNECT_OWNER = "CONNECT-OWNER";
    /**
     * Shares NO OMVS INFORMATION and NO DFP INFORMATION with SKIP_NO_INFO_SEGMENTS, and NO USERS
     * equals NO_USERS.
     */
    public static final Set<String> RACF_GROUP_SKIPROWATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    "NO SUBGROUPS",
                    "NO INSTALLATION DATA",
                    "NO MODEL DATA SET",
                    "NO USERS",
                    "NO TME INFORMATION",
                    "NO OVM INFORMATION",
                    "NO OMVS INFORMATION",
                    "NO DFP INFORMATION"
            })));
    /**
     * Compared with RACF_GROUP_CREATABLE_ATTRIBUTES_ALL, this set adds CREATED, SUBGROUP and the
     * mixed-case Users, and lacks DFLTGRP.
     */
    public static final Set<String> RACF_GROUP_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            new String[]{
                    "GID",
                    Name.NAME,
                    "CREATED",
                    OWNER,
                    SUPGROUP,
                    SUBGROUP,
                    USERS,
                    RACF_TERMUACC,
                    RACF_UNIVERSAL,
                    MODEL,
                    DATA,
                    "TME_ROLES",
                    "OVM_GID",
                    "OMVS_GID",
                    "DFP_DATACLAS",
                    "DFP_MGMTCLAS",
                    "DFP_STORCLAS",
                    "DFP_DATAAPPL"
            })));

    /**
     * OMVS INFORMATION is also in REPLACE_INFO_SEGMENTS, while TME INFORMATION appears only here.
     */
    public static final Set<String> RACF_GROUP_SEGMENT = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "OMVS INFORMATION",
                    "TME INFORMATION"
            })));

    public static final String NO_USERS = "NO USERS";
    public static final String CONNECTS = "CONNECTS=";
    /**
     * Starts with a message identifier, as UNKNOWN_USER_ID does, and the quotes around REVOKE are
     * part of the text.
     */
    public static final String REVOKE_IGNORED = "ICH21022I 'REVOKE' IGNORED";
    public static final String KERBNAME = "KERBNAME";
    public static final String MAXTKTLFE = "MAXTKTLFE";
    public static final String REVOKED = "REVOKED";

    //RACF Default Attribute Literal
    public static final String PROTECTED = "PROTECTED";
    public static final String IBMUSER = "IBMUSER";
    public static final String RESUME = "RESUME";
    public static final String REVOKE = "REVOKE";
    public static final String SYSOUTCLASS = "SYSOUTCLASS";
    /**
     * Readable sentence text rather than a dotted message key.
     */
    public static final String UNIQUE_ATTR_EX = "Uid and name must be same";
    public static final String SYS = "SYS";

    public static final String TMEROLES = "TME_ROLES";
    public static final String GID = "GID";
    public static final String OVM_GID = "OVM_GID";
    public static final String OMVS_GID = "OMVS_GID";
    /**
     * Holds exactly two values. NOT SPECIFIED differs from NONE SPECIFIED in
     * RACF_SKIPROWATTRIBUTES, so neither set matches the other's text.
     */
    public static final Set<String> RACF_IGNOREVALUES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("NONE", "NOT SPECIFIED"))
    );
    /**
     * Each entry is either a member of one of the segment schema sets or equals OVM_GID or
     * OMVS_GID. OMVS_MEMLIMIT and OMVS_SHMEMMAX belong to the OMVS set but are not listed here.
     */
    public static final Set<String> RACF_INTEGER_ATTRS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{
                    "TSO_MAXSIZE",
                    "TSO_SIZE",
                    "KERB_MAXTKTLFE",
                    "NETVIEW_OPCLASS",
                    "CICS_OPCLASS",
                    "CICS_OPPRTY",
                    "CICS_TSLKEY",
                    "CICS_RSLKEY",
                    "OVM_UID",
                    "OPERPARM_STORAGE",
                    "OMVS_UID",
                    "OMVS_PROCUSERMAX",
                    "OMVS_MMAPAREAMAX",
                    "OMVS_CPUTIMEMAX",
                    "OMVS_FILEPROCMAX",
                    "OMVS_ASSIZEMAX",
                    "OMVS_THREADSMAX",
                    "OVM_GID",
                    "OMVS_GID"
            })));
    public static final String UNDERSCORE = "_";
    /**
     * Eight TSO names. TSO_SIZE and TSO_MAXSIZE are also in RACF_INTEGER_ATTRS.
     */
    public static final Set<String> RACF_TSO_SCHEMA_ATTRS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("TSO_ACCTNUM", "TSO_HOLDCLASS", "TSO_JOBCLASS", "TSO_MSGCLASS", "TSO_PROC", "TSO_SIZE", "TSO_MAXSIZE", "TSO_SYS")));
    /**
     * CICS_TSLKEY and CICS_RSLKEY are CICS + UNDERSCORE + TSLKEY and RSLKEY, and both also appear
     * in RACF_INTEGER_ATTRS.
     */
    public static final Set<String> RACF_CICS_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                            "CICS_XRFSOFF",
                            "CICS_TIMEOUT",
                            "CICS_OPCLASS",
                            "CICS_OPIDENT",
                            "CICS_OPPRTY",
                            "CICS_TSLKEY",
                            "CICS_RSLKEY"
                    }
            )));
    public static final Set<String> RACF_DCE_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("DCE_DCENAME", "DCE_HOMECELL", "DCE_HOMEUUID", "DCE_UUID", "DCE_AUTOLOGIN"))
    );

    public static final Set<String> RACF_KERB_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("KERB_ENCRYPT", "KERB_KERBNAME", "KERB_MAXTKTLFE"))
    );
    public static final Set<String> RACF_OPERPARM_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                    "OPERPARM_STORAGE",
                    "OPERPARM_ALTGRP",
                    "OPERPARM_AUTH",
                    "OPERPARM_CMDSYS",
                    "OPERPARM_DOM",
                    "OPERPARM_HC",
                    "OPERPARM_INTIDS",
                    "OPERPARM_KEY",
                    "OPERPARM_LEVEL",
                    "OPERPARM_LOGCMDRESP",
                    "OPERPARM_MFORM",
                    "OPERPARM_MIGID",
                    "OPERPARM_MONITOR",
                    "OPERPARM_MSCOPE",
                    "OPERPARM_ROUTCODE",
                    "OPERPARM_UD",
                    "OPERPARM_UNKNIDS",
                    "OPERPARM_AUTO"
            }))
    );

    public static final Set<String> RACF_NETVIEW_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                    "NETVIEW_CONSNAME",
                    "NETVIEW_CTL",
                    "NETVIEW_DOMAINS",
                    "NETVIEW_IC",
                    "NETVIEW_MSGRECVR",
                    "NETVIEW_NGMFADMN",
                    "NETVIEW_OPCLASS"
            }))
    );
    public static final Set<String> RACF_OVM_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                    "OVM_UID",
                    "OVM_FSROOT",
                    "OVM_HOME",
                    "OVM_PROGRAM"
            })));
    /**
     * Group-side segment names are single strings rather than sets, with the same text as OVM_GID
     * and OMVS_GID above.
     */
    public static final String RACF_OVM_SCHEMA_ATTRS_GROUP = "OVM_GID";

    public static final String RACF_OMVS_SCHEMA_ATTRS_GROUP = "OMVS_GID";
    public static final Set<String> RACF_OMVS_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                    "OMVS_UID",
                    "OMVS_HOME",
                    "OMVS_PROGRAM",
                    "OMVS_CPUTIMEMAX",
                    "OMVS_ASSIZEMAX",
                    "OMVS_FILEPROCMAX",
                    "OMVS_PROCUSERMAX",
                    "OMVS_THREADSMAX",
                    "OMVS_MMAPAREAMAX",
                    "OMVS_MEMLIMIT",
                    "OMVS_SHMEMMAX"
            }))
    );
    public static final Set<String> RACF_LANGUAGE_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("LANGUAGE_PRIMARY", "LANGUAGE_SECONDARY"))
    );
    public static final Set<String> RACF_WORKATTR_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[]{
                    "WORKATTR_WANAME",
                    "WORKATTR_WABLDG",
                    "WORKATTR_WADEPT",
                    "WORKATTR_WAROOM",
                    "WORKATTR_WAADDR1",
                    "WORKATTR_WAADDR2",
                    "WORKATTR_WAADDR3",
                    "WORKATTR_WAADDR4",
                    "WORKATTR_WAACCNT",
                    "WORKATTR_WAEMAIL"
            }))
    );
    public static final Set<String> RACF_LNOTES_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("LNOTES_SNAME"))
    );
    public static final Set<String> RACF_NDS_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("NDS_UNAME"))
    );
    public static final Set<String> RACF_PROXY_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("PROXY_LDAPHOST", "PROXY_BINDDN"))
    );
    public static final Set<String> RACF_DFP_SCHEMA_ATTRS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("DFP_DATAAPPL", "DFP_DATACLAS", "DFP_MGMTCLAS", "DFP_STORCLAS"))
    );
    /**
     * Fifteen upper-case fragments, some of them long phrases. A HashSet lookup matches only an
     * identical whole string, so finding one inside a longer response line means testing each
     * entry with String.contains.
     */
    public static final Set<String> RACF_ERROR_KEYWORS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    new String[]{
                            "INVALID",
                            "MISSING",
                            "IKJ",
                            "ISPD",
                            "INCORRECT",
                            "UNIQUE",
                            "SUB-OPERAND WAS IGNORED",
                            "EXTRANEOUS",
                            "MISMATCHED",
                            "LDAPHOST OPERAND WAS NOT PREFIXED",
                            "CATLOG",
                            "AMBIGUOUS",
                            "UNABLE TO DETERMINE THE NAME OF THE LOCAL KERBEROS REALM",
                            "NAME NOT FOUND IN RACF DATA SET",
                            "SIZE SPECIFIED IS GREATER THAN MAXSIZE"
                    })
            )
    );
    public static final String NO = "NO";
    public static final String GROUP_TAG = "INFORMATION FOR GROUP";

    /**
     * UTF-8 is a charset every Java platform must support, so a lookup by this name succeeds.
     * EX_UNSUPPORTED_ENCODING is the message key declared beside it.
     */
    public static final String UTF = "UTF-8";
    public static final String EX_UNSUPPORTED_ENCODING = "ex.unsupportedEncoding";

    /**
     * Throwing rather than leaving the body empty means even a reflective call made accessible
     * through setAccessible fails with IllegalStateException.
     */
    private RacfConstants() {
        throw new IllegalStateException("IBM Racf Constants class");
    }

}
