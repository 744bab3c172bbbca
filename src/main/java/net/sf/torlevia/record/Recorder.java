/*
 * Appends recorded script steps to a file and, when an accessor repository is enabled, keeps that
 * repository in step. start sets up the script file, the AR file, the AR header comment and the
 * include line. The multi-argument record methods first emit context steps (web context, mode,
 * domain, window) whenever these differ from the last recorded values, then substitute accessor
 * keys through the cached AccessorRepository, then append the step or insert it before the last
 * one. The context values and the repository cache are instance state shared across calls, so
 * steps must arrive in recording order, and nothing is written until start has succeeded or after
 * stop.
 */
package net.sf.torlevia.record;

import com.raltafen.audit.client.AuditEventType;
import com.raltafen.audit.client.Auditer;

import in.co.torlevia.distributed.Autoheal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.FixedQueue;
import net.sf.torlevia.util.Utils;

public class Recorder {
	/**
	 * Holds recent steps for getLastRecordedSteps; recordPrevious reorders its tail to match the
	 * file.
	 */
	protected FixedQueue lastRecordedSteps = new FixedQueue(50);
	/**
	 * Only set while record(String) is writing; stop closes it if it was left open.
	 */
	protected FileOutputStream out;
	boolean isStarted = false;
	protected static Logger logger = Configuration.getLogger("net.sf.torlevia.record.Recorder");
	protected File file = null;
	protected File fileObjRep = null;
	private String dir;
	private String relFilePath;
	private String arFilePath;
	private String arVersion;
	private boolean isAREnabled;
	/**
	 * These hold the last emitted context. Because applicationType starts as "BROWSER", a first
	 * step with a blank type still differs from it, emits _setMode("BROWSER") and stores "". A
	 * first blank domain or popup emits nothing.
	 */
	private String domain = "";
	private String popup = "";
	private String webcontext = "";
	private String applicationType = "BROWSER";
	private Session session;
	private boolean isJsonStep;
	/**
	 * Cache that is rebuilt whenever the requested path differs or, for a .csv file, the requested
	 * version differs.
	 */
	private AccessorRepository repo = null;
	/**
	 * Static, so the flag is shared by every Recorder instance.
	 */
	private static boolean isRecorderAR = true;
	public Recorder() {
	}

	public Recorder(Session session) {
		this.session = session;
	}

	public static boolean isRecorderAR() {
		return isRecorderAR;
	}

	public static void setRecorderAR(boolean isRecorderAR) {
		Recorder.isRecorderAR = isRecorderAR;
	}

	public void start(String fileName) {
		start(fileName, false, null, null);
	}

