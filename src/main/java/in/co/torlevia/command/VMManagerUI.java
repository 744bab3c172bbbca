/*
 * Serves HTTP handler methods that turn request parameters into calls on a VMManager and turn the
 * results into response bodies, mostly JSON. Each handler that needs a manager gets one through
 * getVMManager, which reads the cloud provider class name from Configuration on every call.
 * Handlers that answer wrap their body in NoCacheHttpResponse inside
 * AccessControlAllowAllResponse, while the void handlers build no body of their own. Listing
 * instances also probes each running instance over HTTP. The image list comes from a properties
 * file whose location is read from the cloud properties file.
 */
package in.co.torlevia.command;

import in.co.torlevia.vm.VMInstance;
import in.co.torlevia.vm.VMManager;
import in.co.torlevia.vm.VMManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.util.Utils;

public class VMManagerUI {

    /**
     * Copies six request parameters into a map under the same names and hands it to
     * VMManager.launch, and the returned instance id is the whole response body.
     */
    public HttpResponse launch(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String serverType = request.getParameter("serverType");
        String browser = request.getParameter("browser");
        String customTags = request.getParameter("customTags");
        String instanceType = request.getParameter("instanceType");
        String keyPair = request.getParameter("keyPair");
        String subnet = request.getParameter("subnet");

        Map<String, String> params = new HashMap<String, String>();
        params.put("serverType", serverType);
        params.put("browser", browser);
        params.put("customTags", customTags);
        params.put("instanceType", instanceType);
        params.put("keyPair", keyPair);
        params.put("subnet", subnet);

        String instanceId = vmManager.launch(params);

        return new AccessControlAllowAllResponse(new NoCacheHttpResponse((instanceId)));
    }

