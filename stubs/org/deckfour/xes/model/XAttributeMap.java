// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model;

import java.util.Map;

public interface XAttributeMap extends Map<String, XAttribute> {
}
