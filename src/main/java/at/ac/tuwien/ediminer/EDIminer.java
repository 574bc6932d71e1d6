/*
 * Runs the interactive tool: a splash frame opens and serves as parent for every later dialog, a
 * DataSourcesDialog picks ontology files, and each file is parsed into an in-memory OWL Lite Jena
 * model keyed by file name. The Edimapper built from those models then drives an endless loop.
 * Each pass maps events, correlates them into an XES log through EdimineCorrelationFrame and lets
 * the user save that log with a file chooser. Every outcome of a pass returns to the mapper,
 * except a null mapping result, which exits.
 */
package at.ac.tuwien.ediminer;

import at.ac.tuwien.ediminer.correlator.EdiLog;
import at.ac.tuwien.ediminer.correlator.EdimineCorrelationFrame;
import at.ac.tuwien.ediminer.correlator.Progress;
import at.ac.tuwien.ediminer.edimapper.Edimapper;
import at.ac.tuwien.ediminer.gui.DataSourcesDialog;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.impl.XAttributeMapImpl;
import org.deckfour.xes.model.impl.XLogImpl;
import org.deckfour.xes.out.XesXmlSerializer;

/**
 * EDIminer - A Process Discovery Tool for EDI Logs
 *
 */
public class EDIminer {

	/**
	 * Main EDIMiner Program.
	 * 
	 * @param args none
	 */
	public static void main(String[] args) {

		//GUI initialization
		JFrame frame = new JFrame();
		try {
			// An IOException while reading the splash image only prints a stack trace; the frame
			// still opens without the picture.
			BufferedImage myPicture = ImageIO.read(EDIminer.class.getResourceAsStream("/resources/splash.png"));
			JLabel picLabel = new JLabel(new ImageIcon(myPicture));
			frame.getContentPane().add(picLabel);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(650, 410);
		frame.setTitle("EDIminer");
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);


		//ask for input files
		DataSourcesDialog dsdialog = new DataSourcesDialog(frame);
		dsdialog.setVisible(true);

		// The program ends before any ontology is read if the dialog reports no success or no file
		// was chosen.
		if (! dsdialog.success) {
			System.exit(0);
		}

		if (dsdialog.getFiles().length == 0) {
			System.exit(0);
		}


		//read the ontologies
		Hashtable<String, OntModel> ontologies = new Hashtable<String, OntModel>();
		for (File infile : dsdialog.getFiles()) {
			
			// Create an ontology model of the OWL lite language
			OntModel onto = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM); 
			try {
				System.out.println("Reading message ontology " + infile.getName() + ". This can take a while."); // note, this takes time, so inform the user about what is happening
				RDFReader modelReader;
				// Only names ending in .n3 or .N3 are read as N3; any other file, such as msg.owl,
				// is read as RDF/XML.
				if (!(infile.getName().endsWith(".n3") || infile.getName().endsWith(".N3"))) {
					modelReader = onto.getReader("RDF/XML");
					modelReader.setProperty("WARN_REDEFINITION_OF_ID", "EM_IGNORE"); // redefinitions of IDs are accepted without warning
				} else {
					modelReader = onto.getReader("N3");
				}
				FileInputStream in = new FileInputStream(infile);
				// The stream is closed in finally, so a parse error still releases the file before
				// the catch below reports it.
				try {
					modelReader.read(onto, in, null);
				} finally {
					in.close();
				}
				System.out.println("Message ontology successfully read.");

			} catch (Exception e) {
				// An ontology that cannot be read is left out, so no empty model reaches the mapper.
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Message ontology " + infile + " could not be read and is left out.", "Error", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// Models are keyed by file name alone, so when two chosen files share a name in
			// different folders only the first one read is kept.
			if (!ontologies.containsKey(infile.getName())) {
				ontologies.put(infile.getName(), onto);
			}
		}

		//instantiate mapper
		Edimapper edimapper = new Edimapper(ontologies, frame);

		//mapper loop
		while (true) {
			// Each pass maps, correlates and saves one log, and the null check right after this
			// call is the only way out of the loop.
			Events events = edimapper.doMapping();
			if (events == null) {
				System.exit(0);
			}
			events.initializeCorrelators();
			// A mapping that yields no events sends the user back to the mapper without building a
			// log.
			if (events.size() == 0) {
				JOptionPane.showMessageDialog(frame, "Defined mapping configuration is no good for creating events.", "Error", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// instantiate correlator
			EdiLog log = new EdiLog(new XLogImpl(new XAttributeMapImpl()), events, new Progress(), true);
			EdimineCorrelationFrame correlationFrame = new EdimineCorrelationFrame(log, new Progress(), frame);
			// Run the machine
			XLog correlatedLog = correlationFrame.doCorrelation();
			// A null log from the correlation frame means there is nothing to write, so the pass
			// ends here and the mapper runs again.
			if (correlatedLog == null) {
				JOptionPane.showMessageDialog(frame, "No XES log has been written. Returning to EDIminer Mapper.", "NOT SAVED", JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// dump mapping result to file system in XES format
			XesXmlSerializer xmlout = new XesXmlSerializer();
			JFileChooser fch = new JFileChooser();
			// The filter only limits what the chooser lists; the selected file is written under
			// the name as entered, with no extension added.
			FileNameExtensionFilter filter = new FileNameExtensionFilter("XES logs", "xes", "xml");
			fch.setFileFilter(filter);
			int returnVal = fch.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File outfile = fch.getSelectedFile();
				try {
					FileOutputStream fout = new FileOutputStream(outfile);
					// fout is closed in finally, so a failed serialization still releases the file
					// before the IOException handler reports it.
					try {
						xmlout.serialize(correlatedLog, fout);
					} finally {
						fout.close();
					}
					JOptionPane.showMessageDialog(frame, "XES log has been written to " + outfile + ". Returning to EDIminer Mapper.", "XES log has been created", JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException e) {
					// Write errors are printed and shown, and the loop then returns to the mapper.
					e.printStackTrace();
					JOptionPane.showMessageDialog(frame, "No XES log has been written: " + e + "\nReturning to EDIminer Mapper.", "NOT SAVED", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(frame, "You have chosen not to save this log. No XES log has been written. Returning to EDIminer Mapper.", "NOT SAVED", JOptionPane.ERROR_MESSAGE);
			}
		}	
	}

}