	/**
	 * The AR settings are assigned before the isStarted check, so calling start again while
	 * recording updates them but keeps the original script file.
	 */
	public void start(String fileName, boolean isAREnabled, String arFilePath, String version) {
		this.isAREnabled = isAREnabled;
		this.arFilePath = arFilePath;
		this.arVersion = version;
		logger.fine("Starting to write  to " + fileName + ".");
		if (isStarted) return;
		Configuration.createScriptsDirIfNeeded();
		file = new File(fileName).getAbsoluteFile();
		try {
			// An IOException from any check here leaves isStarted false, so later record calls
			// write nothing.
			Utils.validateFileAccess(fileName);
			if (isAREnabled) {
				Utils.validateFileAccess(arFilePath);
			}
			Utils.createNewFile(file);
			if(isInteractiveRun()){
				String origFileName = getScenarioLibName();
				if(!Utils.isBlankOrNull(origFileName)){
					Utils.validateFileAccess(origFileName);
				}
			}
			// Set before the AR block because record(String) below returns early while isStarted
			// is false, and the include line would otherwise be dropped.
			isStarted = true;
			if (isAREnabled) {
				fileObjRep = new File(arFilePath).getAbsoluteFile();
				Utils.createNewFile(fileObjRep);
				String temp = fileName.replace("\\", "/");
				if(isInteractiveRun()){
					String origFileName = getScenarioLibName();
					if(!Utils.isBlankOrNull(origFileName)){
						temp = origFileName.replace("\\", "/");
					}
				}
				String addCommentToARFile = "\n/* " + temp
						+ " */\n";
//				Updates the Script Name in AR
				if (!Utils.getfileDataIfExists(fileObjRep).contains("/* " + temp + " */")) {
					Utils.writeFile(addCommentToARFile, arFilePath, false);
				}

//				Include the AR file in the recorded script

				if(!isInteractiveRun()){
					String relativePath = Utils.makePathOSIndependent(Utils.getRelativePath(arFilePath, fileName));
					String include = "_include(\"" + relativePath + "\");";
					// A .csv repository is included with its version. Example: relative path
					// "ar/x.csv" and version "2" give _includeAR("ar/x.csv", "2");.
					if (arFilePath.indexOf(".csv") != -1) {
						include = "_includeAR(\"" + relativePath + "\", \"" + version + "\");";
					}
					// Skipped when the script already contains the same include, which avoids
					// duplicates on an existing file.
					if (!Utils.getfileDataIfExists(file).contains(include)) {
						 record(include);
					}
				}
			}
			Auditer.log(AuditEventType.RECORD_START,"fileName:" + fileName + ",isAREnabled:" + isAREnabled + ",arFilePath" + arFilePath + ",arVersion" + version);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		
	}

	public String getIsOREnabled() {
		if (this.isAREnabled) {
			return "true";
		} else {
			return "false";
		}
	}

	public String getFileARContent(String path) {
		return getFileARContent(path,null,false);
	}
	public String getFileARContent(String path, String version, boolean accessorInJsonFormat) {
		String filePath = path != null ? path : arFilePath;
		// A version counts only when it is neither null nor the string "null", and only for .csv
		// paths. A null path falls back to the AR path given to start.
		if (repo == null || !repo.getARFilePath().equals(filePath)
				|| ((version != null && !version.equals("null"))
						&& repo.getARFilePath().endsWith(".csv") && (repo.getARFileVersion() == null
						|| !repo.getARFileVersion().equals(version)))) {
			repo = new AccessorRepository(filePath, version);
		}
		return repo.getFileARContentAsJson(accessorInJsonFormat);
	}

	public String getARValue(String filePath, String key) {
		// Unlike getARKey, a null filePath is not replaced by the start path here; a missing key
		// gives "".
		if (repo == null || !repo.getARFilePath().equals(filePath)) {
			repo = new AccessorRepository(filePath);
		}
		String val = repo.getValue(key);
		return val != null ? val : "";
	}

	public String getARKey(String filePath, String value) {
		try {
			if(filePath == null) {
				filePath = arFilePath;
			}
			if (repo == null || !repo.getARFilePath().equals(filePath)) {
				repo = new AccessorRepository(filePath);
			}
			String key = repo.getKey(value);
			return key != null ? key : "";
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return "";
		}
	}

	public void changeAREntry(String filePath, String key, String oldValue, String newValue) {
		if(filePath == null) {
			filePath = arFilePath;
		}
		if (repo == null || !repo.getARFilePath().equals(filePath)) {
			repo = new AccessorRepository(filePath);
		}
		// Passes true for isPersist, so the change is written to the file straight away.
		repo.modifyARs(key, oldValue, newValue, true);
	}

	public void stop() {
		logger.fine("Stopping.");
		if (!isStarted) return;
		try {
			if(out!=null){
				out.close();
			}
			// Later record calls are ignored, and a new start may point the recorder at another
			// file.
			isStarted = false;
			Auditer.log(AuditEventType.RECORD_STOP,"");
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public boolean isRecording() {
		return isStarted;
	}

	public void record(String step, String domain, String popup, String webcontext, String applicationType, boolean isPrevious) {
		// Defaults recordAR to true, so the step always goes through accessor recording when AR is
		// on.
		record(step, domain, popup, webcontext, applicationType, isPrevious, true, null);
	}

	public void record(String step, String domain, String popup, String webcontext, String applicationType, boolean isPrevious, boolean recordAR, String arValue) {
		// Context steps are written first so that they come before the step they apply to.
		if (isJsonStep()) {
			recordCommonJson(domain, popup, webcontext, applicationType);
		} else {
			recordCommon(domain, popup, webcontext, applicationType);
		}
		if (isAREnabled) {
			if (repo == null  || !repo.getARFilePath().equals(arFilePath) || (arVersion != null && !arVersion.equals("null")
							&& repo.getARFilePath().endsWith(".csv") && (repo.getARFileVersion() == null || !repo.getARFileVersion().equals(arVersion)))) {
				repo = new AccessorRepository(arFilePath, arVersion);
			}
			if(recordAR){
				step = recordARAndGetARModifiedStep(step, isInteractiveRun());
			} else {
				String arKey = repo.getKey(arValue);
				if(Utils.isBlankOrNull(arKey)){
					step = recordARAndGetARModifiedStep(step, isInteractiveRun());
				} else {
					step = step.replace(arValue, arKey);
				}
			}
		}

		// isPrevious places the step before the current last line instead of after it.
		if (isPrevious) {
			recordPrevious(step);
		} else {
			record(step);
		}
	}

	public void record(String step, String domain, String popup, String webcontext, String applicationType, boolean isPrevious, boolean recordAR, String arValue, String elAccessor_ah, String elInfoValue_ah) {
		record(step, domain, popup, webcontext, applicationType, isPrevious, recordAR, arValue);
		// Element info is saved only when a script file is set and both values are non-null, using
		// the paths given to setDir and setRelFilePath.
		if(file==null) return;
		if(elAccessor_ah!= null && elInfoValue_ah!= null){
			Autoheal.saveElInfo(Autoheal.getAutohealFilePath(dir, relFilePath), elAccessor_ah, elInfoValue_ah);
		}
		
	}
	public String recordARAndGetARModifiedStep(String step, boolean isInteractiveRun) {
		// Interactive runs return the step unchanged, without writing to the repository.
		return isInteractiveRun ? step : recordARAndGetARModifiedStep(step);
	} 

	public String recordARAndGetARModifiedStep(String step) {

		if (repo == null || !repo.getARFilePath().equals(arFilePath) || ((arVersion != null && !arVersion.equals("null")) && repo.getARFilePath().endsWith(".csv")
				&& (repo.getARFileVersion() == null || !repo.getARFileVersion().equals(arVersion)))) {
			repo = new AccessorRepository(arFilePath, arVersion);
		}
		// Writes the repository statement for this step first, then reloads the repository so that
		// getARModifiedScriptStep can see the new entry.
		recordCommon(repo.getARStep(step));
		repo.refreshARContents(arFilePath, arVersion);
		step = repo.getARModifiedScriptStep(step);
		return step;
	}

	private void recordCommon(String domain, String popup, String webcontext, String applicationType) {
		// Null and the string "undefined" are both treated as empty, so they compare equal to a
		// stored blank value.
		if (domain == null || domain.equals("undefined"))
			domain = "";
		if (popup == null || popup.equals("undefined"))
			popup = "";
		if (applicationType == null  || applicationType.equals("undefined"))
			applicationType = "";
		if (webcontext == null || webcontext.equals("undefined"))
			webcontext = "";
		// A cleared web context is remembered here and its stop step is written last, after any
		// mode, domain and window steps.
		boolean webContextStopRecord = false;
		if (!this.webcontext.equals(webcontext)) {
			this.webcontext = webcontext;
			String webcontextCmd = "";
			if (Utils.isBlankOrNull(webcontext)) {
				webContextStopRecord = true;
			}else{
				// IOS_WEBVIEW starts the web context with no argument.
				if(applicationType.equals("IOS_WEBVIEW")){
					webcontextCmd = "_mStartWebContext();";
				}else{
					webcontextCmd = "_mStartWebContext(\"" + Utils.escapeDoubleQuotesAndBackSlashes(webcontext) + "\");";
				}
				record(webcontextCmd);
			}
		}

		if (!this.applicationType.equals(applicationType)) {
			this.applicationType = applicationType;
			String applicationTypeCmd = "";
			if (Utils.isBlankOrNull(applicationType)) {
				applicationTypeCmd = "_setMode(\"BROWSER\");";
			} else if (applicationType.equals("WINDOWS")) {
				// For WINDOWS with no popup a window reset follows. Example: "WINDOWS" and popup
				// "" give _setMode("WINDOWS"); then _selectWindow(); on the next line.
				applicationTypeCmd = "_setMode(\"" + applicationType + "\");"
						+ (popup.equals("") ? "\n_selectWindow();" : "");
			} else if (applicationType.equals("SAP")) {
				// SAP mode is always followed by launching the SAP GUI.
				applicationTypeCmd = "_setMode(\"" + applicationType
						+ "\");\n_launchSAPGUI();";
			} else {
				applicationTypeCmd = "_setMode(\"" + applicationType + "\");";
			}
			record(applicationTypeCmd);
		}

		if (!this.domain.equals(domain)) {
			this.domain = domain;
			String domainCmd = "";
			if (Utils.isBlankOrNull(domain)) {
				domainCmd = "_selectDomain();";
			} else {
				domainCmd = "_selectDomain(\"" + Utils
						.escapeDoubleQuotesAndBackSlashes(domain) + "\");";
			}
			record(domainCmd);
		}
		// Runs after the mode switch, so a popup change is written after any _selectWindow(); that
		// the WINDOWS branch adds.
		if (!this.popup.equals(popup)) {
			this.popup = popup;
			String popupCmd = "";
			if (Utils.isBlankOrNull(popup)) {
				popupCmd = "_selectWindow();";
			} else {
				popupCmd = "_selectWindow(\"" + Utils
						.escapeDoubleQuotesAndBackSlashes(popup) + "\");";
			}
			record(popupCmd);
		}

		if(webContextStopRecord){
			String webcontextCmd = "_mStopWebContext();";
			record(webcontextCmd);
		}
	}

	/**
	 * Makes the same decisions as recordCommon, but each event is a one-line JSON object. Example:
	 * type "SAP" gives {"event":"_setMode", "value":"SAP"} and then {"event":"_launchSAPGUI"} on
	 * the next line.
	 */
	private void recordCommonJson(String domain, String popup, String webcontext, String applicationType) {
		if (domain == null || domain.equals("undefined"))
			domain = "";
		if (popup == null || popup.equals("undefined"))
			popup = "";
		if (applicationType == null  || applicationType.equals("undefined"))
			applicationType = "";
		if (webcontext == null || webcontext.equals("undefined"))
			webcontext = "";
		boolean webContextStopRecord = false;
		if (!this.webcontext.equals(webcontext)) {
			this.webcontext = webcontext;
			if (Utils.isBlankOrNull(webcontext)) {
				webContextStopRecord = true;
			}else{
				String webcontextCmd = "{\"event\":\"_mStartWebContext\"";
				if(!applicationType.equals("IOS_WEBVIEW")){
					webcontextCmd +=   ", \"value\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(webcontext) + "\"";
				}
				webcontextCmd  += "}";
				record(webcontextCmd);
			}
		}

		if (!this.applicationType.equals(applicationType)) {
			this.applicationType = applicationType;
			String applicationTypeCmd = "{\"event\":\"_setMode\"";
			if (Utils.isBlankOrNull(applicationType)) {
				applicationTypeCmd += ", \"value\":\"BROWSER\"";
			} else  {
				applicationTypeCmd += ", \"value\":\"" + applicationType + "\"";
				if (applicationType.equals("WINDOWS")) {
					// The closing brace and a second object are built in, so the shared closing
					// brace at the end finishes the _selectWindow event.
					applicationTypeCmd  += (popup.equals("") ? "}\n{\"event\":\"_selectWindow\"" : "");
				} else if (applicationType.equals("SAP")) {
					applicationTypeCmd  += "}\n{\"event\":\"_launchSAPGUI\"";
				}
			}
			applicationTypeCmd  += "}";
			record(applicationTypeCmd);
		}

		if (!this.domain.equals(domain)) {
			this.domain = domain;
			String domainCmd = "{\"event\":\"_selectDomain\"";
			// A blank domain or popup gives an event with no value field.
			if (!Utils.isBlankOrNull(domain)) {
				domainCmd += ", \"value\":\"" + Utils
						.escapeDoubleQuotesAndBackSlashes(domain) + "\"";
			}
			domainCmd  += "}";
			record(domainCmd);
		}
		if (!this.popup.equals(popup)) {
			this.popup = popup;
			String popupCmd = "{\"event\":\"_selectWindow\"";
			if (!Utils.isBlankOrNull(popup)) {
				popupCmd += ", \"value\":\"" + Utils
						.escapeDoubleQuotesAndBackSlashes(popup) + "\"";
			}
			popupCmd  += "}";
			record(popupCmd);
		}

		if(webContextStopRecord){
			String webcontextCmd = "{\"event\":\"_mStopWebContext\"}";
			record(webcontextCmd);
		}
	}

	private void recordCommon(String arContent) {
		if (isAREnabled) {
			// Failures are logged so that a repository error does not stop the step itself from
			// being recorded.
			try {
				repo.putContents(arContent);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	public void record(String cmd) {
		if (!isStarted) return;
		if (cmd == null || "null".equals(cmd))	return;
		if (file == null)	return;
		logger.fine("Record:" + cmd);
		try {
			// The file is reopened in append mode and closed on each call, so no handle stays open
			// between steps.
			out = new FileOutputStream(file, true);
			out.write(cmd.getBytes("UTF8"));
			out.write("\n".getBytes());
			out.close();
			out = null;
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					logger.warning(Utils.getStackTraceString(e2));
				}
				out = null;
			}
		}
		// The step is added to the queue even if the write failed.
		lastRecordedSteps.add(cmd);
	}

	public void recordPrevious(String cmd) {
		if (!isStarted) return;
		if (cmd == null || "null".equals(cmd))	return;
		if (file == null)	return;
		logger.fine("Record:" + cmd);
		// The whole file is read, trimmed and rebuilt with cmd before its last line. Example:
		// "a\nb" with cmd "c" gives "a\nc\nb\n"; a single line "a" gives "c\na\n".
		String content = Utils.readFileAsString(file).trim();
		content = content.replace("\r\n", "\n").replace("\r", "\n");
		if (content.indexOf("\n") == -1) {
			content = cmd + "\n" + content + "\n";
		} else {
			int ix = content.lastIndexOf("\n") + 1;
			content = content.substring(0, ix) + cmd + "\n"	+ content.substring(ix) + "\n";
		}
		try {
			Utils.writeFile(content.getBytes("UTF8"), file, true);
		} catch (UnsupportedEncodingException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		if (lastRecordedSteps.isEmpty()) {
			lastRecordedSteps.add(cmd);
			return;
		}
		// The queue is reordered the same way as the file: cmd goes in before the last item.
		String lastStep = lastRecordedSteps.getAndRemoveLastItem();
		lastRecordedSteps.add(cmd);
		lastRecordedSteps.add(lastStep);
	}
	public String getLastRecordedSteps() {
		return lastRecordedSteps.toString();
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getDir() {
		return this.dir;
	}

	public void setRelFilePath(String relFilePath) {
		this.relFilePath = relFilePath;
	}

	public String getRelFilePath() {
		return this.relFilePath;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFile() {
		return file.toString();
	}

	public String fixFileName(String fileName) {
		// ".sah" is added only when the name contains no dot anywhere. Example: "login" gives
		// "login.sah", while "v1.2/login" stays as it is.
		if (fileName.indexOf(".") == -1)
			fileName = fileName + ".sah";
		return fileName;
	}

	public String getARFilePath() {
		return this.arFilePath;
	}
	
	public AccessorRepository getAccessorRepository() {
		return repo;
	}
	
	public void setAccessorRepository(AccessorRepository repo) {
		this.repo = repo;
	}
	
	public boolean isAREnabled() {
		return this.isAREnabled;
	}

	public boolean isInteractiveRun() {
		// False when there is no session.
		return session != null && session.isInteractiveRun(); 
	}
	
	/*
	* If __scenarioInteractiveRecordingFileName__ is defined in session, original file is in interactive scenario run.
	* And, variable value should be given precedence to normalise interactive run 
	* file, else loaded file should be given precedence, as loaded file may have other .sah files included
	*/
	protected String getScenarioLibName(){
		// Empty when there is no session; callers test the result with Utils.isBlankOrNull, so a
		// missing variable and an empty one are treated alike.
		String libFileName = "";
		if(session != null){
			libFileName = session.getVariable("__scenarioInteractiveRecordingFileName__");
		}
		return libFileName;
	}

	public boolean isJsonStep() {
		return isJsonStep;
	}

	public void setJsonStep(boolean isJsonStep) {
		this.isJsonStep = isJsonStep;
	}
	
}
