/*
 * Turns the decoded key/value map from the license server into typed fields: expiry time, days
 * left, validity, per-product status and a message. Expiry and days left are parsed as numbers, so
 * a missing or non-numeric value makes construction throw NumberFormatException. The response is
 * partial when it is not valid and at least one product is reported licensed. LicenseServerClient
 * uses partial to retry with the unlicensed add-ons turned off.
 */
package in.co.torlevia.license;

import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

final class LicenseResponse
{
    Long expiryTime;
    
    Map productStatuses;
    
    String message;
    
    boolean partial;
    
    int daysLeft;
    
    private Map responseMap;
    
    boolean valid;
    
    private LicenseResponse(final Map map) {
        this.responseMap = map;
        this.expiryTime = Long.parseLong((String) this.responseMap.get(new ObfuscatedString(new long[] { -9115136707251876183L, 2077129559416926311L }).toString()));
        this.daysLeft = Integer.parseInt((String) this.responseMap.get(new ObfuscatedString(new long[] { -5915156916100961024L, -8722577198629763988L, -6746858068498854710L }).toString()));
        // valid must be set before parseProductStatuses runs, because that method derives partial
        // from it.
        this.valid = "true".equals(this.responseMap.get(new ObfuscatedString(new long[] { 3676346768354324984L, 6796102883768243774L }).toString()));
        this.productStatuses = this.parseProductStatuses((String) this.responseMap.get(new ObfuscatedString(new long[] { 4158928836578936091L, 3891963475796856095L, 2791946435022885251L, 3259993773659878855L }).toString()));
        this.message = (String) this.responseMap.get(new ObfuscatedString(new long[] { 5395968055590904312L, -220069858234980492L }).toString());
    }
    
    private Map parseProductStatuses(final String s) {
        final Map<Object, Boolean> hashMap = new HashMap<Object, Boolean>();
        if (Utils.isBlankOrNull(s)) {
            // A blank or null string gives an empty map and leaves partial false.
            return hashMap;
        }
        boolean b = false;
        for (final String split : s.split(new ObfuscatedString(new long[] { -6035041645596526517L, -6438015388179760006L, 5264738323881920274L, -7608527193381584312L }).toString())) {
            // Each entry must contain '=', or index 1 throws ArrayIndexOutOfBoundsException.
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
            final boolean parseBoolean = Boolean.parseBoolean(split.split("=")[1]);
            hashMap.put(split.split("=")[0], parseBoolean);
            // b turns true at the first true status and then stays true. For example, statuses
            // false, true, false leave b true, so a response that is not valid is partial.
            if (!b && !parseBoolean) {
                b = false;
            }
            else {
                b = true;
            }
        }
        this.partial = (this.valid ^ true) && b;
        return hashMap;
    }
    
    LicenseResponse(final Map map, final byte b) {
        this(map);
    }
}
