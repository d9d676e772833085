/* Stand-in for the ksoap2 SOAP client: an element with a namespace, a name and named text properties. */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

	public final String namespace;
	public final String name;
	public final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// A repeated name overwrites the earlier value here, whereas ksoap2's SoapObject keeps
		// every added property in order.
		properties.put(name, value);
		return this;
	}

	/** The property's text, or "" when there is no such property. */
	public String getPrimitivePropertyAsString(String name) {
		Object value = properties.get(name);
		return value == null ? "" : value.toString();
	}
}
