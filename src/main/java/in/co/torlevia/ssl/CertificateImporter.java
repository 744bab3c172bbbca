/*
 * Installs the generated root CA certificate into the operating system's trust store and checks
 * whether it is already trusted, using different commands on each platform. On Windows, importCert
 * tries certutil on the machine ROOT store, then on the user ROOT store, then the Java
 * Windows-ROOT keystore, and finally opens the certificate file so the user can install it by
 * hand. On Mac it opens Terminal to run a sudo script, and on Linux it runs a shell script.
 * verifyCert looks for the same certificate with certutil, the macOS security tool or a Linux
 * script, and on failure logs a banner that points to getSSLConfigDocUrl.
 */
package in.co.torlevia.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.ProcessResult;
import net.sf.torlevia.util.Utils;

public class CertificateImporter {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.ssl.CertificateImporter");

    public static void main(String[] args) {
        Configuration.init();
        // Runs an interactive install, so on Windows every fallback can be reached and on Mac the
        // Terminal prompt is opened.
        new CertificateImporter().importCert(false);
    }

    /**
     * Returns true only when a step reports success: exit code 0 from certutil, a completed Java
     * keystore write, or blank output from the Linux script. Every other path ends in false,
     * including the Mac Terminal launch, the Windows manual-install prompt and unknown platforms.
     */
    public boolean importCert(boolean importSilently) {
        // Called before any command below reads the certgen certificate files.
        SSLHelper.checkAndCreateCertGenFiles();

        String cmd = null;
        String result = null;
        
        if( Utils.isWindows() ) {
            try {
                int exitCode1 = -1;
                
                logger.info("Trying to install Sahi's SSL root certificate");
                // certutil -addstore ROOT targets the local machine root store, which normally
                // needs administrator rights. Exit code 0 means the certificate was added.
                cmd = "cmd.exe /C certutil -addstore ROOT " + Utils.quoted(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt"));
                ProcessResult pr = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd));
                exitCode1 = pr.getExitValue();
                // stdout is decoded as UTF-8 and joined with stderr only for the failure log
                // below.
                String result1 = new String(pr.getData(), "UTF-8") +  " " + pr.getError();
                
                if (exitCode1 == 0) {
                    logger.info("Succeeded");
                    return true;
                } else {
                
                	// In silent mode a non-zero exit from the machine-store attempt ends here with
                	// false, so the user store, the Java keystore and the file-open prompt are not
                	// tried.
                	if( importSilently ) {
                		return false;
                	}
                	
                    int exitCode2 = -1;
                    // The -user flag retries against the current user's root store instead of the
                    // machine store.
                    cmd = "cmd.exe /C certutil -addstore -user ROOT " + Utils.quoted(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt"));
                    pr = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd));
                    exitCode2 = pr.getExitValue();
                    String result2 = new String(pr.getData(), "UTF-8") + " " + pr.getError();
                        
                    if (exitCode2 == 0) {
                        logger.info("Succeeded");
                        return true;
                    }
                    else {
                        logger.info("Unable to install Sahi's SSL root certificate using certutil");
                        logger.info("ExitCode1 : " + exitCode1 + ", Result1 : " + result1);
                        logger.info("ExitCode2 : " + exitCode2 + ", Result2 : " + result2);
                    }
                }
            } catch (Exception e) {}
            
