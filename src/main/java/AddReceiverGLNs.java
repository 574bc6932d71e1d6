import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.out.XesXmlSerializer;

/**
 * Rewrites an XES log in place: every event whose origin can be traced to a message in the
 * ontology gets a "receiver" attribute read from that message.
 */
public class AddReceiverGLNs {

	/**
	 * This class takes an incoming event log in XES format and adds an attribute "receiver" 
	 * to each event which was originally derived from some EDIFACT message. 
	 * The EDIFACT message will contain multiple events in case the message is related to several 
	 * purchase order or "basket" positions. In that case, each resulting event will receive the same
	 * "receiver" value. 
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		XesXmlParser xmlin = new XesXmlParser();
		List<XLog> logs = new ArrayList<XLog>();
		String infilename;

		// This path is both the input and, at the end, the output, so the original log file is
		// replaced.
		infilename = "C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\incomplete_traces_analysis\\full_log.xes";
		
		File ontologyfile = new File("C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\beforeApr15\\_candleco_in_D96A_beforeApril15.owl.n3");
		OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
		
		try {
			System.out.println("Reading message ontology "+ontologyfile.getName()+". This can take a while.");
			
			// n3 file is the default if not marked differently by file extension name
			RDFReader modelReader = null;
 			// Only names ending in ".n3" or ".N3" are parsed as N3; every other extension is
 			// parsed as RDF/XML.
 			if (!(ontologyfile.getName().endsWith(".n3")||ontologyfile.getName().endsWith(".N3")) ) {
				modelReader = onto.getReader("RDF/XML");
				modelReader.setProperty("WARN_REDEFINITION_OF_ID","EM_IGNORE");
 			} else {
 				modelReader =onto.getReader("N3");
 			}
			FileInputStream ontologyin = new FileInputStream(ontologyfile);
			try {
				modelReader.read(onto, ontologyin, null);
			} finally {
				ontologyin.close();
			}
			System.out.println("Message ontology successfully read.");
		} catch (IOException e) {
			e.printStackTrace();
			// Without the ontology no receiver can be found, so the log is left as it is.
			return;
		}
		
		// Only the first log in the file is processed.
		XLog log = xmlin.parse(new File(infilename)).get(0);
		Hashtable<String, Vector<Integer>> statistics = new Hashtable<String, Vector<Integer>>();
		Hashtable<String, List<Integer>> eventcosts = new Hashtable<String, List<Integer>>();

		int C = log.size();
		
		for (XTrace trace : log) {
			for (int i = 0; i < trace.size(); i++) {
				XEvent eventA = trace.get(i);
				
				// Any failure while resolving this event leaves it without a receiver, and the
				// loop moves on to the next event.
				try {
					String ename1 = XConceptExtension.instance().extractName(eventA);
					String resource = XOrganizationalExtension.instance()
							.extractResource(eventA);
					String origin = ((XAttributeLiteralImpl) eventA
							.getAttributes().get("ediminer:event-origin"))
							.getValue();
					
					// Lookup chain is origin individual, then its containedInMessage message, then
					// that message's receiver string. All item events of one message resolve to
					// the same message, so they all get the same receiver.
					Individual iOrigin = onto.getIndividual(origin);
					Individual iMessage = EdimineOntoTools.getIndividualProperty(onto, iOrigin, EdimineOntoTools.NS + "containedInMessage");
					String receiver = EdimineOntoTools.getStringProperty(onto, iMessage, EdimineOntoTools.NS + "receiver");
					
					XAttribute glnreceiver = new XAttributeLiteralImpl("receiver",receiver);
					// Putting under the key "receiver" replaces any receiver attribute the event
					// already had.
					eventA.getAttributes().put("receiver", glnreceiver);
					
					System.out.println(ename1+": hasReceiver "+receiver+" for message "+iMessage);
					
					// Removing and re-adding at the same index keeps the event in place and the
					// trace length unchanged, so index i stays valid for the loop.
					trace.remove(i);
					trace.add(i, eventA);
				} catch (Exception e) {
				}
			}
		}
		XesXmlSerializer xmlout = new XesXmlSerializer();
		// The whole log is already in memory, so the input file can be opened for overwriting
		// here.
		FileOutputStream fout = new FileOutputStream(infilename);
		xmlout.serialize(log, fout);
		fout.close();

		
	}

	/***
	 * Locates a trace in a XLog by a trace name/ID. Trace names are composed of the
	 * EDIFACT MessageIDs, for example
	 * BLR PO G 1298140047&G8093320481668810&
	 * 
	 * @param log the log in which the trace should be looked for
	 * @param conceptName the trace name/ID to be looked for
	 * @param limit index limit: only search the first $limit positions in the list
	 * @return the trace if found, null otherwise
	 */

	private static XTrace findTrace(XLog log, String conceptName, int limit) {
		// limit must not exceed log.size(). Only the first limit traces are checked, in log order.
		for (int h = 0; h < limit; h++) {
			XTrace trace = log.get(h);
			final String traceName = XConceptExtension.instance().extractName(
					trace);
			// Everything after the first space is kept. With no space, indexOf gives -1 and the
			// whole name is used.
			String IDs1 = traceName.substring(traceName.indexOf(' ') + 1);
			String IDs2 = conceptName.substring(conceptName.indexOf(' ') + 1);
			String IDs1split[] = IDs1.split("&");
			// Both names need at least two "&"-separated parts; a trailing "&" adds no empty part.
			// A match on the swapped pair is tried first: "X&Y&" matches "Z X&Y&"'s counterpart "Z
			// Y&X&".
			String IDs2split[] = IDs2.split("&");
			// EDEKA 1 uses inverted pair order of GALA in traceName (GALA pair order = trace pair order in log, 
			// EDEKA 1 pair order = inverted pair order in log)

			if (IDs1split[0].equals(IDs2split[1])
					&& IDs1split[1].equals(IDs2split[0])) {
				return trace;
			} else if (traceName.equals(conceptName)) {
				// Otherwise only an exact full-name match counts.
				return trace;
			}

		}
		// Returned when none of the first limit traces matches.
		return null;
	}
}
