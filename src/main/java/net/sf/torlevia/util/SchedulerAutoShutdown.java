package net.sf.torlevia.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;

/**
 * Stops the server after auto_shutdown.idle_minutes without activity, when auto_shutdown.enabled.
 * Activity (the commands and files of auto_shutdown.activity.*, and new sessions) resets the idle
 * time, and a running playback keeps it reset. The check runs once a minute.
 */
public class SchedulerAutoShutdown {
	private static final Logger logger = Logger.getLogger(SchedulerAutoShutdown.class.getName());
	private static final long CHECK_INTERVAL = 60 * 1000;
	private static SchedulerAutoShutdown scheduler = new SchedulerAutoShutdown();
	private static volatile long lastActivityTime = System.currentTimeMillis();

	public static SchedulerAutoShutdown getScheduler() {
		return scheduler;
	}

	public static void resetShutdownTime() {
		lastActivityTime = System.currentTimeMillis();
	}

	public void scheduleAutoShutdown() {
		if (!Configuration.isAutoShutdownEnabled()) {
			return;
		}
		resetShutdownTime();
		Timer timer = new Timer("SchedulerAutoShutdown", true);
		TimerList.add(timer);
		timer.schedule(new TimerTask() {
			public void run() {
				shutdownIfIdle();
			}
		}, CHECK_INTERVAL, CHECK_INTERVAL);
	}

	private void shutdownIfIdle() {
		if (Session.isPlaybackSessionExists()) {
			resetShutdownTime();
			return;
		}
		long idleMinutes = (System.currentTimeMillis() - lastActivityTime) / 60000;
		if (idleMinutes < Configuration.getAutoShutdownIdleMinutes()) {
			return;
		}
		logger.info("No activity for " + idleMinutes + " minutes: stopping the server.");
		Proxy.stopCurrentIntance();
		System.exit(0);
	}
}
