package at.ac.tuwien.ediminer.edimapper;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The mapping table: one row per EventMapping. The first four columns are the trigger, concept
 * name, timestamp and resource; every further column is an event attribute whose name is its
 * key in EventMapping.data. Cells are not editable; they are set by drops and by the fixed
 * string dialog.
 */
public class EdimapperTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private Vector<String> columnNames = new Vector<String>(Arrays.asList(
			"Event trigger", "Event name (concept:name)",
			"Timestamp (time:timestamp)", "Resource (org:resource)"));
	private Vector<EventMapping> entries = new Vector<EventMapping>();

	/**
	 * Appends a row triggered by the given EdiPath and returns it, so the caller can fill in the
	 * other mappings.
	 */
	public EventMapping createEntry(Object triggerPath)
	{
		EventMapping entry = new EventMapping();
		entry.trigger = new SingleMapping((EdiPath) triggerPath);
		entries.add(entry);
		fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
		return entry;
	}

	/**
	 * Removes the given row. -1 (nothing selected) changes nothing.
	 */
	public void removeEntry(int index)
	{
		if (index < 0)
			return;
		entries.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void addColumn(String name)
	{
		columnNames.add(name);
		fireTableStructureChanged();
	}

	/**
	 * Removes the attribute column and the attribute from every row. The last column of that
	 * name is removed, so an attribute named like one of the first four columns leaves those
	 * alone.
	 */
	public void deleteColumn(String name)
	{
		columnNames.remove(columnNames.lastIndexOf(name));
		for (EventMapping entry : entries)
			entry.data.remove(name);
		fireTableStructureChanged();
	}

	@Override
	public int getRowCount()
	{
		return entries.size();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		// Makes the table draw every cell with the renderer registered for SingleMapping.
		return SingleMapping.class;
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		EventMapping entry = entries.get(row);
		switch (column)
		{
		case 0:
			return entry.trigger;
		case 1:
			return entry.conceptname;
		case 2:
			return entry.timestamp;
		case 3:
			return entry.orgresource;
		default:
			return entry.data.get(columnNames.get(column));
		}
	}

	/**
	 * Takes an EdiPath (dropped from the tree) or a String (a fixed string) and stores it as the
	 * cell's SingleMapping. null empties the cell.
	 */
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		SingleMapping mapping = null;
		if (value instanceof String)
			mapping = new SingleMapping((String) value);
		else if (value != null)
			mapping = new SingleMapping((EdiPath) value);
		EventMapping entry = entries.get(row);
		switch (column)
		{
		case 0:
			entry.trigger = mapping;
			break;
		case 1:
			entry.conceptname = mapping;
			break;
		case 2:
			entry.timestamp = mapping;
			break;
		case 3:
			entry.orgresource = mapping;
			break;
		default:
			entry.data.put(columnNames.get(column), mapping);
		}
		fireTableCellUpdated(row, column);
	}

	public Vector<EventMapping> getEntries()
	{
		return entries;
	}

	public void setEntries(Vector<EventMapping> entries)
	{
		this.entries = entries;
	}

	public Vector<String> getColumnNames()
	{
		return columnNames;
	}

	public void setColumnNames(Vector<String> columnNames)
	{
		this.columnNames = columnNames;
	}
}
