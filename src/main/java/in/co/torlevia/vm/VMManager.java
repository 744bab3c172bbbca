/*
 * Declares the operations a virtual machine backend must provide: launching from a string
 * parameter map, lifecycle actions keyed by an instance id string, tag and security group edits,
 * and lookups that return lists of names.
 */
package in.co.torlevia.vm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface VMManager {

     public String launch(Map<String,String> params);

     public void start(String instanceId);

     public void editCustomTagsToInstance(String instanceId,  String tag);

     public void terminate(String  instanceId);

     public void stop(String  instanceId);

     public void reboot(String  instanceId);

     public void addCustomTagsToInstance(String  instanceId,  String  tags);

     public ArrayList<VMInstance> getAllVMInstances();

     public String saveRdpFile(String machineName);

     public  List<String>  getKeyPairs();

     public  List<String>  getSubnet();

     public void transferProperties(String files, String nodeHostPort);

     public  List<String>  getNetworkInterface();

     public List<String>  getAllSecurityGroups();

     public boolean isInstanceWithVPC(String instanceId);

     /**
      * Takes the instance ids and both group lists as single strings, so any splitting into
      * several values is left to the implementation.
      */
     public void addOrRemoveSecurityGroup(String instanceIds, String securityGrpsToAdd, String securityGrpsToRemove);

}
