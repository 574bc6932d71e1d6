package at.ac.tuwien.ediminer.edifact;

/**
 * One data element of a composite or segment as listed by a directory: its position, its data
 * element code and its name converted by getJavaName.
 */
public class DataElement_Spec {
	public int index;
	public String code;
	public String javaName;
}
