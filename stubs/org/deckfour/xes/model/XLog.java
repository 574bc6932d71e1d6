// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model;

import java.util.List;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

public interface XLog extends List<XTrace>, XAttributable {
	Set<XExtension> getExtensions();
}
