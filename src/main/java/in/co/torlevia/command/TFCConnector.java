/*
 * HTTP command handlers for the editor, controller, recorder, projects and metadata. Most handlers
 * take an HttpRequest, pass it to a helper such as Master, EditorUI, ControllerUI, Recorder,
 * Player, REST, ImageIdentificationUI or the TFCProject singleton, and wrap the result in
 * AccessControlAllowAllResponse. The class keeps no fields of its own, so each handler builds
 * fresh helper objects per call. State that lasts between requests sits in
 * TFCProject.getInstance(), such as the selected scripts directory read and written by the
 * script-dir handlers. Error handling differs by handler: some catch exceptions and turn them into
 * a text body, some return an empty response, and the rest let exceptions propagate to the caller.
 */
package in.co.torlevia.command;

import in.co.torlevia.metadata.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.sf.torlevia.command.ControllerUI;
import net.sf.torlevia.command.ImageIdentificationUI;
import net.sf.torlevia.command.Player;
import net.sf.torlevia.command.Recorder;
import net.sf.torlevia.command.SahiEndPoint;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Stateless dispatcher: no handler reads state set by another handler in this class, so they can
 * be called in any order, except that getCurrentScriptDir reflects earlier setCurrentScriptDir
 * calls through the TFCProject singleton.
 */
public class TFCConnector {
	public HttpResponse startSingleSession(HttpRequest request) {
		// Any exception from Master is not caught here and propagates, unlike stopSingleSession
		// and killSingleSession below.
		return new AccessControlAllowAllResponse(new Master().startSingleSession(request));
	}

