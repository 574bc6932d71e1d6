// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.in;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads an XES XML document into one log. */
public class XesXmlParser {

	public List<XLog> parse(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	public List<XLog> parse(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		XFactory factory = XFactoryRegistry.instance().currentDefault();
		XLog log = factory.createLog();
		for (Element e : children(root)) {
			if (e.getTagName().equals("extension")) {
				log.getExtensions().add(extension(e));
			} else if (e.getTagName().equals("trace")) {
				XTrace trace = factory.createTrace();
				for (Element t : children(e)) {
					if (t.getTagName().equals("event")) {
						XEvent event = factory.createEvent();
						for (Element a : children(t)) {
							addAttribute(event, a);
						}
						trace.add(event);
					} else {
						addAttribute(trace, t);
					}
				}
				log.add(trace);
			} else {
				// Global and classifier elements reach here and are dropped by addAttribute,
				// whereas OpenXES stores them in the log's globals and classifiers.
				addAttribute(log, e);
			}
		}
		return Collections.singletonList(log);
	}

	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static XExtension extension(Element e) {
		String prefix = e.getAttribute("prefix");
		if (prefix.equals("concept")) {
			return XConceptExtension.instance();
		} else if (prefix.equals("time")) {
			return XTimeExtension.instance();
		} else if (prefix.equals("org")) {
			return XOrganizationalExtension.instance();
		}
		return new XExtension(e.getAttribute("name"), prefix, e.getAttribute("uri"));
	}

	/** Dates become timestamps, the other simple types literals; unknown elements are skipped. */
	private static void addAttribute(XAttributable owner, Element e) throws ParseException {
		// Attributes nested inside this element are ignored, while OpenXES keeps them as
		// meta-attributes.
		String tag = e.getTagName();
		String key = e.getAttribute("key");
		String value = e.getAttribute("value");
		if (tag.equals("date")) {
			owner.getAttributes().put(key, new XAttributeTimestampImpl(key, parseDate(value)));
		} else if (tag.equals("string") || tag.equals("int") || tag.equals("float") || tag.equals("boolean")
				|| tag.equals("id")) {
			// Int, float, boolean and id values all become plain literals, while OpenXES builds
			// typed discrete, continuous, boolean and ID attributes.
			owner.getAttributes().put(key, new XAttributeLiteralImpl(key, value));
		}
	}

	private static Date parseDate(String text) throws ParseException {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(text);
		} catch (ParseException e) {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(text);
		}
	}
}
