/*
 * Keeps a per-project JSON store of artifact usage records under the project's temp folder and
 * answers queries over it. The file's top-level object is keyed by artifact type, then by artifact
 * name, and each name holds an array of flat string records. loadUsageMetadata parses the file.
 * getUsagesMap rebuilds that nesting as Java maps for editing, and the flat getUsagesList overload
 * merges every array into one list for the read-only queries. Every edit loads the store, changes
 * it in memory and rewrites the whole file under the shared write lock, while readers hold only
 * the read lock around the file read.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class FlowChartsUsageMetadata {

    private static final Logger logger = Logger.getLogger(FlowChartsUsageMetadata.class.getName());
    private static final List<String> ARTIFACT_TYPES = Arrays.asList("FLOWCHART", "ENTITY", "SCREEN", "KEYWORD", "DATASET", "ACCESSOR_ENTITY", "ACCESSOR_SCREEN", "ATTRIBUTE");

    private static final String FLOWCHARTS_JSON = "flowcharts_project.json";
    private static final String USAGE_METADATA_JSON = ".usage.metadata";

    private File projectDir;
    private File usageMetadataFile;
    /**
     * True only when the constructor found an existing directory; otherwise usageMetadataFile
     * stays null.
     */
    private final boolean initialized;

    Map<String, Map<String, List<Map<String, String>>>> map = null;

    public FlowChartsUsageMetadata(String projectDirPath) {
        this.projectDir = new File(projectDirPath);
        if (!(projectDir.exists() && projectDir.isDirectory())) {
            initialized = false;
            return;
        }

        // The parsed result is discarded here; the call's useful effect is setting
        // usageMetadataFile and creating the temp folder and empty file if they are absent.
        this.loadUsageMetadata();
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * For example, projectDir "proj" gives "proj/temp/.usage.metadata"; being static lets
     * checkUsageMetadata build the same path without an instance.
     */
    private static String getUsageMetadataPath(String projectDir) {
        return projectDir + "/temp/" + USAGE_METADATA_JSON;
    }

    /**
     * Static, so one lock is shared by every instance and project. The write lock is also held
     * across each load, change and save.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Copies each array element into a HashMap, converting keys and values with String.valueOf, so
     * numbers and booleans become their text and a null value becomes the text "null"; every
     * element must be an object or the cast throws ClassCastException.
     */
    private List<Map<String, String>> getUsagesList(NativeArray nUsageArr) {
        List<Map<String, String>> usagesList = new ArrayList<>();
        for (Object usageObj : nUsageArr) {
            NativeObject nUsage = (NativeObject) usageObj;
            Map<String, String> usage = new HashMap<>();
            for (Object key : nUsage.keySet()) {
                usage.put(String.valueOf(key), String.valueOf(nUsage.get(key)));
            }
            usagesList.add(usage);
        }
        return usagesList;
    }

    /**
     * Walks type, then name, and concatenates every record; the type and name keys are dropped, so
     * callers can only filter on fields inside the records.
     */
    private List<Map<String, String>> getUsagesList(NativeObject nUsages) {
        List<Map<String, String>> allUsages = new ArrayList<>();

        for (Object artifactTypeKey : nUsages.keySet()) {
            String artifactType = String.valueOf(artifactTypeKey);
            NativeObject nArtifacts = (NativeObject) nUsages.get(artifactType);
            for (Object artifactNameKey : nArtifacts.keySet()) {
                NativeArray nUsagesList = (NativeArray) nArtifacts.get(artifactNameKey);
                List<Map<String, String>> usagesList = getUsagesList(nUsagesList);
                allUsages.addAll(usagesList);
            }
        }

        return allUsages;
    }

    /**
     * Like the plain array overload, but drops records that fail the filter below before copying.
     */
    private List<Map<String, String>> getUsagesList(NativeArray nUsageArr, String artifactName, String artifactType, String attributeId, String accessorId) {
        List<Map<String, String>> usagesList = new ArrayList<>();
        for (Object usageObj : nUsageArr) {
            NativeObject nUsage = (NativeObject) usageObj;
            Map<String, String> usage = new HashMap<>();
            // A record is skipped if a given attributeId differs from its attrId, if a given
            // accessorId differs from its accId, or if both its artifactName and its artifactType
            // differ from the arguments (ignoring case). For example, with attributeId "a1",
            // accessorId null, name "Order" and type "ENTITY", {attrId:"a1",
            // artifactName:"Invoice", artifactType:"ENTITY"} is kept because the type matches,
            // while any record with attrId "a2" is skipped.
            if (((attributeId != null && !attributeId.equals(nUsage.get("attrId"))) || (accessorId != null && !accessorId.equals(nUsage.get("accId"))))
                    || (!artifactName.equalsIgnoreCase(String.valueOf(nUsage.get("artifactName"))) && !artifactType.equalsIgnoreCase(String.valueOf(nUsage.get("artifactType"))))) {
                continue;
            }
            for (Object key : nUsage.keySet()) {
                usage.put(String.valueOf(key), String.valueOf(nUsage.get(key)));
            }
            usagesList.add(usage);
        }
        return usagesList;
    }

    private List<Map<String, String>> getUsagesList(NativeObject nUsages, String artifactName, String artifactType, String attributeId, String accessorId) {
        List<Map<String, String>> allUsages = new ArrayList<>();

        for (Object typeKey : nUsages.keySet()) {
            String aType = (String) typeKey;
            NativeObject nArtifacts = (NativeObject) nUsages.get(aType);
            for (Object nameKey : nArtifacts.keySet()) {
                String aName = (String) nameKey;
                NativeArray nUsagesList = (NativeArray) nArtifacts.get(aName);
                List<Map<String, String>> usagesList = getUsagesList(nUsagesList,artifactName,artifactType,attributeId,accessorId);
                allUsages.addAll(usagesList);
            }
        }

        return allUsages;
    }


    /**
     * Keeps the type-to-name nesting so that editors can re-key or replace one artifact's list and
     * then serialize the same shape back with Utils.toJSON.
     */
    private Map<String, Map<String, List<Map<String, String>>>> getUsagesMap(NativeObject nUsages) {
        Map<String, Map<String, List<Map<String, String>>>> allUsages = new HashMap<>();

        for (Object typeKey : nUsages.keySet()) {
            String artifactType = (String) typeKey;
            NativeObject nArtifacts = (NativeObject) nUsages.get(artifactType);
            Map<String, List<Map<String, String>>> artifactUsages = new HashMap<>();
            for (Object nameKey : nArtifacts.keySet()) {
                NativeArray nUsagesList = (NativeArray) nArtifacts.get(nameKey);
                String artifactName = String.valueOf(nameKey);
                List<Map<String, String>> usagesList = getUsagesList(nUsagesList);
                artifactUsages.put(artifactName, usagesList);
            }
            allUsages.put(artifactType, artifactUsages);
        }

        return allUsages;
    }

    /**
     * Returns null after logging if an IOException occurs, and an empty object when the file is
     * empty.
     */
    public NativeObject loadUsageMetadata() {
        String allUsagesJson;

        try {
            String usageMetadataFilePath = getUsageMetadataPath(projectDir.getAbsolutePath());
            this.usageMetadataFile = new File(usageMetadataFilePath);
            if (!this.usageMetadataFile.exists()) {
                // The first use creates the temp folder and an empty file, so later writes always
                // have a target.
                this.usageMetadataFile.getParentFile().mkdirs();
                this.usageMetadataFile.createNewFile();
            }
            allUsagesJson = "";

            try {
                // Only the file read is under the read lock. When the same thread already holds
                // the write lock (sync, update, remove), ReentrantReadWriteLock lets the writer
                // take the read lock, so no deadlock occurs.
                rwLock.readLock().lock();
                allUsagesJson = Utils.readFileAsString(usageMetadataFilePath);
            } finally {
                rwLock.readLock().unlock();
            }

            // A freshly created file is empty; treating it as "{}" gives the queries empty result
            // lists and lets edits start from an empty store.
            if (Utils.isBlankOrNull(allUsagesJson)) {
                allUsagesJson = "{}";
            }

            return (NativeObject) TFCProjectUtils.parseJSON(allUsagesJson);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to load metadata: " + projectDir.getAbsolutePath());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the stored list for one artifact with the records parsed from usages, which must be
     * a JSON array of objects. For example, given {"FLOWCHART":{"A":[...]}}, syncing "B" as
     * FLOWCHART adds "B" beside "A", while syncing "A" overwrites its list.
     */
    public void syncUsageMetadata(String artifactName, String artifactType, String usages) {
        rwLock.writeLock().lock();
        try {
        NativeObject nUsages = loadUsageMetadata();
        Map<String, Map<String, List<Map<String, String>>>> allUsagesMap = getUsagesMap(nUsages);
        // Creates the type bucket when the first artifact of that type is synced.
        allUsagesMap.putIfAbsent(artifactType, new HashMap<>());

        if (!allUsagesMap.containsKey(artifactType)) {
            return;
        }

        List<Map<String, String>> usagesList = getUsagesList((NativeArray) TFCProjectUtils.parseJSON(usages));
        allUsagesMap.get(artifactType).put(artifactName, usagesList);

        String allUsagesJson = Utils.toJSON(allUsagesMap, false);

        try {
            // The write lock is already held from the outer lock call, so this re-entrant acquire
            // raises the hold count to two; the inner and outer unlock each release one, and both
            // are needed to free the lock.
            rwLock.writeLock().lock();
            Utils.writeFile(allUsagesJson.getBytes(StandardCharsets.UTF_8), this.usageMetadataFile, true);
        } finally {
            rwLock.writeLock().unlock();
        }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Writes the given text as-is in UTF-8, replacing the file's content. It takes the write lock
     * itself, so it works on its own or re-entrantly from update and remove.
     */
    public void syncUsageMetadata(String allUsagesJson) {
        try {
            rwLock.writeLock().lock();
            Utils.writeFile(allUsagesJson.getBytes(StandardCharsets.UTF_8), this.usageMetadataFile, true);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * True only when the file exists, is a regular file and is non-empty, so the empty file that
     * loadUsageMetadata creates counts as absent.
     */
    public static boolean checkUsageMetadata(String projectDir) {
        File file = new File(getUsageMetadataPath(projectDir));
        if (file.exists() && file.isFile()) {
            if (file.length() == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Matches usedArtifactName ignoring case, but usedArtifactType and datasetGroup exactly; every
     * stored record is expected to carry usedArtifactName and usedArtifactType.
     */
    public String getDatasetUsage(String artifactName, String artifactType, String datasetName) {
        NativeObject nObj = loadUsageMetadata();
        List<Map<String, String>> allUsagesList = getUsagesList(nObj);

        List<Map<String, String>> datasetUsages = allUsagesList.stream().filter(artifactUsage -> (
                artifactUsage.get("usedArtifactName").equalsIgnoreCase(artifactName)
                        && artifactUsage.get("usedArtifactType").equals(artifactType)
                        && datasetName.equals(artifactUsage.get("datasetGroup"))
        )).collect(Collectors.toList());

        return Utils.toJSON(datasetUsages);
    }

    /**
     * A null attributeId matches any attrId, but accessorId must be non-null and is compared with
     * accId ignoring case.
     */
    public String getAccessorUsage(String artifactName, String artifactType, String attributeId, String accessorId) {
        NativeObject nObj = loadUsageMetadata();
        List<Map<String, String>> allUsagesList = getUsagesList(nObj);

        List<Map<String, String>> accessorUsages = allUsagesList.stream().filter(artifactUsage -> (
                artifactUsage.get("usedArtifactName").equalsIgnoreCase(artifactName)
                        && artifactUsage.get("usedArtifactType").equalsIgnoreCase(artifactType)
                        && (attributeId == null || attributeId.equalsIgnoreCase(artifactUsage.get("attrId")))
                        && (accessorId.equalsIgnoreCase(artifactUsage.get("accId")))
        )).collect(Collectors.toList());

        return Utils.toJSON(accessorUsages);
    }

    /**
     * A record matches when its attrId equals attributeId or its attr equals attributeName,
     * ignoring case; a null argument disables its branch, so with both null nothing matches.
     */
    public String getAttributeUsage(String artifactName, String artifactType, String attributeId, String attributeName) {
        NativeObject nObj = loadUsageMetadata();
        List<Map<String, String>> allUsagesList = getUsagesList(nObj);

        List<Map<String, String>> accessorUsages = allUsagesList.stream().filter(artifactUsage -> (
                artifactUsage.get("usedArtifactName").equalsIgnoreCase(artifactName)
                        && artifactUsage.get("usedArtifactType").equalsIgnoreCase(artifactType)
                        && (
                        (attributeId != null && attributeId.equalsIgnoreCase(artifactUsage.get("attrId")))
                                || (attributeName != null && attributeName.equalsIgnoreCase(artifactUsage.get("attr")))
                )
        )).collect(Collectors.toList());

        return Utils.toJSON(accessorUsages);
    }

    /**
     * attributeId is compared with attrId and must be non-null; attributeName is compared with the
     * record's accId field, and a null attributeName matches nothing.
     */
    public String getAttributeAccessorUsage(String artifactName, String artifactType, String attributeId, String attributeName) {
        NativeObject nObj = loadUsageMetadata();
        List<Map<String, String>> allUsagesList = getUsagesList(nObj);

        List<Map<String, String>> accessorUsages = allUsagesList.stream().filter(artifactUsage -> (
                artifactUsage.get("usedArtifactName").equalsIgnoreCase(artifactName)
                        && artifactUsage.get("usedArtifactType").equalsIgnoreCase(artifactType)
                        && (attributeId.equalsIgnoreCase(artifactUsage.get("attrId")))
                        && (attributeName != null && attributeName.equalsIgnoreCase(artifactUsage.get("accId")))
        )).collect(Collectors.toList());

        return Utils.toJSON(accessorUsages);
    }

    /**
     * Returns every record that names this artifact as the used one, comparing both name and type
     * ignoring case.
     */
    public String getArtifactUsage(String artifactName, String artifactType) {
        NativeObject nObj = loadUsageMetadata();
        List<Map<String, String>> allUsagesList = getUsagesList(nObj);

        List<Map<String, String>> accessorUsages = allUsagesList.stream().filter(artifactUsage -> (
                artifactUsage.get("usedArtifactName").equalsIgnoreCase(artifactName)
                        && artifactUsage.get("usedArtifactType").equalsIgnoreCase(artifactType)
        )).collect(Collectors.toList());

        return Utils.toJSON(accessorUsages);
    }

    public void updateEntityAndScreenUsages(Map<String, Map<String, List<Map<String, String>>>> allUsagesMap, String artifactName, String artifactType, String updatedName) {
        String prefix = "$";
        if (artifactType.equalsIgnoreCase("SCREEN")) {
            prefix = "@";
        }
        String searchWord = prefix + artifactName;
        String replaceWord = prefix + updatedName;
        String[] artifactTypes = {"KEYWORD", "FLOWCHART", "DATASETS"};
        for (String aType : artifactTypes) {
            Map<String, List<Map<String, String>>> aTypeUsages = allUsagesMap.get(aType);
            if (aTypeUsages == null) {
                continue;
            }
            // iterate over a copy since entries are re-keyed inside the loop
            for (String aName : new ArrayList<>(aTypeUsages.keySet())) {
                if (!aName.contains(searchWord)) {
                    continue;
                }
                List<Map<String, String>> aNameUsages = aTypeUsages.get(aName);
                // The same list object moves to the new key, so the record edits below show up
                // under the new name.
                aTypeUsages.remove(aName);
                aTypeUsages.put(aName.replace(searchWord, replaceWord), aNameUsages);
                for (Map<String, String> usage : aNameUsages) {
                    if (usage.containsKey("nodeContent") && usage.get("nodeContent").contains(searchWord)) {
                        usage.put("nodeContent", usage.get("nodeContent").replace(searchWord, replaceWord));
                    }
                    if (usage.containsKey("stepAction") && usage.get("stepAction").contains(searchWord)) {
                        usage.put("stepAction", usage.get("stepAction").replace(searchWord, replaceWord));
                    }
                }
            }
        }
    }

    /**
     * Runs in this order: the sigil rename, field rewrites across all records, re-keying the
     * artifact's own entry, then the save, all under one write lock.
     */
    public void updateArtifactUsages(String artifactName, String artifactType, String updatedName) {
        rwLock.writeLock().lock();
        try {
        NativeObject nObj = loadUsageMetadata();
        Map<String, Map<String, List<Map<String, String>>>> allUsagesMap = getUsagesMap(nObj);

        if (artifactType.equalsIgnoreCase("SCREEN") || artifactType.equalsIgnoreCase("ENTITY")) {
            updateEntityAndScreenUsages(allUsagesMap, artifactName, artifactType, updatedName);
        }

        for (String aType : allUsagesMap.keySet()) {
            Map<String, List<Map<String, String>>> aTypeMap = allUsagesMap.get(aType);
            for (String aName : aTypeMap.keySet()) {
                for (Map<String, String> usage : aTypeMap.get(aName)) {
                    // Because contains is used on artifactType, "ENTITY" also matches
                    // "ACCESSOR_ENTITY". For example, renaming ENTITY "Order" rewrites records
                    // typed ENTITY or ACCESSOR_ENTITY whose artifactName is "order" in any case.
                    if (usage.get("artifactType").contains(artifactType) && usage.get("artifactName").equalsIgnoreCase(artifactName)) {
                        usage.put("artifactName", updatedName);
                    }
                    if (usage.get("usedArtifactName").equalsIgnoreCase(artifactName) && usage.get("usedArtifactType").contains(artifactType)) {
                        usage.put("usedArtifactName", updatedName);
                    }
                    // nodeContent and stepAction are replaced only when the whole value equals the
                    // old name ignoring case, unlike the sigil step, which replaces substrings.
                    if (usage.containsKey("nodeContent") && usage.get("nodeContent").equalsIgnoreCase(artifactName)) {
                        usage.put("nodeContent", updatedName);
                    }
                    if (usage.containsKey("stepAction") && usage.get("stepAction").equalsIgnoreCase(artifactName)) {
                        usage.put("stepAction", updatedName);
                    }
                }
            }
            // Putting an existing key is not a structural change, so the outer keySet iteration
            // goes on without a ConcurrentModificationException.
            allUsagesMap.put(aType, aTypeMap);
        }

        // This lookup is exact-case, unlike the case-insensitive matching of record fields above.
        if (allUsagesMap.containsKey(artifactType) && allUsagesMap.get(artifactType).containsKey(artifactName)) {
            List<Map<String, String>> artifactUsages = allUsagesMap.get(artifactType).get(artifactName);
            allUsagesMap.get(artifactType).remove(artifactName);
            allUsagesMap.get(artifactType).put(updatedName, artifactUsages);
        }

        syncUsageMetadata(Utils.toJSON(allUsagesMap, false));
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Drops the artifact's whole own list even when attributeId or accessorId is given. It then
     * strips matching records from every other list, and the edited store is saved under one write
     * lock.
     */
    public void removeArtifactUsages(String artifactName, String artifactType, String attributeId, String accessorId) {
        rwLock.writeLock().lock();
        try {
        NativeObject nObj = loadUsageMetadata();
        Map<String, Map<String, List<Map<String, String>>>> allUsagesMap = getUsagesMap(nObj);

        if (allUsagesMap.containsKey(artifactType) && allUsagesMap.get(artifactType).containsKey(artifactName)) {
            List<Map<String, String>> artifactUsages = allUsagesMap.get(artifactType).get(artifactName);
            allUsagesMap.get(artifactType).remove(artifactName);
        }

        for (String aType : allUsagesMap.keySet()) {
            Map<String, List<Map<String, String>>> aTypeMap = allUsagesMap.get(aType);
            for (String aName : aTypeMap.keySet()) {
                List<Map<String, String>> artifactUsages = aTypeMap.get(aName);
                // A record survives if any condition fails; it is removed only when artifactName
                // matches exactly, artifactType matches ignoring case, and each non-null id
                // matches (attributeId against attrId or attr, accessorId against accId). For
                // example, removing ENTITY "Order" with attributeId "a1" and a null accessorId
                // removes {artifactName:"Order", artifactType:"entity", attrId:"a1"} but keeps the
                // same record with attrId "a2" or with name "order".
                List<Map<String, String>> filteredUsages = artifactUsages.stream()
                        .filter(usage -> (
                                !(usage.get("artifactName").equals(artifactName))
                                        || !(usage.get("artifactType").equalsIgnoreCase(artifactType))
                                        || !(attributeId == null || (attributeId.equalsIgnoreCase(usage.get("attrId")) || attributeId.equalsIgnoreCase(usage.get("attr"))))
                                          || !(accessorId == null || accessorId.equalsIgnoreCase(usage.get("accId")))
                        ))
                        .collect(Collectors.toList());
                // This only replaces the value of a key already present, so iterating aTypeMap's
                // keySet stays valid.
                allUsagesMap.get(aType).put(aName, filteredUsages);
            }
        }

        syncUsageMetadata(Utils.toJSON(allUsagesMap, false));
        } finally {
            rwLock.writeLock().unlock();
        }
    }

}
