/*
 * Each test writes small XES logs or text files at the paths a command-line tool reads, runs that
 * tool's main with System.out captured, and then checks the printed lines or the log the tool
 * wrote. Every written file and directory goes into the written list, and deleteWritten removes it
 * recursively after each test. The event and trace helpers build XES elements with a concept name
 * and a timestamp, plus optional literal attributes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.deckfour.xes.out.XesXmlSerializer;
import org.junit.After;
import org.junit.Test;

import at.ac.tuwien.ediminer.JustATest;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

/** Runs each command-line tool on small input written under the fixed names it reads. */
public class ToolsTest {

	/**
	 * An absolute base folder, so the tests that use it need that folder tree to exist; otherwise
	 * FileOutputStream throws when it opens the file.
	 */
	private static final String CANDLECO = "C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\";
	/**
	 * One day in milliseconds (86,400,000), used to space event timestamps.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final long T0 = 1420070400000L; // 2015-01-01 00:00 UTC

	private static final XFactory FACTORY = XFactoryRegistry.instance().currentDefault();

	/**
	 * Filled by write, text, dir and some tests directly; cleared only by deletion, since each
	 * test gets a new instance.
	 */
	private final List<File> written = new ArrayList<File>();

	@After
	public void deleteWritten() {
		for (File f : written)
			delete(f);
	}

	@Test
	public void addReceiverGLNs() throws Exception {
		String ns = EdimineOntoTools.NS;
		// The message msg1 has a receiver, and value1 is contained in msg1; the first event's
		// origin points at value1.
		text(CANDLECO + "beforeApr15\\_candleco_in_D96A_beforeApril15.owl.n3", "@prefix : <" + ns + "> .\n"
				+ ":msg1 :receiver \"4008495000013\" .\n:value1 :containedInMessage :msg1 .\n");
		String log = CANDLECO + "incomplete_traces_analysis\\full_log.xes";
		write(log, trace("PO1",
				event("Order item", T0, "org:resource", "4311501990018", "ediminer:event-origin", ns + "value1"),
				event("Deliver item", T0 + DAY, "org:resource", "4008495000013", "ediminer:event-origin", ns + "other")));
		// The test expects only the event whose origin leads to a message with a receiver to gain
		// a receiver attribute; the second event's origin ("other") leads nowhere.
		output(() -> AddReceiverGLNs.main(new String[0]));
		XTrace trace = read(log).get(0);
		assertEquals("4008495000013", ((XAttributeLiteralImpl) trace.get(0).getAttributes().get("receiver")).getValue());
		assertNull(trace.get(1).getAttributes().get("receiver"));
	}

	@Test
	public void countEvents() throws Exception {
		String log = "C:\\Users\\Analyst\\Documents\\repository\\data\\candlecoData_for_final_journal\\preprocessedlog.xes";
		// The requested delivery date is one day after the order.
		XEvent order = event("Order item", T0, "itemID", "I1", "party_deliverTo", "P1");
		order.getAttributes().put("requestedDeliveryDate", new XAttributeTimestampImpl("requestedDeliveryDate", new Date(T0 + DAY)));
		// The events are written out of time order (invoice at day 5, order at day 0, delivery at
		// day 3) so the sorted output can be checked.
		write(log, trace("PO1", event("Invoice item", T0 + 5 * DAY), order, event("Deliver item", T0 + 3 * DAY)));
		// Registered only so the tool's second output file is cleaned up.
		written.add(new File(log + "_sorted.XES"));
		List<String> out = output(() -> CountEvents.main(new String[0]));
		assertPrinted(out, "Event Order item: 1", "Event Deliver item: 1", "Event Invoice item: 1");
		assertEquals(Arrays.asList("Order item", "Deliver item", "Invoice item"), names(read(log + "_sorted.XES").get(0)));
		// delivered 2 days after requested and 3 after ordered; invoiced 5 days after ordered, less 1000 ms
		assertPrinted(out, "P1,1,2.0,0.0,3.0,0.0," + (5 * DAY - 1000) / (double) DAY + ",0.0");
	}

	@Test
	public void glnAnalysis() throws Exception {
		String dir = CANDLECO + "incomplete_traces_analysis\\";
		// Both other inputs are logs with no traces.
		write(dir + "order_only.xes");
		write(dir + "deliver_invoice_only.xes");
		write(dir + "complete_traces_only.xes",
				trace("PO1", event("Order item", T0, "org:resource", "4311501990018", "receiver", "4008495000013", "ediminer:event-origin", "M1_1"),
						event("Order item", T0, "org:resource", "4311501990018", "receiver", "4008495000013", "ediminer:event-origin", "M1_2")),
				trace("PO2", event("Deliver item", T0, "org:resource", "4008495000013", "receiver", "4304449000000", "ediminer:event-origin", "M2_1")),
				trace("PO3", event("Deliver item", T0, "org:resource", "4008495000013", "receiver", "4305215000002", "ediminer:event-origin", "M3_1")));
		List<String> out = output(() -> GLNAnalysis.main(new String[0]));
		// Only what follows the complete-traces heading is checked, so figures printed for the two
		// empty logs do not interfere.
		out = out.subList(out.indexOf("\\complete_traces_only.xes"), out.size());
		int receivers = out.indexOf("Receivers:");
		// The sender's label is padded to 42 characters with the same format the expected line
		// uses; two events from one message are expected.
		assertPrinted(out.subList(0, receivers), "4311501990018 " + String.format("%-42s", "(A) Edeka") + " (     2 events /      1 messages)");
		assertPrinted(out.subList(receivers, out.size()), "4008495000013 " + String.format("%-42s", "GALA-Kerzen GmbH") + " (     2 events /      1 messages)",
				"Only relevant for complete traces: Traces related to (A) (B) (C) companies: 2",
				"Only relevant for complete traces: Traces related to (D) (E) companies: 1");
	}

