/*
 * Checks that starting the application brings up a splash frame and the data sources dialog. It
 * runs main on a daemon thread, then polls every open window up to 100 times, 100 ms apart,
 * stopping early once both have been seen.
 */
package at.ac.tuwien.ediminer;

import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class EDIminerTest {

	@Test
	public void startShowsSplashAndDataSourcesDialog() throws Exception {
		// main blocks in the modal dialog, so it runs beside the test and is left there
		Thread main = new Thread(new Runnable() {
			public void run() {
				EDIminer.main(new String[0]);
			}
		});
		// Daemon, so the thread still waiting in the modal dialog does not keep the JVM running
		// after the test ends.
		main.setDaemon(true);
		main.start();
		boolean splash = false, dialog = false;
		for (int tries = 0; tries < 100 && !(splash && dialog); tries++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && w.isShowing() && "EDIminer".equals(((JFrame) w).getTitle()))
					splash = ((JLabel) ((JFrame) w).getContentPane().getComponent(0)).getIcon().getIconWidth() == 650;
				if (w instanceof JDialog && w.isShowing() && "Select/create EDI data sources".equals(((JDialog) w).getTitle()))
					dialog = true;
			}
		}
		assertTrue(splash);
		assertTrue(dialog);
	}
}
