/*
 * Static helpers for report transforms (the existing comments name the sr.xsl report). They parse
 * and reformat timestamps, turn millisecond counts into clock text, pull values out of key=value
 * info strings, URL-encode and escape text, translate steps to English, map script paths for git,
 * and read box geometry out of bracketed bounds strings. Most date helpers expect the yyyy-MM-dd
 * HH:mm:ss.SSS shape. fixMillis pads the fraction so those parsers read it correctly. Two
 * per-thread counters carry state between successive calls in one transform: getSetPreviousRowRaw
 * must run before getPreviousRowRaw drains its total, and position keeps counting until
 * resetThreadLocal clears it. Many helpers log and return their input instead of throwing.
 */
package in.co.torlevia.util;

import in.co.torlevia.command.Master;
import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.git.SahiGitConfiguration;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.rhino.SahiToEnglishTranslator;
import net.sf.torlevia.util.Utils;

public class XSLUtils {

    // For logging messages
    private static final Logger logger = Logger.getLogger("in.co.torlevia.util.XSLUtils");

    /**
     * These unit sizes drive formatInterval's division chain; the long dividend keeps that
     * arithmetic in long.
     */
    private static final int HOUR = 3600000; // one hour in milliseconds
    private static final int MINUTE = 60000; // one minute in milliseconds
    private static final int SECOND = 1000;

    /**
     * Per-thread, like the counter below. getSetPreviousRowRaw adds to it
     * and getPreviousRowRaw drains it.
     */
    private static ThreadLocal<Integer> previousRowRaws = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * One translator instance is shared by every call to toEnglish.
     */
    private static SahiToEnglishTranslator translator = new SahiToEnglishTranslator();

    private static int position = 0;

    /**
     * Per-thread counter behind position(); it starts at 0, so the first call on a thread returns
     * 1.
     */
    private static ThreadLocal<Integer> threadLocal = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * This sets the number of rows needs to be blocked,
     * return always 1.
     * This method is called from sr.xsl report
     */
    public static int getSetPreviousRowRaw(){
        // Always returns 1, whatever the running count now is.
        previousRowRaws.set(previousRowRaws.get() + 1);
        return 1;
    }

    /**
     * This returns the rows needs to be blocked
     * method is called from sr.xsl report
     */
    public static int getPreviousRowRaw(){
        // Two getSetPreviousRowRaw calls followed by this one return 2; a further call returns 0
        // until the counter grows again.
        if(previousRowRaws.get() != 0){
            int temp = previousRowRaws.get();
            previousRowRaws.set(0);
            return temp;
        }
        return 0;
    }

    public static String getStartTime(String date) {
        // Keeps the 23-character tail: two-digit day, three-letter English month, four-digit year,
        // two underscores, then hour_minute_second_millis. Input shorter than 23 characters throws
        // here.
        date = date.substring(date.length()-23,date.length());

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy__HH_mm_ss_SSS", Locale.ENGLISH);
        // If the tail does not parse, d keeps this value, so the current time is formatted
        // instead.
        Date d = new Date();
        try{
            d = sdf.parse(date);
        } catch (ParseException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        // H prints the hour without a leading zero, unlike the HH patterns used elsewhere.
        String startTime = (new SimpleDateFormat( "yyyy-MM-dd H:mm:ss.SSS", Locale.ENGLISH )).format(d);
        return startTime;
    }

    public static String fixMillis(String date) {
        if (isBlankOrNull(date)) {
            return date;
        }
        try {
            // Only the text after the first dot is padded; any text after a second dot is dropped.
            // With no dot, arr[1] throws and the catch returns the input unchanged.
            String[] arr = date.split("[.]");
            String millis = "";
            // The fraction is padded on the right, so "10:05:30.5" becomes "10:05:30.500". The SSS
            // parsers below read the field as a plain count of milliseconds and would read ".5" as
            // 5 ms. Fractions of three or more digits are kept as they are.
            if (arr[1].length() == 1) {
                millis = arr[1] + "00";
            } else if (arr[1].length() == 2) {
                millis = arr[1] + "0";
            } else {
                millis = arr[1];
            }
            return arr[0] + "." + millis;
        } catch(Exception e) {
            logger.info("Unknown Date: "+ date);
            return date;
        }
    }

    public static String getMilliSeconds(String date)
    {
        String milliSeconds;
        try {
            // The result is epoch milliseconds, parsed in the default time zone. Text without a
            // fraction falls through to the second pattern, and "Unknown" is returned only when
            // both patterns fail.
            Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date);
            milliSeconds = String.valueOf(parsedDate.getTime());
        }catch (ParseException e) {
            try{
                Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                milliSeconds = String.valueOf(parsedDate.getTime());
            }catch(ParseException e1){
                milliSeconds = "Unknown";

            }
        }
        return milliSeconds;

    }

