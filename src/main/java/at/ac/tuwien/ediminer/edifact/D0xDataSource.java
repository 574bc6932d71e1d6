package at.ac.tuwien.ediminer.edifact;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Data source for D0x directories. The UN directory texts of the release are read from the
 * classpath, e.g. /resources/D96A/UNCL.96A for codes, EDCD.96A for composites and EDSD.96A for
 * segments; a text that is not there stays empty.
 */
public class D0xDataSource extends DataSource {

	protected String codeSpec;
	protected String segmentSpec;
	protected String compositeSpec;

	protected Hashtable<String,String[]> codeSets = new Hashtable<String,String[]>();

	public D0xDataSource(String version, String messageType) {
		String folder = "/resources/" + version + "/";
		String suffix = "." + version.substring(1);
		codeSpec = readSpec(folder + "UNCL" + suffix);
		compositeSpec = readSpec(folder + "EDCD" + suffix);
		segmentSpec = readSpec(folder + "EDSD" + suffix);
	}

	private String readSpec(String resource) {
		InputStream is = this.getClass().getResourceAsStream(resource);
		if (is == null)
			return "";
		try {
			return FileUtil.readStreamAsString(is);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public Hashtable<String,String[]> getCodeSets() {
		return this.codeSets;
	}

	/**
	 * The list starts after the line whose first field is the element code; each line up to the
	 * next dashed line gives a code and its meaning.
	 */
	@Override
	public String[] getCodes(String dataElementCode) {
		if (this.codeSets.containsKey(dataElementCode))
			return this.codeSets.get(dataElementCode);
		Vector<String> codes = new Vector<String>();
		Hashtable<String,String> meanings = new Hashtable<String,String>();
		String[] lines = codeSpec.split("\r?\n");
		for (int i = findEntry(lines, dataElementCode) + 1; i > 0 && i < lines.length && !lines[i].trim().startsWith("----"); i++) {
			String[] fields = lines[i].trim().split("\\s+", 2);
			if (fields.length == 2 && !fields[0].endsWith(":")) {
				codes.add(fields[0]);
				meanings.put(fields[0], this.getJavaName(fields[1]));
			}
		}
		this.codeMeanings.put(dataElementCode, meanings);
		String[] codesArray = codes.toArray(new String[0]);
		this.codeSets.put(dataElementCode, codesArray);
		return codesArray;
	}

	@Override
	public Vector<DataElement_Spec> getDataElements(String compositeIdentifier) {
		return readElements(compositeSpec, compositeIdentifier);
	}

	@Override
	public Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode) {
		return readElements(segmentSpec, segmentCode);
	}

	/**
	 * Element lines follow the entry's header: position, data element code, name, status and
	 * representation, split on whitespace. The first blank line after them ends the entry.
	 */
	private Vector<DataElement_Spec> readElements(String spec, String entryCode) {
		Vector<DataElement_Spec> elements = new Vector<DataElement_Spec>();
		String[] lines = spec.split("\r?\n");
		for (int i = findEntry(lines, entryCode) + 1; i > 0 && i < lines.length; i++) {
			String[] fields = lines[i].trim().split("\\s+");
			if (fields.length >= 4 && fields[0].matches("\\d{3}")) {
				DataElement_Spec despec = new DataElement_Spec();
				despec.index = Integer.parseInt(fields[0]);
				despec.code = fields[1];
				String name = "";
				for (int j = 2; j < fields.length - 2; j++)
					name += fields[j] + " ";
				despec.javaName = this.getJavaName(name);
				elements.add(despec);
			} else if (lines[i].trim().equals("") && !elements.isEmpty())
				break;
		}
		return elements;
	}

	private static int findEntry(String[] lines, String code) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().split("\\s+")[0].equals(code))
				return i;
		}
		return -1;
	}
}
