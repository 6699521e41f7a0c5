/*
 * Pairs a connector attribute's name and values with the type and multi-valued flag from its
 * AttributeInfo, so one object carries both the data and its schema details.
 */
package org.braledex.openicf.misc.saascommon;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeInfo;

public class SaaSAttribute {
	private final Class<?> type;
	private final String name;
	private final List<Object> value;
	private final boolean multivalued;

	public SaaSAttribute(final Attribute attribute, final AttributeInfo attributeInfo) {
		this.name = attribute.getName();
		// The list from attribute.getValue() is kept as it is, without a copy.
		this.value = attribute.getValue();
		this.type = attributeInfo.getType();
		this.multivalued = attributeInfo.isMultiValued();
	}

	public String getName() {
		return this.name;
	}
	
	public Class<?> getType() {
		return this.type;
	}
	
	public boolean isMultiValued() {
		return this.multivalued;
	}

	public List<Object> getValue() {
		// A null list stays null instead of becoming an empty list, so callers must check for it.
		return (this.value == null) ? null : Collections.unmodifiableList(value);
	}

	public Object getFirstValue() {
		// Null and empty lists both give null, so a null result does not say which case applied.
		return (this.value == null || this.value.isEmpty()) ? null : this.value.get(0);
	}

	@Override
	public String toString() {
		final StringBuilder bld = new StringBuilder();
		bld.append("SaaS Attribute: ");
		// LinkedHashMap keeps Name before Value, giving text such as "SaaS Attribute: {Name=title,
		// Value=[x]}".
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("Name", getName());
		map.put("Value", getValue());
		bld.append(map);
		return bld.toString();
	}
}
