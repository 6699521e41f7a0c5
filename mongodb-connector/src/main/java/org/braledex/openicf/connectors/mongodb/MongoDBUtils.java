/*
 * Converts between MongoDB documents and ICF objects in both directions. On the read side a
 * document's "_id" and name field become the Uid and Name, and convertBSONtoICF with processList
 * turns dates, binaries and UUIDs into strings and byte arrays, recursing through nested lists and
 * documents. sortKeysToBson, attrsToGetToBson and getSearchResult turn search options into sort
 * and projection Bson and a paged search result. On the write side DocumentBuilder collects
 * settings through chained calls and then build turns an attribute set into a document, wrapping
 * byte arrays, parsing configured date attributes and choosing between single values and lists.
 */
package org.braledex.openicf.connectors.mongodb;

import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.SortKey;
import org.identityconnectors.framework.common.objects.Uid;

public class MongoDBUtils {

    // SimpleDateFormat is not thread-safe, so each thread gets its own.
    private static final ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> {
        // Dates read from MongoDB are written as UTC text with a literal Z suffix.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });
    
    private MongoDBUtils() {}

    /**
     * Mutates the given document: the name field and "_id" are removed and the remaining values
     * are converted in place. The document must contain "_id", because its string form becomes the
     * Uid.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ConnectorObject convertDocumentToConnectorObject(Document document, ObjectClass objectClass,
            String name) {
        ConnectorObjectBuilder cob = new ConnectorObjectBuilder();
        cob.setObjectClass(objectClass);
        cob.setUid(document.get("_id").toString());
        // set name attr
        if (document.get(name) != null) {
            // The name field's string form becomes the Name and is removed so it is not added
            // again as an ordinary attribute.
            cob.setName(document.get(name).toString());
            document.remove(name);
        } else {
            // Without a non-null name field the Name falls back to the "_id" string, so the Name
            // and Uid hold the same text.
            cob.setName(document.get("_id").toString());
        }
        // "_id" is removed so it is not also returned as an ordinary attribute.
        document.remove("_id");
        document = convertBSONtoICF(document);
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            // Collections, including lists produced by processList, become multi-valued
            // attributes; any other value becomes a single-valued attribute.
            if (entry.getValue() instanceof Collection) {
                cob.addAttribute(entry.getKey(), (Collection) entry.getValue());
            } else {
                cob.addAttribute(entry.getKey(), entry.getValue());
            }
        }

        return cob.build();
    }
    
    /**
     * Builds a sort from the keys in order, so the first key is the primary sort; for example
     * [name ascending, age descending] gives orderBy(ascending("name"), descending("age")).
     * Returns null for a null or empty array.
     */
    public static Bson sortKeysToBson(SortKey[] sortKeys){
        if (null != sortKeys && sortKeys.length > 0){
            List<Bson> orderBy = new ArrayList<Bson>();
            for (int i = 0; i < sortKeys.length; i++){
                if(sortKeys[i].isAscendingOrder()){
                    orderBy.add(Sorts.ascending(sortKeys[i].getField()));
                } else {
                    orderBy.add(Sorts.descending(sortKeys[i].getField()));
                }
            }
            return Sorts.orderBy(orderBy);
        } else{
            return null;
        }
    }
    
    /**
     * Builds an inclusion projection from the requested attributes, or returns null for a null or
     * empty array. For example ["__UID__","__NAME__","mail"] with name "uid" gives
     * include("uid","mail").
     */
    public static Bson attrsToGetToBson(String[] attrsToGet, String name){
        if (attrsToGet !=null && attrsToGet.length > 0){
            List<String> include = new ArrayList<String>();
            for (int i = 0; i < attrsToGet.length; i++){
                // skip Uid
                if (Uid.NAME.equalsIgnoreCase(attrsToGet[i])){
                    // Uid is not listed because MongoDB includes "_id" in an inclusion projection
                    // unless it is excluded.
                    continue;
                } else if (Name.NAME.equalsIgnoreCase(attrsToGet[i])) {
                    if (name != null && !name.isEmpty()){
                        // This writes into the caller's array, so afterwards the entry holds the
                        // field name instead of __NAME__.
                        attrsToGet[i] = name;
                    }
                }
                // Names wrapped in double underscores, such as other operational attributes or an
                // unreplaced __NAME__, are left out of the projection.
                if (attrsToGet[i].startsWith("__") && attrsToGet[i].endsWith("__")){
                    continue;
                }
                include.add(attrsToGet[i]);
            }
            return Projections.include(include);
        } else {
            return null;
        }
    }
    
    /**
     * Only the page-size mode without an offset produces a cookie. The cookie counts records
     * returned so far: page size 10, incoming cookie "20" and a full page of 10 gives "30", with
     * -1 remaining results. A page shorter than the page size, or any other mode, gives a result
     * without a cookie.
     */
    public static SearchResult getSearchResult(OperationOptions options, int count) {
        Integer page = options.getPageSize();
        Integer offset = options.getPagedResultsOffset();
        if (page != null && page > 0 && (offset == null || offset == 0)) {
            long cookie = page;
            if (options.getPagedResultsCookie() != null) {
                // The incoming cookie must be decimal text, since Long.parseLong throws on
                // anything else.
                cookie += Long.parseLong(options.getPagedResultsCookie());
            }
            // A full page is taken to mean more may follow; a short page ends paging.
            if (count == page) {
                return new SearchResult(Long.toString(cookie), -1);
            }
        }
        return new SearchResult();
    }
    
    /**
     * Converts values in place and returns the same document. Only values of existing keys are
     * replaced, so the key set does not change while it is being iterated. Values of other types
     * are left as they are.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Document convertBSONtoICF(Document document) {
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            Object value =  entry.getValue();
            if(value instanceof Date) {
                // The per-thread formatter is used, so concurrent calls do not share one
                // SimpleDateFormat.
                document.replace(entry.getKey(), df.get().format(value));
            } else if (value instanceof Binary) {
                document.replace(entry.getKey(), ((Binary)value).getData());
            } else if (value instanceof UUID) {
                document.replace(entry.getKey(), ((UUID) value).toString());
            } else if (value instanceof List) { 
                //Lists can be nested, so need to process each element in case it's a date...
                document.replace(entry.getKey(), processList((List) value));
            } else if (value instanceof Document) {
                // Nested documents are converted in place by recursion.
                document.replace(entry.getKey(), convertBSONtoICF((Document) value));
            }
        }
        
        return document;
    }   
    
    /**
     * Process each List and check for date/binary/uuid and convert to ICF if required
     * 
     * @param list a list from a document
     * @return a list which has been processed 
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List processList(List<Object> list) {
        // Builds a new list instead of changing the given one; values of other types are copied
        // unchanged.
        List<Object> lst = new ArrayList<Object>();
        
        for (Object value : list) {
            if (value instanceof Date) {
                lst.add(df.get().format(value));
            } else if (value instanceof Binary) {
                lst.add(((Binary) value).getData());
            } else if (value instanceof UUID) {
                lst.add(((UUID) value).toString());
            } else if (value instanceof List) {
                lst.add(processList((List) value));
            } else if (value instanceof Document) {
                lst.add(convertBSONtoICF((Document) value));
            } else {
                lst.add(value);
            }
        }
        
        return lst;
    }
    
    /**
     * Fluent builder for a document to write to MongoDB: the with and include methods set options
     * and return the builder, and build reads them all. Each build call creates a new date parser
     * from the current format and zone, and formatMap relies on that parser, so formatMap only
     * works when called from build.
     */
    public static class DocumentBuilder {

        /**
         * The caller's attribute set, kept by reference and read only in build.
         */
        private final Set<Attribute> attributes;
        
        // Defaults
        private boolean includeNullValue = false;
        private boolean includeEmptyList = false;
        /**
         * Becomes true once a non-empty date list or a non-blank date name is given; nothing in
         * the builder sets it back to false.
         */
        private boolean useDateAttributes = false;
        private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        private String timeZone = "UTC";
        private String icfName = "name";
        private ObjectId id = null;
        private List<String> dateAttributes = null;
        /**
         * Attributes named here keep list form even when they hold a single value.
         */
        private List<String> arrayAttributes = new ArrayList<String>();
        /**
         * Set by build only when date attributes are in use, and shared with formatMap.
         */
        private DateFormat dfmt = null;
        private MongoDBConfiguration configuration = null;

        public DocumentBuilder(Set<Attribute> attributes) {
            this.attributes = attributes;
        }

        /**
         * Set the time zone attributes are written to. Default is UTC.
         *
         * @param tmz
         * @return
         */
        public DocumentBuilder withTimeZone(String tmz) {
            this.timeZone = tmz;
            return this;
        }

        /**
         * Set date format used for writing.
         *
         * @param format
         * @return
         */
        public DocumentBuilder withDateFormat(String format) {
            this.dateFormat = format;
            return this;
        }

        /**
         * Set date attributes to process.
         *
         * @param dateAttributes
         * @return
         */
        public DocumentBuilder withDateAttributes(List<String> dateAttributes) {
            this.dateAttributes = dateAttributes;
            // A null or empty list does not turn date handling on.
            if (dateAttributes != null && !dateAttributes.isEmpty()) {
                this.useDateAttributes = true;
            }
            return this;
        }
        
        
        /**
         * Set array attributes to process.
         *
         * @param arrayAttributes
         * @return
         */
        public DocumentBuilder withArrayAttributes(List<String> arrayAttributes) {
            this.arrayAttributes = arrayAttributes;
            return this;
        }

        /**
         * Add a date attribute to dateAttributes.
         *
         * @param dateAttribute
         * @return
         */
        public DocumentBuilder withDateAttribute(String dateAttribute) {
            if (StringUtil.isNotBlank(dateAttribute)) {
                // The list is created on first use; if a list was passed to withDateAttributes,
                // the name is added to that caller's list.
                if (dateAttributes == null) {
                    dateAttributes = new ArrayList<String>();
                }
                dateAttributes.add(dateAttribute);
                useDateAttributes = true;
            }
            return this;
        }

        /**
         * Determine if attributes with null value get written. If set to false
         * the attribute is completely ommited and not included in the submitted
         * document. Default is false.
         *
         * @param includeNullValue
         * @return
         */
        public DocumentBuilder includeNullValue(boolean includeNullValue) {
            this.includeNullValue = includeNullValue;
            return this;
        }

        /**
         * Determine if attributes with empty list [] value get written. If set
         * to true empty list are written to mongoDB as empty lists [].
         *
         * @param includeEmptyList
         * @return
         */
        public DocumentBuilder includeEmptyList(boolean includeEmptyList) {
            this.includeEmptyList = includeEmptyList;
            return this;
        }

        /**
         * Field the ICF name attribute is written to. Blank values are ignored;
         * default is "name".
         *
         * @param icfName
         * @return
         */
        public DocumentBuilder withICFName(String icfName) {
            if (StringUtil.isNotBlank(icfName)) {
                this.icfName = icfName;
            }
            return this;
        }

        /**
         * Id written as "_id". A new one is generated when not set.
         *
         * @param id
         * @return
         */
        public DocumentBuilder withId(ObjectId id) {
            this.id = id;
            return this;
        }

        /**
         * Build objectclass documents constrains based onto defined rules.
         *
         * @return
         */
        public Document build() {

            Document document = new Document();
            
            // A supplied id is written as is; otherwise a new ObjectId is generated, so each built
            // document has an "_id".
            if (id != null) {
                document.put("_id", id);
            } else {
                document.put("_id", ObjectId.get());
            }
            
            if (useDateAttributes) {
                // Date values are parsed with the configured format and zone, by default UTC with
                // a literal Z.
                dfmt = new SimpleDateFormat(dateFormat);
                dfmt.setTimeZone(TimeZone.getTimeZone(timeZone));
            }
            
            for (Attribute attr : attributes) {

                // A null value collection is written as null only when null values are included;
                // otherwise the attribute is left out.
                if (attr.getValue() != null) {
                    
                    if (attr.getValue().size() == 0) {
                        
                        if (includeEmptyList) {
                            // Empty lists are written as the attribute's own empty collection, or
                            // skipped by default.
                            document.put(attr.getName(), attr.getValue());
                        } else {
                            continue;
                        }
                    } else {

                        List<Object> values = new ArrayList<Object>();
                        for (Object value : attr.getValue()) {
                        
                            //check if is map
                            if (value instanceof Map) {
                            
                                // Maps are processed by formatMap, which changes the map in place
                                // and returns it.
                                values.add(formatMap((Map<Object, Object>) value));
                                
                            } else if (value instanceof byte[]) {
                                
                                // Byte arrays are wrapped as BSON Binary so they are stored as
                                // binary data.
                                values.add(new Binary((byte[]) value));
                            } else {

                                // Values of date attributes are parsed as strings with the
                                // configured format and zone. A value that fails to parse is left
                                // out of the stored values; a null value is kept as null.
                                if (value != null && useDateAttributes && dateAttributes.contains(attr.getName())) {
                                    try {
                                        values.add(dfmt.parse((String) value));
                                    } catch (ParseException ex) {}
                                } else {
                                    values.add(value);
                                }
                                
                            }
                        }
                        
                        // A single value is stored as a scalar unless the attribute is listed as
                        // an array attribute; for example ["a"] becomes "a", or ["a"] for an array
                        // attribute. A single null is written only when null values are included,
                        // as [null] for array attributes and null otherwise.
                        if (values.size() == 1) {
                            
                            if (values.get(0) == null) {
                                
                                if (includeNullValue) {
                                    if (arrayAttributes.contains(attr.getName())) {
                                        document.put(attr.getName(), values);
                                    } else {
                                        document.put(attr.getName(), null);
                                    }
                                }
                            } else {
                                if (arrayAttributes.contains(attr.getName())) {
                                    document.put(attr.getName(), values);
                                } else {
                                    document.put(attr.getName(), values.get(0));
                                }
                            }
                        } else {
                            // Two or more values are always stored as a list. A single date value
                            // that fails to parse leaves the list empty, so that attribute is
                            // written as an empty list here.
                            document.put(attr.getName(), values);
                        }
                    }
                    
                } else {
                    if (includeNullValue) {
                        document.put(attr.getName(), null);
                    }
                }
            }
            
            // The __NAME__ value is moved to the configured field, so with the default a __NAME__
            // of "jdoe" is stored as "name":"jdoe". The value is read as a string.
            if (document.containsKey(Name.NAME)) {
                String name = document.getString(Name.NAME);
                document.remove(Name.NAME);
                document.put(icfName, name);
            }
            
            return document;
        }

        /**
         * Process a map to check sub attributes recursively
         *
         * @param map
         * @return
         */
        @SuppressWarnings("unchecked")
        private Map<Object, Object> formatMap(Map<Object, Object> map) {

            // Changes the given map in place, replacing values of existing keys only, and returns
            // the same map. Date names are matched against keys at every nesting depth, so with
            // dateAttributes ["created"] both a top-level and a nested "created" string are
            // parsed.
            for (Object key : map.keySet()) {

                Object value = map.get(key);

                // Nested maps are handled with the same rules, at any depth.
                if (value instanceof Map) { //Nested maps are processed recursively
                    map.replace(key, formatMap((Map<Object, Object>) value));
                } else if (value instanceof byte[]) {
                    
                    map.replace(key, new Binary((byte[]) value));
                } else { //Once at the bottom leaf, process the date attribute identified

                    // A date value that fails to parse keeps its original string.
                    if (value != null && useDateAttributes && dateAttributes.contains(key)) {
                        try {
                            map.replace(key, dfmt.parse((String) value));
                        } catch ( ParseException ex) {}
                    }
                }
            }
            return map;
        }
    }
}
