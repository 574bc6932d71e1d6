/*
 * Reads element, segment and composite definitions from the plain-text listings held in codeSpec,
 * segmentSpec and compositeSpec. It finds entries by fixed character columns, not by tokens. Each
 * lookup opens a fresh reader over the whole listing string, scans to the header line that matches
 * the requested key, and then collects the entry lines below it until the block ends. Code lists
 * found by getCodes are cached per element in codeSets, and their meanings are recorded in
 * codeMeanings as a side effect; the segment and composite lookups rescan the text on every call.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Overrides the inherited lookups with its own column-based parsing of the listing texts.
 */
public class D9xDataSource extends D0xDataSource {
	public D9xDataSource(String version,String messageType) {
		super(version,messageType);
	}

	/**
	 * Cache of code lists keyed by data element code. An element with no codes is stored as an
	 * empty array, so a lookup that finds nothing is not repeated either.
	 */
	protected Hashtable<String,String[]> codeSets = new Hashtable<String,String[]>();

	@Override
	public Hashtable<String,String[]> getCodeSets() {
		return this.codeSets;
	}

	/**
	 * Get the allowed codes for a given dataElementCode.
	 * @param dataElementCode the code of the data element to look up.
	 * @return an array of possible codes, empty if the element is not found.
	 */
	@Override
	public String[] getCodes(String dataElementCode) {
		// A cached answer is returned without rescanning codeSpec, even when it is an empty array.
		if (this.getCodeSets().containsKey(dataElementCode))
			return this.getCodeSets().get(dataElementCode);


		Vector<String> codes = new Vector<String>();
		BufferedReader br = new BufferedReader(new StringReader(codeSpec));
		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine==null)
					break;
				// The element's header line carries its code from column 2 onwards; lines of five
				// characters or fewer are passed over.
				if (nextLine.length()>4 && nextLine.substring(2).startsWith(dataElementCode)) {
					nextLine=br.readLine(); // CODE NAME     DESC
					boolean firstCodeFound = false;
					while (br.ready()) {
						// Because && binds tighter than ||, the !br.ready() alternative stands
						// apart from the rest. Otherwise a line counts as a code entry when column
						// 9 is blank and column 10 is a letter, it does not start with Desc or
						// Repr at column 2, and it does not end with ]. For example, "  12
						// Name" yields code "12" from columns 2 to 8 and meaning
						// getJavaName("Name").
						if (!br.ready() ||
								(nextLine.length()>10 && nextLine.substring(9, 10).equals(" ") && Character.isLetter(nextLine.charAt(10)))
								&& !nextLine.substring(2).startsWith("Desc") 
								&& !nextLine.substring(2).startsWith("Repr") 
								&& !nextLine.trim().endsWith("]") 
						) {
							firstCodeFound=true;
							String testCode = nextLine.substring(2, 9).trim();
							// A blank code field adds nothing, but firstCodeFound has already been
							// set.
							if (!testCode.equals("")) {
								codes.add(testCode);
								String codeMeaning = this.getJavaName(nextLine.substring(10).trim());
								// Meanings are nested per element, so the same code under two
								// elements keeps two separate entries.
								if (!this.codeMeanings.containsKey(dataElementCode))
									this.codeMeanings.put(dataElementCode, new Hashtable<String,String>());
								this.codeMeanings.get(dataElementCode).put(testCode,codeMeaning);
							}
							nextLine = br.readLine();
						} else {
							nextLine = br.readLine();
							if (nextLine==null)
								break;
							// A dashed line ends the list only once an entry has matched, so
							// dashes between the header and the first code are passed over.
							if (firstCodeFound && nextLine.trim().startsWith("--------------------")) {
								break;
							}
						}
					}
					String[] codesArray = codes.toArray(new String[0]);
					this.codeSets.put(dataElementCode,codesArray);
					return codesArray;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		// Reached when no header matched or reading failed; the possibly empty list is cached just
		// as a found one is.
		String[] codesArray = codes.toArray(new String[0]);
		this.codeSets.put(dataElementCode,codesArray);
		return codesArray;
	}


