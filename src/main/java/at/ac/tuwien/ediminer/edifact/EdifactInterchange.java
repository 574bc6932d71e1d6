package at.ac.tuwien.ediminer.edifact;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An EdifactInterchange stores sender, receiver and timestamp of
 * an EDIFACT interchange, i.e. one or more individual EDIFACT messages.
 */
public class EdifactInterchange {

	/**
	 * Matches the date and time that the constructor joins with ':' in its concat expression, so
	 * the two UNB parts parse as one value.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyMMdd:HHmm");

	protected EdiXml xml;
	protected String sender;
	protected String receiver;
	protected Date interchangeTimestamp = new Date();

	public EdiXml getXml() {
		return xml;
	}

	public void setXml(EdiXml xml) {
		this.xml = xml;
	}

	public String getSender() {
		return this.sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return this.receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public Date getInterchangeTimestamp() {
		return this.interchangeTimestamp;
	}

	public void setInterchangeTimestamp(Date interchangeTimestamp) {
		this.interchangeTimestamp = interchangeTimestamp;
	}

	/**
	 * Parse the UNB segments of this interchange
	 */
	public EdifactInterchange(byte[] data) throws Exception {
		xml = new EdiXml(data);
		// Only the first match is kept; if a selector matches more than once, the others are
		// ignored.
		sender = xml.resolve("//UNB/sender/id/text()")[0];
		receiver = xml.resolve("//UNB/recipient/id/text()")[0];
		// A date or time that does not parse fails the interchange, so no message of it gets a
		// wrong timestamp.
		interchangeTimestamp = dateFormat.parse(xml
				.resolve("/concat(//UNB/dateTime/date/text(),':',//UNB/dateTime/time/text())")[0]);
		System.out.println("New EdifactInterchange from " + sender + " to "
				+ receiver + " @ " + interchangeTimestamp);
	}
}
