/*
 * Talks to the license server to obtain and release leases, and prints license status to the
 * console. getLease builds a query from the current version and product short names. requestLease
 * encrypts that query with LeaseCipher, POSTs it to the configured server, decrypts the reply and
 * parses it as a query string into a map. The static fields keep state across calls: messages
 * holds expiry text, companyName stops the header from printing again once it is set, and
 * auditStarted limits the start audit event to the first valid lease. A valid lease writes its
 * offline data to disk, while a denial logs an audit event and throws LeaseException.
 */
package in.co.torlevia.license;

import com.raltafen.audit.client.AuditEventType;
import com.raltafen.audit.client.Auditer;

import in.co.torlevia.SahiProductType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class LeaseClient {
  /**
   * Set after the first valid lease, so the start event is logged once per process.
   */
  static boolean auditStarted = false;
  /**
   * Reset to empty and rebuilt by each buildExpiryMessages call, then printed by printLicenseInfo.
   */
  static String messages = "";
  /**
   * While this is null, getLease copies companyName and licenseType from the reply and prints
   * them. A reply without companyName leaves it null, so the header is tried again on the next
   * lease.
   */
  static String companyName = null;
  static String licenseType = null;


  LeaseClient() {

  }

  /**
   * The whole body is encrypted, and the reply must be ciphertext of a key=value&... string. A
   * reply that fails to decrypt surfaces as one of the declared crypto exceptions.
   */
  static Map requestLease(String requestBody) throws IOException,
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] postData = new LeaseCipher().encrypt(requestBody);
    // releaseLease uses this same endpoint and marks the request with releaselicense=true.
    String url = Configuration.licenseServerUrl + "/" + "getLease";
    byte[] responseBytes = sendHttpRequest(url, "POST", postData);
    String responseText = new LeaseCipher().decrypt(responseBytes);

    return Utils.parseQueryString(responseText);
  }


  /**
   * For each product whose full name is a key in the lease map, parses the value as remaining days
   * and appends that product's message. Products absent from the map are skipped, and a
   * non-numeric value throws NumberFormatException.
   */
  static void buildExpiryMessages(final Map lease, List products) {
    messages = "";
    for (Iterator iterator = products.iterator(); iterator.hasNext(); ) {
      SahiProductType sahiProductType = (SahiProductType) iterator.next();
      String productFullName = sahiProductType.fullName;

      String daysString = (String) lease.get(productFullName);

      if (daysString != null) {
        Integer remaining =
          Integer.parseInt(daysString);
        messages += buildExpiryMessage(productFullName, remaining, Configuration.getLicenseExpiryDays());
      }
    }
  }

  /**
   * Take a limit of 15 as an example: 20 days gives "", 5 gives "will expire in 5 days.", 0 gives
   * "will expire today." and -1 gives "has expired." The caller concatenates the results with no
   * separator.
   */
  private static String buildExpiryMessage(String productName, Integer remainingDays, int MAX_EXPIRY_DAYS) {
    String message = "";
    int days = remainingDays;
    if (MAX_EXPIRY_DAYS < days)
      return "";
    if (days < 0)
      message = "Your "+productName+" license has expired.";
    else if (days == 0)
      message = "Your "+productName+" license will expire today.";
    else if (days <= MAX_EXPIRY_DAYS) {
      message = "Your "+productName+" license will expire in " + days +" days.";
    }

    return message;
  }

  static void printSeparator() {
    System.out.println("---------------------------------------------------------------------------------------------------");
  }

  /**
   * Prints company, license type and the static messages in that order, each followed by a
   * separator line. Any of them that is blank or null is skipped.
   */
  static void printLicenseInfo(String companyName, String licenseType) {
    String licenseInfo = "";
    if (!Utils.isBlankOrNull(companyName)) {
      licenseInfo = "Licensed to: " + companyName;
      System.out.println(licenseInfo);
      printSeparator();
    }
    if (!Utils.isBlankOrNull(licenseType)) {
      licenseInfo = "License type: " + licenseType;
      System.out.println(licenseInfo);
      printSeparator();
    }

    if (!Utils.isBlankOrNull(messages)) {
      System.out.println(messages);
      printSeparator();
    }


  }


  /**
   * A body is written only for POST and PUT. For a status of 400 or above the error stream is read
   * instead, so the caller still receives the server's body bytes.
   */
  private static byte[] sendHttpRequest(String urlString, String method, byte[] data) throws IOException {
    InputStream inputStream = null;
    try {
      URL url = new URL(urlString);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Thirty-second connect and read timeouts bound how long a lease request can block.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setInstanceFollowRedirects(true);
      method = method.toUpperCase();
      connection.setRequestMethod(method);
      boolean requiresOutput = method.equals("POST") || method.equals("PUT");
      if (requiresOutput) {
        connection.setDoOutput(true);
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(data);
        outputStream.close();
      }

      int responseCode = connection.getResponseCode();
      if (responseCode < 400) {
        inputStream = connection.getInputStream();
      } else {
        inputStream = connection.getErrorStream();
      }
      // If wrapping in GZIPInputStream fails with IOException, the stream is left as it was.
      boolean gzipEncoding = "gzip".equals(connection.getContentEncoding());
      if (gzipEncoding) {
        try {
          inputStream = new GZIPInputStream(inputStream);
        } catch (IOException ignored) {
        }
      }

      return Utils.getBytes(inputStream, -1);

    }  finally {
      try {
        inputStream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Requests a lease for the given products, prints the server's messages and,
   * when the lease is valid, stores the encrypted offline lease data.
   */
  LeaseResponse getLease(List products) throws LeaseException, IOException,
    InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    String shortNames = SahiProductType.getShortNames(products);
    String query = "sahiproversion=" + Utils.encode(Configuration.getCurrentVersion())
      + "&productType=" + Utils.encode(shortNames);
    // The audit client's common query-string fields are appended after the version and product
    // fields.
    Map lease = requestLease(query + Auditer.getCommonQS());
    LeaseResponse response = new LeaseResponse(lease);
    String message = (String) lease.get("message");
    boolean valid = response.isValid();
    printSeparator();
    // productsExpiryMap is itself a serialized map inside the reply. When it is blank, messages
    // keeps whatever text an earlier call built.
    if (!Utils.isBlankOrNull((String) lease.get("productsExpiryMap"))) {
      buildExpiryMessages(Utils.stringToMap((String) lease.get("productsExpiryMap")), products);
    }
    if (companyName == null) {
      companyName = (String) lease.get("companyName");
      licenseType = (String) lease.get("licenseType");
      printLicenseInfo(companyName, licenseType);
    }
    // The server message uses "|" as a line break, and each piece is printed on its own line with
    // a separator after it.
    String[] lines = message.split("\\|");
    for (int i = 0; i < lines.length; i++) {
      System.out.println(lines[i]);
      printSeparator();
    }
    if (valid) {
      if (!auditStarted) {
        Auditer.log(AuditEventType.SAHI_START, "", products);
        auditStarted = true;
      }
      String leaseFilePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserdataConfigPath(),
        "sahi_lease_license.data"));
      // The offline lease data is encrypted with the same LeaseCipher key before it is written
      // under the user data config path.
      Utils.writeFile(new LeaseCipher().encrypt((String) lease.get("offlineLeaseData")), leaseFilePath, true);
      return response;
    }
    // deniedCode selects the audit event type. Audit logging is then switched off for the rest of
    // the process, and the exception carries the response so callers can read its fields.
    Auditer.log(AuditEventType.getAuditEventType(Integer.parseInt((String) lease.get("deniedCode"))),
      message, products);
    Auditer.isAuditLogEnabled = false;
    throw new LeaseException("Could not get Lease: ", response);
  }

  String getMessages() {
    return messages;
  }

  /**
   * Best effort: any failure, from network to decryption, is swallowed, so releasing never throws
   * to the caller.
   */
  void releaseLease(List products) {
    String query = "releaselicense=true&sahiproversion=" + Utils.encode(Configuration.getCurrentVersion())
      + "&productType=" + Utils.encode(SahiProductType.getShortNames(products));
    String requestBody = query + Auditer.getCommonQS();
    try {
      System.out.println("Releasing license");
      Map lease = requestLease(requestBody);
      String message = (String) lease.get("message");
      System.out.println(message);
    } catch (Exception e) {
    }
  }

}
