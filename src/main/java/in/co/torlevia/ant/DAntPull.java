/*
 * An Ant task that copies a folder from a source host and port into a local destination, with an
 * optional ignore pattern. Ant fills the fields through the setters. execute then makes one
 * DPull.pullFile call.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DPull;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DAntPull extends Task {
	private String sourceHost;
	private String sourcePort;
	private String destFolder;
	private String originFolder;
	private String ignorePattern;

	public void execute() throws BuildException {
		// The origin folder is passed before the destination, which is not the order the fields
		// are declared in.
		new DPull().pullFile(sourceHost, sourcePort, originFolder, destFolder, ignorePattern);
	}

	public String getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(String destFolder) {
		this.destFolder = destFolder;
	}

	public String getOriginFolder() {
		return originFolder;
	}
	
	public void setOriginFolder(String originFolder) {
		this.originFolder = originFolder;
	}

	public String getIgnorePattern() {
		return ignorePattern;
	}

	public void setIgnorePattern(String ignorePattern) {
		this.ignorePattern = ignorePattern;
	}
	public String getSourceHost() {
		return sourceHost;
	}
	public void setSourceHost(String sourceHost) {
		this.sourceHost = sourceHost;
	}
	public String getSourcePort() {
		return sourcePort;
	}
	public void setSourcePort(String sourcePort) {
		this.sourcePort = sourcePort;
	}
}
