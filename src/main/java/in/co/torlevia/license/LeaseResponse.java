/*
 * Wraps the decoded lease reply map and reads typed values from it on demand. Each getter parses
 * its string at call time, so a missing or malformed entry raises an exception only when that
 * getter runs.
 */
package in.co.torlevia.license;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

final class LeaseResponse {
  Map values;

  LeaseResponse(Map values) {
    this.values = values;
  }

  Long getEndTime() {
    return Long.parseLong((String) values.get("endtime"));
  }

  int getDeniedCode() {
    return Integer.parseInt((String) values.get("deniedCode"));
  }

  Map getProductValidityMap() {
    String validityString = (String) values.get("productValidityMap");
    HashMap validity = new HashMap();
    if (!Utils.isBlankOrNull(validityString)) {
      // Entries look like "a=true__SAHIDELIMITER__b=false", which gives {a=true, b=false}.
      // Boolean.parseBoolean turns anything but a case-insensitive "true" into false.
      String[] entries = validityString.split("__SAHIDELIMITER__");
      for (int i = 0; i < entries.length; i++) {
        String[] pair = entries[i].split("=");
        validity.put(pair[0], Boolean.parseBoolean(pair[1]));
      }
    }
    return validity;
  }

  boolean isValid() {
    return "true".equals(values.get("valid"));
  }

}