    public static String timeDifference(String now, String prev)
    {
        String difference;
        try {
            // Both values must carry milliseconds. For 12:00:01.250 and 12:00:00.900 on the same
            // day the result is "350". It is negative when prev is later than now.
            Date currentParsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(now);
            Date previousParsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(prev);
            long Diff = currentParsed.getTime() - previousParsed.getTime() ;
            difference="" + Diff;
        }catch (ParseException e) {
            difference="Unknown";
        }
        return difference;

    }

    public static String escapeForXML(String s) {
        return Utils.escapeForXML(s);
    }

    /**
     * Converts a time in yyyy-MM-dd HH:mm:ss.SSS format to the common date format
     *
     * @param input Time to convert
     * @return Converted time, or the input if it cannot be parsed
     */
    public static String humanTime(String input) {
        // The literal text "null" also counts as blank here, so it is returned unchanged.
        if (isBlankOrNull(input)) {
            return input;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date parsed = format.parse(input);
            String outputText = Utils.COMMON_DATE_FORMAT.format(parsed);
            return outputText;
        } catch (Exception e) {
            logger.info(">>Failed on:" + input);
            return input;
        }
    }

    private static String [] getInfo(String input){
        String splitStr = ";";
        // Each separator is a single literal character in the regex. An empty input still yields
        // one empty entry, and trailing empty entries are dropped by split.
        if(!input.contains(";"))
            splitStr = "\n";
        return  input.split(splitStr);

    }

    /**
     * Given a string,
     *    Splits it into entries by ';' (or by new lines if there is no ';')
     *    For the first entry that contains id and an '=',
     *      returns the text after the first '='
     *    Otherwise returns an empty string
     * @param input parse this string
     * @param id The search key within the string
     */
    public static String fetchInfo(String input, String id){
        String [] info = getInfo(input);
        for (int i = 0; i < info.length; i++) {
            // contains matches id anywhere in the entry, including inside its value.
            if(info[i].contains(id)){
                // split drops trailing empty strings, so an entry like "host=" has length 1 and is
                // skipped, and the search moves on to the next match. For "a=b=c" everything after
                // the first '=' is returned, here "b=c".
                String [] keyValue = info[i].split("=");
                if(keyValue.length > 1)
                    return info[i].substring(info[i].indexOf("=") + 1);
            }
        }
        return "";
    }

    public static int getInfoLength(String input){
        // Counts entries as getInfo splits them: "a;b;" gives 2, because the trailing empty entry
        // is dropped.
        return getInfo(input).length;
    }

    public static String customTime(String input, String newFormat) {
        if (isBlankOrNull(input)) {
            return input;
        }
        try {
            // The custom pattern is built before parsing, so a bad pattern is reported as "Invalid
            // date format" even when the input would not parse either.
            SimpleDateFormat customFormat = new SimpleDateFormat(newFormat);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date parsed = format.parse(input);
            String outputText = customFormat.format(parsed);
            return outputText;
        } catch (IllegalArgumentException e) {
            return "Invalid date format";
        } catch (ParseException e) {
            logger.info(">>Failed on:" + input);
            logger.warning(Utils.getStackTraceString(e));
            return input;
        }
    }

