/*
 * An Ant task that passes a Sahi host and port, a suite id and a user-defined id to DKill.killAll.
 * Ant sets these through the setters, and execute makes the single call. Any attribute that is not
 * set is passed along as null.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DKill;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DKillTask extends Task {
	private String sahiHost;
	private String sahiPort;
	private String suiteId;
	private String userDefinedId;
	
	public void execute() throws BuildException {
		new DKill().killAll(sahiHost, sahiPort, suiteId, userDefinedId);
	}

	public String getSuiteId() {
		return suiteId;
	}

	public void setSuiteId(String suiteId) {
		this.suiteId = suiteId;
	}

	public String getUserDefinedId() {
		return userDefinedId;
	}

	public void setUserDefinedId(String userDefinedId) {
		this.userDefinedId = userDefinedId;
	}

	public String getSahiHost() {
		return sahiHost;
	}

	public void setSahiHost(String sahiHost) {
		this.sahiHost = sahiHost;
	}

	public String getSahiPort() {
		return sahiPort;
	}

	public void setSahiPort(String sahiPort) {
		this.sahiPort = sahiPort;
	}

}
