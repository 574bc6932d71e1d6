// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;

public class XTimeExtension extends XExtension {
	public static final String KEY_TIMESTAMP = "time:timestamp";
	private static final XTimeExtension INSTANCE = new XTimeExtension();

	private XTimeExtension() {
		super("Time", "time", "http://www.xes-standard.org/time.xesext");
	}

	public static XTimeExtension instance() {
		return INSTANCE;
	}

	/** Returns the time:timestamp value, or null if there is none. */
	public Date extractTimestamp(XEvent event) {
		XAttribute a = event.getAttributes().get(KEY_TIMESTAMP);
		return a instanceof XAttributeTimestampImpl ? ((XAttributeTimestampImpl) a).getValue() : null;
	}

	public void assignTimestamp(XEvent event, Date timestamp) {
		event.getAttributes().put(KEY_TIMESTAMP, new XAttributeTimestampImpl(KEY_TIMESTAMP, timestamp));
	}

	public void assignTimestamp(XEvent event, long millis) {
		assignTimestamp(event, new Date(millis));
	}
}
