/*
 * Carries out the RACF connector operations by turning framework calls into RACF command strings,
 * sending them through RacfConnection and reading back the output lines. init must run first,
 * because it keeps the configuration and builds the connection that every other operation uses.
 * schema describes the account and group classes from RacfConstants plus attributes from
 * RacfUtility.dynamicSchema, and create and update check their payloads against that schema.
 * executeQuery runs a single LISTUSER or LISTGRP for a translated filter; without a filter, it
 * lists every id with SEARCH, fetches each one and hands the results to the handler page by page.
 * Create, update and delete pass the command output to RacfUtility.racfErrorHandler and rethrow
 * any failure wrapped as a ConnectorException.
 */
package org.braledex.openicf.connectors.racf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.openicf.connectors.racf.util.RacfConnection;
import org.braledex.openicf.connectors.racf.util.RacfConstants;
import org.braledex.openicf.connectors.racf.util.RacfFilterTranslator;
import org.braledex.openicf.connectors.racf.util.RacfUtility;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfoBuilder;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.ObjectClassInfo;
import org.identityconnectors.framework.common.objects.ObjectClassInfoBuilder;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Schema;
import org.identityconnectors.framework.common.objects.SchemaBuilder;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.SchemaOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

@ConnectorClass(displayNameKey = "connector.displayName", configurationClass = RacfConfiguration.class)
public class RacfConnector
		implements Connector, SchemaOp, CreateOp, UpdateOp, TestOp, SearchOp<String>, DeleteOp {

	private static final Log logger = Log.getLog(RacfConnector.class);
	private RacfConfiguration configuration;
	private RacfConnection connection;
	/**
	 * The field is static, so a schema held here is shared by every connector instance loaded by
	 * the same class loader, and schema returns it whenever it is non-null.
	 */
	private static Schema schema = null;
	/**
	 * A single shared Jackson mapper converts the output entry of each response into either a list
	 * of lines or a map.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Need this in order to use Connector Framework to create an instance of your
	 * connector with the configuration properties set in the InitializeApiOp with
	 * configuration values used to initialize the connector and the init() method
	 * will hold the body of your code to initialize the connector
	 */
	@Override
	public void init(Configuration config) {
		// The cast assumes the framework passes the RacfConfiguration named in the class
		// annotation; any other type throws ClassCastException.
		this.configuration = (RacfConfiguration) config;
		this.connection = new RacfConnection(configuration);
	}

	/**
	 * Need this in order to use Connector Framework to create an instance of your
	 * connector with the configuration properties set in the InitializeApiOp with
	 * this you can get all the configuration values for the initialized connector
	 */
	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Test operation to validate RACF connectivity
	 */
	@Override
	public void test() {
		logger.info("RACF test operation");
		// The test passes as long as the request returns; its output is not inspected here.
		connection.executeRequest("LISTUSER");
	}

	/**
	 * Builds the RACF schema, adding attributes fetched dynamically from the
	 * target resource.
	 */
	@Override
	public Schema schema() {
		logger.ok("RACF schema");
		if (schema != null) {
			return schema;
		}

		ObjectClassInfoBuilder accountObjectInfoBuilder = new ObjectClassInfoBuilder();
		accountObjectInfoBuilder.setType(ObjectClass.ACCOUNT_NAME);

		// Start from the required and optional account attributes
		Set<String> attributes = new HashSet<>();
		// A HashSet drops any attribute that appears in both the required and the optional list,
		// so each attribute is described once.
		attributes.addAll(RacfConstants.RACF_REQUIRED_ATTRIBUTES);
		attributes.addAll(RacfConstants.RACF_OPTIONAL_ATTRIBUTES);

		// Receives the mutable set, so any attribute added here before the loop becomes an account
		// attribute as well.
		RacfUtility.dynamicSchema(ObjectClass.ACCOUNT, configuration, attributes);

		// Build the schema
		attributes.forEach(attr -> {
			AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
			attributeBuilder.setName(attr);
			attributeBuilder.setType(RacfUtility.getAttributeType(attr));
			// Each flag comes from membership in a RacfConstants list. For example, an attribute
			// in the required list is marked required, and one missing from the non-creatable list
			// is marked createable.
			attributeBuilder.setCreateable(!RacfConstants.RACF_NONCREATEABLE_ATTRIBUTES.contains(attr));
			attributeBuilder.setUpdateable(!RacfConstants.RACF_NONUPDATABLE_ATTRIBUTES.contains(attr));
			attributeBuilder.setRequired(RacfConstants.RACF_REQUIRED_ATTRIBUTES.contains(attr));
			// The password can be written but is never returned on a read.
			attributeBuilder.setReadable(!attr.equals(OperationalAttributes.PASSWORD_NAME));
			attributeBuilder.setReturnedByDefault(!RacfConstants.RACF_NON_RETURN_BY_DEFAULT_ATTRIBUTES.contains(attr));
			attributeBuilder.setMultiValued(RacfConstants.RACF_MULTIVALUED_ATTRIBUTES.contains(attr));
			accountObjectInfoBuilder.addAttributeInfo(attributeBuilder.build());
		});

		// Build group object class schema
		ObjectClassInfoBuilder groupObjectInfoBuilder = new ObjectClassInfoBuilder();
		groupObjectInfoBuilder.setType(ObjectClass.GROUP_NAME);
		Set<String> groupAttributes = new HashSet<>(RacfConstants.RACF_GROUP_ATTRIBUTES);

		RacfUtility.dynamicSchema(ObjectClass.GROUP, configuration, attributes);

		groupAttributes.forEach(attr -> {
			AttributeInfoBuilder attributeBuilder = new AttributeInfoBuilder();
			attributeBuilder.setName(attr);
			attributeBuilder.setType(RacfUtility.getAttributeType(attr));
			// GID is the only group attribute marked required.
			attributeBuilder.setRequired("GID".equals(attr));
			attributeBuilder.setCreateable(RacfConstants.RACF_GROUP_CREATABLE_ATTRIBUTES_ALL.contains(attr));
			// UNIVERSAL can be set on create but not changed afterwards; every other creatable
			// group attribute is updatable too.
			attributeBuilder.setUpdateable(
					RacfConstants.RACF_GROUP_CREATABLE_ATTRIBUTES_ALL.contains(attr) && !attr.equals("UNIVERSAL"));
			// Only SUBGROUP and Users are marked as holding several values.
			attributeBuilder.setMultiValued("SUBGROUP".equals(attr) || "Users".equals(attr));

			groupObjectInfoBuilder.addAttributeInfo(attributeBuilder.build());
		});

		ObjectClassInfo groupObjectClass = groupObjectInfoBuilder.build();

		SchemaBuilder schemaBuilder = new SchemaBuilder(RacfConnector.class);
		schemaBuilder.defineObjectClass(groupObjectClass);
		ObjectClassInfo accountObjectClassInfo = accountObjectInfoBuilder.build();
		schemaBuilder.defineObjectClass(accountObjectClassInfo);
		// Drops the per-operation class lists that defineObjectClass filled in, so only the
		// operations in ACCOUNT_OPERATIONS end up supporting the two classes.
		schemaBuilder.clearSupportedObjectClassesByOperation();
		RacfConstants.ACCOUNT_OPERATIONS.forEach(operation -> {
			schemaBuilder.addSupportedObjectClass(operation, accountObjectClassInfo);
			schemaBuilder.addSupportedObjectClass(operation, groupObjectClass);
		});

		return schemaBuilder.build();
	}

	/**
	 * Create Filter Translator for RACF
	 */
	@Override
	public FilterTranslator<String> createFilterTranslator(ObjectClass objectClass, OperationOptions options) {
		// Rejects an unsupported class before the search starts; the string the translator
		// produces becomes the filter argument of executeQuery.
		RacfUtility.validateObjectClass(objectClass, configuration);
		return new RacfFilterTranslator();
	}

	/**
	 * Search/filter operation
	 */
	@Override
	public void executeQuery(ObjectClass objectClass, String filter, ResultsHandler handler, OperationOptions options) {
		logger.ok("RACF search operation");

		// Collects one map per object for the current page; the list is flushed to the handler and
		// replaced when the page ends.
		List<Map<String, Object>> resultList = new ArrayList<>();

		// Fetching the advanced attribute to run for specific segments
		String segments = RacfUtility.getSegmentInfoToFetch(options.getAttributesToGet(), objectClass);

		// With a filter, one command is run for the translated expression; without one, every id
		// is enumerated in the branch below.
		if (filter != null) {
			String filtercommand;

			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				// For example, a filter string JDOE gives LISTUSER (JDOE), followed by any segment
				// keywords.
				filtercommand = "LISTUSER (" + filter + ")";
				if (segments != null) {
					filtercommand = filtercommand + segments;
				}

			} else {
				filtercommand = "LISTGRP (" + filter + ")";
				filtercommand = filtercommand + segments;
			}

			Map<String, Object> responseMap = connection.executeRequest(filtercommand);
			// The output entry is read as a list of text lines, which buildFilterResponse parses
			// into connector objects for the handler.
			List<String> responseList = MAPPER.convertValue(responseMap.get("output"), new TypeReference<List<String>>() {
			});
			if (responseList == null) {
				// a lookup of an id that is not there answers 404 with no output: no result
				return;
			}

			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				RacfUtility.buildFilterResponse(responseList, handler, options.getAttributesToGet(), objectClass);
			} else {
				RacfUtility.buildFilterResponse(responseList, handler, options.getAttributesToGet(), objectClass);
			}
		} else {
			// Lists all ids first, then fetches each id inside the requested window with one
			// request per id.
			List<String> objectList = new ArrayList<>();
			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				Map<String, Object> responseMap = connection.executeRequest("SEARCH CLASS(USER)");
				objectList = RacfUtility.getAllSearchResponse(responseMap);
				// Only user ids pass through removeUnKnownUsers before paging; group ids are used
				// as listed.
				RacfUtility.removeUnKnownUsers(objectList);
			} else if (ObjectClass.GROUP.equals(objectClass)) {
				Map<String, Object> responseMap = connection.executeRequest("SEARCH CLASS(GROUP)");
				objectList = RacfUtility.getAllSearchResponse(responseMap);
			}

			Integer offset = RacfConstants.DEFAULT_OFFSET;
			Integer pageSize = RacfConstants.DEFAULT_LIMIT;

			// Validations for pagination
			if (options.getPageSize() != null) {
				pageSize = options.getPageSize();
				// A size outside the allowed range is replaced by DEFAULT_LIMIT rather than moved
				// to the nearest bound.
				if (pageSize > RacfConstants.MAX_LIMIT) {
					logger.warn("Exceeds maximum page size limit {0}", pageSize);
					pageSize = RacfConstants.DEFAULT_LIMIT;
				}

				if (pageSize < RacfConstants.MIN_LIMIT) {
					logger.warn("Minimum page size limit should be greater than {0}", pageSize);
					pageSize = RacfConstants.DEFAULT_LIMIT;
				}

				if (options.getPagedResultsOffset() != null) {
					offset = options.getPagedResultsOffset();
					// The offset is used as a zero-based index into objectList, and a negative
					// value is reset to DEFAULT_OFFSET.
					if (offset < 0) {
						logger.warn("Minimum page size offset should be greater than {0}", offset);
						offset = RacfConstants.DEFAULT_OFFSET;
					}
				}
			}

			logger.info("Pagesize {0} and offset {1}", pageSize, offset);
			// pageEnd is one past the last index of the page. For example, offset 3, page size 3
			// and 10 ids give pageEnd 6, so ids 3, 4 and 5 are fetched and flushed at i == 5. An
			// offset of 10 or more skips the loop and returns nothing.
			int pageEnd = offset + pageSize;
			long count = objectList.size();
			for (int i = offset; i < count; i++) {
				String id = objectList.get(i);
				Map<String, Object> objectMap;
				if (ObjectClass.ACCOUNT.equals(objectClass)) {
					// Without requested attributes a user is loaded through
					// RacfUtility.getSingleUser; with them, a LISTUSER command carrying the
					// segment keywords is sent.
					if (options.getAttributesToGet() == null) {
						objectMap = RacfUtility.getSingleUser(id);
					} else {
						objectMap = connection.executeRequest("LISTUSER " + id + segments);
					}

				} else {
					objectMap = connection.executeRequest("LISTGRP " + id + segments);
				}
				List<String> outputLines = new ArrayList<>();
				// Only these cases have their output parsed as text lines; in the plain user case,
				// the output is read as a map in the branch below.
				if (options.getAttributesToGet() != null || ObjectClass.GROUP.equals(objectClass)) {
					outputLines = MAPPER.convertValue(objectMap.get("output"), new TypeReference<List<String>>() {
					});
				}

				Map<String, Object> responseMap;
				if (ObjectClass.ACCOUNT.equals(objectClass)) {

					if (options.getAttributesToGet() == null) {
						responseMap = MAPPER.convertValue(objectMap.get("output"), new TypeReference<Map<String, Object>>() {});
					} else {
						responseMap = RacfUtility.buildUserMap(outputLines);
					}

				} else {
					responseMap = RacfUtility.buildGroupMap(outputLines);
				}
				resultList.add(responseMap);

				// At the last index of the current page, the collected maps go to the handler, and
				// a false return from generateConnectorObject stops the search.
				if (i == (pageEnd - 1)) {
					if (!RacfUtility.generateConnectorObject(resultList, handler, options.getAttributesToGet(), objectClass)) {
						break;
					}

					// A page size set by the caller means exactly one page is returned. Without
					// one, the window moves forward by pageSize and a fresh list starts the next
					// chunk.
					if (options.getPageSize() != null && options.getPageSize() > 0) {
						break;
					}
					pageEnd += pageSize;
					resultList = new ArrayList<>();
				} else if (i == (count - 1)) {
					RacfUtility.generateConnectorObject(resultList, handler, options.getAttributesToGet(), objectClass);
				}
			}

		}

	}

	/**
	 * Create operation
	 */
	@Override
	public Uid create(ObjectClass objectClass, Set<Attribute> createAttrs, OperationOptions options) {
		logger.ok("RACF create operation");
		RacfUtility.validateObjectClass(objectClass, configuration);
		// Starts as null so the error log can still print an id when the failure comes before the
		// id is read.
		String uid = null;

		try {
			logger.info("Create attributes {0}", createAttrs);
			RacfUtility.validateRequestPayload(objectClass, createAttrs, configuration, schema());
			String tsoCommand;
			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				// The id is taken from the attributes so it can be returned as the Uid and used in
				// the follow-up commands.
				uid = RacfUtility.getUserId(createAttrs);
				tsoCommand = RacfUtility.buildRequestPayload("CREATE", uid, createAttrs, configuration, connection);
			} else {
				uid = RacfUtility.getGroupId(createAttrs);
				tsoCommand = RacfUtility.buildRequestPayloadGroup("CREATE", uid, createAttrs, configuration,
						connection);
			}

			Map<String, Object> responseMap = connection.executeRequest(tsoCommand);
			List<String> responseList = MAPPER.convertValue(responseMap.get("output"), new TypeReference<List<String>>() {
			});
			// Runs before the revoke and group steps, so a failed create stops here and those
			// steps are not attempted.
			RacfUtility.racfErrorHandler(responseList, configuration);

			// When the enable attribute is present and false, the new entry is revoked with a
			// separate ALTUSER command; when it is absent, the entry stays as created.
			Attribute status = createAttrs.stream().filter(attr -> attr.getName().equals(OperationalAttributes.ENABLE_NAME)).findFirst().orElse(null);
			if (status != null && !AttributeUtil.getBooleanValue(status)) {
				connection.executeRequest("ALTUSER " + uid + " REVOKE");
			}

			// Group memberships are applied last, once the entry exists.
			RacfUtility.groupAssignments(uid, createAttrs, connection, configuration);
			logger.info("User created successfully {0}", uid);
		} catch (Exception e) {
			logger.error("RACF user creation failed with id: {0} while performing POST, because of the exception: {1}", uid, RacfUtility.getErrorTrace(e));
			// Any failure, including a failed payload validation, is logged with the id and
			// rethrown wrapped.
			throw ConnectorException.wrap(e);
		}
		return new Uid(uid);
	}

	/**
	 * Update operation
	 */
	@Override
	public Uid update(ObjectClass objectClass, Uid uid, Set<Attribute> updateAttrs, OperationOptions options) {
		logger.ok("RACF update operation");
		RacfUtility.validateObjectClass(objectClass, configuration);
		try {
			logger.info("Update attributes {0}", updateAttrs);
			RacfUtility.validateRequestPayload(objectClass, updateAttrs, configuration, schema());
			String tso;
			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				// The existing uid value names the object, and the command is built from
				// updateAttrs.
				tso = RacfUtility.buildRequestPayload("UPDATE", uid.getUidValue(), updateAttrs, configuration, connection);
			} else {
				tso = RacfUtility.buildRequestPayloadGroup("UPDATE", uid.getUidValue(), updateAttrs, configuration, connection);
			}

			Map<String, Object> responseMap = connection.executeRequest(tso);
			List<String> responseList = MAPPER.convertValue(responseMap.get("output"), new TypeReference<List<String>>() {
			});

			RacfUtility.racfErrorHandler(responseList, configuration);
			logger.info("User updated successfully {0}", uid);
		} catch (Exception e) {
			logger.error("RACF user update failed with id: {0} while performing PUT, because of the exception: {1}", uid.getUidValue(), RacfUtility.getErrorTrace(e));
			throw ConnectorException.wrap(e);
		}
		// Returns the given Uid unchanged, since this method sends no rename.
		return uid;
	}

	/**
	 * Delete operation
	 */
	@Override
	public void delete(ObjectClass objectClass, Uid uid, OperationOptions options) {
		logger.ok("RACF delete operation");
		RacfUtility.validateObjectClass(objectClass, configuration);
		Map<String, Object> responseMap = new HashMap<>();

		try {
			// Users are removed with DELUSER and groups with DELGROUP, each naming the uid value.
			if (ObjectClass.ACCOUNT.equals(objectClass)) {
				responseMap = connection.executeRequest("DELUSER " + uid.getUidValue());
			} else if (ObjectClass.GROUP.equals(objectClass)) {
				responseMap = connection.executeRequest("DELGROUP " + uid.getUidValue());
			}
			List<String> responseList = MAPPER.convertValue(responseMap.get("output"), new TypeReference<List<String>>() {
			});

			// The output lines decide whether the deletion counts as failed, in which case it ends
			// up rethrown below.
			RacfUtility.racfErrorHandler(responseList, configuration);
			logger.info("User deleted successfully {0}", uid);
		} catch (Exception e) {
			logger.error("RACF user delete failed with id: {0} while performing DELETE, because of the exception: {1}", uid.getUidValue(), RacfUtility.getErrorTrace(e));
			throw ConnectorException.wrap(e);
		}

	}

	/**
	 * Drops the reference to the configuration.
	 */
	@Override
	public void dispose() {
		logger.info("RACF connector disposed");
		// Only the configuration reference is dropped; the shared HTTP client is closed by the
		// configuration's release, not here.
		configuration = null;
	}

}
