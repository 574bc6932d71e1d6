/*
 * Holds one EDIFACT interchange or message as a DOM tree produced by Smooks and answers XPath
 * queries against it. The Smooks instance, its execution context and the XPath factory are static
 * and shared by all instances, so initialize must run before any instance is built from raw bytes.
 * Queries go through a SaxonWrapper when a Saxon provider was detected; otherwise they go through
 * the JAXP XPath API, with compiled expressions cached in a static table. getIndividualMessages
 * splits an interchange into one instance per message by copying each message element into its own
 * document.
 */
package at.ac.tuwien.ediminer.edifact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.milyn.Smooks;
import org.milyn.SmooksException;
import org.milyn.container.ExecutionContext;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EdiXml implements Serializable {	
	private static final long serialVersionUID = 1L;

	protected static Smooks smooks;
	protected static ExecutionContext executionContext;

	protected static XPathFactory xpf;
	protected static XPath xpe;
	/**
	 * Created only when useSaxon is set; otherwise it stays null and xquery takes the JAXP path.
	 */
	protected SaxonWrapper saxonWrapper = null;
	/**
	 * Set to true when a Saxon XPath provider is found.
	 */
	protected static boolean useSaxon = false;


	private Node dom;
	private transient Object docInfo;
	
	/**
	 * Shared by all instances and keyed by query text.
	 */
	protected static transient Hashtable<String,XPathExpression> compiledQueryCache = new Hashtable<String,XPathExpression>(1024);
	
	/**
	 * Rebuilds the XPath state for the restored DOM. It also replaces the shared query cache,
	 * which is static and so not part of the serialized form.
	 */
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.initializeXPath(this.dom);
		compiledQueryCache = new Hashtable<String,XPathExpression>(1024);
	}
	private void writeObject( ObjectOutputStream out )
			throws IOException {
		out.defaultWriteObject();
	}
	
	/**
	 * Must run before the byte-array constructor, which filters through the smooks and
	 * executionContext set here. The Saxon factory is requested by class name, and if it cannot be
	 * created the platform default factory is used.
	 */
	public static void initialize(InputStream smooksConfig) throws IOException, SAXException {
		smooks = new Smooks (smooksConfig); //Instance of org.milyn.Smooks
		executionContext = smooks.createExecutionContext();
		try {
			xpf = XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL, "net.sf.saxon.xpath.XPathFactoryImpl", null);
			System.out.println("Found a Saxon XPathFactory: net.sf.saxon.xpath.XPathFactoryImpl");
		} catch (XPathFactoryConfigurationException x) {
			xpf = XPathFactory.newInstance();
		}
		xpe = xpf.newXPath();
		System.err.println("Loaded XPath Provider "+xpe.getClass().getName());
		// Detection goes by class name: any provider whose class name contains "saxon" switches
		// xquery to the wrapper.
		if (xpe.getClass().getName().contains("saxon")) {
			System.err.println("---");
			System.err.println("SAXON XPATH PROVIDER FOUND, USING ACCELERATED XPATH IMPLEMENTATION");
			System.err.println("---");
			useSaxon = true;
		}
	}

	private void initializeXPath(Node messageNode) {
		setDom(messageNode);
		
		if (useSaxon) {
			initializeSaxon();
		}
	}

	private void initializeSaxon() {
		saxonWrapper = new SaxonWrapper(xpf, xpe, this.getDom());
	}

	
	
	public EdiXml(byte[] interchangeData) throws Exception {
		// Filter with a fixed locale, then restore the previous default. The shared Smooks
		// instance stays open for the next interchange.
		Locale defaultLocale = Locale.getDefault();
		try {
			DOMResult domResult = new DOMResult();
			java.util.Locale.setDefault(new Locale("en","IE"));
			// Every instance built from bytes reuses the one shared execution context.
			smooks.filterSource(executionContext, new StreamSource(new ByteArrayInputStream(interchangeData)), new Result[]{domResult});
			this.initializeXPath(domResult.getNode());
		} finally {
			java.util.Locale.setDefault(defaultLocale);
		}
	}
	
	protected EdiXml(Node messageNode) {
		this.initializeXPath(messageNode);
	}
	
	/**
	 * Each interchangeMessage element is deep-copied into a new document, so the returned
	 * instances are detached from this tree. Null is returned if compiling the query, setting up
	 * the builder or importing a node fails.
	 */
	public EdiXml[] getIndividualMessages() {
		try {
			XPathExpression expr = xpe.compile("//self::interchangeMessage");
			NodeList messageNodes = (NodeList) expr.evaluate(this.getDom(), XPathConstants.NODESET);
			EdiXml[] ediXmls = new EdiXml[messageNodes.getLength()];
			
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			
			for (int i = 0;i<messageNodes.getLength();i++) {
				Document doc = docBuilder.newDocument();
				Node messageNode = messageNodes.item(i);
				Node newNode = doc.importNode(messageNode, true);
				doc.appendChild(newNode);
				
				ediXmls[i] = new EdiXml(doc);
			}
			return ediXmls;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			System.err.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the text of each matched text node, and matched nodes of other types leave null
	 * entries. An empty node set, or a failure in both evaluations, gives the single value
	 * "(unknown)".
	 */
	public String[] xquery(String query) {
		if (useSaxon) {
			return saxonWrapper.xquery_fast(query);
		}
		String[] result = null;
		try {
			try {
				XPathExpression expr;
				if (compiledQueryCache.containsKey(query))
					expr = compiledQueryCache.get(query);
				else {					
					expr = xpe.compile(query);
					compiledQueryCache.put(query, expr);
				}
				// The node-set path and the string fallback share one cache, so an expression
				// compiled here is reused when the fallback runs.
				NodeList nodes = (NodeList) expr.evaluate(this.getDom(), XPathConstants.NODESET);
				if (nodes.getLength()!=0) { 
					result = new String[nodes.getLength()];
				for (int i = 0;i<nodes.getLength();i++) {
					if (nodes.item(i).getNodeType()==Node.TEXT_NODE) {						
						result[i] = nodes.item(i).getTextContent();
					}
				}
				} else
					result = null;
			} catch (XPathExpressionException e) {
				// The query does not yield a node set; evaluate it as a string instead.
				System.err.print("f");
				
				XPathExpression expr;
				if (compiledQueryCache.containsKey(query))
					expr = compiledQueryCache.get(query);
				else {
					expr = xpe.compile(query);
					compiledQueryCache.put(query, expr);					
				}
				String oneresult = expr.evaluate(this.getDom());
				result = new String[] {oneresult};
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return result==null? new String[]{"(unknown)"}:result;
	}
	
	
	public String[] resolve(String path) {
		return this.xquery(path);
	}
	
	
	/**
	 * Unlike the constructor, this builds its own Smooks from the config/smooks-config.xml
	 * resource, looked up relative to the Smooks class, and closes it on each call. The default
	 * locale is en_IE during filtering and is restored afterwards.
	 */
	protected static DOMResult runSmooksDOMTransform(byte[] messageIn, ExecutionContext executionContext) throws IOException, SAXException, SmooksException {
		Locale defaultLocale = Locale.getDefault();
		java.util.Locale.setDefault(new Locale("en","IE"));
		Smooks smooks = new Smooks(Smooks.class.getResourceAsStream("config/smooks-config.xml"));
		try {
			DOMResult domResult = new DOMResult();
			smooks.filterSource(executionContext, new StreamSource(new ByteArrayInputStream(messageIn)), new Result[]{domResult});
			return domResult;
		} finally {
			java.util.Locale.setDefault(defaultLocale);
			smooks.close();
		}	
    }

	public void setDom(Node dom) {
		this.dom = dom;
	}

	public Node getDom() {
		return dom;
	}
}
