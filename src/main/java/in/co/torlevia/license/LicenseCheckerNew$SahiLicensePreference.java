/*
 * Keeps one encrypted verified-license flag in Java user preferences and provides a small
 * command-line tool. setPreference turns a map into a string with Utils.mapToString, encrypts it
 * with LicenseCipher and stores the bytes under preferenceKey. getPreference reverses those steps.
 * verifyLicense and revokeLicense each replace the stored map with a single verifiedKey entry.
 * main acts on args[0]: REVOKE_LICENSE deletes the license file in the directory given by args[1],
 * records its revoke id in revokekey.txt, sets the flag to false and asks the local server to
 * stop, while MACADDRESS prints the address that Auditer reports.
 */
package in.co.torlevia.license;

import com.raltafen.audit.client.Auditer;

import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public final class LicenseCheckerNew$SahiLicensePreference {
    /**
     * Name of the preference entry that holds the encrypted map bytes, built once when the class
     * loads.
     */
    private static final String preferenceKey;
    /**
     * Map key whose value is the text "true" or "false".
     */
    private static final String verifiedKey;
    private static Preferences preferences;
    
    static {
        preferenceKey = new ObfuscatedString(new long[] {2552152263459044306L, -9177558586003257792L}).toString();
        verifiedKey = new ObfuscatedString(new long[] {6669902235268156845L, 7164031191649176335L, -5703953456060576601L, 7471583929253317628L}).toString();
        // Configuration gets a base of "../.." with a userdata subfolder when no base directory is
        // set yet, so later lookups such as Configuration.getPort in stopSahi have a base when the
        // class runs through main.
        if (Utils.isBlankOrNull(Configuration.getBaseDir())) {
            Configuration.init("../..", Utils.concatPaths("../..", "userdata"));
        }
        // The node path comes from this class's package, so every class in in.co.torlevia.license
        // that uses userNodeForPackage reads and writes the same node.
        preferences = Preferences.userNodeForPackage(LicenseCheckerNew$SahiLicensePreference.class);
    }
    
    /**
     * Overwrites the whole stored entry, so any key that was stored before and is missing from
     * licenceMap is lost. Encoding and cipher exceptions reach the caller.
     */
    private static void setPreference(final Map licenceMap) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final String prefString = Utils.mapToString(licenceMap);
        LicenseCipher cipher = new LicenseCipher();
        final byte[] encryptedPrefString = cipher.encrypt(prefString);
        preferences.putByteArray(preferenceKey, encryptedPrefString);
    }
    
    /**
     * Returns null when nothing has been stored yet. Decrypt or parse failures reach the caller
     * instead of returning null.
     */
    private static Map getPreference() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] prefMapEncryptedBytes = preferences.getByteArray(preferenceKey, null);
        Map prefMap = null;
        if (prefMapEncryptedBytes != null) {
            final LicenseCipher licenseCipher = new LicenseCipher();
            final String prefMapString = licenseCipher.decrypt(prefMapEncryptedBytes);
            prefMap = Utils.stringToMap(prefMapString);
        }
        return prefMap;
    }
    
    /**
     * Write failures are only logged, so the caller cannot tell whether the flag changed.
     * verifyOfflineLicense calls isVerifiedLicense afterwards to find out.
     */
    private static void changeVerifiedLicense(final boolean verified) {
        final Map licenceMap = new HashMap();
        licenceMap.put(verifiedKey, "" + verified);
        try {
			setPreference(licenceMap);
		} catch (Exception e) {
			LicenseCheckerNew.logger.warning(Utils.getStackTraceString(e));
		}
    }
    
    static void verifyLicense() {
        changeVerifiedLicense(true);
    }
    
    private static void revokeLicense() {
        changeVerifiedLicense(false);
    }
    
    /**
     * Returns true only when the stored map has verifiedKey mapped to text that
     * Boolean.parseBoolean accepts, meaning "true" in any case. A missing entry, any other text,
     * or any read or decrypt error gives false.
     */
    static boolean isVerifiedLicense() {
    	try {
            final Map prefMap = getPreference();
            if (prefMap != null && prefMap.containsKey(verifiedKey)) {
                return Boolean.parseBoolean((String)prefMap.get(verifiedKey));
            }
    	} catch (Exception e) {
			LicenseCheckerNew.logger.warning(Utils.getStackTraceString(e));
		}
        return false;
    }
    
    /**
     * args[1] must name the directory that holds the license files. If it is absent, the index
     * error is caught by the general catch and reported as a failed revoke.
     */
    private static final void processRevokeLicense(final String[] args) {
        System.out.println("REVOKING LICENSE");
        try {
            final String basePath = args[1] + "/";
            final String revokeKeyFilePath = basePath + "revokekey.txt";
            final File revokeKeyFile = new File(Utils.makePathOSIndependent(revokeKeyFilePath));
            // An existing revokekey.txt means a revoke has already happened. The saved key is
            // printed again and nothing else changes.
            if (revokeKeyFile.exists()) {
                final String str = Utils.readFileAsString(revokeKeyFile);
                System.out.println("YOUR REVOKE KEY IS >> " + str);
                return;
            }
            final String licFilePath = basePath + LicenseCheckerNew.productKeyFileName;
            final File licFile = new File(Utils.makePathOSIndependent(licFilePath));
            if (!licFile.exists()) {
                System.out.println("NO LICENSE FOUND.");
                return;
            }
            final byte[] licByteArray = Utils.readFile(licFile);
            final LicenseCipher licenseCipher = new LicenseCipher();
            // The license is decrypted before the delete, so a file that fails to decrypt throws
            // into the catch and stays on disk.
            final String jsonLicenseData = licenseCipher.decrypt(licByteArray);
            String revokeId = null;
            final boolean deleted = licFile.delete();
            // Only a successful delete flips the preference and writes the revoke key. If the
            // delete fails, the license file and the verified flag are left as they were.
            if (deleted) {
                final Map prefMap = Utils.stringToMap(jsonLicenseData);
                revokeLicense();
                revokeId = (String)prefMap.get(new ObfuscatedString(new long[] {-8982371034179395318L, -5853294135801233463L, -3283120007824610293L}).toString());
                revokeKeyFile.createNewFile();
                Utils.writeFile(revokeId, revokeKeyFilePath, true);
                System.out.println("YOUR REVOKE KEY IS >> " + revokeId);
                System.out.println("YOUR LICENSE REVOKED SUCCESSFULLY.");
                // Runs last, so the revoke key is already on disk and printed even if no server
                // answers.
                stopSahi();
            }
            else {
                System.out.println("UNABLE TO REVOKE LICENSE");
            }
        }
        catch (Exception e) {
            System.out.println("UNABLE TO REVOKE LICENSE");
        }
    }
    
    private static void getClientMacAddress() {
        final String macAddress = Auditer.getMacAddress();
        System.out.println("YOUR MAC ADDRESS IS >> " + macAddress);
    }
    
    // Asks the locally running Sahi instance to shut down
    private static final void stopSahi() {
        try {
            final int port = Configuration.getPort();
            // Opening the stream sends an HTTP GET to the stopserver path on the configured port.
            // The response is discarded and both exception types are ignored, so the command also
            // finishes when nothing is listening.
            final URL url = new URL("http://localhost:" + port + "/_s_/dyn/stopserver");
            final InputStream is = url.openStream();
            is.close();
        }
        catch (MalformedURLException e2) {}
        catch (IOException ex) {}
    }
    
    /**
     * At least one argument is required, since args[0] is read without a length check. Commands
     * other than the two shown do nothing.
     */
    public static void main(final String[] args) {
        final String first = args[0];
        if (first.equals("REVOKE_LICENSE")) {
            processRevokeLicense(args);
        }
        else if (first.equals("MACADDRESS")) {
            getClientMacAddress();
        }
    }
}
