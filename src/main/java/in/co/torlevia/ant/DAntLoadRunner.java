/*
 * An Ant task that runs a load run across several nodes. Ant attributes and nested node elements
 * are copied into the inherited suite settings, and the noise settings hang off the same suite
 * object. execute then hands those settings to DLoadRunner. Any status other than "SUCCESS" counts
 * as a failure: it sets the configured failure property and, when haltOnFailure is "true", stops
 * the build.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DLoadRunner;
import in.co.torlevia.distributed.DNode;

import net.sf.torlevia.ant.RunSahiTask;

import org.apache.tools.ant.BuildException;

public class DAntLoadRunner extends RunSahiTask{
	public void execute() throws BuildException {
		setEmailProp();
		// Logs info has to be attached before the runner is built from suiteInfo.
		suiteInfo.setLogsInfo(getLogsInfo());
		DLoadRunner dLoadRunner = new DLoadRunner(suiteInfo);
		String status = dLoadRunner.execute();
		if (! "SUCCESS".equals(status)) {
			if (failureProperty != null) getProject().setProperty(failureProperty, "true");
			if ("true".equalsIgnoreCase(haltOnFailure)) {
				// The runner's status string becomes the build error message.
				throw new BuildException(status);
			}
		}
	}
	
	public void setSubject(String s) {
		suiteInfo.setSuitePath(s);
	}
	
    public void setSubjectRepeatCount(String s) {
        suiteInfo.setSubjectRepeatCount(s);
    }
	
	public void addConfiguredNode(DNode node) {
		// The node's port is turned into a string by concatenation before it is stored.
		suiteInfo.addNode(node.getHost(), "" + node.getPort());
	}
	
	public void setNoise(String s) {
		suiteInfo.noiseInfo().setNoisePath(s);
	}
	
	
	public void setNoiseBrowserType(String s) {
		suiteInfo.noiseInfo().setNoiseBrowserType(s);
	}
	
	public void setMin(String s) {
		suiteInfo.noiseInfo().setMin(s);
	}
	
	public void setMax(String s) {
		suiteInfo.noiseInfo().setMax(s);
	}
	
	public void setIncrementBy(String s) {
		suiteInfo.noiseInfo().setIncrementBy(s);
	}
	
	public void setInterval(String s) {
		suiteInfo.noiseInfo().setInterval(s);
	}
}
