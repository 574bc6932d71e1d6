/*
 * Scans the files ending in "edi" in two fixed folders and prints every "RFF+ON:" segment up to
 * its closing apostrophe, followed by a count per file.
 */
package at.ac.tuwien.ediminer;

import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import java.io.File;

public class JustATest {

	static String[] folders = {"C:\\workspace\\data\\sampletrader_D96A", "C:\\workspace\\data\\sampletrader_D01B"};
	
	public static void main(String[] args) throws Exception {
		for (String folder : folders) {
			File directory = new File(folder);
			for (File f : directory.listFiles()) {
				if (!f.getName().endsWith("edi")) continue;
				String edi = EdimineOntoTools.readFileAsString(f);
				
				int orderIdx = 0;
				try {
					orderIdx = edi.indexOf("RFF+ON:");
					// The printed ID keeps its "RFF+ON:" prefix and drops the apostrophe, so
					// RFF+ON:123' prints as RFF+ON:123.
					String firstOrderID = edi.substring(orderIdx, edi.indexOf('\'', orderIdx+1));
					System.out.println("First orderID: " + firstOrderID);
				} catch (Exception e) {
					System.out.println("Problem with first order ID");
				}
				
				// the loop ends by an exception once no further order ID is found
				int c = 1;
				try {
				do {
					orderIdx = edi.indexOf("RFF+ON:", orderIdx+1);
					String orderID = edi.substring(orderIdx, edi.indexOf('\'', orderIdx+1));
					System.out.println("  Further orderID: " + orderID);
					c++;
				} while (orderIdx != -1);
				} catch (Exception e) {
					System.out.println("--- found " + c + " order IDs");
				}
			}
		}
		
		

	}

}
