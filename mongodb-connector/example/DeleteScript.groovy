import org.braledex.openicf.connectors.mongodb.MongoDBFilterVisitor
import org.identityconnectors.framework.common.exceptions.UnknownUidException
import org.identityconnectors.framework.common.objects.filter.FilterBuilder

def byUid = FilterBuilder.equalTo(uid).accept(MongoDBFilterVisitor.INSTANCE, null)
if (database.getCollection(objectClass.objectClassValue).deleteOne(byUid).deletedCount == 0) {
    throw new UnknownUidException(uid, objectClass)
}
