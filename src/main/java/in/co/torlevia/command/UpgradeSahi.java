/*
 * Drives a remote upgrade: main sends its command-line values as URL-encoded query parameters to
 * the node's HTTP endpoint, and upgrade, which serves that request, checks them, saves an
 * installer jar, an install XML and a batch script under downloadPath, and then launches the
 * script. The XML is rewritten with installPath before it is saved, and the script gets all three
 * values as arguments. upgrade returns null on every path.
 */
package in.co.torlevia.command;

import java.io.IOException;
import java.util.HashMap;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.util.Utils;

public class UpgradeSahi {

    public static void main(String[] args) {
        HashMap<String, String> map = Utils.parseCLInput(args);
        // Any key missing from the command line gives null here, and that null is passed to
        // Utils.encode.
        String node = map.get("node");
        String downloadPath = map.get("downloadPath");
        String installPath = map.get("installPath");
        String raltaFenInstallerJar = map.get("raltaFenInstallerJar");
        String url = "http://" + node + ":9999/_s_/dyn/pro/UpgradeSahi_upgrade?downloadPath=" + Utils.encode(downloadPath)
                        + "&installPath=" + Utils.encode(installPath) + "&raltaFenInstallerJar="
                        + Utils.encode(raltaFenInstallerJar);
        Utils.readURL(url);
    }

    public HttpResponse upgrade(HttpRequest request) {
        String downloadPath = request.getParameter("downloadPath");
        String installPath = request.getParameter("installPath");
        String raltaFenInstallerJar = request.getParameter("raltaFenInstallerJar");
        // A failed check returns null before anything is downloaded. The jar name must be a single
        // path part, so "installer.jar" passes while "a/b.jar", ".." and "C:x" fail. No value may
        // hold the listed cmd metacharacters, quotes or line breaks, because all three become
        // command arguments below.
        if (!isPlainFileName(raltaFenInstallerJar) || !isSafeCommandArg(downloadPath)
                        || !isSafeCommandArg(installPath) || !isSafeCommandArg(raltaFenInstallerJar)) {
            return null;
        }
        String installerUrl = "https://downloads.example/static/builds/pro/" + raltaFenInstallerJar;
        String silentInstallXMLUrl = "https://downloads.example/static/builds/pro/silent_install.xml";
        String installSahiBATUrl = "https://downloads.example/static/builds/pro/install_sahi.bat";

        System.out.println("Downloading Sahi Pro Installer.... \n");
        Utils.writeFile(Utils.readURL(installerUrl), Utils.concatPaths(downloadPath, raltaFenInstallerJar), true);

        System.out.println("Downloading silent_install.xml.... \n");
        // new String decodes the bytes with the platform default charset.
        String installXML = new String(Utils.readURL(silentInstallXMLUrl));
        // Every occurrence of the placeholder token is replaced, so the saved XML points at
        // installPath.
        installXML = installXML.replace("sahi_pro_install_path", installPath);
        Utils.writeFile(installXML, Utils.concatPaths(downloadPath, "silent_install.xml"), true);

        System.out.println("Downloading install_sahi.bat.... \n");
        Utils.writeFile(Utils.readURL(installSahiBATUrl), Utils.concatPaths(downloadPath, "install_sahi.bat"), true);

        try {
            String installSahiBatPath = Utils.concatPaths(downloadPath, "install_sahi.bat");
            // The empty quoted argument fills start's window-title slot, so the script path is not
            // read as a title, and start returns without waiting for the script.
            String[] cmd = {"cmd", "/c", "start", "\"\"", installSahiBatPath, downloadPath, installPath,
                            raltaFenInstallerJar};
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // A launch failure is only printed, and the method still returns null.
            e.printStackTrace();
        }

        return null;
    }

    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                        && !name.contains("/") && !name.contains("\\") && !name.contains(":");
    }

    private static boolean isSafeCommandArg(String arg) {
        // A null argument passes here, but for the jar name the file-name check has already
        // rejected null.
        if (arg == null) {
            return true;
        }
        for (char c : arg.toCharArray()) {
            if ("&|<>^%\"\r\n".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
