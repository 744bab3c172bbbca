/*
 * Holds the fields of one machine, set once by the constructor and only read back through getters,
 * so an instance never updates itself and a fresh state needs a new instance.
 */
package in.co.torlevia.vm;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a VMManager reports about one cloud machine.
 */
public class VMInstance {
	private String imageId;
	private String instanceId;
	private String state;
	private String systemStatus;
	private String instanceStatus;
	/**
	 * The mutable Date passed in is stored and returned as the same object, so a change made
	 * through getLaunchTime alters this instance too.
	 */
	private Date launchTime;
	private String publicDnsName;
	private String publicIp;
	/**
	 * The tags map and the security group list are kept by reference, so the caller's later
	 * changes to them show here.
	 */
	private Map<String, String> tags;
	private List<String> securityGrps;

	public VMInstance(String imageId, String instanceId, String state, String systemStatus, String instanceStatus, Date launchTime,
			String publicDnsName, String publicIp, Map<String, String> tags, List<String> securityGrps) {
		this.imageId = imageId;
		this.instanceId = instanceId;
		this.state = state;
		this.systemStatus = systemStatus;
		this.instanceStatus = instanceStatus;
		this.launchTime = launchTime;
		this.publicDnsName = publicDnsName;
		this.publicIp = publicIp;
		this.tags = tags;
		this.securityGrps = securityGrps;
	}

	public String getImageId() {
		return imageId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getState() {
		return state;
	}

	public String getSystemStatus() {
		return systemStatus;
	}

	public String getInstanceStatus() {
		return instanceStatus;
	}

	public Date getLaunchTime() {
		return launchTime;
	}

	public String getPublicDnsName() {
		return publicDnsName;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public List<String> getSecurityGrps() {
		return securityGrps;
	}
}
