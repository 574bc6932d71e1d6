package at.ac.tuwien.ediminer.correlator;

import at.ac.tuwien.ediminer.edifact.EdifactMessages;

/**
 * Prints the progress to the console, one line per 10% step.
 */
public class Progress implements EdifactMessages.ProgressCallback {

	private int lastStep = -1;

	@Override
	public void callback(float percentage) {
		int step = (int) (percentage * 10);
		// Only a change of the step is printed, so a new run starting over at 0 is shown again.
		if (step != lastStep) {
			lastStep = step;
			System.out.println((step * 10) + "%");
		}
	}
}
