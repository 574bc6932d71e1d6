// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;

public class XOrganizationalExtension extends XExtension {
	public static final String KEY_RESOURCE = "org:resource";
	private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

	private XOrganizationalExtension() {
		super("Organizational", "org", "http://www.xes-standard.org/org.xesext");
	}

	public static XOrganizationalExtension instance() {
		return INSTANCE;
	}

	/** Returns the org:resource literal, or null if there is none. */
	public String extractResource(XEvent event) {
		XAttribute a = event.getAttributes().get(KEY_RESOURCE);
		return a instanceof XAttributeLiteralImpl ? ((XAttributeLiteralImpl) a).getValue() : null;
	}

	public void assignResource(XEvent event, String resource) {
		event.getAttributes().put(KEY_RESOURCE, new XAttributeLiteralImpl(KEY_RESOURCE, resource));
	}
}
