/*
 * Translates between host user profiles and connector-framework objects. On the read side,
 * buildConnectorObject copies a profile's getter values into a ConnectorObject, but only for the
 * attribute names the caller asks for. On the write side, buildRequestPayload turns a set of
 * attributes into one CRTUSRPRF or CHGUSRPRF command string, and it appends each parameter as
 * NAME(value) through buildRequestPayloadCommand. When a value is null or empty there, it is
 * mapped to a command special value such as *NONE, *SYSVAL or *USRPRF. The other helpers choose a
 * framework type for each attribute name, reject object classes or attribute names the connector
 * does not support, check dates and turn stack traces into text. The class keeps no state beyond
 * its logger.
 */
package org.braledex.openicf.connectors.as400.util;

import com.ibm.as400.access.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.as400.As400Configuration;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeInfo;
import org.identityconnectors.framework.common.objects.AttributeInfoUtil;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.Uid;

/**
 * Static helpers only; callers use the class without ever creating an instance.
 */
public final class As400Utility {

	private static final Log logger = Log.getLog(As400Utility.class);

	private As400Utility() {
		// Throwing here also blocks creating an instance through reflection, not only through
		// ordinary code.
		throw new IllegalStateException("As400 utility class");
	}

	/**
	 * Each requested name runs through one fixed chain of branches, and a name with no branch adds
	 * nothing. Most branches skip the attribute when the getter returns null, so a missing value
	 * is left out rather than sent as null. A null array gives an object that holds only the Uid,
	 * the Name and the object class. Uid and Name are skipped in the loop because both are set
	 * from the profile name after it.
	 */
	public static ConnectorObject buildConnectorObject(String[] attributesToGet, User user, ObjectClass objectClass) {
		logger.ok("Building connector object");
		ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();

		if (attributesToGet != null) {
			for (String attr : attributesToGet) {
				if (!attr.equals(Uid.NAME) && !attr.equals(Name.NAME)) {
					if (attr.equals("PreviousSignOn")) {
						if (user.getPreviousSignedOnDate() != null) {
							// Dates here are sent in their toString form, not in the MM/dd/yy form
							// used for USREXPDATE further down.
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getPreviousSignedOnDate().toString()));
						}
					} else if (attr.equals("PasswordChangedDate")) {
						if (user.getPasswordLastChangedDate() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getPasswordLastChangedDate().toString()));
						}
					} else if (attr.equals("IsPasswordNone")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isNoPassword()));
					} else if (attr.equals("UserExpirationAction")) {
						if (user.getUserExpirationAction() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getUserExpirationAction().toString()));
						}
					} else if (attr.equals("StorageUsed")) {
						// Narrowed to int so that the value is built as an Integer attribute.
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, (int) user.getStorageUsed()));
					} else if (attr.equals("ObjectAuditValue")) {
						if (user.getObjectAuditingValue() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getObjectAuditingValue()));
						}
					} else if (attr.equals("ActionAuditLevel")) {
						if (user.getUserActionAuditLevel() != null) {
							// Arrays.asList turns the array into a multi-valued attribute, with
							// one value for each level.
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Arrays.asList(user.getUserActionAuditLevel())));
						}
					} else if (attr.equals("PWDEXP")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isPasswordSetExpire()));
					} else if (attr.equals(OperationalAttributes.ENABLE_NAME)) {
						// Enabled is true only when the status string is exactly *ENABLED; any
						// other status reads as disabled.
						connectorObjectBuilder.addAttribute(AttributeBuilder.buildEnabled(user.getStatus().equals("*ENABLED")));
					} else if (attr.equals("USRCLS")) {
						if (user.getUserClassName() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getUserClassName()));
						}
					} else if (attr.equals("ASTLVL")) {
						if (user.getAssistanceLevel() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getAssistanceLevel()));
						}
					} else if (attr.equals("CURLIB")) {
						if (user.getCurrentLibraryName() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getCurrentLibraryName()));
						}
					} else if (attr.equals("INLPGM")) {
						if (user.getInitialProgram() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getInitialProgram()));
						}
					} else if (attr.equals("INLMNU")) {
						if (user.getInitialMenu() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getInitialMenu()));
						}
					} else if (attr.equals("IsUserEntitlementRequired")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isUserEntitlementRequired()));
					} else if (attr.equals("IsAuthCollectionActive")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isAuthCollectionActive()));
					} else if (attr.equals("IsAuthCollectionRepositoryExist")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isAuthCollectionRepositoryExist()));
					} else if (attr.equals("LMTCPB")) {
						if (user.getLimitCapabilities() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getLimitCapabilities()));
						}
					} else if (attr.equals("TEXT")) {
						if (user.getDescription() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getDescription()));
						}
					} else if (attr.equals("SPCENV")) {
						if (user.getSpecialEnvironment() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getSpecialEnvironment()));
						}
					} else if (attr.equals("DSPSGNINF")) {
						if (user.getDisplaySignOnInformation() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getDisplaySignOnInformation()));
						}
					} else if (attr.equals("SPCAUT")) {
						// An empty or null list falls back to the single string *NONE, so this
						// attribute is always present when it is requested. SETJOBATR, USROPT and
						// SUPGRPPRF follow the same pattern.
						if (user.getSpecialAuthority() != null && user.getSpecialAuthority().length > 0) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Arrays.asList(user.getSpecialAuthority())));
						} else {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, "*NONE"));
						}
					} else if (attr.equals("PasswordExpireDate")) {
						// nullCheck adds the value's toString form, and only when the value is not
						// null.
						nullCheck(user.getPasswordExpireDate(), attr, connectorObjectBuilder);
					} else if (attr.equals("PWDEXPITV")) {
						// Numeric values such as this interval are turned into strings here, so
						// the attribute comes back as a String rather than an Integer.
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Integer.toString(user.getPasswordExpirationInterval())));
					} else if (attr.equals("PWDCHGBLK")) {
						if (user.getPasswordChangeBlock() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getPasswordChangeBlock()));
						}
					} else if (attr.equals("LCLPWDMGT")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.isLocalPasswordManagement()));
					} else if (attr.equals("LMTDEVSSN")) {
						if (user.getLimitDeviceSessions() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getLimitDeviceSessions()));
						}
					} else if (attr.equals("KBDBUF")) {
						if (user.getKeyboardBuffering() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getKeyboardBuffering()));
						}
					} else if (attr.equals("MAXSTG")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Integer.toString(user.getMaximumStorageAllowed())));
					} else if (attr.equals("PTYLMT")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getHighestSchedulingPriority()));
					} else if (attr.equals("JOBD")) {
						if (user.getJobDescription() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getJobDescription()));
						}
					} else if (attr.equals("OWNER")) {
						if (user.getOwner() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getOwner()));
						}
					} else if (attr.equals("ACGCDE")) {
						if (user.getAccountingCode() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getAccountingCode()));
						}
					} else if (attr.equals("MSGQ")) {
						if (user.getMessageQueue() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getMessageQueue()));
						}
					} else if (attr.equals("SEV")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getMessageQueueSeverity()));
					} else if (attr.equals("CHRIDCTL")) {
						if (user.getCHRIDControl() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getCHRIDControl()));
						}
					} else if (attr.equals("DLVRY")) {
						if (user.getMessageQueueDeliveryMethod() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getMessageQueueDeliveryMethod()));
						}
					} else if (attr.equals("PRTDEV")) {
						if (user.getPrintDevice() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getPrintDevice()));
						}
					} else if (attr.equals("OUTQ")) {
						if (user.getOutputQueue() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getOutputQueue()));
						}
					} else if (attr.equals("ATNPGM")) {
						if (user.getAttentionKeyHandlingProgram() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getAttentionKeyHandlingProgram()));
						}
					} else if (attr.equals("SRTSEQ")) {
						if (user.getSortSequenceTable() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getSortSequenceTable()));
						}
					} else if (attr.equals("LANGID")) {
						if (user.getLanguageID() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getLanguageID()));
						}
					} else if (attr.equals("CNTRYID")) {
						if (user.getCountryID() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getCountryID()));
						}
					} else if (attr.equals("CCSID")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Integer.toString(user.getCCSID())));
					} else if (attr.equals("SETJOBATR")) {
						if (user.getLocaleJobAttributes() != null && user.getLocaleJobAttributes().length > 0) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Arrays.asList(user.getLocaleJobAttributes())));
						} else {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, "*NONE"));
						}
					} else if (attr.equals("LOCALE")) {
						if (user.getLocalePathName() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getLocalePathName()));
						}
					} else if (attr.equals("USROPT")) {
						if (user.getUserOptions() != null && user.getUserOptions().length > 0) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Arrays.asList(user.getUserOptions())));
						} else {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, "*NONE"));
						}
					} else if (attr.equals("UID")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Long.toString(user.getUserID())));
					} else if (attr.equals("HOMEDIR")) {
						if (user.getHomeDirectory() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getHomeDirectory()));
						}
					} else if (attr.equals("USREXPDATE")) {
						// Uses the same MM/dd/yy pattern that validateDate accepts. A date read
						// here, for example 12/31/24, is therefore quoted as
						// USREXPDATE('12/31/24') when it is written back.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy");
						if (user.getUserExpirationDate() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, simpleDateFormat.format(user.getUserExpirationDate())));
						}
					} else if (attr.equals("USREXPITV")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Integer.toString(user.getUserExpirationInterval())));
					} else if (attr.equals("GRPPRF")) {
						if (user.getGroupProfileName() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getGroupProfileName()));
						}
					} else if (attr.equals("SUPGRPPRF")) {
						if (user.getSupplementalGroups() != null && user.getSupplementalGroups().length > 0) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, Arrays.asList(user.getSupplementalGroups())));
						} else {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, "*NONE"));
						}
					} else if (attr.equals("GID")) {
						nullCheck(user.getGroupID(), attr, connectorObjectBuilder);
					} else if (attr.equals("GRPAUT")) {
						if (user.getGroupAuthority() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getGroupAuthority()));
						}
					} else if (attr.equals("GRPAUTTYP")) {
						if (user.getGroupAuthorityType() != null) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, user.getGroupAuthorityType()));
						}
					}

				}
			}
		}
		// Uid and Name both come from the profile name, so in the framework a profile is
		// identified by its name.
		connectorObjectBuilder.setUid(user.getUserProfileName());
		connectorObjectBuilder.setName(user.getUserProfileName());
		connectorObjectBuilder.setObjectClass(objectClass);
		return connectorObjectBuilder.build();
	}

	/**
	 * Starts with CRTUSRPRF for the CREATE operation and with CHGUSRPRF for any other value. It
	 * then writes USRPRF, PASSWORD and SPCAUT before the loop over the remaining attributes, so
	 * those three always come first in the command, for example CRTUSRPRF USRPRF(JSMITH) followed
	 * by the other parameters. A name that matches no branch in the loop is dropped without an
	 * error.
	 */
	public static String buildRequestPayload(String uid, Set<Attribute> attributes, String operation) {
		StringBuilder command = new StringBuilder();
		if (operation.equals("CREATE")) {
			command.append("CRTUSRPRF");
		} else {
			command.append("CHGUSRPRF");
		}

		command.append(" ");

		// The password arrives as a GuardedString. It is decrypted to plain text only to be placed
		// in the command, where buildRequestPayloadCommand always quotes it.
		Attribute password = AttributeUtil.find(OperationalAttributes.PASSWORD_NAME, attributes);
		Attribute specialAuthority = AttributeUtil.find("SPCAUT", attributes);

		if (uid != null) {
			buildRequestPayloadCommand(command, "USRPRF", uid);
		}

		if (password != null) {
			buildRequestPayloadCommand(command, "PASSWORD",
					SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(password)));
		}

		if (specialAuthority != null) {
			// A value that is null, empty or holds a null element sends SPCAUT(*NONE). Otherwise
			// the values are collected into a set, and *NONE is dropped when it comes with other
			// values: {*NONE, *ALLOBJ} becomes SPCAUT(*ALLOBJ). The joined order follows HashSet
			// iteration, not the order of the input.
			if (specialAuthority.getValue() != null && !specialAuthority.getValue().contains(null) && !specialAuthority.getValue().isEmpty()) {
				Set<String> specialAuthList = specialAuthority.getValue().stream().map(special -> Objects.toString(special)).collect(Collectors.toSet());
				if (specialAuthList.contains("*NONE") && specialAuthList.size() > 1) {
					specialAuthList.remove("*NONE");
				}
				buildRequestPayloadCommand(command, "SPCAUT", String.join(" ", specialAuthList));
			} else {
				buildRequestPayloadCommand(command, "SPCAUT", "*NONE");
			}
		}

		for (Attribute attr : attributes) {

			String name = attr.getName();

			if (name.equals(OperationalAttributes.ENABLE_NAME)) {
				// Only an explicit false disables the profile; true or a null value sends
				// STATUS(*ENABLED).
				String status = (AttributeUtil.getBooleanValue(attr) != null && !AttributeUtil.getBooleanValue(attr)) ? "*DISABLED" : "*ENABLED";
				buildRequestPayloadCommand(command, "STATUS", status);
			} else if (As400Constants.ATTRIBUTES_DEFAULT_SYSVAL.contains(name)) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*SYSVAL" : AttributeUtil.getAsStringValue(attr));
			} else if (As400Constants.ATTRIBUTES_DEFAULT_USRPRF.contains(name)) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*USRPRF" : AttributeUtil.getAsStringValue(attr));
			} else if ("INLPGM".contains(name)) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*NONE" : AttributeUtil.getAsStringValue(attr));
			} else if (As400Constants.ATTRIBUTES_DEFAULT_WRKSTN.contains(name)) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*WRKSTN" : AttributeUtil.getAsStringValue(attr));
			} else if (As400Constants.ATTRIBUTES_CHANGE_BOOLEAN.contains(name)) {
				// A null boolean sends *NO for PWDEXP and *YES for every other name in this set. A
				// non-null value maps true to *YES and false to *NO.
				if (AttributeUtil.getBooleanValue(attr) == null) {
					buildRequestPayloadCommand(command, name, name.equals("PWDEXP") ? "*NO" : "*YES");
				} else {
					buildRequestPayloadCommand(command, name, (AttributeUtil.getBooleanValue(attr)) ? "*YES" : "*NO");
				}
			} else if (As400Constants.MULTIVALUED_ATTRIBUTES.contains(name)) {
				// SPCAUT was already written before the loop, so it is skipped here so that the
				// parameter does not appear twice.
				if (!name.equals("SPCAUT")) {
					if (attr.getValue() == null || attr.getValue().contains(null) || attr.getValue().isEmpty()) {
						// An empty EIMASSOC sends nothing at all. An empty SETJOBATR falls back to
						// *SYSVAL, and any other empty list falls back to *NONE.
						if (!name.equals("EIMASSOC")) {
							buildRequestPayloadCommand(command, name, (name.equals("SETJOBATR") ? "*SYSVAL" : "*NONE"));
						}
					} else {
						// Uses the same collection into a set and the same *NONE removal as SPCAUT
						// above, so {*NONE, A} sends only A.
						Set<String> values = attr.getValue().stream().map(value -> Objects.toString(value)).collect(Collectors.toSet());
						if (values.contains("*NONE") && values.size() > 1) {
							values.remove("*NONE");
						}
						buildRequestPayloadCommand(command, name, String.join(" ", values));
					}
				}
			} else if (name.equals("USRCLS")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*USER" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("CURLIB")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*CRTDFT" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("INLMNU")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "MAIN" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("LMTCPB")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*NO" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("TEXT")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*BLANK" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("MAXSTG")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*NOMAX" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("PTYLMT")) {
				// Only an all-digit value above zero is sent as given. A null value sends the
				// default 3, while a value such as 0 or -1 sends nothing.
				if (AttributeUtil.getAsStringValue(attr) != null && AttributeUtil.getAsStringValue(attr).matches("^[0-9]*$")
						&& Integer.parseInt(AttributeUtil.getAsStringValue(attr)) > 0) {
					buildRequestPayloadCommand(command, name, AttributeUtil.getAsStringValue(attr));
				}
				if (AttributeUtil.getAsStringValue(attr) == null) {
					buildRequestPayloadCommand(command, name, "3");
				}
			} else if (name.equals("JOBD")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "QDFTJOBD" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("ACGCDE")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*BLANK" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("DOCPWD") && AttributeUtil.getAsStringValue(attr) != null) {
				buildRequestPayloadCommand(command, name, SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(attr)));
			} else if (name.equals("DLVRY")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "*NOTIFY" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("SEV")) {
				buildRequestPayloadCommand(command, name,
						AttributeUtil.getAsStringValue(attr) == null ? "00" : AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("USREXPITV") && AttributeUtil.getAsStringValue(attr) != null
					&& Integer.parseInt(AttributeUtil.getAsStringValue(attr)) > 0) {
				// This branch sends the interval only when it is above zero; a zero or negative
				// interval is not sent from here.
				buildRequestPayloadCommand(command, name, AttributeUtil.getIntegerValue(attr));
			} else if (name.equals("USREXPDATE")) {
				// A null date sends *NONE. A date string is quoted in buildRequestPayloadCommand
				// when it parses as MM/dd/yy.
				String value = "*NONE";
				if (AttributeUtil.getAsStringValue(attr) != null) {
					value = AttributeUtil.getAsStringValue(attr);
				}
				buildRequestPayloadCommand(command, name, value);
			} else if (As400Constants.ATTRIBUTES_NO_DEFAULT.contains(name) && AttributeUtil.getAsStringValue(attr) != null) {
				buildRequestPayloadCommand(command, name, AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("AUT") && operation.equals("CREATE") && AttributeUtil.getAsStringValue(attr) != null) {
				buildRequestPayloadCommand(command, name, AttributeUtil.getAsStringValue(attr));
			} else if (name.equals("GRPPRF")) {
				String value = "*NONE";
				// A blank value, like a null one, sends GRPPRF(*NONE).
				if (!StringUtil.isBlank(AttributeUtil.getAsStringValue(attr))) {
					value = AttributeUtil.getAsStringValue(attr);
				}
				buildRequestPayloadCommand(command, name, value);
			}
		}

		// The command always ends with a space, because each parameter and the command name are
		// followed by one.
		return command.toString();
	}

	/**
	 * Appends NAME(value) followed by a space. The value goes through String.valueOf, so a null
	 * value becomes the text null. PASSWORD and TEXT are always quoted. USREXPDATE is quoted only
	 * when it parses as an MM/dd/yy date, so *NONE stays bare. Any value that holds a parenthesis
	 * or an apostrophe is quoted as well. For example, TEXT with the value Bob's gives
	 * TEXT('Bob''s').
	 */
	public static void buildRequestPayloadCommand(StringBuilder command, String name, Object value) {
		command.append(name).append("(");
		String text = String.valueOf(value);
		if (name.equals("PASSWORD") || name.equals("TEXT")
				|| (name.equals("USREXPDATE") && validateDate(text)) || needsQuoting(text)) {
			// apostrophes inside a quoted CL value must be doubled
			command.append("'").append(text.replace("'", "''")).append("'");
		} else {
			command.append(text);
		}
		command.append(")").append(" ");
	}

	/**
	 * True when the value holds a parenthesis or an apostrophe, for example A(B or O'Neil, which
	 * makes buildRequestPayloadCommand wrap the value in apostrophes.
	 */
	private static boolean needsQuoting(String value) {
		return value.indexOf('(') >= 0 || value.indexOf(')') >= 0 || value.indexOf('\'') >= 0;
	}

	/**
	 * Password and DOCPWD are checked first, so they stay GuardedString even if they appear in the
	 * boolean or integer sets. Any name in neither set is a String.
	 */
	public static Class<?> getAttributeType(String attribute) {
		if (attribute.equals(OperationalAttributes.PASSWORD_NAME) || attribute.equals("DOCPWD")) {
			return GuardedString.class;
		}
		if (As400Constants.BOOLEAN_ATTRIBUTES.contains(attribute)) {
			return Boolean.class;
		}
		if (As400Constants.INTEGER_ATTRIBUTES.contains(attribute)) {
			return Integer.class;
		}

		return String.class;
	}

	/**
	 * Only ACCOUNT and GROUP pass. Any other class is logged and raised as a ConnectorException
	 * carrying the configuration's ex.invalidObjectClass message.
	 */
	public static void validateObjectClass(ObjectClass objectClass, As400Configuration configuration) {
		if (!objectClass.equals(ObjectClass.ACCOUNT) && !objectClass.equals(ObjectClass.GROUP)) {
			logger.error("Object class {0} is invalid", objectClass.getObjectClassValue());
			throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass));
		}
	}

	/**
	 * Writes the full stack trace, including any causes, into a string so it can be logged.
	 */
	public static String getErrorTrace(Exception ex) {
		StringWriter errorTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(errorTrace));
		return errorTrace.toString();
	}

	/**
	 * The ACCOUNT object class's schema is the reference for every call. All unknown names are
	 * gathered first, so one exception reports them together, for example [FOO, BAR], instead of
	 * failing on the first one.
	 */
	public static void validateRequestPayload(Set<Attribute> attributesSet, As400Configuration configuration, Schema schema) {
		Set<AttributeInfo> schemaAttribInfos = schema.findObjectClassInfo(ObjectClass.ACCOUNT_NAME).getAttributeInfo();
		Set<String> unknownAttrs = new HashSet<>();
		for (Attribute attr : attributesSet) {
			if (AttributeInfoUtil.find(attr.getName(), schemaAttribInfos) == null) {
				unknownAttrs.add(attr.getName());
			}
		}

		if (!unknownAttrs.isEmpty()) {
			logger.error("Unknown attribute found: {0}", unknownAttrs);
			throw new ConnectorException(configuration.getMessage("ex.unknownAttributes", unknownAttrs));
		}
	}

	/**
	 * Serves values of different types by storing their toString form, and adds nothing for null.
	 */
	public static void nullCheck(Object value, String name, ConnectorObjectBuilder connectorObjectBuilder) {
		if (value != null) {
			connectorObjectBuilder.addAttribute(AttributeBuilder.build(name, value.toString()));
		}
	}

	/**
	 * Parsing is strict because lenient mode is off, so impossible dates are rejected: 02/30/24
	 * throws a ParseException and returns false, while 12/31/24 returns true. A new formatter is
	 * made on each call, so no SimpleDateFormat, which is not thread-safe, is shared between
	 * threads.
	 */
	public static boolean validateDate(String date) {
		try {
			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
			dateFormat.setLenient(false);
			dateFormat.parse(date);
		} catch (ParseException ex) {
			return false;
		}
		return true;

	}

}