	@Test
	public void mergeLogsBySwappedIds() throws Exception {
		dir("merge-logs");
		// "X A&B&" and "Y B&A&" carry the same two values in swapped order and are expected to
		// merge into one trace, while "Z C&D&" stays on its own.
		write("merge-logs/first.xes", trace("X A&B&", event("Order", T0), event("Invoice", T0 + 2 * DAY)), trace("Z C&D&", event("Order", T0)));
		write("merge-logs/second.xes", trace("Y B&A&", event("Deliver", T0 + DAY)));
		output(() -> MergeLogs.main(new String[] { "merge-logs" }));
		// a second run leaves the output of the first out
		output(() -> MergeLogs.main(new String[] { "merge-logs" }));
		// The merged output lands inside the input folder.
		XLog merged = read("merge-logs/_merged.XES");
		assertEquals(2, merged.size());
		assertEquals(Arrays.asList("Order", "Deliver", "Invoice"), names(merged.get(0)));
		assertEquals("Z C&D&", XConceptExtension.instance().extractName(merged.get(1)));
	}

	@Test
	public void mergeLogsByName() throws Exception {
		write("first.xes", trace("PO1", event("Order", T0), event("Invoice", T0 + 2 * DAY)));
		write("second.xes", trace("PO1", event("Deliver", T0 + DAY)));
		written.add(new File("merged.xes"));
		// This is the packaged MergeLogs, not the default-package one used above; it takes the
		// output path first and then the inputs, and traces with the same name are expected to
		// merge in time order.
		at.ac.tuwien.ediminer.MergeLogs.main(new String[] { "merged.xes", "first.xes", "second.xes" });
		XLog merged = read("merged.xes");
		assertEquals(1, merged.size());
		assertEquals(Arrays.asList("Order", "Deliver", "Invoice"), names(merged.get(0)));
	}

	@Test
	public void justATest() throws Exception {
		// Both folders are cleared and recreated; only the first one gets an input file.
		File d96a = dir("C:\\workspace\\data\\sampletrader_D96A");
		dir("C:\\workspace\\data\\sampletrader_D01B");
		// One ORDERS message with two RFF+ON segments, so two order IDs are expected.
		text(new File(d96a, "order.edi").getPath(), "UNH+1+ORDERS:D:96A:UN'BGM+220+PO1+9'RFF+ON:4711'LIN+1'RFF+ON:4712'UNT+6+1'");
		List<String> out = output(() -> JustATest.main(new String[0]));
		// the count starts at 1 and goes up once per further ID
		assertEquals(Arrays.asList("First orderID: RFF+ON:4711", "  Further orderID: RFF+ON:4712", "--- found 2 order IDs"), out);
	}

	/**
	 * Literals come in key/value pairs; an odd count makes literals[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static XEvent event(String name, long time, String... literals) {
		XEvent event = FACTORY.createEvent();
		XConceptExtension.instance().assignName(event, name);
		XTimeExtension.instance().assignTimestamp(event, time);
		for (int i = 0; i < literals.length; i += 2)
			event.getAttributes().put(literals[i], new XAttributeLiteralImpl(literals[i], literals[i + 1]));
		return event;
	}

	private static XTrace trace(String name, XEvent... events) {
		XTrace trace = FACTORY.createTrace();
		XConceptExtension.instance().assignName(trace, name);
		trace.addAll(Arrays.asList(events));
		return trace;
	}

	/**
	 * The file is registered before it is opened, so cleanup also covers a failed write; with no
	 * traces the log is empty.
	 */
	private void write(String name, XTrace... traces) throws Exception {
		XLog log = FACTORY.createLog();
		log.getExtensions().addAll(Arrays.asList(XConceptExtension.instance(), XTimeExtension.instance()));
		log.addAll(Arrays.asList(traces));
		written.add(new File(name));
		FileOutputStream out = new FileOutputStream(name);
		try {
			new XesXmlSerializer().serialize(log, out);
		} finally {
			out.close();
		}
	}

	private void text(String name, String text) throws Exception {
		written.add(new File(name));
		FileOutputStream out = new FileOutputStream(name);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private File dir(String name) {
		File dir = new File(name);
		// Deleting first keeps leftovers from an earlier run out of the tools' input.
		delete(dir);
		dir.mkdir();
		written.add(dir);
		return dir;
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	private static XLog read(String name) throws Exception {
		// The parser returns a list of logs; the tools' files hold one.
		return new XesXmlParser().parse(new File(name)).get(0);
	}

	private static List<String> names(XTrace trace) {
		List<String> names = new ArrayList<String>();
		for (XEvent event : trace)
			names.add(XConceptExtension.instance().extractName(event));
		return names;
	}

	private interface Tool {
		void run() throws Exception;
	}

	/** Runs the tool and returns the lines it printed. */
	private static List<String> output(Tool tool) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			tool.run();
		} finally {
			// Restored in finally, so a throwing tool does not leave the console captured for
			// later tests.
			System.setOut(old);
		}
		// Splitting on \r?\n accepts both line-ending styles; trailing empty lines are dropped by
		// split.
		return Arrays.asList(bytes.toString("UTF-8").split("\\r?\\n"));
	}

	private static void assertPrinted(List<String> out, String... lines) {
		// Each expected line only has to appear somewhere in the output; order and extra lines are
		// not checked.
		for (String line : lines)
			assertTrue("missing \"" + line + "\" in " + out, out.contains(line));
	}
}
