/*
 * Merges every XES log in the directory named by args[0] into one log written back there as
 * _merged.XES. The output log takes its attributes and extensions from the first parsed log. Each
 * input trace then either has its events folded into a matching trace already in the output, found
 * by findTrace, or is appended as a new trace.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;

public class MergeLogs {

	public static void main(String[] args) throws Exception {
		XesXmlParser xmlin = new XesXmlParser();
		List<XLog> logs = new ArrayList<XLog>();
		
		File dir = new File(args[0]);
		
		for (File f : dir.listFiles()) {
			// Every directory entry but the output of an earlier run is parsed, and only the first
			// log of each file is kept.
			if (f.getName().equals("_merged.XES"))
				continue;
			logs.add(xmlin.parse(f).get(0));
		}
		
		XFactory factory = XFactoryRegistry.instance().currentDefault();
		XLog outputLog = factory.createLog();
		
		// At least one file besides _merged.XES must be present, and which file counts as first
		// depends on the order listFiles returns.
		outputLog.setAttributes(logs.get(0).getAttributes());
		for (XExtension extension : logs.get(0).getExtensions()) {
			outputLog.getExtensions().add(extension);
		}
		
		int logsSize = logs.size();
		
		for (int i=0; i<logs.size();i++) {
			XLog log = logs.get(i);
			int logSize = log.size();
			// limit is fixed before this log's traces are added, so a trace is matched only
			// against traces from earlier files, never against one from its own file.
			int limit = outputLog.size();
			for (int j=0; j< logSize; j++) {
				System.out.println("Processing log " + (i+1) + " of " + logsSize + ", trace " + j + " of " + logSize + " (limit " + limit + ")");
				XTrace trace = log.get(j);
				String caseid = XConceptExtension.instance().extractName(trace);
				XTrace existingTrace = findTrace(outputLog, caseid, limit);
				if (existingTrace != null) {
					// The matched trace keeps its own name and attributes; only the events of the
					// new trace are added, through insertOrdered.
					for (XEvent event : trace)
						existingTrace.insertOrdered(event);
				} else {
					outputLog.add(trace);
				}
			}
		}
		XesXmlSerializer xmlout = new XesXmlSerializer();
		FileOutputStream fout = new FileOutputStream(args[0] +"/" + "_merged.XES");
		xmlout.serialize(outputLog, fout);
		fout.close();
	}

	/**
	 * Finds a trace among the first limit traces of the log whose name matches,
	 * either exactly or with the two '&'-separated IDs in swapped order.
	 */
	private static XTrace findTrace(XLog log, String conceptName, int limit) {
		for (int h = 0; h < limit; h++) {
			XTrace trace = log.get(h);
			String traceName = XConceptExtension.instance().extractName(trace);
			
			// The text after the first space is split into two '&'-separated IDs, and with no
			// space the whole name is used; for example "Case A&B" gives ["A","B"] and matches the
			// query "Order B&A" by the swapped check, while identical names match by the exact
			// check below.
			String IDs1 = traceName.substring(traceName.indexOf(' ') + 1);
			String IDs2 = conceptName.substring(conceptName.indexOf(' ') + 1);
			
			String IDs1split[] =  IDs1.split("&");
			String IDs2split[] = IDs2.split("&");
				
			if (IDs1split[0].equals(IDs2split[1]) && IDs1split[1].equals(IDs2split[0])) {
			return trace;
			}
			if (traceName.equals(conceptName))
				return trace;
		}
		return null;
	}

}
