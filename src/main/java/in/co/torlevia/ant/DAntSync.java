/*
 * An Ant task that copies a folder to a set of nodes. Nested node elements are collected into a
 * list and, at execute time, flattened into one pipe-separated "host:port" string. When a suite
 * path is set, DSync's smart-zip sync runs and also gets the script extensions, scenario
 * extensions and CSV separator. Otherwise a plain folder sync runs with only the nodes, folders
 * and ignore pattern.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSync;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DAntSync extends Task {
    private ArrayList<DNode> nodes = new ArrayList<DNode>();
	private String destFolder;
	private String originFolder;
	private String ignorePattern;
	private String suitePath;
	private String scriptExtensions;
	private String scenarioExtensions;
	private String csvSeparator;
	
	public void execute() throws BuildException {
		execute(buildNodesStr());
	}

	
	/**
	 * Public so a caller can supply a ready-made nodes string in place of the nested node
	 * elements.
	 */
	public void execute(String nodesStr) {
		DSync dSync = new DSync();
		// Both null and "" mean no suite path, which selects the plain sync.
		if (suitePath != null && ! suitePath.equals("")) {
			dSync.syncNodesSmartZip(csvSeparator, 
					scriptExtensions, 
					scenarioExtensions, 
					nodesStr, destFolder, 
					originFolder, 
					ignorePattern, 
					suitePath);
		} else {
			// The extension and CSV separator settings are not used on this path.
			dSync.syncNodes(nodesStr, destFolder, originFolder, ignorePattern);

		}
	}
	
	/**
	 * Each entry is followed by "|", so the result ends with a trailing separator: two nodes give
	 * "h1:9999|h2:9999|", and no nodes give "". DAntNodeClient joins its nodes with commas
	 * instead.
	 */
	private String buildNodesStr() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < nodes.size(); i++) {
        	DNode node = nodes.get(i);
        	sb.append(node.getHost() + ":" + node.getPort());
        	sb.append("|");
        }
		String nodesStr = sb.toString();
		return nodesStr;
	}

	public void addConfiguredNode(DNode node) {
		nodes.add(node);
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
	
	public String getSuitePath() {
		return suitePath;
	}
	
	public void setSuitePath(String suitePath) {
		this.suitePath = suitePath;
	}
	
	public String getScriptExtensions() {
		return scriptExtensions;
	}

	public void setScriptExtensions(String scriptExtensions) {
		this.scriptExtensions = scriptExtensions;
	}

	public String getScenarioExtensions() {
		return scenarioExtensions;
	}

	public void setScenarioExtensions(String scenarioExtensions) {
		this.scenarioExtensions = scenarioExtensions;
	}
	
	public String getCSVSeparator() {
		return csvSeparator;
	}

	public void setCSVSeparator(String csvSeparator) {
		this.csvSeparator = csvSeparator;
	}

	public String getIgnorePattern() {
		return ignorePattern;
	}

	public void setIgnorePattern(String ignorePattern) {
		this.ignorePattern = ignorePattern;
	}
	
}
