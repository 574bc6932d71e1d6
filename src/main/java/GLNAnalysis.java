/*
 * Reads three XES logs in turn and, for each, counts the events and distinct messages per sender
 * GLN and per receiver GLN, printing them with company names from a fixed GLN table. For every
 * trace it also checks whether any event's sender or receiver belongs to group A, B or C, or to
 * group D or E, and prints how many traces touch each group. The counters are reset for each file,
 * and only the GLN table is shared. The last line prints the table size less two.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;

public class GLNAnalysis {

	/**
	 * Maps each GLN to a display name. Labels starting "(A)" to "(E)" mark the groups that main
	 * tests with contains.
	 */
	static Hashtable<String, String> companies = new Hashtable<String, String>();

	static {
		// List of CANDLECO GLNs
		companies.put("4311501990018", "(A) Edeka");
		companies.put("9001981000004", "(B) dm drogerie markt GmbH");
		companies.put("4305215000002", "(C) dm-drogerie markt GmbH + Co. KG");
		companies.put("4304449000000", "(D) Markant Handels und Service GmbH");
		companies.put("4304218000002", "(E) Koordination Globus Betriebe GmbH");
		
		// List of other GLNs
		companies.put("9006370480016", "REWE International Dienstleistungs");
		companies.put("9002233400108", "REWE International Dienstleistungs");
		companies.put("9002233430105", "REWE International Dienstleistungs");
		companies.put("9002235409987", "Merkur Warenhandels AG");
		companies.put("9002236409986", "Bipa Parf\u00fcmerie GmbH");
		companies.put("9002682230059", "Billa AG Penny GmbH");
		companies.put("7624400080337", "Migros-Genossenschafts-Bund");
		companies.put("4388581000005", "OHG Fegro Selgros Cash & Carry GmbH");
		companies.put("4008495000013", "GALA-Kerzen GmbH");
		companies.put("4008495000006", "GALA-Kerzen GmbH");
		companies.put("4311560000000", "EDEKA Zentralhandels GmbH");
		companies.put("4334400000008", "KARSTADT Warenhaus GmbH");
	}

	/**
	 * Pads to the given width using a format flag, e.g. padRight("abc", 5) gives "abc  " and
	 * padLeft("abc", 5) gives "  abc". Longer strings are not cut.
	 */
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	public static void main(String[] args) throws Exception {
		XesXmlParser xmlin = new XesXmlParser();
		List<XLog> logs = new ArrayList<XLog>();

		String[] infilenames = {
				"C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\incomplete_traces_analysis\\order_only.xes",
				"C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\incomplete_traces_analysis\\deliver_invoice_only.xes",
				"C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\incomplete_traces_analysis\\complete_traces_only.xes"};

		for (String infilename:infilenames) {
		XLog log = xmlin.parse(new File(infilename)).get(0);
		Hashtable<String, Integer> originatorcounts = new Hashtable<String, Integer>();
		Hashtable<String, Integer> receivercounts = new Hashtable<String, Integer>();
		// These sets give message counts without duplicates: a message split into several events
		// adds its ID only once.
		Hashtable<String, Set<String>> orginatormessagecounts = new Hashtable<String, Set<String>>();
		Hashtable<String, Set<String>> receivermessagecounts = new Hashtable<String, Set<String>>();
		int traceCountABC = 0;
		int traceCountDE = 0;
		
		int C = log.size();
		
		for (XTrace trace : log) {
			boolean countABC = false, countDE = false;
			for (XEvent eventA : trace) {
				
					String ename1 = XConceptExtension.instance().extractName(eventA);
					String originator = XOrganizationalExtension.instance()
							.extractResource(eventA);
					String origin = ((XAttributeLiteralImpl) eventA
							.getAttributes().get("ediminer:event-origin"))
							.getValue();
					
					// The message ID is the origin up to its first '_'. An origin without '_'
					// makes substring throw.
					String message = origin.substring(0, origin.indexOf('_'));
					String receiver = ((XAttributeLiteralImpl) eventA
							.getAttributes().get("receiver"))
							.getValue();
					
					// Every receiver and originator must be a key in companies: Hashtable.get
					// returns null for an unknown GLN, which makes contains throw, and a null GLN
					// throws at once. A trace can count toward both groups.
					if (
							(companies.get(receiver).contains("(B"))||
							(companies.get(receiver).contains("(C"))||
							(companies.get(receiver).contains("(A"))||
							(companies.get(originator).contains("(B"))||
							(companies.get(originator).contains("(C"))||
							(companies.get(originator).contains("(A"))
							) countABC=true;
					
					if (
							(companies.get(receiver).contains("(D"))||
							(companies.get(receiver).contains("(E"))||
							(companies.get(originator).contains("(D"))||
							(companies.get(originator).contains("(E"))
							) countDE=true;

					
					if (!orginatormessagecounts.containsKey(originator)) {
						orginatormessagecounts.put(originator, new HashSet<String>());
					} 
					orginatormessagecounts.get(originator).add(message);

					if (!receivermessagecounts.containsKey(receiver)) {
						receivermessagecounts.put(receiver, new HashSet<String>());
					} 
					receivermessagecounts.get(receiver).add(message);
					
					if (!originatorcounts.containsKey(originator)) {
						originatorcounts.put(originator,new Integer(1));
					} else {
						originatorcounts.put(originator,originatorcounts.get(originator).intValue()+1);
					}

					if (!receivercounts.containsKey(receiver)) {
						receivercounts.put(receiver,new Integer(1));
					} else {
						receivercounts.put(receiver,receivercounts.get(receiver).intValue()+1);
					}

			}
			// Each flag adds at most one per trace, however many of its events match.
			if (countABC) traceCountABC++;
			if (countDE) traceCountDE++;

		}

		System.out.println("----");
		// Prints from the last backslash on, e.g. "\order_only.xes".
		System.out.println(infilename.substring(infilename.lastIndexOf('\\')));
		System.out.println("----");

		System.out.println("Senders:");
		for (String key : originatorcounts.keySet()) {
			String companyname = "(unknown)";
			try {
			companyname = companies.get(key);
			} catch (Exception e) {}
			// The line gives the GLN, the name padded to 42 characters, the event count and the
			// distinct message count, each right-aligned in 6 characters.
			System.out.println(key + " " + padRight(companyname,42)+" ("+ padLeft(originatorcounts.get(key)+"",6)+" events / "+padLeft(orginatormessagecounts.get(key).size()+"",6)+" messages)");
		}

		System.out.println("Receivers:");
		for (String key : receivercounts.keySet()) {
			String companyname = "(unknown)";
			try {
			companyname = companies.get(key);
			} catch (Exception e) {}
			System.out.println(key + " " + padRight(companyname,42)+" ("+ padLeft(receivercounts.get(key)+"",6)+" events / "+padLeft(receivermessagecounts.get(key).size()+"",6)+" messages)");
		}

		System.out.println();
		System.out.println();
		System.out.println("Only relevant for complete traces: Traces related to (A) (B) (C) companies: "+traceCountABC);
		System.out.println("Only relevant for complete traces: Traces related to (D) (E) companies: "+traceCountDE);
		}

		// The table holds 17 GLNs, two of them for GALA, so this prints 15.
		System.out.println("Total number of companies minus 2 GLNs for Gala: "+(companies.size()-2));
	}

	/***
	 * Locates a trace in a XLog by a trace name/ID. Trace names are composed of
	 * the EDIFACT MessageIDs, for example BLR PO G
	 * 1298140047&G8093320481668810&
	 * 
	 * @param log
	 *            the log in which the trace should be looked for
	 * @param conceptName
	 *            the trace name/ID to be looked for
	 * @param limit
	 *            index limit: only search the first $limit positions in the
	 *            list
	 * @return the trace if found, null otherwise
	 */

	private static XTrace findTrace(XLog log, String conceptName, int limit) {
		// Compares the text after the first space of both names, split at '&', and accepts the
		// first two parts in swapped order or an identical full name. The search covers indices 0
		// to limit-1, so limit must be at most log.size(). Each name needs at least two
		// '&'-separated parts, or the index throws.
		for (int h = 0; h < limit; h++) {
			XTrace trace = log.get(h);
			final String traceName = XConceptExtension.instance()
					.extractName(trace);
			String IDs1 = traceName.substring(traceName.indexOf(' ')+1);
			String IDs2 = conceptName.substring(conceptName.indexOf(' ')+1);
			String IDs1split[] = IDs1.split("&");
			String IDs2split[] = IDs2.split("&");
			// EDEKA 1 uses inverted pair order of GALA in traceName (GALA pair order = trace pair order in log, 
			// EDEKA 1 pair order = inverted pair order in log)
			
			if (IDs1split[0].equals(IDs2split[1]) && IDs1split[1].equals(IDs2split[0])) {
				return trace;	
			} else if (traceName.equals(conceptName)) {
					return trace;
			}
			
		}
		return null;
	}
}