            // Reached when both certutil attempts fail, or when anything in them throws, because
            // that exception is discarded. In the thrown case this runs even in silent mode.
            try {
                logger.info("Trying to install Sahi's SSL root certificate though Java");
                importThroughJava();
                logger.info("Succeeded");
                return true;
            } catch (Exception e) {
                logger.info("Unable to install Sahi's SSL root certificate through Java");
                
                try {
                    logger.info("Kindly install Sahi's SSL root certificate");
                    // start hands the .crt file to Windows so the user can install it by hand. The
                    // method returns false because nothing here confirms the install.
                    cmd = "cmd.exe /C start " + Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt");
                    Utils.executeCommand(Utils.getCommandTokens(cmd));
                    return false;
                } catch (Exception ex2) {
                    logger.info(Utils.getStackTraceString(ex2));
                }
            }
        }
        else if( Utils.isMac()  ) {
            try {
            	// Silent mode returns before launching anything, because the Mac install needs the
            	// system password typed into Terminal.
            	if( importSilently ) {
            		return false;
            	}
            	
                logger.info("Trying to install Sahi's SSL root certificate");
                // osascript activates Terminal and runs a script that changes to the user bin
                // directory and calls add_ssl_root_cert_mac.sh under sudo. The quoted form of the
                // path keeps spaces in the directory intact. The script's outcome is not checked
                // here, so the method falls through to false.
                cmd = "osascript -e 'tell application \"Terminal\" to activate' -e 'tell application \"Terminal\" to do script \"cd \" & quoted form of \"" + Configuration.getAbsoluteUserPath("bin") + "\" & \" ; \" & \"sudo ./add_ssl_root_cert_mac.sh\"'";
                Utils.executeCommand(Utils.getCommandTokens(cmd));
                logger.info("Sahi's certificate must be trusted in Keychain Access app. So kindly provide system password in the newly launched terminal window.");
            }
            catch (Exception e) {
                logger.info(Utils.getStackTraceString(e));
            }
        }
        else if (Utils.isLinux()) {
            try {
                logger.info("Trying to install Sahi's SSL root certificate");                    
                cmd = Utils.quoted(Utils.concatPaths(Configuration.getUserDataDir(), "bin", "add_ssl_root_cert_linux.sh"));
                result = Utils.executeCommand(Utils.getCommandTokens(cmd));
                // Blank output counts as success. Any output is treated as an error message and
                // logged below. result stays null if the command throws.
                if( Utils.isBlankOrNull(result) ) {
                    logger.info("Succeeded");
                    return true;
                }
            } catch (Exception e1) {
                logger.info(Utils.getStackTraceString(e1));
            }
            logger.info("Unable to install Sahi's SSL root certificate. " + result);
            logger.info("Kindly install Sahi's SSL root certificate by referring the link - 'https://product.example/docs/using-product/product-configuration-basic.html#For Linux'");
        }
        
        return false;
    }

    /**
     * Windows-ROOT is the JDK's keystore type backed by the Windows root certificate store.
     * load(null) reads the live store rather than a file, and setCertificateEntry writes through
     * to it. Any failure, including the keystore type being unavailable off Windows, propagates so
     * importCert can fall back to the manual prompt. This step reads the DER form of the
     * certificate, not the .crt file used by certutil.
     */
    private void importThroughJava() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
        KeyStore root = KeyStore.getInstance("Windows-ROOT");
        root.load(null);
        FileInputStream certStream = new FileInputStream(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.der"));
        X509Certificate cacert;
        try {
            cacert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
        } finally {
            certStream.close();
        }
        // getCertificateAlias returns null when no entry matches. An already present certificate
        // is left as is, and the call still counts as success.
        if (root.getCertificateAlias(cacert) == null) {
            String alias = "Sahi Root CA";
            root.setCertificateEntry(alias, cacert);
        } else {
            logger.info("Certificate already exists.");
        }
    }

    /**
     * Returns true as soon as any platform check confirms the certificate is trusted. Every other
     * outcome, including exceptions and unknown platforms, falls through to logging the last
     * command output and the configuration banner, then returns false.
     */
    public boolean verifyCert() {
        String result = null;
        SSLHelper.checkAndCreateCertGenFiles();
        
        if( Utils.isWindows() ) {
            try {                
                int exitCode = -1;
                
                String uniquePropertyName = "serial", uniquePropertyValue = "";
                
                // Get unique value of the cert which we need to find through certutil.
                String cmd = "cmd.exe /C " + Configuration.getGetCertGenPath() + "/openssl x509 -noout -" + uniquePropertyName + " -in " + Utils.quoted(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt"));
                // openssl prints the value as serial=<hex>. The prefix is stripped below so only
                // the value reaches certutil; for example, serial=1F becomes 1F.
                result = Utils.executeCommand(Utils.getCommandTokens(cmd));

                // Missing or unexpected output stops verification here, because certutil needs the
                // serial to look the certificate up.
                if( result != null && result.contains( uniquePropertyName + "=" ) ) {
                    uniquePropertyValue = result.replaceFirst(uniquePropertyName + "=", "");
                }
                else {
                    logger.info("Unable to fetch " + uniquePropertyName + " value from root certificate. " + result);
                    return false;
                }

                // Try to find in local machine ROOT certificate store.
                cmd = "cmd.exe /C certutil -verifystore ROOT " + uniquePropertyValue;
                ProcessResult pr = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd));
                exitCode = pr.getExitValue();
                result = new String(pr.getData(), "UTF-8") + " " + pr.getError();

                // Exit code 0 means a matching certificate was found. A non-zero code is logged
                // only at fine level before the next store is tried.
                if( exitCode == 0 ) {
                    return true;
                }
                else {
                    logger.fine("ExitCode1 : " + exitCode + ", Result1 : " + result);
                }

                // Try to find in user ROOT certificate store.
                cmd = "cmd.exe /C certutil -verifystore -user ROOT " + uniquePropertyValue;
                pr = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(cmd));
                exitCode = pr.getExitValue();
                result = new String(pr.getData(), "UTF-8") + " " + pr.getError();

                if( exitCode == 0 ) {
                    return true;
                }
                else {
                    logger.fine("ExitCode2 : " + exitCode + ", Result2 : " + result);
                }
            } catch (Exception e) {
                logger.info(Utils.getStackTraceString(e));
            }
        }
        else if( Utils.isMac() ) {
            // Verify Sahi's SSL certificate against the system keychain.
            
            int exitCode = -1;
            String certFilePath = Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca.crt");
            String cmd = "security verify-cert -c " + Utils.quoted(certFilePath) + " -k /Library/Keychains/System.keychain";
            try {
	            ProcessResult pr = Utils.executeCommandAndGetOutput( Utils.getCommandTokens(cmd) );
	            exitCode = pr.getExitValue();
	            result = new String(pr.getData(), "UTF-8") + " " + pr.getError();
	            // Exit code 0 means verify-cert accepted the certificate against the System
	            // keychain. Anything else is logged at fine level and ends in the failure banner.
	            if( exitCode == 0 ) {
	            	return true;
	            }
	            logger.fine("ExitCode : " + exitCode + ", Result : " + result);
            } 
            catch (Exception e) {
            	logger.info( Utils.getStackTraceString(e) );
			}
        }
        else if (Utils.isLinux()) {
            // The script's output must contain this certutil success phrase. Blank output or any
            // other text counts as not trusted.
            String validCertificate = "certutil: certificate is valid";
            try {
                String cmd = Utils.quoted(Utils.concatPaths(Configuration.getUserDataDir(), "bin", "verify_ssl_root_cert_linux.sh"));
                result = Utils.executeCommand(Utils.getCommandTokens(cmd));
                if (!Utils.isBlankOrNull(result) && result.indexOf(validCertificate) != -1) {
                    return true;
                }
            } 
            catch (Exception e) {
                logger.info( Utils.getStackTraceString(e) );
            }
        }

        // result holds the last command output. It is null if no platform branch ran or if the
        // first command threw.
        logger.info(result);
        logger.info("\n\n\n"
                + "---------------------------------------SSL CONFIGURATION FAILURE START-------------------------------------------\n\n"
                + "    Browsers namely Mozilla Firefox, Google Chrome etc. have recently adopted a secure model by default.\n"
                + "    Thus latest version of browsers prefer an https connection.\n\n"
                + "    To ensure that Sahi works correctly with latest version of browsers, kindly configure Sahi for SSL communication as documented in the link below :\n\n"
                + "        '" + getSSLConfigDocUrl() + "'" + "\n\n"
                + "---------------------------------------SSL CONFIGURATION FAILURE END--------------------------------------------" + "\n\n\n");
        return false;
    }

    /**
     * Picks the documentation address for the current platform. Any platform other than Windows or
     * Mac gets the Linux section.
     */
    public static String getSSLConfigDocUrl() {
        String sslDocUrl;
        if( Utils.isWindows() ) {
            sslDocUrl = "https://resources.product.example/docs/using-product/product-configuration-basic.html#Configure%20SSL";
        }
        else if( Utils.isMac() ) {
            sslDocUrl = "https://resources.product.example/docs/using-product/product-configuration-basic.html#For%20Mac";
        }
        else {
            sslDocUrl = "https://resources.product.example/docs/using-product/product-configuration-basic.html#For%20Linux";            
        }
        return sslDocUrl;
    }
}
