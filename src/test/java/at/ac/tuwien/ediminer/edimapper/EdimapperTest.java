/*
 * Tests the mapping editor behind the event mapper. One test builds an ontology from the sample
 * interchanges, maps tree values into event columns and checks the events the mapper generates.
 * Others check that a saved mapping survives Java serialization through the private load stream,
 * that tree inserts keep their ordering, that a drag below all rows is tolerated, and that a
 * failed save is reported in a dialog. Calls that block in modal dialogs run on daemon threads
 * while the test polls the open windows.
 */
package at.ac.tuwien.ediminer.edimapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.ediminer.Event;
import at.ac.tuwien.ediminer.TestInterchanges;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EdimapperTest {

	static final String NS = EdimineOntoTools.NS;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The path of the tree item that holds a value of an order, as the mapper's tree builds it. */
	static EdiPath pathOf(OntModel onto, String cls, String value, int mode) {
		for (Object o : onto.getOntClass(NS + cls).listInstances().toList()) {
			Individual i = ((OntResource) o).asIndividual();
			String segmentPath = i.getPropertyResourceValue(onto.getProperty(NS + "hasSegmentPath")).getLocalName();
			// The first match in Jena's listing order is taken, so which instance is picked when
			// several match depends on that order.
			if (value.equals(i.getPropertyValue(onto.getProperty(NS + "hasValue")).asLiteral().getString()) && segmentPath.startsWith("ORDERS")) {
				String meaning = mode == 1 ? i.getPropertyValue(onto.getProperty(NS + "hasMeaning")).asLiteral().getString() : null;
				return new EdiPath(mode, segmentPath, i.getPropertyResourceValue(onto.getProperty(NS + "hasFieldPath")).getLocalName(), meaning, false, "orders.n3");
			}
		}
		throw new AssertionError("no " + cls + " " + value);
	}

	@Test
	public void mappingsGenerateEvents() throws Exception {
		File saved = new File(tmp.getRoot(), "orders.n3");
		TestInterchanges.createOntology(TestInterchanges.writeFolder(tmp.newFolder("edi")), saved, null, new String[0]);
		OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);
		onto.getReader("N3").read(onto, new FileInputStream(saved), null);
		Hashtable<String, OntModel> ontologies = new Hashtable<String, OntModel>();
		ontologies.put("orders.n3", onto);
		Edimapper edimapper = new Edimapper(ontologies, null);

		EdimapperTableModel etm = new EdimapperTableModel();
		// a raw value trigger, dropped between rows, with a fixed string typed as its name
		EdiPath documentNumber = pathOf(onto, "RawValue", "PO1001", 0);
		EdiPath orderDate = pathOf(onto, "Interpretation", "20120315", 1);
		// Each createEntry adds one table row, with the given path as its trigger.
		EventMapping order = etm.createEntry(documentNumber);
		// Timestamp and resource come from the interchange envelope, while the name is a fixed
		// string.
		order.timestamp = new SingleMapping(EdiPath.INTERCHANGE_TIMESTAMP);
		order.orgresource = new SingleMapping(EdiPath.INTERCHANGE_SENDER);
		order.conceptname = new SingleMapping("Order");
		etm.addColumn("itemID");
		// Column 4 is the first column added by addColumn, so rows start with four built-in
		// columns; the save test below confirms this count.
		etm.setValueAt(pathOf(onto, "RawValue", "4008495123456", 0), 0, 4);
		etm.addColumn("orderDate");
		etm.setValueAt(orderDate, 0, 5);
		// an interpretation trigger whose own date is the timestamp
		EventMapping dated = etm.createEntry(orderDate);
		dated.timestamp = new SingleMapping(orderDate);
		dated.orgresource = new SingleMapping(EdiPath.INTERCHANGE_RECEIVER);
		// The first six characters of the segment path give the fixed name "ORDERS" checked below.
		dated.conceptname = new SingleMapping(orderDate.segmentPath.substring(0, 6));

		// done evaluates every entry against the registered ontologies and collects the results in
		// the events field.
		edimapper.done(etm.getEntries());
		Vector<Event> events = edimapper.events;
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// Events 0 and 1 come from the first row and events 2 and 3 from the second.
		assertEquals(4, events.size());
		for (int k = 0; k < 2; k++) {
			Event e = events.get(k);
			assertEquals("Order", e.getConceptName());
			assertEquals(day.parse("20120315"), e.getTimestamp());
			// The ORDERS interchange is sent by the buyer, so the first row's sender mapping
			// yields BUYER; the second row uses the receiver and yields SUPPLIER.
			assertEquals(TestInterchanges.BUYER, e.getOrgResource());
			assertEquals(day.parse("20120315"), e.getConcept("orderDate"));
			// Each event records the ontology file key it came from and the class of its trigger
			// value.
			assertEquals("orders.n3", e.getConcept("ediminer:ontology-file"));
			assertEquals("RawValue", e.getConcept("ediminer:event-origin-subtype"));
			assertTrue(((String) e.getConcept("ediminer:event-origin")).startsWith(NS + "message"));
		}
		// The two item IDs share a prefix but must differ.
		assertTrue(events.get(0).getConcept("itemID").toString().startsWith("400849512345"));
		assertTrue(!events.get(0).getConcept("itemID").equals(events.get(1).getConcept("itemID")));
		for (int k = 2; k < 4; k++) {
			Event e = events.get(k);
			assertEquals("ORDERS", e.getConceptName());
			// A timestamp taken from an interpretation arrives as a Date object, not as text.
			assertTrue(e.getTimestamp() instanceof Date);
			assertEquals(day.parse("20120315"), e.getTimestamp());
			assertEquals(TestInterchanges.SUPPLIER, e.getOrgResource());
			assertEquals("Interpretation", e.getConcept("ediminer:event-origin-subtype"));
		}
	}

	@Test
	public void savedMappingPassesTheLoadFilter() throws Exception {
		EdimapperTableModel etm = new EdimapperTableModel();
		// A mode 1 path with meaning "m", which must survive the round trip below.
		EventMapping mapping = etm.createEntry(new EdiPath(1, "ORDERS", "Date_time_period-DATE_TIME_PERIOD-Date_time_period", "m", false, "orders.n3"));
		mapping.timestamp = new SingleMapping(EdiPath.INTERCHANGE_TIMESTAMP);
		etm.addColumn("orderNumber");
		etm.addColumn("itemID");
		// Column 4 receives a fixed string and column 5 an envelope path.
		etm.setValueAt("PO1", 0, 4);
		etm.setValueAt(EdiPath.INTERCHANGE_SENDER, 0, 5);
		// Deleting a column removes it from the column names and from the mapping's data map,
		// leaving four built-in columns plus orderNumber, which is five.
		etm.deleteColumn("itemID");
		assertEquals(5, etm.getColumnCount());
		assertTrue(!mapping.data.containsKey("itemID"));
		// An index of -1 removes nothing, so the row count stays at 1.
		etm.removeEntry(-1);
		assertEquals(1, etm.getRowCount());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The save state bundles column names, entries and ontology file names and is written with
		// plain Java serialization.
		out.writeObject(new SaveState(etm.getColumnNames(), etm.getEntries(), new String[]{"orders.n3"}));
		out.close();
		// mappingInputStream is private and static, so it is reached by reflection and invoked
		// with a null receiver.
		Method mappingInputStream = Edimapper.class.getDeclaredMethod("mappingInputStream", InputStream.class);
		mappingInputStream.setAccessible(true);
		ObjectInputStream in = (ObjectInputStream) mappingInputStream.invoke(null, new ByteArrayInputStream(bytes.toByteArray()));
		SaveState state = (SaveState) in.readObject();
		assertEquals(etm.getColumnNames(), state.columns);
		assertEquals("PO1", state.mappings.get(0).data.get("orderNumber").fixedString);
		assertEquals("m", state.mappings.get(0).trigger.ediPathObject.meaning);
	}

	@Test
	public void treeInsertsAfterSiblingsWithLowerOrEqualOrderIndex() {
		// With the order index equal to the name's length, inserting bb, cc, a, ddd gives a (1),
		// bb (2), cc (2, placed after the equal bb) and ddd (3). The same order is expected under
		// the model's root and under a detached node.
		EdimapperTreeModel model = new EdimapperTreeModel();
		// the order index of a part is its length
		EdimapperTreeModel.NodeInfoProvider nip = new EdimapperTreeModel.NodeInfoProvider() {
			public int getPartOrderIndex(String path) { return path.length(); }
			public String getPartTooltip(String path) { return null; }
			public String getValue(String path) { return null; }
		};
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		DefaultMutableTreeNode plain = new DefaultMutableTreeNode();
		for (String name : new String[]{"bb", "cc", "a", "ddd"}) {
			model.addToTree(root, name, "", null, nip);
			model.addToTree(plain, name, "", null, nip);
		}
		// DefaultMutableTreeNode's toString shows the user object, here the inserted name.
		assertEquals("[a, bb, cc, ddd]", Collections.list(root.children()).toString());
		assertEquals("[a, bb, cc, ddd]", Collections.list(plain.children()).toString());
	}

	@Test
	public void dragBelowAllTreeRowsIsIgnored() {
		EdimapperTreeModel model = new EdimapperTreeModel();
		// DragSourceJTree is an inner class, so it is created through the model instance.
		EdimapperTreeModel.DragSourceJTree tree = model.new DragSourceJTree(model);
		// The press at y 500 lies below every row of the empty tree.
		MouseEvent press = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 500, 1, false);
		// The test passes when handling a gesture that hits no row returns without throwing;
		// nothing is asserted.
		tree.dragGestureRecognized(new DragGestureEvent(DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY, tree),
				DnDConstants.ACTION_COPY, new Point(5, 500), Collections.singletonList(press)));
	}

	/** The first component of a showing dialog's content pane that is of the given type, waited for up to ten seconds. */
	static <T> T showing(Class<T> type) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, looking at the first content-pane component of each
		// showing dialog.
		for (int tries = 0; tries < 100; tries++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
					return type.cast(((JDialog) w).getContentPane().getComponent(0));
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	public void failedSaveIsShownToTheUser() throws Exception {
		// save blocks in the modal file chooser, so it runs on a daemon thread while the test
		// drives the dialogs.
		final Edimapper edimapper = new Edimapper(new Hashtable<String, OntModel>(), null);
		Thread save = new Thread(new Runnable() {
			public void run() {
				edimapper.save(new EdimapperTableModel());
			}
		});
		save.setDaemon(true);
		save.start();
		JFileChooser chooser = showing(JFileChooser.class);
		// The folder "missing" is never created, so writing the file there has to fail.
		chooser.setSelectedFile(new File(tmp.getRoot(), "missing/mapping.map"));
		// Approves the selection as if the user had confirmed it, which lets save go on to write.
		chooser.approveSelection();
		JOptionPane notice = showing(JOptionPane.class);
		assertTrue(notice.getMessage().toString().startsWith("The mapping could not be saved"));
		// Closing the notice lets save return, and join waits up to ten seconds for it.
		SwingUtilities.getWindowAncestor(notice).dispose();
		save.join(10000);
	}
}
