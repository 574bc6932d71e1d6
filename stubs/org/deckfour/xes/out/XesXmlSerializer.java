// Stand-in for OpenXES (org.deckfour.xes), which no reachable registry serves: only the members this project calls.
package org.deckfour.xes.out;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.model.impl.XAttributeLiteralImpl;
import org.deckfour.xes.model.impl.XAttributeTimestampImpl;

/** Writes a log as XES XML in UTF-8. The stream is flushed, not closed. */
public class XesXmlSerializer {

	public void serialize(XLog log, OutputStream out) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<log xes.version=\"1.0\">\n");
		for (XExtension x : log.getExtensions()) {
			w.write("\t<extension name=\"" + escape(x.getName()) + "\" prefix=\"" + escape(x.getPrefix())
					+ "\" uri=\"" + escape(x.getUri()) + "\"/>\n");
		}
		writeAttributes(w, log, "\t", df);
		for (XTrace trace : log) {
			w.write("\t<trace>\n");
			writeAttributes(w, trace, "\t\t", df);
			for (XEvent event : trace) {
				w.write("\t\t<event>\n");
				writeAttributes(w, event, "\t\t\t", df);
				w.write("\t\t</event>\n");
			}
			w.write("\t</trace>\n");
		}
		w.write("</log>\n");
		w.flush();
	}

	private static void writeAttributes(Writer w, XAttributable owner, String indent, DateFormat df)
			throws IOException {
		// Every attribute that is not a timestamp is written under a string tag, whereas OpenXES
		// writes each type under its own tag and also writes globals, classifiers and nested
		// attributes.
		for (XAttribute a : owner.getAttributes().values()) {
			String tag = "string";
			String value;
			if (a instanceof XAttributeTimestampImpl) {
				tag = "date";
				value = df.format(((XAttributeTimestampImpl) a).getValue());
			} else {
				value = ((XAttributeLiteralImpl) a).getValue();
			}
			w.write(indent + "<" + tag + " key=\"" + escape(a.getKey()) + "\" value=\"" + escape(value) + "\"/>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
