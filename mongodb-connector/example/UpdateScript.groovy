import org.bson.Document
import org.braledex.openicf.connectors.mongodb.MongoDBFilterVisitor
import org.identityconnectors.framework.common.exceptions.UnknownUidException
import org.identityconnectors.framework.common.objects.filter.FilterBuilder

// "document" holds the replaced attributes; its new _id is not one of them.
document.remove("_id")
def byUid = FilterBuilder.equalTo(uid).accept(MongoDBFilterVisitor.INSTANCE, null)
def result = database.getCollection(objectClass.objectClassValue).updateOne(byUid, new Document('$set', document))
if (result.matchedCount == 0) {
    throw new UnknownUidException(uid, objectClass)
}
return uid
