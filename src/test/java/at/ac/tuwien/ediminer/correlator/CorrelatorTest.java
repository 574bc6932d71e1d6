/*
 * Builds six events the way the mapper would and derives the attributes they can be correlated by.
 * It groups the events into XES traces by one attribute, then by two, once ordered by time and
 * once in insertion order. It then serializes the two-attribute log to XES XML and parses it back,
 * checking trace names, event order, timestamps and literal attributes.
 */
package at.ac.tuwien.ediminer.correlator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.out.XesXmlSerializer;
import org.junit.Test;

public class CorrelatorTest {

	/** An event as Edimapper.done makes it. */
	static Event event(String name, long day, String order, String item) {
		Event event = new Event();
		event.id = event.toString();
		// Days count from the epoch at 86,400,000 ms each, so day 4 gives a timestamp of
		// 345,600,000 ms and a requested date of day 9.
		event.setTimestamp(new Date(day * 86400000L));
		event.setConceptName(name);
		event.setOrgResource("4311501990018");
		// The origin value ends with the day, so each of the six events carries a different
		// origin.
		event.setConcept("ediminer:event-origin", "http://edimine.ec.tuwien.ac.at/EdiOnto#message1_value" + day);
		// A null order leaves the attribute out, as for the invoice below.
		if (order != null)
			event.setConcept("order", order);
		event.setConcept("item", item);
		event.setConcept("requested", new Date((day + 5) * 86400000L));
		return event;
	}

	/**
	 * Returns the concept name of the i-th event in a trace.
	 */
	static String name(XTrace trace, int i) {
		return XConceptExtension.instance().extractName(trace.get(i));
	}

	@Test
	public void eventsCorrelateIntoTracesAndSurviveXes() throws Exception {
		Events events = new Events();
		// the despatch line comes from the mapper before the order it belongs to
		events.add(event("Despatch", 4, "PO1", "A"));
		events.add(event("Order", 1, "PO1", "A"));
		events.add(event("Order", 2, "PO2", "B"));
		events.add(event("Despatch", 5, "PO2", "B"));
		events.add(event("Order", 3, "PO1", "C"));
		events.add(event("Invoice", 6, null, "A"));
		// The asserted counts match how many events hold each attribute: order five, because the
		// invoice has none, and item all six. The origin attribute is not offered as a correlator.
		events.initializeCorrelators();
		assertEquals(Integer.valueOf(5), events.getCorrelators().get("order"));
		assertEquals(Integer.valueOf(6), events.getCorrelators().get("item"));
		assertTrue(!events.getCorrelators().containsKey("ediminer:event-origin"));

		// The final true orders events by time within a trace, so the despatch on day 4, added
		// first, ends up last in trace PO1.
		EdiLog ediLog = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events, new Progress(), true);
		// By order alone, trace PO1 holds days 1, 3 and 4 and trace PO2 holds days 2 and 5; the
		// invoice has no order and lands in neither. A trace name is each correlator value
		// followed by "&".
		XLog log = ediLog.correlate(new String[]{"order"}, new Progress());
		assertEquals(2, log.size());
		assertEquals("PO1&", XConceptExtension.instance().extractName(log.get(0)));
		assertEquals(3, log.get(0).size());
		assertEquals("Order", name(log.get(0), 0));
		assertEquals("Despatch", name(log.get(0), 2));
		assertEquals("PO2&", XConceptExtension.instance().extractName(log.get(1)));

		// By order and item, PO1 splits into A (days 1 and 4) and C (day 3), beside PO2&B. The
		// invoice, with item A but no order, still forms no trace.
		log = ediLog.correlate(new String[]{"order", "item"}, new Progress());
		assertEquals(3, log.size());
		assertEquals("PO1&A&", XConceptExtension.instance().extractName(log.get(0)));
		assertEquals(2, log.get(0).size());
		assertEquals("PO1&C&", XConceptExtension.instance().extractName(log.get(2)));

		// in the mapper's order when not ordered by time
		XLog unordered = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events, new Progress(), false).correlate(new String[]{"order"}, new Progress());
		// With false, the events keep the order they were added in, so the despatch stays first.
		assertEquals("Despatch", name(unordered.get(0), 0));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The two-attribute log from above is the one written and read back.
		new XesXmlSerializer().serialize(log, out);
		XLog read = new XesXmlParser().parse(new ByteArrayInputStream(out.toByteArray())).get(0);
		assertEquals(3, read.size());
		assertEquals(3, read.getExtensions().size());
		XTrace trace = read.get(0);
		assertEquals("PO1&A&", XConceptExtension.instance().extractName(trace));
		assertEquals("Order", name(trace, 0));
		// The first event of PO1&A is the day-1 order: timestamp 86,400,000 ms, requested five
		// days later at 518,400,000 ms.
		assertEquals(new Date(86400000L), XTimeExtension.instance().extractTimestamp(trace.get(0)));
		assertEquals(new Date(6 * 86400000L), ((XAttributeTimestampImpl) trace.get(0).getAttributes().get("requested")).getValue());
		assertEquals("A", ((XAttributeLiteralImpl) trace.get(1).getAttributes().get("item")).getValue());
		assertEquals("4311501990018", ((XAttributeLiteralImpl) trace.get(1).getAttributes().get("org:resource")).getValue());
	}
}
