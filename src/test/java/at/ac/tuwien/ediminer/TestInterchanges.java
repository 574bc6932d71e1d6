package at.ac.tuwien.ediminer;

import at.ac.tuwien.ediminer.edifact.EdifactMessages;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Small D96A interchanges as a user has them, and the ontology that the data sources dialog
 * builds from them.
 */
public class TestInterchanges {

	public static final String BUYER = "4311501990018";
	public static final String SUPPLIER = "4008495000006";

	/** Two orders from the buyer, sent on 15 March 2012. */
	public static final String ORDERS = "UNA:+.? '\n"
			+ "UNB+UNOC:3+" + BUYER + ":14+" + SUPPLIER + ":14+120315:1030+REF1001'\n"
			+ "UNH+1+ORDERS:D:96A:UN:EAN008'\nBGM+220+PO1001+9'\nDTM+137:20120315:102'\nDTM+2:20120320:102'\n"
			+ "NAD+BY+" + BUYER + "::9'\nNAD+SU+" + SUPPLIER + "::9'\nLIN+1++4008495123456:EN'\nQTY+21:10'\nUNS+S'\nUNT+10+1'\n"
			+ "UNH+2+ORDERS:D:96A:UN:EAN008'\nBGM+220+PO1002+9'\nDTM+137:20120315:102'\n"
			+ "NAD+BY+" + BUYER + "::9'\nLIN+1++4008495123457:EN'\nQTY+21:5'\nUNS+S'\nUNT+8+2'\n"
			+ "UNZ+2+REF1001'\n";

	/** A despatch advice and an invoice for the first order, sent on 20 March 2012. */
	public static final String DESADV_INVOIC = "UNA:+.? '\n"
			+ "UNB+UNOC:3+" + SUPPLIER + ":14+" + BUYER + ":14+120320:0800+REF2001'\n"
			+ "UNH+1+DESADV:D:96A:UN:EAN005'\nBGM+351+DN5001+9'\nDTM+11:20120320:102'\nRFF+ON:PO1001'\n"
			+ "NAD+DP+" + BUYER + "::9'\nCPS+1'\nLIN+1++4008495123456:EN'\nQTY+12:10'\nUNT+9+1'\n"
			+ "UNH+2+INVOIC:D:96A:UN:EAN008'\nBGM+380+INV9001+9'\nDTM+3:20120320:102'\nRFF+ON:PO1001'\n"
			+ "NAD+IV+" + BUYER + "::9'\nLIN+1++4008495123456:EN'\nQTY+47:10'\nUNS+S'\nMOA+77:125.50'\nUNT+11+2'\n"
			+ "UNZ+2+REF2001'\n";

	public static File writeFolder(File folder) throws IOException {
		write(new File(folder, "orders.edi"), ORDERS);
		write(new File(folder, "desadv_invoic.edi"), DESADV_INVOIC);
		return folder;
	}

	private static void write(File f, String content) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
	}

	/**
	 * The calls of the dialog's "Create/add ontology..." on one folder, saved to outfile.
	 */
	public static void createOntology(File folder, File outfile, Date minimumDate, String[] filterStrings) throws Exception {
		EdimineOntoTools edimineOntoTools = new EdimineOntoTools();
		edimineOntoTools.initialize("D96A", EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_Model_D96A.owl"));
		edimineOntoTools.populateOntologyWithMessageStructures("D96A");
		edimineOntoTools.applyQualificationHeuristics();
		EdifactMessages messages = edimineOntoTools.getEdifactMessagesFromFolder(folder);
		edimineOntoTools.readMessagesIntoOntology("D96A", messages, minimumDate, null, filterStrings);
		edimineOntoTools.saveModelToDisk(outfile);
		edimineOntoTools.close();
	}
}
