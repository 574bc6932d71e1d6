package at.ac.tuwien.ediminer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event created by the mapper from EDI data. The standard attributes (timestamp, name,
 * resource) are held apart from the other concepts, which are kept in the order they were set.
 */
public class Event {

	/**
	 * Set by the mapper to the event's own toString() before any field is filled.
	 */
	public String id;

	private Date timestamp;
	private String conceptName;
	private String orgResource;
	private Map<String, Object> concepts = new LinkedHashMap<String, Object>();

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getOrgResource() {
		return orgResource;
	}

	public void setOrgResource(String orgResource) {
		this.orgResource = orgResource;
	}

	/**
	 * Sets a further attribute. The value is a String or a Date.
	 */
	public void setConcept(String key, Object value) {
		concepts.put(key, value);
	}

	public Object getConcept(String key) {
		return concepts.get(key);
	}

	/**
	 * The further attributes in the order they were first set.
	 */
	public Map<String, Object> getConcepts() {
		return concepts;
	}

	/**
	 * Starts with the identity of the object, so the id taken from an empty event tells events
	 * apart.
	 */
	@Override
	public String toString() {
		return super.toString() + " [name=" + conceptName + ", timestamp=" + timestamp
				+ ", resource=" + orgResource + ", concepts=" + concepts + "]";
	}
}
