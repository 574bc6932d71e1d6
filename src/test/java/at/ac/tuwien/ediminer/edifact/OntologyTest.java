/*
 * Builds ontologies from the sample interchanges with the same call sequence as the data sources
 * dialog, then reads the saved file back into an in-memory OWL Lite Jena model. The tests check
 * message individuals and their envelope properties, raw, resolved and interpreted values with
 * their field paths and formats, which group a segment belongs to after a group closes, and that a
 * minimum date and full-text filters drop messages. The helpers list the instances of a class in
 * namespace NS and read literal or resource properties from them.
 */
package at.ac.tuwien.ediminer.edifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.ediminer.TestInterchanges;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OntologyTest {

	static final String NS = EdimineOntoTools.NS;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads a saved ontology back as EDIminer does. */
	static OntModel read(File file) throws Exception {
		OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
		// The reader is chosen by file extension: ".n3" files are read as N3 and anything else,
		// such as "filtered.owl" below, as RDF/XML.
		onto.getReader(file.getName().endsWith(".n3") ? "N3" : "RDF/XML").read(onto, new FileInputStream(file), null);
		return onto;
	}

	static List<Individual> instances(OntModel onto, String cls) {
		List<Individual> result = new ArrayList<Individual>();
		for (Object o : onto.getOntClass(NS + cls).listInstances().toList())
			result.add(((com.hp.hpl.jena.ontology.OntResource) o).asIndividual());
		return result;
	}

	static String value(OntModel onto, Individual i, String property) {
		Property p = onto.getProperty(NS + property);
		// Returns null when the individual lacks the property, otherwise the string form of the
		// literal.
		return i.hasProperty(p) ? i.getPropertyValue(p).asLiteral().getString() : null;
	}

	static String fieldPath(OntModel onto, Individual i) {
		// Gives the local name of the resource linked by hasFieldPath, which the checks below
		// match by suffix.
		return i.getPropertyResourceValue(onto.getProperty(NS + "hasFieldPath")).getLocalName();
	}

	@Test
	public void folderOfInterchangesBecomesAnOntology() throws Exception {
		File folder = TestInterchanges.writeFolder(tmp.newFolder("edi"));
		File saved = new File(tmp.getRoot(), "messages.n3");
		TestInterchanges.createOntology(folder, saved, null, new String[0]);
		OntModel onto = read(saved);

		List<Individual> messages = instances(onto, "Message");
		// Four messages: the two orders, the despatch advice and the invoice.
		assertEquals(4, messages.size());
		for (Individual m : messages) {
			String sender = value(onto, m, "sender");
			assertTrue(sender.equals(TestInterchanges.BUYER) || sender.equals(TestInterchanges.SUPPLIER));
			// Both party identifiers in the samples are 13 characters long, whichever side is the
			// receiver.
			assertTrue(value(onto, m, "receiver").length() == 13);
			// The timestamp is stored as text that spells out the month name and the year.
			assertTrue(value(onto, m, "interchangeTimestamp").contains("March") && value(onto, m, "interchangeTimestamp").contains("2012"));
		}

		boolean documentNumber = false;
		for (Individual v : instances(onto, "RawValue"))
			documentNumber |= "PO1001".equals(value(onto, v, "hasValue")) && fieldPath(onto, v).endsWith("Document_message_number");
		assertTrue(documentNumber);

		boolean resolvedQualifier = false;
		for (Individual v : instances(onto, "ResolvedValue"))
			resolvedQualifier |= "documentMessageDateTime".equals(value(onto, v, "hasValue")) && fieldPath(onto, v).endsWith("Date_time_period_qualifier");
		assertTrue(resolvedQualifier);

		boolean dateInterpretation = false;
		for (Individual v : instances(onto, "Interpretation"))
			dateInterpretation |= "20120320".equals(value(onto, v, "hasValue")) && "ccyymmdd".equals(value(onto, v, "hasFormat"));
		assertTrue(dateInterpretation);
	}

	@Test
	public void segmentAfterAClosedGroupBelongsToTheMessage() throws Exception {
		File folder = tmp.newFolder("edi");
		FileWriter w = new FileWriter(new File(folder, "orders.edi"));
		// Inserts a CNT segment after UNS in the first order and raises that message's UNT segment
		// count from 10 to 11 to match.
		w.write(TestInterchanges.ORDERS.replace("UNS+S'\nUNT+10+1'", "UNS+S'\nCNT+2:1'\nUNT+11+1'"));
		w.close();
		File saved = new File(tmp.getRoot(), "messages.n3");
		TestInterchanges.createOntology(folder, saved, null, new String[0]);
		OntModel onto = read(saved);
		Property group = onto.getProperty(NS + "containedInSegmentGroupInstance");
		int controlTotals = 0;
		for (Individual s : instances(onto, "SegmentInstance")) {
			// Segment instances whose local name ends in control_total are taken to be the
			// inserted CNT.
			if (s.getLocalName().endsWith("control_total")) {
				controlTotals++;
				// the line item group closed before the control total
				assertTrue(onto.getIndividual(s.getPropertyResourceValue(group).getURI()).hasOntClass(NS + "Message"));
			}
		}
		// Exactly one, since only the first order received a CNT segment.
		assertEquals(1, controlTotals);
	}

	@Test
	public void minimumDateAndFullTextFilterLeaveMessagesOut() throws Exception {
		File folder = TestInterchanges.writeFolder(tmp.newFolder("edi"));
		File saved = new File(tmp.getRoot(), "filtered.owl");
		// PO1002 is before the minimum date; the first order and the invoice hold neither string
		TestInterchanges.createOntology(folder, saved, new SimpleDateFormat("yyyyMMdd").parse("20120318"), new String[]{"PO1002", "DN5001"});
		List<Individual> messages = instances(read(saved), "Message");
		assertEquals(1, messages.size());
		// The message's local name carries its type, which identifies the one survivor.
		assertTrue(messages.get(0).getLocalName().contains("DESADV"));
	}
}