	public HttpResponse stopSingleSession(HttpRequest request) {
		try {
			// The Master result is not used; success is signalled only by the empty response at
			// the end.
			new Master().stopSingleSession(request);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure still comes back as a normal wrapped response, so a client must inspect
			// the body. For example, an exception with message "no session" yields the body
			// "Error: no session". If getMessage() is null, the body reads "Error: null".
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("Error: " + e.getMessage()));
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse killSingleSession(HttpRequest request) {
		try {
			// Same pattern as stopSingleSession: the error text is returned in the body instead of
			// being thrown.
			new Master().killSingleSession(request);
		} catch (Exception e) {
			e.printStackTrace();
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("Error: " + e.getMessage()));
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse executeTestInSingleSession(HttpRequest request) {
		return new AccessControlAllowAllResponse(new Master().executeTestInSingleSession(request));
	}

	public HttpResponse isSingleSessionRunning(HttpRequest request) {
		return new AccessControlAllowAllResponse(new Master().isSingleSessionRunning(request));
	}

	public HttpResponse execute(HttpRequest request) {
		// Whatever runNonDistributed produces is discarded, and the caller always gets an empty
		// response when no exception is thrown.
		new Master().runNonDistributed(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse runSuite(HttpRequest request) {
		// In playback-only mode the suite is silently skipped, yet the same empty response is
		// returned, so a client cannot tell a skipped run from a started one.
		if (!Configuration.isSahiPlaybackOnlyEnabled()) {
			new EditorUI().runNonDistributed(request);
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getMessageToController(HttpRequest request) {
		return new AccessControlAllowAllResponse(new ControllerUI().getMessageToController(request));
	}

	public HttpResponse setMessageFromController(HttpRequest request) {
		// The message is handed to ControllerUI and the reply carries nothing back;
		// getMessageToController is the read side.
		new ControllerUI().setMessageFromController(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse executeSnippet(HttpRequest request) {
		return new AccessControlAllowAllResponse(new Player().executeSnippet(request));
	}

	public HttpResponse startRecording(HttpRequest request) {
		return new AccessControlAllowAllResponse(new Recorder().start(request));
	}

	public HttpResponse stopRecording(HttpRequest request) {
		// The stop result is not returned; recorded steps are fetched separately through
		// getAllRecordedStepsAndDeleteFile.
		new Recorder().stop(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse isAIAssistEnabled(HttpRequest request) {
		// This Configuration is the net.sf.torlevia.command class, written out in full because the
		// imported Configuration is the net.sf.torlevia.config one.
		return new AccessControlAllowAllResponse(net.sf.torlevia.command.Configuration.isAIAssistEnabled(request));
	}

	public HttpResponse getAllRecordedStepsAndDeleteFile(HttpRequest request) {
		// Going by the Recorder method name, reading the steps also removes the file, so a second
		// call may not return the same steps.
		return new AccessControlAllowAllResponse(new Recorder().getAllStepsAndDeleteFile(request));
	}

	public HttpResponse getTFCEngineVersion(HttpRequest request) {
		// Builds a one-field JSON object by hand; Utils.toJSON turns Versions.version into its
		// JSON form so the body stays valid JSON.
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("{\"version\": " + Utils.toJSON(Versions.version) + "}"));
	}

	public HttpResponse sendRestRequest(HttpRequest request) {
		// The three REST handlers share one pattern: a new REST helper per call and its result
		// wrapped unchanged.
		return new AccessControlAllowAllResponse(new REST().sendRequest(request));
	}

	public HttpResponse getOauth1Header(HttpRequest request) {
		return new AccessControlAllowAllResponse(new REST().getAuthValue(request));
	}

	public HttpResponse refreshAccessToken(HttpRequest request) {
		return new AccessControlAllowAllResponse(new REST().refreshAccessToken(request));
	}

	// ------- Integrations -------------

	public HttpResponse launchBrowser(HttpRequest request) {
		try {
			// The empty response is returned inside the try, so reaching it means launchBrowser
			// completed without throwing.
			new REST().launchBrowser(request);
			return new AccessControlAllowAllResponse();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures come back as an "Error: " body, matching stopSingleSession.
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("Error: " + e.getMessage()));
		}
	}

	public HttpResponse getBrowsersList(HttpRequest request) {
		// Unlike the other handlers, this response is returned as SahiEndPoint builds it and is
		// not wrapped in AccessControlAllowAllResponse.
		return new SahiEndPoint().getBrowserList(request);
	}

	// ------- Mobile(Android & IOS) -------------

	public HttpResponse getInstalledPackagesInAndroidDevice(HttpRequest request) {
		// The Android and iOS lookups both go through ControllerUI and return its response
		// wrapped.
		return new AccessControlAllowAllResponse(new ControllerUI().getInstalledPackagesInAndroidDevice(request));
	}

	public HttpResponse getAppsHistoryFromIOSDevice(HttpRequest request) {
		return new AccessControlAllowAllResponse(new ControllerUI().getAppsHistoryFromIOSDevice(request));
	}

	// -------- TFC Engine

	public HttpResponse checkNewTFCEngineVersion(HttpRequest request) {
		try {
			// The version check result is wrapped as is when it succeeds.
			return new AccessControlAllowAllResponse(VersionUpdater.checkNewVersions(request));
		} catch (Exception e) {
			e.printStackTrace();
			// A failed check returns an empty response with no error text, so a client sees the
			// same reply as when there is no content to report.
			return new AccessControlAllowAllResponse();
		}
	}

	// --------- Filesystem TFC
	public HttpResponse getFilesystemProjects(HttpRequest request) {
		// The filesystem handlers all go through the TFCProject singleton, so they share its
		// state, including the selected scripts directory.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getFilesystemProjects(request));
	}

	public HttpResponse getFileSystemProjectByName(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getFileSystemProjectByName(request));
	}

	public HttpResponse getFileSystemProjectByNameAndScriptDir(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getFileSystemProjectByNameAndScriptDir(request));
	}

	public HttpResponse getArtifactFromFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactFromFilesystem(request));
	}

    public HttpResponse getEnvsForDataset(HttpRequest request) {
		// Dataset environment lookups and the merge-conflict checks below pass the request through
		// untouched; parameter parsing happens in TFCProject.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getEnvsForDataset(request));
	}

	public HttpResponse getEnvsMergerConflict(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getEnvsMergerConflict(request));
	}

	public HttpResponse isEnvsHaveMergeConflict(HttpRequest request)  {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().isEnvsHaveMergeConflict(request));
	}

	public HttpResponse createNewDatasetEnv(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createNewDatasetEnv(request));
	}

	public HttpResponse verifyFileConflictType(HttpRequest request)  {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().verifyFileConflictType(request));
	}

