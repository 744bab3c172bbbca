package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Every Timer the server starts, so that shutting the proxy down can cancel them all.
 */
public class TimerList {
	private static List<Timer> timers = new ArrayList<Timer>();

	public static synchronized void add(Timer timer) {
		timers.add(timer);
	}

	public static synchronized void clearAll() {
		for (Timer timer : timers) {
			timer.cancel();
			timer.purge();
		}
		timers.clear();
	}
}
