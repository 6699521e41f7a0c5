import org.bson.Document
import org.braledex.openicf.connectors.mongodb.MongoDBFilterVisitor
import org.braledex.openicf.connectors.mongodb.MongoDBUtils
import org.identityconnectors.framework.common.objects.Name

// The query names __NAME__ where the documents hold the name field.
def name = configuration.ICFName
def cursor = database.getCollection(objectClass.objectClassValue)
        .find(query == null ? new Document() : query.accept(MongoDBFilterVisitor.INSTANCE, [(Name.NAME): name]))
def sort = MongoDBUtils.sortKeysToBson(options.sortKeys)
if (sort != null) {
    cursor.sort(sort)
}
def projection = MongoDBUtils.attrsToGetToBson(options.attributesToGet, name)
if (projection != null) {
    cursor.projection(projection)
}
// The cookie counts the documents of the pages before.
if (options.pageSize) {
    cursor.skip(options.pagedResultsCookie ? options.pagedResultsCookie as int : 0).limit(options.pageSize)
}
int count = 0
for (Document document : cursor) {
    count++
    if (!handler.handle(MongoDBUtils.convertDocumentToConnectorObject(document, objectClass, name))) {
        break
    }
}
return MongoDBUtils.getSearchResult(options, count)
