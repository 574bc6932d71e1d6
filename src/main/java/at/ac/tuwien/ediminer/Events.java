package at.ac.tuwien.ediminer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The events created by the mapper, in the order they were created.
 */
public class Events extends Vector<Event> {

	/**
	 * Candidate correlators: concept key -> number of events carrying it.
	 */
	private Map<String, Integer> correlators = new LinkedHashMap<String, Integer>();

	/**
	 * Counts, for every concept key except the "ediminer:" provenance keys, the events that carry
	 * it. Keys are listed in the order they are first met.
	 */
	public void initializeCorrelators() {
		correlators = new LinkedHashMap<String, Integer>();
		for (Event event : this) {
			for (String key : event.getConcepts().keySet()) {
				if (key.startsWith("ediminer:"))
					continue;
				Integer count = correlators.get(key);
				correlators.put(key, count == null ? 1 : count + 1);
			}
		}
	}

	/**
	 * The correlators found by the last call of initializeCorrelators.
	 */
	public Map<String, Integer> getCorrelators() {
		return correlators;
	}
}
