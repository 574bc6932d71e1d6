/*
 * Builds and fills a Jena OWL ontology model that describes EDIFACT message structures and
 * concrete messages. initialize loads the ontology from a stream into theModel, caches its class
 * and property handles in fields, and prepares an XML parser; the other instance methods rely on
 * that, and several check the initialized flag. populateOntologyWithMessageStructures walks XML
 * specification resources to create message type, segment group, segment, field, component and
 * code list individuals. applyQualificationHeuristics links qualifier fields to the fields they
 * qualify, and readMessagesIntoOntology then adds message, segment, value and interpretation
 * instances. Interpretations are collected per message in a shared table that
 * checkForRedundanciesByInterpretations compares pair by pair, and saveModelToDisk writes the
 * model as N3 or RDF/XML.
 */
package at.ac.tuwien.ediminer.edifact;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.filters.StringInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance owns one ontology model and its own parser. The static lookup caches at the end
 * are keyed by model, so all instances share them without mixing entries from different models.
 */
public class EdimineOntoTools {

	/**
	 * Candidate values for the edifactStandardVersion arguments, which become a folder name under
	 * /resources/ in populateOntologyWithMessageStructures.
	 */
	public static final String VERSION_D96A = "D96A";
	public static final String VERSION_D97A = "D97A";
	public static final String VERSION_D01B = "D01B";

	/**
	 * Only prints a banner; no model or parser exists until initialize is called.
	 */
	public EdimineOntoTools() throws IOException, ParserConfigurationException {
		System.out.println("EdimineOntoTools V0.1 - WORKS ONLY WITH EDIFACT STANDARD VERSION D96A AND D01B currently!");
	}

	public static final String[] SUPPORTED_EDIFACT_RELEASES = {
		VERSION_D96A, VERSION_D97A, VERSION_D01B};

	// THE URI OF THE ONTOLOGY
	public static String baseURI = "http://edimine.ec.tuwien.ac.at/EdiOnto";
	/**
	 * Prefix for every class, property and individual looked up or created here, with local names
	 * appended right after the '#'. It is computed once when the class loads, so assigning baseURI
	 * later does not change NS.
	 */
	public static String NS = baseURI + "#";

	// references to OPONTOMODEL CLASSES
	private OntModel theModel;

	/**
	 * Class handles are filled by initializeModel. A name the ontology lacks leaves its field
	 * null, and later createIndividual calls receive that null class.
	 */
	private OntClass clsSegmentInstance;

	private OntClass clsSegmentGroupInstance;

	private OntClass clsMessage;

	private OntClass clsMessageType;

	private OntClass clsSegmentGroup;

	private OntClass clsSegment;

	private OntClass clsComponent;

	private OntClass clsField;

	private OntClass clsValue;

	private OntClass clsResolvedValue;

	private OntClass clsQualification;

	private OntClass clsSemanticQualification;

	private OntClass clsFormatQualification;

	private OntClass clsRawValue;

	private OntClass clsInterpretation;

	private OntClass clsCodeList;

	private OntClass clsCode;

	private OntClass clsIndex;

	// references to OPONTOMODEL PROPERTIES
	private ObjectProperty pHasCode;
	private ObjectProperty pHasCodeList;

	private ObjectProperty pHasSegmentGroup;

	private ObjectProperty pHasSegmentType;

	private ObjectProperty pHasSegment;

	private ObjectProperty pHasComponent;

	private ObjectProperty pHasField;

	/**
	 * Bound to the same containsValue property as pContainsValue.
	 */
	private ObjectProperty pContains;

	private ObjectProperty pIsOfMessageType;

	private ObjectProperty pHasFieldPath;

	private ObjectProperty pInterpretedAs;

	private ObjectProperty pQualifies;

	/**
	 * Read from the ontology property named qualifiedBy, not isQualifiedBy.
	 */
	private ObjectProperty pIsQualifiedBy;

	private ObjectProperty pContainedIn;

	/**
	 * The datatype properties below carry string, int or boolean literals. The object properties
	 * link individuals.
	 */
	private DatatypeProperty pMessageID;

	private DatatypeProperty pTraceID;

	private DatatypeProperty pHasIndex;

	private DatatypeProperty pHasFieldIndex;

	private DatatypeProperty pHasSegmentIndex;

	private DatatypeProperty pHasGlobalIndex;

	private DatatypeProperty pHasIdentifier;

	private DatatypeProperty pHasValue;

	private DatatypeProperty pHasResolvedValue;

	private DatatypeProperty pIsCoded;

	private DatatypeProperty pHasMeaning;

	private DatatypeProperty pAsPrefix;

	/**
	 * Links a message, segment group instance, segment instance, value or interpretation to the
	 * structural individual it sits under, which is a message type or a segment group.
	 */
	private ObjectProperty pHasSegmentPath;

	private ObjectProperty pContainedInMessage;

	private ObjectProperty pContainedInSegmentInstance;

	private ObjectProperty pContainedInSegmentGroupInstance;

	private ObjectProperty pContainsValue;

	private ObjectProperty pContainsSegmentInstance;

	private ObjectProperty pContainsSegmentGroupInstance;

	private ObjectProperty pBelongsToMessageType;

	private ObjectProperty pBelongsToSegmentGroup;

	private ObjectProperty pBelongsToSegment;

	private ObjectProperty pBelongsToField;

	private DatatypeProperty pHasFormat;

	private DatatypeProperty pSender;

	private DatatypeProperty pReceiver;

	private DatatypeProperty pInterchangeTimestamp;

	/**
	 * Set in two places: between structure fields and components by applyQualificationHeuristics,
	 * and from interpretations to the qualifying value instance by readMessagesIntoOntology.
	 */
	private ObjectProperty pFormatQualifiedBy;

	private ObjectProperty pSemanticsQualifiedBy;

	private ObjectProperty pQualifiesSemantics;

	private ObjectProperty pQualifiesFormat;

	/**
	 * Created in initialize and reused for every specification and message parse made by this
	 * instance.
	 */
	private DocumentBuilder db;

	private DocumentBuilderFactory dbf;

	/**
	 * Releases the model and clears the flag, so a second close, or any guarded method called
	 * afterwards, throws until initialize is called again.
	 */
	public void close() throws Exception {
		if (!initialized)
			throw new Exception("EdimineOntoTools have not been initialized! Call initialize() first");
		theModel.close();
		initialized = false;
	}

	/**
	 * Creates an in-memory OWL Lite model, parses the RDF/XML ontology from ontoStream into it,
	 * then caches each class and property handle used by the rest of the class.
	 */
	private void initializeModel(String xNS, InputStream ontoStream)
	throws IOException {

		theModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_LITE_MEM);

		// read the RDF/XML file
		RDFReader modelReader = theModel.getReader("RDF/XML");
		// Redefinitions of an rdf:ID are ignored instead of reported, so repeated IDs in the
		// ontology file produce no reader warnings.
		modelReader.setProperty("WARN_REDEFINITION_OF_ID", "EM_IGNORE");
		// Every getOntClass, getObjectProperty and getDatatypeProperty lookup below depends on
		// this read having filled the model first.
		modelReader.read(theModel, ontoStream, null);

		// read individual classes from the model
		clsSegmentInstance = theModel.getOntClass(NS + "SegmentInstance");
		clsMessage = theModel.getOntClass(NS + "Message");
		clsMessageType = theModel.getOntClass(NS + "MessageType");
		clsSegmentGroup = theModel.getOntClass(NS + "SegmentGroup");
		clsSegmentGroupInstance = theModel.getOntClass(NS
				+ "SegmentGroupInstance");
		clsSegment = theModel.getOntClass(NS + "Segment");
		clsComponent = theModel.getOntClass(NS + "Component");
		clsField = theModel.getOntClass(NS + "Field");
		clsValue = theModel.getOntClass(NS + "Value");
		clsRawValue = theModel.getOntClass(NS + "RawValue");
		clsResolvedValue = theModel.getOntClass(NS + "ResolvedValue");
		clsInterpretation = theModel.getOntClass(NS + "Interpretation");
		clsCode = theModel.getOntClass(NS + "Code");
		clsCodeList = theModel.getOntClass(NS + "CodeList");
		clsIndex = theModel.getOntClass(NS + "Index");

