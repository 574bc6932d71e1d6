/*
 * Merges two XES logs by case name: args[1] and args[2] are parsed, the first log of each file is
 * used, and the result is written to args[0]. The output takes the first log's attributes and
 * extensions and then gets one trace for each trace of the second log.
 */
package at.ac.tuwien.ediminer;

import java.io.File;
import java.io.FileOutputStream;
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
		List<XLog> log1list = xmlin.parse(new File(args[1]));
		List<XLog> log2list = xmlin.parse(new File(args[2]));
		
		XLog log1 = log1list.get(0);
		XLog log2 = log2list.get(0);
		
		XFactory factory = XFactoryRegistry.instance().currentDefault();
		XLog outputLog = factory.createLog();
		
		outputLog.setAttributes(log1.getAttributes());
		for (XExtension extension : log1.getExtensions()) {
			outputLog.getExtensions().add(extension);
		}
		
		for (XTrace trace : log2) {
			String caseid = XConceptExtension.instance().extractName(trace);
			XTrace firstLogTrace = findTrace(log1, caseid);
			// A trace with no same-named trace in the first log is added unchanged.
			if (firstLogTrace == null) {
				outputLog.add(trace);
				continue;
			}
			// A matched pair becomes a new trace carrying the first log's trace attributes and the
			// events of both, each placed by insertOrdered, so traces of 2 and 3 events give one
			// trace of 5.
			XTrace outputTrace = factory.createTrace();
			outputTrace.setAttributes(firstLogTrace.getAttributes());
			for (XEvent event : firstLogTrace) 
				outputTrace.insertOrdered(event);
			for (XEvent event: trace)
				outputTrace.insertOrdered(event);
			outputLog.add(outputTrace);
		}
		
		// The merged log is written to args[0].
		FileOutputStream fout = new FileOutputStream(args[0]);
		new XesXmlSerializer().serialize(outputLog, fout);
		fout.close();
	}

	/**
	 * Scans the whole log in order and returns the first trace whose name equals conceptName
	 * exactly, or null.
	 */
	private static XTrace findTrace(XLog log, String conceptName) {
		for (XTrace trace : log) {
			String traceName = XConceptExtension.instance().extractName(trace);
			if (traceName.equals(conceptName))
				return trace;
		}
		return null;
	}

}
