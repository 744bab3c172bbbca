package net.sf.torlevia.report;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An open group of steps (between GROUP_START and GROUP_END). Its start step is found again by
 * the marker, so that a timeout or user abort inside the group can replace it with the status.
 */
public class GroupSummary {
	private String id;
	private String description;
	private Date startTime;
	private String scriptName;
	private String markerTestCaseStart = "";

	/** "[id] description" sets both; a message without the brackets is the description alone. */
	public void setIdAndDescription(String msg) {
		Matcher matcher = Pattern.compile("\\[(.*?)\\](.*)").matcher(msg);
		if (matcher.find()) {
			id = matcher.group(1).trim();
			description = matcher.group(2).trim();
		} else {
			description = msg;
		}
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public void setMarkerTestCaseStart(String markerTestCaseStart) {
		this.markerTestCaseStart = markerTestCaseStart;
	}

	public String getMarkerTestCaseStart() {
		return markerTestCaseStart;
	}
}
