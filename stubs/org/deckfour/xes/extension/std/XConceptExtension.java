// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;

public class XConceptExtension extends XExtension {
	public static final String KEY_NAME = "concept:name";
	private static final XConceptExtension INSTANCE = new XConceptExtension();

	private XConceptExtension() {
		super("Concept", "concept", "http://www.xes-standard.org/concept.xesext");
	}

	public static XConceptExtension instance() {
		return INSTANCE;
	}

	/** Returns the concept:name literal, or null if there is none. */
	public String extractName(XAttributable element) {
		XAttribute a = element.getAttributes().get(KEY_NAME);
		return a instanceof XAttributeLiteralImpl ? ((XAttributeLiteralImpl) a).getValue() : null;
	}

	public void assignName(XAttributable element, String name) {
		element.getAttributes().put(KEY_NAME, new XAttributeLiteralImpl(KEY_NAME, name));
	}
}
