/*
 * Sends a status email every few minutes until a suite's status becomes SUCCESS or FAILURE. The
 * status is read from Master for distributed runs and from the Session otherwise. Every armed
 * timer is kept in a static list so that stopAllEmailTimers can cancel all of them.
 */
package net.sf.torlevia.util;

import in.co.torlevia.command.Master;
import in.co.torlevia.report.ReportHelper2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;

public class TriggerEmailTimer {
	private String suiteReportId;
	private Properties emailProp;
	String sessionId;
	boolean drun;
	long time = 0;
	public static ArrayList<Timer> timers = new ArrayList<Timer>();
	/**
	 * Each instance owns one Timer, so it has its own background thread.
	 */
	private Timer timer = new Timer();

	public TriggerEmailTimer(String suiteReportId, Properties emailProp, String sessionId, boolean drun, long time) {
		this.suiteReportId = suiteReportId;
		this.emailProp = emailProp;
		this.sessionId = sessionId;
		this.drun = drun;
		// Converts minutes to milliseconds, so 5 becomes 300000.
		this.time = time * 60 * 1000;
	}

	public TriggerEmailTimer(String suiteReportId, String emailProp, String sessionId, boolean drun, long time) {
		this.suiteReportId = suiteReportId;
		this.emailProp = new Properties();
		try {
			this.emailProp.load(new StringReader(emailProp));
		} catch (Exception e) {
			// If the text cannot be loaded as properties, the configured default email properties
			// are used instead.
			this.emailProp = Configuration.getDefaultEmailProperty();
		}
		this.sessionId = sessionId;
		this.drun = drun;
		this.time = time * 60 * 1000;
	}

	public void trigger() {
		// The first email goes out after one interval, not at once. A Timer that was cancelled
		// cannot be armed again.
		timer.scheduleAtFixedRate(new callEmailTrigger(), time, time);
		timers.add(timer);
		TimerList.add(timer);
	}

	public static void stopAllEmailTimers() {
		for (Timer t : timers) {
			t.cancel();
			t.purge();
		}
		timers.clear();
	}

	public void stopEmailTimer() {
		timer.cancel();
		timer.purge();
	}

	class callEmailTrigger extends TimerTask {

		@Override
		public void run() {

			String status = "";
			if (drun) {
				status = Master.getStatus(sessionId);
			} else {
				Session session = Session.getInstance(sessionId);
				status = session.getStatus().toString();
			}
			// A finished status stops this instance's timer without sending a final email; any
			// other status sends one.
			if ("SUCCESS".equalsIgnoreCase(status) || "FAILURE".equalsIgnoreCase(status)) {
				timer.cancel();
				timer.purge();
			} else {
				System.out.println("Trigger Email Timer for status" + status);
				ReportHelper2.callTriggerEmailThread(suiteReportId, status, emailProp);
			}

		}

	}
}
