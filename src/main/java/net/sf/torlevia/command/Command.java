/*
 * String constants naming log-viewer commands in Class_method form.
 */
package net.sf.torlevia.command;

public interface Command {
	String LOG_VIEW = "Log_viewLogs";
    String LOG_HIGHLIGHT = "Log_highlight";

}
