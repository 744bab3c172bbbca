/*
 * Reports audit events to a license server by building a GET URL from the event code, the details
 * and product short names, plus a query string describing this machine and installation, then
 * reading that URL. Machine facts (IP, MAC address, OS, user and host name) are built once and
 * cached, while the product key, time zone and timestamp are appended afresh on each call. Nothing
 * is sent unless the license server is enabled and isAuditLogEnabled is true, and any exception
 * while building or reading the URL is ignored.
 */
package com.raltafen.audit.client;

import in.co.torlevia.SahiProductType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class Auditer {
    private static final Logger logger = Logger.getLogger(Auditer.class.getName());
    private static String commonQS;
    /**
     * Public mutable switch read on every log call; setting it to false stops all sending without
     * touching configuration.
     */
    public static boolean isAuditLogEnabled = true;

    /**
     * Uses a product list holding only PRO.
     */
    public static void log(final AuditEventType event, final String details) {
        List<SahiProductType> list = new ArrayList<SahiProductType>();
        list.add(SahiProductType.PRO);
        log(event, details, list);
    }

    public static void log(final AuditEventType event, final String details, List<SahiProductType> productTypes) {
        try {
            if (Configuration.isLicenseServerEnabled() && isAuditLogEnabled) {
                Integer eventType = event.getEventCode();
                String url = Configuration.licenseServerUrl + "/log?" + "eventtype=" + Utils.encode(eventType.toString())
                        + "&details=" + Utils.encode(details) + "&productType=" + Utils.encode(SahiProductType.getShortNames(productTypes)) + getCommonQS();
                // The response is not examined; only an exception from the read would signal
                // failure, and that is discarded.
                Utils.readURLThrowException(url);
            }
        } catch (Exception e) {
        }
    }

    public static String getCommonQS() {
        // Built lazily on first use; if building throws, the field stays null and the next call
        // tries again.
        if (commonQS == null) {
            try {
                commonQS = "&ip=" + Utils.encode(getIPAddress()) +
                        "&mac=" + Utils.encode(getMacAddress()) +
                        "&os=" + Utils.encode(System.getProperty("os.name")) +
                        "&username=" + Utils.encode(System.getProperty("user.name")) +
                        "&hostname=" + Utils.encode(InetAddress.getLocalHost().getHostName()) +
                        "&sahiversion=" + Utils.encode(Configuration.getRaltaFenVersionLabel()) +
                        "&isplaybackmode=" + Utils.encode(String.valueOf(Configuration.isSahiPlaybackOnlyEnabled())) +
                        "&product=" + 1;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // the cached part stays fixed; key, timezone and timestamp are added per call
        return commonQS + "&productKey=" + Utils.encode(Configuration.getProductKey()) +
                "&timezone=" + Utils.encode(TimeZone.getDefault().getID()) +
                "&timestamp=" + Utils.encode(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns the local host's address as text, or null when the local host cannot be resolved.
     */
    private static String getIPAddress() {
        InetAddress ip = null;
        try {
            ip = InetAddress.getLocalHost();
            return ip.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMacAddress() {
        StringBuilder sb = new StringBuilder();
        Enumeration<NetworkInterface> e;
        NetworkInterface n;
        byte[] mac_byte;
        try {
            // Interfaces are tried in enumeration order, skipping those with a null hardware
            // address, and the first non-blank result is returned.
            e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                n = e.nextElement();
                mac_byte = n.getHardwareAddress();
                if (mac_byte == null) {
                    continue;
                }
                for (int i = 0; i < mac_byte.length; i++) {
                    // Each byte becomes two upper-case hex digits, with negative bytes shown
                    // unsigned, joined by dashes: bytes 0x00, 0x1A, 0xFF give "00-1A-FF".
                    sb.append(String.format("%02X%s", mac_byte[i], (i < mac_byte.length - 1) ? "-" : ""));
                }
                String macAddress = sb.toString();
                if (!Utils.isBlankOrNull(macAddress)) {
                    return macAddress;
                }
            }
        } catch (Exception ex) {
        }

        // Reached when no interface yielded an address or enumeration threw; the address is then
        // parsed from command output, and other systems get null.
        if (Utils.isWindows()) {
            return getMacAddressFromCommand("ipconfig /all");
        } else if (Utils.isLinux() || Utils.isMac()) {
            return getMacAddressFromCommand("ifconfig");
        }
        return null;
    }

    private static String getMacAddressFromCommand(String command) {
        try {
            // Matches six hex pairs separated by ':' or '-' with whitespace on both sides, so only
            // a standalone address token is picked.
            String regex = "\\s+[0-9A-Fa-f]{2}[:-]{1}[0-9A-Fa-f]{2}[:-]{1}[0-9A-Fa-f]{2}[:-]{1}[0-9A-Fa-f]{2}[:-]{1}[0-9A-Fa-f]{2}[:-]{1}[0-9A-Fa-f]{2}\\s+";
            Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
            String[] s = Utils.getCommandTokens(command);
            String res = Utils.executeCommand(s);
            Matcher matcher = pattern.matcher(res);
            if (matcher.find()) {
                // Only the first match is used, normalised to the interface form: "
                // 00:1a:2b:3c:4d:5e " becomes "00-1A-2B-3C-4D-5E".
                String macAddress = matcher.group(0).trim().replaceAll(":", "-").toUpperCase();
                return macAddress;
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
