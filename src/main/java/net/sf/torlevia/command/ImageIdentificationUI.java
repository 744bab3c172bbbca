package net.sf.torlevia.command;

import inco.sahi.util.ImageUtils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.util.Date;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Image snips for identifying elements by their picture (AI assist). Snips are PNG files in the
 * "snips" folder of the scripts folder ("dir", else the one the controller chose, else the first
 * script root), where ScriptHelper.getSnipsFiles finds them.
 */
public class ImageIdentificationUI {

	/** Opens the snips folder in the desktop's file manager. */
	public void openImagesDir(HttpRequest request) {
		String snipsDir = getSnipsDir(request);
		Utils.createDirectory(snipsDir);
		Utils.openDirInSystemExplorer(snipsDir);
	}

	/** Saves the screen area x, y, width, height as the snip "name"; answers with the snip's path. */
	public HttpResponse captureSnip(HttpRequest request) {
		return snip(request, Integer.parseInt(request.getParameter("x")), Integer.parseInt(request.getParameter("y")));
	}

	/**
	 * Saves the screen area of width and height centred on the mouse pointer as the snip "name";
	 * answers with the snip's path and the pointer's position.
	 */
	public HttpResponse identifyFromCursor(HttpRequest request) {
		Point pointer = MouseInfo.getPointerInfo().getLocation();
		int width = Integer.parseInt(request.getParameter("width"));
		int height = Integer.parseInt(request.getParameter("height"));
		HttpResponse snip = snip(request, pointer.x - width / 2, pointer.y - height / 2);
		return new NoCacheHttpResponse("{\"file\":" + Utils.quoted(snip.dataAsString()) + ",\"x\":" + pointer.x + ",\"y\":" + pointer.y + "}");
	}

	private HttpResponse snip(HttpRequest request, int x, int y) {
		String name = request.getParameter("name");
		if (Utils.isBlankOrNull(name)) name = "snip_" + Utils.getFormattedDateForFile(new Date());
		String file = Utils.concatPaths(getSnipsDir(request), Utils.sanitizeFileName(name) + ".png");
		Utils.createDirectory(new File(file).getParent());
		ImageUtils.takeSnapShot(file, x, y, Integer.parseInt(request.getParameter("width")), Integer.parseInt(request.getParameter("height")), "png", 100);
		return new NoCacheHttpResponse(file);
	}

	private String getSnipsDir(HttpRequest request) {
		String dir = request.getParameter("dir");
		if (Utils.isBlankOrNull(dir)) dir = request.session().getScriptsRootDir();
		if (Utils.isBlankOrNull(dir)) dir = Configuration.getScriptRoots()[0];
		return Utils.concatPaths(dir, "snips");
	}
}
