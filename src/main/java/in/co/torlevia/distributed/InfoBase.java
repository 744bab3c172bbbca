/*
 * Holds string settings in a map and renders them in several forms: a plain query string, a sorted
 * and masked query string, a sorted line form for storage, a line form for logs and a JSON object.
 * The masked forms leave out repositoryURL, show keys starting with mask_ as _masked_, and pass
 * emailProp through Utils.hideProperty when emailPasswordHidden is "true". main prints Java
 * accessor source for a fixed key list: a setter and a getter per key that write and read this
 * map.
 */
package in.co.torlevia.distributed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class InfoBase {
    Map<String, String> map = new HashMap<String, String>();

    /**
     * Takes every entry in map order, unmasked, each preceded by "&" with its value encoded; an
     * empty map gives "".
     */
    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : map.entrySet()) {
            sb.append("&" + kv.getKey() + "=" + Utils.encode(kv.getValue()));
        }
        return sb.toString();
    }

    /**
     * Same sorting and masking as toStringForDB, but written as "&key=encodedValue" pairs.
     */
    public String getMaskedQueryString() {
        return suiteInfoToString(false);
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }

    public String toStringForDB() {
        return suiteInfoToString(true);
    }

    /**
     * Keys are sorted so the order of the output is stable. Example: with mask_pw=v and a=1 and
     * forDB true, the result is "\na=1;\nmask_pw=_masked_;".
     */
    private String suiteInfoToString(boolean forDB) {
        StringBuilder sb = new StringBuilder();
        String[] keys = map.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        boolean hidePassword = false;
        // Only the exact value "true" turns hiding on, and it changes emailProp alone.
        if (map.containsKey("emailPasswordHidden") && "true".equals(map.get("emailPasswordHidden")))
            hidePassword = true;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = "";
            if ("repositoryURL".equals(key)) {
                continue;
            } else {
                if (hidePassword && "emailProp".equals(key)) {
                    value = Utils.hideProperty("mail.password", map.get(key));
                } else {
                    value = key.startsWith("mask_") ? "_masked_" : map.get(key);
                }
                // The storage form writes values raw; the query form encodes them.
                if (forDB)
                    sb.append("\n" + key + "=" + value + ";"); else sb.append("&" + key + "=" + Utils.encode(value));
            }
        }
        return sb.toString();
    }

    /**
     * Unsorted and unmasked, with each entry on a new line.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> kv : map.entrySet()) {
            sb.append("\n" + kv.getKey() + "=" + Utils.encode(kv.getValue()));
        }
        return sb.toString();
    }

    /**
     * count puts a comma before every entry but the first; an empty map gives "{}". Keys go
     * through Utils.quoted, and values through Utils.makeString inside added quotes.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        int count = 0;
        for (Map.Entry<String, String> kv : map.entrySet()) {
            if (count++ != 0) sb.append(",");
            sb.append(Utils.quoted(kv.getKey()));
            sb.append(":");
            sb.append("\"" + Utils.makeString(kv.getValue()) + "\"");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Prints the accessor source between Generated Start and Generated End markers; each key k
     * yields setK(String) and k().
     */
    public static void main(String[] args) {
        String[] props = new String[]{
				"host",
                "port",
                "subjectNode",
                "suiteId",
                "suitePath",
                "baseURL",
                "browserType",
                "tags",

                "commonNode",
                "suiteName",
                "isLoadS",
                "browserPath",
                "browserOption",
                "browserProcessName",
                "isSingleSessionS",
                "logsInfo",
                "extraInfo",
                "initJS",
                "threads",
                "useSystemProxyS",
                "nodes",
                "userDefinedId",
                "failedScriptsSuite",
                "launchInCurrentBrowserS",
                "isSendEmailS",
                "originalSuitePath",
                "emailTrigger",
                "emailAttachment",
                "emailProperties",
                "emailProp",
                "emailPasswordHidden",
                "origScriptsPath",
                "copiedScriptsPath",
                "ignorePattern",
                "browserManageProcessS",
                "runId",
                "subjectRepeatCount",
                "isDifferentMasterS",
                "sendEmailPeriodicallyS",
                "sendEmailPeriodicallyTime",
                "isNonDistributedRunS",
                "singleSessionChildSessionId",
                "failedSuiteName",
                "debugScriptsPath",
                "scriptsPathMaster",
                "scriptsPathInitiator",
                "androidDevice",
				"iOSDevice",
				"startWith",
				"suiteArgs",
				"suiteParent",
                "showPeriodicSummary",
                "isJSCodeCoverageEnabled",
                "javaDirPath",
                "retryCount",
				"retriedSuiteReportId",
				"firstRunSuiteReportId",
				"gitLogIntegration",
				"commitId",
                "repositoryURL",
				"branchName",
                "gitScriptPath",
				"isTFCRetryFailuresEnabled"};
        String s = "/* Generated Start */";
        for (String prop : props) {
            s += "\npublic void set" + upper(prop) + "(String value)" + "{map.put(\"" + prop + "\", value);}";
            s += "\npublic String " + prop + "()" + "{return map.get(\"" + prop + "\");}";
        }
        s += "\n/* Generated End */";
        System.out.println(s);
    }

    /**
     * Upper-cases only the first character, so suiteId becomes SuiteId.
     */
    private static String upper(String prop) {
        return prop.substring(0, 1).toUpperCase() + prop.substring(1);
    }
}
