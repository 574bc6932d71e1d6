// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.model;

import java.util.List;

public interface XTrace extends List<XEvent>, XAttributable {
	/**
	 * Inserts the event after all events with an equal or earlier time:timestamp, or at the end
	 * if it has none. Returns the index it was put at.
	 */
	int insertOrdered(XEvent event);
}
