// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model.impl;

import java.util.LinkedHashMap;

import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeMap;

public class XAttributeMapImpl extends LinkedHashMap<String, XAttribute> implements XAttributeMap {
}
