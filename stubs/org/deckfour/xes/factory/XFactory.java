// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.factory;

import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

public interface XFactory {
	XLog createLog();

	XTrace createTrace();

	XEvent createEvent();
}
