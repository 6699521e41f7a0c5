import org.identityconnectors.framework.common.objects.AttributeUtil
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder
import org.identityconnectors.framework.common.objects.Name
import org.identityconnectors.framework.common.objects.SearchResult
import org.identityconnectors.framework.common.objects.Uid
import org.identityconnectors.framework.common.objects.filter.EqualsFilter

// A lead becomes an object: its id the uid, its email the name, its other fields attributes.
def handle = { Map lead ->
    def builder = new ConnectorObjectBuilder().setObjectClass(objectClass)
            .setUid(String.valueOf(lead.id)).setName(lead.email ?: String.valueOf(lead.id))
    lead.each { field, value ->
        if (field != 'id' && value != null) {
            builder.addAttribute(field, value)
        }
    }
    handler.handle(builder.build())
}

if (query instanceof EqualsFilter) {
    def value = AttributeUtil.getSingleValue(query.attribute)
    if (query.attribute.is(Uid.NAME)) {
        def lead = connection.getLead(value.toString())
        if (lead.isNotNull()) {
            handle(lead.object)
        }
    } else {
        connection.getLeads(query.attribute.is(Name.NAME) ? 'email' : query.attribute.name, value.toString()).each(handle)
    }
    return null
}
// Without a filter: the members of the configured list, one page when a page size is asked for,
// else every page.
connection.withPaging(options.pageSize ?: 300, options.pagedResultsCookie)
while (true) {
    connection.getLeads(null, null).each(handle)
    if (options.pageSize) {
        return new SearchResult(connection.nextPageToken, -1)
    }
    if (connection.nextPageToken == null) {
        return null
    }
}
