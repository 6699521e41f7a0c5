import org.identityconnectors.framework.common.objects.Uid

// "document" holds the attributes, the __NAME__ value under the name field and a new _id.
database.getCollection(objectClass.objectClassValue).insertOne(document)
return new Uid(document.getObjectId("_id").toHexString())
