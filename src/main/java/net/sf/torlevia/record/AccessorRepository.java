/*
 * Keeps a repository of named accessors, "$name = expression" definitions, and expands, looks up,
 * extracts and saves them. A load fills the script-backed store jsRepo from a string, a script
 * file, or a CSV file converted to definitions, then parses its content into arKeyValMap, which
 * lookups and expansion read. Values are stored unexpanded; expandARStep substitutes $names from
 * the map, nesting as needed, when a value is read. extractARs compares the definitions a recorded
 * step produces with the repository and reuses existing keys for equal accessors, while
 * putContents writes definitions back as script text or as CSV rows in the version's column.
 */
package net.sf.torlevia.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.refactor.ARNodeVisitor;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;

public class AccessorRepository extends AccessorRepositoryBase {
    static final Logger logger = Logger.getLogger(AccessorRepository.class.getName());
    /**
     * Definition name to unexpanded value, in file order; null until a load, so getValue and
     * getKey need a load first.
     */
    LinkedHashMap<String, String> arKeyValMap;
    /**
     * Created on the first load and reused after; its content is the text each map rebuild parses.
     */
    JSAccessorRepository jsRepo = null;
    /**
     * Shared by nested expandARStep calls: an inner call replaces it, and the outer pass then
     * continues on, and returns, the inner pass's text.
     */
    StringBuilder expandARStepSb;
    int lastKeyIndex = 0;
    /**
     * Maps names defined in a recorded step to existing repository keys; it lives only during
     * extractARs, whose inner visitor reads it.
     */
    HashMap<String, String> replaceKeyMap;

    public AccessorRepository() {
    }

    public AccessorRepository(String filePath) {
        refreshARContents(filePath);
    }

    /** For a .csv repository, the version names the column that holds the values. */
    public AccessorRepository(String filePath, String version) {
        refreshARContents(filePath, version);
    }

    /**
     * fromFile needs filePath, and for CSV the version, as set by refreshARContents; with fromFile
     * false only the string is used. CSV values are read for the version column and turned into
     * "var" lines, so the store holds script text either way, and the map is rebuilt from it
     * afterwards.
     */
    public void load(String arContents, boolean fromFile) {
        if (jsRepo == null)
            jsRepo = new JSAccessorRepository();
        if (fromFile && filePath.endsWith(".csv"))
            jsRepo.load(toJS(new CSVAccessorRepository(filePath, version).getArKeyValMap()));
        else if (fromFile)
            jsRepo.loadFromFile(filePath, version);
        else
            jsRepo.load(arContents);
        createARKeyValMaps();
    }

    public void load(String arContents) {
        load(arContents, false);
    }

    public void loadFromFile(String filePath, String version) {
        refreshARContents(filePath, version);
    }

    public void refreshARContents(String filePath) {
        // A null version makes a CSV read fall back to the "Application V_1.0" column.
        refreshARContents(filePath, null);
    }

    public void refreshARContents(String filePath, String version) {
        this.filePath = filePath;
        this.version = version;
        load("", true);
    }

    public String getARFileVersion() {
        return version;
    }

