/*
 * Shows a modal dialog in which the user builds a list of ontology files, either by picking
 * existing OWL or N3 files or by creating new ones from folders of EDIFACT interchanges. The date
 * and fulltext buttons fill public filter fields, and the create action reads those fields when it
 * converts messages, so filters must be set before creating; files that are only added are not
 * filtered. Done sets success and hides the dialog, which ends the modal wait in the caller, after
 * which getFiles and the filter fields can be read. Remove deletes the selected entry and keeps a
 * neighbouring entry selected.
 */
package at.ac.tuwien.ediminer.gui;

import at.ac.tuwien.ediminer.edifact.EdifactMessages;
import at.ac.tuwien.ediminer.edifact.EdimineOntoTools;

import com.ibm.icu.text.SimpleDateFormat;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.ParserConfigurationException;

public class DataSourcesDialog extends JDialog {
    private JList list;
    /**
     * Holds only File objects, in the order they were created or added; getFiles depends on this
     * for its cast.
     */
    private DefaultListModel listModel;
    private static final String createString = "Create/add ontology...";
    private static final String doneString = "Done";
    private static final String addString = "Add ontology...";
    private static final String removeString = "Remove";
    private static final String filterString = "Min. date...";
    private static final String maxFilterString = "Max. date...";
    private static final String fullTextFilterString = "Fulltext filter...";
    private JButton createButton;
    private JButton addButton;
    private JButton removeButton;
    private JButton filterButton;
    private JButton maxFilterButton;
    private JButton fullTextFilterButton;
    private JButton doneButton;
    private JLabel fullTextFilterLabel = new JLabel();
    
    /**
     * These bounds and strings are passed to readMessagesIntoOntology for each new ontology; a
     * date that was never set is passed as null.
     */
    public Date minimumDate = null;
    public Date maximumDate = null;
    public Vector<String> fullTextFilterStrings = new Vector<String>();
    /**
     * Set only by Done; closing the window another way hides it with this still false, since a
     * JDialog hides on close by default.
     */
    public boolean success = false;
    

    /**
     * Copies the list into an array in display order; the cast holds because both create and add
     * put only File objects in the model.
     */
    public File[] getFiles() {
        Vector<File> files = new Vector<File>();
        Enumeration e = listModel.elements();
        while (e.hasMoreElements())
            files.add((File) e.nextElement());
        return files.toArray(new File[0]);
    }    
    
