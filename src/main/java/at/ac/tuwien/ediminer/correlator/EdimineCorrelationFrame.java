/*
 * Builds a modal dialog that lists the correlator keys counted on the log's events, each labelled
 * with its event count, and lets the user pick several of them. doCorrelation shows the dialog and
 * blocks until it is hidden. When Correlate was pressed with at least one key selected, it passes
 * the selected keys, in list order, to EdiLog.correlate along with the Progress.
 * Events.initializeCorrelators has to run before the constructor; until then the correlator map is
 * empty and the list shows nothing.
 */
package at.ac.tuwien.ediminer.correlator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.deckfour.xes.model.XLog;

/**
 * Lets the user pick the correlators by which the events are grouped into traces.
 */
public class EdimineCorrelationFrame extends JDialog {

	private EdiLog log;
	private Progress progress;
	/**
	 * Parallel to the list's labels: list index i stands for keys[i]. The raw key is kept
	 * separately because the labels carry the counts.
	 */
	private String[] keys;
	private JList<String> list;
	/**
	 * Only the Correlate button sets this, so Cancel and closing the window both leave it false.
	 */
	private boolean confirmed;

	public EdimineCorrelationFrame(EdiLog log, Progress progress, JFrame parent) {
		// The dialog is modal, which is what makes setVisible(true) in doCorrelation block.
		super(parent, "Correlate events", true);
		this.log = log;
		this.progress = progress;

		// The correlators were counted by EDIminer before this dialog is made.
		Map<String, Integer> correlators = log.getEvents().getCorrelators();
		// The LinkedHashMap yields keys in first-met order, so the keys and labels stay aligned; a
		// key "orderID" carried by 12 events is labelled "orderID (12 events)".
		keys = new String[correlators.size()];
		String[] labels = new String[correlators.size()];
		int c = 0;
		for (Map.Entry<String, Integer> entry : correlators.entrySet()) {
			keys[c] = entry.getKey();
			labels[c] = entry.getKey() + " (" + entry.getValue() + " events)";
			c++;
		}
		list = new JList<String>(labels);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JButton correlateButton = new JButton("Correlate");
		correlateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(correlateButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel("Select the attributes that identify a trace:"), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(correlateButton);
		setSize(400, 300);
		setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog and blocks until it is closed.
	 * 
	 * @return the correlated log, or null if cancelled, closed or nothing was selected
	 */
	public XLog doCorrelation() {
		// Reset on each showing, so a Correlate from an earlier showing does not count again.
		confirmed = false;
		setVisible(true);
		// The selection is read after the dialog is hidden and before dispose releases it.
		int[] selected = list.getSelectedIndices();
		dispose();
		if (!confirmed || selected.length == 0)
			return null;
		String[] selectedKeys = new String[selected.length];
		for (int i = 0; i < selected.length; i++)
			selectedKeys[i] = keys[selected[i]];
		return log.correlate(selectedKeys, progress);
	}
}
