/*
 * Maintains a JSON index for each project, stored at temp/.metadata. The index maps each artifact
 * kind (its directory name) to artifact names, and each name to a string map holding filePath,
 * conflictType, md5 and, for datasets, envs. For datasets, envs is a comma list whose positions
 * line up with a comma list of conflict types. A constructor checks the git conflict state, then
 * either loads the file (dropping entries whose files are gone) or builds it by walking the
 * artifact directories. Watch events, env edits and conflict updates change the in-memory map and
 * then rewrite the whole file under a lock shared by every instance. Static startup code runs on a
 * thread pool, truncating long file names, reconciling the index with the disk, or asking the
 * local Flowcharts server to refresh usage metadata.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

/**
 * Each instance keeps its own copy of the index in metadataMap, so two instances for one project
 * do not see each other's in-memory edits. Every write serializes the writing instance's whole
 * map, so the file ends up matching whichever instance wrote last.
 */
public class FlowchartsMetadata {

    /**
     * General log for load failures, parse warnings and the startup summary.
     */
    private static final Logger logger = Logger.getLogger("in.co.torlevia.metadata.FlowchartsMetadata");
    /**
     * Log for changes made during startup verification; truncateLongArtifactNamesForFlowcharts
     * sends it to a file and turns off its parent handlers.
     */
    private static final Logger metadataUpdatesLogger = Logger.getLogger("in.co.torlevia.metadata.FlowchartsMetadata > Updates");
    /**
     * Reassigned each time truncateLongArtifactNamesForFlowcharts opens the updates log file.
     */
    private static FileHandler fileHandler;
    /**
     * Index i here pairs with ARTIFACT_NAMES[i]; for example "screens" pairs with "screen", which
     * matches files ending in "screen.json". Several loops rely on the two arrays keeping the same
     * length and order.
     */
    private static final List<String> ARTIFACT_DIRS = Arrays.asList("flowcharts", "entities", "screens", "datasets", "keywords");
    /**
     * Singular type names used in file suffixes and in usage metadata. The entry for the datasets
     * directory is "datasets", which truncateArtifactNames checks for by name.
     */
    private static final String[] ARTIFACT_NAMES = {"flowchart", "entity", "screen", "datasets", "keyword"};
    /**
     * Resolved against the project directory, so the index lives at <project>/temp/.metadata.
     */
    private static final String METADATA_JSON = "temp/.metadata";


    /**
     * Static, so reads in readArtifactNamesMetadata and writes in writeMetadataJson are ordered
     * across every instance and project in the JVM. It guards only the file, not metadataMap.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final  String projectPath;
    private final  Path metadataFile;
    /**
     * Result of the git merge conflict check made in initMetadata; it is passed to every
     * getConflictType call.
     */
    private Boolean isGitMergeConflict;
    /**
     * Passed on to the git helpers; only the three-argument constructor can set it to false.
     */
    private boolean checkConflict = true;

    /**
     * Maps kind -> artifact name -> fields. Package-private so that checkUsageMetadataUpdates can
     * read another instance's map directly. createMetadata replaces it with a plain HashMap.
     */
    Map<String, Map<String, Map<String, String>>> metadataMap = new ConcurrentHashMap<>();



    /**
     * Loading or creating happens inside the constructor, so building an instance may write the
     * index file to disk.
     */
    public FlowchartsMetadata(String projectPath) {
        this.projectPath = projectPath;
        this.metadataFile = Paths.get(this.projectPath).resolve(METADATA_JSON);
        initMetadata();
    }

    /**
     * With checkFormat true, loadMetadata also accepts old entries stored as a bare path string
     * and converts them.
     */
    public FlowchartsMetadata(String projectPath,boolean checkFormat) {
        this.projectPath = projectPath;
        this.metadataFile = Paths.get(this.projectPath).resolve(METADATA_JSON);
        initMetadata(checkFormat);
    }

    /**
     * checkConflict is set before initMetadata so that the git checks made while loading already
     * use it.
     */
    public FlowchartsMetadata(String projectPath,boolean checkFormat, boolean checkConflict) {
        this.projectPath = projectPath;
        this.metadataFile = Paths.get(this.projectPath).resolve(METADATA_JSON);
        this.checkConflict = checkConflict;
        initMetadata(checkFormat);
    }


    /**
     * The default load skips the old-format conversion.
     */
    public void initMetadata() {
        initMetadata(false);
    }

    /**
     * isGitMergeConflict must be filled in before loading or creating, because every conflict type
     * computed along the way reads it. An absent file leads to a full scan; a present file is
     * loaded and rewritten only if stale entries were dropped.
     */
    public void initMetadata(boolean checkFormat) {
        isGitMergeConflict = FlowchartsGitUtils.checkIfMergeConflictPresentForDirectoryInGit(projectPath,checkConflict);
        if(Files.exists(metadataFile)) {
            loadMetadata(checkFormat);
        } else {
            createMetadata();
        }
    }

