package net.sf.torlevia.ui;

import javax.swing.JFrame;

/**
 * The server's window on its own desktop, the owner of the dialogs that browser pages ask the
 * server to show (such as the file chooser). Not available on a headless machine.
 */
public class Dashboard {
	public static final JFrame dashboard = new JFrame("Dashboard");
}
