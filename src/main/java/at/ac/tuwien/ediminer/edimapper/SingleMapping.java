package at.ac.tuwien.ediminer.edimapper;

import java.io.Serializable;

/**
 * The content of one table cell: either an EDI path whose value is searched for, or a fixed
 * string that is used as it is. Exactly one of the two fields is set.
 */
public class SingleMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	public EdiPath ediPathObject;
	public String fixedString;

	public SingleMapping(EdiPath ediPathObject)
	{
		this.ediPathObject = ediPathObject;
	}

	public SingleMapping(String fixedString)
	{
		this.fixedString = fixedString;
	}
}
