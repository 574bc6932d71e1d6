package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;
import java.util.Vector;

/**
 * What a mapping file holds: the table's column names, its rows and the names of the ontologies
 * the mapping was made on. Only classes that Edimapper's load filter admits may end up in here.
 */
public class SaveState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Vector<String> columns;
	public Vector<EventMapping> mappings;
	public String[] ontologies;

	public SaveState(Vector<String> columns, Vector<EventMapping> mappings,
			String[] ontologies)
	{
		this.columns = columns;
		this.mappings = mappings;
		this.ontologies = ontologies;
	}
}
