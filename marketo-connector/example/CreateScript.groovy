import static org.braledex.json.JsonValue.json
import static org.braledex.json.JsonValue.object

import org.identityconnectors.framework.common.objects.AttributeUtil
import org.identityconnectors.framework.common.objects.Name

// A lead's __NAME__ is its email; the other attributes are lead fields of the same names.
def lead = json(object())
for (attribute in attributes) {
    lead.add(attribute.name == Name.NAME ? 'email' : attribute.name, AttributeUtil.getSingleValue(attribute))
}
return connection.createLead(lead)
