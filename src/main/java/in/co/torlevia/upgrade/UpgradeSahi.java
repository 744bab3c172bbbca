/*
 * Reads named command-line options, downloads an installer jar and a silent-install XML from a
 * base URL, and writes both into the working directory. The install path is filled into the XML
 * before it is saved. It then stops the local server, deletes the install directory, and runs the
 * installer jar with the XML. The steps run in sequence, and most failures are only printed, so
 * later steps still run.
 */
package in.co.torlevia.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.sf.torlevia.util.Utils;

public class UpgradeSahi {


    public static void main(String[] args) {
        HashMap<String, String> map = Utils.parseCLInput(args);
        String installPath = map.get("installPath");
        String raltaFenInstallerJarName = map.get("raltaFenInstallerJarName");
        String silentInstallXMLName = map.get("silentInstallXMLName");
        String filesPublicURL = map.get("filesPublicURL");

        String installerUrl = Utils.concatPaths(filesPublicURL, raltaFenInstallerJarName);

        String silentInstallXMLUrl = Utils.concatPaths(filesPublicURL, silentInstallXMLName);

        try {
            // Creates empty files under the given names in the working directory; an IOException
            // is printed and the run continues.
            new File(silentInstallXMLName).createNewFile();
            new File(raltaFenInstallerJarName).createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        System.out.println("Downloading Sahi Pro Installer.... \n");
        Utils.writeFile(Utils.readURL(installerUrl), raltaFenInstallerJarName, true);
        System.out.println("Downloading silent_install.xml.... \n");
        String installXML = new String(Utils.readURL(silentInstallXMLUrl));
        // Replaces every occurrence of the placeholder token sahi_pro_install_path with the
        // installPath option.
        installXML = installXML.replace("sahi_pro_install_path", installPath);
        System.out.println("silentInstallXMLName : " + silentInstallXMLName);
        Utils.writeFile(installXML, silentInstallXMLName, true);

        stopSahi();

        // Deletion comes after stopSahi and before the installer runs.
        Utils.deleteDir(new File(installPath));

        try {
            String cmd = "java -jar  " + raltaFenInstallerJarName + " " + silentInstallXMLName;
            System.out.println(cmd);
            System.out.println("Sahi Pro is now being installed...");
            // The limit passed is 1000 * 60 * 60 = 3,600,000, one hour if counted in milliseconds.
            System.out.println(Utils.executeCommand(cmd, true, 1000L * 60 * 60));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opening the stopserver URL on port 9999 sends the request, and the response body is never
     * read. An IOException, such as no server listening, is ignored, while a malformed URL is
     * printed.
     */
    public static void stopSahi() {
        try {
            URL url = new URL("http://localhost:9999/_s_/dyn/stopserver");
            InputStream stream = url.openStream();
            stream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            /*ignore*/
        }
    }

}