	public HttpResponse getArtifactsByTypeFromFilesystem(HttpRequest request)  {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactsByTypeFromFilesystem(request));
	}

	public HttpResponse getAllArtifactNamesOfType(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllArtifactNamesOfType(request));
	}

	public HttpResponse getAllArtifactNames(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllArtifactNames(request));
	}

	public HttpResponse getProjectFlowchartCount(HttpRequest request)  {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getProjectFlowchartCount(request));
	}

	public HttpResponse saveArtifactToFilesystem(HttpRequest request) {
		// The save, rename and delete handlers change files through TFCProject and return its
		// response, including any error content it builds.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().saveArtifactToFilesystem(request));
	}

	public HttpResponse renameArtifactOnFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().renameArtifactOnFilesystem(request));
	}

	public HttpResponse saveScriptToFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().saveScriptToFilesystem(request));
	}

	public HttpResponse deleteArtifactFromFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().deleteArtifactFromFilesystem(request));
	}

	public HttpResponse createProjectOnFilesystem(HttpRequest request) {
		// The Java method name differs from the TFCProject method name: createProjectOnFilesystem
		// maps to createProject, and updateProjectOnFilesystem maps to updateProject.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createProject(request));
	}

	public HttpResponse updateProjectOnFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().updateProject(request));
	}

	public HttpResponse deleteProjectFromFilesystem(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().deleteProjectFromFilesystem(request));
	}

	// -- AI Assist----------------------------
	public HttpResponse openImagesDir(HttpRequest request) {
		// The result of opening the directory is not reported back; the reply is empty.
		new ImageIdentificationUI().openImagesDir(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse aiAssistCaptureSnip(HttpRequest request) {
		try {
			// If a snip is captured, its response is returned from inside the try.
			return new AccessControlAllowAllResponse(new ImageIdentificationUI().captureSnip(request));
		} catch (Exception e) {
			// The exception is only printed, and control falls through to the empty response
			// below.
			e.printStackTrace();
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse aiAssistIdentifyFromCursor(HttpRequest request) {
		try {
			// Same pattern as aiAssistCaptureSnip: a failure turns into an empty response with no
			// error text.
			return new AccessControlAllowAllResponse(new ImageIdentificationUI().identifyFromCursor(request));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new AccessControlAllowAllResponse();
	}

	// Scripts configarations ---------------------------

	public HttpResponse getScriptDirs(HttpRequest request) {
		// The same getScriptRoots(true) call is used by setCurrentScriptDir, so the list offered
		// here is the list that setter accepts.
		String[] scriptDirs = Configuration.getScriptRoots(true);
		// Builds a JSON array of quoted strings. For example, roots a and b become ["a","b"] after
		// Utils.quoted wraps each one. An empty array gives "[]".
		String responseString = "[" + Arrays.stream(scriptDirs).map(s -> Utils.quoted(s)).collect(Collectors.joining(",")) + "]";
		HttpResponse response = new SimpleHttpResponse(responseString);
		// The existing Content-Type is removed before the JSON type is added, so the response does
		// not carry two Content-Type headers.
		response.removeHeader("Content-Type");
		response.addHeader("Content-Type", "application/json");
		return new AccessControlAllowAllResponse(response);
	}

	public HttpResponse getCurrentScriptDir(HttpRequest request) {
		// Returns whatever the singleton currently holds as plain text; no check is made here that
		// it is still one of the script roots.
		String selectedDir = TFCProject.getInstance().getSelectedScriptsDir();
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(selectedDir));
	}

	public HttpResponse setCurrentScriptDir(HttpRequest request) {
		// The directory comes from the "dir" query or form parameter.
		String selectedDir = request.getParameter("dir");
		String[] scriptDirs = Configuration.getScriptRoots(true);
		// Only an exact string match against a configured root is accepted. A differently spelled
		// path to the same folder, or a missing parameter, falls through to "failure" and leaves
		// the selection unchanged.
		if (Arrays.asList(scriptDirs).contains(selectedDir)) {
			TFCProject.getInstance().setSelectedScriptsDir(selectedDir);
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
		}
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("failure"));
	}

	public HttpResponse openCurrentScriptDir(HttpRequest request) {
		TFCProject.getInstance().openSelectedScriptsDir();
		// Responds with an empty body after asking TFCProject to open the selected directory.
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(""));
	}

	public HttpResponse getAllDdcsv(HttpRequest request) {
		// Looks up the data files relative to the directory chosen through setCurrentScriptDir.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getAllDdcsvInCurrentScriptDir(request));
	}

	// -- REST API for TFC------------

	public HttpResponse canCreateProject(HttpRequest request) {
		// The canCreate handlers report whether creation is allowed, as decided by TFCProject,
		// without creating anything themselves.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().canCreateProject(request));
	}

	public HttpResponse canCreateArtifact(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().canCreateArtifact(request));
	}

	public HttpResponse createProjectSuite(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createProjectSuite(request));
	}

	public HttpResponse createFlowChartSuite(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createFlowChartSuite(request));
	}

	public HttpResponse createPathSuite(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createPathSuite(request));
	}

	public HttpResponse createPathScript(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createPathScript(request));
	}

	public HttpResponse createLaunchScript(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createLaunchScript(request));
	}

	public HttpResponse createValidValidationPathSuite(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().createValidValidationPathSuite(request));
	}

	public HttpResponse syncUsages(HttpRequest request) {
		// syncUsages passes the request on for a targeted sync, while syncAllUsages calls the
		// all-usages variant; both return TFCProject's response as is.
		return new AccessControlAllowAllResponse(TFCProject.getInstance().syncUsages(request));
	}

	public HttpResponse syncAllUsages(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().syncAllUsages(request));
	}

	public HttpResponse checkUsageMetadata(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().checkUsageMetadata(request));
	}

	// metadata
	public HttpResponse isEditorMetadataEnabled(HttpRequest request) {
		// String concatenation turns the boolean into the text "true" or "false".
		String enabled = "" + Configuration.isEditorMetadataEnabled();
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(enabled));
	}

	public HttpResponse createMetadata(HttpRequest request) {
		String file = request.getParameter("file");
		// The parse result is ignored; the reply says "success" whenever parse returns without
		// throwing.
		Metadata.parse(file);
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
	}

	public HttpResponse checkAndCreateMetadata(HttpRequest request) {
		// Function definitions are read first, even when editor metadata is disabled.
		ArrayList<ArrayList<String>> result = Metadata.getAllFunctionDefinitions();
		// A full reparse happens only when metadata is enabled and no definitions exist yet. Once
		// any definition is stored, later calls skip parsing and just return "success".
		if (Configuration.isEditorMetadataEnabled() && result.size() == 0) {
			Metadata.parseAll(true);
		}
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
	}

	public HttpResponse refreshMetadata(HttpRequest request) {
		// Refresh is delegated to EditorUI; the fixed "success" body does not reflect its outcome.
		new EditorUI().refreshMetadata(request);
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("success"));
	}

	public HttpResponse getArtifactUsages(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactUsages(request));
	}

	public HttpResponse updateArtifactUsages(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().updateArtifactUsages(request));
	}

	public HttpResponse removeArtifactUsages(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().removeArtifactUsages(request));
	}

	public HttpResponse getSAPLogonExePath(HttpRequest request) {
		// The configured path is returned as plain text with no existence check.
		String path = Configuration.getSAPLogonPath();
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(path));
	}

	public HttpResponse getCustomJSFunctions(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getCustomJSFunctions(request));
	}

	public HttpResponse runDistributedSuite(HttpRequest request) {
		// Uses the same playback-only gate as runSuite: when it is set, nothing runs but an empty
		// response is still sent.
		if (!Configuration.isSahiPlaybackOnlyEnabled()) {
			new EditorUI().runDistributed(request);
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getEmailProperties(HttpRequest request) {
		// Returns what Configuration.getEmailProperties() gives, as the body text.
		String file = Configuration.getEmailProperties();
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(file));
	}

	/**
	 * InterruptedException from scheduling is declared rather than caught, so the calling
	 * dispatcher must handle it.
	 */
	public HttpResponse schedulePlayback(HttpRequest request) throws InterruptedException {
		new EditorUI().schedulePlayback(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse syncNodes(HttpRequest request) {
		// Node sync is skipped in playback-only mode, with the same empty reply either way.
		if (!Configuration.isSahiPlaybackOnlyEnabled()) {
			new EditorUI().syncNodes(request);
		}
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse setFilePathFromController(HttpRequest request) {
		// The handlers that pass data to the controller or to the Android and iOS viewers return
		// an empty response; any reply is read later through getMessageToController.
		new ControllerUI().setFilePathFromController(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse setMessageToAndroidViewer(HttpRequest request) {
		new ControllerUI().setMessageToAndroidViewer(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse setMessageToIOSViewer(HttpRequest request) {
		new ControllerUI().setMessageToIOSViewer(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse isFileExists(HttpRequest request) {
		// A missing "filePath" parameter gives null, and new File(null) throws
		// NullPointerException, which propagates out of this handler.
		String filePath = request.getParameter("filePath");
		File file = new File(filePath);
		// A relative path is resolved against the process working directory; the body is "true" or
		// "false".
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("" + file.exists()));
	}

	public HttpResponse controllerOpened(HttpRequest request) {
		new ControllerUI().controllerOpened(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getURLHistory(HttpRequest request) {
		// Reading and adding URL history both go through a new ControllerUI; addURLHistory returns
		// nothing.
		return new AccessControlAllowAllResponse(new ControllerUI().getURLHistory(request));
	}

	public HttpResponse addURLHistory(HttpRequest request) {
		new ControllerUI().addURLHistory(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getStatus(HttpRequest request) {
		return new AccessControlAllowAllResponse(new EditorUI().getStatus(request));
	}

	public HttpResponse getCSVWordSeparatorAndScriptExtensions(HttpRequest request) {
		// This call uses an instance of the command Configuration class, while the neighbouring
		// handlers call its static methods.
		return new AccessControlAllowAllResponse(
				new net.sf.torlevia.command.Configuration().getCSVWordSeparatorAndScriptExtensions(request));
	}

	public HttpResponse getExposedJavaClassesTxtFile(HttpRequest request) {
		return new AccessControlAllowAllResponse(
				net.sf.torlevia.command.Configuration.getExposedJavaClassesTxtFile(request));
	}

	public HttpResponse getJavaDirName(HttpRequest request) {
		return new AccessControlAllowAllResponse(net.sf.torlevia.command.Configuration.getJavaDirName(request));
	}

	public HttpResponse getUserDataDir(HttpRequest request) {
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(Configuration.getUserDataDir()));
	}

	public HttpResponse getArtifactsForMergeConflict(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().getArtifactsForMergeConflict(request));
	}

	public HttpResponse markArtifactAsResolvedInMetadata(HttpRequest request) {
		return new AccessControlAllowAllResponse(TFCProject.getInstance().markArtifactAsResolvedInMetadata(request));
	}

	public HttpResponse getOSType(HttpRequest request) {
		// The checks run in order, and the first match wins; an OS that matches none of them gets
		// "other".
		if (Utils.isWindows()) {
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("win"));
		} else if (Utils.isMac()) {
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("mac"));
		} else if (Utils.isLinux()) {
			return new AccessControlAllowAllResponse(new SimpleHttpResponse("linux"));
		}
		return new AccessControlAllowAllResponse(new SimpleHttpResponse("other"));
	}

	public HttpResponse saveFlowchartViewType(HttpRequest request) {
		// Flowchart view and filter settings are saved and read through separate EditorUI calls;
		// the save handlers return an empty body.
		new EditorUI().saveFlowchartViewType(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getFlowchartViewType(HttpRequest request) {
		return new AccessControlAllowAllResponse(new EditorUI().getFlowchartViewType(request));
	}

	public HttpResponse saveFlowchartFilterType(HttpRequest request) {
		new EditorUI().saveFlowchartFilterType(request);
		return new AccessControlAllowAllResponse();
	}

	public HttpResponse getFlowchartFilterType(HttpRequest request) {
		return new AccessControlAllowAllResponse(new EditorUI().getFlowchartFilterType(request));
	}

	/**
	 * Accepts http request where request contains set of steps Convert the step
	 * to json
	 *
	 * @param request
	 * @return http response with the converted json
	 */
	public HttpResponse stepsToJSON(HttpRequest request) {
		// The raw "steps" parameter goes straight to the converter, so a missing parameter reaches
		// convertStepToJSON as null.
		String json = SahiScript.convertStepToJSON(request.getParameter("steps"));
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(json));
	}

	/**
	 * Accepts http request where request contains json of steps and passes it
	 * through SahiScript.convertJSONToStep
	 *
	 * @param request
	 * @return http response with the converted text
	 */
	public HttpResponse jsonToStep(HttpRequest request) {
		// The inverse of stepsToJSON: the "json" parameter is converted back to step text, and a
		// missing parameter is passed on as null.
		String step = SahiScript.convertJSONToStep(request.getParameter("json"));
		return new AccessControlAllowAllResponse(new SimpleHttpResponse(step));
	}
}
