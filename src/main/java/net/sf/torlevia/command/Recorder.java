package net.sf.torlevia.command;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * Recording in a session (/_s_/dyn/Recorder_...): start and stop, and the steps that the page
 * records, which the session's record.Recorder appends to the script file and its StepWiseRecorder
 * keeps for StepWiseRecorder_getSteps.
 */
public class Recorder {
	private static final Logger logger = Logger.getLogger(Recorder.class.getName());

	/**
	 * Starts recording into "file", else into the file the controller chose, else into a file of
	 * its own in the temp folder, with the accessor repository settings of the controller. The
	 * answer is the path of the file. In an interactive scenario run that file is the scenario's
	 * library (where ControllerUI_saveFunction puts the recorded steps as a function), and the steps
	 * go to the temp file, which getAllStepsAndDeleteFile hands over.
	 */
	public HttpResponse start(HttpRequest request) {
		Session session = request.session();
		String file = request.getParameter("file");
		if (Utils.isBlankOrNull(file)) file = session.getFilePath();
		if (session.isInteractiveRun() && !Utils.isBlankOrNull(file)) {
			session.setVariable("__scenarioInteractiveRecordingFileName__", file);
			file = null;
		}
		if (Utils.isBlankOrNull(file)) file = Utils.concatPaths(Configuration.getTempDir(), "recorded_" + session.id() + ".sah");
		net.sf.torlevia.record.Recorder recorder = session.getRecorder(true);
		file = recorder.fixFileName(file);
		String dir = session.getScriptsRootDir();
		if (!Utils.isBlankOrNull(dir)) {
			recorder.setDir(dir);
			recorder.setRelFilePath(Utils.getRelativePath(file, dir));
		}
		recorder.setJsonStep(session.isTFCModeEnabled());
		recorder.start(file, session.isAR(), session.getARFilePath(), session.getArCSVFileVersion());
		session.setIsRecording(recorder.isRecording());
		logger.info("Recording to " + file);
		return new NoCacheHttpResponse(file);
	}

	public void stop(HttpRequest request) {
		Session session = request.session();
		session.getRecorder().stop();
		session.setIsRecording(false);
	}

	/** A step recorded by the page, with its window, domain, web context and mode. */
	public void record(HttpRequest request) {
		Session session = request.session();
		if (!session.isRecording()) return;
		session.getRecorder().record(request.getParameter("step"), request.getParameter("domain"), request.getParameter("popup"),
				request.getParameter("webcontext"), request.getParameter("applicationType"), "true".equals(request.getParameter("isPrevious")),
				!"false".equals(request.getParameter("recordAR")), request.getParameter("arValue"), request.getParameter("elAccessor_ah"),
				request.getParameter("elInfoValue_ah"));
		session.getStepWiseRecorder().record(request.getParameter("step"), request.getParameter("domain"), request.getParameter("popup"),
				request.getParameter("webcontext"), request.getParameter("applicationType"), "true".equals(request.getParameter("isPrevious")));
	}

	/** Everything recorded into the session's file; the file is deleted afterwards. */
	public HttpResponse getAllStepsAndDeleteFile(HttpRequest request) {
		String file = request.session().getRecorder().getFile();
		String steps = Utils.readFileAsString(file);
		Utils.deleteFile(file);
		return new NoCacheHttpResponse(steps);
	}
}