    /**
     *
     * @param input : String to split
     * @param index : Token number
     * @param separator : Split by
     * @return the token, or the input if it cannot be found
     */
    public static String getToken(String input, String index, String separator) {
        if (isBlankOrNull(input)) {
            return input;
        }
        try {
            // The separator is wrapped in a character class, so each of its characters is its own
            // delimiter. With separator "-_", input "a-b_c" and index "2", the result is "c". The
            // index is zero-based, and a non-numeric or out-of-range index is caught and returns
            // the input.
            String[] result = input.split("[" + separator + "]");
            return result[Integer.parseInt(index)];
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return input;
        }
    }

    /**
     * Replace all occurrences of a new line with an html break
     * @param s String to replace new lines in
     * @return String with new lines replaced by html breaks
     */
    public static String newlineToBR(String s) {
        // Carriage returns are removed first, so a CRLF pair yields one break rather than two.
        return s.replaceAll("\\\r", "").replaceAll("\\\n", "<br/>");
    }

    public static boolean isGitLogIntegrationEnabled() {
        return SahiGitConfiguration.isEnabled();
    }

    public static String replaceScriptPathForGit(String s, String gitScriptPath) {
        // The guard tests only the prefix, but replace swaps every occurrence of the staging
        // directory in s.
        if (!isGitLogIntegrationEnabled() || !s.startsWith(Master.STAGING_DIR)) {
            return s;
        }
        return s.replace(Master.STAGING_DIR, gitScriptPath);
    }
    public static String replaceSuitePathForGit(String s, String copiedScriptPath, String gitScriptPath) {
        // The prefix test uses the copied directory, while the text replaced is the caller's
        // copiedScriptPath, at every place it occurs.
        if (!isGitLogIntegrationEnabled() || !s.startsWith(Master.COPIED_DIR)) {
            return s;
        }
        return s.replace(copiedScriptPath, gitScriptPath);
    }

    // Other utilities
    public static boolean endsWith(String s, String sub) {
        return s.endsWith(sub);
    }

    public static boolean startsWith(String s, String sub) {
        return s.startsWith(sub);
    }

    public static boolean isBlankOrNull(String s) {
        return s == null || "".equals(s) || "null".equals(s);
    }

    /**
     * Converts time in milliseconds to a HH:mm:ss S format for readability in xsl transforms
     *
     * @param input Time in milliseconds
     * @return time as formatted string
     */
    public static String prettyTime(String input) {
        return prettyTime(input, "HH:mm:ss S");
    }

    /**
     * Converts time in milliseconds to pattern for readability in xsl transforms
     *
     * @param input Time in milliseconds
     * @return time as formatted string
     */
    public static String prettyTime(String input, String pattern) {
        if (isBlankOrNull(input)) {
            return input;
        }
        try {
            // A non-numeric input throws NumberFormatException, which the catch turns into
            // returning the input.
            Long ms = Long.parseLong(input);
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            // GMT keeps the local offset out of the result, so the value reads as elapsed time. It
            // wraps at 24 hours: 90061001 ms gives "01:01:01 1" and the day is lost.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String parsed = df.format(new Date(ms));
            return parsed;
        } catch (Exception e) {
            return input;
        }
    }
    /**
     * Converts time in milliseconds to a formatted HH:mm:ss S format for readability in xsl transforms
     *
     * @param input Time in milliseconds
     * @return time as formatted string
     */
    public static String prettyTimeMoreThan24Hours(String input) {
        if (isBlankOrNull(input)) {
            return input;
        }
        try {
            Long ms = Long.parseLong(input);
            // No wrap here: 90061001 ms gives "25:01:01 001".
            String parsed = formatInterval(ms);
            return parsed;
        } catch (Exception e) {
            return input;
        }
    }