	/**
	 * Return a vector of DataElement_Spec objects describing the data elements used in the 
	 * provided segment.
	 * @param segmentCode the 3-character segment code.
	 * @return a vector of DataElement_Spec objects.
	 */
	@Override
	public Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode) { 
		Vector<DataElement_Spec> codes = new Vector<DataElement_Spec>();
		BufferedReader br = new BufferedReader(new StringReader(segmentSpec));
		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine==null)
					break;
				// A segment header has blanks at columns 3 to 5, three letters at columns 6 to 8
				// that equal segmentCode ignoring case, blanks at columns 9 and 10, and a letter
				// at column 13.
				if (nextLine.length()>=12 && nextLine.charAt(3)==' ' && nextLine.charAt(4) == ' ' && nextLine.charAt(5)==' ' && nextLine.charAt(9) == ' '
						&& nextLine.charAt(10)==' ' && Character.isLetter(nextLine.charAt(6))  && Character.isLetter(nextLine.charAt(7))  
						&& Character.isLetter(nextLine.charAt(8))  && Character.isLetter(nextLine.charAt(13))
						&& nextLine.substring(6,9).toLowerCase().equals(segmentCode.toLowerCase())) {
					nextLine=br.readLine();
					boolean thisIsTheTerminatingLine = false;
					// The terminator test runs on the current line, which is then handled as
					// non-entry text; the loop exits on the next condition check.
					while (br.ready()&& !thisIsTheTerminatingLine) {
						// a long line made of one repeated character ends the segment block
						if (nextLine.length()>=69) {
							thisIsTheTerminatingLine=true;
							char firstChar = nextLine.charAt(0);
							for (int i=1;i<nextLine.length();i++) {
								if (nextLine.charAt(i)!=firstChar)
									thisIsTheTerminatingLine=false;
							}
						}
						if (nextLine.trim().equals(""))
							nextLine = br.readLine();
						else {
							// Entry lines start with a three-digit position and a blank, and other
							// lines in the block are ignored. For "010   C001 ..." the index
							// parses as 10 and the code is "C001" from columns 6 to 9.
							if (Character.isDigit(nextLine.charAt(0)) && Character.isDigit(nextLine.charAt(1)) && Character.isDigit(nextLine.charAt(2)) && nextLine.charAt(3)==' ') {
								// TODO Parse and resolve reference to Composite Data Elements here.
								DataElement_Spec despec = new DataElement_Spec();
								despec.index = Integer.parseInt(nextLine.substring(0,4).trim());
								despec.code = nextLine.substring(6,10).trim();
								// A trimmed line of 60 or more characters holds the whole name in
								// columns 12 to 58. A shorter line has its name continued in
								// columns 12 to 58 of the next line, which is consumed here.
								if (nextLine.trim().length()>=60) {
									despec.javaName = this.getJavaName(nextLine.substring(12,59));
								} else {
									String textOfTheTwoLines = nextLine.substring(12);
									nextLine = br.readLine();
									textOfTheTwoLines += nextLine.substring(12,59);
									despec.javaName = this.getJavaName(textOfTheTwoLines.trim());
								}
								codes.add(despec);
							}
							nextLine = br.readLine();
							if (nextLine==null)
								break;
							continue;
						}
					}
					// Only the first matching header is used.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return codes;
	}

	/**
	 * Reports whether segmentSpec has a header with three uppercase letters at columns 6 to 8,
	 * blanks at columns 9 to 11, and an uppercase name starting at column 12. The name, converted
	 * by getJavaName, must match the identifier ignoring case; the scan stops at the first match.
	 */
	private boolean isSegment(String segmentJavaIdentifier) {
		BufferedReader br = new BufferedReader(new StringReader(segmentSpec));
		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine==null)
					break;
				if (nextLine.length()>=12 && nextLine.charAt(5)==' ' && nextLine.charAt(9) == ' '
						&& nextLine.charAt(10)==' ' && nextLine.charAt(11)==' '
						&& Character.isLetter(nextLine.charAt(6))  
						&& Character.isUpperCase(nextLine.charAt(6))  
						&& Character.isLetter(nextLine.charAt(7))  
						&& Character.isUpperCase(nextLine.charAt(7))
						&& Character.isLetter(nextLine.charAt(8))  
						&& Character.isUpperCase(nextLine.charAt(8))
						&& Character.isLetter(nextLine.charAt(12))
						&& Character.isUpperCase(nextLine.charAt(12))
						&& this.getJavaName(nextLine.substring(12)).toLowerCase().equals(segmentJavaIdentifier.toLowerCase())) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return false;
	}


	/**
	 * Uses the first composite whose header text, taken from column 6 and trimmed, starts with
	 * compositeIdentifier. Because this is a prefix test, a shorter identifier can match a longer
	 * one.
	 */
	@Override
	public Vector<DataElement_Spec> getDataElements(String compositeIdentifier) {
		Vector<DataElement_Spec> codes = new Vector<DataElement_Spec>();
		BufferedReader br = new BufferedReader(new StringReader(compositeSpec));
		try {
			while (br.ready()) {
				String nextLine = br.readLine();
				if (nextLine.length()>5) {
					if (nextLine.substring(6).trim().startsWith(compositeIdentifier)) {
						while (true) {
							nextLine = br.readLine();

							// Lines before the first entry, whose position is 010, are passed
							// over.
							if (nextLine.trim().startsWith("010")) {
								// Found a data element
								DataElement_Spec despec = new DataElement_Spec();
								try {
									despec.index  = Integer.parseInt(nextLine.substring(0, 4).trim());
								} catch (Exception e) {e.printStackTrace();}
								despec.code = nextLine.substring(6, 10).trim();
								// A trimmed length above 57 means the name fits in columns 12 to
								// 57; otherwise the text from column 12 of this line and of the
								// next line is joined.
								if (nextLine.trim().length()>57) {
									despec.javaName = this.getJavaName(nextLine.substring(12, 58));
								} else {
									// Two-line description.
									String textOfTheTwoLines = nextLine.substring(12);
									nextLine = br.readLine();
									textOfTheTwoLines += nextLine.substring(12);
									despec.javaName = this.getJavaName(textOfTheTwoLines);
								}
								codes.add(despec);

								nextLine = br.readLine();
								// Further entries follow until a blank line ends the composite.
								while (true) {
									if (nextLine.trim().equals("")) {
										break;
									} else {
										// Lines indented by ten blanks are notes and are skipped.
										if (nextLine.startsWith("          ")) {
											nextLine = br.readLine();
											continue;
										}
										despec = new DataElement_Spec();
										despec.index = Integer.parseInt(nextLine.substring(0, 4).trim());
										despec.code = nextLine.substring(6, 10).trim();
										if (nextLine.trim().length()>57) {
											despec.javaName = this.getJavaName(nextLine.substring(12, 58));
										} else {
											// Two-line description.
											String textOfTheTwoLines = nextLine.substring(12);
											nextLine = br.readLine();
											textOfTheTwoLines += nextLine.substring(12,58);
											despec.javaName = this.getJavaName(textOfTheTwoLines);
										}
										codes.add(despec);
										

										nextLine = br.readLine();
									}
								}
								
								break;
							}
						}



						break;
					} 
				}
			}
		} catch (Exception e) {
			// Any exception prints the identifier, and the entries parsed before it are still
			// returned.
			System.out.println("Exception at "+compositeIdentifier);
			e.printStackTrace();
		} finally {
			try { br.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return codes;
	}
}
