// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model;

public interface XAttributable {
	XAttributeMap getAttributes();

	void setAttributes(XAttributeMap attributes);
}
