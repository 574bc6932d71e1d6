package at.ac.tuwien.ediminer.edifact;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Directory information for one EDIFACT release and message type: code lists and the data
 * elements of composites and segments. Built and cached by DataSourceFactory.
 */
public abstract class DataSource {

	protected String name;
	protected String messageType;

	/**
	 * Meanings per data element code and code, filled by getCodes.
	 */
	protected Hashtable<String,Hashtable<String,String>> codeMeanings = new Hashtable<String,Hashtable<String,String>>();

	public void setName(String name) {
		this.name = name;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public abstract Hashtable<String,String[]> getCodeSets();

	public abstract String[] getCodes(String dataElementCode);

	public abstract Vector<DataElement_Spec> getDataElements(String compositeIdentifier);

	public abstract Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode);

	/**
	 * The meaning getCodes recorded for the code, or the code itself when none is known.
	 */
	public String getCodeMeaning(String dataElementCode, String code) {
		this.getCodes(dataElementCode);
		Hashtable<String,String> meanings = this.codeMeanings.get(dataElementCode);
		if (meanings != null && meanings.containsKey(code))
			return meanings.get(code);
		return code;
	}

	/**
	 * True when the code list directory lists codes for the element.
	 */
	public boolean isCodedDataElement(String dataElementCode) {
		return this.getCodes(dataElementCode).length > 0;
	}

	public String getJavaName(String s) {
		return EdimineOntoTools.getJavaName(s);
	}
}
