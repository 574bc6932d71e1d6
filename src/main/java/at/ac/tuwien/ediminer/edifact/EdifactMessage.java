package at.ac.tuwien.ediminer.edifact;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.milyn.xml.XmlUtil;

/**
 * An EDIFACT Message
 */
public class EdifactMessage implements Serializable, Comparable<EdifactMessage> {
	private static final long serialVersionUID = 1L;
	/**
	 * Date format used in EDIFACT
	 */
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd:HHmm");
	/**
	 * XML representation of the EDIFACT message
	 */
	public transient EdiXml xml;
	/**
	 * internal ID
	 */
	public String id;

	public String traceid = null;
	
	/**
	 * True only when built from a CSV row; getConcept then reads columns from headers and data
	 * instead of the XML.
	 */
	private boolean csvMode = false;
	String[] headers;
	String[] data;
 	
	/**
	 * UN/EDIFACT Message Type
	 */
	String messageType;
	/**
	 * Sender of the interchange this message was part of
	 */
	String sender;
	/**
	 * Receiver of the interchange this message was part of
	 */
	String receiver;

	Date interchangeTimestamp = new Date();

	/**
	 * Cache for faster lookups of a resource. Key: resource path, result:
	 * result array of the resolution
	 */
	protected transient Hashtable<String, String[]> conceptCache = new Hashtable<String, String[]>(
			256);

	String payload;

	/**
	 * Serialization of messages is not supported.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Any Java serialization of a message fails here, including when it is written as part of
		// an EdifactMessages.
		throw new IOException("Won't serialize this.");
	}

	/**
	 * Serialization of messages is not supported.
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new IOException("Won't serialize this.");
	}

	/**
	 * @return the messageType
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType
	 *            the messageType to set
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @param sender
	 *            the sender to set
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return the receiver
	 */
	public String getReceiver() {
		return receiver;
	}

	/**
	 * @param receiver
	 *            the receiver to set
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	/**
	 * @return the interchangeTimestamp
	 */
	public Date getInterchangeTimestamp() {
		return interchangeTimestamp;
	}

	/**
	 * @param interchangeTimestamp
	 *            the interchangeTimestamp to set
	 */
	public void setInterchangeTimestamp(Date interchangeTimestamp) {
		this.interchangeTimestamp = interchangeTimestamp;
	}

	/**
	 * @return the payload
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * @param payload
	 *            the payload to set
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * Creates a new EDIFACT message.
	 * 
	 * @param id
	 *            the message id
	 * @param sender
	 *            the sender of the enclosing interchange
	 * @param receiver
	 *            the receiver of the enclosing interchange
	 * @param interchangeTimestamp
	 *            the timestamp of the enclosing interchange
	 */
	public EdifactMessage(String id, String sender, String receiver,
			Date interchangeTimestamp) {
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.interchangeTimestamp = interchangeTimestamp;
	}

	public String toXML() {
		return XmlUtil.serialize(xml.getDom().getChildNodes(), true);
	}
	
	/**
	 * Builds a message from one CSV row. Column 0 becomes the id and column 4 the message type, so
	 * a row needs at least five fields. Entries of headers and data match up by index.
	 */
	public EdifactMessage(String[] headers, String[] data, String sender,
			String receiver, Date timestamp) {
		this.csvMode = true;
		this.headers = headers;
		this.data = data;
		this.id=data[0];
		this.messageType = data[4];
		this.sender = sender;
		this.receiver = receiver;
		this.interchangeTimestamp = timestamp;

		System.out.println("New Event " + this.messageType);

	}

	

	/**
	 * Creates a new EDIFACT message.
	 * 
	 * @param xml
	 *            the starting xml including UNH, individual segments and UNT
	 * @param sender
	 *            the sender of the enclosing interchange
	 * @param receiver
	 *            the receiver of the enclosing interchange
	 * @param interchangeTimestamp
	 *            the timestamp of the enclosing interchange
	 */
	public EdifactMessage(EdiXml xml, String sender, String receiver,
			Date interchangeTimestamp) {
		// The id comes from Object.toString (class name and identity hash), not from the message
		// content.
		id = this.toString();
		this.xml = xml;
		this.messageType = xml.resolve("//messageIdentifier/id")[0];
		this.sender = sender;
		this.receiver = receiver;
		this.interchangeTimestamp = interchangeTimestamp;
		System.out.println("New EdifactMessage " + this.messageType);
	}

	/**
	 * Resolve a resource selector for this EDIFACT message
	 * 
	 * @param concept
	 *            XPath-like selector
	 * @return the value of the resource
	 */
	public String[] getConcept(String concept) {
		// These four names are matched case-insensitively and answered from fields in both modes,
		// without the cache or the XML. The timestamp is given in Date.toString form, not in
		// EDIFACT form.
		if (concept.equalsIgnoreCase("sender")){
			
			return new String[]{this.getSender()};
		}
		if (concept.equalsIgnoreCase("messageType")){
			return new String[]{this.getMessageType()};
			}
		if (concept.equalsIgnoreCase("receiver")){
			return new String[]{this.getReceiver()};
					}
		if (concept.equalsIgnoreCase("interchangeTimestamp")){
			return new String[]{this.getInterchangeTimestamp().toString()};
		}
				
		// cached lookups
		if (conceptCache.containsKey(concept)) {
			return conceptCache.get(concept);
		} else {
			if (!csvMode) {
				String[] result = xml.resolve(concept);
				conceptCache.put(concept, result);

				return result;
			} else {
				// Header lookup is exact and case-sensitive, and the first matching column wins.
				// An empty cell or an unknown header gives "(unknown)", as a query without match
				// does.
				Vector<String> heads = new Vector<String>(Arrays.asList(headers));

				if (heads.contains(concept)) {
					
					int i = heads.indexOf(concept);
					if (!data[i].isEmpty()) {
						return new String[] { data[i] };
					}

					else {
						return new String[] { "(unknown)" };
					}

				} else {
					return new String[] { "(unknown)" };
				}
			}
		}

	}

	@Override
	public int compareTo(EdifactMessage o) {
		// Orders by interchange timestamp only, so messages from the same interchange compare
		// equal. A null timestamp on either side throws NullPointerException.
		return this.interchangeTimestamp.compareTo(o.interchangeTimestamp);
	}
}
