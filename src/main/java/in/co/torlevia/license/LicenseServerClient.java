/*
 * Talks to the license server and turns its replies into console output, a saved license file and
 * a LicenseResponse. Each request is a URL-style query carrying the version, the product types and
 * common audit fields. fetchLicenseMap encrypts the query, POSTs it, decrypts the reply and parses
 * it into a map. checkLicense runs one round: it may turn off unlicensed add-ons and ask again,
 * then prints messages, and either saves the license and returns or audits the failure and throws.
 * Static fields here and in LicenseCheckerNew carry message state between calls.
 */
package in.co.torlevia.license;

import com.raltafen.audit.client.AuditEventType;
import com.raltafen.audit.client.Auditer;

import in.co.torlevia.SahiProductType;
import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class LicenseServerClient
{
    private LicenseServerClient()
    {}

    /**
     * A non-empty set means a retry after add-ons were turned off. That branch sends
     * lastLicenseMessage, which checkLicense sets just before the retry, as it stands. Null or
     * empty sends the URL-encoded short names of all enabled products and stores them in
     * licenseMessage.
     */
    private Map requestLicenseData(HashSet set)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    	String ls;
    	String data = "sahiproversion=" + Utils.encode(Configuration.getCurrentVersion()) + "&productType=";
        if(set != null && set.size() > 0)
        {
        	ls = LicenseCheckerNew.lastLicenseMessage;
        	data += ls;
        }
        else
        {
            LicenseCheckerNew.licenseMessage = SahiProductType.getShortNames(Configuration.getEnabledProductTypes());
            final String encode = Utils.encode(LicenseCheckerNew.licenseMessage);
            data += encode;
        }
        final String comm = Auditer.getCommonQS();
        data += comm;
        return fetchLicenseMap(data);
    }

    /**
     * Both the query and the reply are encrypted with LicenseCipher's fixed key. The decrypted
     * reply is read as a query string, so each field arrives as a String value in the map.
     */
    private static Map fetchLicenseMap(String sendMessage)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] licenseData = LicenseCipher.crypt(sendMessage.getBytes("utf-8"), 1);
        licenseData = sendHttpRequest(Configuration.licenseServerUrl + "/" + new ObfuscatedString(new long[] {-1986379369269614344L, -2482276808708011550L}).toString(), "POST", licenseData);
        final String licenseString = new String(LicenseCipher.crypt(licenseData, 2), "UTF-8");
        return Utils.parseQueryString(licenseString);
    }

    /**
     * Rebuilds expiryMessages from a map of product full name to days left, looking only at
     * enabled products. Days below 0 give an expired message and 0 gives "today". Days from 1 to
     * getLicenseExpiryDays give the count, and higher values add nothing. With 15 expiry days,
     * values 3 and 40 give just "Your X license will expire in 3 days.". Messages are joined with
     * no separator.
     */
    static void buildExpiryMessages(Map map)
    {
        LicenseServerClient.expiryMessages = "";
        final List productTypes = Configuration.getEnabledProductTypes();
        for(Iterator iterator = productTypes.iterator(); iterator.hasNext();)
        {
            final SahiProductType sahiProductType = (SahiProductType)iterator.next();
            final String fullName = sahiProductType.fullName;
            final String daysValue = (String)map.get(fullName);
            if(daysValue != null)
            {
                // A non-numeric value throws NumberFormatException out of this method, and
                // checkLicense does not catch it.
                final Integer days = Integer.parseInt(daysValue);
                final StringBuilder message;
                (message = new StringBuilder()).append(expiryMessages);
                final String productName = fullName;
                final int daysLeft = days;
                final int expiryDays = Configuration.getLicenseExpiryDays();
                String mssg = null;
                if(daysLeft <= expiryDays)
                {
                    if(daysLeft < 0)
                    {
                        mssg = new StringBuilder("Your ").append(productName).append(" license has expired.").toString();
                    }
                    else
                    {
                        if(daysLeft == 0)
                        {
                            mssg = new StringBuilder("Your ").append(productName).append(" license will expire today.").toString();
                        }
                        else
                        {
                            if(daysLeft <= expiryDays)
                            {
                                mssg = new StringBuilder("Your ").append(productName).append(" license will expire in ").append(daysLeft).append(" days.").toString();
                            }
                            else
                            {
                                mssg = "";
                            }
                        }
                    }
                }
                else
                {
                    mssg = "";
                }
                message.append(mssg);
                LicenseServerClient.expiryMessages = message.toString();
            }
        }
    }

    static void printDivider()
    {
        printSeparator();
    }

    static void printSeparator()
    {
        System.out.println(Utils.getSeparatorLine());
    }

    /**
     * Each non-blank message is printed after its fixed header and followed by a divider, then the
     * current expiryMessages. Blank or null parts print nothing.
     */
    static void printMessages(final String message, final String message2)
    {
        final String messageHeader = new ObfuscatedString(new long[] {4798528420144362654L, 7117669437354116995L, 4948090503984637020L}).toString();
        final String messageHeader2 = new ObfuscatedString(new long[] {-4902051048329543389L, -4523885213551073539L, -5234656452752339091L}).toString();
        if(!Utils.isBlankOrNull(message))
        {
            System.out.println(messageHeader + message);
            printDivider();
        }
        if(!Utils.isBlankOrNull(message2))
        {
            System.out.println(messageHeader2 + message2);
            printDivider();
        }
        if(!Utils.isBlankOrNull(expiryMessages))
        {
            System.out.println(expiryMessages);
            printDivider();
        }
    }

    /**
     * Connect and read each time out after 30 seconds, and redirects are followed. The body is
     * written only for POST and PUT.
     */
    private static byte[] sendHttpRequest(String url, final String method, final byte[] body)
    throws IOException
    {
        InputStream in = null;
        try
        {
            final HttpURLConnection connection;
            final String upperCase;
            (connection = (HttpURLConnection)new URL(url).openConnection()).setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            upperCase = method.toUpperCase();
            connection.setRequestMethod(upperCase);
            if ((upperCase.equals("POST") || upperCase.equals("PUT"))) {
                connection.setDoOutput(true);
                final OutputStream os;
                (os = connection.getOutputStream()).write(body);
                os.close();
            }
            boolean gzip;
            final int n;
            // At status 400 or above the server's error body is read instead, so a failure reply
            // still reaches the caller as bytes.
            if((n = connection.getResponseCode()) < 400)
            {
                in = connection.getInputStream();
            }
            else
            {
                in = connection.getErrorStream();
            }
            // If the gzip header cannot be read, the exception is swallowed and reading continues
            // from the stream as it was.
            if(gzip = "gzip".equals(connection.getContentEncoding()))
            {
                try
                {
                    in = new GZIPInputStream(in);
                }
                catch(IOException e)
                {}
            }
            return Utils.getBytes(in, -1);
        }
        finally
        {
            // Any error while closing is swallowed, including a NullPointerException when no
            // stream was ever opened.
            try
            {
                in.close();
            }
            catch(Exception e2)
            {}
        }
    }

    /**
     * Requests the license from the server. When only some add-ons are licensed, those
     * add-ons are disabled and the license is requested again for the remaining ones.
     */
    LicenseResponse checkLicense()
    throws LicenseException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Map map = this.requestLicenseData(null);
        final LicenseResponse response = new LicenseResponse(map, (byte) 0);
        boolean valid = response.valid;
        String partialMessage = "";
        // In runner mode a partial response is not retried. Because partial implies not valid, it
        // ends on the failure path below.
        if(!Configuration.isRunner() && response.partial)
        {
            partialMessage = response.message;
            LicenseCheckerNew.startupMessage = "Sahi Pro has started without ";
            final List productTypes = Configuration.getEnabledProductTypes();
            String disabledNames = "";
            final HashSet disabledTypes = new HashSet<>();
            for(int index = 0; index < productTypes.size(); index++)
            {
                final SahiProductType type = (SahiProductType)productTypes.get(index);
                // Every enabled product's full name must be a key in productStatuses. A missing
                // one unboxes null and throws NullPointerException.
                if(!(Boolean)response.productStatuses.get(type.fullName))
                {
                    Configuration.setAddonEnabled(type, "false", false);
                    if(!Utils.isBlankOrNull(disabledNames))
                    {
                        // The joiner is chosen by the position of the current product in the
                        // enabled list. With A, B and C enabled, A and C unlicensed gives "A & C",
                        // while A and B unlicensed gives "A, B".
                        if(index == productTypes.size() - 1)
                        {
                            disabledNames = disabledNames + " & ";
                        }
                        else
                        {
                            disabledNames = disabledNames + ", ";
                        }
                    }
                    disabledNames = disabledNames + type.capabilityName;
                    disabledTypes.add(type.shortName);
                }
            }
            LicenseCheckerNew.lastLicenseMessage = SahiProductType.getShortNames(Configuration.getEnabledProductTypes(disabledTypes));
            LicenseCheckerNew.startupMessage = LicenseCheckerNew.startupMessage + disabledNames + " Add-on.";
            // If no enabled product is reported false, disabledTypes is empty. The retry then
            // takes the other branch of requestLicenseData and sends the full enabled list again.
            map = this.requestLicenseData(disabledTypes);
            // Only the retry decides validity. On success the first response is the one returned,
            // with valid forced true, while map now holds the retry's fields used below.
            if(valid = new LicenseResponse(map, (byte) 0).valid)
            {
                LicenseCheckerNew.setAddonsDisabled(true);
                response.valid = true;
            }
        }
        String serverMessage = (String)map.get(new ObfuscatedString(new long[] {5395968055590904312L, -220069858234980492L}).toString());
        if(LicenseCheckerNew.collectStartupMessages)
        {
            // The first response's message is appended so that both rounds are printed and
            // collected.
            serverMessage = serverMessage + "|" + partialMessage;
        }
        printSeparator();
        // The expiry field holds a nested map string of product full names to days left. Without
        // it, expiryMessages keeps whatever an earlier call built.
        if(!Utils.isBlankOrNull((String)map.get(new ObfuscatedString(new long[] {-8405809656950940656L, -8802148664514053131L, -5157373488400710008L, -4881258492958756032L}).toString())))
        {
            buildExpiryMessages(Utils.stringToMap((String)map.get(new ObfuscatedString(new long[] {-8405809656950940656L, -8802148664514053131L, -5157373488400710008L, -4881258492958756032L}).toString())));
        }
        // firstMessage is static, so the two header messages print only until a response supplies
        // a non-null first message.
        if(firstMessage == null)
        {
            firstMessage = (String)map.get(new ObfuscatedString(new long[] {276975202490772611L, 750411650137030987L, 5684946894471067597L}).toString());
            secondMessage = (String)map.get(new ObfuscatedString(new long[] {727088374618225842L, 698969091527175609L, -7549283518944356041L}).toString());
            printMessages(firstMessage, secondMessage);
        }
        for(String line : serverMessage.split("\\|"))
        {
            System.out.println(line);
            printSeparator();
            // Lines containing "success" are printed but not added to startupMessage, and the
            // fixed prefix is removed from the lines that are added.
            if(LicenseCheckerNew.collectStartupMessages && !line.contains("success"))
            {
                LicenseCheckerNew.startupMessage = LicenseCheckerNew.startupMessage + "\n" + line.replace("Sahi License Hub: ", "");
            }
        }
        if(valid)
        {
            if(!initialized)
            {
                initialized = true;
            }
            final String licenseFilePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserdataConfigPath(), LicenseCheckerNew.licenseFileName));
            // The license field of the final map is encrypted and saved under licenseFileName in
            // the userdata config directory.
            Utils.writeFile(new LicenseCipher((byte) 0).encrypt((String)map.get(new ObfuscatedString(new long[] {1691593397283409361L, -1994507237215666775L, -6699257620214799654L}).toString())), licenseFilePath, true);
            return response;
        }
        // The audit event type comes from a numeric field, so a non-numeric value throws
        // NumberFormatException before the LicenseException. Audit logging is turned off after
        // this last entry.
        Auditer.log(AuditEventType.getAuditEventType(Integer.valueOf(Integer.parseInt((String)map.get(new ObfuscatedString(new long[] {-8192935378672840242L, -4969782633785998292L, -1274887089153790081L}).toString())))), serverMessage);
        Auditer.isAuditLogEnabled = false;
        // The first response travels with the exception, so callers such as LicensePollingTask can
        // still read daysLeft.
        throw new LicenseException(LicenseException.defaultMessage, response, (byte) 0);
    }

    String getExpiryMessages()
    {
        return expiryMessages;
    }

    /**
     * Builds the same kind of query as requestLicenseData, behind a fixed prefix. It sends
     * lastLicenseMessage whenever that is non-empty, and otherwise sends the encoded list of all
     * enabled products.
     */
    void notifyLicenseServer()
    {
        final String prefix = new ObfuscatedString(new long[] {6562295488002001592L, -7269735316397280065L, 1940287471811868872L, -6641409874518414854L}).toString();
        final String data = prefix + "&sahiproversion=" + Utils.encode(Configuration.getCurrentVersion()) + "&productType=";
        String query;
        if(LicenseCheckerNew.lastLicenseMessage != null && LicenseCheckerNew.lastLicenseMessage.length() > 0)
        {
            query = data + LicenseCheckerNew.lastLicenseMessage;
        }
        else
        {
            LicenseCheckerNew.licenseMessage = SahiProductType.getShortNames(Configuration.getEnabledProductTypes());
            query = data + Utils.encode(LicenseCheckerNew.licenseMessage);
        }
        final String fullQuery = query + Auditer.getCommonQS();
        try
        {
            // After the notice is printed, any failure to reach or decode the server is swallowed,
            // and the reply line is then simply not printed.
            final String notice = new ObfuscatedString(new long[] {-4176175461674531080L, -7719488794066572018L, 3801876345938417418L, 2274902236484640660L}).toString();
            System.out.println(notice);
            final String reply = (String)fetchLicenseMap(fullQuery).get(new ObfuscatedString(new long[] {-6983083573966475371L, 6784315945738161704L}).toString());
            System.out.println(reply);
        }
        catch(Exception e)
        {}
    }

    /**
     * Set true by the first valid checkLicense call and never reset in this class.
     */
    static boolean initialized;

    /**
     * Rebuilt by buildExpiryMessages and read by printMessages and getExpiryMessages.
     */
    private static String expiryMessages;

    /**
     * firstMessage and secondMessage may be assigned here before their declarations because they
     * are only written, not read. Their declarations have no initializers, so these values stand.
     */
    static
    {
        LicenseServerClient.initialized = false;
        LicenseServerClient.expiryMessages = "";
        LicenseServerClient.firstMessage = null;
        LicenseServerClient.secondMessage = null;
    }

    static String firstMessage;

    static String secondMessage;

    /**
     * The byte argument is ignored. This constructor only makes the private constructor reachable
     * from the package.
     */
    LicenseServerClient(byte b)
    {
        this();
    }
}
