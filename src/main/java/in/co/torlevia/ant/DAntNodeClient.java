/*
 * Ant attributes and nested node elements are gathered into fields. execute passes them to
 * DNodeClient.registerNode in a single call.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DNodeClient;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * ant task to register sahi server running on a node with Distributed Sahi Hub. 
 */
public class DAntNodeClient extends Task {
    private String host; 
    private String port;
    private String suiteId;
    private String userDefinedId;
    private String extNodes;
    
    public void execute() throws BuildException {
        DNodeClient.registerNode(host, port, suiteId, userDefinedId, extNodes);
    }

    public void setSahiHost(String sahiHost) {
        this.host = sahiHost;
    }

    public void setSahiPort(String sahiPort) {
        this.port = sahiPort;
    }
    public void setSuiteId(String suiteId) {
    	this.suiteId = suiteId;
    }
    
    public void setUserDefinedId(String udid) {
    	this.userDefinedId = udid;
    }
    
    /**
     * Appends "host:port" to a comma-separated list, e.g. "h1:9999,h2:9999". The field stays null
     * when no node element is given, and null is what registerNode then receives.
     */
    public void addConfiguredNode(DNode node) {
    	String hostPort = node.getHost() + ":" + node.getPort();
    	this.extNodes = (extNodes == null) ? hostPort : extNodes + "," + hostPort; 
    }
}
