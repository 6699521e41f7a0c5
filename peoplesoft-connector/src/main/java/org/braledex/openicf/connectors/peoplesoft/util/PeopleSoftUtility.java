/*
 * Converts connector attribute sets into PeopleSoft component interface calls, and component
 * interface data back into connector objects. On the write path, requestPayload first runs
 * validateRequestPayload, which checks the schema, the ID types, the name and, on CREATE, the
 * required attributes. It then builds an ordered map, and createUpdateOperation pushes that map
 * into IUserProfile setters, with helpers that rewrite the role, ID type and email rows. On the
 * read path, a *ComponentInterface method obtains and configures a CI from the ISession, a
 * getFilter* method sets its key and calls get(), and a fetchSingle* method copies fields into a
 * map that buildConnectorObject turns into a ConnectorObject for the ResultsHandler. Pending
 * session messages are turned into exceptions by errorHandler and handleError and then cleared;
 * the only shared state is the static logger and ObjectMapper.
 */
package org.braledex.openicf.connectors.peoplesoft.util;

import PeopleSoft.Generated.CompIntfc.ICiPermList;
import PeopleSoft.Generated.CompIntfc.ICiPersonalData;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollAddressTypeVw;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollAddressTypeVwCollAddresses;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollAddressTypeVwCollAddressesCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollAddressTypeVwCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollEmailAddresses;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollEmailAddressesCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollNameTypeVw;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollNameTypeVwCollNames;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollNameTypeVwCollNamesCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollNameTypeVwCollection;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollPersonalPhone;
import PeopleSoft.Generated.CompIntfc.ICiPersonalDataCollPersonalPhoneCollection;
import PeopleSoft.Generated.CompIntfc.IDeleteUserProfile;
import PeopleSoft.Generated.CompIntfc.IHrsAppCi;
import PeopleSoft.Generated.CompIntfc.IRoleMaint;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolecangrant;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolecangrantCollection;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsroleclass;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsroleclassCollection;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsroledynmember;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsroledynmemberCollection;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolegrantorvw;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolegrantorvwCollection;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolemember;
import PeopleSoft.Generated.CompIntfc.IRoleMaintPsrolememberCollection;
import PeopleSoft.Generated.CompIntfc.IUserProfile;
import PeopleSoft.Generated.CompIntfc.IUserProfileEmailaddresses;
import PeopleSoft.Generated.CompIntfc.IUserProfileEmailaddressesCollection;
import PeopleSoft.Generated.CompIntfc.IUserProfileIdtypes;
import PeopleSoft.Generated.CompIntfc.IUserProfileIdtypesAttributes;
import PeopleSoft.Generated.CompIntfc.IUserProfileIdtypesAttributesCollection;
import PeopleSoft.Generated.CompIntfc.IUserProfileIdtypesCollection;
import PeopleSoft.Generated.CompIntfc.IUserProfileRoles;
import PeopleSoft.Generated.CompIntfc.IUserProfileRolesCollection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.peoplesoft.PeopleSoftConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;

import psft.pt8.joa.IPSMessage;
import psft.pt8.joa.IPSMessageCollection;
import psft.pt8.joa.ISession;
import psft.pt8.joa.JOAException;

/**
 * Holds only static helpers; callers pass in the session, the component interface and the
 * configuration used for message lookup.
 */
public final class PeopleSoftUtility {

	private static final Log logger = Log.getLog(PeopleSoftUtility.class);
	/**
	 * Used only through convertValue, to turn raw multi-valued attribute values into maps or lists
	 * of maps without any JSON text in between.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Throwing here means even a reflective attempt to instantiate the class fails.
	 */
	private PeopleSoftUtility() {
		throw new IllegalStateException("PeopleSoft Utility class");
	}

	public static void testOp(PeopleSoftConfiguration configuration) {

		// The connection object is discarded at once. The test succeeds when the constructor
		// returns and fails only by whatever it throws.
		new PeopleSoftConnection(configuration);
	}
	
	//To check the objectClass is valid or not.
	public static void validateObjectClass(ObjectClass objectClass,
			PeopleSoftConfiguration peopleSoftConfiguration) {
		// The check is on the object class string value, while the error message uses the display
		// name key.
		if (!PeopleSoftConstants.OBJECTCLASS_SET.contains(objectClass.getObjectClassValue())) {
		
			throw new ConnectorException(peopleSoftConfiguration.getMessage("ex.invalidObjectClass",
					objectClass.getDisplayNameKey()));		
		}
	}
	
