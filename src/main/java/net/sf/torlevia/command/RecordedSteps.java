package net.sf.torlevia.command;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps recorded step-wise in a session, in order. The steps not yet fetched can be read
 * once; the texts join the steps with the divider __xxSAHIDIVIDERxx__.
 */
public class RecordedSteps {
	private static final String DIVIDER = "__xxSAHIDIVIDERxx__";
	private List<String> steps = new ArrayList<String>();
	private int fetched = 0;

	public synchronized void record(String step) {
		steps.add(step);
	}

	public synchronized List<String> getAllSteps() {
		return steps;
	}

	public synchronized void setAllStep(List<String> steps) {
		this.steps = steps;
	}

	/** The steps recorded since the last call. */
	public synchronized String getNewStepsAsString() {
		String newSteps = String.join(DIVIDER, steps.subList(Math.min(fetched, steps.size()), steps.size()));
		fetched = steps.size();
		return newSteps;
	}

	public synchronized String getAllStepsAsString() {
		return String.join(DIVIDER, steps);
	}

	public synchronized void clear() {
		steps = new ArrayList<String>();
		fetched = 0;
	}
}
