// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/**
 * Keeps only attributes and extensions, while the OpenXES log also holds global attributes and
 * classifiers.
 */
public class XLogImpl extends ArrayList<XTrace> implements XLog {
	private XAttributeMap attributes;
	private final Set<XExtension> extensions = new LinkedHashSet<XExtension>();

	public XLogImpl(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public XAttributeMap getAttributes() {
		return attributes;
	}

	public void setAttributes(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public Set<XExtension> getExtensions() {
		return extensions;
	}
}
