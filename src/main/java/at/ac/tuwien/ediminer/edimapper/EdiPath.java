package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;

/**
 * Points at one kind of EDI data in an ontology. The mode says what kind: 0 a raw value, 1 an
 * interpretation (qualified data, with its meaning), 2 interchange data and 3 a message instance.
 */
public class EdiPath implements Serializable
{
	private static final long serialVersionUID = 1L;

	// Interchange data is read from the message individual, so the field path of these three is
	// the name of the message's datatype property.
	public static final EdiPath INTERCHANGE_TIMESTAMP = new EdiPath(2,
			"Interchange", "interchangeTimestamp", null, false, null);
	public static final EdiPath INTERCHANGE_SENDER = new EdiPath(2,
			"Interchange", "sender", null, false, null);
	public static final EdiPath INTERCHANGE_RECEIVER = new EdiPath(2,
			"Interchange", "receiver", null, false, null);

	public int mode;
	public String segmentPath;
	public String fieldPath;
	public String meaning;
	public boolean coded;
	public String ontoKey;

	public EdiPath(int mode, String segmentPath, String fieldPath,
			String meaning, boolean coded, String ontoKey)
	{
		this.mode = mode;
		this.segmentPath = segmentPath;
		this.fieldPath = fieldPath;
		this.meaning = meaning;
		this.coded = coded;
		this.ontoKey = ontoKey;
	}

	public void setCoded(boolean coded)
	{
		this.coded = coded;
	}

	/**
	 * One line for messages, e.g. "INVOIC-SG2-NAD / ... [Buyer]". The meaning is only shown for
	 * interpretations, and "(coded)" marks a coded value that resolves to its meaning.
	 */
	@Override
	public String toString()
	{
		String result = segmentPath + " / " + fieldPath;
		if (meaning != null)
			result += " [" + meaning + "]";
		if (coded)
			result += " (coded)";
		return result;
	}
}