    public DataSourcesDialog(Frame owner) {
        super(owner, "Select/create EDI data sources");
        setLayout(new BorderLayout());
        // Being modal, setVisible(true) blocks the caller until Done or closing the window hides
        // the dialog.
        setModal(true);
        
        // Inside the anonymous listeners, this means the listener, so the dialog is kept here for
        // setVisible and setTitle.
        final JDialog parent = this;
        
        //Create a list model and a list.
        listModel = new DefaultListModel();
        list = new JList(listModel);
        // Single selection lets RemoveListener act on exactly one index.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        list.setVisibleRowCount(5);
        JScrollPane listScrollPane = new JScrollPane(list);

        doneButton = new JButton(doneString);
        doneButton.setActionCommand(doneString);
        doneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                success = true;
                parent.setVisible(false);
            }
        });
        
        createButton = new JButton(createString);
        createButton.setActionCommand(createString);
        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // choose edifact release
                String[] possibleValues = EdimineOntoTools.SUPPORTED_EDIFACT_RELEASES;
                // Returns null on cancel, which ends the action before any file dialog opens.
                String edifactRelease = (String) JOptionPane.showInputDialog( null, "Choose EDIFACT release for ontology", 
                                                                             "Input", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);        
                if (edifactRelease==null) return;

                // qualification heuristics are always run
                int useExisting = JOptionPane.NO_OPTION;
                // useExisting is fixed at NO_OPTION, so this never returns, and below the plain
                // model resource is always loaded and then populated with message structures.
                if (useExisting==JOptionPane.CANCEL_OPTION) return;

                // choose EDI messages dir
                JFileChooser fch = new JFileChooser();
                fch.setMultiSelectionEnabled(true);
                fch.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

                int returnVal = fch.showDialog(owner, "Open folder with EDI interchanges");
                
                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    // Each selected folder gets its own save dialog and its own ontology;
                    // cancelling one save skips only that folder, and an exception is printed
                    // while the loop moves on to the next folder.
                    File[] infiles = fch.getSelectedFiles();
                    for (File infile : infiles) {
                        // new ontology - choose destination
                        try {
                            fch = new JFileChooser();
                            fch.setMultiSelectionEnabled(false);
                            
                            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                                    "EDIonto ontologies with EDIFACT messages (OWL, N3)", "owl", "n3");
                            fch.setFileFilter(filter);
                            
                            returnVal = fch.showDialog(owner, "Save ontology");

                            if (returnVal == JFileChooser.APPROVE_OPTION) {
                                File outfile = fch.getSelectedFile();
                                
                                EdimineOntoTools edimineOntoTools = new EdimineOntoTools();
                                // The steps must run in this order: initialize loads the model
                                // resource, the structure and heuristic steps extend it, and only
                                // then are the messages read in and the result written to outfile.
                                try {
                                    // Load the ontology presenting the structure of messages.
                                    if (useExisting == JOptionPane.YES_OPTION)  
                                        edimineOntoTools.initialize(edifactRelease,
                                                EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_with_qualifications_"+edifactRelease+".owl"));
                                    else {
                                        edimineOntoTools.initialize(edifactRelease,
                                                EdimineOntoTools.class.getResourceAsStream("/resources/EdiOnto_Model_"+edifactRelease+".owl"));
                                        //populate the ontology with the message structures of the release
                                        edimineOntoTools.populateOntologyWithMessageStructures(edifactRelease);
                                    
                                        //apply heuristics to qualifications
                                        edimineOntoTools.applyQualificationHeuristics();
                                    }
                                
                                    // add messages
                                    EdifactMessages messages = edimineOntoTools.getEdifactMessagesFromFolder(infile);
                                
                                    //read the messages into ontologyModel
                                    edimineOntoTools.readMessagesIntoOntology(
                                            edifactRelease, messages, minimumDate, maximumDate, 
                                            fullTextFilterStrings.toArray(new String[0]));
                                
                                    //save generated ontology to disk
                                    edimineOntoTools.saveModelToDisk(outfile);
                                } finally {
                                    // close runs even when a step throws, so the tools are
                                    // released before the exception reaches the catches below.
                                    edimineOntoTools.close();
                                }

                                // Reached only when every step succeeded, so a folder whose build
                                // failed adds nothing to the list.
                                listModel.addElement(outfile);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }                        
                    }
                }
            }
        });
        
        addButton = new JButton(addString);
        addButton.setActionCommand(addString);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JFileChooser fch = new JFileChooser();
                fch.setMultiSelectionEnabled(true);
                
                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "EDIonto ontologies with EDIFACT messages (OWL, N3)", "owl", "n3");
                fch.setFileFilter(filter);

                // Chosen files are appended as they are; the extension filter is only the
                // chooser's default, and a file already in the list is added again.
                int returnVal = fch.showOpenDialog(owner);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File[] infiles = fch.getSelectedFiles();
                    for (File infile : infiles) {
                        listModel.addElement(infile);
                    }
                }
            }
        });
        
        filterButton = new JButton(filterString);
        filterButton.setActionCommand(filterString);
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try { 
                    // Reads four digits of year, two of month and two of day using ICU's
                    // SimpleDateFormat; if parsing fails, the exception is printed and the
                    // previous minimumDate stays.
                    minimumDate = new SimpleDateFormat("yyyyMMdd").parse(
                            JOptionPane.showInputDialog("Enter minimum interchange date in format yyyyMMdd"));
                    // The title shows both bounds and prints null for a bound not yet set.
                    parent.setTitle("Min/max date filter: + " + minimumDate + " / " + maximumDate);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        maxFilterButton = new JButton(maxFilterString);
        maxFilterButton.setActionCommand(maxFilterString);
        maxFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try { 
                    // Like the minimum, the previous maximumDate stays if parsing fails.
                    maximumDate = new SimpleDateFormat("yyyyMMdd").parse(
                            JOptionPane.showInputDialog("Enter maximum interchange date in format yyyyMMdd"));
                    parent.setTitle("Min/max date filter: + " + minimumDate + " / " + maximumDate);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        fullTextFilterButton = new JButton(fullTextFilterString);
        fullTextFilterButton.setActionCommand(fullTextFilterString);
        fullTextFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try { 
                    // Each string joins the OR list that later builds pass to
                    // readMessagesIntoOntology; strings only ever accumulate here.
                    fullTextFilterStrings.add(
                            JOptionPane.showInputDialog("Add value filter string. When parsing messages, all strings will be ORed."));
                    // Arrays.toString shows the whole list in brackets, separated by commas.
                    fullTextFilterLabel.setText("Value fulltext filters (OR):" + Arrays.toString(fullTextFilterStrings.toArray(new String[0])));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        removeButton = new JButton(removeString);
        removeButton.setActionCommand(removeString);
        // RemoveListener is an inner class, so it can reach list and listModel directly.
        removeButton.addActionListener(new RemoveListener());
        
        //Create a panel that uses BoxLayout.
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.add(createButton);
        buttonPane.add(addButton);
        buttonPane.add(removeButton);
        buttonPane.add(filterButton);
        buttonPane.add(maxFilterButton);
        buttonPane.add(fullTextFilterButton);
        buttonPane.add(Box.createHorizontalStrut(5));
        buttonPane.add(new JSeparator(SwingConstants.VERTICAL));
        buttonPane.add(Box.createHorizontalStrut(5));
        buttonPane.add(doneButton);
        buttonPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // The filter label sits above the list and the buttons sit below it.
        add(fullTextFilterLabel, BorderLayout.NORTH);
        add(listScrollPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.PAGE_END);
        
        pack();        
        // Passing null centres the dialog on the screen rather than on its owner.
        setLocationRelativeTo(null);
    }

    class RemoveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            //Remove whatever's selected.
            int index = list.getSelectedIndex();
            // With no selection the index is -1 and nothing happens.
            if (index < 0) return;
            listModel.remove(index);

            int size = listModel.getSize();

            if (size != 0) { //Select an index.
                // After removal the old index equals the size only if the last item was removed;
                // with three items, removing index 2 leaves size 2, so index 1 is selected
                // instead.
                if (index == listModel.getSize()) {
                    //removed item in last position
                    index--;
                }

                list.setSelectedIndex(index);
                list.ensureIndexIsVisible(index);
            }
        }
    }

}
