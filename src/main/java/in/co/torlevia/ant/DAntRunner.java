/*
 * Ant task that runs a suite across nodes through DSahiRunner, while its setters and nested node
 * elements feed the inherited suiteInfo.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSahiRunner;

import net.sf.torlevia.ant.RunSahiTask;

import org.apache.tools.ant.BuildException;

public class DAntRunner extends RunSahiTask {

	@Override
	public void execute() throws BuildException {
		setEmailProp();
		suiteInfo.setLogsInfo(getLogsInfo());
		if (isForTFCEngine) {
			setSuiteFromTFC();
		}
		setRetryInfo();
		suiteInfo.suiteReportId();
		DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
		String status = dSahiRunner.execute();
		// Any status other than SUCCESS sets the failure property if one is given, and fails the
		// build with the status as its message when haltOnFailure is "true" in any case.
		if (!"SUCCESS".equals(status)) {
			if (failureProperty != null) {
				getProject().setProperty(failureProperty, "true");
			}
			if ("true".equalsIgnoreCase(haltOnFailure)) {
				throw new BuildException(status);
			}
		}
		// Set only when the build was not halted above.
		getProject().setProperty("firstRunSuiteReportId", suiteInfo.suiteReportId());
	}

	public void setBrowserType(String browserType) {
		suiteInfo.setBrowserType(browserType);
	}

	public void setNodes(String nodes) {
		suiteInfo.addNodes(nodes);
	}

	public void setCommonNode(String commonNode) {
		suiteInfo.setCommonNode(commonNode);
	}

	public void addConfiguredNode(DNode node) {
		// The port is stored as a string.
		suiteInfo.addNode(node.getHost(), "" + node.getPort());
	}

	public void setIsSyncConfig(String pIsSyncConfig) {
		suiteInfo.setIsSyncConfig(pIsSyncConfig);
	}
}
