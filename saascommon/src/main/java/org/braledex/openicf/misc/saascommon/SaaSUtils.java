/*
 * Pairs each supplied attribute with every schema entry whose name matches it case-insensitively
 * and returns the pairs as a read-only set. Attributes with no matching entry are dropped, and a
 * null or empty input gives an empty set.
 */
package org.braledex.openicf.misc.saascommon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfo;

public class SaaSUtils {
	public static Set<SaaSAttribute> getSaaSAttributes(Set<Attribute> attributes, Set<AttributeInfo> attributesInfo) {
		Set<SaaSAttribute> attrs = new HashSet<SaaSAttribute>();
		if (attributes != null && !attributes.isEmpty()) {
			for (Attribute attr : attributes) {
				for (AttributeInfo info : attributesInfo){
					if (info.getName().equalsIgnoreCase(attr.getName())) {
						attrs.add(new SaaSAttribute(attr, info));
					}

				}
			}
		}
		return Collections.unmodifiableSet(attrs);
	}


}
