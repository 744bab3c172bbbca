/*
 * Loads AWS Device Farm settings from a properties file once, when the class is first used and
 * mobile automation is enabled, and turns configured command templates into concrete command lines
 * by replacing $-placeholders. The static block fills the fields in a fixed order and starts a
 * background thread that resolves the public host name. The updateTestSpec methods need that host
 * name and write a test spec file built from a template read at start-up. The remaining methods
 * return command strings or flags, and parseJSON converts command output into Rhino values.
 */
package net.sf.torlevia.util;

import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class AWSDeviceFarmUtils {

  private static final Logger logger = Logger.getLogger(AWSDeviceFarmUtils.class.getName());

  /**
   * Filled once by the static block; stays empty when mobile automation is off or loading fails.
   */
  private static Properties awsDeviceFarmProperties = new Properties();

  private static String publicHostNameCommand;
  /**
   * Volatile because the background thread writes it while other threads read it; null until the
   * host-name command has finished.
   */
  private static volatile String hostName;
  private static String testSpecUploadCommand;
  private static String getUploadCommand;
  /**
   * True only when the property is exactly "true", case-sensitive; a missing property gives false.
   */
  private static boolean deleteTestSpec;
  private static String deleteUploadCommand;
  private static int maxLoadTimeForDevice;
  private static String projectARNAndroid;
  private static String mainAppARNAndroid;
  private static String sahiAppARNAndroid;
  private static String sahiAppTestARNAndroid;
  private static String scheduleRunCommandAndroid;
  private static String testSpecCreateUploadCommandAndroid;
  private static String testNameAndroid;
  private static String testSpecDataAndroid;
  private static String projectARNIOS;
  private static String mainAppARNIOS;
  private static String sahiAppTestARNIOS;
  private static String scheduleRunCommandIOS;
  private static String testSpecCreateUploadCommandIOS;
  private static String testNameIOS;
  private static String testSpecDataIOS;

  static {
    // When this is false nothing is loaded: strings stay null, the flag false and the max load
    // time 0, so template methods without checks throw NullPointerException.
    if (Configuration.isMobileAutomationEnabled()) {
      String awsDeviceFarmPropertiesPath = Configuration.getAWSDeviceFarmPropertiesPath();
      try {
        Configuration.loadProperties(awsDeviceFarmPropertiesPath, awsDeviceFarmProperties);
        init();
      } catch (Exception e) {
        logger.info(e.getMessage());
      }
    }
  }

  /**
   * Assignment order matters: if parseInt or a file read throws, every field after that step stays
   * unset.
   */
  private static void init() throws Exception {
    publicHostNameCommand = awsDeviceFarmProperties.getProperty("sahi.public_hostname.command");
    // Started before the remaining reads so the lookup runs while the other properties and files
    // load.
    getHostNameAsync();
    testSpecUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.upload.test_spec.command");
    getUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.get_upload.command");
    deleteUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.delete_upload.command");
    deleteTestSpec = "true".equals(awsDeviceFarmProperties.getProperty("aws.devicefarm.delete_test_spec_after_execution"));
    // A missing or non-numeric value throws here, leaving all platform ARNs and both test spec
    // templates unset.
    maxLoadTimeForDevice = Integer.parseInt(awsDeviceFarmProperties.getProperty("aws.devicefarm.max_load_time_for_device"));
    projectARNAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.project.arn");
    mainAppARNAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.main_app.arn");
    sahiAppARNAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.sahi_app.arn");
    sahiAppTestARNAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.sahi_app_test.arn");
    scheduleRunCommandAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.schedule_run.command");
    testSpecCreateUploadCommandAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.create.upload.test_spec.command");
    testNameAndroid = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.test.name");
    // Reads the Android spec template from the userdata config directory; a read failure stops
    // init before any iOS field is set.
    testSpecDataAndroid = Utils.readFileAsString(Utils.concatPaths(Configuration.getUserdataConfigPath(), "android_aws_devicefarm_testspec.txt"));
    projectARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.project.arn");
    mainAppARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.main_app.arn");
    sahiAppTestARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.sahi_app_test.arn");
    scheduleRunCommandIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.schedule_run.command");
    testSpecCreateUploadCommandIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.create.upload.test_spec.command");
    testNameIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.test.name");
    testSpecDataIOS = Utils.readFileAsString(Utils.concatPaths(Configuration.getUserdataConfigPath(), "ios_aws_devicefarm_testspec.txt"));
  }

  private static void getHostNameAsync() {
    // With no command configured no thread starts, hostName stays null and both updateTestSpec
    // methods always throw.
    if (!Utils.isBlankOrNull(publicHostNameCommand)) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            hostName = Utils.executeCommand(publicHostNameCommand);
            logger.info(">>> hostname = " + hostName);
          } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
          }
        }
      }).start();
    }
  }

  public static void updateTestSpecAndroid(String deviceId, String fileName) throws Exception {
    // There is no wait on the lookup thread, so a call made before it finishes fails here even
    // when the command is valid.
    if (Utils.isBlankOrNull(hostName)) {
      throw new Exception("Host name can not be blank. Please verify the \"sahi.public_hostname.command\" property in userdata/config/aws_devicefarm.properties");
    }
    // String.replace swaps every literal occurrence; for example "$HOST:$PORT" with host "h" and
    // port 9999 becomes "h:9999".
    String testSpec = testSpecDataAndroid.replace("$HOST", hostName)
                                  .replace("$PORT", "" + Configuration.getPort())
                                  .replace("$MODE_SESSION_KEY", deviceId);
    Utils.writeFile(testSpec, fileName, true);
  }

  public static String getScheduleRunCommandAndroid(String devicePoolARN, String testSpecARN) throws Exception {
    // Passing null makes the full overload fall back to the configured test name.
    return getScheduleRunCommandAndroid(devicePoolARN, testSpecARN, null);
  }

  /**
   * Checks each configured value first so a missing setting gives a named error instead of a
   * NullPointerException from replace; devicePoolARN and testSpecARN are not checked, and null for
   * either throws in replace.
   */
  public static String getScheduleRunCommandAndroid(String devicePoolARN, String testSpecARN, String scriptName) throws Exception {
    if (Utils.isBlankOrNull(projectARNAndroid)) {
      throw new Exception("Project ARN is not specified.");
    }
    if (Utils.isBlankOrNull(mainAppARNAndroid)) {
      throw new Exception("Main app ARN is not specified.");
    }
    if (Utils.isBlankOrNull(sahiAppARNAndroid)) {
      throw new Exception("Sahi app ARN is not specified.");
    }
    if (Utils.isBlankOrNull(sahiAppTestARNAndroid)) {
      throw new Exception("Sahi app test ARN is not specified.");
    }
    if (Utils.isBlankOrNull(scheduleRunCommandAndroid)) {
      throw new Exception("AWS devicefarm schedule-run command is not specified.");
    }
    // A blank or null script name uses the configured test name, which may itself be null and
    // would then fail in replace.
    if (Utils.isBlankOrNull(scriptName)) {
      scriptName = testNameAndroid;
    }
    // Values are substituted in sequence, so a value that contains a placeholder still pending
    // later in the chain is itself replaced.
    return scheduleRunCommandAndroid.replace("$projectARN", projectARNAndroid)
                                    .replace("$sahiAppARN", sahiAppARNAndroid)
                                    .replace("$devicePoolARN", devicePoolARN)
                                    .replace("$testName", scriptName)
                                    .replace("$testSpecARN", testSpecARN)
                                    .replace("$sahiAppTestARN", sahiAppTestARNAndroid)
                                    .replace("$mainAppARN", mainAppARNAndroid);
  }

  /**
   * Has no blank checks: a null template or project ARN throws NullPointerException.
   */
  public static String getTestSpecCreateUploadCommandAndroid(String uploadName) {
    return testSpecCreateUploadCommandAndroid.replace("$projectARN", projectARNAndroid)
                                             .replace("$uploadName", uploadName);
  }

  public static boolean isAWSDeviceFarmConfiguredForIOS() {
    // Counts as configured only if the project ARN is non-blank and starts with the Device Farm
    // ARN prefix.
    return !Utils.isBlankOrNull(projectARNIOS) && projectARNIOS.startsWith("arn:aws:devicefarm:");
  }

  public static void updateTestSpecIOS(String deviceId, String fileName) throws Exception {
    if (Utils.isBlankOrNull(hostName)) {
      throw new Exception("Host name can not be blank. Please verify the \"sahi.public_hostname.command\" property in userdata/config/aws_devicefarm.properties");
    }
    // Same substitution as Android, plus $NUM_TESTS, which is always set to "10".
    String testSpec = testSpecDataIOS.replace("$HOST", hostName)
                                  .replace("$PORT", "" + Configuration.getPort())
                                  .replace("$MODE_SESSION_KEY", deviceId)
                                  .replace("$NUM_TESTS", "10");
    Utils.writeFile(testSpec, fileName, true);
  }

  public static String getScheduleRunCommandIOS(String devicePoolARN, String testSpecARN) throws Exception {
    return getScheduleRunCommandIOS(devicePoolARN, testSpecARN, null);
  }

  /**
   * Unlike the Android version, needs no separate Sahi app ARN and the template gets no
   * $sahiAppARN replacement.
   */
  public static String getScheduleRunCommandIOS(String devicePoolARN, String testSpecARN, String scriptName) throws Exception {
    if (Utils.isBlankOrNull(projectARNIOS)) {
      throw new Exception("Project ARN is not specified.");
    }
    if (Utils.isBlankOrNull(mainAppARNIOS)) {
      throw new Exception("Main app ARN is not specified.");
    }
    if (Utils.isBlankOrNull(sahiAppTestARNIOS)) {
      throw new Exception("Sahi app test ARN is not specified.");
    }
    if (Utils.isBlankOrNull(scheduleRunCommandIOS)) {
      throw new Exception("AWS devicefarm schedule-run command is not specified.");
    }
    if (Utils.isBlankOrNull(scriptName)) {
      scriptName = testNameIOS;
    }
    return scheduleRunCommandIOS.replace("$projectARN", projectARNIOS)
                                    .replace("$devicePoolARN", devicePoolARN)
                                    .replace("$testName", scriptName)
                                    .replace("$testSpecARN", testSpecARN)
                                    .replace("$sahiAppTestARN", sahiAppTestARNIOS)
                                    .replace("$mainAppARN", mainAppARNIOS);
  }

  public static String getTestSpecCreateUploadCommandIOS(String uploadName) {
    return testSpecCreateUploadCommandIOS.replace("$projectARN", projectARNIOS)
                                             .replace("$uploadName", uploadName);
  }

  /**
   * Reports the configured flag; false when loading did not reach that property.
   */
  public static boolean deleteTestSpec() {
    return deleteTestSpec;
  }

  /**
   * Both placeholders are replaced in every occurrence; a null template, as when loading failed,
   * throws NullPointerException.
   */
  public static String getTestSpecUploadCommand(String testSpecPath, String uploadURL) {
    return testSpecUploadCommand.replace("$testSpecPath", testSpecPath)
                                .replace("$uploadURL", uploadURL);
  }

  /**
   * Fills the single $uploadARN placeholder of the get-upload template.
   */
  public static String getCommandToCheckTestSpecUploadStatus(String uploadARN) {
    return getUploadCommand.replace("$uploadARN", uploadARN);
  }

  public static String getDeleteUploadCommand(String uploadARN) {
    return deleteUploadCommand.replace("$uploadARN", uploadARN);
  }

  /**
   * 0 when the properties were never loaded.
   */
  public static int getMaxLoadTimeForDevice() {
    return maxLoadTimeForDevice;
  }

  /**
   * Parses with Rhino's JSON parser and returns null for malformed input; objects and arrays come
   * back as Rhino script objects.
   */
  public static Object parseJSON(String json) {
    Context cx = Context.enter();
    // Turning off primitive wrapping returns strings and numbers as plain Java values instead of
    // wrapped objects.
    cx.getWrapFactory().setJavaPrimitiveWrap(false);
    // Level -1 runs Rhino in interpreted mode, so no classes are generated for this parse.
    cx.setOptimizationLevel(-1);
    ScriptableObject scope = cx.initStandardObjects();
    JsonParser jp = new JsonParser(cx, scope);
    try {
      return jp.parseValue(json);
    } catch (JsonParser.ParseException e) {
      return null;
    } finally {
      // Pairs with Context.enter so the thread's context is released on success, parse failure or
      // any other exception.
      Context.exit();
    }
  }
}
