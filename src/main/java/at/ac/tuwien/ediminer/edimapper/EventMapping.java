package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of the mapping table. Besides the four fixed mappings, data holds one mapping per
 * event attribute, keyed by the attribute (column) name, in the order they were set.
 */
public class EventMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SingleMapping trigger;
	public SingleMapping conceptname;
	public SingleMapping timestamp;
	public SingleMapping orgresource;
	public Map<String, SingleMapping> data = new LinkedHashMap<String, SingleMapping>();
}
