/*
 * Exercises the EDIFACT layer in three ways. It reads the bundled D96A directory through the data
 * source factory, covering code lists, code meanings, composite element specs and one cached
 * source per release and message type. It parses an interchange into envelope fields and single
 * messages whose values are looked up by XPath. It reads a CSV event file, clusters rows by a
 * column with and without a message type filter, and rejects a malformed timestamp.
 */
package at.ac.tuwien.ediminer.edifact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ac.tuwien.ediminer.TestInterchanges;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EdifactTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void directoryRulesOnTheShippedD96AFiles() {
		DataSource ds = DataSourceFactory.getEDIFACTDataSource("D96A", "ORDERS");
		// Element 2379 lists its codes in this order, and their meanings are format patterns.
		assertArrayEquals(new String[]{"102", "203", "204"}, ds.getCodes("2379"));
		assertEquals("ccyymmdd", ds.getCodeMeaning("2379", "102"));
		assertEquals("ccyymmddhhmm", ds.getCodeMeaning("2379", "203"));
		assertEquals("orderNumberPurchase", ds.getCodeMeaning("1153", "ON"));
		// an unknown code means itself
		assertEquals("ZZZ", ds.getCodeMeaning("2005", "ZZZ"));
		assertTrue(ds.isCodedDataElement("2005"));
		assertTrue(ds.isCodedDataElement("3035"));
		// the document number has no code list
		assertFalse(ds.isCodedDataElement("1004"));
		assertEquals(0, ds.getCodes("1004").length);

		// The composite yields its component specs in order; an unknown composite gives an empty
		// vector, not null.
		Vector<DataElement_Spec> c507 = ds.getDataElements("C507");
		assertEquals(3, c507.size());
		assertEquals("2005", c507.get(0).code);
		assertEquals("2380", c507.get(1).code);
		assertEquals("2379", c507.get(2).code);
		assertEquals(10, c507.get(0).index);
		assertEquals(0, ds.getDataElements("C999").size());

		// one source per release and message type
		assertTrue(ds == DataSourceFactory.getEDIFACTDataSource("D96A", "ORDERS"));
		assertEquals(null, DataSourceFactory.getEDIFACTDataSource("D86A", "ORDERS"));
	}

	@Test
	public void interchangeGivesEnvelopeAndMessages() throws Exception {
		// The XML conversion is configured from the bundled Smooks file before any interchange is
		// parsed.
		EdiXml.initialize(EdifactTest.class.getResourceAsStream("/config/smooks-config.xml"));
		// Line breaks are removed so that only the apostrophe terminators separate segments.
		String content = TestInterchanges.DESADV_INVOIC.replaceAll("[\\n\\r]", "");
		EdifactInterchange interchange = new EdifactInterchange(content.getBytes());
		assertEquals(TestInterchanges.SUPPLIER, interchange.getSender());
		assertEquals(TestInterchanges.BUYER, interchange.getReceiver());
		// The UNB date and time fields are read together as yyMMddHHmm.
		assertEquals(new SimpleDateFormat("yyMMddHHmm").parse("1203200800"), interchange.getInterchangeTimestamp());

		EdiXml[] messages = interchange.getXml().getIndividualMessages();
		assertEquals(2, messages.length);
		assertEquals("DESADV", new EdifactMessage(messages[0], "s", "r", null).getMessageType());
		EdifactMessage invoice = new EdifactMessage(messages[1], "s", "r", null);
		assertEquals("INVOIC", invoice.getMessageType());
		assertEquals("INV9001", invoice.getConcept("//Beginning_of_message/Document_message_number/text()")[0]);
		// A path that matches nothing yields "(unknown)" rather than an empty array.
		assertEquals("(unknown)", invoice.getConcept("//Nothing_here/text()")[0]);
	}

	@Test
	public void readCSVThenCorrelateByAHeader() throws Exception {
		File csv = tmp.newFile("events.csv");
		FileWriter w = new FileWriter(csv);
		// Columns are id, step, timestamp, party, type and order; the last row leaves order empty.
		w.write("id,step,timestamp,party,type,order\n"
				+ "1,a,2012-03-15 10:30:00,X,ORDERS,PO1\n"
				+ "2,b,2012-03-16 08:00:00,Y,DESADV,PO1\n"
				+ "3,c,2012-03-17 09:00:00,Y,INVOIC,PO2\n"
				+ "4,d,2012-03-18 09:00:00,Y,INVOIC,\n");
		w.close();
		EdifactMessages messages = EdifactMessages.readCSV(csv.getPath());
		assertEquals(4, messages.size());
		// The type column becomes the message type, and timestamps in yyyy-MM-dd HH:mm:ss form
		// become the interchange timestamp.
		assertEquals("DESADV", messages.get(1).getMessageType());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2012-03-16 08:00"), messages.get(1).getInterchangeTimestamp());

		// the row without an order joins no cluster
		Hashtable<String, EdifactMessages> clusters = messages.correlateBy("order");
		// Clusters are keyed by order value: PO1 holds rows 1 and 2, and PO2 holds row 3.
		assertEquals(2, clusters.size());
		assertEquals(2, clusters.get("PO1").size());
		assertEquals("3", clusters.get("PO2").get(0).id);

		// With only ORDERS allowed, the DESADV row drops out of PO1, leaving one message.
		messages.setMessageTypeFilter(new String[]{"ORDERS"});
		assertEquals(1, messages.correlateBy("order").get("PO1").size());

		w = new FileWriter(csv);
		// A dotted day-first date does not fit the expected pattern, and readCSV reports it as an
		// IOException.
		w.write("id,step,timestamp,party,type,order\n1,a,15.03.2012,X,ORDERS,PO1\n");
		w.close();
		try {
			EdifactMessages.readCSV(csv.getPath());
			fail("a malformed date is reported");
		} catch (IOException expected) {
		}
	}
}
