package at.ac.tuwien.ediminer.edifact;

import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Node;

/**
 * Answers XPath 2.0 queries on one DOM with Saxon. The DOM is wrapped once, so queries on it do
 * not convert it again.
 */
public class SaxonWrapper {

	protected Processor processor;
	protected XdmNode wrappedDom;

	public SaxonWrapper(XPathFactory xpf, XPath xpe, Node dom) {
		processor = new Processor(((XPathFactoryImpl) xpf).getConfiguration());
		wrappedDom = processor.newDocumentBuilder().wrap(dom);
	}

	/**
	 * The string value of each item of the result, or "(unknown)" alone when the result is empty
	 * or the query fails.
	 */
	public String[] xquery_fast(String query) {
		Vector<String> result = new Vector<String>();
		try {
			XPathSelector selector = processor.newXPathCompiler().compile(query).load();
			selector.setContextItem(wrappedDom);
			for (XdmItem item : selector) {
				result.add(item.getStringValue());
			}
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		return result.isEmpty() ? new String[]{"(unknown)"} : result.toArray(new String[0]);
	}
}