    private static String formatInterval(final long millis)
    {
        long rem = millis;
        // 90061001 ms gives 25 hours with 61001 left over, then 1 minute, 1 second and 1 ms. The
        // hours field widens beyond two digits as needed.
        long hr = rem / HOUR;
        rem = rem % HOUR;
        long min = rem / MINUTE;
        rem = rem % MINUTE;
        long sec = rem / SECOND;
        long ms = rem % SECOND;
        return String.format("%02d:%02d:%02d %03d", hr, min, sec, ms);
    }

    public static String removeXMLTags(String input) {
        // Any run from '<' to the next '>' is removed; a '<' with no later '>' stays. Entities are
        // not decoded.
        return input.replaceAll("<[^>]+>", "").trim();
    }

    // Language methods

    public static String breakLine(String input, String expression){
        // An empty expression only prefixes a newline. Otherwise the regex matches are dropped and
        // each piece gets a leading newline, so "a,b" with "," becomes "\na\nb".
        if(expression.equals("")){
            return "\n"+input;
        }else{
            String [] lines = input.split(expression);
            String output = "";
            for(String temp: lines){
                output+="\n"+temp;
		    }
            return output;
        }
    }
    
    public static String toEnglish(String sahiStr) {
        return translator.translate(sahiStr);
    }

    public static String translate(String sahiStr, String lang) {
        // Only the exact code "en" triggers translation; any other language returns the step
        // unchanged.
        if ("en".equals(lang)) {
            return toEnglish(sahiStr);
        }
        return sahiStr;
    }
    
    public static String removeXMLTagsAndTranslate(String s, String lang) {
        // Tags are stripped first so the translator sees only the step text.
        String str = removeXMLTags(s);
        return translate(str, lang);
    }


    //custom methods
    public static String escapeDoubleQuotes(String str)      //escape double quotes
    {

        // Only double quotes are turned into entities; ampersands and angle brackets pass through.
        if(str.contains("\""))
            str=str.replace("\"","&quot;");
        return str;
    }

    public static String listArtifacts(String artifacts, String scriptId) {
        String[] ar = artifacts.split(",");
        // scriptId goes into the regex unquoted. find matches anywhere in an artifact, and the
        // text after the number's trailing underscore is kept.
        Pattern p = Pattern.compile(scriptId + "_(\\d+)_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ar.length; i++) {
            String artifact = ar[i];
            Matcher m = p.matcher(artifact);
            // For "s1_3_shot.png,s2_4_x.png" and scriptId "s1" the result is "shot.png" followed
            // by two spaces. Non-matching artifacts add nothing.
            if (m.find()) {
                sb.append(artifact.substring(m.end())).append("  ");
            }
        }
        return sb.toString();
    }

    public static boolean artifactSuffixEnabled() {
        return Configuration.artifactSuffixEnabled();
    }

    public static boolean isReportImageFoldingEnabled() {
        return Configuration.isReportImageFoldingEnabled();
    }

    public static int position() {
        // Increments before reading, so successive calls on one thread return 1, 2, 3 and so on.
        threadLocal.set(threadLocal.get()+1);
        return threadLocal.get();
    }

    public static void resetThreadLocal() {
        // remove makes the next get fall back to initialValue, so position restarts at 1.
        // previousRowRaws is not touched.
        threadLocal.remove();
    }

    public static boolean isLogStep(String step) {
        // matches needs the whole step to match. The step must start with _log, or with a
        // _popup(...), _domain(...) or _webcontext(...) prefix followed by ._log. "_click(_log)"
        // does not match.
        String logPattern = "^(_log.*|_popup\\(.*\\)[.]_log.*|_domain\\(.*\\)[.]_log.*|_webcontext\\(.*\\)[.]_log.*)";
        return step.matches(logPattern);
    }

