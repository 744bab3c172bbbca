/*
 * Records each step into a document-style script: for every command it appends a comment block
 * with a screenshot path and an empty description tag, followed by the command itself, and starts
 * a background thread that captures the screenshot to that path. record applies the same guards as
 * the base Recorder and passes the instance counter through recordDoc, so each image name gets its
 * own trailing number. In an interactive run with a scenario library name set, the images folder
 * and file names come from that library file instead of the recording file.
 */
package net.sf.torlevia.record;

import inco.sahi.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class DocumentRecorder extends Recorder {
	/**
	 * Appended to each image name so that repeated identical commands still get distinct files; it
	 * grows by one for each step that passes record's guards.
	 */
	int counter = 0;

	public DocumentRecorder() {
		super();
	}

	public DocumentRecorder(Session session) {
		super(session);
	}

	@Override
	public void record(String cmd) {
		if (!isStarted) return;
		// The literal string "null" is rejected as well as a null reference.
		if (cmd == null || "null".equals(cmd)) return;
		if (file == null) return;
		logger.fine("Record:" + cmd);
		counter = recordDoc(cmd, file, counter);
		lastRecordedSteps.add(cmd);
	}

	public int recordDoc(String cmd, File file, int counter) {
		return recordDoc(cmd, file, false, counter);
	}

	// Writes the step with a screenshot reference and takes the screenshot in the background
	public int recordDoc(String cmd, File file, boolean stripSahi, int counter) {
		if(stripSahi) cmd = SahiScript.stripSahiFromFunctionNames(cmd);
		try {
			String docFileName = file.getName();
			String folder = file.getParent();
			String scenarioLibName = getScenarioLibName();
			// When the interactive scenario variable is set, the images sit beside the scenario
			// library, and the screenshot path written into the block is relative to that file.
			if(isInteractiveRun() && !Utils.isBlankOrNull(scenarioLibName)){
				File libFile = new File(scenarioLibName);
				docFileName = libFile.getName();
				folder = libFile.getParent();
			}
			String imagesFolder = Utils.concatPaths(folder, docFileName + "_images");
			Utils.createDirectory(imagesFolder);
			// Every character outside letters, digits, dot and dash becomes an underscore.
			// Example: doc file "t.sah", cmd "_click(x);" and counter 3 give "t.sah_click_x__3."
			// followed by the configured format.
			String imgFileName = docFileName + cmd.replaceAll("[^a-zA-Z0-9.-]", "_") + counter	+ "." + Configuration.getDocImageFormat();
			final String imgFile = Utils.concatPaths(imagesFolder, imgFileName);
			(new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.sleep(Configuration.getTimeBetweenSteps());
					ImageUtils.takeSnapShot(imgFile, 0, 0, -1, -1, Configuration.getDocImageFormat(), Configuration.getDocImageResizePercentage());
				}
			})).start();
			// Opened in append mode, so each block is added after earlier steps.
			FileOutputStream out = new FileOutputStream(file, true);
			try {

			out.write("/**\n *".getBytes("UTF8"));
			// The path is relative, built from the same name and "_images" suffix as imagesFolder,
			// so it resolves from the document's folder.
			out.write(("<screenshot>" + docFileName + "_images/" + imgFileName + "</screenshot>").getBytes("UTF8"));
			out.write("\n *".getBytes());
			out.write(("<description></description>").getBytes());
			out.write("\n */\n".getBytes());
			out.write(cmd.getBytes("UTF8"));
			out.write("\n".getBytes("UTF8"));
			} finally {
				out.close();
			}
			out = null;
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		// Returns the incremented value even after an IOException, so numbering still advances
		// when the write fails.
		return counter+1;
	}

}
