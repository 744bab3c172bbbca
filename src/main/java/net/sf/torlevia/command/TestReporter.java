/*
 * Records step results, generic key/value entries and browser diagnosis results sent over HTTP
 * into the report held by the session's script runner. It also copies any referenced screenshot or
 * artifact files into the images directory. Each entry point reads request parameters and returns
 * without effect when the session has no script runner or the runner has no report. A step result
 * takes the runner's current counter as its step id, and the copied file's name uses the same
 * number, so the report entry and its file line up.
 */
package net.sf.torlevia.command;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

public class TestReporter {
    
	private static final Logger logger = Logger.getLogger(TestReporter.class.getName());

    /**
     * Reads the request parameters and passes them to the overload below, which holds all the
     * logic.
     */
    public void logTestResult(HttpRequest request) {
        Session session = request.session();
    	String msg = request.getParameter("msg");
        String type = request.getParameter("type");
        String debugInfo = request.getParameter("debugInfo");
        String failureMsg = request.getParameter("failureMsg");
    	String image = request.getParameter("image");
    	logTestResult(session, msg, type, debugInfo, failureMsg, image);
    }
    
    public void logTestResult(Session session, String msg, String resultType, String debugInfo, String failureMsg, String image){
        ScriptRunner scriptRunner = session.getScriptRunner();
        // resultType may carry extra data after a '$'. Only the part before the first '$' decides
        // the handling, while the full string is still stored in the report; for example,
        // "artifact$x" gives type "artifact".
        String[] arrData = resultType.split("\\$");
        String type = arrData[0];
        // ERROR results are dropped entirely when the runner has default error logging turned off.
        if (scriptRunner == null || ("ERROR".equalsIgnoreCase(type) && !scriptRunner.isDefaultErrorLoggingEnabled())) {
            return;
        }
        Report report = scriptRunner.getReport();
        if (report == null) return;
        int stepId = scriptRunner.getCounter();
        report.addResult(SahiScript.stripSahiFromFunctionNames(msg), resultType, debugInfo, failureMsg, stepId);
        String scriptReportId = session.getScriptInfo().getScriptReportId();
        // For artifacts, image is a path pattern resolved against the current include path. Every
        // matching file is copied and the copied names are joined with commas; for example, two
        // matches at step 7 for report id R give "R_7_a.log,R_7_b.log".
        if("artifact".equalsIgnoreCase(type)) {
        	ArrayList<String> files = new ArrayList<String>();
        	ScriptHelper.getPathsFromRegex(scriptRunner.getCurrentIncludePath(), image, files);
        	String copiedFileNames = "";
        	for (int i = 0; i < files.size(); i++) {
				String file = files.get(i);
				String copiedFileName = copyFileToImageDir(scriptRunner, scriptReportId, file.toString(), stepId);
				copiedFileNames += copiedFileName;
				if(i != files.size() -1) copiedFileNames += ",";
			}
    		report.setScreenShot(stepId+"", copiedFileNames, type);
        }
        else if (!Utils.isBlankOrNull(image)) {
            String copiedImageName = copyFileToImageDir(scriptRunner, scriptReportId, image, stepId);
            report.setScreenShot(stepId+"", copiedImageName, type);
        }
    }

    public void logGenericEntity(HttpRequest request) {
    	Session session = request.session();
    	ScriptRunner scriptRunner = session.getScriptRunner();
    	if (scriptRunner == null) {
    		return;
    	}
    	Report report = scriptRunner.getReport();
    	if (report != null) {
    		// Appending "::" and the suite id scopes the entity type to the current suite; for
    		// example, "metric" in suite "s1" becomes "metric::s1".
    		String type = request.getParameter("type") + "::" + session.getSuiteInfo().suiteId();
    		String key = request.getParameter("key");
    		String value = request.getParameter("value");
    		report.addToGenericEntityTable(type, key, value);
    		return;
    	}
    }
    
    public void logDiagnoseResult(HttpRequest request){
        Session session = request.session();
        ScriptRunner scriptRunner = session.getScriptRunner();
        if (scriptRunner == null) {
            return;
        }
        Report report = scriptRunner.getReport();
        if (report == null) return;
        String msg = request.getParameter("browserDiagnosis");
        // When system diagnosis is enabled, an OS-specific script from the user bin directory runs
        // with a 300000 ms (five minute) limit, and its output is appended after " | ". If the
        // script throws, the browser diagnosis alone is still recorded.
        if (Configuration.isScriptSystemDiagnoseEnabled()) {
        	String command = "";
        	if (Utils.isWindows()) {
        		command = "cmd /C " + Configuration.getAbsoluteUserPath("bin/system_diagnose.bat");
        	} else if (Utils.isLinux()) {
    			command = "sh " + Configuration.getAbsoluteUserPath("bin/system_diagnose_linux.sh");
        	} else if (Utils.isMac()) {
    			command = "sh " + Configuration.getAbsoluteUserPath("bin/system_diagnose_mac.sh");
        	}
        	try {
				msg += " | " + Utils.executeCommand(command, true, 300000L);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
        }
        report.addResult(msg, request.getParameter("type"), request.getParameter("debugInfo"), null, scriptRunner.getCounter());
    }

	/**
	 * Copies the file to the images directory as reportId_stepId_originalName; for example,
	 * "shot.png" for report R at step 3 becomes "R_3_shot.png". A copy failure is only logged, and
	 * the new name is returned either way.
	 */
	private String copyFileToImageDir(ScriptRunner scriptRunner, String scriptReportId, String image, int stepId) {
		String imagePath = resolvePath(scriptRunner, image);
		String imageName = new File(imagePath).getName();
		String imageNameInImageDir = scriptReportId +"_" +stepId+"_" + imageName;
		String targetPath = Utils.concatPaths(Configuration.getImagesDir(), imageNameInImageDir);
		try {
			FileUtils.copyFile(imagePath, targetPath);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return imageNameInImageDir;
	}

	private String resolvePath(ScriptRunner scriptRunner, String refImage) {
		return scriptRunner.resolvePathRelativeToInclude(refImage);
	}
}