    public static boolean isTFCLogStep(String step) {
        // Same shape as isLogStep but for _tfcLog. A _tfcLog step does not match isLogStep, since
        // it starts with "_t".
        String logPattern = "^(_tfcLog.*|_popup\\(.*\\)[.]_tfcLog.*|_domain\\(.*\\)[.]_tfcLog.*|_webcontext\\(.*\\)[.]_tfcLog.*)";
        return step.matches(logPattern);
    }

    public static int getX(String bounds) {
        // "[10,20][110,70]" becomes "10,20,110,70", the left, top, right and bottom values.
        // Non-numeric parts throw NumberFormatException.
        bounds = bounds.replace("][",",").replace("[", "").replace("]", "");
        return Integer.parseInt(bounds.split(",")[0]);
    }

    public static int getY(String bounds) {
        bounds = bounds.replace("][",",").replace("[", "").replace("]", "");
        return Integer.parseInt(bounds.split(",")[1]);
    }

    public static int getWidth(String bounds) {
        bounds = bounds.replace("][",",").replace("[", "").replace("]", "");
        // Width is right minus left: 110 - 10 = 100 for the example above.
        return Integer.parseInt(bounds.split(",")[2]) - Integer.parseInt(bounds.split(",")[0]);
    }

    public static int getHeight(String bounds) {
        bounds = bounds.replace("][",",").replace("[", "").replace("]", "");
        // Height is bottom minus top: 70 - 20 = 50 for the example in getX.
        return Integer.parseInt(bounds.split(",")[3]) - Integer.parseInt(bounds.split(",")[1]);
    }

    public static String decodeURI(String s) {
    	return Utils.decode(s);
    }
    
    public static boolean isTFCReport(String scriptURL) {
        return Utils.isTFCScriptURL(scriptURL);
    }
    
