/*
 * Implements VMManager with no real cloud backend behind it. Each instance operation builds a new
 * DummyClient and passes its arguments straight through. The key pair, subnet, security group and
 * network interface queries return empty lists. getAllVMInstances fills one shared list with a
 * single sample instance on its first call, then returns that same list object on later calls, so
 * any change a caller makes to it shows up in later calls.
 */
package in.co.torlevia.vm.dummy;

import in.co.torlevia.vm.VMInstance;
import in.co.torlevia.vm.VMManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DummyVMManager implements VMManager {
    private static final Logger logger = Logger.getLogger(DummyVMManager.class.getName());

    /**
     * Backing list for getAllVMInstances; it is package-visible, unsynchronized and filled only
     * while empty.
     */
    ArrayList<VMInstance> instanceList = new ArrayList<VMInstance>();

	public DummyVMManager() {
	}

	/**
	 * The path is accepted but ignored, so both constructors yield the same empty state.
	 */
	public DummyVMManager(String propsFilePath) {
	}

	/**
	 * A fresh DummyClient per call means no client state carries over between operations.
	 */
	public String launch(Map<String, String> params) {
		DummyClient dc = new DummyClient();
		return dc.launch(params);
	}
	public String saveRdpFile(String machineName) {
		DummyClient dc = new DummyClient();
		return dc.downloadRDPfile(machineName);
	}

	public void start(String instanceId) {
		DummyClient dc = new DummyClient();
		dc.start(instanceId);
	}

	public void editCustomTagsToInstance(String instanceId, String tag) {
		DummyClient dc = new DummyClient();
		dc.editCustomTagsToInstance(instanceId, tag);	
	}

	public void terminate(String instanceId) {
		DummyClient dc = new DummyClient();
		dc.terminate(instanceId);
		
	}
	public void stop(String instanceId) {
		DummyClient dc = new DummyClient();
		dc.stop(instanceId);
	}

	public void reboot(String instanceId) {
		DummyClient dc = new DummyClient();
		dc.reboot(instanceId);
	}

	public void addCustomTagsToInstance(String instanceId, String tags) {
		DummyClient dc = new DummyClient();
		dc.addCustomTagsToInstance(instanceId, tags);
	}

	public ArrayList<VMInstance> getAllVMInstances() {
		return getSampleVMInstanceList();
	}

	/**
	 * Only an empty list triggers creation, so repeated calls return one instance rather than a
	 * growing list; if the list is emptied, the next call adds a new sample.
	 */
	private ArrayList<VMInstance> getSampleVMInstanceList() {
		if (instanceList.size() == 0) {
			createSampleVMInstance();
		}
		return instanceList;
	}

	/**
	 * If parsing fails the launch time stays at the current time; the instance gets one "user" tag
	 * and an empty security group list.
	 */
	private VMInstance createSampleVMInstance() {
		String dateStr = "01-02-2014";
		DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Date launchTime = new Date();
		try {
			launchTime = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("user", "Sample User");
		List<String> secGrps = new ArrayList<String>();
		VMInstance vi = new VMInstance("ami_1234", "1234", "running", "ok", "ok", launchTime, "sample-publicDnsName", "127.0.0.1", tags, secGrps);
		instanceList.add(vi);
		return vi;
	}
	public List<String> getKeyPairs() {
		return new ArrayList<String>();
	}

	public List<String> getSubnet() {
		return new ArrayList<String>();
	}

	public List<String> getAllSecurityGroups() {
		return new ArrayList<String>();
	}

	public List<String> getNetworkInterface() {
		return new ArrayList<String>();
	}
	public void transferProperties(String files, String nodeHostPort) {
		DummyClient dc = new DummyClient();
		dc.transferFiles(files, nodeHostPort);
	}
	/**
	 * Answers true for any id, without consulting a client.
	 */
	public boolean isInstanceWithVPC(String instanceId) {
		return true;
	}

	/**
	 * Client exceptions are logged as warnings and not rethrown, so callers cannot detect a failed
	 * change.
	 */
	@Override
	public void addOrRemoveSecurityGroup(String instanceIds,
			String securityGrpsToAdd, String securityGrpsToRemove) {
		DummyClient dc = new DummyClient();
		try {
			dc.addOrRemoveSecurityGroup(instanceIds, securityGrpsToAdd, securityGrpsToRemove);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

}