	//To convert attributes to required payload format to send in a request.
	public static Map<String, Object> requestPayload(Set<Attribute> attributes,
			PeopleSoftConfiguration configuration, String operation) {
		// Validation runs before any mapping, so unknown or empty attributes are rejected before
		// any password is decrypted.
		validateRequestPayload(attributes, configuration, operation);
		// The LinkedHashMap keeps the iteration order of the incoming set, and
		// createUpdateOperation later applies the setters in exactly this order.
		Map<String, Object> attributeMap = new LinkedHashMap<>();
		attributes.forEach(attribute -> {
			String attrName = attribute.getName();
			// Attributes whose value list is null are dropped, with one exception: a null
			// UserDescription becomes an empty string, which createUpdateOperation then passes to
			// setUserDescription.
			if (attribute.getValue() != null) {
				if (attrName.equals(Name.NAME)) {
					// fetchSingleUser reports an empty alias as "NA", so an object read and sent
					// back unchanged carries "NA" here. It is skipped, so that text is never
					// written as the alias.
					if (!AttributeUtil.getAsStringValue(attribute).equals("NA"))
						attributeMap.put("UserIDAlias", AttributeUtil.getAsStringValue(attribute));
					else
						logger.warn("Name attribute will not be updated");
				} else if (attrName.equals(OperationalAttributes.PASSWORD_NAME)
						|| attrName.equals(OperationalAttributes.CURRENT_PASSWORD_NAME)) {
					// An empty decrypted password is rejected for both the new and the current
					// password attribute.
					if (SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(attribute)).isEmpty()) {
						throw new ConnectorException(configuration.getMessage("ex.passwordEmpty", attrName));
					} else {
						// The new password goes under "password" and the current one under
						// "ConfirmPassword". createUpdateOperation requires the two to be equal,
						// so a request that carries only the new password fails: "x".equals(null)
						// is false, and a mismatch is raised.
						if (attrName.equals(OperationalAttributes.PASSWORD_NAME)) {
							attributeMap.put("password",
									SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(attribute)));
						} else {
							attributeMap.put("ConfirmPassword",
									SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(attribute)));
						}
					}
				} else if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
					// The enable flag is carried as AccountLocked, a BigDecimal.
					// createUpdateOperation checks its string form against
					// BIGDECIMAL_ACCEPTED_VALUES.
					attributeMap.put("AccountLocked", AttributeUtil.getBigDecimalValue(attribute));
				} else if (PeopleSoftConstants.OTHER_ATTRIBUTES.contains(attrName)
						|| PeopleSoftConstants.BIGDECIMAL_ATTRIBUTE_CHECK.contains(attrName)) {
					// Encrypted can be given only on CREATE. On UPDATE the whole request is
					// rejected here.
					if (attrName.equals("Encrypted") && operation.equals("UPDATE")) {
						throw new ConnectorException(
								configuration.getMessage("Encrypt attribute cannot be updated"));
					}
					// Numeric attributes travel as strings. createUpdateOperation parses them with
					// new BigDecimal, and a non-numeric text fails there with a
					// NumberFormatException, which is not wrapped.
					attributeMap.put(attribute.getName(), AttributeUtil.getAsStringValue(attribute));
				} else if (PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attrName)) {
					// Multi-valued attributes keep their raw value list, which setRoles,
					// setIdTypes and setEmailAddresses later convert with MAPPER.
					attributeMap.put(attrName, attribute.getValue());
				} else {
					// Everything else, UserID included, is stored as its string form.
					attributeMap.put(attrName, AttributeUtil.getAsStringValue(attribute));
				}
			} else if (attrName.equals("UserDescription")) {
				attributeMap.put(attrName, "");
			}
		});
		return attributeMap;
	}
	
	//To validate the request attributes and required attributes based on operation type.
	public static void validateRequestPayload(Set<Attribute> attributesSet, 
			PeopleSoftConfiguration configuration, String operation) {

		// The null or empty set is logged and named in the exception message.
		if (attributesSet == null || attributesSet.isEmpty()) {
			logger.error("Invalid attribute set in operation: {0}", attributesSet);
			throw new ConnectorException(configuration.getMessage("ex.invalidAttributeSet", attributesSet));
		}
		// The allowed names are the union of required and optional attributes, collected into a
		// fresh set so the constant sets are not modified.
		Set<String> schemaAttributes = new HashSet<>(PeopleSoftConstants.REQUIRED_ATTRIBUTES);
		schemaAttributes.addAll(PeopleSoftConstants.OPTIONAL_ATTRIBUTES);
		

		// All unknown attributes are gathered first, so a single exception names every one of them
		// rather than only the first.
		Set<Attribute> unknownAttrs = attributesSet.stream().filter(attr -> !schemaAttributes.contains(attr.getName()))
				.collect(Collectors.toSet());
		if (!unknownAttrs.isEmpty()) {
			logger.error("Unknown attribute found: {0}", unknownAttrs);
			throw new ConnectorException(configuration.getMessage("ex.unknownAttributes", unknownAttrs));
		}
		
		// The ID type and name checks apply to every operation. Only the presence of required
		// attributes is limited to CREATE.
		validateIdTypesNameAttr(attributesSet, configuration, operation);

		if (operation.equals("CREATE")) {
			validateCreateRequiredAttributes(attributesSet, configuration);
		}
	}

	/**
	 * The two sets serve only as found-flags. __NAME__ is checked before UserID, so a request
	 * missing both reports only __NAME__. A UserID that is present but null or empty throws
	 * immediately, while the loop is still running.
	 */
	public static void validateCreateRequiredAttributes(Set<Attribute> attributesSet, 
			PeopleSoftConfiguration configuration) {
		
		Set<String> nameReqAttrs = new HashSet<>();
		Set<String> uidReqAttrs = new HashSet<>();
		attributesSet.forEach(attr -> {
			if (attr.getName().equals(Name.NAME)) {
				nameReqAttrs.add(Name.NAME);
			} else if (attr.getName().equals("UserID")) {
				uidReqAttrs.add("UserID");
				if (AttributeUtil.getAsStringValue(attr) == null || AttributeUtil.getAsStringValue(attr).isEmpty()) {
					logger.error("{0} is null or empty", "UserID");
					throw new ConnectorException(configuration.getMessage("ex.attributesNull", "UserID"));
				}
			}
		});
		if (nameReqAttrs.isEmpty()) {
			logger.error("Missing required attribute in create operation: {0}", Name.NAME);
			throw new ConnectorException(configuration.getMessage("ex.requiredAttributesMissing", Name.NAME));
		} else if (uidReqAttrs.isEmpty()) {
			logger.error("Missing required attribute in create operation: {0}", "UserID");
			throw new ConnectorException(configuration.getMessage("ex.requiredAttributesMissing", "UserID"));
		}
	}

	/**
	 * Each element of IDTypes is converted to a map and checked by these rules. A missing IDType
	 * key, or a null or blank IDType, fails on IDType. If IDType is present but the AttributeValue
	 * key is missing, the check fails on AttributeValue even for type NON. For example,
	 * {"IDType":"NON"} fails, while {"IDType":"NON","AttributeValue":""} passes.
	 */
	public static void validateIdTypesNameAttr(Set<Attribute> attributesSet,
			PeopleSoftConfiguration configuration, String operation) {
		
		Set<String> idTypes = new HashSet<>();
		attributesSet.forEach(attr -> {
			if (attr.getName().equals("IDTypes")) {
				idTypes.add("IDTypes");
				attr.getValue().forEach(id -> {
					Map<String, Object> objectMap = MAPPER.convertValue(id, new TypeReference<Map<String, Object>>() {});
					if (!objectMap.containsKey("IDType")
							|| !objectMap.containsKey("AttributeValue")) {
						if (!objectMap.containsKey("IDType")) {
							emptyNullAttributeException(configuration, "IDType");
						} else {
							emptyNullAttributeException(configuration, "AttributeValue");
						}
					} else {
						if (objectMap.get("IDType") == null
								|| objectMap.get("IDType").toString().trim().isEmpty()) {
							emptyNullAttributeException(configuration, "IDType");
						} else {
							// The NON exemption is case-sensitive here: "non" still needs a
							// non-blank AttributeValue. setIdTypes compares the type read back
							// from the row without regard to case.
							if (!objectMap.get("IDType").equals("NON")
									&& (objectMap.get("AttributeValue") == null
											|| objectMap.get("AttributeValue").toString().trim().isEmpty())) {
								emptyNullAttributeException(configuration, "AttributeValue");
							}
						}
					}
				});

			} else if (attr.getName().equals(Name.NAME)
					&& AttributeUtil.getAsStringValue(attr).isEmpty()) {
				emptyNullAttributeException(configuration, Name.NAME);
			}
		});
		// Only the presence of the IDTypes attribute is tracked, so on CREATE an IDTypes attribute
		// whose list is empty still passes this check.
		if (idTypes.size() == 0 && operation.equals("CREATE")) {
			emptyNullAttributeException(configuration, "IDTypes");
		}
	}
	
	/**
	 * Always throws. Callers rely on this to stop processing at the first failed check.
	 */
	public static void emptyNullAttributeException(PeopleSoftConfiguration configuration, String attr) {
		logger.error("{0} is null or empty", attr);
		throw new ConnectorException(configuration.getMessage("ex.attributesNull", attr));
	}
	
	//To get the UserProfile component interface.
	public static IUserProfile userProfileComponentInterface(ISession connection) throws JOAException {
		// Every component interface obtained in this class is set up the same way:
		// non-interactive, with history rows loaded but not editable.
		IUserProfile oUserProfile = (IUserProfile) connection.getCompIntfc("USER_PROFILE");
		if (oUserProfile == null) {
			logger.error("Unable to get component interface {0}", "USER_PROFILE");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oUserProfile.setInteractiveMode(false);
		oUserProfile.setGetHistoryItems(true);
		oUserProfile.setEditHistoryItems(false);
		return oUserProfile;
	}
	
	//To get the DeleteUserProfile component interface.
	public static IDeleteUserProfile deleteUserProfileComponentInterface(ISession connection) throws JOAException {
		// Same fetch, null check and settings as for USER_PROFILE, applied to the delete component
		// interface.
		IDeleteUserProfile oDeleteUserProfile = (IDeleteUserProfile) connection.getCompIntfc("DELETE_USER_PROFILE");
		if (oDeleteUserProfile == null) {
			logger.error("Unable to get component interface {0}", "DELETE_USER_PROFILE");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oDeleteUserProfile.setInteractiveMode(false);
		oDeleteUserProfile.setGetHistoryItems(true);
		oDeleteUserProfile.setEditHistoryItems(false);
		return oDeleteUserProfile;
	}
	
	//To handle the exception occurred during operation.
	public static void errorHandler(PeopleSoftConfiguration configuration, ISession connection) {
		// Does nothing when the session has neither an error nor a warning pending.
		if (connection.getErrorPending() || connection.getWarningPending()) {
			IPSMessageCollection oPsMessageCollection = connection.getPSMessages();
			try {
				// Messages are handled in collection order. The first one whose text handleError
				// recognises throws, and any later messages are not examined.
				for (int i = 0; i < oPsMessageCollection.getCount(); i++) {
					IPSMessage oPsMessage = oPsMessageCollection.item(i);
					if (oPsMessage != null) {
						logger.error("({0},{1}):{2}", oPsMessage.getMessageSetNumber(), oPsMessage.getMessageSetNumber(),
								oPsMessage.getText());
						handleError(configuration, oPsMessage);
					}
				}
			} finally {
				// The messages are cleared whether or not one of them was thrown, so none is
				// reported again by a later call. Unmatched errors and warnings are only logged.
				oPsMessageCollection.deleteAll();
			}
		}
	}
	
	/**
	 * The message text is matched by case-sensitive substring, in the order of these branches, and
	 * the first match wins. A text containing both "conflict" and "Invalid" becomes an
	 * AlreadyExistsException. Text that matches no branch returns normally, so errorHandler goes
	 * on to the next message.
	 */
	private static void handleError(PeopleSoftConfiguration configuration, IPSMessage oPsMessage) {
		if (oPsMessage.getText().contains("conflict")) {
			throw new AlreadyExistsException(configuration.getMessage("ex.userAlreadyExists"));
		} else if (oPsMessage.getText().contains("Invalid") || oPsMessage.getText().contains("Too long for the field")) {
			throw new ConnectorException(configuration.getMessage("ex.invalidAttribute", oPsMessage.getText()));
		} else if (oPsMessage.getText().contains("No rows exist for the specified keys")) {
			// A missing-row message is reported as an unknown Uid, which is the exception type
			// callers can tell apart from other failures.
			throw new UnknownUidException(configuration.getMessage("ex.unknownUid"));
		} else if (oPsMessage.getText().contains("User ID Alias is not unique")) {
			throw new ConnectorException(configuration.getMessage("User ID Alias is not unique"));
		} else if (oPsMessage.getText().contains("All Attribute Values for all ID Types are required.")) {
			throw new ConnectorException(configuration.getMessage("All Attribute Values for all ID Types are required."));
		} else if (oPsMessage.getText().contains("At least one Primary Email Address is required")) {
			throw new ConnectorException(configuration.getMessage("ex.primaryEmail", oPsMessage.getText()));
		}
	}
	
	
	//To set the user information.
	public static void createUpdateOperation(Map<String, Object> requestMap, IUserProfile oUserProfile,
			String operation, PeopleSoftConfiguration configuration) {
		// Keys are compared without regard to case and applied in map order. UserID is set only on
		// CREATE, so an update never changes the key of the loaded profile. ConfirmPassword,
		// EffectiveDateFrom and EffectiveDateTo have no branch of their own and are ignored when
		// they come up in the loop.
		requestMap.forEach((key, value) -> {
			try {
				if (key.equalsIgnoreCase("UserID") && operation.equals("CREATE")) {
					oUserProfile.setUserID(value.toString());
				} else if (key.equalsIgnoreCase("UserIDAlias")) {
					oUserProfile.setUserIDAlias(value.toString());
				} else if (key.equalsIgnoreCase("SymbolicID")) {
					oUserProfile.setSymbolicID(value.toString());
				} else if (key.equalsIgnoreCase("LanguageCode")) {
					oUserProfile.setLanguageCode(value.toString());
				} else if (key.equalsIgnoreCase("CurrencyCode")) {
					oUserProfile.setCurrencyCode(value.toString());
				} else if (key.equalsIgnoreCase("UserDescription")) {
					oUserProfile.setUserDescription(value.toString());
				} else if (key.equalsIgnoreCase("PrimaryPermissionList")) {
					oUserProfile.setPrimaryPermissionList(value.toString());
				} else if (key.equalsIgnoreCase("RowSecurityPermissionList")) {
					oUserProfile.setRowSecurityPermissionList(value.toString());
				} else if (key.equalsIgnoreCase("ProcessProfilePermissionList")) {
					oUserProfile.setProcessProfilePermissionList(value.toString());
				} else if (key.equalsIgnoreCase("NavigatorHomePermissionList")) {
					oUserProfile.setNavigatorHomePermissionList(value.toString());
				} else if (key.equalsIgnoreCase("WorklistUser")) {
					// WorklistUser and EmailUser must be one of
					// PeopleSoftConstants.ACCEPTED_VALUES, compared as strings, before the setter
					// is called.
					if (!PeopleSoftConstants.ACCEPTED_VALUES.contains(value.toString()))
						throw new ConnectorException(configuration.getMessage("ex.invalidAttributeValue", key));
					oUserProfile.setWorklistUser(value.toString());
				} else if (key.equalsIgnoreCase("EmailUser")) {
					if (!PeopleSoftConstants.ACCEPTED_VALUES.contains(value.toString()))
						throw new ConnectorException(configuration.getMessage("ex.invalidAttributeValue", key));
					oUserProfile.setEmailUser(value.toString());
				} else if (key.equalsIgnoreCase("AlternateUserID")) {
					// EffectiveDateFrom and EffectiveDateTo have no branch of their own. They are
					// applied only here, each when given, together with a non-empty AlternateUserID.
					if (requestMap.containsKey("AlternateUserID")
							&& !requestMap.get("AlternateUserID").equals("")) {
						oUserProfile.setAlternateUserID(requestMap.get("AlternateUserID").toString());
						if (requestMap.get("EffectiveDateFrom") != null)
							oUserProfile.setEffectiveDateFrom(requestMap.get("EffectiveDateFrom").toString());
						if (requestMap.get("EffectiveDateTo") != null)
							oUserProfile.setEffectiveDateTo(requestMap.get("EffectiveDateTo").toString());
					}
				} else if (key.equalsIgnoreCase("Encrypted")
						&& operation.equalsIgnoreCase("CREATE")) {
					// Encrypted is applied only on CREATE. requestPayload has already rejected it
					// on UPDATE, so there it never reaches this point.
					oUserProfile.setEncrypted(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("MultiLanguageEnabled")) {
					oUserProfile.setMultiLanguageEnabled(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("FailedLogins")) {
					oUserProfile.setFailedLogins(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("ExpertEntry")) {
					oUserProfile.setExpertEntry(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("Opertype")) {
					oUserProfile.setOpertype(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("AllowSwitchUser")) {
					oUserProfile.setAllowSwitchUser(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("password")) {
					// Both map entries are read directly, so this works no matter which of the two
					// keys the iteration reaches first. For example, password "p1" with
					// ConfirmPassword "p1" on UPDATE first resets the password and then sets "p1"
					// as both the password and its confirmation.
					if (!requestMap.get("password").equals(requestMap.get("ConfirmPassword"))) {
						throw new ConnectorException(configuration.getMessage("ex.passwordMismatch", key));
					} else {
						if (operation.equalsIgnoreCase("UPDATE"))
							oUserProfile.resetPassword();
						oUserProfile.setPassword(requestMap.get("password").toString(),
								requestMap.get("password").toString());
					}
				} else if (key.equalsIgnoreCase("AccountLocked")) {
					// The check uses the value's toString form, so scale matters: a BigDecimal of
					// 1 and one of 1.0 give the strings "1" and "1.0".
					if (!PeopleSoftConstants.BIGDECIMAL_ACCEPTED_VALUES.contains(value.toString()))
						throw new ConnectorException(configuration.getMessage("ex.invalidStatusValue", key));
					oUserProfile
							.setAccountLocked(new BigDecimal(value.toString()));
				} else if (key.equalsIgnoreCase("IDTypes")) {
					setIdTypes(oUserProfile, operation, value);
				} else if (key.equalsIgnoreCase("Roles")) {
					setRoles(oUserProfile, operation, value);
				} else if (key.equalsIgnoreCase("EmailAddresses")) {
					setEmailAddresses(oUserProfile, operation, value, configuration);
				}
			} catch (JOAException exception) {
				logger.error("{0} occurred during user creation with {1} attribute", exception, key);
				throw ConnectorException.wrap(exception);
			}
		});
	}

	/**
	 * On UPDATE, all existing role rows are deleted on the first iteration, so the given list
	 * replaces the roles. On CREATE the rows are inserted without any deletion. An empty list
	 * never enters the loop, so on UPDATE it leaves the existing roles untouched. Each element
	 * must carry RoleName.
	 */
	private static void setRoles(IUserProfile oUserProfile, String operation, Object value)
			throws JOAException {
		List<Map<String, Object>> list = MAPPER.convertValue(value, new TypeReference<List<Map<String, Object>>>() {});
		for (int roleCount = 0; roleCount < list.size(); roleCount++) {
			IUserProfileRolesCollection oRolesCollection = oUserProfile.getRoles();
			Map<String, Object> map = list.get(roleCount);
			if (roleCount == 0 && operation.equalsIgnoreCase("UPDATE")) {
				// Rows are deleted from the last index down, so the indexes of the rows still to
				// be deleted do not shift.
				for (int i = (int) (oRolesCollection.getCount() - 1); i >= 0; i--)
					oRolesCollection.deleteItem(i);
			}
			// The new row goes at the list index, so after the clear the rows end up in request
			// order.
			IUserProfileRoles oRoles = oRolesCollection.insertItem(roleCount);
			oRoles.setRoleName(map.get("RoleName").toString());
		}
	}

	/**
	 * Follows the same replace-on-update pattern as setRoles. After the type is set, every
	 * attribute row that the new ID type exposes receives the same AttributeValue unless the type
	 * is NON, compared without regard to case. For example, a type with two attribute rows gets
	 * the one value written into both.
	 */
	private static void setIdTypes(IUserProfile oUserProfile, String operation, Object value)
			throws JOAException {
		List<Map<String, Object>> list = MAPPER.convertValue(value, new TypeReference<List<Map<String, Object>>>() {});
		for (int idTypeCount = 0; idTypeCount < list.size(); idTypeCount++) {
			Map<String, Object> map = list.get(idTypeCount);
			IUserProfileIdtypesCollection oIdTypesCollection = oUserProfile.getIDTypes();
			if (idTypeCount == 0 && operation.equalsIgnoreCase("UPDATE")) {
				for (int i = (int) (oIdTypesCollection.getCount() - 1); i >= 0; i--)
					oIdTypesCollection.deleteItem(i);
			}
			IUserProfileIdtypes oIdTypes = oIdTypesCollection.insertItem(idTypeCount);
			oIdTypes.setIDType(map.get("IDType").toString());
			IUserProfileIdtypesAttributesCollection attrCollection = oIdTypes.getAttributes();
			for (int idCount = 0; idCount < attrCollection.getCount(); idCount++) {
				IUserProfileIdtypesAttributes oAttributes = attrCollection.item(idCount);
				if (!oIdTypes.getIDType().equalsIgnoreCase("NON"))
					oAttributes.setAttributeValue(map.get("AttributeValue").toString());
			}
		}
	}

	/**
	 * Follows the same replace-on-update pattern as setRoles. PrimaryEmail is validated only after
	 * the type and address have been set, so a bad value throws with the new row already inserted
	 * in the component interface.
	 */
	private static void setEmailAddresses(IUserProfile oUserProfile, String operation, Object value,
			PeopleSoftConfiguration configuration) throws JOAException {
		List<Map<String, Object>> list = MAPPER.convertValue(value, new TypeReference<List<Map<String, Object>>>() {});
		for (int emailCount = 0; emailCount < list.size(); emailCount++) {
			Map<String, Object> map = list.get(emailCount);
			IUserProfileEmailaddressesCollection oEmailAddressesCollection = oUserProfile.getEmailAddresses();
			if (emailCount == 0 && operation.equalsIgnoreCase("UPDATE")) {
				for (int i = (int) (oEmailAddressesCollection.getCount() - 1); i >= 0; i--)
					oEmailAddressesCollection.deleteItem(i);
			}
			IUserProfileEmailaddresses oEmailAddresses = oEmailAddressesCollection
					.insertItem(emailCount);
			oEmailAddresses.setEmailType(map.get("EmailType").toString());
			oEmailAddresses.setEmailAddress(map.get("EmailAddress").toString());
			if (!PeopleSoftConstants.ACCEPTED_VALUES.contains(map.get("PrimaryEmail").toString()))
				throw new ConnectorException(configuration.getMessage("ex.invalidAttributeValue",
						map.get("PrimaryEmail").toString()));
			oEmailAddresses.setPrimaryEmail(map.get("PrimaryEmail").toString());
		}
	}

	//To fetch a single user attributes from IUserProfile component interface and build a response payload.
	public static Map<String, Object> fetchSingleUser(IUserProfile oUserProfile, String[] attributesToGet)
			throws JOAException {
		// Uid and UserID both come from the user ID. An empty alias becomes "NA", so __NAME__
		// always has a value, and requestPayload recognises "NA" when it comes back.
		Map<String, Object> responsePayload = new LinkedHashMap<>();
		responsePayload.put(Uid.NAME, oUserProfile.getUserID());
		responsePayload.put("UserID", oUserProfile.getUserID());
		if(oUserProfile.getUserIDAlias().isEmpty())
			responsePayload.put(Name.NAME, "NA");						
		else
			responsePayload.put(Name.NAME, oUserProfile.getUserIDAlias());
		
		// With a null array only Uid, UserID and __NAME__ are filled. Any non-null array, even an
		// empty one, loads every attribute, and buildConnectorObject later keeps only the
		// requested ones.
		if (attributesToGet != null) {
			List<Map<String, Object>> idtypesList = new ArrayList<>();
			List<Map<String, Object>> rolesList = new ArrayList<>();
			List<Map<String, Object>> emailList = new ArrayList<>();
			
			responsePayload.put("UserDescription", oUserProfile.getUserDescription());
			
			IUserProfileIdtypesCollection oIdTypesCollection = oUserProfile.getIDTypes();
			for (int collCount = 0; collCount < oIdTypesCollection.getCount(); collCount++) {
				IUserProfileIdtypes oIdTypes = oIdTypesCollection.item(collCount);
				Map<String, Object> idtypes = new LinkedHashMap<>();
				idtypes.put("IDType", oIdTypes.getIDType());
			
				IUserProfileIdtypesAttributesCollection oAttributesCollection = oIdTypes.getAttributes();
				// AttributeValue is overwritten on each pass, so only the last attribute row of an
				// ID type is kept. For example, rows holding A and then B yield B. Unlike roles
				// and emails, ID type rows are never skipped.
				for (int attrCount = 0; attrCount < oAttributesCollection.getCount(); attrCount++) {
					IUserProfileIdtypesAttributes oAttributes = oAttributesCollection.item(attrCount);					
					idtypes.put("AttributeValue", oAttributes.getAttributeValue());
				}
				idtypesList.add(idtypes);
			}
		
			responsePayload.put("IDTypes", idtypesList);
			
			IUserProfileRolesCollection oRolesCollection = oUserProfile.getRoles();
			for (int roleCount = 0; roleCount < oRolesCollection.getCount(); roleCount++) {
				IUserProfileRoles oRoles = oRolesCollection.item(roleCount);
				// Role rows with an empty name and email rows with an empty address are left out,
				// so blank rows never appear in the lists.
				if(!oRoles.getRoleName().equals(""))
				{
					Map<String, Object> roles = new LinkedHashMap<>();
					roles.put("RoleName", oRoles.getRoleName());
					roles.put("Dynamic", oRoles.getDynamic());					
					rolesList.add(roles);
				}
			}
			
			responsePayload.put("Roles", rolesList);
			
			IUserProfileEmailaddressesCollection oEmailAddressesCollection = oUserProfile.getEmailAddresses();
			for (int emailCount = 0; emailCount < oEmailAddressesCollection.getCount(); emailCount++) {
				IUserProfileEmailaddresses oEmailAddresses = oEmailAddressesCollection.item(emailCount);	
				if(!oEmailAddresses.getEmailAddress().equals(""))
				{
					Map<String, Object> emails = new LinkedHashMap<>();
					emails.put("EmailType", oEmailAddresses.getEmailType());
					emails.put("EmailAddress", oEmailAddresses.getEmailAddress());
					emails.put("PrimaryEmail", oEmailAddresses.getPrimaryEmail());					
					emailList.add(emails);
				}
			}
			responsePayload.put("EmailAddresses", emailList);
			
			// The account-locked value is reported under the enable attribute as it is, mirroring
			// how requestPayload maps that attribute back to AccountLocked.
			responsePayload.put(OperationalAttributes.ENABLE_NAME, oUserProfile.getAccountLocked());
			responsePayload.put("PrimaryPermissionList", oUserProfile.getPrimaryPermissionList());
			responsePayload.put("RowSecurityPermissionList", oUserProfile.getRowSecurityPermissionList());
			responsePayload.put("ProcessProfilePermissionList", oUserProfile.getProcessProfilePermissionList());
			responsePayload.put("NavigatorHomePermissionList", oUserProfile.getNavigatorHomePermissionList());
			responsePayload.put("SymbolicID", oUserProfile.getSymbolicID());
			responsePayload.put("LanguageCode", oUserProfile.getLanguageCode());
			responsePayload.put("CurrencyCode", oUserProfile.getCurrencyCode());
			responsePayload.put("WorklistUser", oUserProfile.getWorklistUser());
			responsePayload.put("WorklistEntriesCount", oUserProfile.getWorklistEntriesCount());
			responsePayload.put("EmailUser", oUserProfile.getEmailUser());
			responsePayload.put("AlternateUserID", oUserProfile.getAlternateUserID());
			responsePayload.put("EffectiveDateFrom", oUserProfile.getEffectiveDateFrom());
			responsePayload.put("EffectiveDateTo", oUserProfile.getEffectiveDateTo());
			responsePayload.put("Encrypted", oUserProfile.getEncrypted());
			responsePayload.put("MultiLanguageEnabled", oUserProfile.getMultiLanguageEnabled());
			responsePayload.put("FailedLogins", oUserProfile.getFailedLogins());
			responsePayload.put("ExpertEntry", oUserProfile.getExpertEntry());
			responsePayload.put("Opertype", oUserProfile.getOpertype());
			responsePayload.put("AllowSwitchUser", oUserProfile.getAllowSwitchUser());
		}
		return responsePayload;
	}

	//To generate a connector object for each response entry and pass it to the results handler; false once it stops.
	public static boolean generateConnectObject(List<Map<String, Object>> responseList, ResultsHandler resultsHandler,
			String[] attributesToGet, ObjectClass objectClass) {
		// An exception from building an object or from the handler is logged, and that entry is
		// skipped so the remaining entries still go out. The method returns false as soon as the
		// handler declines an object, and true after the last entry, including when the list is
		// empty.
		for (Map<String, Object> attributes : responseList) {
			try {
				ConnectorObject connectorObject = buildConnectorObject(attributesToGet, attributes, objectClass);
				logger.ok("Connector object {0}", connectorObject.getAttributes());
				if (!resultsHandler.handle(connectorObject)) {
					return false;
				}
			} catch (Exception ex) {
				logger.error("Issue while creating connector object {0}", ex.getMessage());
			}
		}
		return true;
	}

	//To build connector object.
	public static ConnectorObject buildConnectorObject(String[] attributesToGet, Map<String, Object> responseMap,
			ObjectClass objectClass) {
		ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();

		// With a null array the object carries only its Uid, Name and object class. Uid and Name
		// are skipped inside the loop because they are always set below.
		if (attributesToGet != null) {
			for (String attr : attributesToGet) {
				if (!attr.equals(Uid.NAME) && !attr.equals(Name.NAME)) {
					// Multi-valued attributes go through MAPPER as a list of maps. A missing or
					// empty list adds no attribute, because convertValue yields null for a null
					// value.
					if (PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attr)
							|| PeopleSoftConstants.EMP_MULTIVAL_ATTRIBUTES.contains(attr)
							|| PeopleSoftConstants.ROLE_MULTI_VAL_ATTRIBUTES.contains(attr)) {
						List<Map<String, Object>> subAttributeList = MAPPER.convertValue(responseMap.get(attr),
								new TypeReference<List<Map<String, Object>>>() {});
						if (subAttributeList != null && subAttributeList.size() > 0)
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, subAttributeList));
					} else if (responseMap.get(attr) != null) {
						// Numeric attributes and the enable flag keep their own type. Other values
						// become strings, and an empty string is left out. A requested attribute
						// absent from the map is omitted.
						if (PeopleSoftConstants.ALL_BIGDECIMAL_ATTRIBUTE.contains(attr)
								|| attr.equals(OperationalAttributes.ENABLE_NAME))
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attr, responseMap.get(attr)));
						else if (!responseMap.get(attr).equals(""))
							connectorObjectBuilder
									.addAttribute(AttributeBuilder.build(attr, responseMap.get(attr).toString()));
					}
				}
			}
		}

		connectorObjectBuilder.setObjectClass(objectClass);
		// The map must contain both Uid and Name. Every fetchSingle* method here puts both before
		// anything else.
		connectorObjectBuilder.setUid(responseMap.get(Uid.NAME).toString());
		connectorObjectBuilder.setName(responseMap.get(Name.NAME).toString());
		
		return connectorObjectBuilder.build();
	}
	
	//To get the type of the attribute.
	public static Class<?> getAttributeType(String attr) {
		if (PeopleSoftConstants.ALL_BIGDECIMAL_ATTRIBUTE.contains(attr)
				|| attr.equals(OperationalAttributes.ENABLE_NAME))
			return BigDecimal.class;
		else if (PeopleSoftConstants.NON_READABLE_RETURNBYDEFAULT_ATTRIBUTES.contains(attr))
			return GuardedString.class;
		else if (PeopleSoftConstants.MULTI_VALUED_ATTRIBUTES.contains(attr)
				|| PeopleSoftConstants.ROLE_MULTI_VAL_ATTRIBUTES.contains(attr)
				|| PeopleSoftConstants.EMP_MULTIVAL_ATTRIBUTES.contains(attr)) {
			return Map.class;
		} else
			return String.class;
	}

	public static void getComponentInterfaceError(PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession,
			String operation) {
		// Outside SEARCH, a recognised pending message throws through errorHandler. Otherwise the
		// method returns normally, and the caller continues.
		if (!operation.equalsIgnoreCase("SEARCH")) {
			logger.error("No rows exist for the specified keys. Failed to get component interface.");
			errorHandler(peopleSoftConfiguration, oSession);
		} else {
			// During SEARCH a missing row is not an error: the messages are cleared without
			// throwing, so the lookup methods return the map they were given.
			logger.warn("Peoplesoft - User not found");
			oSession.getPSMessages().deleteAll();
		}
	}

	public static void createUserProfileError() throws JOAException {
		logger.error("Unable to create component interface for the add keys provided.");
		// Always throws, whatever the cause of the failed create.
		throw new ConnectorException("Unable to create CI for the add keysprovided");
	}

	public static void checkResultStatus(boolean status, String operation,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession) {
		// A failed save throws the exception of a pending message known to handleError, else a
		// ConnectorException.
		if (!status) {
			// Nothing happens when status is true. The failure is logged before the pending
			// messages are examined.
			logger.error("Unable to save component interface on {0} operation", operation);
			errorHandler(peopleSoftConfiguration, oSession);
			throw new ConnectorException(peopleSoftConfiguration.getMessage("ex.saveFailed", operation));
		}
	}
	
	//To get the CIPermList component interface.
	public static ICiPermList permissionListComponentInterface(ISession connection) throws JOAException {
		// Same fetch, null check and settings as for USER_PROFILE, applied to the permission list
		// component interface.
		ICiPermList oCiPermList = (ICiPermList) connection.getCompIntfc("CI_PERM_LIST");
		if (oCiPermList == null) {
			logger.error("Unable to get component interface {0}", "CI_PERM_LIST");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oCiPermList.setInteractiveMode(false);
		oCiPermList.setGetHistoryItems(true);
		oCiPermList.setEditHistoryItems(false);
		return oCiPermList;
	}
	
	//To fetch a single permission list attributes from ICIPermList component interface and build a response payload.
	public static Map<String, Object> fetchSinglePermissionList(ICiPermList oCiPermList)
			throws JOAException {
		Map<String, Object> responsePayload = new LinkedHashMap<>();
		// The class ID serves as both Uid and KEYPROP_CLASSID. Only these keys and the name are
		// returned, with no further attributes.
		responsePayload.put(Uid.NAME, oCiPermList.getKeypropClassid());
		responsePayload.put("KEYPROP_CLASSID", oCiPermList.getKeypropClassid());
		// An empty description becomes "NA", so __NAME__ is never empty.
		if(!oCiPermList.getPropClassdefndesc().equals(""))
			responsePayload.put(Name.NAME, oCiPermList.getPropClassdefndesc());
		else
			responsePayload.put(Name.NAME, "NA"); 
		return responsePayload;
	}
	
	//To get the RoleMaint component interface.
	public static IRoleMaint roleComponentInterface(ISession connection) throws JOAException {
		// Same fetch, null check and settings as for USER_PROFILE, applied to the role component
		// interface.
		IRoleMaint oRoleMaint = (IRoleMaint) connection.getCompIntfc("ROLE_MAINT");
		if (oRoleMaint == null) {
			logger.error("Unable to get component interface {0}", "ROLE_MAINT");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oRoleMaint.setInteractiveMode(false);
		oRoleMaint.setGetHistoryItems(true);
		oRoleMaint.setEditHistoryItems(false);
		return oRoleMaint;
	}
	
	//To fetch a single role attributes from IRoleMaint component interface and build a response payload.
	public static Map<String, Object> fetchSingleRole(IRoleMaint oRoleMaint, String[] attributesToGet)
			throws JOAException {
		Map<String, Object> responsePayload = new LinkedHashMap<>();
		// The role name is used as both Uid and Name.
		responsePayload.put(Uid.NAME, oRoleMaint.getRolename());
		responsePayload.put(Name.NAME, oRoleMaint.getRolename());
		if (attributesToGet != null) {
			List<Map<String, Object>> psRoles = new ArrayList<>();
			List<Map<String, Object>> psRoleMembers = new ArrayList<>();
			List<Map<String, Object>> psRoleDynMembers = new ArrayList<>();
			List<Map<String, Object>> psRoleGrants = new ArrayList<>();
			List<Map<String, Object>> psRoleGrantView = new ArrayList<>();
			IRoleMaintPsroleclassCollection oPsroleclassCollection = oRoleMaint.getPsroleclass();
			// Class rows with an empty class ID are skipped. The member and grant loops below skip
			// rows with an empty role name.
			for (int psRoleCount = 0; psRoleCount < oPsroleclassCollection.getCount(); psRoleCount++) {
				IRoleMaintPsroleclass oPsroleclass = oPsroleclassCollection.item(psRoleCount);
				if(!oPsroleclass.getClassid().equals(""))
				{
					Map<String, Object> psRole = new LinkedHashMap<>();
					psRole.put("CLASSID", oPsroleclass.getClassid());
					psRoles.add(psRole);
				}
			}		
			responsePayload.put("PSROLECLASS", psRoles);
			
			IRoleMaintPsrolememberCollection oPsrolememberCollection = oRoleMaint.getPsrolemember();
			for (int psRoleMemberCount = 0; psRoleMemberCount < oPsrolememberCollection.getCount(); psRoleMemberCount++) {
				IRoleMaintPsrolemember oPsrolemember = oPsrolememberCollection.item(psRoleMemberCount);
				if(!oPsrolemember.getRolename().equals(""))
				{
					Map<String, Object> psRoleMember = new LinkedHashMap<>();
					psRoleMember.put("ROLEUSER", oPsrolemember.getRoleuser());
					psRoleMember.put("ROLENAME", oPsrolemember.getRolename());
					psRoleMembers.add(psRoleMember);
				}
				
			}		
			responsePayload.put("PSROLEMEMBER", psRoleMembers);
			
			// Dynamic members use the same ROLEUSER and ROLENAME keys as static members but go
			// into a separate list.
			IRoleMaintPsroledynmemberCollection oPsroledynmemberCollection = oRoleMaint.getPsroledynmember();
			for (int psRoleDynMemberCount = 0; psRoleDynMemberCount < oPsroledynmemberCollection.getCount(); psRoleDynMemberCount++) {
				IRoleMaintPsroledynmember oPsroledynmember = oPsroledynmemberCollection.item(psRoleDynMemberCount);	
				if(!oPsroledynmember.getRolename().equals(""))
				{
					Map<String, Object> psRoleMember = new LinkedHashMap<>();
					psRoleMember.put("ROLEUSER", oPsroledynmember.getRoleuser());
					psRoleMember.put("ROLENAME", oPsroledynmember.getRolename());
					psRoleDynMembers.add(psRoleMember);
				}
			}		
			responsePayload.put("PSROLEDYNMEMBER", psRoleDynMembers);
			
			IRoleMaintPsrolecangrantCollection oPsrolecangrantCollection = oRoleMaint.getPsrolecangrant();
			for (int i = 0; i < oPsrolecangrantCollection.getCount(); i++) {
				IRoleMaintPsrolecangrant oPsrolecangrant = oPsrolecangrantCollection.item(i);
				if(!oPsrolecangrant.getRolename().equals(""))
				{
					Map<String, Object> psRoleGrant = new LinkedHashMap<>();
					psRoleGrant.put("GRANTROLENAME", oPsrolecangrant.getGrantrolename());
					psRoleGrant.put("ROLENAME", oPsrolecangrant.getRolename());
					psRoleGrants.add(psRoleGrant);
				}
			}		
			responsePayload.put("PSROLECANGRANT", psRoleGrants);
			
			IRoleMaintPsrolegrantorvwCollection oPsrolegrantorvwCollection = oRoleMaint.getPsrolegrantorvw();
			for (int i = 0; i < oPsrolegrantorvwCollection.getCount(); i++) {
				IRoleMaintPsrolegrantorvw oPsrolegrantorvw = oPsrolegrantorvwCollection.item(i);		
				if(!oPsrolegrantorvw.getRolename().equals(""))
				{
					Map<String, Object> psRoleGrantvw = new LinkedHashMap<>();
					psRoleGrantvw.put("GRANTROLENAME", oPsrolegrantorvw.getGrantrolename());
					psRoleGrantvw.put("ROLENAME", oPsrolegrantorvw.getRolename());
					psRoleGrantView.add(psRoleGrantvw);
				}
			}		
			responsePayload.put("PSROLEGRANTORVW", psRoleGrantView);
			
			// The scalar role fields come after the five lists and are copied without any
			// filtering.
			responsePayload.put("DESCR", oRoleMaint.getDescr());
			responsePayload.put("QRYNAME", oRoleMaint.getQryname());
			responsePayload.put("RECNAME", oRoleMaint.getRecname());
			responsePayload.put("FIELDNAME", oRoleMaint.getFieldname());
			responsePayload.put("PC_FUNCTION_NAME", oRoleMaint.getPcFunctionName());
			responsePayload.put("ROLE_PCODE_RULE_ON", oRoleMaint.getRolePcodeRuleOn());
			responsePayload.put("ROLE_QUERY_RULE_ON", oRoleMaint.getRoleQueryRuleOn());
			responsePayload.put("LDAP_RULE_ON", oRoleMaint.getLdapRuleOn());
			responsePayload.put("DESCRLONG", oRoleMaint.getDescrlong());
			responsePayload.put("ALLOWNOTIFY", oRoleMaint.getAllownotify());
			responsePayload.put("ALLOWLOOKUP", oRoleMaint.getAllowlookup());
			
		}
		return responsePayload;
	}
	
	//To get the ExternalJobApplicant component interface.
	public static IHrsAppCi externalJobApplicantComponentInterface(ISession connection) throws JOAException {
		// Same fetch, null check and settings as for USER_PROFILE, applied to the applicant
		// component interface.
		IHrsAppCi oHrsAppCi = (IHrsAppCi) connection.getCompIntfc("HRS_APP_CI");
		if (oHrsAppCi == null) {
			logger.error("Unable to get component interface {0}", "HRS_APP_CI");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oHrsAppCi.setInteractiveMode(false);
		oHrsAppCi.setGetHistoryItems(true);
		oHrsAppCi.setEditHistoryItems(false);
		return oHrsAppCi;
	}
	
	//To fetch a single external job applicant from IHrsAppCi component interface and build a response payload.
	public static Map<String, Object> fetchSingleExternalJobApplicant(IHrsAppCi oHrsAppCi, String[] attributesToGet)
			throws JOAException {
		Map<String, Object> responsePayload = new LinkedHashMap<>();	
		// Only the person ID is returned, as both Uid and Name. buildConnectorObject turns it into
		// text with toString.
		responsePayload.put(Uid.NAME, oHrsAppCi.getHrsPersonId());
		responsePayload.put(Name.NAME, oHrsAppCi.getHrsPersonId());
		
		return responsePayload;
	}
	
	//To get the Employee component interface.
	public static ICiPersonalData employeeComponentInterface(ISession connection) throws JOAException {
		// Same fetch, null check and settings as for USER_PROFILE, applied to the personal data
		// component interface.
		ICiPersonalData oCiPersonalData = (ICiPersonalData) connection.getCompIntfc("CI_PERSONAL_DATA");
		if (oCiPersonalData == null) {
			logger.error("Unable to get component interface {0}", "CI_PERSONAL_DATA");
			throw new ConnectorException("ex.unableToGetCi");
		}
		oCiPersonalData.setInteractiveMode(false);
		oCiPersonalData.setGetHistoryItems(true);
		oCiPersonalData.setEditHistoryItems(false);
		return oCiPersonalData;
	}
	
	//To fetch a single Employee from ICiPersonalData component interface and build a response payload.
	public static Map<String, Object> fetchSingleEmployee(ICiPersonalData oCiPersonalData, String[] attributesToGet)
			throws JOAException {
		Map<String, Object> responsePayload = new LinkedHashMap<>();		
		// The employee ID is used as both Uid and Name.
		responsePayload.put(Uid.NAME, oCiPersonalData.getPropEmplid());	
		responsePayload.put(Name.NAME, oCiPersonalData.getPropEmplid());
		if (attributesToGet != null) {
			List<Map<String, Object>> nameList = new ArrayList<>();
			List<Map<String, Object>> addressList = new ArrayList<>();
			List<Map<String, Object>> phoneList = new ArrayList<>();
			List<Map<String, Object>> emailList = new ArrayList<>();
			
			ICiPersonalDataCollNameTypeVwCollection oCollNameTypeVwCollection = oCiPersonalData.getCollNameTypeVw();
			for (int i = 0; i < oCollNameTypeVwCollection.getCount(); i++) {
				ICiPersonalDataCollNameTypeVw oCollNameTypeVw = oCollNameTypeVwCollection.item(i);
				Map<String, Object> nametypes = new LinkedHashMap<>();
				nametypes.put("KEYPROP_NAME_TYPE", oCollNameTypeVw.getKeypropNameType());
				ICiPersonalDataCollNameTypeVwCollNamesCollection oCollNamesCollection = oCollNameTypeVw.getCollNames();
				// The inner loop overwrites FIRST_NAME and LAST_NAME, so each name type keeps its
				// last row. Rows of type PRI also set the top-level PROP_NAME as the first name, a
				// space and the last name. For example, first "A" and last "B" give "A B", and
				// with several PRI rows the last one wins.
				for (int j = 0; j < oCollNamesCollection.getCount(); j++) {
					ICiPersonalDataCollNameTypeVwCollNames oCollNames = oCollNamesCollection.item(j);					
					if(oCollNameTypeVw.getKeypropNameType().equals("PRI"))
					{
						StringBuilder propname = new StringBuilder();
						propname.append(oCollNames.getPropFirstName()).append(" ").append(oCollNames.getPropLastName());
						responsePayload.put("PROP_NAME", propname.toString());
						responsePayload.put("LAST_NAME", oCollNames.getPropLastName());
					}													
					nametypes.put("FIRST_NAME", oCollNames.getPropFirstName());						
					nametypes.put("LAST_NAME", oCollNames.getPropLastName());						
				}
				nameList.add(nametypes);
			}
			responsePayload.put("COLL_NAME_TYPE_VW", nameList);
			
			ICiPersonalDataCollAddressTypeVwCollection oCollAddressTypeVwCollection = oCiPersonalData.getCollAddressTypeVw();
			for (int i = 0; i < oCollAddressTypeVwCollection.getCount(); i++) {
				ICiPersonalDataCollAddressTypeVw oCollAddressTypeVw = oCollAddressTypeVwCollection.item(i);
				Map<String, Object> addresstypes = new LinkedHashMap<>();
				addresstypes.put("KEYPROP_ADDRESS_TYPE", oCollAddressTypeVw.getKeypropAddressType());
				ICiPersonalDataCollAddressTypeVwCollAddressesCollection oCollAddressesCollection = oCollAddressTypeVw.getCollAddresses();
				// Every address field is overwritten on each pass, so each address type keeps only
				// the values of its last row.
				for (int j = 0; j < oCollAddressesCollection.getCount(); j++) {
					ICiPersonalDataCollAddressTypeVwCollAddresses oCollAddresses = oCollAddressesCollection.item(j);
					addresstypes.put("KEYPROP_EFFDT", oCollAddresses.getKeypropEffdt());
					addresstypes.put("PROP_EFF_STATUS", oCollAddresses.getPropEffStatus());
					addresstypes.put("PROP_COUNTRY", oCollAddresses.getPropCountry());
					addresstypes.put("PROP_ADDRESS1", oCollAddresses.getPropAddress1());
					addresstypes.put("PROP_ADDRESS2", oCollAddresses.getPropAddress2());
					addresstypes.put("PROP_ADDRESS3", oCollAddresses.getPropAddress3());
					addresstypes.put("PROP_ADDRESS4", oCollAddresses.getPropAddress4());
					addresstypes.put("PROP_CITY", oCollAddresses.getPropCity());
					addresstypes.put("PROP_NUM1", oCollAddresses.getPropNum1());
					addresstypes.put("PROP_NUM2", oCollAddresses.getPropNum2());
					addresstypes.put("PROP_HOUSE_TYPE", oCollAddresses.getPropHouseType());
					addresstypes.put("PROP_ADDR_FIELD1", oCollAddresses.getPropAddrField1());
					addresstypes.put("PROP_ADDR_FIELD2", oCollAddresses.getPropAddrField2());
					addresstypes.put("PROP_ADDR_FIELD3", oCollAddresses.getPropAddrField3());
					addresstypes.put("PROP_COUNTY", oCollAddresses.getPropCounty());
					addresstypes.put("PROP_STATE", oCollAddresses.getPropState());
					addresstypes.put("PROP_POSTAL", oCollAddresses.getPropPostal());
					addresstypes.put("PROP_GEO_CODE", oCollAddresses.getPropGeoCode());
					addresstypes.put("PROP_IN_CITY_LIMIT", oCollAddresses.getPropInCityLimit());
					addresstypes.put("PROP_ADDRESS1_AC", oCollAddresses.getPropAddress1Ac());
					addresstypes.put("PROP_ADDRESS2_AC", oCollAddresses.getPropAddress2Ac());
					addresstypes.put("PROP_ADDRESS3_AC", oCollAddresses.getPropAddress3Ac());
					addresstypes.put("PROP_CITY_AC", oCollAddresses.getPropCityAc());
					addresstypes.put("PROP_REG_REGION", oCollAddresses.getPropRegRegion());
				}				
				addressList.add(addresstypes);
			}
			responsePayload.put("COLL_ADDRESS_TYPE_VW", addressList);
			
			ICiPersonalDataCollPersonalPhoneCollection oCollPersonalPhoneCollection = oCiPersonalData.getCollPersonalPhone();
			// Phone rows, and the email rows below, produce one map per row with no filtering of
			// empty values.
			for (int i = 0; i < oCollPersonalPhoneCollection.getCount(); i++) {
				ICiPersonalDataCollPersonalPhone oCollPersonalPhone = oCollPersonalPhoneCollection.item(i);
				Map<String, Object> phonetypes = new LinkedHashMap<>();
				phonetypes.put("KEYPROP_PHONE_TYPE", oCollPersonalPhone.getKeypropPhoneType());
				phonetypes.put("PROP_COUNTRY_CODE", oCollPersonalPhone.getPropCountryCode());
				phonetypes.put("PROP_PHONE", oCollPersonalPhone.getPropPhone());
				phonetypes.put("PROP_EXTENSION", oCollPersonalPhone.getPropExtension());
				phonetypes.put("PROP_PREF_PHONE_FLAG", oCollPersonalPhone.getPropPrefPhoneFlag());
				phoneList.add(phonetypes);
			}
			responsePayload.put("COLL_PERSONAL_PHONE", phoneList);
			
			ICiPersonalDataCollEmailAddressesCollection oCollEmailAddressesCollection = oCiPersonalData.getCollEmailAddresses();
			for (int i = 0; i < oCollEmailAddressesCollection.getCount(); i++) {
				ICiPersonalDataCollEmailAddresses oCollEmailAddresses = oCollEmailAddressesCollection.item(i);
				Map<String, Object> emailtypes = new LinkedHashMap<>();
				emailtypes.put("KEYPROP_E_ADDR_TYPE", oCollEmailAddresses.getKeypropEAddrType());
				emailtypes.put("PROP_EMAIL_ADDR", oCollEmailAddresses.getPropEmailAddr());				
				emailtypes.put("PROP_PREF_EMAIL_FLAG", oCollEmailAddresses.getPropPrefEmailFlag());
				emailList.add(emailtypes);
			}	
			responsePayload.put("COLL_EMAIL_ADDRESSES", emailList);
			
			// The birth and derived-employee fields are top-level values, placed after the four
			// lists.
			responsePayload.put("PROP_BIRTHDATE", oCiPersonalData.getPropBirthdate());
			responsePayload.put("PROP_BIRTHCOUNTRY", oCiPersonalData.getPropBirthcountry());
			responsePayload.put("PROP_DERIVED_EMP", oCiPersonalData.getPropDerivedEmp());
		}
		
		
		return responsePayload;
	}

	//To get a users information.
	public static Map<String, Object> getFilterUserInformation(IUserProfile oUserProfile,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession, String filter,
			Map<String, Object> responsePayload, String[] attributesToGet) throws JOAException {
		// The key must be set before get(). When no row is found, the search-mode error path
		// clears the messages without throwing, and the caller's map is returned unchanged. When a
		// row is found, a newly built map replaces it.
		oUserProfile.setUserID(filter);
		if (!oUserProfile.get())
			getComponentInterfaceError(peopleSoftConfiguration, oSession, "SEARCH");
		else
			responsePayload = fetchSingleUser(oUserProfile, attributesToGet);
		return responsePayload;
	}	
	
	//To get a permission list information.
	public static Map<String, Object> getFilterPermissionInformation(ICiPermList oCiPermList,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession, String filter,
			Map<String, Object> responsePayload, String[] attributesToGet) throws JOAException {
		// Follows the same pattern as the user lookup. The permission list result never depends on
		// attributesToGet.
		oCiPermList.setKeypropClassid(filter);
		if (!oCiPermList.get())
			getComponentInterfaceError(peopleSoftConfiguration, oSession, "SEARCH");
		else
			responsePayload = fetchSinglePermissionList(oCiPermList);
		return responsePayload;
	}
	
	//To set role search keys from a complex filter string ("&&"-separated, "-"-delimited parts).
	public static void getComplexFilterRoleInformation(IRoleMaint oRoleMaint, String filter)
			throws JOAException {
		// The filter is split on "&&", and each part on "-". A part whose first piece contains
		// DESCR sets the description from its second piece. Any other part sets its first piece as
		// the role name. For example, "R1&&DESCR-Pay" sets the role name R1 and the description
		// Pay, and "DESCR-A-B" keeps only A. Only the search keys are set; no get() is issued.
		String[] filterValues = filter.split("&&");
		for (String filterValue : filterValues) {
			String[] roleFilter = filterValue.split("-");
			if (roleFilter[0].contains("DESCR"))
				oRoleMaint.setDescr(roleFilter[1]);
			else
				oRoleMaint.setRolename(roleFilter[0]);
		}
	}
	
	//To set employee search keys from a complex filter string ("&&"-separated, "-"-delimited parts).
	public static void getComplexFilterEmployeeInformation(ICiPersonalData oCiPersonalData, String filter)
			throws JOAException {
		// PROP_NAME is tested before LAST_NAME, and any other part is taken as the employee ID.
		// For example, "E1&&LAST_NAME-X" sets the ID E1 and the last-name search value X.
		String[] filterValues = filter.split("&&");
		for (String filterValue : filterValues) {
			String[] empFilter = filterValue.split("-");
			if (empFilter[0].contains("PROP_NAME"))
				oCiPersonalData.setPropName(empFilter[1]);
			else if (empFilter[0].contains("LAST_NAME"))
				oCiPersonalData.setPropLastNameSrch(empFilter[1]);
			else
				oCiPersonalData.setKeypropEmplid(empFilter[0]);
		}
	}
	
	//To get a external job applicant information.
	public static Map<String, Object> getFilterExternalJobApplicantInformation(IHrsAppCi oHrsAppCi,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession, String filter,
			Map<String, Object> responsePayload, String[] attributesToGet) throws JOAException {
		// The filter is parsed as a BigDecimal, so a non-numeric filter fails with a
		// NumberFormatException before any lookup.
		oHrsAppCi.setHrsPersonId(new BigDecimal(filter));
		if (!oHrsAppCi.get())
			getComponentInterfaceError(peopleSoftConfiguration, oSession, "SEARCH");
		else
			responsePayload = fetchSingleExternalJobApplicant(oHrsAppCi, attributesToGet);
		return responsePayload;
	}
	
	//To get a role information.
	public static Map<String, Object> getFilterRoleInformation(IRoleMaint oRoleMaint,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession, String filter,
			Map<String, Object> responsePayload, String[] attributesToGet) throws JOAException {
		// Follows the same set-key-then-get pattern as the user lookup, with the role name as the
		// key.
		oRoleMaint.setRolename(filter);
		if (!oRoleMaint.get())
			getComponentInterfaceError(peopleSoftConfiguration, oSession, "SEARCH");
		else
			responsePayload = fetchSingleRole(oRoleMaint, attributesToGet);
		return responsePayload;
	}
	
	//To get a employee information.
	public static Map<String, Object> getFilterEmployeeInformation(ICiPersonalData oCiPersonalData,
			PeopleSoftConfiguration peopleSoftConfiguration, ISession oSession, String filter,
			Map<String, Object> responsePayload, String[] attributesToGet) throws JOAException {
		// Follows the same set-key-then-get pattern as the user lookup, with the employee ID as
		// the key.
		oCiPersonalData.setKeypropEmplid(filter);
		if (!oCiPersonalData.get())
			getComponentInterfaceError(peopleSoftConfiguration, oSession, "SEARCH");
		else
			responsePayload = fetchSingleEmployee(oCiPersonalData, attributesToGet);
		return responsePayload;
	}
}