		// read properties from the model
		pHasSegmentGroup = theModel.getObjectProperty(NS + "hasSegmentGroup");
		pHasSegment = theModel.getObjectProperty(NS + "hasSegment");
		pHasComponent = theModel.getObjectProperty(NS + "hasComponent");
		pHasField = theModel.getObjectProperty(NS + "hasField");
		pHasCode = theModel.getObjectProperty(NS + "hasCode");
		pHasCodeList = theModel.getObjectProperty(NS + "hasCodeList");
		pBelongsToSegmentGroup = theModel
		.getObjectProperty(NS + "belongsToSegmentGroup");
		pBelongsToSegment = theModel.getObjectProperty(NS + "belongsToSegment");
		pBelongsToField = theModel.getObjectProperty(NS + "belongsToField");
		// Both pContains and pContainsValue resolve to the same containsValue property.
		pContains = theModel.getObjectProperty(NS + "containsValue");
		pContainsValue = theModel.getObjectProperty(NS + "containsValue");
		pContainsSegmentInstance = theModel
		.getObjectProperty(NS + "containsSegmentInstance");
		pContainsSegmentGroupInstance = theModel
		.getObjectProperty(NS + "containsSegmentGroupInstance");
		pContainedIn = theModel.getObjectProperty(NS + "containedIn");
		pContainedInMessage = theModel
		.getObjectProperty(NS + "containedInMessage");
		pContainedInSegmentInstance = theModel
		.getObjectProperty(NS + "containedInSegmentInstance");
		pContainedInSegmentGroupInstance = theModel
		.getObjectProperty(NS + "containedInSegmentGroupInstance");
		pIsOfMessageType = theModel.getObjectProperty(NS + "isOfMessageType");
		pHasFieldPath = theModel.getObjectProperty(NS + "hasFieldPath");
		pHasSegmentPath = theModel.getObjectProperty(NS + "hasSegmentPath");
		pHasSegmentType = theModel.getObjectProperty(NS + "hasSegmentType");
		pIsQualifiedBy = theModel.getObjectProperty(NS + "qualifiedBy");
		pFormatQualifiedBy = theModel
		.getObjectProperty(NS + "formatQualifiedBy");
		pSemanticsQualifiedBy = theModel
		.getObjectProperty(NS + "semanticsQualifiedBy");
		pQualifies = theModel.getObjectProperty(NS + "qualifies");
		pQualifiesSemantics = theModel
		.getObjectProperty(NS + "qualifiesSemantics");
		pQualifiesFormat = theModel.getObjectProperty(NS + "qualifiesFormat");
		pSender = theModel.getDatatypeProperty(NS + "sender");
		pReceiver = theModel.getDatatypeProperty(NS + "receiver");
		pInterchangeTimestamp = theModel
		.getDatatypeProperty(NS + "interchangeTimestamp");
		pMessageID = theModel.getDatatypeProperty(NS + "messageID");
		pTraceID = theModel.getDatatypeProperty(NS + "traceID");
		pHasIdentifier = theModel.getDatatypeProperty(NS + "hasIdentifier");
		pHasValue = theModel.getDatatypeProperty(NS + "hasValue");
		pHasResolvedValue = theModel
		.getDatatypeProperty(NS + "hasResolvedValue");
		pIsCoded = theModel.getDatatypeProperty(NS + "isCoded");
		pHasIndex = theModel.getDatatypeProperty(NS + "hasIndex");
		pHasFieldIndex = theModel.getDatatypeProperty(NS + "hasFieldIndex");
		pHasSegmentIndex = theModel.getDatatypeProperty(NS + "hasSegmentIndex");
		pHasGlobalIndex = theModel.getDatatypeProperty(NS + "hasGlobalIndex");
		pHasMeaning = theModel.getDatatypeProperty(NS + "hasMeaning");
		pAsPrefix = theModel.getDatatypeProperty(NS + "asPrefix");
		pHasFormat = theModel.getDatatypeProperty(NS + "hasFormat");
	}

	/**
	 * Set only at the end of a successful initialize and cleared by close. It guards the methods
	 * that throw, or exit, while no model is loaded.
	 */
	private boolean initialized = false;

	/**
	 * Replaced for each message type during population and for each message during reading.
	 * createOntologyElements and value resolution read whichever source was set last, so it must
	 * belong to the message type being processed.
	 */
	private DataSource theDataSource;

	/**
	 * The order matters: the ontology model comes first, then the conversion layer and the parser.
	 */
	public void initialize(String EDIFACTversion, InputStream ontoStream)
	throws IOException, ParserConfigurationException, SAXException {

		// load the ontology from ontology file
		initializeModel(NS, ontoStream);
		// Hands the classpath resource /config/smooks-config.xml to EdiXml.initialize before any
		// message is converted to XML.
		EdiXml.initialize(this.getClass().getResourceAsStream("/config/smooks-config.xml"));
		// initialize the document builder
		dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in parsed messages
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The flag is set only after every earlier step succeeded. An exception in any of them
		// leaves the instance uninitialized.
		db = dbf.newDocumentBuilder();
		initialized = true;
	}

	// the main module of edimine_onto.
	// this method uses the information from edifact xml specifications and adds it to the ontology
	public void populateOntologyWithMessageStructures(String edifactStandardVersion) throws SAXException,
	IOException {

		// Unlike the other guarded methods, an uninitialized call ends the whole JVM with status 1
		// instead of throwing.
		if (!initialized)
			System.exit(1);

		// xml specification files are loaded from this folder
		String xmlfolder = "/resources/" + edifactStandardVersion + "/xmlspecs/";

		// source file containing the information, which of the xml files are segment definitions
		Document modelsetDefinitions = db.parse(this.getClass().getResourceAsStream(xmlfolder + "__modelset_definitions.xml"));
		// we create individuals and relations for each data element of the source documents
		ZipInputStream xmlzip = new ZipInputStream(this.getClass().getResourceAsStream(xmlfolder + "to_process.zip"));
		// The zip serves only as a listing: entry contents are never read. The matching
		// specification is loaded separately from the same folder by name.
		ZipEntry entry;
		// Every entry is visited; names that are not six upper-case letters followed by an XML
		// extension are skipped.
		while ((entry = xmlzip.getNextEntry()) != null) {
			String entryName = entry.getName();
			// we have entries for MessageTypes and Segments
			// in this method we care only about MessageTypes
			if (entryName.matches("[A-Z]{6}\\.[xX][mM][lL]")) {
				// Example: the entry ORDERS.xml gives the message type ORDERS and loads xmlfolder
				// + "ORDERS.xml".
				String messageType = entryName.substring(0, 6);
				Document messageTypeSpec = db.parse(this.getClass().getResourceAsStream(xmlfolder + messageType + ".xml"));
				// The message type's local name is just those six letters, which is the name
				// readMessagesIntoOntology later looks up as NS plus the message type.
				Individual iMessageType = theModel.createIndividual(NS + messageType, clsMessageType);
				// The message type itself gets the literal "0" as its global index.
				theModel.add(iMessageType, pHasGlobalIndex, "0");

				// Must be set before createOntologyElements, which asks it which data elements are
				// coded, which codes they have and which elements make up each composite.
				theDataSource = DataSourceFactory.getEDIFACTDataSource(edifactStandardVersion, messageType);
				// segment index
				int globalIndex = 0;
				System.out.println("Reading message type " + messageType + " (" + edifactStandardVersion + ") into ontology");
				// Walks the message spec's first medi:segments element, with the definitions
				// file's first medi:segments supplying the field layouts. The message type is both
				// the type and the starting parent, so top-level segments and groups hang directly
				// off it. The returned index is dropped, so numbering restarts at 0 for each
				// message type.
				createOntologyElements(messageTypeSpec.getDocumentElement()
						.getElementsByTagName("medi:segments").item(0),
						modelsetDefinitions.getDocumentElement().getElementsByTagName(
						"medi:segments").item(0), iMessageType,
						iMessageType, globalIndex);
			}
		}
		xmlzip.close();
	}

	/**
	 * Both overloads only check the flag and leave the reading to EdifactMessages; the model is
	 * not touched.
	 */
	public EdifactMessages getEdifactMessagesFromFolder(String folder)
	throws Exception {
		if (!initialized)
			throw new Exception("EdimineOntoTools have not been initialized! Call initialize() first");
		return EdifactMessages.readFromFolder(new File(folder));
	}

	public EdifactMessages getEdifactMessagesFromFolder(File folder)
	throws Exception {
		if (!initialized)
			throw new Exception("EdimineOntoTools have not been initialized! Call initialize() first");
		return EdifactMessages.readFromFolder(folder);
	}

	/**
	 * Maps each message individual to the interpretations readMessagesIntoOntology created for it.
	 * It accumulates across calls and is read only by checkForRedundanciesByInterpretations.
	 */
	private Hashtable<Individual, Vector<Individual>> interpretations = new Hashtable<Individual, Vector<Individual>>();


	/**
	 * Derives qualifier links between structure elements from their names and positions. Heuristic
	 * 2: a field whose name ends in qualifier at segment index 0 qualifies each other field of its
	 * segments, or each component of a composite field. Heuristic 1: a component ending in
	 * qualifier at field index 0 qualifies its sibling components. It must run after the structure
	 * is populated, because it reads the index literals written there, and before
	 * readMessagesIntoOntology, which only queues values whose field already has a qualifier link.
	 */
	public void applyQualificationHeuristics(){
		Vector<Individual> heuristic2Fields= new Vector<Individual>();
		Vector<Individual> heuristic1Fields= new Vector<Individual>();
		// Only one component is kept here; when several match the names below, the last one listed
		// wins.
		Individual dateTimePeriodFormatQualifier = null;
		// maps each qualifier to the fields it qualifies
		Hashtable<Individual, Vector<Individual>> toQualify = new Hashtable<Individual, Vector<Individual>>();
		// Fields without a hasSegmentIndex (those created without a nodeTypeRef) are skipped, so
		// parseInt only sees indexes that were written.
		ExtendedIterator<? extends OntResource> it = theModel.getOntClass(NS + "Field").listInstances();
		while(it.hasNext()) {
			OntResource res = it.next();
			if(res.isIndividual()){
				Individual iField = res.asIndividual();
				if(iField.hasProperty(theModel.getProperty(NS + "hasSegmentIndex"))){
					// The index was stored with addLiteral as an int; getString yields its lexical
					// form, such as "0", which parseInt reads back.
					int iFieldIndex = Integer.parseInt(getStringProperty(theModel, iField, NS + "hasSegmentIndex"));
					// only looking for fields which are the first element in segments
					if(iField.getLocalName().endsWith("qualifier") && iFieldIndex == 0){
						// add field, which might be a heuristic 2 qualifier
						heuristic2Fields.add(iField);
					}
				}
			}
		}
		// The same iterator variable is reused for the second pass over all Component instances.
		it = theModel.getOntClass(NS + "Component").listInstances();

		while(it.hasNext()) {
			OntResource res = it.next();
			if(res.isIndividual()){
				Individual iComponent = res.asIndividual();
				if(iComponent.hasProperty(theModel.getProperty(NS + "hasFieldIndex"))){
					int iComponentIndex = Integer.parseInt(getStringProperty(theModel, iComponent, NS + "hasFieldIndex"));
					// only looking for components which are the first element in fields
					if(iComponent.getLocalName().endsWith("qualifier") && iComponentIndex == 0){
						// add component, which might be a heuristic 1 qualifier
						heuristic1Fields.add(iComponent);
					}
					// A component with one of these two names at field index 2 is taken as the
					// format qualifier for date, time and period values. Example: in a composite
					// of qualifier, value and format code, the format code sits at index 2.
					if((iComponent.getLocalName().endsWith("Date_or_time_or_period_format_code") ||
							iComponent.getLocalName().endsWith("Date_time_period_format_qualifier")) && iComponentIndex == 2){
						dateTimePeriodFormatQualifier = iComponent;
					}
				}
			}
		}
		// Collects heuristic 2 targets into toQualify, keyed by the qualifier field.
		for(Individual iField : heuristic2Fields){

			System.out.println("Field of qualification heuristic 2: "+ iField.getLocalName());
			// get all fields of all segments this field DIRECTLY (not as component!) belongs to
			NodeIterator segmentsIterator = iField.listPropertyValues(pBelongsToSegment);
			while(segmentsIterator.hasNext()){
				Individual iSegment = theModel.getIndividual(segmentsIterator.next().asResource().getURI());
				NodeIterator fieldsIterator = iSegment.listPropertyValues(pHasField);
				while(fieldsIterator.hasNext()){
					Individual iQualifiedField = theModel.getIndividual(fieldsIterator.next().asResource().getURI());
					// A qualifier never qualifies itself.
					if(iQualifiedField.equals(iField))continue;
					// Becomes true as soon as one component is found. A composite field is then
					// represented only by its components, and only simple fields are qualified
					// directly.
					boolean isCompositeField = false;
					NodeIterator componentsIterator = iQualifiedField.listPropertyValues(pHasComponent);
					while(componentsIterator.hasNext()){
						Individual iQualifiedComponent = theModel.getIndividual(componentsIterator.next().asResource().getURI());
						isCompositeField = true;
						// The same target can be added twice when it is reached through several
						// segments. Adding the same statement to the model again leaves the graph
						// unchanged.
						if(toQualify.containsKey(iField)){
							toQualify.get(iField).add(iQualifiedComponent);
						}
						else{
							Vector<Individual> vector = new Vector<Individual>();
							vector.add(iQualifiedComponent);
							toQualify.put(iField,vector);
						}
					}
					if(!isCompositeField){
						if(toQualify.containsKey(iField)){
							toQualify.get(iField).add(iQualifiedField);
						}
						else{
							Vector<Individual> vector = new Vector<Individual>();
							vector.add(iQualifiedField);
							toQualify.put(iField,vector);
						}
					}
				}
			}
		}
		// belongsToField leads from the qualifier component to each composite that holds it, and
		// every other component of that composite becomes a target.
		for(Individual iComponent : heuristic1Fields){

			System.out.println("Field component of qualification heuristic 1: " + iComponent.getLocalName());
			// get all fields having this component as a component
			NodeIterator fieldsIterator = iComponent.listPropertyValues(pBelongsToField);
			while(fieldsIterator.hasNext()){
				Individual iField = theModel.getIndividual(fieldsIterator.next().asResource().getURI());
				// get all components within this field
				NodeIterator componentsIterator = iField.listPropertyValues(pHasComponent);
				while(componentsIterator.hasNext()){
					Individual iQualifiedComponent = theModel.getIndividual(componentsIterator.next().asResource().getURI());
					// Skips the qualifier component itself.
					if(iQualifiedComponent.equals(iComponent))continue;
					if(toQualify.containsKey(iComponent)){
						toQualify.get(iComponent).add(iQualifiedComponent);
					}
					else{
						Vector<Individual> vector = new Vector<Individual>();
						vector.add(iQualifiedComponent);
						toQualify.put(iComponent,vector);
					}
				}
			}
		}
		// Writes both directions of each semantic link. Targets whose names end in a date, time or
		// period value name also get a format link to the single format qualifier found above.
		for(Map.Entry<Individual,Vector<Individual>> entry : toQualify.entrySet()){
			Individual qualifyer = entry.getKey();
			Vector<Individual> qualifiedFields = entry.getValue();
			for(Individual qualified : qualifiedFields){
				// qualify values instead of fields or not?
				theModel.add(qualified,pSemanticsQualifiedBy,qualifyer);
				theModel.add(qualifyer,pQualifiesSemantics,qualified);
				if(qualified.getLocalName().endsWith("Date_time_period") ||
						qualified.getLocalName().endsWith("Date_or_time_or_period_value")){
					theModel.add(qualified,pFormatQualifiedBy,dateTimePeriodFormatQualifier);
					theModel.add(dateTimePeriodFormatQualifier,pQualifiesFormat,qualified);
				}
			}
		}
	}

	/**
	 * Starts the message numbering at 0.
	 */
	public int readMessagesIntoOntology(String edifactStandardVersion, EdifactMessages messages,
			Date minimumDate, Date maximumDate, String[] filterStrings)
	throws Exception {
		return readMessagesIntoOntology(edifactStandardVersion, 0, messages, minimumDate, maximumDate, filterStrings);
	}

	/**
	 * Adds each accepted message to the model and returns the last number used. A message is
	 * skipped when its interchange time falls outside the half-open window from minimumDate up to
	 * maximumDate, when no filter string occurs in its XML, or when its XML fails to parse.
	 * Segments, paths and fields are found by URI, so the structure must already be populated. A
	 * value with no matching field aborts the whole call with an exception.
	 */
	public int readMessagesIntoOntology(String edifactStandardVersion, int startAt, EdifactMessages messages,
			Date minimumDate, Date maximumDate, String[] filterStrings)
	throws Exception {
		if (!initialized)
			throw new Exception(
			"EdimineOntoTools have not been initialized! Call initialize() first");
		// c counts messages that pass the date window. A message later dropped by the filter or by
		// a parse error still uses up a number, so names stay unique but may have gaps.
		int c = startAt;
		for (EdifactMessage message : messages) {
			if(minimumDate!=null && message.interchangeTimestamp.before(minimumDate)){
				System.out.println("=== Message interchange before minimum date. Skipping.");
				continue;
			}
			// Example: with maximumDate at midnight, a message stamped exactly at midnight is
			// skipped, while one stamped a second earlier is kept.
			if(maximumDate!=null && (message.interchangeTimestamp.after(maximumDate) || message.interchangeTimestamp.equals(maximumDate))){
				System.out.println("=== Message interchange after or equal to maximum date. Skipping.");
				continue;
			}
			// Both lists are per message, so values are only ever matched with qualifiers from the
			// same message.
			Vector<Individual> valuesToQualify = new Vector<Individual>();
			Vector<Individual> qualifyingValues = new Vector<Individual>();
			c++;
			String messageType = message.getMessageType();
			String xml = message.toXML();

			// filterStrings must not be null; an empty array turns filtering off.
			if (filterStrings.length > 0) {
				boolean found = false;
				for (String filterString : filterStrings) {
					if (xml.indexOf(filterString) >= 0) {
						found = true;
						break;
					}
				}
				if (!found)
					continue;
			}
			// Code meanings for this message come from the data source of its own message type.
			theDataSource = DataSourceFactory.getEDIFACTDataSource(edifactStandardVersion, messageType);
			Document edidoc = null;
			try {
				// Feeds the XML string to the shared parser through Ant's StringInputStream.
				edidoc = db.parse(new StringInputStream(xml));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("===============================================");
				System.out.println("PARSE ERROR: COULD NOT PARSE MESSAGE "+message.id);
				System.out.println("SEE STACK TRACE ABOVE FOR DETAILS");
				System.out.println("CONTINUING WITH NEXT MESSAGE");
				System.out.println("===============================================");
				continue;
			}
			// Example: the fifth counted ORDERS message with id "MSG 001" becomes
			// message5-ORDERS-msg001, because getJavaName lowercases letters, drops the space and
			// keeps the digits.
			String messageName = "message" + c + "-" + messageType + "-" + getJavaName(message.id);
			Individual iMessage = theModel.createIndividual(NS
					+ messageName,clsMessage);
			theModel.add(iMessage, pMessageID, message.id);
			// Only the date part is stored, in the full US style, so all messages from the same
			// day carry the same timestamp literal.
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.US);
			theModel.add(iMessage, pInterchangeTimestamp, df.format(message.getInterchangeTimestamp()));
			theModel.add(iMessage, pSender, message.getSender());
			theModel.add(iMessage, pReceiver, message.getReceiver());
			if(message.traceid !=null) theModel.add(iMessage, pTraceID, message.traceid);

			System.out.println("Reading message " + message.id
					+ " into ontology. MessageType: "
					+ message.getMessageType());
			// Looks up the message type individual created during population, by the six-letter
			// name.
			Individual iMessageType = theModel.getIndividual(NS
					+ message.getMessageType());
			theModel.add(iMessage, pIsOfMessageType, iMessageType);
			theModel.add(iMessage, pHasSegmentPath, iMessageType);
			// The first element named after the message type. Every path computed below starts
			// with its name.
			Node topNode = edidoc.getElementsByTagName(messageType).item(0);
			// getElementsByTagName("*") returns all elements in document order, so each segment
			// group element is seen before the segments inside it. The loop index i also serves as
			// the unique suffix for segment instance and value names.
			NodeList list = edidoc.getElementsByTagName("*");
			// The stack holds the chain of open group instances, rooted at the message. The table
			// maps a path string to the latest instance created for it: the bare message type for
			// the root, otherwise the parent path plus '-' plus the group tag. A repeated group
			// therefore replaces its earlier entry.
			Stack<Individual> segmentGroupInstances = new Stack<Individual>();
			Hashtable<String,Individual> parentSegmentGroupInstances = new Hashtable<String, Individual>();
			segmentGroupInstances.add(iMessage);
			parentSegmentGroupInstances.put(messageType, iMessage);
			Individual currentSegmentGroupInstance = iMessage;
			Individual currentSegmentInstance = null;
			Individual currentSegmentPath = null;
			String currentSGparentPathStr = message.getMessageType();
			Individual currentSGparentPath = theModel.getIndividual(NS + currentSGparentPathStr);
			theModel.add(currentSegmentGroupInstance, pHasSegmentPath, currentSGparentPath);
			// Counts group instances across the whole message so each one gets a distinct name.
			int SGinstancecounter = 0;
			for (int i = 0; i < list.getLength(); i++) {
				Node elem = list.item(i);
				if (elem.getNodeType() == Node.ELEMENT_NODE) {
					if (elem.getNodeName().startsWith("Segment_group_")) {
						// The group number is the text after the last underscore; for example
						// Segment_group_12 gives 12. A non-numeric suffix makes parseInt throw.
						int SGid = Integer.parseInt(elem
								.getNodeName()
								.substring(
										elem.getNodeName().lastIndexOf("_") + 1,
										elem.getNodeName().length()));
						SGinstancecounter++;
						Individual newSegmentGroupInstance = theModel
						.createIndividual(NS
								+ messageName + "_SG"
								+ SGid + "-SGinstance" + SGinstancecounter, clsSegmentGroupInstance); 
						// For a top-level group this is just the message type, which matches the
						// root entry of the table. A nested Segment_group_2 gives
						// ORDERS-Segment_group_1, which matches the key stored when the enclosing
						// group instance was created.
						String newSGparentPathStr = getElementParentPath(elem,
								topNode);

						Individual newSGparentPath = theModel.getIndividual(NS + newSGparentPathStr);
						theModel.add(newSegmentGroupInstance, pHasSegmentPath, newSGparentPath);

						// The lookup depends on the enclosing group element having been visited
						// earlier in document order.
						Individual parentSegmentGroupInstance = parentSegmentGroupInstances.get(newSGparentPathStr);

						System.out.println("NEW Segment Group Instance: "
								+ messageName + "_SG" + SGid
								+ "-SGinstance" + SGinstancecounter);
						System.out.print("    Parent Path: "
								+ newSGparentPathStr);
						System.out.println(" Parent SG instance: "
								+ parentSegmentGroupInstance.getLocalName());
						theModel.add(parentSegmentGroupInstance,
								pContainsSegmentGroupInstance,
								newSegmentGroupInstance);
						theModel.add(newSegmentGroupInstance,
								pContainedInSegmentGroupInstance,
								parentSegmentGroupInstance);

						// The new instance becomes current and is pushed. The stack is only
						// unwound when a segment is met.
						currentSegmentGroupInstance = newSegmentGroupInstance;
						currentSGparentPath = newSGparentPath;
						currentSGparentPathStr = newSGparentPathStr;
						segmentGroupInstances.add(newSegmentGroupInstance);
						parentSegmentGroupInstances.put(
								newSGparentPathStr + "-" + elem.getNodeName(),
								newSegmentGroupInstance);

					}
					// Every element except the wrapper and the message root is tested as a
					// possible segment. Group elements also reach this test, but they do not match
					// a Segment individual.
					if (!elem.getNodeName().equalsIgnoreCase("interchangeMessage") && !elem.isSameNode(topNode)) {
						String parentPath = getElementParentPath(elem,
								topNode);
						if (parentPath != null) {
							String tagName = elem.getNodeName();

							// Section control elements are not turned into segment instances.
							// Values below them are mapped to a fixed field further down.
							if(getJavaName(tagName).toLowerCase().contains("section_control") ||
							getJavaName(tagName).toUpperCase().contains("SECTION_IDENTIFICATION")
							)

							continue;
							
							Individual potentialSegment = theModel
							.getIndividual(NS + tagName);
							// An element counts as a segment only if a Segment individual has
							// exactly its tag as local name, and its parent path names a message
							// type or segment group individual.
							if (potentialSegment != null
									&& potentialSegment
											.hasOntClass(clsSegment)) {

								Individual potentialPath = theModel
								.getIndividual(NS + parentPath);
								if (potentialPath != null
										&& (potentialPath
												.hasOntClass(clsMessageType) || potentialPath
												.hasOntClass(clsSegmentGroup))) {
									// Example: a Beginning_of_message element at position 3 in
									// message5-ORDERS-msg001 becomes
									// message5-ORDERS-msg001_segmentInstance3-beginning_of_message.
									String segmentInstanceName = messageName
									+ "_segmentInstance"
									+ i
									+ "-"
									+ getJavaName(tagName);
									Individual iSegmentInstance = theModel
									.createIndividual(
											NS
													+ segmentInstanceName,clsSegmentInstance);
									System.out
											.println("NEW SEGMENT INSTANCE: "
													+ segmentInstanceName);
									theModel.add(iMessage,
											pContainsSegmentInstance,
											iSegmentInstance);
									theModel.add(iSegmentInstance,
											pContainedInMessage, iMessage);
									Individual iSegment = theModel
									.getIndividual(NS
											+ tagName);
									theModel.add(iSegmentInstance,
											pHasSegmentType, iSegment);
									currentSegmentInstance = iSegmentInstance;

									// The current segment instance and path stay set until the
									// next segment, so every value that follows in document order
									// is attached to this segment.
									currentSegmentPath = potentialPath;
									theModel.add(iSegmentInstance,
											pHasSegmentPath,
											currentSegmentPath);

									// The segment belongs to the latest instance of the group its
									// parent path names; the groups opened after that instance
									// are closed, so the stack unwinds to it.
									int skipToSG = -1;
									// Keeps the last stack position holding the instance the
									// parent path maps to.
									for (Individual SGinstance : segmentGroupInstances) {
										if (SGinstance
												.equals(parentSegmentGroupInstances.get(parentPath))) {
											skipToSG = segmentGroupInstances
													.indexOf(SGinstance);
										}
									}
									// If that instance is not on the stack, skipToSG stays -1, the
									// stack is left alone, and the segment joins whatever group
									// instance is current. Example: stack [message, SG1#1, SG2#1]
									// with a parent path mapping to SG1#1 gives skipToSG 1, pops
									// SG2#1, and the segment joins SG1#1.
									if (skipToSG >= 0) {
										while (segmentGroupInstances.size() > skipToSG + 1) {
											segmentGroupInstances.pop();
										}
										currentSegmentGroupInstance = segmentGroupInstances.peek();
									}
									theModel.add(currentSegmentGroupInstance,
											pContainsSegmentInstance,
											iSegmentInstance);
									theModel.add(iSegmentInstance,
											pContainedInSegmentGroupInstance,
											currentSegmentGroupInstance);
								}
							}
						}
					}
				}
				// A value is read only from an element's first child, and only when that child is
				// non-blank text, so each element yields at most one raw value.
				Node child = elem.getFirstChild();
				if (child != null && child.getNodeType() == Node.TEXT_NODE
						&& child.getNodeValue().trim().length() > 0) {
					// The path starts from the text node, so it includes the value's own element,
					// for example ORDERS-Name_and_address-Party_id.
					String elemPath = getElementPath(child, topNode);
					if (elemPath != null) {
						String valueName = messageName + "_value" + i;
						String dataElementCode = "";
						String codedMeaning = "";
						Individual iField = null;
						// Looks for a path suffix naming a Field or Component individual, and
						// stops at the first hit. Each step cuts at the previous '-' before the
						// current cut point, so the suffixes grow by one element at a time and end
						// with the full path. Example: ORDERS-Name_and_address-Party_id tries
						// Party_id, then Name_and_address-Party_id, then the full path. Field
						// names are segment-field and component names segment-field-component.
						int lastIndexOfDash = elemPath.length() - 1 - 5;
						String partOfElemPath = "";
						while (iField == null
								&& lastIndexOfDash != -1) {
							lastIndexOfDash = (elemPath.substring(0,
									lastIndexOfDash)).lastIndexOf('-');
							partOfElemPath = elemPath.substring(
									lastIndexOfDash + 1, elemPath.length());
							iField = theModel.getIndividual(NS
									+ partOfElemPath);
							if (iField != null) {
								if (!iField.hasOntClass(clsField)
										&& !iField.hasOntClass(clsComponent)) {
									iField = null;
								}
							}
						}
						// When the suffix search finds nothing for this one exact path, it is
						// mapped to a fixed field individual by name.
						if(iField==null && elemPath.equals("DELFOR-Beginning_of_message-Document_message_number")){
							iField = theModel.getIndividual(NS+"Beginning_of_message-DOCUMENT_MESSAGE_IDENTIFICATION-Document_message_number");
						}
						// Any value under a section control element is assigned to the fixed
						// SECTION_IDENTIFICATION field, overriding the suffix search.
						if(elemPath.contains("Section_control")){
							iField = theModel.getIndividual(NS+"Section_control-SECTION_IDENTIFICATION");
						}
						// An unmatched value aborts the whole call. Messages and values already
						// added stay in the model.
						if (iField == null) {
							throw new Exception("Could not find field for value \""+child.getNodeValue()+"\" with path "+elemPath+" in EdiOnto!");
						} else {
							Individual iValue = theModel.createIndividual(
									NS + valueName,clsRawValue);
							theModel.add(iValue, pHasFieldPath, iField);
							theModel.add(iValue, pHasValue, child
									.getNodeValue());
							// The raw value's meaning is the field's asPrefix label with '-'
							// turned into '_', so the matched field must carry an asPrefix
							// literal.
							theModel.add(iValue, pHasMeaning, (iField
									.getPropertyValue(pAsPrefix).asLiteral()
									.getString()).replace('-', '_'));
							// These links use the current segment path and instance, which belong
							// to the latest segment element seen before this value in document
							// order.
							theModel.add(iValue, pHasSegmentPath,
									currentSegmentPath);
							theModel.add(currentSegmentInstance,
									pContainsValue, iValue);
							theModel.add(iValue,
									pContainedInSegmentInstance,
									currentSegmentInstance);
							theModel.add(iValue, pContainedInMessage,
									iMessage);
							theModel.add(iMessage, pContainsValue, iValue);

							// Only values whose field got a qualifier link from
							// applyQualificationHeuristics are queued for interpretation.
							if (iField
									.getPropertyValue(pSemanticsQualifiedBy)!=null ||
									iField
									.getPropertyValue(pFormatQualifiedBy)!=null) {
								valuesToQualify.add(iValue);
							}

							// The matched field needs an isCoded literal; the structure build
							// writes one for every field and component that has a nodeTypeRef.
							if (iField
									.getPropertyValue(pIsCoded)
									.asLiteral().getBoolean()) {
								dataElementCode = iField
								.getPropertyValue(
										pHasIdentifier)
										.asLiteral()
										.getString();
								// Resolves the raw code to its meaning through the data source for
								// this message type.
								codedMeaning = theDataSource.getCodeMeaning(
										dataElementCode, child
										.getNodeValue());

								// A coded value gets a second, resolved value individual named
								// after the raw one plus the camel-cased meaning. That resolved
								// value, not the raw one, becomes the qualifying candidate.
								Individual iResolvedValue = theModel
								.createIndividual(
										NS + valueName
										+ "-resolved-"
										+ getJavaName(codedMeaning),clsResolvedValue);
								theModel.add(iValue,
										pHasResolvedValue, codedMeaning);
								theModel.add(iResolvedValue,
										pHasFieldPath, iField);
								theModel.add(iResolvedValue, pHasValue,
										codedMeaning);
								theModel.add(iResolvedValue,
										pHasSegmentPath,
										currentSegmentPath);
								theModel.add(iResolvedValue, pAsPrefix,
										getJavaName(codedMeaning));
								theModel.add(currentSegmentInstance,
										pContainsValue,
										iResolvedValue);
								theModel.add(iResolvedValue,
										pContainedInSegmentInstance,
										currentSegmentInstance);
								theModel.add(iResolvedValue,
										pContainedInMessage, iMessage);
								theModel.add(iMessage, pContainsValue,
										iResolvedValue);
								qualifyingValues
								.add(iResolvedValue);
							} else {
								qualifyingValues
								.add(iValue);
							}
						}
					}
				}
			}
			// Second pass over this message: each queued value is paired with the candidate values
			// in its own segment instance whose field is the one qualifying it. An Interpretation
			// individual is created on the first such match.
			for(Individual valueToQualify : valuesToQualify){

				Individual iInterpretation = null;
				Individual qualifiedField = theModel.getIndividual(
						valueToQualify.getProperty(pHasFieldPath)
								.getObject().asResource().getURI());
				Individual semanticallyQualifyingField = null;
				Individual formatQualifyingField = null;
				// catch null pointers (means there are no qualifying values, maybe this is not allowed and should throw exception
				try{
					// getProperty returns null when the field has no such link, and the resulting
					// NullPointerException leaves the variable null.
					semanticallyQualifyingField = theModel.getIndividual(qualifiedField.getProperty(pSemanticsQualifiedBy).getObject().asResource().getURI());
				}catch(java.lang.NullPointerException e){
				}
				try{
					formatQualifyingField = theModel.getIndividual(qualifiedField.getProperty(pFormatQualifiedBy).getObject().asResource().getURI());
				}catch(java.lang.NullPointerException e){
				}
				Individual segmentInstance1 = theModel.getIndividual(valueToQualify.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());
				// Every candidate of the message is scanned, but only those in the same segment
				// instance are considered.
				for(Individual qualifyingValue : qualifyingValues){
					Individual segmentInstance2 = theModel.getIndividual(qualifyingValue.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());
					if(segmentInstance1.equals(segmentInstance2)){

						Individual themessage = null;
						// A semantic match adds a meaning made of the qualifier's label and the
						// qualified field's label. Example: a resolved label
						// deliveryDateTimeRequested with the field label Date_time_period gives
						// deliveryDateTimeRequested_Date_time_period.
						if(semanticallyQualifyingField!=null && qualifyingValue.getProperty(pHasFieldPath).getObject().asResource().getURI().equals(semanticallyQualifyingField.getURI())){
							System.out.println("qualifyingValue "+qualifyingValue.getPropertyValue(pHasFieldPath).asResource().getURI());
							String qualifyingLabel = qualifyingValue.getPropertyValue(pAsPrefix).asLiteral().getString().replace('-', '_');
							// The interpretation is created once per queued value, by whichever
							// kind of match comes first. It copies the raw value, field path,
							// segment path and segment instance, and is linked into the message
							// and segment instance the same way a value is.
							if(iInterpretation==null){

								iInterpretation = theModel
								.createIndividual(NS + "Interpretation_of_"+valueToQualify.getLocalName(),clsInterpretation);
								theModel.add(iInterpretation, pHasValue, valueToQualify.getPropertyValue(pHasValue));
								Individual fieldPath = theModel.getIndividual(valueToQualify.getProperty(pHasFieldPath).getObject().asResource().getURI());
								Individual segmentPath = theModel.getIndividual(valueToQualify.getProperty(pHasSegmentPath).getObject().asResource().getURI());
								Individual segmentInstance = theModel.getIndividual(valueToQualify.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());
								themessage = theModel.getIndividual(segmentInstance.getProperty(pContainedInMessage).getObject().asResource().getURI());
								theModel.add(iInterpretation, pHasFieldPath,fieldPath);
								theModel.add(iInterpretation, pHasSegmentPath,segmentPath);
								theModel.add(themessage, pContainsValue,iInterpretation);
								theModel.add(iInterpretation, pContainedInMessage,themessage);
								theModel.add(iInterpretation, pContainedInSegmentInstance,segmentInstance);
								theModel.add(segmentInstance, pContainsValue,iInterpretation);
								theModel.add(iInterpretation, pSemanticsQualifiedBy,qualifyingValue);
							}
							Individual fieldPath = theModel.getIndividual(valueToQualify.getProperty(pHasFieldPath).getObject().asResource().getURI());
							theModel.add(iInterpretation, pHasMeaning,qualifyingLabel+"_"+fieldPath.getPropertyValue(pAsPrefix).asLiteral().getString().replace('-', '_'));
							
						}
						// A format match records the qualifying value's text as hasFormat.
						if(formatQualifyingField!=null && qualifyingValue.getProperty(pHasFieldPath).getObject().asResource().getURI().equals(formatQualifyingField.getURI())){
							if(iInterpretation==null){

								iInterpretation = theModel
								.createIndividual(NS + "Interpretation_of_"+valueToQualify.getLocalName(),clsInterpretation);
								theModel.add(iInterpretation, pHasValue, valueToQualify.getPropertyValue(pHasValue));
								Individual fieldPath = theModel.getIndividual(valueToQualify.getProperty(pHasFieldPath).getObject().asResource().getURI());
								Individual segmentPath = theModel.getIndividual(valueToQualify.getProperty(pHasSegmentPath).getObject().asResource().getURI());
								Individual segmentInstance = theModel.getIndividual(valueToQualify.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());
								themessage = theModel.getIndividual(segmentInstance.getProperty(pContainedInMessage).getObject().asResource().getURI());
								theModel.add(iInterpretation, pHasFieldPath,fieldPath);
								theModel.add(iInterpretation, pHasSegmentPath,segmentPath);
								theModel.add(themessage, pContainsValue,iInterpretation);
								theModel.add(iInterpretation, pContainedInMessage,themessage);
								theModel.add(iInterpretation, pContainedInSegmentInstance,segmentInstance);
								theModel.add(segmentInstance, pContainsValue,iInterpretation);
								theModel.add(iInterpretation, pFormatQualifiedBy,qualifyingValue);
							}
							theModel.add(iInterpretation, pHasFormat,qualifyingValue.getPropertyValue(pHasValue).asLiteral().getString());
						}
						// themessage is set only in the branch that created the interpretation, so
						// each interpretation is registered in the table once, at creation.
						if(iInterpretation!=null && themessage!=null){
							if(interpretations.containsKey(themessage)){
								interpretations.get(themessage).add(iInterpretation);
							}
							else{
								Vector<Individual> v = new Vector<Individual>();
								v.add(iInterpretation);
								interpretations.put(themessage,v);
							}
						}
					}
				}
			}
		}
		// Pass this back as startAt for the next batch so message names stay unique.
		return c;
	}
	/**
	 * Compares the interpretations of every unordered pair of messages. It prints both rows when
	 * they share field path, meaning and value, unless the first message's name ends in the last
	 * six characters of the second's. It only reads the model, and relies on the properties
	 * readMessagesIntoOntology set on each interpretation.
	 */
	public void checkForRedundanciesByInterpretations(){
		System.out.println("***** Checking for redundancies *****");

		Vector<Individual> messages = new Vector<Individual>(interpretations.keySet());
		for(int i=0;i<messages.size();i++){
			Individual message1 = messages.elementAt(i);
			for(int j=i+1;j<messages.size();j++){
				Individual message2 = messages.elementAt(j);
				if(!message1.equals(message2)){
					Vector<Individual> interpretations1 = interpretations.get(message1);
					Vector<Individual> interpretations2 = interpretations.get(message2);
					for(Individual i1 : interpretations1){
						for(Individual i2 : interpretations2){
							Individual fieldPath1 = theModel.getIndividual(i1.getProperty(pHasFieldPath).getObject().asResource().getURI());
							Individual segmentPath1 = theModel.getIndividual(i1.getProperty(pHasSegmentPath).getObject().asResource().getURI());
							Individual segmentInstance1 = theModel.getIndividual(i1.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());

							Individual fieldPath2 = theModel.getIndividual(i2.getProperty(pHasFieldPath).getObject().asResource().getURI());
							Individual segmentPath2 = theModel.getIndividual(i2.getProperty(pHasSegmentPath).getObject().asResource().getURI());
							Individual segmentInstance2 = theModel.getIndividual(i2.getProperty(pContainedInSegmentInstance).getObject().asResource().getURI());
							
							String fieldPath1Str = fieldPath1.getLocalName();
							String fieldPath2Str = fieldPath2.getLocalName();
							String segmentPath1Str = segmentPath1.getLocalName();
							String segmentPath2Str = segmentPath2.getLocalName();
							String message1Str = message1.getLocalName();
							String message2Str = message2.getLocalName();
							String meaning1 = i1.getPropertyValue(pHasMeaning).asLiteral().getString();
							String meaning2 = i2.getPropertyValue(pHasMeaning).asLiteral().getString();
							String value1 = i1.getPropertyValue(pHasValue).asLiteral().getString();
							String value2 = i2.getPropertyValue(pHasValue).asLiteral().getString();
							// Each column is padded with 55 spaces and then cut to 55 characters,
							// or 40 for the message column. Longer names are truncated and shorter
							// ones line up.
							int columnSize = 55;
							String headString0 = "MESSAGE"+repeat(" ",columnSize);
							headString0 = headString0.substring(0,columnSize-15);
							String headString1 = "FIELDPATH"+repeat(" ",columnSize);
							headString1 = headString1.substring(0,columnSize);
							String headString2 = "SEGMENTPATH"+repeat(" ",columnSize);
							headString2 = headString2.substring(0,columnSize);
							String headString3 = "MEANING"+repeat(" ",columnSize);
							headString3 = headString3.substring(0,columnSize);
							String headString4 = "VALUE"+repeat(" ",columnSize);
							headString4 = headString4.substring(0,columnSize);
							
							String line1String0 = message1Str+repeat(" ",columnSize);
							line1String0 = line1String0.substring(0,columnSize-15);
							String line1String1 = fieldPath1Str+repeat(" ",columnSize);
							line1String1 = line1String1.substring(0,columnSize);
							String line1String2 = segmentPath1Str+repeat(" ",columnSize);
							line1String2 = line1String2.substring(0,columnSize);
							String line1String3 = meaning1+repeat(" ",columnSize);
							line1String3 = line1String3.substring(0,columnSize);
							String line1String4 = value1+repeat(" ",columnSize);
							line1String4 = line1String4.substring(0,columnSize);
							
							String line2String0 = message2Str+repeat(" ",columnSize);
							line2String0 = line2String0.substring(0,columnSize-15);
							String line2String1 = fieldPath2Str+repeat(" ",columnSize);
							line2String1 = line2String1.substring(0,columnSize);
							String line2String2 = segmentPath2Str+repeat(" ",columnSize);
							line2String2 = line2String2.substring(0,columnSize);
							String line2String3 = meaning2+repeat(" ",columnSize);
							line2String3 = line2String3.substring(0,columnSize);
							String line2String4 = value2+repeat(" ",columnSize);
							line2String4 = line2String4.substring(0,columnSize);
							
							boolean cond0 = !message1.equals(message2);
							boolean cond1 = fieldPath1.equals(fieldPath2);
							boolean cond2 = true;
							boolean cond3 = true;
							boolean cond4 = meaning1.equals(meaning2);
							boolean cond5 = value1.equals(value2);
							boolean cond6 = !(message1Str.endsWith(message2Str.substring(message2Str.length()-6, message2Str.length()))); // exclude derivates
							if (cond0 && cond1 && cond2 && cond3 && cond4 && cond5 && cond6){
								System.out.println(headString0+headString1+headString2+headString3+headString4);
								System.out.println(line1String0+line1String1+line1String2+line1String3+line1String4);
								System.out.println(line2String0+line2String1+line2String2+line2String3+line2String4);
								System.out.println();
							}
						}
					}
				}
			}
		}
		System.out.println("***** Done (checking for redundancies) *****");
	}
	/**
	 * N3 is chosen only for a .n3 or .N3 suffix; any other name gets RDF/XML. An existing file is
	 * overwritten, and the stream is closed even when writing fails.
	 */
	public void saveModelToDisk(File file) throws Exception {
		if (!initialized)
			throw new Exception(
			"EdimineOntoTools have not been initialized! Call initialize() first");
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (file.getName().endsWith(".n3") || file.getName().endsWith(".N3"))
				theModel.write(out, "N3");
			else
				theModel.write(out, "RDF/XML");
		} finally {
			out.close();
		}
	}

	public void saveModelToDisk(String filename) throws Exception {
		saveModelToDisk(new File(filename));
	}

	/**
	 * Returns the live model, which is null before the first initialize. Changes made through it
	 * are seen by this instance.
	 */
	public OntModel getModel() {
		return theModel;
	}

	// Internal helpers
	private static String getElementPath(Node node, Node topNode) {
		// Builds a '-' joined path of element names from topNode down to the node's parent
		// element, with '-' inside names replaced by '_'. Example: a text node in Party_id in
		// Name_and_address under ORDERS gives ORDERS-Name_and_address-Party_id.
		if (node == null)
			return null;
		String result = "";
		Node currentNode = node;
		int c = 0;
		// The walk stops at a child of topNode, at the document root, or after 25 steps.
		while (currentNode.getParentNode() != null
				&& !currentNode.getParentNode().isSameNode(topNode)
				&& c < 25) {
			c++;
			currentNode = currentNode.getParentNode();
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				result = currentNode.getNodeName()
				.replace('-', '_')
				+ "-" + result;
			}
		}
		// Reaching the document root means topNode was not an ancestor, so null is returned.
		if (currentNode.getParentNode() == null)
			return null;
		// A walk that used up all 25 steps returns null instead of a partial path.
		if (c < 25) {
			return topNode.getNodeName() + "-"
			+ result.substring(0, result.length() - 1);
		} else
			return null;
	}

	/**
	 * Same walk as getElementPath, but used with an element: its own name is left out, and a
	 * direct child of topNode gets just topNode's name. Example: Segment_group_2 inside
	 * Segment_group_1 under ORDERS gives ORDERS-Segment_group_1.
	 */
	private static String getElementParentPath(Node node, Node topNode) {
		if (node == null)
			return null;
		String result = "";
		Node currentNode = node;
		int c = 0;
		while (currentNode.getParentNode() != null
				&& !currentNode.getParentNode().isSameNode(topNode)
				&& c < 25) {
			c++;
			currentNode = currentNode.getParentNode();
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				result = currentNode.getNodeName()
				.replace('-', '_')
				+ "-" + result;
			}
		}
		if (currentNode.getParentNode() == null)
			return null;
		// A node whose parent is topNode has no path elements, so the bare topNode name is its
		// parent path.
		if (result.equals(""))
			return topNode.getNodeName();
		if (c < 25) {
			return topNode.getNodeName() + "-"
			+ result.substring(0, result.length() - 1);
		} else
			return null;
	}

	/**
	 * Static counters shared by all instances, incremented for each segment and segment group
	 * element visited and never reset.
	 */
	static int segcounter = 0;

	static int seggroupcounter = 0;

	/**
	 * Recursive walk over a medi:segments or group element of a message spec. A segment child
	 * becomes a Segment individual named by its xmltag, gets its fields from the definitions, and
	 * is linked under iParent. A group child becomes a SegmentGroup named iParent's URI plus '-'
	 * plus its xmltag and is walked recursively. globalIndex is passed through and returned, so
	 * numbering continues in document order across the recursion.
	 */
	private int createOntologyElements(Node node, Node segmentDefinitions,
			Individual iMessageType, Individual iParent, int globalIndex) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node elem = childNodes.item(i);
			if (elem.getNodeType() == Node.ELEMENT_NODE) {
				// Strips the five-character prefix, so medi:segmentGroup gives segmentGroup.
				String tag = elem.getNodeName().substring(5);
				if (tag.equals("segment") || tag.equals("segmentGroup")) {
					String elementPath = iParent.getURI()
					+ "-"
					+ elem.getAttributes().getNamedItem("xmltag")
					.getNodeValue();
					if (tag.equals("segment")) {
						segcounter++;
						String segmentName = elem.getAttributes()
						.getNamedItem(
						"xmltag").getNodeValue();
						String segmentCode = elem.getAttributes()
						.getNamedItem(
						"segcode").getNodeValue();
						Individual iSegment = theModel
						.getIndividual(segmentName);
						if (iSegment == null) {
							iSegment = theModel.createIndividual(
											NS
													+ segmentName,clsSegment);
							// The index is only set when none exists, so an element that already
							// has one keeps its first number.
							if(iSegment.getPropertyValue(pHasGlobalIndex)==null){
								iSegment.setPropertyValue(pHasGlobalIndex, theModel.createLiteral(String.valueOf(globalIndex++)));
							}
							theModel.add(iSegment, pHasIdentifier,
									segmentCode);
							// Fields are taken from the definition whose segcode matches this
							// segment's code, and are named under the segment's URI.
							globalIndex = createOntologyElements(segmentCode, segmentDefinitions,
									iMessageType, iSegment, globalIndex);
						}
						// A segment is linked back through belongsToSegmentGroup even when its
						// parent is the message type.
						theModel.add(iParent, pHasSegment, iSegment);
						theModel.add(iSegment, pBelongsToSegmentGroup,
								iParent);
					} else if (tag.equals("segmentGroup")) {
						seggroupcounter++;
						String segmentGroupName = iParent.getURI()
						+ "-"
						+ elem.getAttributes().getNamedItem(
								"xmltag").getNodeValue();
						Individual iSegmentGroup = theModel
						.createIndividual(
								segmentGroupName,
								clsSegmentGroup);
						if(iSegmentGroup.getPropertyValue(pHasGlobalIndex)==null){
							// Groups are offset by 35000: a group reached when the counter is 7
							// gets "35007", while segments, fields and components use the plain
							// counter.
							iSegmentGroup.setPropertyValue(pHasGlobalIndex, theModel.createLiteral(String.valueOf(globalIndex++ + 35000)));
						}
						theModel.add(iParent, pHasSegmentGroup,
								iSegmentGroup);
						theModel.add(iSegmentGroup,
								pBelongsToSegmentGroup, iParent);
						globalIndex = createOntologyElements(elem, segmentDefinitions, iMessageType,
								iSegmentGroup, globalIndex);
					}
				}
			}
		}
		return globalIndex;
	}

	/**
	 * Creates the fields of every medi:segment in the definitions whose segcode equals
	 * segmentCode, naming each parent's URI plus '-' plus its xmltag with '-' turned into '_'.
	 * Fields with a nodeTypeRef also get an identifier, segment index and isCoded flag, plus a
	 * shared code list when coded. Those whose nodeTypeRef starts with C are composites, and their
	 * medi:component children become Component individuals.
	 */
	private int createOntologyElements(String segmentCode, Node segmentDefinitions, Individual iMessageType,
			Individual parent, int globalIndex) {
		NodeList childNodes = segmentDefinitions.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node elem = childNodes.item(i);
			if (elem.getNodeType() == Node.ELEMENT_NODE) {
				String tag = elem.getNodeName().substring(5);
				if (tag.equals("segment")) {
					String segCode = elem.getAttributes().getNamedItem("segcode").getNodeValue();
					if(!segmentCode.equals(segCode))continue;
					NodeList fields = elem.getChildNodes();
					// Counts only fields that have a nodeTypeRef, so a field without one takes no
					// position. Index 0 is the position applyQualificationHeuristics looks for.
					int fieldIndex = 0;
					for (int j = 0; j < fields.getLength(); j++) {
						Node field = fields.item(j);
						if (field.getNodeType() == Node.ELEMENT_NODE) {
							tag = field.getNodeName().substring(5);
							if (tag.equals("field")) {
								String fieldName = parent.getURI() + "-" + (
									(field.getAttributes().getNamedItem("xmltag"))
									.getNodeValue().replace('-', '_'));
								Individual iField = theModel.createIndividual(fieldName,clsField);
								if(iField.getPropertyValue(pHasGlobalIndex)==null){
									iField.setPropertyValue(pHasGlobalIndex, theModel.createLiteral(String.valueOf(globalIndex++)));
								}
								theModel.add(parent, pHasField, iField);
								theModel.add(iField, pBelongsToSegment, parent);
								theModel.add(iField, pAsPrefix, ((field.getAttributes().
												getNamedItem("xmltag")).getNodeValue().replace(
														'-', '_')));
								if (((field.getAttributes()
										.getNamedItem("nodeTypeRef")) != null)) {
									String dataElementCode = ((field
											.getAttributes().getNamedItem(
													"nodeTypeRef")).getNodeValue());
									theModel.add(iField, pHasIdentifier,dataElementCode);
									// Stored as a typed int literal; applyQualificationHeuristics
									// reads it back through its string form.
									theModel.addLiteral(iField,pHasSegmentIndex,fieldIndex);
									if (theDataSource
											.isCodedDataElement((dataElementCode))) {
										theModel.addLiteral(
												iField,
												pIsCoded, true);
										// Create instance for coded values
										Individual iCodeList = theModel
												.getIndividual(NS + "Codelist_" + dataElementCode);
										if (iCodeList == null) {
											iCodeList = theModel.createIndividual(NS+"Codelist_"+dataElementCode,clsCodeList);
											String [] codes = theDataSource.getCodes(dataElementCode);
											for(String code : codes){
												String meaning = theDataSource.getCodeMeaning(dataElementCode, code);
												// The "_" before the code keeps a leading digit:
												// getJavaName drops a digit only at position 0, so
												// "9" alone would become empty while "_9" stays
												// "_9".
												Individual iCode = theModel.createIndividual( NS+"CodeList_"+ dataElementCode+ "_Code"+getJavaName("_"+code)+"_"+getJavaName(meaning),clsCode);
												theModel.add(iCodeList,pHasCode,iCode);
												theModel.add(iCode,pHasValue,code);
												theModel.add(iCode,pHasMeaning,meaning);
												theModel.add(iCode,pAsPrefix,getJavaName(meaning).replace('-', '_'));
											}
										}
										theModel.add(iField,
												pHasCodeList, iCodeList);
									} else
										theModel.addLiteral(
												iField,
												pIsCoded, false);
									// A nodeTypeRef starting with C marks a composite whose
									// components are listed as child elements.
									if (((field
											.getAttributes()
											.getNamedItem(
													"nodeTypeRef")).getNodeValue())
											.startsWith("C")) {
										String nodeTypeRef = ((field
												.getAttributes()
												.getNamedItem(
														"nodeTypeRef")).getNodeValue());
										NodeList components = field
												.getChildNodes();
										// Counts medi:component children. The count both picks the
										// data element code from the composite's list in the data
										// source and becomes hasFieldIndex, so the spec's
										// component order must match that list.
										int componentIndex = 0;
										for (int k = 0; k < components.getLength(); k++) {
											Node component = components.item(k);
											if (component.getNodeType() == Node.ELEMENT_NODE) {
												tag = component.getNodeName().substring(5);
												if (tag.equals("component")) {
													// elementAt throws when the spec lists more
													// components than the data source holds for this
													// composite.
													dataElementCode = theDataSource.getDataElements(nodeTypeRef).elementAt(componentIndex).code;
													String componentName = 
														fieldName + "-"
														+ component
														.getAttributes()
														.getNamedItem(
																"xmltag")
																.getNodeValue().replace('-', '_');
													// Component names extend the field's URI, giving
													// segment-field-component local names that the value
													// path search can match.
													Individual iComponent = theModel.createIndividual(componentName,clsComponent);
													if(iComponent.getPropertyValue(pHasGlobalIndex)==null){
														iComponent.setPropertyValue(pHasGlobalIndex, theModel.createLiteral(String.valueOf(globalIndex++)));
													}
													theModel.add(iField,	pHasComponent, iComponent);
													theModel.add(iComponent,pBelongsToField, iField);
													theModel.add(iComponent,pHasIdentifier, dataElementCode);
													theModel.addLiteral(iComponent, pHasFieldIndex,componentIndex);
													theModel.add(iComponent,pAsPrefix, ((component
														.getAttributes()
														.getNamedItem(
																"xmltag"))
																.getNodeValue().replace(
																		'-', '_')));
													if (theDataSource
															.isCodedDataElement(dataElementCode)) {
														theModel.addLiteral(iComponent,pIsCoded, true);
														// check if instance already exists, otherwise create new one
														Individual iCodeList = theModel.getIndividual(
																NS + "Codelist_" + dataElementCode);
														if (iCodeList == null) {
															iCodeList = 
																theModel.createIndividual(NS+"Codelist_"+dataElementCode,clsCodeList);
															String [] codes = theDataSource.getCodes(dataElementCode);
															for(String code : codes){
																String meaning = theDataSource.getCodeMeaning(dataElementCode, code);
																Individual iCode = theModel.createIndividual( NS+"CodeList_"+ dataElementCode+ "_Code"+getJavaName("_"+code)+"_"+getJavaName(meaning),clsCode);
																theModel.add(iCodeList,pHasCode,iCode);
																theModel.add(iCode,pHasValue,code);
																theModel.add(iCode,pHasMeaning,meaning);
																theModel.add(iCode,pAsPrefix,getJavaName(meaning).replace('-', '_'));
															}

														}
														theModel
														.add(
																iComponent,
																pHasCodeList,
																iCodeList);
													} else
														theModel
														.addLiteral(
																iComponent,
																pIsCoded,
																false);
													componentIndex++;
												}
											}
										}
									}
									// Advances only for fields that had a nodeTypeRef.
									fieldIndex++;
								}
							}
						}
					}
				}
			}
		}
		return globalIndex;
	}

	/**
	 * Returns the lexical form of the property's value. The individual must carry the property and
	 * its value must be a literal.
	 */
	public static String getStringProperty(OntModel o, Individual i,String propertyName){
		Property p = o.getProperty(propertyName);
		return i.getPropertyValue(p).asLiteral().getString();
	}
	/**
	 * Same lookup as getStringProperty, read as a boolean literal.
	 */
	public static boolean getBooleanProperty(OntModel o, Individual i,String propertyName){
		Property p = o.getProperty(propertyName);
		return i.getPropertyValue(p).asLiteral().getBoolean();
	}
	public static String getIndividualName(Individual i){
		return i.getLocalName();
	}
	/**
	 * Turns free text into a camel-case identifier. Letters and underscores are kept, and digits
	 * too except at position 0 after trimming. Any other character is dropped and upper-cases the
	 * next kept one; all other kept characters are lowercased. Examples: "Delivery date/time"
	 * gives "deliveryDateTime", and " 12 AB" trims to "12 AB" and gives "2Ab".
	 */
	static String getJavaName(String s){
		boolean firstLetter = true;
		StringBuffer sb = new StringBuffer();
		boolean lastCharWasNoLetter = false;
		String t = s.trim();
		for(int i=0;i<t.length();i++){
			if((t.charAt(i) >= 'a' && t.charAt(i) <= 'z') || (t.charAt(i) >= 'A' && t.charAt(i) <= 'Z') || (!firstLetter && t.charAt(i) >= '0' && t.charAt(i) <= '9') || t.charAt(i)=='_'){
				Character c = t.charAt(i);
				if(lastCharWasNoLetter){
					c = Character.toUpperCase(c);
				}
				else{
					c = Character.toLowerCase(c);
				}
				sb.append(c);
				lastCharWasNoLetter = false;
			}
			else{
				lastCharWasNoLetter = true;
			}
			firstLetter = false;
		}
		return sb.toString();
	}
	/**
	 * Appends str the given number of times; zero or a negative count gives an empty string.
	 */
	public static String repeat(String str, int times) {
		StringBuilder ret = new StringBuilder();
		for(int i = 0; i < times; i++) {
			ret.append(str);
		}
		return ret.toString();
	}
	/**
	 * Reads the whole file through FileReader, which uses the platform default charset, in
	 * 1024-character chunks. The reader is closed even when reading fails.
	 */
	public static String readFileAsString(File file)throws java.io.IOException{
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(
				new FileReader(file));
		try {
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
		} finally {
			reader.close();
		}
		return fileData.toString();
	}

	/**
	 * True when exactly one of the two arguments is true.
	 */
	public static boolean logicalXOR(boolean x, boolean y) {
		return(( x || y ) && ! ( x && y ));
	}

	/**
	 * Same as the File overload, but opens the file by path.
	 */
	public static String readFileAsString(String filePath)
	throws java.io.IOException{
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(
				new FileReader(filePath));
		try {
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
		} finally {
			reader.close();
		}
		return fileData.toString();
	}

	/**
	 * Cache key made of model, individual and property name. Equality and hash use all three
	 * fields, so entries from different models never share a key.
	 */
	static class IndividualPropertyKey{
		OntModel o;
		Individual i;
		String propertyName;
		public IndividualPropertyKey(OntModel o, Individual i,
				String propertyName) {
			this.o = o;
			this.i = i;
			this.propertyName = propertyName;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((i == null) ? 0 : i.hashCode());
			result = prime * result + ((o == null) ? 0 : o.hashCode());
			result = prime * result
					+ ((propertyName == null) ? 0 : propertyName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IndividualPropertyKey other = (IndividualPropertyKey) obj;
			if (i == null) {
				if (other.i != null)
					return false;
			} else if (!i.equals(other.i))
				return false;
			if (o == null) {
				if (other.o != null)
					return false;
			} else if (!o.equals(other.o))
				return false;
			if (propertyName == null) {
				if (other.propertyName != null)
					return false;
			} else if (!propertyName.equals(other.propertyName))
				return false;
			return true;
		}

	}
	/**
	 * Cache key of model and property name, compared on both fields.
	 */
	static class PropertyKey{
		OntModel o;
		String propertyName;
		public PropertyKey(OntModel o, String propertyName) {
			this.o = o;
			this.propertyName = propertyName;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((o == null) ? 0 : o.hashCode());
			result = prime * result
					+ ((propertyName == null) ? 0 : propertyName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PropertyKey other = (PropertyKey) obj;
			if (o == null) {
				if (other.o != null)
					return false;
			} else if (!o.equals(other.o))
				return false;
			if (propertyName == null) {
				if (other.propertyName != null)
					return false;
			} else if (!propertyName.equals(other.propertyName))
				return false;
			return true;
		}

	}
	/**
	 * Cache key of model and individual URI, compared on both fields.
	 */
	static class IndividualKey{
		OntModel o;
		String uri;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((o == null) ? 0 : o.hashCode());
			result = prime * result + ((uri == null) ? 0 : uri.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IndividualKey other = (IndividualKey) obj;
			if (o == null) {
				if (other.o != null)
					return false;
			} else if (!o.equals(other.o))
				return false;
			if (uri == null) {
				if (other.uri != null)
					return false;
			} else if (!uri.equals(other.uri))
				return false;
			return true;
		}

		public IndividualKey(OntModel o, String  uri) {
			this.o = o;
			this.uri = uri;
		}

	}
	/**
	 * Static caches live as long as the class and keep their models reachable through the keys.
	 * The first result for a key is returned on every later call without asking the model again.
	 */
	private static Hashtable<PropertyKey,Property> propertyCache = new Hashtable<PropertyKey, Property>();
	/**
	 * Caches the model's property for this name per model.
	 */
	public static Property getProperty(OntModel o, String propertyName){
		PropertyKey key = new PropertyKey(o,propertyName);
		if(propertyCache.containsKey(key)) return propertyCache.get(key);
		Property p = o.getProperty(propertyName);
		propertyCache.put(key, p);
		return p;
	}
	private static HashMap<IndividualKey,Individual> individualCache = new HashMap<IndividualKey, Individual>();
	/**
	 * HashMap accepts null values, so a URI without an individual is cached as null too.
	 */
	public static Individual getIndividual(OntModel o, String uri){
		IndividualKey key = new IndividualKey(o,uri);
		if(individualCache.containsKey(key)) return individualCache.get(key);
		Individual i = o.getIndividual(uri);
		individualCache.put(key, i);
		return i;
	}

	private static Hashtable<IndividualPropertyKey,Individual> individualPropertyCache = new Hashtable<IndividualPropertyKey, Individual>();
	/**
	 * Follows the first value of the named property from i to the individual it points at, using
	 * the property and individual caches on the way. The result is stored under model, individual
	 * and name.
	 */
	public static Individual getIndividualProperty(OntModel o, Individual i,String propertyName){
		IndividualPropertyKey key = new IndividualPropertyKey(o,i,propertyName);
		if(individualPropertyCache.containsKey(key)) return individualPropertyCache.get(key);
		Property p = getProperty(o, propertyName);
		Individual  result = getIndividual(o, i.getProperty(p).getObject().asResource().getURI());
		individualPropertyCache.put(key, result);
		return result;
	}}