    /**
     * Returns the user that Configuration gives for the user cloud properties file path as plain
     * text, and the request itself is not read.
     */
    public HttpResponse getUserFromCloudPropertiesFilepath(HttpRequest request) {
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Configuration.getUserFromUserCloudPropertiesFilepath()));
    }

    /**
     * Passes the user parameter straight to Configuration and returns nothing, so the caller gets
     * no confirmation body.
     */
    public void saveCloudUser(HttpRequest request) {
        String user = request.getParameter("user");
        Configuration.setUserForUserCloudPropertiesFilepath(user);
    }

    /**
     * The body is the path string that VMManager.saveRdpFile returns for the given public DNS
     * name.
     */
    public HttpResponse saveRdpFile(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String publicDnsName = request.getParameter("publicDnsName");
        String path = vmManager.saveRdpFile(publicDnsName);
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse((path)));

    }

    /**
     * start, stop, reboot and terminate each pass only the instanceId parameter to the matching
     * VMManager call and send no body.
     */
    public void start(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        vmManager.start(instanceId);
    }

    /**
     * The tag parameter is forwarded unparsed, so its format is whatever editCustomTagsToInstance
     * accepts.
     */
    public void editCustomTagsToInstance(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        String tag = request.getParameter("tag");
        vmManager.editCustomTagsToInstance(instanceId, tag);
    }

    public void terminate(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        vmManager.terminate(instanceId);
    }

    public void stop(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        vmManager.stop(instanceId);
    }

    public void reboot(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        vmManager.reboot(instanceId);
    }

    /**
     * Prints every instance to the console, with dashed separator lines, instead of answering the
     * request.
     */
    public void showAllVMInstance(HttpRequest request) {
        VMManager vmManager = getVMManager();
        ArrayList<VMInstance> allVMInstances = vmManager.getAllVMInstances();
        System.out.println("Total vm instances = " + allVMInstances.size());
        System.out.println("-------------------------------------------");
        for (int i = 0; i < allVMInstances.size(); i++) {
            VMInstance vmi = allVMInstances.get(i);
            System.out.println("Image id = " + vmi.getImageId());
            System.out.println("Instance id = " + vmi.getInstanceId());
            System.out.println("Status = " + vmi.getState());
            System.out.println("Launch time = " + vmi.getLaunchTime());
            System.out.println("Public dns name = " + vmi.getPublicDnsName());

            Map<String, String> tags = vmi.getTags();
            System.out.println("Total number of tags = " + tags.size());
            Iterator it = tags.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                System.out.println(pairs.getKey() + " = " + pairs.getValue());
                it.remove();
            }
            System.out.println("-------------------------------------------");
        }
    }

    /**
     * getSubnet and getNetworkInterface both turn the manager's list into a String[] because that
     * is the type Utils.toJSON is given here, and the result is sent as a JSON array.
     */
    public HttpResponse getSubnet(HttpRequest request) {
        VMManager vmManager = getVMManager();
        List<String> list = vmManager.getSubnet();
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }

    public HttpResponse getNetworkInterface(HttpRequest request) {
        VMManager vmManager = getVMManager();
        List<String> list = vmManager.getNetworkInterface();
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }

    /**
     * Builds the instance list by hand as a JSON array, one object per instance in the order
     * getAllVMInstances returns them, and it is the only handler in this class that sets the
     * application/json content type.
     */
    public HttpResponse getAllVMInstance(HttpRequest request) {
        VMManager vmManager = getVMManager();
        vmManager.getKeyPairs();
        ArrayList<VMInstance> allVMInstances = vmManager.getAllVMInstances();
        boolean firstIteration = true;
        String json = "[";

        for (int i = 0; i < allVMInstances.size(); i++) {
            VMInstance vmi = allVMInstances.get(i);
            String publicDnsName = vmi.getPublicDnsName();
            String publicIp = vmi.getPublicIp();
            // A missing public IP becomes an empty string, so Utils.quoted always gets a string
            // for this field.
            if (publicIp == null) {
                publicIp = "";
            }
            String state = vmi.getState();
            String systemStatus = vmi.getSystemStatus();
            String instanceStatus = vmi.getInstanceStatus();
            // Each probe can wait up to 2 s to connect and 2 s to read, and instances are probed
            // one after another, so slow instances add directly to this response's latency.
            String sahiAvailability = isSahiAvailable(publicDnsName, state, systemStatus, instanceStatus);
            Map<String, String> tags = vmi.getTags();
            List<String> secGrps = vmi.getSecurityGrps();

            // Joins group names with commas and no trailing comma, so [web, db] gives "web,db",
            // and the result is sent as one quoted string rather than a JSON array.
            StringBuffer secGrpNames = new StringBuffer();
            for (int j = 0; j < secGrps.size(); j++) {
                secGrpNames.append(secGrps.get(j));
                if (j != secGrps.size() - 1) {
                    secGrpNames.append(",");
                }
            }
            // The separator goes before every object except the first, so two instances give
            // [{...} ,{...}].
            if (!firstIteration) {
                json += " ,";
            } else {
                firstIteration = false;
            }

            json += "{";
            json += Utils.quoted("imageId") + ":" + Utils.quoted(vmi.getImageId());
            json += ",";
            json += Utils.quoted("instanceId") + ":" + Utils.quoted(vmi.getInstanceId());
            json += ",";
            json += Utils.quoted("status") + ":" + Utils.quoted(state);
            json += ",";
            json += Utils.quoted("systemStatus") + ":" + Utils.quoted(systemStatus);
            json += ",";
            json += Utils.quoted("instanceStatus") + ":" + Utils.quoted(instanceStatus);
            json += ",";
            json += Utils.quoted("publicDnsName") + ":" + Utils.quoted(publicDnsName);
            json += ",";
            json += Utils.quoted("publicIp") + ":" + Utils.quoted(publicIp);
            json += ",";
            // The launch time is written using its toString form, so the date format is whatever
            // that type prints.
            json += Utils.quoted("launchTime") + ":" + Utils.quoted(vmi.getLaunchTime().toString());
            json += ",";
            json += Utils.quoted("sahiAvailability") + ":" + Utils.quoted(sahiAvailability);
            json += ",";
            // Tags are embedded unquoted as a nested object built by the private toJSON below.
            json += Utils.quoted("tags") + ":" + toJSON(tags);
            json += ",";
            json += Utils.quoted("securityGroups") + ":" + Utils.quoted(secGrpNames.toString());
            json += "}";
        }        
        json += "]";
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(json, "application/json"));
    }

    /**
     * Expands a comma-separated host list into host:port pairs that share one port, so host "a,b"
     * with port "4444" gives "a:4444,b:4444", and passes them with the files parameter to
     * VMManager.transferProperties.
     */
    public void transferProperties(HttpRequest request) {
        try {
            String files = request.getParameter("files");
            String host = request.getParameter("host");
            String port = request.getParameter("port");
            StringBuffer nodeHostPort = new StringBuffer();
            // A single host skips the split, so host "a" with port "4444" gives "a:4444".
            if (host.indexOf(",") != -1) {
                String[] hostArray = host.split(",");
                for (int i = 0; i < hostArray.length; i++) {
                    if (i != 0) {
                        nodeHostPort.append(",");
                    }
                    nodeHostPort.append(hostArray[i] + ":" + port);
                }
            } else {
                nodeHostPort.append(host + ":" + port);
            }

            VMManager vmManager = getVMManager();
            vmManager.transferProperties(files, nodeHostPort.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "true" or "false" as text so the result can be quoted straight into the instance
     * JSON.
     */
    private String isSahiAvailable(String publicDnsName, String state, String systemStatus, String instanceStatus) {
        // The network probe runs only when the instance has a non-empty DNS name, is running, and
        // both status checks report ok.
        if (publicDnsName.equals("") || !"running".equals(state) || !"ok".equals(systemStatus) || !"ok".equals(instanceStatus)) {
            return "false";
        } else {
            String url = "http://" + publicDnsName + ":9999/_s_/spr/probe.htm";
            HttpURLConnection connection = null;
            try {
                // Only an HTTP 200 from the fixed probe URL counts as available, redirects are
                // followed before the code is read, and any exception, including a timeout, gives
                // "false".
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setInstanceFollowRedirects(true);
                if (connection.getResponseCode() != 200) {
                    return "false";
                }
            } catch (Exception e) {
                return "false";
            } finally {
                // The connection is disconnected on every path once it has been opened, including
                // the early "false" return.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return "true";
    }

    /**
     * Builds a flat JSON object from the map, quoting each key and value with Utils.quoted and
     * separating pairs with " ,", so an empty map gives "{}".
     */
    private String toJSON(Map<String, String> tags) {
        Iterator it = tags.entrySet().iterator();
        boolean firstIteration = true;
        String json = "{";
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            if (!firstIteration) {
                json += " ,";
            } else {
                firstIteration = false;
            }

            String key = (String) pairs.getKey();
            String value = (String) pairs.getValue();
            it.remove();
            json += Utils.quoted(key) + ":" + Utils.quoted(value);
        }
        json += "}";
        return json;
    }

    /**
     * customTags is forwarded unparsed as one string.
     */
    public void addCustomTagsToInstance(HttpRequest request) {
        VMManager vmManager = getVMManager();
        String instanceId = request.getParameter("instanceId");
        String customTags = request.getParameter("customTags");
        vmManager.addCustomTagsToInstance(instanceId, customTags);
    }

    /**
     * Reads the provider class name on each call and asks VMManagerFactory for the manager that
     * matches it.
     */
    private VMManager getVMManager() {
        String cloudProviderClass = Configuration.getCloudProviderClass();
        VMManager vmManager = VMManagerFactory.getVMManagerInstance(cloudProviderClass);
        return vmManager;
    }

    /**
     * Emits one {value, text, group} entry per image property key, where value and text are both
     * the key and group is the image id it maps to. For example, k1=A, k2=A and k3=B give two
     * entries in group A and one in group B. Group order follows HashMap iteration and is not
     * fixed.
     */
    public HttpResponse imagePropsJSON(HttpRequest request) {
        Properties imageProps = getImageProperties();
        Map<String, ArrayList<String>> amisMap = getAmisMap(imageProps);
        int i = 1;
        String json = "[";
        Iterator it = amisMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String imageId = (String) pairs.getKey();
            ArrayList<String> imageKeys = (ArrayList<String>) pairs.getValue();
            it.remove();
            String imageKey;
            for (int j = 0; j < imageKeys.size(); j++) {
                imageKey = imageKeys.get(j);
                // i counts groups from 1 and j counts entries within a group, so the comma is
                // skipped only before the very first entry overall.
                if (i > 1 || j > 0) {
                    json += ", ";
                }
                json += "{";
                json += Utils.quoted("value") + ":" + Utils.quoted(imageKey) + ",";
                json += Utils.quoted("text") + ":" + Utils.quoted(imageKey) + ",";
                json += Utils.quoted("group") + ":" + Utils.quoted(imageId);
                json += "}";
            }
            i++;
        }

        json += "]";
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse((json)));
    }

    /**
     * Returns a fixed, hard-coded list of instance type names as a JSON array, without asking the
     * VMManager.
     */
    public HttpResponse getInstanceTypes(HttpRequest request) {
        String allowedTpes = "t1.micro,m1.small,m1.medium,m1.large,m1.xlarge,m3.medium,m3.large,m3.xlarge,m3.2xlarge,t2.micro,t2.small,t2.medium,m2.xlarge,m2.2xlarge,m2.4xlarge,cr1.8xlarge,i2.xlarge,i2.2xlarge,i2.4xlarge,i2.8xlarge,hi1.4xlarge,hs1.8xlarge,c1.medium,c1.xlarge,c3.large,c3.xlarge,c3.2xlarge,c3.4xlarge,c3.8xlarge,cc1.4xlarge,cc2.8xlarge,g2.2xlarge,cg1.4xlarge,r3.large,r3.xlarge,r3.2xlarge,r3.4xlarge,r3.8xlarge";
        String[] types = allowedTpes.split(",");
        ArrayList<String> list = new ArrayList<String>();
        for (String type : types) {
            // Trimming drops any spaces around the commas, so each name is sent without padding.
            list.add(type.trim());
        }
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }

    public HttpResponse getKeyPair(HttpRequest request) {
        VMManager vmManager = getVMManager();
        List<String> list = vmManager.getKeyPairs();
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }

    public HttpResponse getAllSecurityGroups(HttpRequest request) {
        VMManager vmManager = getVMManager();
        List<String> list = vmManager.getAllSecurityGroups();
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }

    /**
     * The instanceId parameter goes to the VPC check first, and for a non-VPC instance the message
     * becomes the body and no change is requested.
     */
    public HttpResponse addOrRemoveSecurityGroup(HttpRequest request) {
        String instanceIds = request.getParameter("instanceId");
        VMManager vmManager = getVMManager();

        if (!vmManager.isInstanceWithVPC(instanceIds)) {
            return new AccessControlAllowAllResponse(new NoCacheHttpResponse("You cannot change the security Group of a non VPC Instance"));
        }
        String securityGrpsToAdd = request.getParameter("securityGrpsToAdd");
        String securityGrpsToRemove = request.getParameter("securityGrpsToRemove");

        vmManager.addOrRemoveSecurityGroup(instanceIds, securityGrpsToAdd, securityGrpsToRemove);
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse("Security Group Changed"));
    }

    /**
     * Inverts the properties so each value, an image id, maps to the list of keys that share it,
     * so k1=A and k2=A become A -> [k1, k2]. Order within each list follows stringPropertyNames
     * iteration.
     */
    private Map<String, ArrayList<String>> getAmisMap(Properties imageProps) {

        Map<String, ArrayList<String>> amisMap = new HashMap<String, ArrayList<String>>();
        for (String key : imageProps.stringPropertyNames()) {
            String value = imageProps.getProperty(key);
            if (amisMap.size() >= 1 && amisMap.containsKey(value)) {
                ArrayList<String> image = amisMap.get(value);
                image.add(key);
                amisMap.put(value, image);
            } else {
                ArrayList<String> image = new ArrayList<String>();
                image.add(key);
                amisMap.put(value, image);
            }
        }
        return amisMap;
    }

    /**
     * Loads the cloud properties file, resolves its image.properties.path entry against that
     * file's absolute path with Utils.concatPaths, and loads the file found there. If the cloud
     * properties file does not exist, or an IOException occurs, the caller gets empty or partly
     * loaded properties instead of an error.
     */
    private Properties getImageProperties() {
        String vmPropsFilePath = Configuration.getCloudPropertiesFilepath();
        Properties imageProps = new Properties();
        try {
            String filePath = getPath(vmPropsFilePath);
            if (filePath != null) {
                Properties vmProps = new Properties();
                InputStream vmPropsInput = new FileInputStream(vmPropsFilePath);
                try {
                    vmProps.load(vmPropsInput);
                } finally {
                    // Closing in finally releases the stream even when load throws, before the
                    // IOException reaches the outer catch.
                    vmPropsInput.close();
                }
                String imagePropsPath = Utils.concatPaths(filePath, vmProps.getProperty("image.properties.path"));
                if (imagePropsPath != null) {
                    imageProps = new Properties();
                    InputStream imagePropsInput = new FileInputStream(imagePropsPath);
                    try {
                        imageProps.load(imagePropsInput);
                    } finally {
                        imagePropsInput.close();
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageProps;
    }

    /**
     * Returns the absolute path when the file exists and null otherwise, and getImageProperties
     * uses that null as its existence check.
     */
    private String getPath(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return null;
    }

}
