// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model.impl;

import java.util.Date;

import org.deckfour.xes.model.XAttribute;

public class XAttributeTimestampImpl implements XAttribute {
	private final String key;
	private final Date value;

	public XAttributeTimestampImpl(String key, Date value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Date getValue() {
		return value;
	}
}
