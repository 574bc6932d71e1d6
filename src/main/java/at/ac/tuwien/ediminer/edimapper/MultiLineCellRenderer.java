package at.ac.tuwien.ediminer.edimapper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a SingleMapping on several lines: a fixed string as it is, an EDI path as segment path,
 * field path and (for interpretations) meaning. Colours follow the legend in Edimapper's help
 * text. An empty cell stays blank.
 */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public MultiLineCellRenderer()
	{
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		SingleMapping mapping = (SingleMapping) value;
		String text = "";
		Color colour = Color.BLACK;
		if (mapping != null && mapping.fixedString != null)
		{
			text = mapping.fixedString;
			colour = new Color(0x079507);
		}
		else if (mapping != null && mapping.ediPathObject != null)
		{
			EdiPath path = mapping.ediPathObject;
			text = path.segmentPath + "\n" + path.fieldPath;
			if (path.meaning != null)
				text += "\n" + path.meaning;
			if (path.mode == 1)
				colour = new Color(0xBB3333);
			else if (path.mode == 2 || path.mode == 3)
				colour = new Color(0x226699);
			else if (path.coded)
				colour = new Color(0x2222AA);
		}
		setText(text);
		setForeground(colour);
		setBackground(isSelected ? table.getSelectionBackground() : table
				.getBackground());
		return this;
	}
}