    public static boolean isTFCReport(String suiteInfo, String key) {
        if (suiteInfo != null) {
            // Lines are key=value pairs, and the key is compared without case. The first matching
            // line decides the result, using only the text between its first and second '='.
            String[] parameters = suiteInfo.split("\n");
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equalsIgnoreCase(key)) {
                    return isTFCReport(keyValue[1]);
                }
            }
        }
        return false;
    }

    public static boolean isTFCEngine() {
        return Configuration.isTFCModeEnabled();
    }

    public static String getTailPath(String url) {
        // Non-URL text is returned unchanged.
        if(!Utils.isURL(url))
            return url;
        url = Utils.makePathOSIndependent(url);
        int lastIndexOfSlash = url.lastIndexOf("/");
        String name = "";
        // A URL with no slash after normalization yields an empty name.
        if (lastIndexOfSlash != -1) {
            name = url.substring(lastIndexOfSlash + 1);
        }
        return name;
    }
    //Get the script name from url
    public static String getScriptName(String url) {
    	// The text from the last ".flowcharts" or ".project.dd.csv" onward is cut off, then the
    	// name is desanitized by TFCProjectUtils. This happens only when the URL is a TFC script
    	// URL.
    	if(isTFCReport(url) && url.contains(".flowcharts")) {
    		url = url.substring(0, url.lastIndexOf(".flowcharts"));
    		url = TFCProjectUtils.deSanitizeFileName(url);
    	}else if(isTFCReport(url) && url.contains(".project.dd.csv")) {
    		url = url.substring(0, url.lastIndexOf(".project.dd.csv"));
    		url = TFCProjectUtils.deSanitizeFileName(url);
    	}
    	return url;
    }
    
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // URLEncoder writes spaces as '+' and a literal '+' as %2B, so this replace turns only
            // spaces into %20.
            return URLEncoder.encode(s, "UTF8").replace("+", "%20");
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return s;
        }
    }
    
    public static String encodeDebugInfo(String s) {
        if (s == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Names and values are encoded separately, keeping each '&' and the first '=' as
            // structure: "a b=c=d&e" becomes "a+b=c%3Dd&e". Here spaces stay as '+'. Trailing
            // empty parts are dropped by split, so "a=1&" loses its final '&'.
            String[] parts = s.split("&");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.contains("=")) {
                    sb.append(URLEncoder.encode(part.substring(0, part.indexOf("=")), "UTF8")).append("=")
                            .append(URLEncoder.encode(part.substring(part.indexOf("=") + 1), "UTF8"));
                } else {
                    sb.append(URLEncoder.encode(part, "UTF8"));
                }
                if (i < parts.length - 1) {
                    sb.append("&");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return s;
        }
    }

    public static String sanitizeFileName(String fileName){
        // The HashMap iteration order is not fixed. The order does not change the result, because
        // no replacement token contains any of the nine characters.
        Map<String,String> sanitizationMap = new HashMap<String, String>();
        sanitizationMap.put("/","_TFC_FS_");
        sanitizationMap.put("\\","__TFC_BS__");
        sanitizationMap.put(":","__TFC_COL__");
        sanitizationMap.put("*","__TFC__AST__");
        sanitizationMap.put("?","__TFC_QM__");
        sanitizationMap.put("\"","__TFC_DQ__");
        sanitizationMap.put("<","__TFC__LT__");
        sanitizationMap.put(">","__TFC__GT__");
        sanitizationMap.put("|","__TFC__BAR__");

        String sanitizedFileName = fileName;
        for(String ch: sanitizationMap.keySet()) {
        	String replaceWith = sanitizationMap.get(ch);
        	sanitizedFileName = sanitizedFileName.replace(ch, replaceWith);
        }
        return sanitizedFileName;
    }

    public static String deSanitizeFileName(String fileName){
    	
        Map<String,String> deSanitizationMap = new HashMap<String, String>();
        deSanitizationMap.put("_TFC_FS_","/");
        // replaceAll treats the keys as regexes and the values as replacement strings. The two
        // backslashes in this replacement produce one backslash, and the keys hold only letters
        // and underscores.
        deSanitizationMap.put("__TFC_BS__","\\\\");
        deSanitizationMap.put("__TFC_COL__",":");
        deSanitizationMap.put("__TFC__AST__","*");
        deSanitizationMap.put("__TFC_QM__","?");
        deSanitizationMap.put("__TFC_DQ__","\"");
        deSanitizationMap.put("__TFC__LT__","<");
        deSanitizationMap.put("__TFC__GT__",">");
        deSanitizationMap.put("__TFC__BAR__","|");
        
        String deSanitizedFileName = fileName;
        for(String ch: deSanitizationMap.keySet()) {
        	String replaceWith = deSanitizationMap.get(ch);
        	deSanitizedFileName = deSanitizedFileName.replaceAll(ch, replaceWith);
        }
        return deSanitizedFileName;
    }

    public static String getXMLForScriptCss(String cssFileName, String location) {

        String path = "";
        // Only the exact value "htdocs" selects the htdocs css folder; anything else reads from
        // the config reports folder.
        if(location.equals("htdocs")) {
                path = Utils.concatPaths(Configuration.getHtdocsRoot(), "spr", "css");
        } else {
                path = Utils.concatPaths(Configuration.getConfigPath(), "reports", "html");
        }

        // ".css" is appended only when the name lacks it, so "report" and "report.css" name the
        // same file.
        String filePath = Utils.makePathOSIndependent(Utils.concatPaths(path, cssFileName + (cssFileName.endsWith(".css") ? "" : ".css")));
        File f = new File(filePath);
        // A missing stylesheet yields an empty string rather than an error.
        if(!f.exists()) {
            return "";
        }
        String styles = Utils.readFileAsString(f);

        return styles;
    }

    public static String escapeDoubleQuotesAndBackslashes(String s) {
        return Utils.escapeDoubleQuotesAndBackSlashes(s);
    }

}
