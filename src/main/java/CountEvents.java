/*
 * Reads one XES log and records two kinds of timing for each trace: how long each step between
 * consecutive event names takes, and, per delivery party, the delays between requested delivery,
 * order, delivery and invoice. While each trace is walked, invoice events are moved one second
 * later. The trace is then rebuilt in timestamp order, and the whole log is written to a new file
 * named after the input with "_sorted.XES" appended. At the end it prints event counts, the mean
 * and standard deviation of each step in hours and days, and one comma-separated row of delay
 * statistics per delivery party.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.deckfour.xes.out.XesXmlSerializer;

public class CountEvents {

	public static void main(String[] args) throws Exception {
		XesXmlParser xmlin = new XesXmlParser();
		List<XLog> logs = new ArrayList<XLog>();
		String infilename;
		infilename="C:\\Users\\Analyst\\Documents\\repository\\data\\candlecoData_for_final_journal\\preprocessedlog.xes";
		
		XLog log = xmlin.parse(new File(infilename)).get(0);
		// statistics counts events by name, and eventcosts collects step durations under
		// "previousName-currentName" keys. The three maps below are keyed by delivery party and
		// each gets exactly one value per trace, so their vectors for a key always have equal
		// length.
		Hashtable<String, Integer> statistics = new Hashtable<String, Integer>();
		Hashtable<String, Vector<Long>> eventcosts = new Hashtable<String, Vector<Long>>();
		Hashtable<String, Vector<Long>> req2actuals = new Hashtable<String, Vector<Long>>();
		Hashtable<String, Vector<Long>> ordered2actuals = new Hashtable<String, Vector<Long>>();
		Hashtable<String, Vector<Long>> ordered2invoiceds = new Hashtable<String, Vector<Long>>();
		
		int C = log.size();
		
		for (XTrace trace : log) {
			// For the first event of a trace the key becomes "NA-<name>" and the previous time is
			// epoch 0, so that step records the event's full millisecond timestamp.
			String previousConceptName="NA";
			Date previousDate = new Date(0);
			
			String itemID = "";
			String deliveryPartyID = "";
			// These keep the values of the last matching event in the trace. A trace with no Order
			// item, Deliver item or Invoice item keeps 0 for that value, and a trace with no Order
			// item is grouped under the party "".
			Long requested = 0L;
			Long ordered = 0L;
			Long actual = 0L;
			Long invoiced = 0L;

			Vector<XEvent> sortedEvents = new Vector<XEvent>();
			
			for (XEvent event : trace) {
					String conceptName = XConceptExtension.instance().extractName(event);
					Date date = XTimeExtension.instance().extractTimestamp(event);
					String costKey = previousConceptName+"-"+conceptName;
					Long cost = date.getTime();

					// Invoice items are measured one second before their recorded time, and this
					// shifted value is also what the next event's step is measured from.
					if (conceptName.contains("Invoice item")) {
						cost = cost-1000;
					}
					

					if (conceptName.contains("Order item")) {
						ordered = XTimeExtension.instance().extractTimestamp(event).getTime();
						// Every Order item needs requestedDeliveryDate, itemID and party_deliverTo
						// attributes of these exact types; if one is absent or of another type,
						// the cast or getValue throws and the run stops.
						requested = ((XAttributeTimestampImpl)event.getAttributes().get("requestedDeliveryDate")).getValue().getTime();
						itemID = ((XAttributeLiteralImpl)event.getAttributes().get("itemID")).getValue();
						deliveryPartyID = ((XAttributeLiteralImpl)event.getAttributes().get("party_deliverTo")).getValue();
					}
					if (conceptName.contains("Deliver item")) {
						actual = XTimeExtension.instance().extractTimestamp(event).getTime();
					}
					if (conceptName.contains("Invoice item")) {
						invoiced = cost;
					}
					// Example: previous event at 10:00:00 and this one at 14:00:00 gives
					// 14,400,000 ms, which is later printed as 4.0 hrs or about 0.167 days.
					Long transitionCost = cost-previousDate.getTime();
					if (!eventcosts.containsKey(costKey)) {
						eventcosts.put(costKey, new Vector<Long>());
					}  
					
					eventcosts.get(costKey).add(transitionCost);
					
					if (statistics.containsKey(conceptName)) {
						statistics.put(conceptName, statistics.get(conceptName)+1);
					} else {
						statistics.put(conceptName, 1);
					}

					if (conceptName.contains("Invoice item")) {
						// The stored timestamp moves one second later while cost stays one second
						// earlier, so an invoice's written time is two seconds after the time used
						// in the statistics.
						XTimeExtension.instance().assignTimestamp(event, date.getTime()+1000);
					}
					
					sortedEvents.add(event);
					previousConceptName = conceptName;
					previousDate = new Date(cost);
			} // end for each event
			
			// insertOrdered places each event by its timestamp, so the rebuilt trace follows the
			// shifted invoice times instead of the order in which the events were read.
			trace.clear();
			for (XEvent event:sortedEvents) {
				trace.insertOrdered(event);
			}
			
			String analysiskey=deliveryPartyID;
			
			if (!req2actuals.containsKey(analysiskey)) {
				req2actuals.put(analysiskey, new Vector<Long>());
			}

			if (!ordered2actuals.containsKey(analysiskey)) {
				ordered2actuals.put(analysiskey, new Vector<Long>());
			}
			
			if (!ordered2invoiceds.containsKey(analysiskey)) {
				ordered2invoiceds.put(analysiskey, new Vector<Long>());
			}
			
			
			// Example: requested delivery on day 10 and delivery on day 12 add 172,800,000 ms,
			// shown as 2.0 days; a negative value means delivery came before the requested date.
			req2actuals.get(analysiskey).add(actual-requested);
			ordered2actuals.get(analysiskey).add(actual-ordered);
			ordered2invoiceds.get(analysiskey).add(invoiced-ordered);
			
		} // end for each trace
		
		XesXmlSerializer xmlout = new XesXmlSerializer();
		FileOutputStream fout = new FileOutputStream(infilename+"_sorted.XES");
		xmlout.serialize(log, fout);
		fout.close();

		for (String key : statistics.keySet()) {
			System.out.println("Event "+key+": "+statistics.get(key));
		}

		for (String key : eventcosts.keySet()) {
			double[] array = new double[eventcosts.get(key).size()];
			for (int i=0;i<eventcosts.get(key).size();i++) { array[i] = eventcosts.get(key).get(i); } 
			DescriptiveStatistics ds = new DescriptiveStatistics(array);
			// 86,400,000 ms make a day and 3,600,000 ms make an hour.
			double AvgDays = ds.getMean()/(1000.0*60*60*24); 
			double SdDays = ds.getStandardDeviation()/(1000.0*60*60*24);
			double AvgHrs = ds.getMean()/(1000.0*60*60); 
			double SdHrs = ds.getStandardDeviation()/(1000.0*60*60);
			
			System.out.println("---");
			System.out.println(key+" avg: "+AvgHrs+"hrs sd: "+SdHrs+"hrs ("+array.length+")");
			System.out.println(key+" avg: "+AvgDays+"days sd: "+SdDays+"days ("+array.length+")");
		}

		for (String key : req2actuals.keySet()) {
			// All three arrays take their length from req2actuals, which works because the three
			// maps always get keys and values together.
			double[] req2actual = new double[req2actuals.get(key).size()];
			double[] ordered2actual = new double[req2actuals.get(key).size()];
			double[] ordered2invoiced = new double[req2actuals.get(key).size()];
			for (int i=0;i<req2actuals.get(key).size();i++) { 
				req2actual[i] = req2actuals.get(key).get(i); 
				ordered2actual[i] = ordered2actuals.get(key).get(i);
				ordered2invoiced[i] = ordered2invoiceds.get(key).get(i);
			} 
			DescriptiveStatistics ds_r2a = new DescriptiveStatistics(req2actual);
			DescriptiveStatistics ds_o2a = new DescriptiveStatistics(ordered2actual);
			DescriptiveStatistics ds_o2i = new DescriptiveStatistics(ordered2invoiced);
			int cases = req2actuals.get(key).size();
			
			double r2a_avg_days = ds_r2a.getMean()/(1000.0*60*60*24);
			double r2a_sd_days= ds_r2a.getStandardDeviation()/(1000.0*60*60*24);
			
			double o2a_avg_days = ds_o2a.getMean()/(1000.0*60*60*24);
			double o2a_sd_days= ds_o2a.getStandardDeviation()/(1000.0*60*60*24);

			double o2i_avg_days = ds_o2i.getMean()/(1000.0*60*60*24);
			double o2i_sd_days= ds_o2i.getStandardDeviation()/(1000.0*60*60*24);

			// The row contains the party, the number of traces, and then the mean and standard
			// deviation in days for requested-to-delivered, ordered-to-delivered and
			// ordered-to-invoiced.
			System.out.print(key+","+cases);
			System.out.print(","+r2a_avg_days+","+r2a_sd_days);
			System.out.print(","+o2a_avg_days+","+o2a_sd_days);
			System.out.println(","+o2i_avg_days+","+o2i_sd_days);

		

		}
		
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
		// Trace names are compared on the text after their first space, split at '&'. For "BLR PO
		// G 1298140047&G8093320481668810&" this gives "PO G 1298140047" and "G8093320481668810". A
		// swapped pair matches, and so does an identical full name. limit must not exceed
		// log.size(), and a name with fewer than two parts throws on the index.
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
