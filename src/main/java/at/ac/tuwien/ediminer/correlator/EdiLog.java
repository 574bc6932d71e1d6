package at.ac.tuwien.ediminer.correlator;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;
import at.ac.tuwien.ediminer.edifact.EdifactMessages;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;

/**
 * Holds the mapper's events as XES events and groups them into the traces of a log.
 */
public class EdiLog {

	private XLog log;
	private Events events;
	private boolean ordered;
	private XFactory factory = XFactoryRegistry.instance().currentDefault();
	/**
	 * The XES events, in the same order as the mapper's events.
	 */
	private Vector<XEvent> xevents = new Vector<XEvent>();

	/**
	 * Converts all events right away.
	 * 
	 * @param ordered if true, the events of a trace are sorted by timestamp
	 */
	public EdiLog(XLog log, Events events, Progress progress, boolean ordered) {
		this.log = log;
		this.events = events;
		this.ordered = ordered;
		log.getExtensions().add(XConceptExtension.instance());
		log.getExtensions().add(XTimeExtension.instance());
		log.getExtensions().add(XOrganizationalExtension.instance());
		int n = events.size();
		int c = 0;
		for (Event event : events) {
			xevents.add(toXEvent(event));
			c++;
			progress.callback((float) c / n);
		}
	}

	private XEvent toXEvent(Event event) {
		XEvent xevent = factory.createEvent();
		if (event.getConceptName() != null)
			XConceptExtension.instance().assignName(xevent, event.getConceptName());
		if (event.getTimestamp() != null)
			XTimeExtension.instance().assignTimestamp(xevent, event.getTimestamp());
		if (event.getOrgResource() != null)
			XOrganizationalExtension.instance().assignResource(xevent, event.getOrgResource());
		for (Map.Entry<String, Object> concept : event.getConcepts().entrySet()) {
			String key = concept.getKey();
			Object value = concept.getValue();
			if (value instanceof Date)
				xevent.getAttributes().put(key, new XAttributeTimestampImpl(key, (Date) value));
			else
				xevent.getAttributes().put(key, new XAttributeLiteralImpl(key, String.valueOf(value)));
		}
		return xevent;
	}

	public Events getEvents() {
		return events;
	}

	/**
	 * Replaces the traces of the log with one trace per distinct combination of values for the
	 * given keys. The trace name is the values in key order, each followed by "&". Events lacking
	 * one of the keys are left out.
	 * 
	 * @return the log
	 */
	public XLog correlate(String[] keys, EdifactMessages.ProgressCallback progress) {
		log.clear();
		// trace name -> trace, in the order of the traces' first events
		Map<String, XTrace> traces = new LinkedHashMap<String, XTrace>();
		int skipped = 0;
		int n = events.size();
		for (int i = 0; i < n; i++) {
			Event event = events.get(i);
			StringBuilder name = new StringBuilder();
			for (String key : keys) {
				Object value = event.getConcept(key);
				if (value == null) {
					name = null;
					break;
				}
				name.append(value).append('&');
			}
			if (name == null) {
				skipped++;
			} else {
				XTrace trace = traces.get(name.toString());
				if (trace == null) {
					trace = factory.createTrace();
					XConceptExtension.instance().assignName(trace, name.toString());
					traces.put(name.toString(), trace);
				}
				if (ordered)
					trace.insertOrdered(xevents.get(i));
				else
					trace.add(xevents.get(i));
			}
			progress.callback((float) (i + 1) / n);
		}
		log.addAll(traces.values());
		System.out.println("Events left out for lacking a correlation key: " + skipped);
		return log;
	}
}
