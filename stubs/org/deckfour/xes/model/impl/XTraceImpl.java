// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model.impl;

import java.util.ArrayList;
import java.util.Date;

import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XTrace;

public class XTraceImpl extends ArrayList<XEvent> implements XTrace {
	private XAttributeMap attributes;

	public XTraceImpl(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public XAttributeMap getAttributes() {
		return attributes;
	}

	public void setAttributes(XAttributeMap attributes) {
		this.attributes = attributes;
	}

	public int insertOrdered(XEvent event) {
		XTimeExtension time = XTimeExtension.instance();
		Date ts = time.extractTimestamp(event);
		int index = size();
		if (ts != null) {
			// Just after the last event whose timestamp is not later than ts.
			index = 0;
			for (int i = size() - 1; i >= 0; i--) {
				Date other = time.extractTimestamp(get(i));
				if (other != null && !other.after(ts)) {
					index = i + 1;
					break;
				}
			}
		}
		add(index, event);
		return index;
	}
}
