/*
 * Stand-in for a class of the flowcharts server (the host that TfcServerStarter runs from
 * flowcharts/flowcharts.war, which is not here). TFCProject loads it by reflection to make suites
 * and scripts from a project's flowcharts. This stand-in makes none: each method answers, as
 * JSON, what was asked for (its kind and the request's parameters), or "failure" when no project
 * is named.
 */
package com.jungligeek.testpaths.scripts;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class TFCSuiteUtils {
	private static final TFCSuiteUtils instance = new TFCSuiteUtils();

	public static TFCSuiteUtils getInstance() {
		return instance;
	}

	public String createProjectSuite(Map<String, String> parameters) {
		return answer("projectSuite", parameters);
	}

	public String createFlowChartSuite(Map<String, String> parameters) {
		return answer("flowChartSuite", parameters);
	}

	public String createPathSuite(Map<String, String> parameters) {
		return answer("pathSuite", parameters);
	}

	public String createPathScript(Map<String, String> parameters) {
		return answer("pathScript", parameters);
	}

	public String createLaunchScript(Map<String, String> parameters) {
		return answer("launchScript", parameters);
	}

	public String createValidValidationPathSuite(Map<String, String> parameters) {
		return answer("validValidationPathSuite", parameters);
	}

	private String answer(String kind, Map<String, String> parameters) {
		if (Utils.isBlankOrNull(parameters.get("pName"))) return "failure";
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("kind", kind);
		json.put("parameters", parameters);
		return Utils.toJSON(json);
	}
}
