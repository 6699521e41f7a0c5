/*
 * Turns connector attribute sets into RACF command text and turns the plain-text listings RACF
 * returns back into maps and then ConnectorObjects. On the write path, buildRequestPayload and
 * buildRequestPayloadGroup walk the attributes. Simple operands go through buildCommand, while
 * segment attributes are gathered by buildComplexTsoCommand into one map per segment and rendered
 * by buildTsoCommandSegment. On the read path, buildFilterResponse splits a listing into one block
 * per object, buildUserMap or buildGroupMap turns each block into a keyed map, and
 * buildConnectorObject maps schema names back onto those keys before generateConnectorObject hands
 * each object to the results handler. Group membership changes are not part of the returned
 * command: CONNECT and REMOVE requests are sent at once over the RacfConnection. operandValue,
 * quotedText and commandName check or escape every value placed into command text, and the static
 * ObjectMapper is the only state shared between calls.
 */
package org.braledex.openicf.connectors.racf.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.braledex.openicf.connectors.racf.RacfConfiguration;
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
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.Uid;

/**
 * The Class RacfUtility.
 */
public final class RacfUtility {

	/** Logger object. */
	private static final Log logger = Log.getLog(RacfUtility.class);

	/**
	 * Throws even when reached through reflection; every member of the class is static, so no
	 * instance is ever needed.
	 */
	private RacfUtility() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * One shared ObjectMapper serves every convertValue call that reshapes framework attribute
	 * values into typed lists and maps; ObjectMapper can be shared across threads once configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Returns Error Trace
	 * 
	 * @param ex instance of Exception
	 * @return the error trace-stack trace as String
	 */
	public static String getErrorTrace(Exception ex) {
		// Prints the whole stack trace, causes included, into an in-memory writer and returns its
		// text instead of writing to standard error.
		StringWriter errorTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(errorTrace));
		return errorTrace.toString();
	}

	/**
	 * Returns a value for use inside the parentheses of a command operand.
	 * The parentheses in the value, outside quoted text, must be balanced
	 * and quoted text must be closed.
	 *
	 * @param value the operand value
	 * @return the value as String
	 */
	private static String operandValue(Object value) {
		// Scans the text once, toggling a quoted flag at each apostrophe and counting parentheses
		// only outside quotes. For A(B) the depth goes to 1 and back to 0, so the text is returned
		// as it is. A doubled apostrophe toggles twice, so 'IT''S' ends closed. String.valueOf
		// turns a null value into the text null, which passes the check.
		String text = String.valueOf(value);
		int depth = 0;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth < 0) {
				// Stopping at the first unmatched closing parenthesis keeps the depth negative.
				// Without the break, A)( would end at depth 0 and pass even though it closes the
				// operand early.
				break;
			}
		}
		// A value such as A(B, left at depth 1, or one with an odd number of apostrophes, is
		// rejected here rather than producing a malformed command.
		if (depth != 0 || quoted) {
			throw new ConnectorException("Invalid value for command operand: " + text);
		}
		return text;
	}

	/**
	 * Returns a value for use inside a quoted command string, with apostrophes doubled.
	 *
	 * @param text the value
	 * @return the value for the quoted string
	 */
	private static String quotedText(String text) {
		// Doubling each apostrophe keeps the value inside a single quoted string, so O'NEIL
		// becomes O''NEIL; a null input is returned as null.
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * Returns a user or group id for use as a single command operand.
	 *
	 * @param name the id
	 * @return the id
	 */
	private static String commandName(String name) {
		// An id is placed bare after the command verb, so whitespace, a parenthesis or an
		// apostrophe would end it or start another operand; any of these throws. A null id is
		// returned unchanged.
		if (name != null && (name.chars().anyMatch(Character::isWhitespace) || name.indexOf('(') >= 0
				|| name.indexOf(')') >= 0 || name.indexOf('\'') >= 0)) {
			throw new ConnectorException("Invalid id for command: " + name);
		}
		return name;
	}

	/**
	 * Validate.
	 *
	 * @param objectClass  the object class
	 * @param configuration configuration
	 */
	public static void validateObjectClass(ObjectClass objectClass, RacfConfiguration configuration) {
		// Only the ACCOUNT and GROUP object classes pass; any other class is logged and rejected
		// with the localized message ex.invalidObjectClass.
		if (!ObjectClass.ACCOUNT.equals(objectClass) && !ObjectClass.GROUP.equals(objectClass)) {
			logger.error("ObjectClass " + objectClass.getObjectClassValue() + " is invalid");
			throw new ConnectorException(configuration.getMessage("ex.invalidObjectClass", objectClass));
		}
	}

	/**
	 * Builds the string.
	 *
	 * @param attr the attr
	 * @return the string
	 */
	public static String buildCommand(Attribute attr) {
		StringBuffer commandString = new StringBuffer();
		// For ATTRIBUTES, each value becomes a bare keyword, so the values SPECIAL and REVOKED
		// give " SPECIAL". REVOKED, PROTECTED and PASSPHRASE are dropped here; revoke state is
		// handled through the status attributes in buildRequestPayload.
		if ("ATTRIBUTES".equals(attr.getName())) {
			if (attr.getValue() != null) {
				(attr.getValue()).forEach(attribute -> {
					if (!attribute.equals("REVOKED") && !attribute.equals("PROTECTED") && !attribute.equals("PASSPHRASE")) {
						commandString.append(" ").append(attribute);
					} 
				});
			}
		} else if ("CLAUTH".equals(attr.getName())) {
			// CLAUTH values are listed inside one operand: the values USER and TERMINAL give "
			// CLAUTH(USER TERMINAL )", with a space after each value and none before the closing
			// parenthesis. An empty value list adds nothing.
			if (attr.getValue().size() > 0) {
				commandString.append(" ").append(attr.getName()).append("(");
				(attr.getValue()).forEach(attribute -> commandString.append(operandValue(attribute)).append(" "));
				commandString.append(")");
			}
		} else if (RacfConstants.RACF_BRACKET_ATTRS.contains(attr.getName())) {
			// Bracket attributes take a single string value and render as " NAME(value)". Each
			// value is checked by operandValue, so an unbalanced parenthesis throws before
			// anything is appended.
			String attrValue = AttributeUtil.getStringValue(attr);
			if (attrValue != null && !attrValue.isEmpty()) {
				commandString.append(" ").append(attr.getName());
				commandString.append("(").append(operandValue(attrValue)).append(")"); 
			} else if (attr.getName().equals("MODEL")) {
				commandString.append(" ").append("NO").append(attr.getName());
			}
		} else if (attr.getName().equals("DATA")) {
			// DATA is always quoted, with apostrophes doubled, so the value IT'S gives "
			// DATA('IT''S')".
			String attrValue = AttributeUtil.getStringValue(attr);
			if (attrValue != null && !attrValue.isEmpty()) {
				commandString.append(" ").append(attr.getName());
				commandString.append("(").append("'").append(quotedText(attrValue)).append("'").append(")");
			} else {
				// An empty or missing DATA renders as " NODATA", clearing the installation data
				// rather than leaving it untouched.
				commandString.append(" ").append("NO").append(attr.getName());
			}
		}
		return commandString.toString();
	}

	/**
	 * Appends the segment of a complex attribute to the TSO command.
	 *
	 * @param attr the complex attribute
	 * @param tsoCommand the command being built
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void  buildTsoCommandSegment(Attribute attr, StringBuffer tsoCommand) {

		if (attr.getValue() != null) {
			// Only the first value of the attribute is used; it must convert to a string-keyed map
			// of segment keywords to values, as built by buildComplexTsoCommand or given for WHEN.
			// Keys are visited in the map's iteration order, which also sets their order in the
			// command. For a TSO map holding ACCTNUM=A1 and PROC=null, one iteration order yields
			// " TSO(ACCTNUM(A1)NOPROC )".
			final Map<String, Object> tsoComplexAttr = MAPPER.convertValue(attr.getValue().get(0), new TypeReference<Map<String, Object>>() {
			});
			if (!tsoComplexAttr.isEmpty()) {
				tsoComplexAttr.forEach((key, value) -> {
					//  Segment name is added only once, before its first sub attribute
					if (!tsoCommand.toString().contains(attr.getName()) && !attr.getName().equals("KERB")) {
						tsoCommand.append(" ").append(attr.getName()).append("(");                
					} 
					//  Add kerb Attributes 
					if (attr.getName().equals("KERB")) {
						if (key.equals("ENCRYPT")) {
							if( value != null) {
								// ENCRYPT holds a list: the values A and B give "ENCRYPT( A B) ",
								// with each value checked by operandValue. An empty list adds
								// nothing and does not open the segment.
								final List<String>  encryptValue = MAPPER.convertValue(value, new TypeReference<List<String>>() {});
								if (encryptValue.size() > 0) {
									if (!tsoCommand.toString().contains(attr.getName())) {
										tsoCommand.append(" ").append(attr.getName()).append("(");
									}
									tsoCommand.append(key).append("(");
									encryptValue.forEach(attribute -> tsoCommand.append(" ").append(operandValue(attribute)));
									tsoCommand.append(")").append(" ");
								}
							} else {
								if (!tsoCommand.toString().contains(attr.getName())) {
									tsoCommand.append(" ").append(attr.getName()).append("(");
								}
								tsoCommand.append("NO").append(key).append(" ");
							}
						}
						else {
							// Other KERB keys are handled in two ways. When the segment is not yet
							// open, the value is trimmed and must be non-blank and outside
							// RACF_IGNOREVALUES, and then the opener and the first keyword are
							// written together, as in " KERB(key(value)".
							if (value != null) {
								if (!tsoCommand.toString().contains(attr.getName())) {
									
									value = value.toString().trim();
									if (! StringUtil.isBlank(value.toString()) && !RacfConstants.RACF_IGNOREVALUES.contains(value)) {
										tsoCommand.append(" ").append(attr.getName()).append("(").append(key).append("(")
										.append(operandValue(value)).append(")");
									}
								} else {
									// Once the segment is open, later values are written as
									// "key(value)" without trimming and without the ignore-list
									// check.
									tsoCommand.append(key).append("(").append(operandValue(value)).append(")");
								}
							} else {
								// A null KERB value opens the segment if needed and writes "NO"
								// plus the key, for example NOkey followed by a space.
								if (!tsoCommand.toString().contains(attr.getName())) {
									tsoCommand.append(" ").append(attr.getName()).append("(");
								}
								tsoCommand.append("NO").append(key).append(" ");
							}
						}
						//  Other segment values are included only when they are not empty
					} else {
						// For every other segment, a null value or the integer 0 writes "NO" plus
						// the key, clearing that setting. Any other value is trimmed before it is
						// checked.
						if( value != null && value != "" && !value.equals(0)) {
							value = value.toString().trim();
							// A value that is blank after trimming or listed in RACF_IGNOREVALUES
							// adds nothing at all, neither the keyword nor its NO form.
							if (! StringUtil.isBlank(value.toString()) && !RacfConstants.RACF_IGNOREVALUES.contains(value)) {
								tsoCommand.append(key).append("(").append(operandValue(value)).append(")");
							}
						} else {
							tsoCommand.append("NO").append(key).append(" ");
						}
					}
				});

				//  Close the segment when it was opened
				if (tsoCommand.toString().contains(attr.getName())) {
					tsoCommand.append(")");
				}
			}
		}
	}

	/**
	 * Validate request payload.
	 *
	 * @param objectClass     the object class
	 * @param attributesSet   the attributes set
	 * @param configuration   the configuration
	 * @param schema the schema
	 */
	public static void validateRequestPayload(ObjectClass objectClass, Set<Attribute> attributesSet,
			RacfConfiguration configuration, Schema schema) {
		// A null attribute set is rejected outright. An empty set passes, because there is nothing
		// to look up.
		if (attributesSet == null) {
			logger.error("Attribute Set is Null");
			throw new ConnectorException("Attribute Set is Null");
		}
		Set<AttributeInfo> schemaAttributeInfos;
		// Any class other than ACCOUNT is checked against the GROUP schema, so validateObjectClass
		// is expected to run first.
		if (ObjectClass.ACCOUNT.equals(objectClass)) {
			schemaAttributeInfos = schema.findObjectClassInfo(ObjectClass.ACCOUNT_NAME).getAttributeInfo();
		} else {
			schemaAttributeInfos = schema.findObjectClassInfo(ObjectClass.GROUP_NAME).getAttributeInfo();
		}
		Set<String> unknownAttrs = new HashSet<>();
		// All unknown names are collected before throwing, so one error message lists every
		// attribute the schema lacks, not just the first.
		for (Attribute attr : attributesSet) {
			if (AttributeInfoUtil.find(attr.getName(), schemaAttributeInfos) == null) {
				unknownAttrs.add(attr.getName());
			}
		}
		if (!unknownAttrs.isEmpty()) {
			logger.error("Unknown attribute found: {0}", unknownAttrs);
			throw new ConnectorException(configuration.getMessage("ex.unknownAttributes", unknownAttrs));
		}

	}

	/**
	 * Collecting all options into Map Format
	 * 
	 * @param userList user details as List of String
	 * @return map of user with specific key value 
	 */
	public static Map<String, Object> buildUserMap(List<String> userList) {
		// Parses one LISTUSER block line by line into a flat map keyed by the text before '=' in
		// each pair. A stack remembers the last key seen, so words without '=' can be attached to
		// it and header words can prefix the keys that follow. Group names from connect lines are
		// collected separately and stored under the __GROUP__ key.
		Map<String, Object> userMap = new HashMap<>();
		Stack<String> userStack= new Stack<>(); 
		List<String> group = new ArrayList<String> ();
		String attributeValue; 
		// A block of one line is treated as an error text and is stored under errorMsg instead of
		// being parsed.
		if(userList.size() > 1) {
			for (int i = 0; i < userList.size();i++) {
				String key = userList.get(i).trim();
				// Separator lines, listed skip rows and segment headers that carry nothing of
				// their own are passed over.
				if (RacfConstants.RACF_SKIPROWATTRIBUTES.contains(key) || 
						RacfConstants.SKIP_NO_INFO_SEGMENTS.contains(key) || 
						RacfConstants.REPLACE_INFO_SEGMENTS.contains(key)) {
					//nothing to do                
				} else if (key.contains("-------------") || key.contains("UNABLE TO LOCATE USER")) {
				} else if (key.equals("LOGON ALLOWED   (DAYS)          (TIME)")) {
					// The logon-allowed header is followed by one more header line and then the
					// values line, so two lines are skipped.
					i = i+2;
					String whenLine = userList.get(i).trim(); 
					if (userList.get(i).trim().contains("                     ")) {
						// Days and time are separated by a run of 21 spaces. The line must hold
						// that run; otherwise WHEN is left unset.
						String[] whenValue = whenLine.split("                     ");
						HashMap<String, String> whenMap = new HashMap<>();
						whenMap.put("DAYS",whenValue[0].trim());
						whenMap.put("TIME", whenValue[1].trim());
						userMap.put("WHEN",whenMap);
					}
				}
				else if (key.contains("LANGUAGE") && key.contains(":")) {
					// The key is the first word before the colon and the value is everything after
					// it, untrimmed, so "PRIMARY LANGUAGE: X" gives PRIMARY mapped to " X".
					userMap.put(key.split(":")[0].split(" ")[0],key.split(":")[1]);
				}
				else if (key.equals("OVM INFORMATION") || key.equals("NETVIEW INFORMATION")) {
					// OVM and NETVIEW sections skip the header and the line after it, then read
					// key=value lines into a nested map until a blank line.
					i = i +2;
					Map<String,Object> ovmMap = new HashMap<String,Object>();

					for (int j = i;j < userList.size();j++) {
						if (userList.get(j).trim().equals("")) {
							// Moving the outer index to the blank line makes the outer loop resume
							// after the section instead of parsing its lines again as ordinary
							// pairs.
							i = j ;

							break;
						}
						// Each section line is split on '=' and must hold one, because index 1 is
						// read without a check.
						String[] ovmData = userList.get(j).trim().split("=");
						ovmMap.put(ovmData[0],ovmData[1]);

					}
					if (key.equals("OVM INFORMATION")) {
						userMap.put("OVM",ovmMap);
					} else {

						userMap.put("NETVIEW", ovmMap);    
					}                    
				} else if (key.contains("=")){ 
					//  Lines holding a single attribute, like revoke date and default group
					String[] singleColumn = key.split("=");
					// When the whole text before the first '=' is listed in SINGLE_COLUMN_ATTRS,
					// it becomes the key with any spaces kept. A line "X DATE=NONE", with "X DATE"
					// listed, gives the key "X DATE", the form buildConnectorObject reads for
					// status attributes.
					if (RacfConstants.SINGLE_COLUMN_ATTRS.contains(singleColumn[0]) ) {
						userMap.put(singleColumn[0],singleColumn[1]);
					} else if (key.contains("AUTH") && singleColumn.length == 2) {
						// A line with AUTH and exactly one '=' is taken as the OPERPARM authority
						// value; split drops trailing empty strings, so "AUTH=" does not match
						// this branch.
						userMap.put("OPERPARM_AUTH", singleColumn[1]);
					} 
					else if (key.contains("GROUP") && key.contains("AUTH")) {
						// A connect line that names both GROUP and AUTH is read together with the
						// raw line after it, and every GROUP= token on the two lines adds its
						// value to the group list.
						List<String> lineAttrs = Arrays.asList(userList.get(i).split(" ")).stream()
								.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList());
						lineAttrs.addAll(Arrays.asList(userList.get(i+1).split(" ")).stream()
								.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList()));
						for (String lineAttr : lineAttrs) {
							if(lineAttr.split("=")[0].equals("GROUP")) {
								group.add(lineAttr.split("=")[1]);
							}
						}
						// The following line was consumed above, so it is skipped here.
						i = i + 1;
					} else {
						// Any other line is split into space-separated tokens. For "NAME=A B
						// OWNER=C", when B is not a listed row attribute, NAME becomes "A B" and
						// OWNER becomes C.
						List<String> lineAttrs = Arrays.asList(userList.get(i).split(" ")).stream()
								.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList());
						for (String row : lineAttrs) {
							if (row.contains("=")) {
								String[] keyValue = row.split("=");
								String attrName;
								//  Used for handling ConnectInfo and OtherInfo Keys because same Key is used for different 2 Headers  
								if (RacfConstants.RACF_SUBROW_ATTRIBUTES.contains(keyValue[0]) || 
										(keyValue[0].equals("ATTRIBUTES") && userStack.peek().equals("CONNECT"))) {
									// Sub-row keys are named after the header they belong to: with
									// CONNECT on top of the stack, ATTRIBUTES=X is stored as
									// "CONNECT ATTRIBUTES". The header is popped, so it prefixes
									// only one key.
									attrName = userStack.pop() + " " + keyValue[0];  
								} else {
									attrName = keyValue[0];
								}
								// A key already in the map gets the prefix Grp, so a second
								// ATTRIBUTES line is stored as GrpATTRIBUTES. GROUP is exempt, and
								// later GROUP= tokens overwrite the earlier one.
								if (userMap.get(attrName) != null && !attrName.equals("GROUP")) {
									attrName = "Grp" + attrName;  
								}
								// The key is pushed even when it has no value, so following bare
								// words are appended to it.
								userStack.push(attrName);
								userMap.put(attrName, keyValue.length >1 ? keyValue[1] : null); 
							} else {
								//  This else part will handle only when there is an single value like "OPERATIONS" 
								if (RacfConstants.RACF_ROW_ATTRIBUTES.contains(row)) {
									// A listed row attribute is pushed as a header for the keys
									// that follow instead of being stored as a value.
									userStack.push(row);
								} else {
									// A bare word joins the value of the key on top of the stack,
									// separated by a space, rebuilding values that contain spaces.
									String attribute = userStack.peek(); 
									//  Append the value to the last attribute seen
									if (userMap.get(attribute) != null) {
										attributeValue = userMap.get(attribute) + " "+ row;
									} else {
										attributeValue = row;
									}
									userMap.put(attribute,attributeValue);
								}
							}
						}
					}
				}
			}
			// The connected groups are always stored, as an empty list when none were found;
			// addOrRemoveUserToGroup and buildConnectorObject read them from this key.
			userMap.put(ObjectClass.GROUP_NAME, group);
			userStack.clear();
		} else {
			// The error case carries only the first line and no __GROUP__ key.
			userMap.put("errorMsg", userList.get(0));
		}
		return userMap;
	}

	/**
	 * Collecting all options into Map Format
	 *
	 * @param responseList user details as List of String
	 * @return map of group attributes with specific key value
	 */
	public static Map<String, Object> buildGroupMap(List<String> responseList) {
		// Parses one LISTGRP block into a flat map. Each line is matched against a series of
		// markers in a fixed order, so a line is handled by the first marker it contains.
		Map<String, Object> groupMap = new HashMap<>();
		// As for users, a one-line response is stored under errorMsg.
		if (responseList.size() > 1) {
			for (int i = 0; i < responseList.size(); i++) {
				String key = responseList.get(i).trim();
				if (RacfConstants.RACF_GROUP_SKIPROWATTRIBUTES.contains(key)) {
					//nothing to do
				}
				else if (key.contains("INFORMATION FOR GROUP")) {
					// The text after the marker becomes groupId, which buildConnectorObject uses
					// for the Uid, the Name and GID.
					key = key.replaceAll("INFORMATION FOR GROUP","").trim();
					groupMap.put("groupId", key);
				} else if(key.contains("SUPERIOR GROUP=") ){
					// The two-word label is first renamed to SUPGROUP so that splitting on spaces
					// keeps it as one token. "SUPERIOR GROUP=S1 OWNER=O1" then gives SUPGROUP=S1
					// and OWNER=O1. Every token on the line must contain '='.
					key = key.replaceAll("SUPERIOR GROUP","SUPGROUP");
					List<String> lineAttrs = Arrays.asList(key.split(" ")).stream()
							.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList());
					lineAttrs.forEach(attr ->{
						String[] keyValue = attr.split("=");
						groupMap.put(keyValue[0],keyValue[1]);});   

				}else if(key.contains("SUBGROUP(S)")) {
					List<String> subgroups = new ArrayList<> ();
					for (int j = i; j < responseList.size(); j++) {
						// Subgroup tokens are gathered from this line and those after it until the
						// user list starts, so "SUBGROUP(S)= A B" followed by "C" gives A, B and
						// C.
						if (responseList.get(j).contains("USER(S)=") || responseList.get(j).trim().equals("NO USERS")) {
							// Stepping back one line lets the outer loop's increment land on the
							// line that stopped the scan, so the USER(S) or NO USERS line is still
							// handled.
							i = j-1;
							break;
						}
						subgroups.addAll(Arrays.asList(responseList.get(j).split(" ")).stream()
								.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList()));
					}
					// The label token is removed so that only names remain; only an exact
					// "SUBGROUP(S)=" token matches.
					subgroups.remove("SUBGROUP(S)=");
					groupMap.put("SUBGROUP", subgroups);
				}
				else if(key.contains("USER(S)")) {
					List<Object> users = new ArrayList<> ();	
					// The header line after USER(S) is skipped. Each user then spans three lines,
					// and the first line's tokens give the userId, AUTH and UACC values at
					// positions 0, 1 and 3. A first line "U1 USE X NONE" gives userId U1, AUTH USE
					// and UACC NONE. The scan stops at the first line with no tokens.
					i = i+1;
					for(int j = i; j< responseList.size(); j++) {
						Map<String, String> userMap = new HashMap<>();

						List<String> lineAttrs = Arrays.asList(responseList.get(j).split(" ")).stream()
								.filter(attrs -> !attrs.isEmpty()).collect(Collectors.toList());
						if(lineAttrs.isEmpty()) {
							break;
						}
						userMap.put("userId",lineAttrs.get(0));
						userMap.put("AUTH",lineAttrs.get(1));
						userMap.put("UACC",lineAttrs.get(3));
						// The two extra lines of each user entry are skipped; together with the
						// loop increment, this moves three lines per user.
						j=j+2;
						users.add(userMap);
					}
					groupMap.put("Users",users);
				}else if(key.contains("TERMUACC")){
					// Only the exact words TERMUACC and NOTERMUACC set the flag; other lines
					// containing TERMUACC are ignored.
					if(key.equals("TERMUACC")) {
						groupMap.put("TERMUACC",true);
					} else if(key.equals("NOTERMUACC")) {
						groupMap.put("TERMUACC",false);
					}
				}else if (key.contains("UNIVERSAL")) {
					// Any line containing UNIVERSAL marks the group as universal;
					// buildConnectorObject only tests that the key exists.
					groupMap.put("UNIVERSAL", true);
				} else if (key.equals("OVM INFORMATION")) {
					// The OVM section is read the same way as in buildUserMap, stopping at a blank
					// line.
					i = i+2;
					Map<String,Object> ovmMap = new HashMap<String,Object>();
					for (int j = i;j < responseList.size();j++) {
						if (responseList.get(j).trim().equals("")) {
							i = j ;
							break;
						}
						String[] ovmData = responseList.get(j).trim().split("=");
						ovmMap.put(ovmData[0],ovmData[1]);

					}
					groupMap.put("OVM",ovmMap);  
				} else if (RacfConstants.RACF_GROUP_SEGMENT.contains(key)) {
					// A listed segment header is followed by one line, then the key=value line.
					// The header minus the word INFORMATION names the key, so a header "OMVS
					// INFORMATION" would store OMVS_GID, while TME stores TME_ROLES.
					if(responseList.size() > i+2) {
						i  = i+2;
						String[] roleArray = responseList.get(i).trim().split("=");
						key = key.replace("INFORMATION","").trim();
						if (key.equals("TME")) {
							groupMap.put(key+"_ROLES",roleArray[1]);
						}else {
							groupMap.put(key+"_GID",roleArray[1]);
						}
					}
				} else if (key.contains("INSTALLATION DATA")) {
					// Only the text between the first and second '=' is kept as the installation
					// data.
					groupMap.put("DATA",key.split("=")[1]);
				} else if (key.contains("MODEL DATA SET")) {
					groupMap.put("MODEL",key.split("=")[1]);
				}  
				else if (key.contains("=")) {
					String[] dfpArray = key.split("=");
					// A pair is kept when its key, with the prefix DFP_ added, is a DFP schema
					// name. It is stored under the bare key, which buildComplexTsoCommand's prefix
					// removal mirrors on the write side.
					if (RacfConstants.RACF_DFP_SCHEMA_ATTRS.contains("DFP_" + dfpArray[0].trim())) {
						groupMap.put(dfpArray[0],dfpArray[1]);
					} else if ((dfpArray[0]).equals("MGMTCLASS") || dfpArray[0].equals("STORCLASS")) {
						// These two keys lose their last character, so MGMTCLASS is stored as
						// MGMTCLAS and STORCLASS as STORCLAS.
						groupMap.put(dfpArray[0].substring(0,dfpArray[0].length()-1),dfpArray[1]);
					}
				} 
			}
		} else {
			// Only the first line is kept as the error text.
			groupMap.put("errorMsg", responseList.get(0));
		}
		return groupMap;
	}

	/**
	 * Handles User assignments to Group assignments
	 * 
	 * @param groupAttribute Group Attributes
	 * @param uid Uid of the object
	 * @param configuration connector configuration
	 * @param connection connection instance
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	public static void addOrRemoveUserToGroup(Attribute groupAttribute, Uid uid, RacfConfiguration configuration, RacfConnection connection) {

		// The user's current connects are read from a fresh LISTUSER and parsed with buildUserMap,
		// so the comparison below uses RACF's state at this moment rather than the request.
		Map<String, Object> userResponse = connection.executeRequest("LISTUSER " + commandName(uid.getUidValue()));		
		// a user that is not there answers 404 with no output: it has no groups
		final List<String> currentGroups = userResponse.get("output") == null ? new ArrayList<>() : MAPPER.convertValue(buildUserMap(MAPPER.convertValue(userResponse.get("output"),new TypeReference<List<String>>(){})).get(ObjectClass.GROUP_NAME), new TypeReference<List<String>>() {});
		//	copy current groups, from this list remove groups that should be set to user
		final List<String> currentGroupList = new ArrayList<>(currentGroups);
		//	groups that should be set to user
		List<String> updateTeams = new ArrayList<> ();
		// Only a __GROUP__ attribute supplies the wanted groups. Any other attribute leaves the
		// list empty, and then nothing is sent.
		if (groupAttribute.getName().equals(ObjectClass.GROUP_NAME)) {		
			updateTeams.addAll(MAPPER.convertValue(groupAttribute.getValue(),new TypeReference<List<String>>() {}));
		}
		if (!updateTeams.isEmpty()) {
			// Groups both wanted and already connected are removed from the current list, leaving
			// only the connects to drop. With current A and B and wanted B and C, only A is left
			// for REMOVE.
			List<String> commonTeams = new ArrayList<String> ();
			updateTeams.forEach(attr ->{
				if (attr != null && currentGroupList.contains(attr)) {
					commonTeams.add(attr);
				}
			});	
			currentGroupList.removeAll(commonTeams);		
			if (!updateTeams.isEmpty()) {
				// Every wanted group is connected, including ones already present; groupTsoCommand
				// accepts the "CONNECTION NOT MODIFIED" answer for those.
				groupTsoCommand(uid.getUidValue(), updateTeams, connection, configuration);
			}
			//	remove user(connects) from groups that are not set in UpdateAttr.groups
			if (!currentGroupList.isEmpty()) {
				StringBuffer groupTso = new StringBuffer();
				groupTso.append("REMOVE").append(" ").append(commandName(uid.getUidValue()));
				// The length of "REMOVE uid" is kept so the buffer can be cut back after each
				// group, and every request then names exactly one group.
				int groupLen = groupTso.length();
				currentGroupList.forEach(group ->{
					if (group != null) {
						groupTso.append(" ").append("GROUP").append("(").append(operandValue(group)).append(")");
						// One request is sent per group, so a failure leaves the groups handled
						// before it already removed.
						Map<String, Object> groupResponse = connection.executeRequest(groupTso.toString());							
						String outputString = MAPPER.convertValue(groupResponse.get("output"),new TypeReference<List<String>>(){}).get(0);
						// Because a first line containing the not-modified text can never be a
						// single space, only a first output line of exactly one space counts as
						// success here; anything else throws.
						if (outputString.contains("CONNECTION NOT MODIFIED") || !outputString.equals(" ")) {
							logger.error("RACF group update operation failed: {0}", outputString);
							throw new ConnectorException(configuration.getMessage("ex.crud", outputString));
						}
						groupTso.delete(groupLen, groupTso.length());
					}
				});	


			}
		}
	}
	/**
	 * build connector object
	 * 
	 * @param userMap map to build connector object 
	 * @param objectClass object class object
	 * @param attributesToGet required attributes
	 * @return prepared connector object instance
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })

	public static ConnectorObject buildConnectorObject(Map<String, Object> userMap, ObjectClass objectClass,
			String[] attributesToGet) {
		// Builds the object from a map made by buildUserMap or buildGroupMap. Each requested
		// schema name is mapped to the key that listing produced, and a name missing from the map
		// is mostly left off the object. A null attributesToGet yields only the id attributes set
		// after the loop.
		ConnectorObjectBuilder connectorObjectBuilder = new ConnectorObjectBuilder();
		if (attributesToGet != null) {
			for (String attrName : attributesToGet) {
				// Name, Uid and GID are skipped here because they are always set from USER or
				// groupId after the loop.
				if (attrName.equals(Name.NAME) || attrName.equals(Uid.NAME) || attrName.equals("GID")) {
					continue;
				}
				else if("Users".equals(attrName)){
					// Users is passed on as the list of per-user maps from buildGroupMap.
					List<Object> users = (List<Object>) userMap.get(attrName);
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, users));
				}
				else if("SUBGROUP".equals(attrName)) {
					List<String> attrList = MAPPER.convertValue(userMap.get(attrName),new TypeReference<List<String>>() {});
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, attrList));
				}else if(attrName.equals("DFLTGRP")) {
					// The schema name DFLTGRP is read from the listing key DEFAULT-GROUP.
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("DEFAULT-GROUP")));
				} else if(attrName.equals("SUPGROUP")) {
					if(userMap.get(attrName) != null)
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName)));
				}
				else if (attrName.equals("DATA")) {
					if(userMap.get(attrName) != null) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName)));
					}
				} else if (attrName.equals("UNIVERSAL")) {
					// UNIVERSAL is always present on the result, as false when the listing had no
					// UNIVERSAL line.
					if (userMap.containsKey("UNIVERSAL")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, true)); 
					} else {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, false)); 
					}
				}else if(attrName.equals("TERMUACC")) {
					// TERMUACC is added even when the listing held no TERMUACC line, in which case
					// the attribute carries a null value.
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName)));
				} else if(attrName.equals("TME_ROLES")) {
					if(userMap.get("TME_ROLES") != null) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("TME_ROLES").toString().trim()));
					}
				}
				else if (ObjectClass.GROUP_NAME.equals(attrName)) {
					// Groups are added only when the list is non-empty, so a user with no connects
					// has no __GROUP__ attribute.
					final List<String> groups = MAPPER.convertValue(userMap.get(ObjectClass.GROUP_NAME),new TypeReference<List<String>>(){});
					if (groups != null && !groups.isEmpty()) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, (List<String>) userMap.get(ObjectClass.GROUP_NAME)));
					}
					// Attributes are shown as multi value attr like operation,group-connect,revoke
				} else if (attrName.equals("ATTRIBUTES") ) { 
					List<String>  attrValues = new ArrayList<>();
					// NONE is removed and the rest is split on single spaces, so "SPECIAL
					// OPERATIONS" gives two values. A plain "NONE" gives one empty-string value.
					String valueString = userMap.get(attrName).toString();
					valueString = valueString.replaceAll("NONE", "").trim();
					if (valueString.contains(" ")){ 
						String[] attrList = valueString.split(" ");
						attrValues = MAPPER.convertValue(attrList,new TypeReference<List<String>>() {}) ;
					} else {
						attrValues.add(valueString);
					}
					// The second ATTRIBUTES line, stored by buildUserMap as GrpATTRIBUTES, is
					// added as one trimmed value even when it holds several words.
					if (userMap.containsKey("GrpATTRIBUTES")) {
						attrValues.add(userMap.get("GrpATTRIBUTES").toString().trim());
					}
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, attrValues)); 
				} else if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
					// The account counts as disabled when its ATTRIBUTES text contains REVOKED,
					// and as enabled otherwise.
					if (userMap.get("ATTRIBUTES").toString().contains("REVOKED")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, false));
					} else {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, true));
					}
				} else if (attrName.equals("WHEN")) {
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName)));
				}  else if (RacfConstants.RACF_OTHER_ATTRIBUTES.stream().anyMatch(segment -> attrName.contains(segment))) {
					// The segment keyword is the part after the first underscore, so TSO_ACCTNUM
					// is looked up as ACCTNUM. Segment keys sit flat in the user map, while
					// NETVIEW and OVM keys sit in nested maps.
					String displayName = attrName.split("_")[1];

					if (RacfConstants.RACF_TSO_SCHEMA_ATTRS.contains(attrName)) {

						// A TSO name containing SYS is read from the listing key SYSOUTCLASS
						// instead of its own keyword.
						if (attrName.contains("SYS")) {
							if (userMap.get("SYSOUTCLASS") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("SYSOUTCLASS").toString().trim()));
							}
						} else if (userMap.get(displayName) != null) {
							String tsoData = userMap.get(displayName).toString().trim();
							// Integer attributes are parsed with Integer.valueOf, so a non-numeric
							// listing value throws NumberFormatException. generateConnectorObject
							// then wraps it in a ConnectorException.
							if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(tsoData)));  
							} else {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, tsoData));
							}  
						}

					} else if (RacfConstants.RACF_DCE_SCHEMA_ATTRS.contains(attrName)) {
						// DCE names map onto multi-word listing keys: HOMECELL to "HOME CELL",
						// HOMEUUID to "HOME CELL UUID" and AUTOLOGIN to "DCE AUTOLOGIN".
						if (attrName.contains("HOMECELL")) {
							if (userMap.get("HOME CELL") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("HOME CELL").toString().trim()));
							}
						} else if (attrName.contains("HOMEUUID")) {
							if (userMap.get("HOME CELL UUID") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("HOME CELL UUID").toString().trim()));
							}
						} else if (attrName.contains("AUTOLOGIN")) {
							if (userMap.get("DCE AUTOLOGIN") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("DCE AUTOLOGIN").toString().trim()));
							} 
						} else if (userMap.get(displayName) != null) {
							String dceData = userMap.get(displayName).toString().trim();
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, dceData));

						}

					} else if (RacfConstants.RACF_KERB_SCHEMA_ATTRS.contains(attrName)) {

						if (attrName.contains("ENCRYPT")) {
							// The encryption types are one space-separated listing value and are
							// returned as a list, one entry per word.
							if (userMap.get("KEY ENCRYPTION TYPE") != null) {
								String[] attrList = userMap.get("KEY ENCRYPTION TYPE").toString().trim().split(" ");
								List<String> encryptTypes = MAPPER.convertValue(attrList,
										new TypeReference<List<String>>() {});
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, encryptTypes));
							} 
						}else if (userMap.get(displayName) != null) {
							String kerbData = userMap.get(displayName).toString().trim();
							if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(kerbData)));  
							} else {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, kerbData));
							}  

						}
					} else if (RacfConstants.RACF_NETVIEW_SCHEMA_ATTRS.contains(attrName)) {

						// NETVIEW values come from the nested map built by buildUserMap, and an
						// integer value of NONE is left off instead of being parsed.
						if (userMap.get("NETVIEW") != null) {
							Map<String,Object> netview = (Map<String, Object>) userMap.get("NETVIEW");
							if (netview.get(displayName) != null) {
								String netviewData = netview.get(displayName).toString().trim();
								if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
									if (!netviewData.equals("NONE")) {
										connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(netviewData))); 
									}
								} else {
									connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, netviewData));
								}  
							}
						}

					} else if (RacfConstants.RACF_CICS_SCHEMA_ATTRS.contains(attrName)) {

						// TSLKEY and RSLKEY are read from the plural listing keys TSLKEYS and
						// RSLKEYS and are always parsed as integers.
						if (attrName.contains("TSLKEY")) {
							if (userMap.get("TSLKEYS") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(userMap.get("TSLKEYS").toString().trim())));
							} 
						} else if (attrName.contains("RSLKEY")) {
							if (userMap.get("RSLKEYS") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(userMap.get("RSLKEYS").toString().trim())));
							} 
						} else if (userMap.get(displayName) != null) {
							String cicsData = userMap.get(displayName).toString().trim();
							if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(cicsData)));  
							} else {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, cicsData));
							}  

						}	
					} else if (RacfConstants.RACF_OVM_SCHEMA_ATTRS.contains(attrName) || attrName.equals("OVM_GID")) {

						// OVM values come from the nested OVM map; this branch also covers OVM_GID
						// for groups.
						if (userMap.get("OVM") != null) {
							Map<String,Object> ovm = (Map<String, Object>) userMap.get("OVM");
							if (ovm.get(displayName) != null) {
								String ovmData = ovm.get(displayName).toString().trim();
								if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
									if (!ovmData.equals("NONE"))
										connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(ovmData))); 
								} else {
									connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, ovmData));
								}  
							}
						}
					} else if (RacfConstants.RACF_OPERPARM_SCHEMA_ATTRS.contains(attrName)) {
						// OPERPARM_AUTH is read directly from the key buildUserMap stores for the
						// AUTH line.
						if (attrName.contains("OPERPARM_AUTH")) {
							if (userMap.get("OPERPARM_AUTH") != null) {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("OPERPARM_AUTH").toString().trim())); 
							}
						} else if (userMap.get(displayName) != null) {
							String operparm = userMap.get(displayName).toString().trim();
							if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
								if (!operparm.equals("NONE")) {
									connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(operparm)));
								}  
							} else {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, operparm));
							}  
						}   
					} else if (RacfConstants.RACF_LANGUAGE_SCHEMA_ATTRS.contains(attrName) || 
							RacfConstants.RACF_OMVS_SCHEMA_ATTRS.contains(attrName) ||
							RacfConstants.RACF_WORKATTR_SCHEMA_ATTRS.contains(attrName) ||
							RacfConstants.RACF_DFP_SCHEMA_ATTRS.contains(attrName) ||
							RacfConstants.RACF_PROXY_SCHEMA_ATTRS.contains(attrName) ||
							RacfConstants.RACF_LNOTES_SCHEMA_ATTRS.contains(attrName) ||
							RacfConstants.RACF_NDS_SCHEMA_ATTRS.contains(attrName) ||
							attrName.equals("OMVS_GID")) {
						// For groups, OMVS_GID reduces to the keyword GID, but buildGroupMap
						// stores it as OMVS_GID, so the full name is looked up instead.
						if (displayName.equals("GID")) {
							displayName = "OMVS_GID";
						}
						if (userMap.get(displayName) != null) {
							String segmentInfo = userMap.get(displayName).toString().trim();
							if (RacfConstants.RACF_INTEGER_ATTRS.contains(attrName)) {
								if (!segmentInfo.equals("NONE")) {
									connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, Integer.valueOf(segmentInfo)));
								}  
							} else {
								connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, segmentInfo));
							}  
						}

					}
				} else if (attrName.contains("CLAUTH")) {
					List<String>  clauthValues = new ArrayList<>();
					// CLAUTH values come from the CLASS AUTHORIZATIONS text, with NONE removed and
					// the rest split on spaces. One empty entry is dropped, and the attribute is
					// left off when no class remains.
					String clauthValue = userMap.get("CLASS AUTHORIZATIONS").toString();
					clauthValue = clauthValue.replaceAll("NONE", "").trim();
					if (clauthValue.contains(" ")){ 
						String[] clauthList = clauthValue.split(" ");
						clauthValues = MAPPER.convertValue(clauthList,new TypeReference<List<String>>() {}) ;
						clauthValues.remove("");
					} else if (!clauthValue.equals("")) {
						clauthValues.add(clauthValue);
					}
					if (!clauthValues.isEmpty()) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build("CLAUTH", clauthValues)); 
					}

				} else if (attrName.equals("MODEL")) {
					// MODEL prefers the user listing's MODEL-NAME key and otherwise falls back to
					// MODEL, as stored by buildGroupMap.
					if (userMap.containsKey("MODEL-NAME")) {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("MODEL-NAME")));
					} else {
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName)));
					} 
				}
				else if (attrName.equals("SECLEVEL")) {
					// SECLEVEL and SECLABEL are read from the hyphenated listing keys and are
					// added even when absent, with a null value.
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("SECURITY-LEVEL")));
				} else if (attrName.equals("SECLABEL")) {
					connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get("SECURITY-LABEL")));
				} else if (RacfConstants.RACF_STATUS_ATTRS.contains(attrName)) {
					// A status attribute is read from its name plus " DATE". The value NONE leaves
					// the attribute off.
					if (! userMap.get(attrName + " DATE").equals("NONE")) {
						
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName + " DATE")));
					}
				} else if (userMap.get(attrName) != null) {    
					// Any other name found in the map is added as a string. NAME is withheld when
					// the USER key holds IBMUSER.
					if (attrName.equals("NAME")) {
						if (!userMap.get("USER").equals("IBMUSER")) {
							connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName).toString()));
						}  
					} else { 
						connectorObjectBuilder.addAttribute(AttributeBuilder.build(attrName, userMap.get(attrName).toString()));
					}
				}
			}
		}


		// Accounts take their Uid, Name and userId from USER, and groups take theirs from groupId
		// and GID. A map without that key throws here.
		if (objectClass.getObjectClassValue().equals(ObjectClass.ACCOUNT_NAME)) {
			connectorObjectBuilder.addAttribute(AttributeBuilder.build("userId", userMap.get("USER").toString()));
			connectorObjectBuilder.setUid(userMap.get("USER").toString()).setName(userMap.get("USER").toString());
		} else {
			connectorObjectBuilder.addAttribute(AttributeBuilder.build("GID", userMap.get("groupId").toString()));
			connectorObjectBuilder.setUid(userMap.get("groupId").toString()).setName(userMap.get("groupId").toString());
		}
		connectorObjectBuilder.setObjectClass(objectClass);
		return connectorObjectBuilder.build();
	}

	/**
	 * Collects all the users as List
	 * @param responseMap connector userList
	 * @return user list as List of String data
	 */
	@SuppressWarnings("unchecked")  
	public static List<String> getAllSearchResponse(Map<String, Object> responseMap) {
		List<String> userList;
		// An ArrayList output is converted element by element. Anything else is turned into text
		// and split on newlines; for the map from getSingleUser, that text is the map's toString
		// on a single line.
		if (responseMap.get("output") instanceof ArrayList) {
			userList = MAPPER.convertValue(responseMap.get("output"), new TypeReference<List<String>>() {});
		} else {
			String responseString = responseMap.get("output").toString();
			userList = Arrays.asList(responseString.split("\n"));
		}
		return userList;
	}

	/**
	 * Method to get Attribute Type of Schema Attributes 
	 * @param attr attr name of Attribute
	 * @return Class Instance of the attribute value
	 */

	public static Class<?> getAttributeType(String attr) {
		// Checks run in order, so the first match decides: password, then the boolean flags, then
		// segment names with WHEN and Users as maps, then listed integers, and String for
		// everything else.
		if (attr.equals(OperationalAttributes.PASSWORD_NAME)) {
			return GuardedString.class;
		} else if (attr.equals(OperationalAttributes.ENABLE_NAME) || 
				attr.equals("TERMUACC") ||
				attr.equals("UNIVERSAL")) {
			return Boolean.class;
		} else if (RacfConstants.RACF_OTHER_ATTRIBUTES.contains(attr) ||
				attr.equals("WHEN") ||
				attr.equals("Users")) {
			return Map.class;
		} else if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr)) {
			return Integer.class;
		} else {
			return String.class;
		}
	} 
	/**
	 * Method to get Build Request Payload with Tso Command
	 * @param operation CREATE/UPDATE operation 
	 * @param uid uid value of the Object
	 * @param attributes attinfo
	 * @param configuration RacfConfiguration object
	 * @param connection	connection object
	 * @return Tso Command as String
	 */
	public static String buildRequestPayload(String operation, String uid, Set<Attribute> attributes, RacfConfiguration configuration, RacfConnection connection) {
		StringBuffer tsoCommand = new StringBuffer();
		// CREATE gives ADDUSER; any other operation value gives ALTUSER.
		if (operation.equals("CREATE")) {
			tsoCommand.append("ADDUSER");
		} else {
			tsoCommand.append("ALTUSER");
		}
		// The id follows the verb as a bare operand and is checked by commandName.
		tsoCommand.append(" ").append(commandName(uid));  
		attributes.forEach(attr -> {
			if (attr.getName().equals("WHEN")) {  
				// WHEN is a map of DAYS and TIME and is rendered by buildTsoCommandSegment as its
				// own parenthesized segment.
				buildTsoCommandSegment(attr, tsoCommand);
			} else if (attr.getName().equals("userId") || attr.getName().equals(Name.NAME)) {
				//nothing to do
			} else if (attr.getName().equals("NAME")) {
				// NAME is always quoted, with apostrophes doubled; a null value list adds nothing.
				if (attr.getValue() != null) {
					tsoCommand.append(" ").append("NAME").append("(").append("'").append(attr.getValue() != null ? quotedText(AttributeUtil.getAsStringValue(attr)) : "").append("'").append(")");
				}
			}else if (attr.getName().equals(OperationalAttributes.PASSWORD_NAME)) {
				// The password is decrypted into plain text only while the command is being built.
				String password = SecurityUtil.decrypt(AttributeUtil.getGuardedStringValue(attr));
				// One to eight characters give PASSWORD(...); nine to one hundred give a quoted
				// PHRASE('...'). An empty password or one longer than one hundred characters adds
				// nothing.
				if (password.length() > 0 && password.length() <= 8) {
					tsoCommand.append(" ").append("PASSWORD").append("(").append(operandValue(password)).append(")");   
				} else if (password.length() >=9 && password.length() <= 100) {
					tsoCommand.append(" ").append("PHRASE").append("(").append("'").append(quotedText(password)).append("'").append(")");
				}

			} else if (RacfConstants.RACF_STATUS_ATTRS.contains(attr.getName())) {
				// Status attributes are applied only on UPDATE; on CREATE they add nothing.
				if (operation.equals("UPDATE")) {
					String  statusValue;
					// Assigning default Values REVOKE/RESUME
					if (attr.getName().equals(OperationalAttributes.ENABLE_NAME)) {
						// For __ENABLE__, a companion RESUME or REVOKE attribute in the same set
						// is looked up, and its value is used when it has one; otherwise the plain
						// keyword is used.
						final Attribute status = attributes.stream().filter(attribute -> attribute.getName().equals(AttributeUtil.getBooleanValue(attr) ? "RESUME" : "REVOKE"))
								.findFirst().orElse(null);
						if (AttributeUtil.getBooleanValue(attr)) {
							statusValue = status != null && status.getValue() != null ? AttributeUtil.getStringValue(status):"RESUME";
						} else {
							statusValue = status != null && status.getValue() != null ? AttributeUtil.getStringValue(status):"REVOKE";
						}
					} else {
						statusValue = AttributeUtil.getStringValue(attr);
					}
					if (statusValue != null) {
						// Keyword values, and every __ENABLE__ value, go through this branch. For
						// __ENABLE__ only the literal REVOKE or RESUME is written, so a date value
						// from the companion is left for the companion attribute itself to add.
						if (statusValue.equals("RESUME") || statusValue.equals("REVOKE") || attr.getName().equals(OperationalAttributes.ENABLE_NAME)) {
							// The keyword is added only when its text is not already anywhere in
							// the command, so __ENABLE__ and its companion cannot both write it.
							if (!tsoCommand.toString().contains(statusValue)) // RESUME/REVOKE should be included only once
							{
								if (attr.getName().equals(OperationalAttributes.ENABLE_NAME)) {
									if (statusValue.equals("REVOKE") || statusValue.equals("RESUME")) {
										tsoCommand.append(" ").append(statusValue);
									}
								} else {
									tsoCommand.append(" ").append(statusValue);
								}
							}
						} else {
							// Any other value is taken as a date and parsed with the Date(String)
							// constructor; text it cannot parse throws IllegalArgumentException.
							if (!statusValue.equals("NONE")) {
								// a future date is added with the command, today's date without it; a past date is rejected

								final SimpleDateFormat df = new SimpleDateFormat("MM/DD/YY");
								Date date = new Date(statusValue);
								Date currentDate = new Date();
								df.format(currentDate);
								df.format(date);

								// Each status name is written at most once per command.
								if (!tsoCommand.toString().contains(attr.getName())) {
									// A date later than now is written as NAME(date). A date that
									// formats to the same text as now under the pattern gives the
									// bare keyword. Any earlier date throws with ex.dateformat.
									if (currentDate.compareTo(date) < 0) {
										tsoCommand.append(" ").append(attr.getName()).append("(").append(operandValue(statusValue)).append(")");   
									} else if (df.format(date).compareTo(df.format(currentDate)) == 0) {
										tsoCommand.append(" ").append(attr.getName());
									} else {
										throw new ConnectorException(configuration.getMessage("ex.dateformat", attr.getName()));
									}
								}

							}
						}
					}
				}  
			} else if (ObjectClass.GROUP_NAME.equals(attr.getName())) {
				// On UPDATE, group changes are sent right away through the connection while the
				// command is still being built, so they take effect even if the ALTUSER command
				// that is returned later fails.
				if (operation.equals("UPDATE") && attr.getValue() != null) {
					addOrRemoveUserToGroup(attr, new Uid(uid), configuration, connection);
				}
			} else if ("CLAUTH".equals(attr.getName()) || "ATTRIBUTES".equals(attr.getName()) || RacfConstants.RACF_BRACKET_ATTRS.contains(attr.getName())) {
				// These attributes are rendered by buildCommand; attributes not matched by any
				// branch, segment attributes among them, add nothing in this loop.
				tsoCommand.append(buildCommand(attr));
			}
		});
		//	Building Complex Attributes for TSO Command   
		tsoCommand.append(buildComplexTsoCommand(attributes));
		return tsoCommand.toString();
	}

	/**
	 * Builds ADDGROUP for CREATE and ALTGROUP for any other operation, followed by the group id
	 * checked by commandName. Only attributes listed as creatable for groups are rendered, and
	 * segment attributes are then appended through buildComplexTsoCommand.
	 */
	public static String buildRequestPayloadGroup(String operation, String uid, Set<Attribute> attributes,
			RacfConfiguration configuration, RacfConnection connection) {
		StringBuffer tsoCommand = new StringBuffer();
		if (operation.equals("CREATE")) {
			tsoCommand.append("ADDGROUP");
		} else {
			tsoCommand.append("ALTGROUP");
		}
		tsoCommand.append(" ").append(commandName(uid));

		attributes.forEach(attr -> {

			// An attribute not in the creatable list is dropped silently.
			if (RacfConstants.RACF_GROUP_CREATABLE_ATTRIBUTES_ALL.contains(attr.getName())) {
				if (attr.getName().equals("TERMUACC")) {
					// A true value writes TERMUACC and a false one writes NOTERMUACC; any other
					// first value adds nothing.
					if (attr.getValue().get(0).equals(true)) {
						tsoCommand.append(" ").append(attr.getName());
					} else if (attr.getValue().get(0).equals(false)) {
						tsoCommand.append(" ").append("NO"+attr.getName());
					}
				} else if (attr.getName().equals("UNIVERSAL")) {
					// UNIVERSAL is written only for a true value on CREATE; in every other case
					// just a space is added.
					if (AttributeUtil.getBooleanValue(attr) && operation.equals("CREATE")) {
						tsoCommand.append(" ").append(attr.getName());
					} else {
						tsoCommand.append(" ");
					}
				} else {
					tsoCommand.append(buildCommand(attr));
				}
			} 
		});
		tsoCommand.append(buildComplexTsoCommand(attributes));
		return tsoCommand.toString();
	}

	/**
	 * Sorts segment attributes into one map per segment, keyed by the attribute name with its
	 * segment prefix removed, so TSO_ACCTNUM becomes ACCTNUM in the TSO map. Each non-empty map is
	 * then wrapped as an attribute named after its segment and rendered by buildTsoCommandSegment
	 * into one buffer.
	 */
	private static StringBuffer  buildComplexTsoCommand(Set<Attribute> attributes) {
		StringBuffer tsoComplexCommand = new StringBuffer();
		Map<String, Object> tsoSubAttrs = new HashMap<>();
		Map<String, Object> cicsSubAttr = new HashMap<>();
		Map<String, Object> proxySubAttr = new HashMap<>();
		Map<String, Object> netviewSubAttr = new HashMap<>();
		Map<String, Object> ndsSubAttr = new HashMap<>();
		Map<String, Object> lnotesSubAttr = new HashMap<>();
		Map<String, Object> languageSubAttr = new HashMap<>();
		Map<String, Object> ovmSubAttr = new HashMap<>();
		Map<String, Object> omvsSubAttr = new HashMap<>();
		Map<String, Object> operparmSubAttr = new HashMap<>();
		Map<String, Object> workattrSubAttr = new HashMap<>();
		Map<String, Object> kerbSubAttr = new HashMap<>();
		Map<String, Object> dceSubAttr = new HashMap<>();
		Map<String, Object> tmeSubAttr = new HashMap<>();
		Map<String, Object> dfpSubAttr = new HashMap<>();

		attributes.forEach(attr -> {

			final String value;
			if (attr.getValue() != null && attr.getValue().size() > 0) {
				// Only the first value is used, as trimmed text; a null or empty value list gives
				// null, which later renders as the NO form of the keyword.
				value = attr.getValue().get(0).toString().trim();
			} else {
				value = null;
			}
			// Names are matched by substring in this fixed order, so a name containing two segment
			// words goes to the first one tested.
			if (attr.getName().contains("TSO")) {
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						// Integer values keep their original object instead of the text, so
						// buildTsoCommandSegment can compare them with the integer 0.
						tsoSubAttrs.put(attr.getName().replaceAll("TSO_", ""),attr.getValue().get(0));
					} else {
						tsoSubAttrs.put(attr.getName().replaceAll("TSO_", ""),null);
					}
				} else {
					tsoSubAttrs.put(attr.getName().replaceAll("TSO_", ""), value);
				}

			}else if (attr.getName().contains("CICS")) {
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						// A zero integer for CICS, and likewise for KERB, OPERPARM and OMVS, is
						// dropped here, so it neither sets nor clears the keyword.
						if (!(attr.getValue().get(0)).equals(0)) {
							cicsSubAttr.put(attr.getName().replaceAll("CICS_", ""),attr.getValue().get(0));
						}
					} else {
						cicsSubAttr.put(attr.getName().replaceAll("CICS_", ""),null);
					}

				} else {
					// An empty CICS string is dropped; a null one is kept, so it renders as the NO
					// form.
					if (value != null) {
						if (!value.equals(""))
							cicsSubAttr.put(attr.getName().replaceAll("CICS_", ""),value);
					} else {
						cicsSubAttr.put(attr.getName().replaceAll("CICS_", ""),value);
					}
				}  

			} else if (attr.getName().contains("LNOTES")) {
				lnotesSubAttr.put(attr.getName().replaceAll("LNOTES_", ""), value);

			} else if (attr.getName().contains("LANGUAGE")) {

				languageSubAttr.put(attr.getName().replaceAll("LANGUAGE_", ""), value);
			}  else if (attr.getName().contains("NETVIEW")) {
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						netviewSubAttr.put(attr.getName().replaceAll("NETVIEW_", ""),attr.getValue().get(0));
					} else {
						netviewSubAttr.put(attr.getName().replaceAll("NETVIEW_", ""),null);
					}	
				} else {
					netviewSubAttr.put(attr.getName().replaceAll("NETVIEW_", ""), value);
				}

			} else if (attr.getName().contains("PROXY")) {
				proxySubAttr.put(attr.getName().replaceAll("PROXY_", ""), value);
			} else if (attr.getName().contains("KERB")) {
				if (attr.getName().contains("ENCRYPT")) {
					// KERB ENCRYPT keeps the whole value list, which buildTsoCommandSegment
					// expects as a list.
					kerbSubAttr.put(attr.getName().replaceAll("KERB_", ""), attr.getValue());	
				} else if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						if (!(attr.getValue().get(0)).equals(0)) {
							kerbSubAttr.put(attr.getName().replaceAll("KERB_", ""),attr.getValue().get(0));
						}
					} else {
						kerbSubAttr.put(attr.getName().replaceAll("KERB_", ""),null);
					}	
				} else {
					kerbSubAttr.put(attr.getName().replaceAll("KERB_", ""), value);
				}

			} else if (attr.getName().contains("DCE")) {
				dceSubAttr.put(attr.getName().replaceAll("DCE_", ""), value);
			} else if (attr.getName().contains("DFP")) {
				dfpSubAttr.put(attr.getName().replaceAll("DFP_", ""), value);
			} else if (attr.getName().contains("OPERPARM")) {
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						if (!(attr.getValue().get(0)).equals(0)) {
							operparmSubAttr.put(attr.getName().replaceAll("OPERPARM_", ""), attr.getValue().get(0));
						}
					} else {
						operparmSubAttr.put(attr.getName().replaceAll("OPERPARM_", ""), null);
					}
				} else {
					operparmSubAttr.put(attr.getName().replaceAll("OPERPARM_", ""), value);	
				}

			} else if (attr.getName().contains("WORKATTR")) {
				workattrSubAttr.put(attr.getName().replaceAll("WORKATTR_", ""),value);
			}
			else if (attr.getName().contains("TME")) {
				tmeSubAttr.put(attr.getName().replaceAll("TME_", ""),value);
			} else if(attr.getName().contains("OVM")){
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						ovmSubAttr.put(attr.getName().replaceAll("OVM_", ""),attr.getValue().get(0));
					} else {
						ovmSubAttr.put(attr.getName().replaceAll("OVM_", ""),null);
					}

				} else {
					ovmSubAttr.put(attr.getName().replaceAll("OVM_", ""),value);
				}

			} else if (attr.getName().contains("OMVS")) {
				if (RacfConstants.RACF_INTEGER_ATTRS.contains(attr.getName())) {
					if (value != null) {
						if (!(attr.getValue().get(0)).equals(0)) {
							omvsSubAttr.put(attr.getName().replaceAll("OMVS_", ""),attr.getValue().get(0));
						}
					} else {
						omvsSubAttr.put(attr.getName().replaceAll("OMVS_", ""),null);
					}

				} else {
					omvsSubAttr.put(attr.getName().replaceAll("OMVS_", ""),value);
				}

			} else if (attr.getName().contains("NDS")) {
				ndsSubAttr.put(attr.getName().replaceAll("NDS_", ""), value);
			}
		});

		// The segment attributes sit in a HashSet, so the order of segments in the command follows
		// set iteration, not the order of these checks.
		Set<Attribute> attributesSegments = new HashSet<>();

		if (tsoSubAttrs.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("TSO", tsoSubAttrs));
		}
		if (cicsSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("CICS", cicsSubAttr));
		}
		if (proxySubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("PROXY", proxySubAttr));
		}
		if (netviewSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("NETVIEW", netviewSubAttr));
		}
		if (ndsSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("NDS", ndsSubAttr));
		}
		if (lnotesSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("LNOTES", lnotesSubAttr));
		}
		if (languageSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("LANGUAGE", languageSubAttr));
		}
		if (ovmSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("OVM",ovmSubAttr));
		}
		if (omvsSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("OMVS",omvsSubAttr));
		}
		if (operparmSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("OPERPARM", operparmSubAttr ));
		}
		if (workattrSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("WORKATTR",workattrSubAttr));
		}
		if (kerbSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("KERB",kerbSubAttr));
		}
		if (dceSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("DCE",dceSubAttr));
		}
		if (dfpSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("DFP",dfpSubAttr));
		}
		if (tmeSubAttr.size() > 0) {
			attributesSegments.add(AttributeBuilder.build("TME",tmeSubAttr));
		}
		attributesSegments.forEach(attr -> {
			buildTsoCommandSegment(attr,tsoComplexCommand);
		});
		return tsoComplexCommand;
	}

	/**
	 * Group assignments.
	 *
	 * @param uid 	required attributes
	 * @param attributes the attributes
	 * @param connection connection instance
	 * @param configuration connector configuration
	 */

	public static void groupAssignments(String uid, Set<Attribute> attributes, RacfConnection connection,
			RacfConfiguration configuration) {
		// Collects the names from every __GROUP__ attribute and connects the user to each one.
		// Unlike addOrRemoveUserToGroup, it removes nothing.
		List<String> groupList = new ArrayList<> ();
		attributes.forEach(attr -> {
			if(attr.getName().equals(ObjectClass.GROUP_NAME)) {
				groupList.addAll(MAPPER.convertValue(attr.getValue(), new TypeReference<List<String>>() {}));
			}
		});
		if (!groupList.isEmpty()) {
			groupTsoCommand(uid, groupList, connection, configuration);
		}
	}
	/**
	 * Getting Tso Group Command
	 * @param uid uid value of Object
	 * @param updateTeams groups need to fetch
	 * @param connection connection instance
	 * @param configuration connector configuration
	 */
	private static void groupTsoCommand(String uid, List<String> updateTeams, RacfConnection connection,
			RacfConfiguration configuration) {
		StringBuffer groupTso = new StringBuffer();
		// The base "CONNECT uid " is kept, and the buffer is cut back to it after each group, so
		// every request names a single group.
		groupTso.append("CONNECT").append(" ").append(commandName(uid)).append(" ");
		int groupLen = groupTso.length();
		updateTeams.forEach(group -> {
			groupTso.append("GROUP").append("(").append(operandValue(group)).append(")");
			Map<String, Object> groupResponse = connection.executeRequest(groupTso.toString());							
			String outputString = MAPPER.convertValue(groupResponse.get("output"),new TypeReference<List<String>>(){}).get(0);
			// Success is a first output line of one space, or a group the user was already
			// connected to. Any other answer throws and stops the remaining groups, leaving the
			// earlier connects in place.
			if (outputString.equals(" ") || outputString.contains("CONNECTION NOT MODIFIED")) {}
			else {
				logger.error("RACF group update operation failed: {0}", outputString);
				throw new ConnectorException(configuration.getMessage("ex.crud", outputString));
			}	
			groupTso.delete(groupLen, groupTso.length());
		});
	}

	/**
	* To get common Segment Data of attributes Set 
	* @param attributesToGet attributes to fetch
	* @param objectClass the object class
	* @return All segment info as String	
	*/
	public static String getSegmentInfoToFetch(String[] attributesToGet, ObjectClass objectClass) {
		// Builds the segment list to add to a listing command from the requested names. For
		// example, names of one segment alone give " TSO NORACF", while adding DATA drops NORACF.
		// A null or empty array gives an empty string.
		StringBuilder segments = new StringBuilder("");
		boolean baseNeeded = false; 
		if (attributesToGet != null) {
			for (String attrName : attributesToGet) {
				if (RacfConstants.RACF_BASE_ATTRIBUTES.contains(attrName) || attrName.equals("DATA")) {
					baseNeeded = true;
				} else if (attrName.contains("TME") && objectClass.getObjectClassValue().equals(ObjectClass.GROUP_NAME)) {
					segments.append(" ").append("TME");
				} else if (RacfConstants.RACF_OTHER_ATTRIBUTES.stream().noneMatch(attrName::contains)) {
					// an attribute of no segment, such as __ENABLE__ or SUBGROUP, comes from the base listing
					baseNeeded = true;
				} else {   
					RacfConstants.RACF_OTHER_ATTRIBUTES.forEach(segment -> {
						if(attrName.contains(segment)) {
							// A segment already in the string is not added again; the check is a
							// substring search over the whole string.
							if(!segments.toString().contains(segment)) {
								segments.append(" ").append(segment);
							}    
						}
					});
				}
			}
			// NORACF is added only when every requested name came from a segment, so the base
			// section is left out of the listing.
			if (!baseNeeded && attributesToGet.length != 0) {
				segments.append(" ").append("NORACF"); 
			}
		}
		return segments.toString();
	}


	/**
	 * Filtering userId as UID and Name as Username
	 * 
	 * @param createAttrs attr of the object
	 * @return uid of user
	 */
	public static String getUserId(Set<Attribute> createAttrs) {

		// The id comes from userId and the name from __NAME__. They must be equal, otherwise
		// creation is refused.
		final String uid = createAttrs.stream().filter(attr -> attr.getName().equals("userId")).findFirst()
				.map(attr -> AttributeUtil.getStringValue(attr)).map(Object::toString).orElse(null);
		final String name = createAttrs.stream().filter(attr -> attr.getName().equals(Name.NAME)).findFirst()
				.map(attr -> AttributeUtil.getStringValue(attr)).map(Object::toString).orElse(null);

		if (uid.equals(name))
			return uid;
		else {
			throw new ConnectorException("Uid and name must be same");
		}

	}

	/**
	 * Filtering GroupId as UID and Name as Name
	 * @param createAttrs attr of the object
	 * @return uid of group
	 */
	public static String getGroupId(Set<Attribute> createAttrs) {
		// As getUserId, but the id comes from GID, and getAsStringValue also accepts values that
		// are not strings.
		final String uid = createAttrs.stream().filter(attr -> attr.getName().equals("GID")).findFirst()
				.map(AttributeUtil::getAsStringValue).map(Object::toString).orElse(null);
		final String name = createAttrs.stream().filter(attr -> attr.getName().equals(Name.NAME)).findFirst()
				.map(AttributeUtil::getAsStringValue).map(Object::toString).orElse(null);

		if (uid.equals(name))
			return uid;
		else {
			throw new ConnectorException("Uid and name must be same");
		}
	} 

	/**
	 * Prepare the connector object of Search instance and calls the results handler result handler
	 * @param responseList list object
	 * @param resultsHandler result handler instance
	 * @param attributesToGet required attributes to get
	 * @param objectClass the object class
	 * @return false when the results handler asked to stop
	 */
	public static boolean generateConnectorObject(List<Map<String, Object>> responseList, ResultsHandler resultsHandler, String[] attributesToGet, ObjectClass objectClass) {
		// Objects are built and handed over one at a time, in list order.
		for (Map<String, Object> attributes : responseList) {
			try {
				final ConnectorObject connectorObject = buildConnectorObject(attributes, objectClass, attributesToGet);
				logger.ok("Connector object {0}",connectorObject.getAttributes());
				// When the handler returns false, the loop stops and no further maps are built.
				if (!resultsHandler.handle(connectorObject))
					return false;
			} catch (Exception ex) {
				// Any exception from building or handling, a ConnectorException included, is
				// logged and rethrown wrapped in a new ConnectorException that carries the same
				// message.
				logger.error("Issue on creating connector object {0}",ex.getMessage());
				throw new ConnectorException(ex.getMessage(), ex);
			}
		}
		return true;
	}

	/**
	 * Remove unknownusers from list
	 * 
	 * @param userList list of attributes
	 * @return list object
	 */
	public static List<String> removeUnKnownUsers(List<String> userList) {
		// The listed entries are removed only when all of them are present; if any one is missing,
		// the list is left as it is. Removal changes the list that was passed in.
		if (userList.containsAll(RacfConstants.UNKNOWNUSERS)) {
			userList.removeAll(RacfConstants.UNKNOWNUSERS);
		}
		return userList;
	}

	/**
	 * Find all operation building user list by main account
	 * and collect the results and builds connector object
	 * 
	 * @param userList 		to fetch
	 * @param handler IconnectorOperation result
	 * @param attributesToGet required attributes of object class
	 * @param objectClass the object Class
	 */
	public static void buildFilterResponse(List<String> userList, ResultsHandler handler, String[] attributesToGet, ObjectClass objectClass) {
		// Splits a multi-object listing into one block per object, parses each block with
		// buildUserMap or buildGroupMap, and passes the results to generateConnectorObject.
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		List<List<String>> userData = new ArrayList<>();
		List<Integer> indexList = new ArrayList<> ();
		for (int i = 0; i < userList.size(); i++) {
			// Accounts start at lines containing USER= and groups at lines containing INFORMATION
			// FOR GROUP.
			if (objectClass.getObjectClassValue().equals(ObjectClass.ACCOUNT_NAME)) {
				if (userList.get(i).contains("USER=")) {
					indexList.add(i);
				}
			} else {
				if (userList.get(i).contains("INFORMATION FOR GROUP")) {
					indexList.add(i);
				}
			}
		}
		// Split the response into one block per object using the indexes
		if (indexList.size() > 1) {
			// Each block runs from its header to the line before the one preceding the next
			// header, and the last block runs to the end. With headers at 0, 10 and 20 in 30
			// lines, the blocks are 0 to 8, 10 to 18 and 20 to 29.
			for (int i = 0; i < indexList.size(); i++) {
				if (i == 0) {
					userData.add(userList.subList(i, indexList.get(i + 1) - 1));
				} else {
					if ((i + 1) < indexList.size()) {
						userData.add(userList.subList(indexList.get(i), indexList.get(i + 1) - 1));
					} else {
						userData.add(userList.subList(indexList.get(i), userList.size()));
					}
				}
			}
		} else {
			// With one header or none, the whole listing is parsed as one object.
			userData.add(userList);
		}
		// Parsing is chosen by object class: ACCOUNT uses buildUserMap and any other class uses
		// buildGroupMap.
		if(objectClass.getObjectClassValue().equals(ObjectClass.ACCOUNT_NAME)) {
			userData.forEach(user -> {
				users.add(buildUserMap(user));						
			});
		} else {
			userData.forEach(user -> {
				users.add(buildGroupMap(user));				
			});
		}
		// To build and process Connector Objects  
		generateConnectorObject(users, handler, attributesToGet, objectClass);
	}  

	/**
	 * Method to handle racf errors 
	 * @param responses list of response strings
	 * @param configuration connector configuration
	 */

	public static void racfErrorHandler(List<String> responses, RacfConfiguration configuration) {
		// Only the first response line is tested for errors, while every line is logged when the
		// first is not empty.
		String response = responses.get(0);
		if (!response.equals("")) {
			responses.forEach(line -> {
				logger.info(line);
				if (line.contains("ICH21022I 'REVOKE' IGNORED")) {
					logger.info(line); 
				}
			});
		}
		// An unable-to-locate message is reported as an unknown id before the general keyword
		// check runs.
		if (response.contains("ICH21009I UNABLE TO LOCATE")) { 
			throw new ConnectorException(configuration.getMessage("ex.unknownId", response));
		}
		// The upper-cased first line is tested against each error keyword, and the first match
		// throws with ex.crud.
		RacfConstants.RACF_ERROR_KEYWORS.forEach(errorKeyword -> {
			if (response.toUpperCase().contains(errorKeyword)) {
				logger.error("RACF crud operation failed: {0}", response);
				throw new ConnectorException(configuration.getMessage("ex.crud", response));}

		});
	}
	/**
	 * Wraps a single user id in the format of a search response
	 * @param id the user id
	 * @return output
	 */
	public static Map<String, Object> getSingleUser (String id) {
		// Wraps the id in the output map shape that the search path reads, holding a map with the
		// single key USER.
		Map<String, Object> output = new HashMap<String, Object>();
		Map<String, String> user = new HashMap<String, String>();
		user.put("USER", id);
		output.put("output", user);
		return output;
	}
	/**
	 * Add Dynamic Schema attributes for both USER and GROUP
	 * @param objectClass object class
	 * @param configuration connector configuration
	 * @param attributes list of attributes added to connector schema
	 * @return the attributes with the segment attributes added
	 */
	public static Set<String> dynamicSchema(ObjectClass objectClass, RacfConfiguration configuration, Set<String> attributes) {  
		// Adds the schema attributes of each segment named in the configuration to the given set,
		// changes that set in place and returns it. With no segments configured, the set comes
		// back as given.
		if (configuration.getSegments() != null) {
			// Names are split on commas without trimming, so " TSO" with a leading space is not
			// recognized.
			final String[] segments = configuration.getSegments().split(",");
			for(String segment : segments) { 
				// A name that is neither a known segment nor contains TME is logged and skipped.
				if (!RacfConstants.RACF_OTHER_ATTRIBUTES.contains(segment) && !segment.contains("TME")) {
					logger.warn("Unknown segments");
				} else { 
					switch (segment) {
					case "TSO": 
						attributes.addAll(RacfConstants.RACF_TSO_SCHEMA_ATTRS);
						break;
					case "CICS":
						attributes.addAll(RacfConstants.RACF_CICS_SCHEMA_ATTRS);
						break;
					case "NETVIEW":
						attributes.addAll(RacfConstants.RACF_NETVIEW_SCHEMA_ATTRS);
					    break;
					case "PROXY":
						attributes.addAll(RacfConstants.RACF_PROXY_SCHEMA_ATTRS);
						break;
					// Groups get only the segment's GID attribute for OVM and OMVS, while accounts
					// get the full attribute list.
					case "OVM":
						if (ObjectClass.ACCOUNT.equals(objectClass)) {
							attributes.addAll(RacfConstants.RACF_OVM_SCHEMA_ATTRS);
						} else {
							attributes.add("OVM_GID");
						} 
					    break;
					case "OMVS": 
						if (ObjectClass.ACCOUNT.equals(objectClass)) {
							attributes.addAll(RacfConstants.RACF_OMVS_SCHEMA_ATTRS);
						} else {
							attributes.add("OMVS_GID");
						}
						break;
					case "OPERPARM":
						attributes.addAll(RacfConstants.RACF_OPERPARM_SCHEMA_ATTRS);
					    break;
					case "WORKATTR":
						attributes.addAll(RacfConstants.RACF_WORKATTR_SCHEMA_ATTRS);
						break;
					case "LNOTES":
						attributes.addAll(RacfConstants.RACF_LNOTES_SCHEMA_ATTRS);
						break;
					case "NDS":
						attributes.addAll(RacfConstants.RACF_NDS_SCHEMA_ATTRS);
						break;
					case "LANGUAGE":
						attributes.addAll(RacfConstants.RACF_LANGUAGE_SCHEMA_ATTRS);
						break;
					case "KERB":
						attributes.addAll(RacfConstants.RACF_KERB_SCHEMA_ATTRS);
						break;
					case "DCE":
						attributes.addAll(RacfConstants.RACF_DCE_SCHEMA_ATTRS);
						break;
					case "TME":
						attributes.add("TME_ROLES");
						break;
					// Any accepted name that matches no case adds the DFP attributes, so DFP
					// itself arrives here, and so would any other accepted name without its own
					// case.
					default: 
						attributes.addAll(RacfConstants.RACF_DFP_SCHEMA_ATTRS);
					}
				} 
			}
		}  
		return attributes;
	} 
}
