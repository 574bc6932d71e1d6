/*
 * Builds a modal Swing dialog in which EDI message elements, held as individuals in Jena ontology
 * models, are mapped onto event attributes, and then turns those mappings into Events. The
 * constructor walks each ontology's Message, RawValue and Interpretation individuals to fill a
 * drag-source tree. It then wires a table of EventMapping rows that accepts drops from that tree,
 * and buttons for auto-mapping, saving, loading and generating. doMapping shows the dialog and
 * blocks until done hides it. For each trigger individual, done calls searchForClosest to resolve
 * every attribute, first in the trigger's own segment instance and then up through the enclosing
 * segment group instances. Mapping files are serialized SaveState objects, read back through a
 * stream that admits only a fixed set of class names.
 */
package at.ac.tuwien.ediminer.edimapper;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.Events;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.ibm.icu.text.SimpleDateFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Edimapper
{
	/**
	 * Rendered by Swing as HTML in the Help dialog. The turquoise and red colours it describes are
	 * the same font colours this class passes to addToTree for interchange/message-instance nodes
	 * and for interpretation nodes.
	 */
	private static final String HELP_TEXT = "<html><table width=500><tr><td><b>Welcome to EDI Mapper.</b> Drag items from left to right to create and configure mappings. Tooltips in the tree will show typical data from EDI messages. <br/><br/>Legend: <br/><font color=\"#000000\">Black items: </font>Regular data elements (no qualification relationships)<br/><font color=\"#2222AA\">Dark blue items: </font>Resolved coded data elements<br/><font color=\"#BB3333\">Red items: </font>Qualified data <i>(\"Interpretations\")</i><br/><font color=\"#226699\">Turqoise items: </font>Data from EDI interchange (from \"envelope\" of messages) and message instances<br/><font color=\"#079507\">Green items: </font>Fixed strings - <b>double-click on a cell to enter a fixed string</b><br/><br/>One line in the table on the right corresponds to one mapping. The \"Event trigger\" field triggers the creation of corresponding events. The attributes of these events are populated with values of occurrences of the specified data elements in the EDI message that are \"closest\" to the event trigger data element (i.e., same segment instance first, and then going up the tree of segment group instances of a message until the sought-after data element is found).<br/><br/>Date/time/period fields: They will be handled correctly by this tool if (and only if) the appropriate <i>Interpretation</i> of the field " 
			+ " (=<font color=\"#BB3333\">red</font> items in the tree) is selected (i.e., in that case the date/time data will be put as formatted timestamp into the resulting XES log).</td></tr></html>";
	/**
	 * Suffix for the default name suggested by "Add event attribute". It is static, so it is
	 * shared by every Edimapper in the JVM, and it advances only when the user accepts a name, so
	 * cancelling offers the same number again.
	 */
	private static int newAttributeIndexCounter = 1;
	JFrame parent = null;
	/**
	 * Ontologies keyed by name. The key is stored in each EdiPath as ontoKey, is used by done to
	 * find the model to search again, and the key set is written into saved mapping files.
	 */
	private Hashtable<String, OntModel> ontologies;
	/**
	 * Occurrence count per message segment path. It is replaced with a fresh table for each
	 * ontology in the constructor loop, so at any time it holds only the counts of the ontology
	 * being processed.
	 */
	private Hashtable<String, Integer> messageCounter;
	/**
	 * Maps EDI format strings, as found in an Interpretation's hasFormat property, to ICU
	 * SimpleDateFormat patterns. It is static and grows whenever the user answers
	 * askUserForDateFormat, so each unknown format is asked for at most once per JVM run.
	 */
	private static HashMap<String, SimpleDateFormat> knownDateFormats = new HashMap<String, SimpleDateFormat>();
	// Known EDI date formats mapped to their SimpleDateFormat equivalents
	static
	{
		// HashMap keys match exactly and case-sensitively, so the upper- and lower-case spellings
		// of the same EDI format each need their own entry.
		knownDateFormats.put("CCYYMMDD", new SimpleDateFormat("yyyyMMdd"));
		knownDateFormats.put("ccyymmdd", new SimpleDateFormat("yyyyMMdd"));
		knownDateFormats.put("ccyymmddhhmm", new SimpleDateFormat(
				"yyyyMMddHHmm"));
		knownDateFormats.put("ccyymmddhhmmss", new SimpleDateFormat(
				"yyyyMMddHHmmss"));
	}
	/**
	 * Result of the last done call. It stays null until done has run at least once, and doMapping
	 * returns whatever it holds.
	 */
	protected Events events;
	/**
	 * The dialog itself. It is created only at the end of the constructor, but the listeners that
	 * refer to it run only after construction, so they always see it set.
	 */
	JDialog frame;

	/**
	 * Builds the whole UI in one pass: tree nodes for the interchange fields, then per ontology
	 * the message instances, raw values and interpretations, then the mapping table, buttons and
	 * dialog. The dialog is not shown here; doMapping does that.
	 */
	public Edimapper(Hashtable<String, OntModel> ontologies, JFrame parent)
	{

		this.parent = parent;

		this.ontologies = ontologies;

		// Final because the Auto-map listener captures it.
		final EdimapperTreeModel model = new EdimapperTreeModel();
		JTree tree = model.new DragSourceJTree();

		model.setRoot(model.new DnDNode(model.new TreeEntry("EDI elements",
				null, -100)));
		// Provider for interchange and message-instance nodes. It supplies no tooltip and no
		// value, and it returns the order index -2 for any part containing "Interchange " and -1
		// for everything else, so interchange parts get a distinct order index from all other
		// parts.
		EdimapperTreeModel.NodeInfoProvider defaultnip = new EdimapperTreeModel.NodeInfoProvider()
		{

			@Override
			public String getPartTooltip(String part)
			{
				return null;
			}

			@Override
			public int getPartOrderIndex(String part)
			{
				if (part.contains("Interchange "))
					return -2;
				return -1;
			}

			@Override
			public String getValue(String previousParts)
			{
				return null;
			}
		};

		// The three interchange fields go under the root before any ontology data. Their EdiPath
		// constants are also the defaults that new mappings use for timestamp and organisational
		// resource.
		model.addToTree((EdimapperTreeModel.DnDNode) model.getRoot(), "Interchange Timestamp", "<html><i><font color=\"#226699\">", EdiPath.INTERCHANGE_TIMESTAMP, defaultnip);
		model.addToTree((EdimapperTreeModel.DnDNode) model.getRoot(), "Interchange Sender", "<html><i><font color=\"#226699\">", EdiPath.INTERCHANGE_SENDER, defaultnip);
		model.addToTree((EdimapperTreeModel.DnDNode) model.getRoot(), "Interchange Receiver", "<html><i><font color=\"#226699\">", EdiPath.INTERCHANGE_RECEIVER, defaultnip);

		int globalMessagesCounter = 0;
		for (Map.Entry<String, OntModel> ontoEntry : ontologies.entrySet())
		{
			int messagesInOntoCounter = 0;
			Date earliestMessage = null;
			Date latestMessage = null;
			// Reset for every ontology, so the counts used in the label loop below belong only to
			// the current ontology.
			messageCounter = new Hashtable<String, Integer>();
			OntModel onto = ontoEntry.getValue();
			String ontoName = ontoEntry.getKey();
			// Every ontology must define the Message class. getOntClass yields no class otherwise,
			// and listInstances would then fail.
			ExtendedIterator<? extends OntResource> it = onto.getOntClass(
					EdimapperTreeModel.NS + "Message").listInstances();
			while (it.hasNext())
			{
				OntResource res = it.next();
				// listInstances can also yield resources that are not individuals. Only
				// individuals are counted and added to the tree.
				if (res.isIndividual())
				{
					Individual i = res.asIndividual();
					// The segment path is the name of the individual linked by hasSegmentPath. It
					// serves as the message-type key both for messageCounter and for the tree
					// entry name.
					String segmentPath = EdimineOntoTools.getIndividualName(EdimineOntoTools
							.getIndividualProperty(onto, i,
									EdimapperTreeModel.NS + "hasSegmentPath"));
					try
					{
						// The interchange timestamp is stored as text in the US FULL date format.
						// If parsing fails, the stack trace is printed and the message is still
						// counted and added, but it takes no part in the earliest/latest bounds.
						Date messageInterchangeTimestamp = DateFormat
								.getDateInstance(DateFormat.FULL, Locale.US)
								.parse(EdimineOntoTools
										.getStringProperty(
												onto,
												i,
												EdimapperTreeModel.NS
														+ "interchangeTimestamp"));
						// The first timestamp that parses sets both bounds, and later ones only
						// widen them. For example, timestamps on days 3, 1 and 5 give earliest day
						// 1 and latest day 5. If none parses, both stay null and print as "null"
						// in the tooltip.
						if (earliestMessage == null)
							earliestMessage = messageInterchangeTimestamp;
						if (latestMessage == null)
							latestMessage = messageInterchangeTimestamp;
						if (earliestMessage.after(messageInterchangeTimestamp))
							earliestMessage = messageInterchangeTimestamp;
						if (latestMessage.before(messageInterchangeTimestamp))
							latestMessage = messageInterchangeTimestamp;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					messagesInOntoCounter++;
					globalMessagesCounter++;
					// Counts messages per segment path. The first occurrence stores 1, and each
					// later one adds 1.
					if (messageCounter.containsKey(segmentPath))
						messageCounter.put(segmentPath,
								messageCounter.get(segmentPath) + 1);
					else
						messageCounter.put(segmentPath, new Integer(1));
					String fieldPath = "Message instance";
					// One tree entry per message individual, named ontoName-segmentPath-"Message
					// instance" and carrying a mode 3 EdiPath. The label loop below expects these
					// entries under a root child whose name equals ontoName.
					model.addToTree(
							(EdimapperTreeModel.DnDNode) model.getRoot(),
							ontoName + "-" + segmentPath + "-"
									+ "Message instance",
							"<html><i><font color=\"#226699\">",
							new EdiPath(3, segmentPath, "Message instance",
									null, false, ontoName), defaultnip);
				}
			}

			// After all messages of this ontology are added, its node label gets the message total
			// in grey, and its tooltip gets the earliest and latest interchange timestamps. This
			// runs once per ontology, inside the outer loop, while messageCounter still holds that
			// ontology's counts.
			Enumeration e = ((EdimapperTreeModel.DnDNode) model.getRoot())
					.children();
			while (e.hasMoreElements())
			{
				EdimapperTreeModel.DnDNode ontonode = (EdimapperTreeModel.DnDNode) e
						.nextElement();
				EdimapperTreeModel.TreeEntry entry = (EdimapperTreeModel.TreeEntry) ontonode
						.getUserObject();
				if (entry.name.equals(ontoName))
				{
					entry.displayName = "<html>"
							+ entry.displayName
							+ " <font color=\"#777777\">("
							+ messagesInOntoCounter + ")";
					entry.toolTipText = "<html>Earliest interchange timestamp: "
							+ earliestMessage + "<br/>"
							+ "Latest interchange timestamp: " + latestMessage;
					Enumeration f = ontonode.children();
					while (f.hasMoreElements())
					{
						EdimapperTreeModel.DnDNode msgtypenode = (EdimapperTreeModel.DnDNode) f
								.nextElement();
						EdimapperTreeModel.TreeEntry msgtypeentry = (EdimapperTreeModel.TreeEntry) msgtypenode
								.getUserObject();
						// Each child's count is looked up by the last six characters of the
						// child's name. For example, a child whose name ends in a six-character
						// segment path counted 4 times gets " (4)" appended.
						msgtypeentry.displayName = "<html>"
								+ msgtypeentry.displayName
								+ " <font color=\"#777777\">("
								+ messageCounter.get(msgtypeentry.name
										.substring(msgtypeentry.name.length() - 6))
								+ ")";
						System.out.println(msgtypeentry.displayName);
					}
				}
			}

			// Raw values are the bulk of the data, so a dot is printed every 100 individuals, and
			// after 10000 the line is ended and the count restarts, giving lines of 100 dots.
			it = onto.getOntClass(EdimapperTreeModel.NS + "RawValue")
					.listInstances();
			int individualCount = 0;
			while (it.hasNext())
			{
				OntResource res = it.next();
				if (res.isIndividual())
				{
					individualCount++;
					if (individualCount % 100 == 0)
					{
						System.out.print(".");
						if (individualCount == 10000)
						{
							System.out.println();
							individualCount = 0;
						}
					}

					// Final because the tooltip provider below reads this individual's value
					// lazily, when the tree asks for it.
					final Individual i = res.asIndividual();
					String segmentPath = EdimineOntoTools.getIndividualName(EdimineOntoTools
							.getIndividualProperty(onto, i,
									EdimapperTreeModel.NS + "hasSegmentPath"));
					String fieldPath = EdimineOntoTools.getIndividualName(EdimineOntoTools
							.getIndividualProperty(onto, i,
									EdimapperTreeModel.NS + "hasFieldPath"));
					// The field path individual is fetched again to read its hasGlobalIndex. A
					// missing or non-numeric index makes parseInt throw out of the constructor.
					Individual iFieldPath = EdimineOntoTools
							.getIndividualProperty(onto, i,
									EdimapperTreeModel.NS + "hasFieldPath");
					final int globalIndex = Integer.parseInt(EdimineOntoTools
							.getStringProperty(onto, iFieldPath,
									EdimapperTreeModel.NS + "hasGlobalIndex"));

					// The field definition is the individual named by fieldPath itself. Its
					// isCoded flag becomes the coded flag of the EdiPath added below.
					Individual field = EdimineOntoTools.getIndividual(onto,
							EdimapperTreeModel.NS + fieldPath);
					boolean isCoded = EdimineOntoTools.getBooleanProperty(onto,
							field, EdimapperTreeModel.NS + "isCoded");

					// Per-value provider. Only a part ending with this value's fieldPath gets a
					// tooltip: the raw value, followed by the resolved meaning in italics when the
					// field is coded. Every other part gets null, so higher nodes show no value
					// from this leaf.
					EdimapperTreeModel.NodeInfoProvider nip = new EdimapperTreeModel.NodeInfoProvider()
					{

						@Override
						public String getPartTooltip(String part)
						{
							if (part.endsWith(fieldPath))
							{
								String result = EdimineOntoTools
										.getStringProperty(onto, i,
												EdimapperTreeModel.NS
														+ "hasValue");
								if (field
										.getPropertyValue(
												onto.getProperty(EdimapperTreeModel.NS
														+ "isCoded"))
										.asLiteral().getBoolean())
								{
									String resolvedMeaning = EdimineOntoTools
											.getStringProperty(
													onto,
													i,
													EdimapperTreeModel.NS
															+ "hasResolvedValue");
									result = result + " <i>("
											+ resolvedMeaning + ")</i>\n";
								}
								return result;
							}
							else
								return null;
						}

						// Strips everything up to and including the first '-' and looks the rest
						// up as an individual name. For example, part "ab-cd" looks up "cd". If
						// such an individual exists, its own hasGlobalIndex orders the node;
						// otherwise the field's globalIndex does.
						@Override
						public int getPartOrderIndex(String part)
						{
							Individual iSegmentGroup = EdimineOntoTools
									.getIndividual(onto,
											EdimapperTreeModel.NS
													+ part.substring(part
															.indexOf('-') + 1));
							if (iSegmentGroup != null)
								return Integer.parseInt(EdimineOntoTools
										.getStringProperty(onto,
												iSegmentGroup,
												EdimapperTreeModel.NS
														+ "hasGlobalIndex"));
							return globalIndex;
						}

						@Override
						public String getValue(String part)
						{
							return getPartTooltip(part);
						}
					};

					// Raw values are mode 0 paths with no meaning. They are added in the default
					// colour, since the prefix is empty.
					model.addToTree((EdimapperTreeModel.DnDNode) model.getRoot(), ontoName + "-" + segmentPath + "-" + fieldPath, "",
							new EdiPath(0, segmentPath, fieldPath, null,
									isCoded, ontoName), nip);

				}
			}

			// Interpretations are qualified values. They are listed with the same progress dots,
			// and the counter restarts at zero for this pass.
			it = onto.getOntClass(EdimapperTreeModel.NS + "Interpretation")
					.listInstances();
			individualCount = 0;
			while (it.hasNext())
			{
				OntResource res = it.next();
				if (res.isIndividual())
				{
					individualCount++;
					if (individualCount % 100 == 0)
					{
						System.out.print(".");
						if (individualCount == 10000)
						{
							System.out.println();
							individualCount = 0;
						}
					}

					Individual i = res.asIndividual();
					final String segmentPath = EdimineOntoTools
							.getIndividualName(EdimineOntoTools
									.getIndividualProperty(onto, i,
											EdimapperTreeModel.NS
													+ "hasSegmentPath"));
					final String fieldPath = EdimineOntoTools
							.getIndividualName(EdimineOntoTools
									.getIndividualProperty(onto, i,
											EdimapperTreeModel.NS
													+ "hasFieldPath"));
					// Drops the last '-' section of the field path, so that the meaning takes its
					// place in the tree name. For example, "a-b-c" becomes "a-b". A field path
					// without '-' makes substring throw.
					String shortFieldPath = fieldPath.substring(0,
							fieldPath.lastIndexOf('-'));
					Individual iFieldPath = EdimineOntoTools
							.getIndividualProperty(onto, i,
									EdimapperTreeModel.NS + "hasFieldPath");
					final int globalIndex = Integer.parseInt(EdimineOntoTools
							.getStringProperty(onto, iFieldPath,
									EdimapperTreeModel.NS + "hasGlobalIndex"));

					final String meaning = EdimineOntoTools.getStringProperty(
							onto, i, EdimapperTreeModel.NS + "hasMeaning");
					EdimapperTreeModel.NodeInfoProvider nip = new EdimapperTreeModel.NodeInfoProvider()
					{

						@Override
						public String getPartTooltip(String part)
						{
							// Only the leaf part ending with this interpretation's meaning shows
							// the value as its tooltip.
							if (part.endsWith(meaning))
							{
								return EdimineOntoTools
										.getStringProperty(onto, i,
												EdimapperTreeModel.NS
														+ "hasValue");
							}
							else
								return null;
						}

						@Override
						public int getPartOrderIndex(String part)
						{
							// Unlike the raw-value provider, the whole part is used as the
							// individual name here, without stripping a prefix.
							Individual iSegmentGroup = EdimineOntoTools
									.getIndividual(onto,
											EdimapperTreeModel.NS + part);
							if (iSegmentGroup != null)
								return Integer.parseInt(EdimineOntoTools
										.getStringProperty(onto,
												iSegmentGroup,
												EdimapperTreeModel.NS
														+ "hasGlobalIndex"));
							return globalIndex;
						}

						@Override
						public String getValue(String part)
						{
							return getPartTooltip(part);
						}
					};

					// The tree name uses shortFieldPath plus the meaning, but the EdiPath keeps
					// the full fieldPath, because done and searchForClosest compare against the
					// full field path.
					model.addToTree(
							(EdimapperTreeModel.DnDNode) model.getRoot(),
							ontoName + "-" + segmentPath + "-" + shortFieldPath
									+ "-" + meaning,
							"<html><i><font color=\"#BB3333\">",
							new EdiPath(1, segmentPath, fieldPath, meaning,
									false, ontoName), nip);

				}
			}
		}

		// Runs only after every ontology's nodes are in place, so the statistics cover the
		// finished tree.
		model.calculateStatistics((EdimapperTreeModel.DnDNode) model.getRoot());

		tree.setCellRenderer(new EdimapperTreeModel.OwnRenderer());
		// JTree shows tooltips only once it is registered with the ToolTipManager; without this,
		// the value tooltips from the providers would never appear.
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setModel(model);

		// Final because the drop handler, the mouse listener and several buttons capture it.
		final EdimapperTableModel etm = new EdimapperTableModel();
		JTable eventTable = new JTable(etm);
		for (int i = 0; i < etm.getColumnCount(); i++)
		{
		}
		eventTable.setFillsViewportHeight(true);
		// ON_OR_INSERT_ROWS lets one handler serve two gestures. A drop between rows creates a new
		// mapping with the item as trigger, and a drop onto a cell sets that cell.
		eventTable.setDropMode(DropMode.ON_OR_INSERT_ROWS);
		eventTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		MultiLineCellRenderer mappingRenderer = new MultiLineCellRenderer();
		eventTable.setDefaultRenderer(SingleMapping.class, mappingRenderer);
		// Cells of type SingleMapping are drawn by a multi-line renderer, so rows are made three
		// times the default height to fit them.
		eventTable.setRowHeight(eventTable.getRowHeight() * 3);
		eventTable.setTransferHandler(new TransferHandler()
		{

			// Accepts every drop at this stage. importData does the real checks, shows a message,
			// and returns false for anything it rejects.
			@Override
			public boolean canImport(TransferHandler.TransferSupport info)
			{
				return true;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support)
			{
				try
				{
					Transferable t = support.getTransferable();
					JTable.DropLocation loc = (JTable.DropLocation) support
							.getDropLocation();
					// Only the first offered flavour is read, and only a TreeEntry payload is
					// used. Any other object, or any exception thrown while reading, makes the
					// drop fail with false.
					Object o = t.getTransferData(t.getTransferDataFlavors()[0]);
					if (o instanceof EdimapperTreeModel.TreeEntry)
					{
						EdimapperTreeModel.TreeEntry te = (EdimapperTreeModel.TreeEntry) o;
						if (te.userObject instanceof EdiPath)
						{
							EdiPath ep = (EdiPath) te.userObject;
							if (ep.coded)
							{
								// For a coded path, answering Yes keeps it coded, so the
								// mapping resolves to the meaning. Answering No makes it use the
								// raw code.
								ep.setCoded(JOptionPane
										.showConfirmDialog(
												null,
												"Resolve coded value of "
														+ ep.fieldPath + "?",
												"Resolve coded value",
												JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
							}
						}
						// Insert path. Interchange data (mode 2) is refused as a trigger.
						// Otherwise a new row gets the interchange timestamp and sender as
						// defaults, and a concept name of "<TBD>", or the segment path for a
						// message instance.
						if (loc.isInsertRow())
						{
							String conceptname = "<TBD>";
							if (te.userObject instanceof EdiPath)
							{
								EdiPath ep = (EdiPath) te.userObject;
								if (ep.mode == 2)
								{
									JOptionPane
											.showMessageDialog(
													null,
													"Interchange data cannot trigger events",
													"Sorry",
													JOptionPane.ERROR_MESSAGE);
									return false;
								}
								else if (ep.mode == 3)
								{
									conceptname = ep.segmentPath;
								}
							}
							EventMapping newMapping = etm
									.createEntry(te.userObject);
							newMapping.timestamp = new SingleMapping(
									EdiPath.INTERCHANGE_TIMESTAMP);
							newMapping.orgresource = new SingleMapping(
									EdiPath.INTERCHANGE_SENDER);
							newMapping.conceptname = new SingleMapping(
									conceptname);
							if (te.userObject instanceof EdiPath)
							{
								EdiPath ep = (EdiPath) te.userObject;
								// Raw and interpreted triggers take the first six characters of
								// their segment path as concept name. For example, a segment path
								// "ABCDEFG" gives "ABCDEF". A shorter path makes substring throw,
								// which the outer catch turns into a failed drop.
								if (ep.mode == 0 || ep.mode == 1)
								{
									newMapping.conceptname = new SingleMapping(
											ep.segmentPath.substring(0, 6));
								}
							}
							for (int i = 4; i < etm.getColumnCount(); i++)
							{
							}
							// The table is told about the new row explicitly here, after the
							// mapping's fields have been set.
							etm.fireTableDataChanged();
						}
						else
						{
							// Cell path. Column 0 holds the trigger, so message instances (mode 3)
							// may go only there, and interchange data (mode 2) may go anywhere
							// except there.
							int row = loc.getRow();
							int col = loc.getColumn();
							if (te.userObject instanceof EdiPath)
							{
								EdiPath ep = (EdiPath) te.userObject;
								if (ep.mode == 3 && col != 0)
								{
									JOptionPane
											.showMessageDialog(
													null,
													"The special variable 'message instance' can only trigger events.",
													"Sorry",
													JOptionPane.ERROR_MESSAGE);
									return false;
								}
								else if (ep.mode == 2 && col == 0)
								{
									JOptionPane
											.showMessageDialog(
													null,
													"Interchange data cannot trigger events.",
													"Sorry",
													JOptionPane.ERROR_MESSAGE);
									return false;
								}
							}
							// A dropped cell receives the tree entry's user object, while a
							// double-click stores a String instead. setValueAt therefore has to
							// handle both kinds of value.
							etm.setValueAt(te.userObject, row, col);
						}

					}
					else
					{
						return false;
					}
				}
				catch (UnsupportedFlavorException e)
				{
					e.printStackTrace();
					return false;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}

		});

		// A double left-click on an enabled table opens an input box prefilled with the cell's
		// current fixed string. Cancel returns null and leaves the cell unchanged; an empty answer
		// is stored as an empty fixed string.
		eventTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getComponent().isEnabled())
				{
					if (e.getButton() == MouseEvent.BUTTON1)
					{
						if (e.getClickCount() == 2)
						{
							Point p = e.getPoint();
							int row = eventTable.rowAtPoint(p);
							int column = eventTable.columnAtPoint(p);

							String initialValue = "";
							// The cast assumes every cell holds either a SingleMapping or null.
							SingleMapping oldValue = (SingleMapping) eventTable
									.getValueAt(row, column);
							if (oldValue != null && oldValue.fixedString != null)
								initialValue = oldValue.fixedString;
							String fixedString = JOptionPane
									.showInputDialog("Enter fixed string",
											initialValue);
							if (fixedString != null)
								eventTable.getModel().setValueAt(fixedString,
										row, column);
						}
					}
				}
			}
		});
		JScrollPane treeScrollPane = new JScrollPane(tree);
		JScrollPane eventScrollPane = new JScrollPane(eventTable);
		eventScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JPanel eventPane = new JPanel(new BorderLayout());
		JPanel tableHelperPane = new JPanel(new FlowLayout());
		JPanel southPane = new JPanel(new FlowLayout());
		JButton plusButton = new JButton("Add event attribute");
		plusButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Suggests "edimine:data" followed by the counter. A cancelled dialog returns
				// null, in which case neither the counter nor the table changes.
				String columnName = JOptionPane.showInputDialog(frame,
						"Name of the new event attribute?", "edimine:data"
								+ newAttributeIndexCounter);
				if (columnName != null)
				{
					newAttributeIndexCounter++;
					etm.addColumn(columnName);
				}
			}

		});
		JButton deleteEventButton = new JButton("Delete event attribute");
		deleteEventButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Only columns from index 4 onward are offered, so the first four fixed columns
				// can never be deleted. With exactly four columns, the choice list is empty.
				String toDelete = (String) JOptionPane
						.showInputDialog(
								frame,
								"Delete which event attribute?",
								"Delete event attribute",
								JOptionPane.QUESTION_MESSAGE,
								null,
								Arrays.copyOfRange(etm.getColumnNames()
										.toArray(new String[0]), 4, etm
										.getColumnCount()), null);
				if (toDelete != null)
					etm.deleteColumn(toDelete);
			}

		});
		JButton minusButton = new JButton("Delete mapping");
		minusButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// getSelectedRow returns -1 when no row is selected, and that value is passed to
				// removeEntry unchanged.
				int tableIndex = eventTable.getSelectedRow();
				etm.removeEntry(tableIndex);
			}

		});

		JButton autoButton = new JButton("<html>Auto-map</html>");
		autoButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				autoMap(model, etm);
			}

		});

		JButton saveButton = new JButton("<html>Save</html>");
		saveButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				save(etm);
			}

		});

		JButton loadButton = new JButton("<html>Load</html>");
		loadButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				load(etm);
			}

		});

		JButton helpButton = new JButton("Help");
		helpButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				JOptionPane.showMessageDialog(frame, HELP_TEXT, "Help",
						JOptionPane.INFORMATION_MESSAGE);
			}

		});

		// Builds the events from all current rows and hides the dialog, which is what lets the
		// blocked doMapping call return.
		JButton doneButton = new JButton(
				"<html><font color=\"AA1111\">Generate events");
		doneButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				done(etm.getEntries());
			}

		});

		// Ends the whole JVM, not just the dialog.
		JButton exitButton = new JButton("EXIT");
		exitButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				System.exit(0);
			}

		});

		tableHelperPane.add(autoButton);
		tableHelperPane.add(plusButton);
		tableHelperPane.add(deleteEventButton);
		tableHelperPane.add(minusButton);
		southPane.add(helpButton);
		southPane.add(loadButton);
		southPane.add(saveButton);
		southPane.add(doneButton);
		southPane.add(exitButton);
		eventPane.add(eventScrollPane, BorderLayout.CENTER);
		eventPane.add(tableHelperPane, BorderLayout.NORTH);
		eventPane.add(southPane, BorderLayout.SOUTH);
		JLabel helpLabel = new JLabel(HELP_TEXT);

		tableHelperPane.setBackground(new Color(202, 202, 202));
		southPane.setBackground(new Color(202, 202, 202));

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				treeScrollPane, eventPane);
		splitPane.setDividerLocation(280);

		// The dialog is owned by the caller's frame. The default close is disabled, and
		// windowClosing exits instead, so closing the window ends the program rather than
		// returning from doMapping.
		frame = new JDialog(parent);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowListener()
		{

			@Override
			public void windowOpened(WindowEvent arg0)
			{
			}

			@Override
			public void windowIconified(WindowEvent arg0)
			{
			}

			@Override
			public void windowDeiconified(WindowEvent arg0)
			{
			}

			@Override
			public void windowDeactivated(WindowEvent arg0)
			{
			}

			@Override
			public void windowClosing(WindowEvent arg0)
			{
				System.exit(0);
			}

			@Override
			public void windowClosed(WindowEvent arg0)
			{
				System.exit(0);
			}

			@Override
			public void windowActivated(WindowEvent arg0)
			{
			}
		});
		// Modal, so the setVisible(true) in doMapping blocks the caller until the dialog is
		// hidden.
		frame.setModal(true);
		frame.getContentPane().add(splitPane);
		frame.setTitle("EDIminer Mapper");
		frame.setSize(990, 740);

		frame.setLocationRelativeTo(null);
	}

	/**
	 * Reads a SaveState from a chosen .map file and replaces the table's columns and rows with it.
	 * The table is changed only after the whole object has been read, so a read or cast failure
	 * leaves the current mappings in place and shows an error instead.
	 */
	protected void load(final EdimapperTableModel etm)
	{
		JFileChooser fch = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Mapping byte stream", "map");
		fch.setFileFilter(filter);
		int returnVal = fch.showOpenDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File infile = fch.getSelectedFile();
			try
			{
				FileInputStream fileIn = new FileInputStream(infile);
				SaveState state;
				try
				{
					// Deserialization goes through the class-name filter below, so a file naming
					// any other class is rejected with InvalidClassException before that class is
					// resolved.
					ObjectInputStream in = mappingInputStream(fileIn);
					state = (SaveState) in.readObject();
					in.close();
				}
				finally
				{
					fileIn.close();
				}
				// One warning is shown for each saved ontology name that is missing from the
				// current set, but loading always continues. Names present now but absent from the
				// file produce no warning.
				for (String ontology : state.ontologies)
					if (!ontologies.containsKey(ontology))
						JOptionPane
								.showMessageDialog(
										frame,
										"<html>The mapping you tried to load was saved on a different set of ontologies (in particular, "
												+ ontology
												+ " was there). <br/><br/>Some or all mappings will definitely NOT work for producing events<br/>OR<br/>may produce corrupted events<br/>OR<br/>EDIminer might even CRASH.<br/><br/>Will proceed with loading anyway. Continue at own risk.",
										"Ontology mismatch!",
										JOptionPane.WARNING_MESSAGE);
				etm.setColumnNames(state.columns);
				etm.setEntries(state.mappings);
				// A structure change, not just a data change, because the column set may differ
				// from the one currently shown.
				etm.fireTableStructureChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "The mapping could not be loaded from "
						+ infile + ": " + e, "NOT LOADED", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Wraps the stream so that every class descriptor in the file is checked against
	 * isMappingClass before the normal resolution runs.
	 */
	private static ObjectInputStream mappingInputStream(InputStream in)
			throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException
			{
				if (!isMappingClass(desc.getName()))
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in mapping file");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Strips any array prefix so that element types are judged. For example, "[Ljava.lang.String;"
	 * becomes "java.lang.String" and is accepted, and "[I" becomes "I", which passes the
	 * one-character rule for primitive arrays. Classes directly in java.lang or java.util are
	 * allowed, but not their subpackages: "java.util.concurrent.X" has a dot after the prefix and
	 * is refused. Any class under at.ac.tuwien.ediminer., subpackages included, is allowed.
	 */
	private static boolean isMappingClass(String className)
	{
		String name = className.replaceFirst("^\\[+L?", "").replaceFirst(
				";$", "");
		if (name.length() <= 1)
			return true;
		if (name.startsWith("at.ac.tuwien.ediminer."))
			return true;
		if (name.startsWith("java.lang.")
				&& name.indexOf('.', "java.lang.".length()) < 0)
			return true;
		return name.startsWith("java.util.")
				&& name.indexOf('.', "java.util.".length()) < 0;
	}

	/**
	 * Captures column names, rows and the current ontology names in one SaveState and writes it
	 * with standard Java serialization to the chosen file. The file name is used exactly as
	 * picked, so no .map extension is added. Errors are shown in a dialog.
	 */
	protected void save(EdimapperTableModel etm)
	{
		SaveState state = new SaveState(etm.getColumnNames(), etm.getEntries(),
				ontologies.keySet().toArray(new String[0]));
		JFileChooser fch = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Mapping byte stream", "map");
		fch.setFileFilter(filter);
		int returnVal = fch.showSaveDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File outfile = fch.getSelectedFile();
			try
			{
				FileOutputStream fileOut = new FileOutputStream(outfile);
				try
				{
					ObjectOutputStream out = new ObjectOutputStream(fileOut);
					out.writeObject(state);
					out.close();
				}
				finally
				{
					fileOut.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "The mapping could not be saved: "
						+ e, "NOT SAVED", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// Creates one mapping per message type node, triggered by its first
	// child element.
	protected void autoMap(EdimapperTreeModel tree, EdimapperTableModel etm)
	{
		// Scans the root's children and their children. A node whose name is exactly six
		// characters long is treated as a message type and gets a row. Its first child must exist
		// and carry an EdiPath; otherwise getChildAt or the cast throws out of the button handler.
		EdimapperTreeModel.DnDNode root = (EdimapperTreeModel.DnDNode) tree.getRoot();
		Enumeration<EdimapperTreeModel.DnDNode> e = root.children();
		while (e.hasMoreElements())
		{
			EdimapperTreeModel.DnDNode topnode = e.nextElement();
			Enumeration<EdimapperTreeModel.DnDNode> f = topnode.children();
			while (f.hasMoreElements())
			{
				EdimapperTreeModel.DnDNode n = f.nextElement();
				EdimapperTreeModel.TreeEntry te = (EdimapperTreeModel.TreeEntry) n.getUserObject();
				if (te.name.length() == 6)
				{
					EdimapperTreeModel.DnDNode firstElement = (EdimapperTreeModel.DnDNode) n.getChildAt(0);
					EdiPath path = (EdiPath) ((EdimapperTreeModel.TreeEntry) firstElement
							.getUserObject()).getUserObject();
					EventMapping newMapping = etm.createEntry(path);
					newMapping.timestamp = new SingleMapping(
							EdiPath.INTERCHANGE_TIMESTAMP);
					// The concept name is the six-character node name itself. The timestamp and
					// resource use the same interchange defaults as a manual drop.
					newMapping.conceptname = new SingleMapping(te.name);
					newMapping.orgresource = new SingleMapping(
							EdiPath.INTERCHANGE_SENDER);
				}
			}
		}
		etm.fireTableDataChanged();
	}

	/**
	 * Shows the modal dialog and blocks until done hides it. It returns the events from the last
	 * done call, which stay null if done never ran.
	 */
	public Events doMapping()
	{
		frame.setVisible(true);
		return events;
	}

	/**
	 * Processes the mappings and generates event information.
	 * 
	 * @param eventMappings
	 */
	protected void done(Vector<EventMapping> eventMappings)
	{
		// Each call starts a fresh Events, so pressing "Generate events" twice keeps only the
		// second run's result.
		events = new Events();

		for (EventMapping em : eventMappings)
		{
			// Message-instance trigger: every Message individual of the trigger's ontology with
			// the same segment path yields one event. Because a message is not inside a segment,
			// attribute lookups start from the value linked by containsValue.
			if (em.trigger.ediPathObject.mode == 3)
			{
				Individual i;
				OntModel onto = ontologies.get(em.trigger.ediPathObject.ontoKey);
				ExtendedIterator<? extends OntResource> it = onto.getOntClass(
						EdimapperTreeModel.NS + "Message").listInstances();
				while (it.hasNext())
				{
					OntResource res = it.next();
					if (res.isIndividual())
					{
						i = res.asIndividual();
						if (EdimineOntoTools.getIndividualName(
								EdimineOntoTools.getIndividualProperty(onto, i,
										EdimapperTreeModel.NS
												+ "hasSegmentPath")).equals(
								em.trigger.ediPathObject.segmentPath))
						{
							Event event = new Event();
							Individual firstValue = EdimineOntoTools
									.getIndividualProperty(onto, i,
											EdimapperTreeModel.NS
													+ "containsValue");
							// The event id is simply the Event's own toString result.
							event.id = event.toString();
							// The timestamp mapping must resolve to a Date, either the interchange
							// timestamp or a date interpretation with a known format. A String
							// result makes this cast throw.
							event.setTimestamp((Date) searchForClosest(onto,
									firstValue, em.timestamp));
							event.setConceptName((String) searchForClosest(
									onto, firstValue, em.conceptname));
							event.setOrgResource((String) searchForClosest(
									onto, firstValue, em.orgresource));
							event.setConcept("ediminer:ontology-file",
									em.trigger.ediPathObject.ontoKey);
							event.setConcept("ediminer:event-origin-type",
									"Message");
							event.setConcept("ediminer:event-origin",
									i.getURI());
							// Extra attributes whose lookup finds nothing (null) are left out of
							// the event rather than set empty.
							for (Map.Entry<String, SingleMapping> dataentry : em.data
									.entrySet())
							{
								Object value = searchForClosest(onto,
										firstValue, dataentry.getValue());
								if (value != null)
									event.setConcept(dataentry.getKey(), value);
							}
							System.out.println(event);
							events.add(event);
						}
					}
				}
			}
			// Raw or interpreted trigger: each individual of the matching class whose field path
			// and segment path both equal the trigger's yields one event. For interpretations, the
			// meaning must match too. Attribute lookups start from that individual.
			if (em.trigger.ediPathObject.mode == 0
					|| em.trigger.ediPathObject.mode == 1)
			{
				Individual i;
				OntModel onto = ontologies.get(em.trigger.ediPathObject.ontoKey);
				ExtendedIterator<? extends OntResource> it = onto
						.getOntClass(
								EdimapperTreeModel.NS
										+ (em.trigger.ediPathObject.mode == 0 ? "RawValue"
												: "Interpretation"))
						.listInstances();
				while (it.hasNext())
				{
					OntResource res = it.next();
					if (res.isIndividual())
					{
						i = res.asIndividual();
						if (EdimineOntoTools.getIndividualName(
								EdimineOntoTools.getIndividualProperty(onto, i,
										EdimapperTreeModel.NS
												+ "hasFieldPath")).equals(
								em.trigger.ediPathObject.fieldPath)
								&& EdimineOntoTools.getIndividualName(
										EdimineOntoTools
												.getIndividualProperty(
														onto,
														i,
														EdimapperTreeModel.NS
																+ "hasSegmentPath"))
										.equals(em.trigger.ediPathObject.segmentPath))
						{
							if (em.trigger.ediPathObject.mode == 1)
							{
								String candidateMeaning = EdimineOntoTools
										.getStringProperty(
												onto,
												i,
												EdimapperTreeModel.NS
														+ "hasMeaning");
								if (!candidateMeaning
										.equals(em.trigger.ediPathObject.meaning))
									continue;
							}
							Event event = new Event();
							event.id = event.toString();
							event.setTimestamp((Date) searchForClosest(onto, i,
									em.timestamp));
							event.setConceptName((String) searchForClosest(
									onto, i, em.conceptname));
							event.setOrgResource((String) searchForClosest(
									onto, i, em.orgresource));
							event.setConcept("ediminer:ontology-file",
									em.trigger.ediPathObject.ontoKey);
							// The subtype records the trigger kind, while the origin type stays
							// "Value" for both.
							String originSubtype = "Value";
							if (em.trigger.ediPathObject.mode == 0)
								originSubtype = "RawValue";
							if (em.trigger.ediPathObject.mode == 1)
								originSubtype = "Interpretation";
							event.setConcept("ediminer:event-origin-type",
									"Value");
							event.setConcept("ediminer:event-origin-subtype",
									originSubtype);
							event.setConcept("ediminer:event-origin",
									i.getURI());
							for (Map.Entry<String, SingleMapping> dataentry : em.data
									.entrySet())
							{
								Object value = searchForClosest(onto, i,
										dataentry.getValue());
								if (value != null)
									event.setConcept(dataentry.getKey(), value);
							}
							System.out.println(event);
							events.add(event);
						}
					}
				}
			}
		}
		// Hiding, not disposing, ends the modal wait in doMapping without firing windowClosed.
		frame.setVisible(false);
	}

	/**
	 * Resolves one mapped attribute for a trigger individual. A fixed string wins first.
	 * Interchange data is read from the enclosing message. Otherwise the first matching value is
	 * searched in the trigger's own segment instance, then in ever wider segment group instances
	 * up to the message. It returns a String or a Date, or null when nothing matches.
	 */
	private Object searchForClosest(OntModel onto, Individual i,
			final SingleMapping singleMapping)
	{
		// Fetched before the fixed-string check, so the trigger must have a containedInMessage
		// link even when the mapping is a fixed string.
		Individual enclosingMessage = EdimineOntoTools.getIndividualProperty(
				onto, i, EdimapperTreeModel.NS + "containedInMessage");
		EdiPath ediPathObject = singleMapping.ediPathObject;

		/*
		 * Fixed string case:
		 */
		if (singleMapping.fixedString != null)
			return singleMapping.fixedString;

		/*
		 * Interchange data case:
		 */
		if (ediPathObject.mode == 2)
		{
			// For interchange data, fieldPath names a string property of the message itself. A
			// name ending in "imestamp" is parsed as a US FULL date, and unparsable text yields
			// the current time instead.
			String result = EdimineOntoTools.getStringProperty(onto,
					enclosingMessage, EdimapperTreeModel.NS
							+ ediPathObject.fieldPath);
			if (ediPathObject.fieldPath.endsWith("imestamp"))
			{
				DateFormat df = DateFormat.getDateInstance(DateFormat.FULL,
						Locale.US);
				try
				{
					return df.parse(result);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					return new Date();
				}
			}
			return result;
		}
		/*
		 * Default case:
		 */
		int mode = ediPathObject.mode;
		Individual containingSegmentInstance = EdimineOntoTools
				.getIndividualProperty(onto, i, EdimapperTreeModel.NS
						+ "containedInSegmentInstance");
		// The class to match depends on the sought path. A coded raw path searches ResolvedValue
		// individuals, so the resolved meaning is returned; an uncoded raw path searches RawValue;
		// an interpretation path searches Interpretation.
		String className = "RawValue";
		if (ediPathObject.mode == 0 && !ediPathObject.coded)
			className = "RawValue";
		if (ediPathObject.mode == 0 && ediPathObject.coded)
			className = "ResolvedValue";
		if (ediPathObject.mode == 1)
			className = "Interpretation";
		OntClass ontClass = onto.getOntClass(EdimapperTreeModel.NS + className);

		//
		// Search in local segment for EDI path (which might be e.g. a
		// qualified coded value)
		//
		String triggerFieldPath = EdimineOntoTools
				.getIndividualName(EdimineOntoTools
						.getIndividualProperty(onto, i,
								EdimapperTreeModel.NS + "hasFieldPath"));
		String soughtAfterFieldPath = ediPathObject.fieldPath;
		// The local scan runs only when the sought and trigger field paths share their part before
		// the first '-'. For example, "abc-1" and "abc-2" share "abc". Either path lacking '-'
		// makes substring throw.
		if (soughtAfterFieldPath.substring(0, soughtAfterFieldPath.indexOf('-'))
				.equals(triggerFieldPath.substring(0,
						triggerFieldPath.indexOf('-'))))
		{

			NodeIterator it = containingSegmentInstance
					.listPropertyValues(EdimineOntoTools.getProperty(onto,
							EdimapperTreeModel.NS + "containsValue"));
			while (it.hasNext())
			{
				RDFNode res = it.next();
				Individual candidate = EdimineOntoTools.getIndividual(onto, res
						.asResource().getURI());
				if (!candidate.hasOntClass(ontClass))
					continue;
				Individual candidateSegmentInstance = EdimineOntoTools
						.getIndividualProperty(onto, candidate,
								EdimapperTreeModel.NS
										+ "containedInSegmentInstance");
				if (candidateSegmentInstance.equals(containingSegmentInstance))
				{
					String candidateFieldPath = EdimineOntoTools
							.getIndividualName(EdimineOntoTools
									.getIndividualProperty(onto, candidate,
											EdimapperTreeModel.NS
													+ "hasFieldPath"));
					String candidateSegmentPath = EdimineOntoTools
							.getIndividualName(EdimineOntoTools
									.getIndividualProperty(onto, candidate,
											EdimapperTreeModel.NS
													+ "hasSegmentPath"));
					if (candidateFieldPath.equals(ediPathObject.fieldPath)
							&& candidateSegmentPath
									.equals(ediPathObject.segmentPath))
					{
						// Interpretations must also match on meaning. A mismatch moves on to the
						// next candidate instead of giving up.
						if (mode == 1)
						{
							String candidateMeaning = EdimineOntoTools
									.getStringProperty(onto, candidate,
											EdimapperTreeModel.NS
													+ "hasMeaning");
							System.out.println("CHECK: "
									+ ediPathObject.meaning + " AGAINST "
									+ candidateMeaning);
							if (!candidateMeaning
									.equals(ediPathObject.meaning))
								continue;
							// Date fields are converted only when their EDI format has a known
							// pattern. An unknown format asks the user once and caches the answer.
							// If the user cancels, no pattern exists and the raw string is
							// returned; text that does not fit a known pattern yields the current
							// time.
							if (candidateFieldPath.endsWith("Date_time_period")
									|| candidateFieldPath
											.endsWith("Date_or_time_or_period_value"))
							{
								String candidateDateFormat = EdimineOntoTools
										.getStringProperty(onto, candidate,
												EdimapperTreeModel.NS
														+ "hasFormat");
								if (!knownDateFormats
										.containsKey(candidateDateFormat))
								{
									String sdfstring = askUserForDateFormat(candidateDateFormat);
									if (sdfstring != null)
									{
										knownDateFormats.put(
												candidateDateFormat,
												new SimpleDateFormat(sdfstring));
									}
								}

								if (knownDateFormats
										.containsKey(candidateDateFormat))
								{
									SimpleDateFormat theDateFormat = knownDateFormats
											.get(candidateDateFormat);
									try
									{
										Date result = theDateFormat
												.parse(EdimineOntoTools
														.getStringProperty(
																onto,
																candidate,
																EdimapperTreeModel.NS
																		+ "hasValue"));
										System.out.println("--- Date (1): "
												+ result);
										return result;
									}
									catch (ParseException e)
									{
										e.printStackTrace();
										return new Date();
									}
								}
							}
						}
						// Returned for raw values and for interpretations that are not date
						// fields, or whose format stays unknown. For a coded raw path, this is the
						// ResolvedValue's text.
						return EdimineOntoTools.getStringProperty(onto,
								candidate, EdimapperTreeModel.NS + "hasValue");
					}
				}
			}
		}

		//
		// Walk up from the containing segment instance through the enclosing
		// segment group instances, searching each one together with its not
		// yet visited child segment group instances for the corresponding
		// field path, until the message level is reached.
		//
		Individual currentSegmentGroupInstance = containingSegmentInstance;
		// Groups already searched at a lower level are excluded when climbing, so each subtree is
		// scanned once. For example, with a segment in G2, G2 in G1 and G1 in message M: the first
		// pass searches G2 and its descendants, the second searches G1 and its descendants except
		// G2's subtree, and the third searches M and whatever remains.
		final Set<Individual> exclusionList = new HashSet<Individual>();
		do
		{
			currentSegmentGroupInstance = EdimineOntoTools.getIndividualProperty(
					onto, currentSegmentGroupInstance, EdimapperTreeModel.NS + "containedInSegmentGroupInstance");
			final Vector<Individual> childSegmentGroupInstances = getChildSegmentGroupInstances(
					onto, currentSegmentGroupInstance, exclusionList);
			// The current group is appended after its descendants, so deeper groups are scanned
			// before the current group's own segments, and the first match in that order is
			// returned.
			childSegmentGroupInstances.add(currentSegmentGroupInstance);
			exclusionList.addAll(childSegmentGroupInstances);

			for (Individual segmentGroupInstance : childSegmentGroupInstances)
			{
				NodeIterator segmentInstanceIterator = segmentGroupInstance
						.listPropertyValues(EdimineOntoTools.getProperty(
								onto, EdimapperTreeModel.NS + "containsSegmentInstance"));
				while (segmentInstanceIterator.hasNext())
				{
					RDFNode segmentInstanceNode = segmentInstanceIterator
							.next();
					Individual segmentInstance = EdimineOntoTools
							.getIndividual(onto,
									segmentInstanceNode.asResource().getURI());
					NodeIterator it = segmentInstance
							.listPropertyValues(EdimineOntoTools
									.getProperty(
											onto,
											EdimapperTreeModel.NS
													+ "containsValue"));
					while (it.hasNext())
					{
						RDFNode res = it.next();
						Individual candidate = EdimineOntoTools.getIndividual(
								onto, res.asResource().getURI());
						if (!candidate.hasOntClass(ontClass))
							continue;
						Individual candidateSegmentInstance = EdimineOntoTools
								.getIndividualProperty(
										onto,
										candidate,
										EdimapperTreeModel.NS
												+ "containedInSegmentInstance");
						Individual candidateSegmentGroupInstance = EdimineOntoTools
								.getIndividualProperty(
										onto,
										candidateSegmentInstance,
										EdimapperTreeModel.NS
												+ "containedInSegmentGroupInstance");
						// A candidate counts only if its own segment's group belongs to the set
						// for this level, which keeps matches within the current subtree.
						if (childSegmentGroupInstances
								.contains(candidateSegmentGroupInstance))
						{
							String candidateFieldPath = EdimineOntoTools
									.getIndividualName(EdimineOntoTools
											.getIndividualProperty(
													onto,
													candidate,
													EdimapperTreeModel.NS
															+ "hasFieldPath"));
							String candidateSegmentPath = EdimineOntoTools
									.getIndividualName(EdimineOntoTools
											.getIndividualProperty(
													onto,
													candidate,
													EdimapperTreeModel.NS
															+ "hasSegmentPath"));
							if (candidateFieldPath
									.equals(ediPathObject.fieldPath)
									&& candidateSegmentPath
											.equals(ediPathObject.segmentPath))
							{
								if (mode == 1)
								{
									String candidateMeaning = EdimineOntoTools
											.getStringProperty(
													onto,
													candidate,
													EdimapperTreeModel.NS
															+ "hasMeaning");
									if (!candidateMeaning
											.equals(ediPathObject.meaning))
										continue;
									if (candidateFieldPath
											.endsWith("Date_time_period")
											|| candidateFieldPath
													.endsWith("Date_or_time_or_period_value"))
									{
										String candidateDateFormat = EdimineOntoTools
												.getStringProperty(
														onto,
														candidate,
														EdimapperTreeModel.NS
																+ "hasFormat");
										if (!knownDateFormats
												.containsKey(candidateDateFormat))
										{
											String sdfstring = askUserForDateFormat(candidateDateFormat);
											if (sdfstring != null)
											{
												knownDateFormats
														.put(candidateDateFormat,
																new SimpleDateFormat(
																		sdfstring));
											}
										}

										if (knownDateFormats
												.containsKey(candidateDateFormat))
										{
											SimpleDateFormat theDateFormat = knownDateFormats
													.get(candidateDateFormat);
											try
											{
												Date result = theDateFormat
														.parse(EdimineOntoTools
																.getStringProperty(
																		onto,
																		candidate,
																		EdimapperTreeModel.NS
																				+ "hasValue"));
												System.out
														.println("--- Date (2): "
																+ result);
												return result;
											}
											catch (ParseException e)
											{
												e.printStackTrace();
												return new Date();
											}
										}
									}
								}
								return EdimineOntoTools.getStringProperty(
										onto, candidate,
										EdimapperTreeModel.NS + "hasValue");
							}
						}
					}
				}
			}
		}
		// The loop ends right after processing the level whose individual is of class Message, so
		// the message acts as the outermost group.
		while (!currentSegmentGroupInstance.getOntClass().equals(
				onto.getOntClass(EdimapperTreeModel.NS + "Message")));
		
		// Nothing matched at any level. The caller gets null, which done skips for extra
		// attributes but passes on for timestamp, concept name and resource.
		System.out.println("Sorry could not find a value for "
				+ singleMapping.ediPathObject);
		return null;
	}

	/**
	 * Shows the EDI format together with a SimpleDateFormat reference table and examples, and
	 * returns what the user typed, or null on cancel. The pattern is not checked here; the caller
	 * builds the SimpleDateFormat from it.
	 */
	private String askUserForDateFormat(String candidateDateFormat)
	{
		return JOptionPane
				.showInputDialog(
						null,
						"<html>Please enter Java SimpleDateFormat equivalent for the EDI date format of "
								+ candidateDateFormat
								+ ":"
								+ "<table style=\"font-size:7px\" border=0 cellspacing=3 cellpadding=0 summary=\"Chart shows pattern letters, date/time component, presentation, and examples.\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#ccccff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <th align=left>Letter"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <th align=left>Date or Time Component"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <th align=left>Presentation"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <th align=left>Examples"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>G"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Era designator"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#text\">Text</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>AD"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>y"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Year"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#year\">Year</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>1996; 96"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Y"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Week year"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#year\">Year</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>2009; 09"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>M"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Month in year"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#month\">Month</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>July; Jul; 07"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>w"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Week in year"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>27"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>W"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Week in month"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>2"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>D"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Day in year"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>189"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>d"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Day in month"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>10"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>F"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Day of week in month"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>2"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>E"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Day name in week"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#text\">Text</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Tuesday; Tue"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>u"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Day number of week (1 = Monday, ..., 7 = Sunday)"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>1"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>a"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Am/pm marker"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#text\">Text</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>PM"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>H"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Hour in day (0-23)"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>0"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>k"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Hour in day (1-24)"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>24"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>K"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Hour in am/pm (0-11)"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>0"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>h"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Hour in am/pm (1-12)"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>12"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>m"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Minute in hour"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>30"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>s"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Second in minute"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>55"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>S"
								+ "\t\t\t\t\t\t\t\t\t\t\t         <td>Millisecond"
								+ "\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#number\">Number</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>978"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr bgcolor=\"#eeeeff\">"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>z"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Time zone"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#timezone\">General time zone</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Pacific Standard Time; PST; GMT-08:00"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t     <tr>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Z"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>Time zone"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td><a href=\"#rfc822timezone\">RFC 822 time zone</a>"
								+ "\t\t\t\t\t\t\t\t\t\t\t\t         <td>-0800"
								+ "<tr bgcolor=\"#eeeeff\">" + "<td>X"
								+ "<td>Time zone"
								+ "<td><a href=\"#iso8601timezone\">ISO 8601 time zone</a>"
								+ "<td>-08; -0800;  -08:00"
								+ "</tr></table>Examples:"
								+ "<table style=\"font-size:7px\" border=0 cellspacing=3 cellpadding=0 summary=\"Examples of date and time patterns interpreted in the U.S. locale\">"
								+ "    <tr bgcolor=\"#ccccff\">"
								+ "        <th align=left>Date and Time Pattern"
								+ "        <th align=left>Result"
								+ "    <tr>"
								+ "        <td>\"yyyy.MM.dd G 'at' HH:mm:ss z\""
								+ "        <td>2001.07.04 AD at 12:08:56 PDT"
								+ "    <tr>" + "        <td>\"h:mm a\""
								+ "        <td>12:08 PM" + "    <tr>"
								+ "        <td>\"K:mm a, z\""
								+ "        <td>0:08 PM, PDT"
								+ "    <tr bgcolor=\"#eeeeff\">"
								+ "        <td>\"yyyyy.MMMMM.dd GGG hh:mm aaa\""
								+ "        <td>02001.July.04 AD 12:08 PM"
								+ "    <tr bgcolor=\"#eeeeff\">"
								+ "        <td>\"yyMMddHHmmssZ\""
								+ "        <td>010704120856-0700" + "    <tr>"
								+ "        <td>\"yyyy-MM-dd'T'HH:mm:ss.SSSZ\""
								+ "        <td>2001-07-04T12:08:56.235-0700"
								+ "    <tr bgcolor=\"#eeeeff\">"
								+ "        <td>\"yyyy-MM-dd'T'HH:mm:ss.SSSXXX\""
								+ "        <td>2001-07-04T12:08:56.235-07:00"
								+ "    <tr>"
								+ "        <td>\"YYYY-'W'ww-u\""
								+ "        <td>2001-W27-3" + "</table></html>",
						"User input needed", JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Collects all descendant segment group instances, depth-first, in pre-order. For example, G1
	 * containing G2 (which contains G3) and G4 gives G2, G3, G4. An excluded child is skipped
	 * together with its whole subtree, because recursion does not descend into it.
	 */
	private static Vector<Individual> getChildSegmentGroupInstances(OntModel onto,
			Individual currentSegmentGroupInstance,
			final Collection<Individual> exclusionList)
	{
		Vector<Individual> childSegmentGroupInstances = new Vector<Individual>();
		NodeIterator it = currentSegmentGroupInstance
				.listPropertyValues(onto.getProperty(EdimapperTreeModel.NS
						+ "containsSegmentGroupInstance"));
		while (it.hasNext())
		{
			RDFNode res = it.next();
			Individual candidateSGinstance = EdimineOntoTools.getIndividual(
					onto, res.asResource().getURI());
			if (exclusionList.contains(candidateSGinstance))
				continue;
			childSegmentGroupInstances.add(candidateSGinstance);
			childSegmentGroupInstances.addAll(getChildSegmentGroupInstances(onto, candidateSGinstance, exclusionList));
		}
		return childSegmentGroupInstances;
	}

}
