import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;

/**
 * Declares a serializer and output stream, and a findTrace helper with the same matching rules as
 * in AddReceiverGLNs.
 */
public class AssignTraces{

	XesXmlSerializer xmlout;
	FileOutputStream fout;

	public static void main(String[] args) throws Exception {
	
		XesXmlParser xmlin = new XesXmlParser();
		List<XLog> logs = new ArrayList<XLog>();
		String infilename;

		infilename = "C:\\users\\analyst\\documents\\repository\\data\\candlecoData_for_final_journal\\incomplete_traces_analysis\\all_for_GLN_events"+".xes";
		
		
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
		for (int h = 0; h < limit; h++) {
			XTrace trace = log.get(h);
			final String traceName = XConceptExtension.instance()
					.extractName(trace);
			// Keeps the text after the first space, or the whole name if it has none.
			String IDs1 = traceName.substring(traceName.indexOf(' ')+1);
			String IDs2 = conceptName.substring(conceptName.indexOf(' ')+1);
			// Each name must yield at least two "&"-separated IDs.
			String IDs1split[] = IDs1.split("&");
			String IDs2split[] = IDs2.split("&");
			// EDEKA 1 uses inverted pair order of GALA in traceName (GALA pair order = trace pair order in log, 
			// EDEKA 1 pair order = inverted pair order in log)
			
			if (IDs1split[0].equals(IDs2split[1]) && IDs1split[1].equals(IDs2split[0])) {
				// Match on the swapped ID pair.
				return trace;	
			} else if (traceName.equals(conceptName)) {
					// Fallback: exact full-name match.
					return trace;
			}
			
		}
		// Null when none of the first limit traces matches.
		return null;
	}
}