    /** A CSV repository's values, as the "var $key = value;" lines of a script one. */
    private static String toJS(LinkedHashMap<String, String> csvMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : csvMap.entrySet()) {
            sb.append("var " + entry.getKey() + " = " + entry.getValue() + ";\n");
        }
        return sb.toString();
    }

    /**
     * Appends "var $key = value;" definitions to the file. In a .csv repository each becomes a
     * row with the key first and the value in the version's column, under a new header row
     * when the file has none.
     */
    public void putContents(String arContent) {
        if (!filePath.endsWith(".csv")) {
            jsRepo.putContents(arContent);
            return;
        }
        // Same default column as the CSV reader, so rows written under a null or "undefined"
        // version are read back under it.
        String column = Utils.isBlankOrNull(version) || version.equals("undefined") ? "Application V_1.0" : version;
        List<List<String>> rows = new java.io.File(filePath).exists() ? CSV.readCSVDataAs2DList(filePath, false) : new ArrayList<List<String>>();
        int columnIndex = -1;
        int headerIndex = -1;
        // The scan stops at the first row naming the column; headerIndex records the first
        // non-empty row seen up to then.
        for (int i = 0; i < rows.size() && columnIndex == -1; i++) {
            columnIndex = rows.get(i).indexOf(column);
            if (headerIndex == -1 && !rows.get(i).isEmpty()) headerIndex = i;
        }
        // The header is the first non-empty row, as CSVAccessorRepository.getAvailableVersions reads it.
        if (columnIndex == -1 && headerIndex != -1) {
            // Copied, extended and put back, so the header gains one cell at its end.
            List<String> header = new ArrayList<String>(rows.get(headerIndex));
            header.add(column);
            rows.set(headerIndex, header);
            columnIndex = header.size() - 1;
        } else if (columnIndex == -1) {
            // With no non-empty row at all, a header with an empty key cell and the column at
            // index 1 is added.
            rows.add(Arrays.asList("", column));
            columnIndex = 1;
        }
        // Parses only the given text and leaves arKeyValMap unchanged; the rows reach the map on a
        // later reload. Each row is padded with empty cells up to the column: with header ["",
        // "Application V_1.0", "V2"] and version "V2", a definition becomes ["$k", "", value].
        for (Map.Entry<String, String> entry : createARKeyValMaps(arContent).entrySet()) {
            String[] row = new String[columnIndex + 1];
            Arrays.fill(row, "");
            row[0] = entry.getKey();
            row[columnIndex] = entry.getValue();
            rows.add(Arrays.asList(row));
        }
        String[][] data = new String[rows.size()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = rows.get(i).toArray(new String[0]);
        }
        // The whole file is rewritten from the rows, old ones included.
        CSV.write2DArrayToCSV(data, filePath);
    }


    public String getValue(String key) {
        // Null for an unknown key; otherwise the value with the $names it uses expanded.
        String arValue = arKeyValMap.get(key);
        if (arValue == null) return null;
        return expandARStep(arValue);
    }

    /**
     * Expands each stored value and compares it with the given text, walking keys from last to
     * first, so when several keys expand alike the one defined last wins; null if none match.
     */
    public String getKey(String value) {
        String arKey = null;
        ArrayList<String> keyList = new ArrayList<String>(arKeyValMap.keySet());
        for (int i = keyList.size() - 1; i >= 0; i--) {
            String arValue = expandARStep(arKeyValMap.get(keyList.get(i)));
            if (arValue.equals(value)) {
                arKey = keyList.get(i);
                break;
            }
        }
        return arKey;
    }

    public LinkedHashMap<String, String> getArKeyValMap() {
        return arKeyValMap;
    }

    public LinkedHashMap<String, String> createARKeyValMaps() {
        arKeyValMap = createARKeyValMaps(jsRepo.getContent());
        return arKeyValMap;
    }

    /**
     * Lines starting with "//" (after trimming) or lacking "=" are skipped, text from the first
     * ";" on is dropped, and the split at the first "=" gives a trimmed key and value. For example
     * "var $ok = _button(\"OK\"); // x" gives "$ok" with "_button(\"OK\")". A repeated key keeps
     * its first position and takes the last value.
     */
    public LinkedHashMap<String, String> createARKeyValMaps(String arContents) {
        LinkedHashMap<String, String> arKeyValMap = new LinkedHashMap<String, String>();
        if (arContents.length() > 0) {
            ArrayList<String> steps = new ArrayList<String>(Arrays.asList(arContents.split("\n")));
            String key = "";
            String value = "";
            for (String step : steps) {
                step = step.trim();
                if (!step.startsWith("//")) {
                    step = step.replace("var", "").replaceAll(";.*", "");
                    step = step.replace("var", "").replace(";", "");
                    // All the text after the first "=" becomes the value.
                    String[] stepArr = step.split("=", 2);
                    if (stepArr.length == 1) continue;
                    key = stepArr[0].trim();
                    value = stepArr[1].trim();
                    arKeyValMap.put(key, value);
                }
            }
        }
        return arKeyValMap;
    }

    public String expandARContents(String content) {
        // A line is expanded when a "$" follows its first "=", or anywhere in a line with no "=",
        // since the search then starts at index 0. Every line, the last included, ends with
        // "\r\n".
        ArrayList<String> steps = new ArrayList<String>(Arrays.asList(content.split("\n")));
        StringBuilder sb = new StringBuilder();
        for (String step : steps) {
            sb.append((step.indexOf("$", step.indexOf("=")) != -1) ? expandARStep(step) : step);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Text before the first "=" is kept unexpanded and put back in front of the expanded
     * right-hand side.
     */
    public String expandARStep(String arStep) {
        String tempKey = "";
        if (arStep.indexOf("=") != -1) {
            String[] stepArr = arStep.split("=", 2);
            arStep = stepArr[1];
            tempKey = stepArr[0] + "=";
        }
        expandARStepSb = new StringBuilder(arStep);
        AstRoot root = SahiScript.parse(arStep, true, "");
        NodeVisitor nodeVisitor = new NodeVisitor() {
            public boolean visit(AstNode node) {
                if (node.getType() == Token.NAME) {
                    String s = node.toSource();
                    if (s != null && s.startsWith("$")) {
                        // The search restarts just after the current name, so after a replacement a
                        // later "$" in the text triggers another expansion pass.
                        lastKeyIndex = expandARStepSb.indexOf(s) + 1;
                        // Only the first occurrence of a known name is replaced; unknown names
                        // stay. With $b = _in($a) and $a = _div("x"), "_click($b)" becomes
                        // "_click(_in($a))"; lastKeyIndex is 8, a "$" is found at 11, and the
                        // nested pass yields "_click(_in(_div(\"x\")))".
                        if (arKeyValMap.containsKey(s) && expandARStepSb.indexOf(s) != -1) {
                            expandARStepSb.replace(expandARStepSb.indexOf(s), expandARStepSb.indexOf(s) + s.length(), arKeyValMap.get(s));
                            if (expandARStepSb.toString().indexOf("$", lastKeyIndex) != -1) {
                                expandARStep(expandARStepSb.toString());
                            }
                        }
                    }
                }
                return true;
            }
        };
        root.visitAll(nodeVisitor);
        return tempKey + expandARStepSb.toString();
    }

    /**
     * Joins extractARs' new definitions as "var key = value;" lines, in step order.
     */
    public String getARStep(String scriptStep) {
        String arSteps = "";
        LinkedHashMap<String, String> mapAR = extractARs(scriptStep);
        for (Map.Entry<String, String> entry : mapAR.entrySet()) {
            arSteps += "var " + entry.getKey() + " = " + entry.getValue() + ";\n";
        }
        return arSteps;
    }

    /**
     * The same pairs as extractARs, as key and value rows for CSV output.
     */
    public String[][] getCSVARStep(String scriptStep) {
        LinkedHashMap<String, String> mapAR = extractARs(scriptStep);
        String[][] arSteps = new String[mapAR.size()][2];
        int i = 0;
        for (Map.Entry<String, String> entry : mapAR.entrySet()) {
            arSteps[i][0] = entry.getKey();
            arSteps[i][1] = entry.getValue();
            i++;
        }
        return arSteps;
    }

    /**
     * Returns only the definitions from a recorded step that the repository lacks. One identical
     * to a line of the store is skipped; one whose value matches an existing key's expanded value
     * is not added, and its name is mapped to that key; the rest are added with mapped names
     * swapped for existing keys, so a mapping only affects definitions after it. Example: with $ok
     * = _button("OK") stored, a step defining $b1 = _button("OK") and $d = _in($b1) yields only $d
     * = _in($ok).
     */
    public LinkedHashMap<String, String> extractARs(String scriptStep) {
        LinkedHashMap<String, String> mapAR = new LinkedHashMap<String, String>();
        ARNodeVisitor arNodeVisitor = getARNodeVisitor(scriptStep);
        ArrayList<String> arDefsFromARFile = new ArrayList<String>(Arrays.asList(jsRepo.getContent().split("\n")));
        ArrayList<String> arDefsFromStep = arNodeVisitor.getARKeyValue();
        replaceKeyMap = new HashMap<String, String>();
        for (String arDefItemFromStep : arDefsFromStep) {
            if (arDefsFromARFile.size() > 0 && !arDefsFromARFile.contains(arDefItemFromStep)) {
                arDefItemFromStep = arDefItemFromStep.replace("var", "").replace(";", "");
                String[] arStep = arDefItemFromStep.split("=");
                String val = arStep[1].trim();
                String key = getKey(val);
                if (key != null) {
                    replaceKeyMap.put(arStep[0].trim(), key);
                } else {
                    final StringBuilder sb = new StringBuilder(val);
                    AstRoot root = SahiScript.parse(val, true, "");
                    NodeVisitor nodeVisitor = new NodeVisitor() {
                        public boolean visit(AstNode node) {
                            if (node.getType() == Token.NAME) {
                                String s = node.toSource();
                                if (s != null && s.startsWith("$")) {
                                    if (replaceKeyMap.containsKey(s)) {
                                        sb.replace(sb.indexOf(s), sb.indexOf(s) + s.length(), replaceKeyMap.get(s));
                                    }
                                }
                            }
                            return true;
                        }
                    };
                    root.visitAll(nodeVisitor);
                    mapAR.put(arStep[0].trim(), sb.toString().trim());
                }
            }
        }
        // Cleared and dropped so no mappings carry into the next call.
        replaceKeyMap.clear();
        replaceKeyMap = null;
        return mapAR;
    }

    /**
     * extractARs and getARModifiedScriptStep both read their results from the visitor this returns
     * after one pass with SahiScript's accessor keywords.
     */
    ARNodeVisitor getARNodeVisitor(String scriptStep) {
        AstRoot root = SahiScript.parse(scriptStep, true, "");
        StringBuilder sb = new StringBuilder(scriptStep);
        ARNodeVisitor arNodeVisitor = new ARNodeVisitor(sb, SahiScript.loadARKeyWords(), this);
        root.visitAll(arNodeVisitor);
        return arNodeVisitor;
    }

    public String getARModifiedScriptStep(String step) {
        ARNodeVisitor arNodeVisitor = getARNodeVisitor(step);
        return arNodeVisitor.getScript();
    }

    public void modifyARs(String key, String oldValue, String newValue, boolean isPersist) {
        // Rebuilt after the store changes so lookups see the new value.
        jsRepo.modifyARs(key, oldValue, newValue, isPersist);
        createARKeyValMaps();
    }

    public String getFileARContentAsJson() {
        return getFileARContentAsJson(false);
    }

    public String getFileARContentAsJson(boolean accessorInJsonFormat) {
        // toJson removes entries while iterating, so it gets a copy and the live map stays whole.
        LinkedHashMap<String, String> arKeyValMap2 = new LinkedHashMap<String, String>(arKeyValMap);
        if (accessorInJsonFormat) {
            return toJson2(arKeyValMap2);
        }
        return toJson(arKeyValMap2);
    }


    /**
     * Each expanded accessor is a JSON name with its key as the value, entries joined by " ,".
     */
    private String toJson(LinkedHashMap<String, String> tags) {
        Iterator it = tags.entrySet().iterator();
        String json = "{";
        boolean firstIteration = true;
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            if (!(firstIteration))
                json += " ,";
            else
                firstIteration = false;
            String key = (String) pairs.getKey();
            String value = expandARStep((String) pairs.getValue());
            it.remove();
            json += Utils.quoted(value) + ":" + Utils.quoted(key);
        }
        json += "}";
        return json;
    }

    /**
     * Each entry gives an object with its key, its expanded accessor and that accessor converted
     * by SahiScript.convertStepToJSON; unlike toJson it leaves the map intact.
     */
    private String toJson2(LinkedHashMap<String, String> tags) {
        Iterator it = tags.entrySet().iterator();
        StringBuilder json = new StringBuilder("[");
        boolean firstIteration = true;
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            if (!(firstIteration))
                json.append(",");
            else
                firstIteration = false;
            String key = (String) pairs.getKey();
            String value = expandARStep((String) pairs.getValue());
            json.append("{");
            json.append("\"key\":" + Utils.quoted(key));
            json.append(",");
            json.append("\"accessor\":" + Utils.quoted(value));
            json.append(",");
            json.append("\"jsonAccessor\":" + Utils.quoted(SahiScript.convertStepToJSON(value)));
            json.append("}");
        }
        json.append("]");
        return json.toString();
    }

    public String getARFilePath() {
        return filePath;
    }

    public String getContent() {
        // "" before any load.
        if (jsRepo != null)
            return jsRepo.getContent();
        else
            return "";
    }

    public void updateArKeyValMap(String modifiedARKey, String value) {
        if (arKeyValMap == null)
            arKeyValMap = new LinkedHashMap<String, String>();
        else
            arKeyValMap.put(modifiedARKey, value);
    }
}
