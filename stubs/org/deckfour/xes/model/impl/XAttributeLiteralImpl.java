// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model.impl;

import org.deckfour.xes.model.XAttribute;

public class XAttributeLiteralImpl implements XAttribute {
	private final String key;
	private final String value;

	public XAttributeLiteralImpl(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
