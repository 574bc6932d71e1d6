/*
 * Builds EDIFACT and MIG data sources. The EDIFACT parser is chosen from the release digit of the
 * version string, and EDIFACT sources are cached by version and message type in a static table
 * shared by all callers. A MIG source takes its EDIFACT version and message type from the MIG file
 * name, reuses or creates the matching EDIFACT source, and is created anew on each call.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Calling the Factory with a couple of parameters, usually something describing a
 * message version and type, returns a new or cached DataSource matching the parameters.
 */
public class DataSourceFactory {
	
	/**
	 * Keyed by "version-messageType", for example "D96A-ORDERS".
	 */
	protected static Hashtable<String,DataSource> edifactSources = new Hashtable<String,DataSource>();

	/**
	 * Returns a snapshot array of the cached sources in the table's enumeration order.
	 */
	public static DataSource[] getEdifactSources() {
		Vector<DataSource> ds = new Vector<DataSource>();
		Enumeration<DataSource> e = edifactSources.elements();
		while(e.hasMoreElements()) {
			ds.add(e.nextElement());
		}
		return ds.toArray(new DataSource[]{});
	}
	
	private DataSourceFactory() {
		// cannot be created
	}

	public static DataSource getEDIFACTDataSource(String version,String messageType) {
		String hashkey = version + "-" +  messageType;
		if (edifactSources.containsKey(hashkey))
			return edifactSources.get(hashkey);
		else {
			// The second character of the version picks the parser. "D96A" gives '9' and a
			// D9xDataSource, and "D01B" gives '0' and a D0xDataSource. Any other character returns
			// null and caches nothing.
			if (version.substring(1,2).equals("9")) {
				DataSource src =  new D9xDataSource(version,messageType);
				src.setMessageType(messageType);
				src.setName(version+"-"+messageType);
				edifactSources.put(hashkey,src);
				return edifactSources.get(hashkey);
			} else if (version.substring(1,2).equals("0") || version.substring(1,2).equals("1")
					) {
				DataSource src =  new D0xDataSource(version,messageType);
				src.setMessageType(messageType);
				src.setName(version+"-"+messageType);
				edifactSources.put(hashkey,src);
				return edifactSources.get(hashkey);
			} else 
				return null;
		}	
	}

	public static DataSource getMIGDataSource(File migFile) {
		String migIdx;
		String basedUponEDIFACTVersion;
		String messageType;
		// A '_' at position 1 means a one-character index, so "1_ORDERS_D96A" yields index "1",
		// type "ORDERS" and version "D96A". A two-character index shifts every position by one.
		if (migFile.getName().charAt(1)=='_') {
			migIdx = migFile.getName().substring(0,1);
			basedUponEDIFACTVersion = migFile.getName().substring(9,13);
			messageType = migFile.getName().substring(2,8);
		} else {
			migIdx = migFile.getName().substring(0,2);
			basedUponEDIFACTVersion = migFile.getName().substring(10,14);
			messageType = migFile.getName().substring(3,9);			
		}
		System.out.println("Required: EDIFACT " +basedUponEDIFACTVersion+"-"+messageType);
		String hashkey = basedUponEDIFACTVersion + "-" +  messageType;
		DataSource basedUpon;
		if (edifactSources.containsKey(hashkey))
			basedUpon = edifactSources.get(hashkey);
		else {
			basedUpon = DataSourceFactory.getEDIFACTDataSource(basedUponEDIFACTVersion,messageType);
			// A release that getEDIFACTDataSource does not read gives no MIG source either.
			if (basedUpon == null)
				return null;
			edifactSources.put(hashkey,basedUpon);
		}
		DataSource src =   new MIGDataSource(migFile,basedUpon,true);
		src.setMessageType(messageType);
		// The name joins the parent directory with the index and the type, so equal file names in
		// different directories give different names.
		String migName = migFile.getParentFile().getName() + "_" +migIdx +"-"+messageType;
		System.out.println("Just created " +migName);
		src.setName(migName);
		return src;
	}
}