    /**
     * Reads the file under the read lock, parses it and rebuilds each kind's map from scratch. An
     * entry is kept only if its file still exists, or, for datasets with envs, at least one env
     * file. A dropped entry is skipped through continue and sets saveNeeded. After all kinds are
     * rebuilt, the pruned or upgraded map is written back only when something changed.
     */
    private void loadMetadata(boolean checkFormat) {
        Map<String, String> map;
        NativeObject artifacts;
        Object mapObj;
        String envs, filePath, absPath;
        Object type, name;
        boolean saveNeeded = false;
        MD5Hash md5Hasher;
        String conflictType;
        String fileHash;

        try {

            // Also creates the index first if it is missing, through a throwaway instance built by
            // readArtifactNamesMetadata.
            String metadata = readArtifactNamesMetadata(Paths.get(projectPath));
            // An empty file leaves metadataMap empty and is not rewritten.
            if (Utils.isBlankOrNull(metadata)) return;
            NativeObject obj = (NativeObject) TFCProjectUtils.parseJSON(metadata);
            // On a parse failure the map stays as it was and nothing is written.
            if (obj == null) {
                logger.warning("====>>> Unable to load metadata for the project: " + projectPath);

            }
            else {
                for (Object nType : obj.keySet()) {
                    type = nType;
                    // Only the datasets kind goes through the per-environment handling below; the
                    // match ignores case.
                    boolean isDataset = "datasets".equalsIgnoreCase((String) type);
                    artifacts = (NativeObject) obj.get(type);
                    Map<String, Map<String, String>> map1 = new HashMap<>();
                    for (Object nName : artifacts.keySet()) {
                        name = nName;
                        map = new HashMap<>();
                        // A new hasher per artifact; each hash reads the whole file from disk.
                        md5Hasher = new MD5Hash();

                        // The checkFormat branch accepts both the old string format and the object
                        // format; the other branch assumes every entry is an object.
                        if(checkFormat) {
                           mapObj = artifacts.get(name);
                            // Old format: the value is the relative path itself. It becomes a full
                            // entry with a fresh conflict type and md5. saveNeeded is set so that
                            // the upgraded form is written even when nothing was dropped.
                            if (mapObj instanceof String) {
                                saveNeeded = true;
                                filePath = (String) mapObj;
                                absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, filePath));
                                if (!new File(absPath).exists()) {
                                    saveNeeded = true;
                                    continue;
                                }
                                // getConflictType does not read its second argument.
                                conflictType = getConflictType(absPath, null);
                                map.put("filePath", filePath);
                                map.put("conflictType", conflictType);
                                fileHash = md5Hasher.getMD5HexForFile(absPath);
                                map.put("md5", fileHash);
                            }
                             else {
                                // Object format while checking the format; envs and conflict types
                                // are filtered here.
                                NativeObject artifactObj= (NativeObject) mapObj;
                                envs = (String) artifactObj.get("envs");
                                filePath = (String) artifactObj.get("filePath");
                                absPath = "";
                                if (isDataset && !Utils.isBlankOrNull(envs)) {
                                    // Collecting into a set removes duplicate envs. The joined
                                    // result follows the stored order, and the conflict types of
                                    // kept envs stay at matching positions.
                                    String[] envArr = envs.split(",");
                                    // With no stored conflict types the array is empty, so
                                    // keptConflictTypes stays empty.
                                    String storedConflictTypes = (String) artifactObj.get("conflictType");
                                    String[] conflictArr = storedConflictTypes == null ? new String[0] : storedConflictTypes.split(",");
                                    Set<String> envSet = new LinkedHashSet<>();
                                    List<String> keptConflictTypes = new ArrayList<>();
                                    for (int envIdx = 0; envIdx < envArr.length; envIdx++) {
                                        String env = envArr[envIdx];
                                        if (envSet.contains(env)) continue;
                                        // Builds the per-environment path by putting the env after
                                        // every "/". For example, "datasets/a.csv" with env "qa"
                                        // becomes "datasets/qa/a.csv". An env whose file is gone
                                        // is left out of the set.
                                        String envFilePath = filePath.replace("/", "/" + env + "/");
                                        absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, envFilePath));
                                        if (!new File(absPath).exists()) {
                                            saveNeeded = true;
                                            continue;
                                        }
                                        envSet.add(env);
                                        // A conflict type is taken from the same position as its
                                        // env; envs past the end of the list contribute none.
                                        if (envIdx < conflictArr.length) {
                                            keptConflictTypes.add(conflictArr[envIdx]);
                                        }
                                    }
                                    // A dataset with no env file left is dropped.
                                    if (envSet.isEmpty()) {
                                        saveNeeded = true;
                                        continue;
                                    }
                                    // Envs keep the order in which they were first seen.
                                    envs = String.join(",", envSet);
                                    map.put("envs", envs);
                                    // The filtered list replaces the stored one only when the
                                    // stored list had one entry per env. For example, envs
                                    // "default,qa,qa" with conflicts "RESOLVED,MERGED,RESOLVED"
                                    // and both files present gives envs "default,qa" and
                                    // conflictType "RESOLVED,MERGED". Otherwise putIfAbsent below
                                    // copies the stored string unchanged.
                                    if (storedConflictTypes != null && conflictArr.length == envArr.length) {
                                        map.put("conflictType", String.join(",", keptConflictTypes));
                                    }
                                } else {
                                    absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, filePath));
                                    if (!new File(absPath).exists()) {
                                        saveNeeded = true;
                                        continue;
                                    }
                                }
                                // Saving file path as read from metadata JSON file
                                map.put("filePath", filePath);
                                // putIfAbsent keeps the filtered list written above when there is
                                // one.
                                map.putIfAbsent("conflictType", (String) artifactObj.get("conflictType"));
                                fileHash = "";
                                // map is created fresh for each artifact, so in this branch the
                                // hash comes from the file at absPath.
                                if (!map.containsKey("md5")) {
                                    fileHash = md5Hasher.getMD5HexForFile(absPath);
                                } else {
                                    fileHash = map.get("md5");
                                }
                                map.put("md5", fileHash);


                            }
                            map1.put(name.toString(), map);
                        }
                         else {
                            // Without checkFormat every entry must be an object, and a stored md5
                            // is reused when present.
                            NativeObject artifactObj =  (NativeObject) artifacts.get(name);
                            envs = (String) artifactObj.get("envs");
                            filePath = (String)  artifactObj.get("filePath");
                            absPath = "";
                            // The stored conflict types are the starting value; the env loop below
                            // may replace them.
                            map.put("conflictType", (String) artifactObj.get("conflictType"));
                            if (isDataset && !Utils.isBlankOrNull(envs)) {
                                List<String> envList = Arrays.stream(envs.split(",")).collect(Collectors.toList());
                                String storedConflictTypes = (String) artifactObj.get("conflictType");
                                boolean updateConflictTypes = false;
                                List<String> conflictTypesList = Arrays.stream(storedConflictTypes.split(",")).collect(Collectors.toList());
                                // Conflict types are recomputed from git only for a dataset with
                                // more than one env whose stored list has a different count. For
                                // example, envs "default,qa,uat" with conflicts "RESOLVED,MERGED"
                                // sets updateConflictTypes.
                                if (!Utils.isBlankOrNull(storedConflictTypes) && envList.size() > 1) {
                                    if (conflictTypesList.size() != envList.size()) {
                                        updateConflictTypes = true;
                                    }
                                }
                                Iterator<String> envIterator = envList.iterator();
                                Iterator<String> conflictIterator = conflictTypesList.iterator();
                                List<String> updatedConflictTypes = new ArrayList<>();
                                int envIdx = 0;
                                while (envIterator.hasNext()) {
                                    // Pairs each env with the conflict type at the same position,
                                    // or with null once the conflict list runs out.
                                    String env = envIterator.next(), envConflictType = conflictIterator.hasNext() ? conflictIterator.next() : null;
                                    String envFilePath = filePath.replace("/", "/" + env + "/");
                                    absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, envFilePath));
                                    if (!new File(absPath).exists()) {
                                        saveNeeded = true;
                                        // Removing through both iterators keeps the two lists
                                        // aligned. For example, envs "default,qa" with conflicts
                                        // "RESOLVED,MERGED" and no qa file leaves envs "default"
                                        // and conflictType "RESOLVED".
                                        envIterator.remove();
                                        if (envConflictType != null) {
                                            conflictIterator.remove();
                                        }
                                        map.put("conflictType", String.join(",", conflictTypesList));
                                    } else if (updateConflictTypes) {
                                        saveNeeded = true;
                                        // Each kept env gets its conflict type from its
                                        // env-specific relative path, so the new list lines up
                                        // with the kept envs.
                                        String conflict = FlowchartsGitUtils.getConflictType(envFilePath);
                                        updatedConflictTypes.add(conflict);
                                    }
                                    envIdx++;
                                }
                                // When every env file is gone, the dataset is dropped.
                                if (envList.isEmpty()) {
                                    saveNeeded = true;
                                    continue;
                                }
                                envs = String.join(",", envList);
                                map.put("envs", envs);
                                // The recomputed list replaces whatever the removals above left.
                                if (updateConflictTypes) {
                                    if (!updatedConflictTypes.isEmpty()) {
                                        map.put("conflictType", String.join(",", updatedConflictTypes));
                                    }
                                }
                                // A stored md5 is kept. Otherwise it is taken from the default
                                // env's file if that env is listed, else from the first remaining
                                // env.
                                if (envList.contains("default")) {
                                    absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, filePath.replace("/", "/default/")));
                                } else if (!envList.isEmpty()) {
                                    absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, filePath.replace("/", "/" + envList.iterator().next() + "/")));
                                }
                            } else {
                                // Non-dataset artifacts, and datasets without envs, must have
                                // their file at filePath itself.
                                absPath = Utils.makePathOSIndependent(Utils.concatPaths(projectPath, filePath));
                                if (!new File(absPath).exists()) {
                                    saveNeeded = true;
                                    continue;
                                }
                            }
                            // Saving file path as read from metadata JSON file
                            map.put("filePath", filePath);
                            // Guards the file chosen for hashing; if it is missing, the entry is
                            // kept without an md5 key.
                            if (new File(absPath).exists()) {

                                fileHash = "";
                                if (artifactObj.get("md5") == null) {
                                    fileHash = md5Hasher.getMD5HexForFile(absPath);
                                } else {
                                    fileHash = (String) artifactObj.get("md5");
                                }
                                map.put("md5", fileHash);
                            }
                            map1.put(name.toString(), map);
                        }
                    }
                    // Replaces this kind's whole map; kinds absent from the file keep whatever
                    // metadataMap already held.
                    metadataMap.put((String) type, map1);
                }
                if(saveNeeded) {
                    // Overwrite is requested so that the file holds exactly the pruned map.
                    writeMetadataJson(metadataMap, metadataFile.toFile(),true);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Unable to load metadata: " + projectPath);
            e.printStackTrace();
        }
    }

    /**
     * Full rebuild from a disk scan. The scan's map replaces metadataMap and is written out, so
     * earlier in-memory entries are discarded.
     */
    public void createMetadata () {
        try {

            metadataMap = createArtifactNamesMetadata(Paths.get(projectPath));
            writeMetadataJson(metadataMap, metadataFile.toFile(), true);

        } catch (IOException e) {
            // On a failed scan, metadataMap keeps its old value and no file is written.
            e.printStackTrace();
        }
    }


    /**
     * Uses checkConflict false for any index that has to be created.
     */
    public static String readArtifactNamesMetadata (Path projectPath) throws IOException {
        return readArtifactNamesMetadata(projectPath, false);
    }

    /**
     * If the index is missing, a throwaway instance is built whose constructor finds no file and
     * writes one by scanning. Callers therefore read a file this call has tried to create. The
     * read lock keeps the read from overlapping a writeMetadataJson call.
     */
    public static String readArtifactNamesMetadata (Path projectPath, boolean checkConflict) throws IOException {
        Path metadataPath = projectPath.resolve(METADATA_JSON);
        if (!Files.exists(metadataPath)) {
            // The instance is discarded; only its side effect of writing the file is needed.
            new FlowchartsMetadata(projectPath.toString(), false, checkConflict);
        }
        String metadataJson = "";
        try {
            rwLock.readLock().lock();
             metadataJson = Utils.readFileAsString(metadataPath.toAbsolutePath().toString());
        }
        finally {
            rwLock.readLock().unlock();
        }
        return metadataJson;
    }


    /**
     * Returns the "name" field of a .json regular file. Returns null for any other file, an
     * unparsable file, or a file without that field.
     */
    private String getArtifactNameFromArtifactJson (Path artifactFile) {

        if (Files.exists(artifactFile) && Files.isRegularFile(artifactFile) &&
                artifactFile.getFileName().toString().endsWith(".json")) {
            NativeObject json = (NativeObject) TFCProjectUtils.parseJSON(Utils.readFileAsString(artifactFile.toFile()));
            if (json != null && json.containsKey("name")) {
                return (String) json.get("name");
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the index from scratch. For each kind it walks the kind's directory and keys each
     * matching file by the name read from that file. Every kind gets a map, which is empty when
     * its directory is missing or holds no match.
     */
    private Map<String, Map<String, Map<String, String>>> createArtifactNamesMetadata (Path projectPath) throws IOException {

        Map<String, Map<String, Map<String, String>>> namesMetadata = new HashMap<>();
        // A null, missing or non-directory path gives an empty index.
        if (projectPath == null || !Files.exists(projectPath) || !Files.isDirectory(projectPath)) {
            return namesMetadata;
        }
        int i = 0;
        for (String dir: ARTIFACT_DIRS) {
            boolean isDataset = dir.equals("datasets");
            Path artifactDir = projectPath.resolve(dir);
            Map<String, Map<String, String>> namesMap = new HashMap<>();
            namesMetadata.put(dir.toLowerCase(), namesMap);
            // i advances before the continue below, so index stays aligned with ARTIFACT_NAMES
            // even when a directory is skipped.
            final int index = i++;
            if (!Files.exists(artifactDir) || !Files.isDirectory(artifactDir)) continue;
            // Depth 1 covers files directly in the kind's directory; depth 2 also reaches env
            // subdirectories such as datasets/qa/a.csv.
            int maxDepth = 1;
            // check if the project supports multiple environments in the datasets
            if (isDataset && TFCProjectUtils.hasDefaultEnv(projectPath.resolve(artifactDir))) {
                maxDepth = 2;
            }
            // For example, the flowcharts kind matches names ending in "flowchart.json", while
            // datasets match ".csv".
            final String FILE_SUFFIX = isDataset
                    ? ".csv"
                    : ARTIFACT_NAMES[index] + ".json";
            // No FOLLOW_LINKS option is given, so symbolic links to directories are not followed.
            Files.walkFileTree(artifactDir.toAbsolutePath(), EnumSet.noneOf(FileVisitOption.class), maxDepth,
                    new SimpleFileVisitor<Path>() {

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            if (!file.getFileName().toString().endsWith(FILE_SUFFIX)) {
                                return FileVisitResult.CONTINUE;
                            }
                            // The visited file exists, so the name comes from its content or, for
                            // a csv, from its file name.
                            String artifactName = getArtifactName(file, ARTIFACT_DIRS.get(index));
                            if (artifactName != null) {
                                // getArtifactMap reads the env from the path, so each env copy of
                                // a dataset yields its own one-env map.
                                Map<String, String> artifactMap = getArtifactMap(projectPath.toString(), file.toAbsolutePath().toString(), null);
                                // Merging folds the env copies of one dataset into a single entry.
                                mergeArtifactMaps(namesMap, artifactMap, artifactName);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
        }
        return namesMetadata;
    }

    /**
     * The first map seen for a name is stored as it is. Each later map with a new env appends that
     * env and its conflict type at the end, so both lists keep one entry per env in the same
     * order. A map without envs counts as env "default". For example, stored envs "default" with
     * conflict "RESOLVED", plus new env "qa" with conflict "MERGED", gives "default,qa" and
     * "RESOLVED,MERGED". The filePath and md5 of the first map are kept.
     */
    private void mergeArtifactMaps(Map<String, Map<String, String>> namesMap, Map<String, String> artifactMap, String artifactName) {
            if(!namesMap.containsKey(artifactName)) {
                namesMap.put(artifactName, artifactMap);
                return;
            }
        Map<String, String> oldArtifactMap = namesMap.get(artifactName);
        // merge envs
        String envs = oldArtifactMap.get("envs");
        if (envs == null) {
            envs = "default";
        }
        List<String> envList = Arrays.stream(envs.split(",")).collect(Collectors.toList());
        String newEnv = artifactMap.get("envs");
        if (newEnv == null) {
            newEnv = "default";
        }
        // A repeated env changes nothing, so the conflict list cannot gain an extra entry.
        if (envList.contains(newEnv)) return;

        envList.add(newEnv);
        envs = String.join(",", envList);
        oldArtifactMap.put("envs", envs);

        // merge conflict types
        String conflictTypes = oldArtifactMap.get("conflictType");
        List<String> conflictTypesList = Arrays.stream(conflictTypes.split(",")).collect(Collectors.toList());
        String newConflictType = artifactMap.get("conflictType");
        conflictTypesList.add(newConflictType);
        conflictTypes = String.join(",", conflictTypesList);
        oldArtifactMap.put("conflictType", conflictTypes);
    }

    /**
     * Writes without the overwrite flag.
     */
    private void writeMetadataJson(Map<String, Map<String, Map<String, String>>> metadata, File file) {
        writeMetadataJson(metadata, file, false);
    }

    /**
     * Holds the exclusive write lock so that no reader sees a half-written file. A missing file
     * and its parent directories are created first. A creation failure is logged and the write is
     * still attempted. Each call serializes the whole map as JSON in UTF-8.
     */
    private void writeMetadataJson(Map<String, Map<String, Map<String, String>>> metadata, File file, boolean overWrite) {
       try {
           rwLock.writeLock().lock();
           if (!file.exists()) {
               try {
                   file.getParentFile().mkdirs();
                   file.createNewFile();
               } catch (IOException e) {
                   logger.log(Level.SEVERE,"Error: could not create metadata file at " + file.getAbsolutePath());
                   e.printStackTrace();
               }
           }
           Utils.writeFile(Utils.toJSON(metadata, true).toString().getBytes(StandardCharsets.UTF_8), file, overWrite);
       } finally {
           rwLock.writeLock().unlock();
       }

    }

    /**
     * Applies one file-system watch event to the index. Only files whose parent directory is one
     * of ARTIFACT_DIRS count, so a dataset inside an env subdirectory such as datasets/qa is
     * ignored here. Create and modify both rebuild the entry from the file; delete removes it.
     */
    public void updateMetadata (Path file, WatchEvent.Kind<Path> we) {

        String artifactDirName = file.getParent().getFileName().toString();
        // In the datasets directory only .csv files count; other kinds accept any extension at
        // this point.
        if ("datasets".equalsIgnoreCase(artifactDirName) && !isValidDatasetArtifact(file)) return;
        if (ARTIFACT_DIRS.contains(artifactDirName)) {

            String artifactName;

            if (we == StandardWatchEventKinds.ENTRY_CREATE
                    || we == StandardWatchEventKinds.ENTRY_MODIFY) {
                // A null name (unparsable JSON) or an empty name (unknown extension) adds nothing.
                artifactName = getArtifactName(file, artifactDirName);
                    if (!Utils.isBlankOrNull(artifactName)) {
                        addArtifactToMetadata(artifactDirName, artifactName, file.toAbsolutePath().toString());
                    }

            }
             else if (we == StandardWatchEventKinds.ENTRY_DELETE && !Files.exists(file)) {
                // The file is already gone, so the name is looked up by its stored filePath
                // "dir/fileName". An empty result means no removal. A file that is back when the
                // event is handled (replaced, as git replaces files on a checkout or merge) keeps
                // its entry, which its create event updates.
                artifactName = getArtifactName(file, artifactDirName);
                if (!Utils.isBlankOrNull(artifactName)) {
                    removeArtifactFromMetadata(artifactDirName, artifactName);
                }

            }
        }
    }

    /**
     * Rebuilds one entry from the file at artifactPath and rewrites the file. The previous entry
     * for that name is replaced, not merged.
     */
    public void addArtifactToMetadata(String artifactDirName, String artifactName, String artifactPath) {

        // Creating the kind first lets the lookup below pass a null old entry to getArtifactMap.
        if (!metadataMap.containsKey(artifactDirName)) {
            metadataMap.put(artifactDirName, new HashMap<>());
        }
        // skip artifacts whose file no longer exists
        if (!new File(artifactPath).exists()) return;
        // The old entry is passed on, but getConflictType does not read it.
        Map<String, String> artifactMap = getArtifactMap(projectPath, artifactPath, metadataMap.get(artifactDirName).get(artifactName));
        metadataMap.get(artifactDirName).put(artifactName, artifactMap);
        writeMetadataJson(metadataMap, metadataFile.toFile(), true);
    }

    /**
     * Returns the stored comma list of envs. Returns null when the datasets directory is missing,
     * the dataset is not indexed, or its envs are blank.
     */
    public String getEnvsForDataset(String datasetName) {
        final String DATASETS_KEY = "datasets";
        List<String> envs = new ArrayList<>();
        if (!Paths.get(projectPath, DATASETS_KEY).toFile().exists()) return null;
        if (metadataMap.containsKey(DATASETS_KEY) && metadataMap.get(DATASETS_KEY).containsKey(datasetName)) {
            String envsStr = metadataMap.get(DATASETS_KEY).get(datasetName).get("envs");
            if (!Utils.isBlankOrNull(envsStr)) {
                return envsStr;
            }
        }
        return null;
    }

    /**
     * datasetName is the file name inside datasets/<envName>; the entry is keyed by its
     * de-sanitized form. Nothing happens if that env directory is missing. A dataset not yet
     * indexed gets a new entry built from its env file, which already lists envName; a known
     * dataset gets envName appended. The file is rewritten in both cases.
     */
    public void addEnvForDataset(String datasetName, String envName) {
        final String DATASETS_KEY = "datasets";
        if (!Paths.get(projectPath, DATASETS_KEY, envName).toFile().exists()) return;
        String dsDatasetName = Utils.deSanitizeFileName(datasetName);
        if (!metadataMap.containsKey(DATASETS_KEY)) {
            metadataMap.put(DATASETS_KEY, new HashMap<>());
        }
        // a new env of a dataset already in the metadata is marked as RESOLVED
        String conflictType = "RESOLVED";
        if (!metadataMap.get(DATASETS_KEY).containsKey(dsDatasetName)) {
            String artifactPath = Utils.makePathOSIndependent(projectPath + "/" + DATASETS_KEY + "/" + envName + "/" + datasetName);
            Map<String, String> artifactMap = getArtifactMap(projectPath, artifactPath, metadataMap.get(DATASETS_KEY).get(dsDatasetName));
            metadataMap.get(DATASETS_KEY).put(dsDatasetName, artifactMap);
            conflictType = FlowchartsGitUtils.getConflictType(artifactPath);
        }
        // Blank or missing envs count as "default", so an entry built from a file directly in
        // datasets becomes "default,<env>" when its first env is added.
        String envsStr = metadataMap.get(DATASETS_KEY).get(dsDatasetName).get("envs");
        if (envsStr == null || envsStr.trim().isEmpty()) {
            envsStr = "default";
        }
        String[] envs = envsStr.split(",");
        // Add env name if it doesn't already exist, case-insensitive check
        if (Arrays.stream(envs).noneMatch(env -> env.equalsIgnoreCase(envName))) {
            // The env is stored lower-cased; for example, envs "default" plus "QA" gives
            // "default,qa".
            envsStr += (envsStr.isEmpty() ? "" : ",") + envName.toLowerCase();
            String conflictTypesStr = metadataMap.get(DATASETS_KEY).get(dsDatasetName).get("conflictType");
            // A conflict type is appended only when the entry already has a conflict list, which
            // keeps one conflict type per env.
            if (conflictTypesStr != null) {
                conflictTypesStr += (conflictTypesStr.isEmpty() ? "" : ",") + conflictType;
                metadataMap.get(DATASETS_KEY).get(dsDatasetName).put("conflictType", conflictTypesStr);
            }
        }
        metadataMap.get(DATASETS_KEY).get(dsDatasetName).put("envs", envsStr);
        writeMetadataJson(metadataMap, metadataFile.toFile(), true);
    }



    /**
     * Removes one env and its conflict type from a dataset; removing the last env drops the whole
     * dataset. Blank envs count as "default", and the env is matched by exact case. If the env is
     * not listed, the entry is still written back, with any blank envs replaced by "default".
     */
    public void removeEnvFromDataset(String datasetName, String envName) {
        final String DATASETS_KEY = "datasets";
        if (metadataMap.containsKey(DATASETS_KEY) && metadataMap.get(DATASETS_KEY).containsKey(datasetName)) {
            String envsStr = metadataMap.get(DATASETS_KEY).get(datasetName).get("envs");
            String conflictTypesStr = metadataMap.get(DATASETS_KEY).get(datasetName).get("conflictType");
            if (envsStr == null || envsStr.trim().isEmpty()) {
                envsStr = "default";
            }
            List<String> envs = Arrays.stream(envsStr.split(",")).collect(Collectors.toList());
            int envIdx = envs.indexOf(envName);
            if (envIdx != -1 && envIdx < envs.size()) {
                List<String> conflictTypes = Arrays.stream(conflictTypesStr.split(",")).collect(Collectors.toList());
                // Conflict types are removed by position only when the list has one per env;
                // otherwise the list is kept as stored. For example, envs "default,qa" with
                // conflicts "RESOLVED,MERGED", removing qa, gives "default" and "RESOLVED".
                if (conflictTypes.size() == envs.size()) {
                    conflictTypes.remove(envIdx);
                    conflictTypesStr = String.join(",", conflictTypes);
                }
                envs.remove(envIdx);
                envsStr = String.join(",", envs);
            }
            // An empty env list means the last env was removed, so the whole entry goes.
            if (envsStr.isEmpty()) {
                removeArtifactFromMetadata("datasets", datasetName);
            } else {
                metadataMap.get(DATASETS_KEY).get(datasetName).put("envs", envsStr);
                metadataMap.get(DATASETS_KEY).get(datasetName).put("conflictType", conflictTypesStr);
                writeMetadataJson(metadataMap, metadataFile.toFile(), true);
            }

        }
    }

    /**
     * The key set is copied first because removeEnvFromDataset can delete datasets from the map
     * during the loop. Each call already writes the file; the final write repeats it.
     */
    public void removeEnvFromAllDatasets(String envName) {
        final String DATASETS_KEY = "datasets";
        if(!metadataMap.containsKey(DATASETS_KEY)) return;
        Map<String, Map<String, String>> datasets = metadataMap.get(DATASETS_KEY);
        for (String dataset : new ArrayList<>(datasets.keySet())) {
            removeEnvFromDataset(dataset, envName);
        }
        writeMetadataJson(metadataMap, metadataFile.toFile(), true);
    }

    /**
     * Recomputes the conflict type from git for the file at artifactPath and stores it as the
     * artifact's single value. The file is written only if the value changed.
     */
    public String refreshConflictType(String artifactDirName, String artifactName, String artifactPath) {
        String conflictType = getConflictType(artifactPath, null);
        updateConflictType(conflictType, artifactDirName, artifactName);
        return conflictType;
    }

    /**
     * Same, but for one env of a dataset. The returned value is the one kept, which stays RESOLVED
     * when git reports MERGED for a resolved env.
     */
    public String refreshConflictType(String artifactDirName, String artifactName, String artifactPath, String envName) {
        String conflictType = getConflictType(artifactPath, null);
        conflictType = updateConflictType(conflictType, artifactDirName, artifactName, envName);
        return conflictType;
    }

    /**
     * A missing kind is added as an empty map. The file is rewritten even when the name was not
     * indexed.
     */
    public void removeArtifactFromMetadata(String artifactDirName, String artifactName) {

        if(!metadataMap.containsKey(artifactDirName)) {
            metadataMap.put(artifactDirName, new HashMap<>());
        }
        metadataMap.get(artifactDirName).remove(artifactName);
        writeMetadataJson(metadataMap, metadataFile.toFile(), true);
    }

    /**
     * Returns false when the kind is not indexed, and true when the name is not in it. For an
     * indexed name, it returns true only when the file at its stored filePath no longer exists.
     */
    public boolean checkIfArtifactExists(String artifactName, String artifactDirName) {


        if (!metadataMap.containsKey(artifactDirName)) {
            return false;
        }
        else if(metadataMap.get(artifactDirName).containsKey(artifactName)) {
            String filePath = metadataMap.get(artifactDirName).get(artifactName).get("filePath");
            filePath = Utils.makePathOSIndependent(projectPath + "/" + filePath);
            File f = new File(filePath);
            return !f.exists();
        }
        else {
            return true;
        }
    }

    /**
     * The check is case-sensitive, so "A.CSV" is rejected even though getArtifactName lower-cases
     * extensions.
     */
    private boolean isValidDatasetArtifact(Path file) {
        String filePath = file.toString();
        return filePath.endsWith(".csv");
    }

    private String getArtifactName(Path file, String artifactDirName) {

        String artifactName = "";
        File artifactFile = file.toFile();
        if (!artifactFile.exists()) {
                Map<String, Map<String, String>> artifactsList = metadataMap.get(artifactDirName);
                for(String aName: artifactsList.keySet()){
                    if (artifactsList.get(aName).get("filePath").
                            equals(artifactDirName + "/" + artifactFile.getName())) {
                        artifactName = aName;
                        break;
                    }
                }
            return artifactName;
        }
        if (artifactFile.getName().toLowerCase().endsWith(".json")) {

            String fileContent;
            // A file with merge conflict markers is not valid JSON, so its content is taken from
            // getLocalConflictedFile instead.
            boolean check = FlowchartsGitUtils.checkForMergeConflictPattern(artifactFile.getAbsolutePath());
            if (check) fileContent = FlowchartsGitUtils.getLocalConflictedFile(artifactFile.getAbsolutePath(), false, checkConflict);
            else  fileContent = Utils.readFileAsString(artifactFile);
            NativeObject json = (NativeObject) TFCProjectUtils.parseJSON(fileContent);
            if (json == null) {
                logger.warning("====>>> Unable to parse json file: " + artifactDirName + "/" + file.getFileName() + " in project " + projectPath);
                return null;
            }
            artifactName = (String) json.get("name");
        } else if (artifactFile.getName().toLowerCase().endsWith(".csv")) {

            // Dataset entries are keyed by the csv file name, so a name such as "orders.csv" keeps
            // its extension.
            artifactName = artifactFile.getName();
        }
        artifactName = TFCProjectUtils.deSanitizeFileName(artifactName);
        return artifactName;
    }

    /**
     * The map argument is not used; the result depends only on the path and on the git flags held
     * by this instance.
     */
    private String getConflictType(String filePath, Map<String, String> oldArtifactMap) {
        return FlowchartsGitUtils.getConflictType(filePath, isGitMergeConflict,checkConflict);
    }

    /**
     * Builds one entry from a file path. The path is made relative to the project and split at its
     * first and last "/". For "datasets/qa/a.csv" the kind is "datasets", the file is "a.csv", the
     * env is "qa", and filePath is stored as "datasets/a.csv" without the env. If MD5 is
     * unavailable, the entry has no md5 key.
     */
    private Map<String, String> getArtifactMap(String projectPath, String filePath, Map<String, String> oldArtifactMap) {
        String relArtifactPath = Utils.getRelativePath(filePath, projectPath);
        String artifactDir = relArtifactPath.substring(0, relArtifactPath.indexOf("/"));
        String artifactName = relArtifactPath.substring(relArtifactPath.lastIndexOf("/") + 1);
        String env = "";
        // check if env in path, then there are two "/" in the file path
        if (relArtifactPath.indexOf("/") != relArtifactPath.lastIndexOf("/")) {
            env = relArtifactPath.substring(relArtifactPath.indexOf("/") + 1, relArtifactPath.lastIndexOf("/"));
            relArtifactPath = artifactDir + "/" + artifactName;
        }
        String conflictType = getConflictType(filePath, oldArtifactMap);
        Map<String, String> artifactMap = new HashMap<>();
        artifactMap.put("filePath", relArtifactPath);
        artifactMap.put("conflictType", conflictType);
        if (!Utils.isBlankOrNull(env, true)) {
            artifactMap.put("envs", env);
        }
        try {
            MD5Hash md5Hasher = new MD5Hash();
            String fileHash = md5Hasher.getMD5HexForFile(Utils.concatPaths(projectPath, filePath));
            artifactMap.put("md5", fileHash);
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, Utils.getStackTraceString(e));
            e.printStackTrace();
        }
        return artifactMap;
    }

    /**
     * A dataset with an env has that env's position updated; everything else gets a single
     * RESOLVED value.
     */
    public void markConflictTypeAsResolved(String artifactDirName, String artifactName, String envName) {

        if (artifactDirName.equalsIgnoreCase("datasets") && !Utils.isBlankOrNull(envName)) {
            updateConflictType("RESOLVED", artifactDirName, artifactName, envName);
        } else {
            updateConflictType("RESOLVED", artifactDirName, artifactName);
        }
    }

    /**
     * Sets the whole conflictType value and writes only when it changes. For a dataset with
     * several envs, this replaces the comma list with one value. Unknown kinds or names are
     * ignored, and the input is returned either way.
     */
    public String updateConflictType(String conflictType, String artifactDirName, String artifactName) {
        if(metadataMap.containsKey(artifactDirName)) {
            Map<String, String> artifactData = metadataMap.get(artifactDirName).get(artifactName);
            if(artifactData!=null) {
                if (!conflictType.equals(artifactData.get("conflictType"))) {
                    artifactData.put("conflictType", conflictType);
                    writeMetadataJson(metadataMap, metadataFile.toFile(), true);
                }
            }
        }
       return conflictType;
    }

    /**
     * Updates the conflict type at the env's position in the comma list. An unknown kind, name or
     * env leaves everything unchanged and returns the input. A RESOLVED entry is not overwritten
     * by MERGED: for conflicts "RESOLVED,MERGED", setting env "default" to MERGED keeps the list
     * and returns RESOLVED. The file is written whenever the env is found.
     */
    public String updateConflictType(String conflictType, String artifactDirName, String artifactName, String envName){
        if(metadataMap.containsKey(artifactDirName)) {
            Map<String, String> artifactData = metadataMap.get(artifactDirName).get(artifactName);
            if(artifactData!=null) {
                String conflictTypes = artifactData.get("conflictType");
                String envs = artifactData.get("envs");
                List<String> conflictTypeList = Arrays.stream(conflictTypes.split(",")).collect(Collectors.toList());
                List<String> envList =  Arrays.stream(envs.split(",")).collect(Collectors.toList());
                // Exact-case match against the stored env list; the position is then used to index
                // the conflict list.
                int envIdx = envList.indexOf(envName);
                if(envIdx == -1) {
                    return conflictType;
                }
                String oldConflictType = conflictTypeList.get(envIdx);
                if(oldConflictType.equalsIgnoreCase("RESOLVED") && conflictType.equalsIgnoreCase("MERGED")) {
                    conflictType = "RESOLVED";
                }
                else {
                    conflictTypeList.set(envIdx,conflictType);
                }
                conflictTypes = String.join(",",conflictTypeList);
                artifactData.put("conflictType",conflictTypes);
                writeMetadataJson(metadataMap, metadataFile.toFile(), true);
            }

        }
      return conflictType;
    }

    /**
     * Returns the stored relative path, which for datasets has no env part, or null if the name is
     * not indexed.
     */
    public String getArtifactFilePath(String artifactDirName, String artifactName) {

       if(metadataMap.containsKey(artifactDirName) &&
               metadataMap.get(artifactDirName).containsKey(artifactName))
           {
            return metadataMap.get(artifactDirName).get(artifactName).get("filePath");
        }
        return null;
    }

    /**
     * Lists the relative paths of matching files directly inside each artifact directory, without
     * descending. Dataset copies in env subdirectories are therefore not included. The paths take
     * the same form as stored filePath values, so the two sets can be compared.
     */
    public static Set<String> getArtifactsOnFilesystem(String projectPath) {
        Set<String> artifactsOnFS = new HashSet<>();
        for (String dirName : ARTIFACT_DIRS) {
            File dir = new File(Utils.concatPaths(projectPath, dirName));
            if(dir.exists() && dir.isDirectory()) {
                String artifactType = ARTIFACT_NAMES[ARTIFACT_DIRS.indexOf(dirName)];
                // For example, the screens directory matches ".screen.json".
                String suffix = "datasets".equalsIgnoreCase(dirName) ? ".csv" : "." + artifactType + ".json";
                for (File f : dir.listFiles()) {
                    String fileName = f.getName();
                    if (fileName.endsWith(suffix)) {
                        artifactsOnFS.add(Utils.getRelativePath(Utils.makePathOSIndependent(f.getAbsolutePath()), projectPath));
                    }
                }
            }
        }
        return artifactsOnFS;
    }

    /**
     * Returns every filePath in the stored index. Despite its name, metadataPath is the project
     * directory, and readArtifactNamesMetadata creates the index if needed.
     */
    public static Set<String> getArtifactsFromMetadata(String projectPath) throws IOException {

        Path metadataPath = Paths.get(projectPath);
        if (!Files.exists(metadataPath)) {
            throw new IOException ("Metadata is not present for flowcharts project: " + projectPath);
        }
        String metadata = readArtifactNamesMetadata(metadataPath);
        if (Utils.isBlankOrNull(metadata)) {
            throw new IOException ("Metadata is empty for flowcharts project: " + projectPath);
        }
        // Text without any md5 key is taken as the old format; the index is rebuilt with
        // checkFormat and read again.
        if (!metadata.contains("\"md5\"")) {
            new FlowchartsMetadata(projectPath, true);
            metadata = readArtifactNamesMetadata(metadataPath);
        }

        NativeObject json = (NativeObject) TFCProjectUtils.parseJSON(metadata);
        Set<String> artifactsInMetadata = new HashSet<>();
        for (Object type : json.keySet()) {
            NativeObject artifacts = (NativeObject) json.get(type);

            for (Object name : artifacts.keySet()) {
                Object mapObj = artifacts.get(name);
                if (mapObj != null) {
                    // Old-format entries are the path string itself.
                    if (mapObj instanceof String) {
                        artifactsInMetadata.add((String) mapObj);
                    } else {
                        NativeObject artifactObj = (NativeObject) mapObj;
                        artifactsInMetadata.add((String) artifactObj.get("filePath"));
                    }
                }
            }
        }
        return artifactsInMetadata;
    }

    /**
     * Compares the stored index with the files on disk and adds files that are on disk but not
     * indexed. Paths found only in the index are left as they are; building the instance below
     * already drops entries whose files are gone. Runtime exceptions propagate to the caller.
     */
    public static void verifyMetadata(String projectPath) {
        try {
            Set<String> artifactsInMetadata = getArtifactsFromMetadata(projectPath);
            Set<String> artifactsOnFS = getArtifactsOnFilesystem(projectPath);

            // -1 marks a path found only in the index, and 1 a path found only on disk. Paths
            // found in both are removed, so an empty map means the two agree.
            Map<String, Integer> artifactsMap = new HashMap<>();
            for (String artifact : artifactsInMetadata) {
                artifactsMap.put(artifact, -1);
            }
            for (String artifact : artifactsOnFS) {
                Integer mapVal = artifactsMap.get(artifact);
                if (mapVal == null) {
                    artifactsMap.put(artifact, 1);
                } else {
                    // artifacts present in both FS and metadata
                    artifactsMap.remove(artifact);
                }
            }
            // no diff found between metadata and the filesystem
            if (artifactsMap.isEmpty()) return;

            // update metadata if required
            FlowchartsMetadata flowchartsMetadata = new FlowchartsMetadata(projectPath);
            for (String artifact : artifactsMap.keySet()) {
                if (artifactsMap.get(artifact) == 1) {
                    // artifact doesn't exist in metadata, add to metadata
                    String artifactDir = artifact.substring(0, artifact.indexOf("/"));
                    Path artifactPath = Paths.get(projectPath, artifact);
                    String artifactName = flowchartsMetadata.getArtifactName(artifactPath, artifactDir);
                    flowchartsMetadata.addArtifactToMetadata(artifactDir, artifactName, Utils.makePathOSIndependent(artifactPath.toString()));
                    metadataUpdatesLogger.info("Verify metadata - Added artifact " + artifact + " to metadata for project: " + projectPath);
                }
            }
        } catch (IOException e) {
            metadataUpdatesLogger.log(Level.SEVERE, "Unable to verify metadata: " + projectPath);
            metadataUpdatesLogger.log(Level.SEVERE, "Exception: " + Utils.getStackTraceString(e));
        }
    }

    /**
     * For each artifact directory, shortens file names of 99 or more characters with
     * TFCProjectUtils.truncateFileName. When any rename succeeds, the index is deleted and rebuilt
     * so that it lists the new names. A long name that needs no shortening only triggers an
     * upgrade of an old-format index.
     */
    private static void truncateArtifactNames(File project) {
        int i = 0;
        boolean refreshMetadata = false;
        for (String artifact: ARTIFACT_DIRS) {
            // i advances for skipped directories too, keeping artifactType aligned with
            // ARTIFACT_DIRS.
            String artifactType = ARTIFACT_NAMES[i++];
            File artifactDir = new File(project.getAbsolutePath() + File.separator + artifact);
            if (!(artifactDir.exists() && artifactDir.isDirectory())) {
                continue;
            }
            String suffix = "." + artifactType + ".json";
            // ARTIFACT_NAMES holds "datasets" for the datasets directory, so this picks the csv
            // suffix there.
            if (artifactType.equals("datasets")) {
                suffix = ".csv";
            }
            // The filter accepts csv files in any directory, alongside JSON files for this type.
            File[] artifacts = artifactDir.listFiles((dir, fileName) -> {
                return fileName.endsWith(artifactType + ".json") || fileName.endsWith(".csv");
            });

            if (artifacts == null || artifacts.length == 0) continue;
            for (File fArtifact: artifacts) {
                String name = fArtifact.getName();
                // Names under 99 characters, suffix included, are left alone.
                if (name.length() < 99) continue;
                name = name.substring(0, name.lastIndexOf(suffix));
                // A base name ending in "_" plus digits, with that "_" before position 100, is
                // taken as already shortened; for example, "orders_2" is skipped.
                if (name.matches(".+_\\d+$") && name.lastIndexOf("_") < 100) {
                    // name already truncated
                    continue;
                }
                String truncated = TFCProjectUtils.truncateFileName(name, artifactDir.getAbsolutePath());
                if (truncated.equals(name)) {
                    // truncation not required
                    try {
                        String metadataJson = readArtifactNamesMetadata(project.toPath());
                        // An index without any filePath key is in the old format and is upgraded.
                        if (!metadataJson.contains("filePath")) {
                            metadataUpdatesLogger.log(Level.INFO, "Updating metadata from old format to new format: " + project.getAbsolutePath());
                            new FlowchartsMetadata(project.getAbsolutePath(),true);
                        }
                    } catch (Exception e) {
                        metadataUpdatesLogger.log(Level.WARNING, "Error while creating / updating metadata from old format " + project.getAbsolutePath() + " : " + e.getMessage());
                        Utils.getStackTraceString(e);
                    }

                } else {
                    // rename the file
                    File newFile = new File(project.getAbsolutePath() + File.separator + artifact + File.separator + truncated + suffix);
                    // A failed rename is only logged; the file keeps its long name and does not
                    // trigger a rebuild.
                    boolean renamed = fArtifact.renameTo(newFile);
                    if (!renamed) {
                        metadataUpdatesLogger.log(Level.WARNING, "Unable to rename '" + fArtifact.getName() + "' to '" + newFile.getName() + "' in project " + project.getAbsolutePath());
                    }
                    else {
                        refreshMetadata = true;
                        metadataUpdatesLogger.log(Level.INFO, "Truncated '" + fArtifact.getName() + "' to '" + newFile.getName() + "' in project " + project.getAbsolutePath() );
                    }
                }
            }
        }

        if (refreshMetadata) {
            // rename operation done, delete metadata file and recreate
            File f = new File(project.getAbsolutePath() + "/" + METADATA_JSON);
            // Counts as deleted when there was no file or the delete succeeded; otherwise the old
            // index stays in place.
            boolean deleted = (!f.exists() || f.delete());
            if (deleted) {
                // The constructor finds no file and writes a fresh scan. loadMetadata(true) then
                // reloads it through the format-checking path, which may rewrite it again.
                FlowchartsMetadata fcMetadata = new FlowchartsMetadata(project.getAbsolutePath(),true);
                fcMetadata.loadMetadata(true);
            }

        }
    }

    /**
     * Startup pass over every flowchart project under the configured data directories. With
     * usageMetadataOnly false, each project has long names truncated and its index verified. With
     * true, each project's usage metadata is reconciled with its index. Projects run in parallel,
     * and the call blocks until all have finished.
     */
    public static void truncateLongArtifactNamesForFlowcharts(boolean usageMetadataOnly) {

        Date start = new Date();
        logger.info("Verifying " + (usageMetadataOnly ? "usage " : "") + "metadata for flowchart projects.");
        List<String> flowchartDirs = Configuration.getFlowchartDataDirs(true);
        if (flowchartDirs.isEmpty()) return;

            try {
                // Updates are appended to metadata_updates_log.txt under <base>/flowcharts across
                // runs.
                String updatesLogFilePath = Utils.makePathOSIndependent(Configuration.getBaseDir() + "/flowcharts/" + "metadata_updates_log.txt");
                // Without the <base>/flowcharts directory, no project is processed at all.
                if (!new File(Configuration.getBaseDir() + "/flowcharts").exists())
                    return;
                fileHandler = new FileHandler(updatesLogFilePath, true);
                SimpleFormatter sf = new SimpleFormatter();
                fileHandler.setFormatter(sf);
                metadataUpdatesLogger.addHandler(fileHandler);
                // Update messages go only to the file, not to the parent loggers.
                metadataUpdatesLogger.setUseParentHandlers(false);
            } catch (IOException e) {
                // If the log file cannot be opened, processing continues with the logger's
                // existing handlers.
                logger.warning("Unable to create file logger for metadata updates on startup");
                logger.log(Level.SEVERE, Utils.getStackTraceString(e));
            }
        List<File> projects = new ArrayList<>();
        for (String fcDir : flowchartDirs) {
            File fFcDir = new File(fcDir);
            File[] fcProjects = fFcDir.listFiles();
            if (fcProjects == null || fcProjects.length == 0) continue;
            for (File project : fcProjects) {
                // Only subdirectories that hold a flowcharts_project.json file count as projects.
                File projectJson = new File(project.getAbsolutePath() + File.separator + "flowcharts_project.json");
                if (!(projectJson.exists() && projectJson.isFile())) {
                    continue;
                }
                projects.add(project);

            }
        }
        // The pool size comes from configuration and bounds how many projects are processed at
        // once.
        ExecutorService pool = Executors.newFixedThreadPool(Configuration.getThreadCountForMetadataLoading());
        for (File project : projects) {
           pool.submit(
                    () -> {
                        try {
                            if (!usageMetadataOnly) {
                                truncateArtifactNames(project);
                                verifyMetadata(Utils.makePathOSIndependent(project.getAbsolutePath()));
                            }
                            else {
                                checkUsageMetadataUpdates(project.getAbsolutePath());
                            }
                        } catch (RuntimeException e) {
                            logger.log(Level.SEVERE, "Unable to verify metadata for project: " + project.getAbsolutePath());
                            logger.log(Level.SEVERE, Utils.getStackTraceString(e));
                        }
                    }
            );


        }
        pool.shutdown();
        try {

            // Waits in 15-minute rounds until every task has finished; the loop has no overall
            // limit.
            while (!pool.awaitTermination(15, TimeUnit.MINUTES)) {
                // wait for threads to finish all tasks
            }
            Date end = new Date();
            // Whole seconds, shown as at least 1.
            long timeTaken = (end.getTime() - start.getTime()) / 1000;
            logger.info("Finished verifying " + (usageMetadataOnly ? "usage " : "") + "metadata for flowchart projects. "
                    + "[ took " + (timeTaken <= 1 ? 1: timeTaken) + " seconds ]");
            // Closing the handlers releases the log file once all tasks are done.
            for (Handler h : metadataUpdatesLogger.getHandlers()) {
                h.close();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; running tasks keep going and the handlers stay
            // open.
            logger.warning("Metadata thread interrupted:\n" + Utils.getStackTraceString(e));
        }
    }

    /**
     * Reconciles one project's usage metadata with its artifact index through the local Flowcharts
     * server. Nothing happens unless the server answers "TRUE" on its probe over https or http;
     * https is used whenever it answers. A project without a usage metadata file gets a full
     * create request. Otherwise each artifact is added, refreshed or removed as needed.
     */
    private static void checkUsageMetadataUpdates(String projectPath) {
        projectPath = Utils.makePathOSIndependent(projectPath);
        if (projectPath.endsWith("/")) {
            projectPath = projectPath.substring(0, projectPath.length() - 1);
        }
        String projectName = projectPath.substring(projectPath.lastIndexOf("/"));
        // probe the Flowcharts server over https and http
        boolean isHttps = false, isHttp = false;
        byte[] resHttps = Utils.readURL("https://localhost:" + Configuration.getTFCHttpsPort() + "/flowcharts/login/probe", false);
        byte[] resHttp = Utils.readURL("http://localhost:" + Configuration.getTFCHttpPort() + "/flowcharts/login/probe", false);
        if (resHttps != null) {
            isHttps = "TRUE".equals(Utils.getString(resHttps));
        }

        if (resHttp != null) {
            isHttp = "TRUE".equals(Utils.getString(resHttp));
        }

        if (!isHttp && !isHttps) {
            // Flowcharts server is not reachable
            metadataUpdatesLogger.severe("Could not connect to Flowcharts server, unable to update usage metadata for the project: " + projectPath);
            return;
        }
        // check if usage metadata file exists for the project
        File usageMetadataJson = new File(Utils.makePathOSIndependent(projectPath + "/temp/.usage.metadata"));
        // Creation covers every artifact at once, so no per-artifact comparison follows.
        if (!usageMetadataJson.exists()) {
            // create the usage metadata
            requestUsageMetadataCreate(projectPath, isHttps);
            return;
        }
        FlowChartsUsageMetadata fcUsageMetadata = new FlowChartsUsageMetadata(projectPath);
        // Loading the index here also drops entries whose files are gone before the comparison.
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        // artifactsMap maps artifact dir -> artifact name -> status code where:
        // -1: Artifact exists in usage metadata but not in artifact metadata
        //  1: artifact exists in artifact metadata but not in usage metadata; to be added to usage metadata
        //  0: artifact exists in artifact metadata and usage metadata
        //  2: artifact's md5 differs from the artifact metadata; to be updated in usage metadata
        Map<String,Map<String, Integer>> artifactsMap = new HashMap<>();
        Map<String,Map<String, Map<String, String>>> metadataMap = fcMetadata.metadataMap;
        for (String artifactDir : ARTIFACT_DIRS) {
            artifactsMap.put(artifactDir, new HashMap<>());
        }
        // Usage metadata is keyed by singular type name, then by artifact name.
        NativeObject usages = fcUsageMetadata.loadUsageMetadata();
        for (Object nArtifactType : usages.keySet()) {
            // artifact type name as used in usage metadata
            String artifactType = (String) nArtifactType;
            // Type names are matched lower-cased against ARTIFACT_NAMES; unknown types are
            // skipped.
            int idx = Arrays.asList(ARTIFACT_NAMES).indexOf(artifactType.toLowerCase());
            if (idx == -1) continue;
            String artifactDir = ARTIFACT_DIRS.get(idx);
            for (Object nArtifactName : ((NativeObject) usages.get(artifactType)).keySet()) {
                String artifactName = (String) nArtifactName;
                artifactsMap.get(artifactDir).put(artifactName, -1);
            }
        }

        for(String artifactType : metadataMap.keySet()) {
            // artifactType = flowcharts / screens / datasets etc.
            for (String artifactName : metadataMap.get(artifactType).keySet()) {
                Map<String, String> artifact = metadataMap.get(artifactType).get(artifactName);
                // merge adds 1 to a -1 already set from usage metadata, giving 0, or sets 1 for a
                // name found only in the index.
                artifactsMap.get(artifactType).merge(artifactName, 1, Integer::sum);
                try {
                    String md5InMetadata = artifact.get("md5");
                    MD5Hash md5Hasher = new MD5Hash();
                    String md5Computed = md5Hasher.getMD5HexForFile(Utils.makePathOSIndependent(Utils.concatPaths(projectPath,artifact.get("filePath"))));
                    // A differing or missing stored md5 marks the artifact 2, whether or not usage
                    // metadata had it.
                    if (!md5Computed.equals(md5InMetadata)) {
                        artifactsMap.get(artifactType).put(artifactName, 2);
                    }
                } catch (NoSuchAlgorithmException e) {
                    metadataUpdatesLogger.warning("Unable to get md5 hash of artifact: " + artifactName + " (" + artifactType + ")");
                    metadataUpdatesLogger.warning(Utils.getStackTraceString(e));
                }

            }
        }
        for (String artifactType : artifactsMap.keySet()) {
            // artifactType = flowcharts / screens / datasets etc.
            for (String artifactName : artifactsMap.get(artifactType).keySet()) {
                Integer mapVal = artifactsMap.get(artifactType).get(artifactName);
                // Entries at 0 need no action.
                if (mapVal == -1) {
                    // Artifact exists only in usage metadata, remove from usage metadata
                    int idx = ARTIFACT_DIRS.indexOf(artifactType.toLowerCase());
                    if (idx == -1) continue;
                    // Usage metadata uses upper-cased singular names, such as "FLOWCHART" for the
                    // flowcharts directory.
                    String artifactTypeInUsage = ARTIFACT_NAMES[idx].toUpperCase();
                    fcUsageMetadata.removeArtifactUsages(artifactName, artifactTypeInUsage,null,null);
                } else if(mapVal == 1) {
                    // Artifact exists in metadata but not in usage metadata
                    metadataUpdatesLogger.info("Adding to metadata");
                    // Adding and refreshing use the same server request.
                    requestUsageMetadataUpdate(projectPath, artifactType, artifactName, isHttps);
                }
                else if(mapVal == 2) {
                    metadataUpdatesLogger.info("Updating in metadata");
                    requestUsageMetadataUpdate(projectPath, artifactType, artifactName, isHttps);
                }

            }
        }
    }

    /**
     * Asks the server to recompute usage for one artifact, sending the directory name as its
     * singular type, such as "screen" for "screens". The project path must contain
     * "flowchartsdata"; otherwise the substring call throws StringIndexOutOfBoundsException.
     * scriptDir is everything before the "/" that precedes "flowchartsdata", so
     * "/opt/app/flowchartsdata/proj" gives scriptDir "/opt/app" and project name "proj". Any
     * response other than "TRUE" is logged.
     */
    private static void requestUsageMetadataUpdate(String projectPath, String artifactDir, String artifactName, boolean isHttps) {
        // call usage metadata update
        int idx = ARTIFACT_DIRS.indexOf(artifactDir);
        if (idx == -1) {
            metadataUpdatesLogger.severe("Bad artifact type, unable to update usage metadata for the artifact " + artifactName + " (" + artifactDir + ") in project: " + projectPath);
            return;
        }
        String artifactType = ARTIFACT_NAMES[idx];
        metadataUpdatesLogger.info("Updating usage metadata for artifact: " + artifactName + "  (" + artifactType + ") in project: " + projectPath);
        int port = isHttps ? Configuration.getTFCHttpsPort() : Configuration.getTFCHttpPort();
        projectPath = Utils.makePathOSIndependent(projectPath);
        if (projectPath.endsWith("/")) {
            projectPath = projectPath.substring(0, projectPath.length() - 1);
        }
        String projectName = projectPath.substring(projectPath.lastIndexOf("/") + 1);
        String scriptDir = projectPath.substring(0, projectPath.indexOf("flowchartsdata") - 1);
        // Every query value is URL-encoded; pid is always -1 and the project is identified by name
        // and scriptDir.
        String url = (isHttps ? "https" : "http") + "://localhost:" + port + "/flowcharts/artifact/updateUsageMetadataForArtifact?pid=-1&pName=" + Utils.encode(projectName) + "&artifactName=" + Utils.encode(artifactName) + "&type=" + Utils.encode(artifactType) + "&scriptDir=" + Utils.encode(scriptDir);
        byte[] response = Utils.readURL(url);
        if (!"TRUE".equals(new String(response))) {
            metadataUpdatesLogger.warning("Error updating usage metadata: " + new String(response));
        }
    }

    /**
     * Builds the URL the same way as requestUsageMetadataUpdate, but asks the server to build
     * usage metadata for the whole project.
     */
    private static void requestUsageMetadataCreate(String projectPath, boolean isHttps) {
        int port = isHttps ? Configuration.getTFCHttpsPort() : Configuration.getTFCHttpPort();
        projectPath = Utils.makePathOSIndependent(projectPath);
        if (projectPath.endsWith("/")) {
            projectPath = projectPath.substring(0, projectPath.length() - 1);
        }
        String projectName = projectPath.substring(projectPath.lastIndexOf("/") + 1);
        String scriptDir = projectPath.substring(0, projectPath.indexOf("flowchartsdata") - 1);
        metadataUpdatesLogger.info("Creating usage metadata for project: " + projectPath);
        String url = (isHttps ? "https" : "http") + "://localhost:" + port + "/flowcharts/artifact/updateUsageMetadataForProject?pid=-1&pName=" + Utils.encode(projectName) + "&scriptDir=" + Utils.encode(scriptDir);
        byte[] response = Utils.readURL(url);
        if (!"TRUE".equals(new String(response))) {
            metadataUpdatesLogger.warning("Error updating usage metadata: " + new String(response));
        }
    }



    /**
     * Returns the live inner map for a kind, or null if the kind is absent. Changes made through
     * it alter this instance's index but reach the file only on the next write.
     */
    public Map<String, Map<String, String>> getMetadataByType(String type) {
        return metadataMap.get(type);
    }

}
