/*
 * Stands in for a VM client by printing each call's arguments to standard output instead of acting
 * on any machine. It shares many method names with VMManager but does not implement that
 * interface, and it keeps no state, so its calls can come in any order. Only launch produces a new
 * value.
 */
package in.co.torlevia.vm.dummy;

import java.util.Map;

public class DummyClient  {


	public String launch(Map<String,String> params){
		// A missing key gives null, which is printed as the text null instead of causing a
		// failure.
		String serverType = params.get("serverType");
		String browser = params.get("browser");
		String customTags = params.get("customTags");

		System.out.println( "serverType = " + serverType);
		System.out.println( "browser = " + browser);
		System.out.println("customTags = " + customTags);
		System.out.println("Dummy VM Launched.");
		// Math.random() lies in [0,1), so the product lies in [0,9000) and the id falls between
		// 1000 and 9999; for example, 0.5 gives 4500 + 1000 = 5500. Ids can repeat across calls.
		int randomId = (int)(Math.random() * 9000) + 1000;
		System.out.println("Dummy VM id = "+randomId);

		return randomId+"";
	}
	
	public String downloadRDPfile(String machineName){
		System.out.println("Dummy RDP file for = "+machineName);
		return "machineName";
	}

	public void start(String instanceId) {
		System.out.println( "instanceId = " + instanceId);
		System.out.println("Dummy VM Started.");
	}

	public void terminate(String instanceId) {
		System.out.println( "instanceId = " + instanceId);
		System.out.println("Dummy VM Terminated.");
	}

	public void stop(String instanceId){
		System.out.println( "instanceId = " + instanceId);
		System.out.println("Dummy VM Stopped.");
	}

	public void reboot(String instanceId){
		System.out.println( "instanceId = " + instanceId);
		System.out.println("Dummy VM Rebooted.");
	}

	public void addCustomTagsToInstance(String instanceId, String tags){
		System.out.println( "instanceId = " + instanceId);
		System.out.println("custom tags = " + tags);
		System.out.println("custom tags added.");
	}

	/**
	 * Unlike addCustomTagsToInstance, this prints no confirmation line.
	 */
	public void editCustomTagsToInstance(String instanceId, String tag){
		System.out.println( "instanceId = " + instanceId);
		System.out.println("custom tags = " + tag);
	}


	public void transferFiles(String files, String nodeHostPort){
		System.out.println("nodeHostPort = " + nodeHostPort);
		System.out.println("files = " + files);
	}

	public void addOrRemoveSecurityGroup(String instanceIds, String securityGrpsToAdd, String securityGrpsToRemove) {

		System.out.println("instanceIds = " + instanceIds);
		System.out.println("securityGrpsToAdd = " + securityGrpsToAdd);
		System.out.println("securityGrpsToRemove = " + securityGrpsToRemove);
	}

}
