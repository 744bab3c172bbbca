/*
 * Detects git merge conflicts in files and rebuilds one side of a conflicted file. It checks in
 * three ways: by running helper scripts from the bin folder under the directory given to
 * setUserDataPath, by calling git directly, or by scanning the text for conflict markers with the
 * regexes below. getConflictType combines these checks: marker text gives UNMERGED, a hit from the
 * script gives MERGED, and anything else gives RESOLVED. getMergeConflictedFile tries the script
 * first and falls back to the raw file or to marker-based rebuilding. setUserDataPath must run
 * before any script-based method, because the script path is built from it.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @exclude
 */
public class FlowchartsGitUtils {
    protected static final Logger logger = Logger.getLogger("net.sf.torlevia.util.FlowchartsGitUtils");
    
    /**
     * Shared by every script-based method; it stays null until setUserDataPath is called.
     */
    private static String userDataDir;
    /**
     * Matches from a line starting with <<<<<<< lazily to the nearest line starting with >>>>>>>.
     * DOTALL lets the match span lines, and MULTILINE makes ^ anchor at each line start.
     */
    private static Pattern mergeConflictPattern = Pattern.compile("^<<<<<<<.*?^>>>>>>>", Pattern.MULTILINE | Pattern.DOTALL );
    /**
     * Unlike the pattern above, this one runs on to the end of the >>>>>>> line, so replacing the
     * match removes both marker lines whole.
     */
    private static Pattern mergeConflictMarkerPattern = Pattern.compile("^<<<<<<<.*?$.*?^>>>>>>>.*?$", Pattern.MULTILINE | Pattern.DOTALL );
    /**
     * Group 1 holds the text from the end of the <<<<<<< line to the start of the ======= line,
     * which is the local side, with the line break that ended the <<<<<<< line included.
     */
    private static Pattern localVersionPattern = Pattern.compile("^<<<<<<<.*?$(.*?)^=======.*$",Pattern.MULTILINE | Pattern.DOTALL );
    /**
     * Group 1 holds the text between the end of the ======= line and the start of the >>>>>>>
     * line, which is the remote side.
     */
    private static Pattern remoteVersionPattern = Pattern.compile("^=======.*?$(.*?)^>>>>>>>.*$",Pattern.MULTILINE | Pattern.DOTALL );
    
    public static void setUserDataPath(String path){
        userDataDir = path;
    }
        
    /**
     * Runs check_merge_conflict with the quoted path and returns true only when a line of its
     * stdout names the same file. Any failure or unexpected stderr counts as no conflict.
     */
    public static boolean checkForMergeConflictInGit(String filePath){
        
        // Replace back slash with forward slash for unix path
        filePath = Utils.makePathOSIndependent(filePath);
        String command = Utils.concatPaths(userDataDir, "bin");
        if(Utils.isWindows()){
            command = Utils.concatPaths(command, "check_merge_conflict.bat");
        }
        else{

            command = Utils.concatPaths(command, "check_merge_conflict.sh");
        }
        command = command + " \"" + filePath + "\"";
        String result;
        String output = "";

        try {
            ProcessResult rez = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(command));
            String error = rez.getError();
            if(!error.equals("")){
                logger.severe("Error: " + rez.getError());
                
                // Git's CRLF warning arrives on stderr, yet it is not an error, so stdout is
                // still checked.
                if(error.indexOf("warning: CRLF will be replaced by LF") == -1)
                    return false;
            }
            
            result = new String(rez.getData(), "UTF-8");
            output = result;
            // Splits on both LF and CRLF line endings.
            String output_lines[] = output.split("\\r?\\n");
            File file = new File(filePath);
            for(String line: output_lines){
                line = Utils.makePathOSIndependent(line);
                File gitFile = new File(line);
                // File.equals compares abstract pathnames, so both sides are normalised with
                // makePathOSIndependent first; otherwise a backslash path would never equal its
                // forward-slash form.
                if (file.equals(gitFile)) {
                    return true;
                }
            }
            return false;
        } 
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public static boolean checkForMergeConflictPattern(String filePath){
        return checkForMergeConflictPattern(filePath, true);
    }
    
    /**
     * When isFilePath is false, fileData is already the text to scan.
     */
    public static boolean checkForMergeConflictPattern(String fileData, boolean isFilePath){
        if (isFilePath) {
            File artifactFile = new File(fileData);
            fileData = Utils.readFileAsString(artifactFile);
        }

        // Matching content of file with the given merge conflict pattern. 
        Matcher conflictMatcher = mergeConflictPattern.matcher(fileData);
        // A single conflict block anywhere in the text is enough.
        return conflictMatcher.find();
    }

    public static String getBaseConflictedFile(String filePath) {
        // The version numbers are passed to the script: 1 is base, 2 is local and 3 is remote. If
        // the script fails, the pattern fallback returns null for version 1.
        return getMergeConflictedFile(filePath, 1, false, true);
    }

    public static String getLocalConflictedFile(String filePath){
        return getLocalConflictedFile(filePath, false);
    }

    public static String getLocalConflictedFile(String filePath, boolean returnSysFile) {
        return getMergeConflictedFile(filePath, 2, returnSysFile, true);
    }

    public static String getLocalConflictedFile(String filePath, boolean returnSysFile, boolean checkConflict){
        return getMergeConflictedFile(filePath, 2, returnSysFile, checkConflict);
    }

    public static String getRemoteConflictedFile(String filePath){
        return getRemoteConflictedFile(filePath, false);
    }
    
    public static String getRemoteConflictedFile(String filePath, boolean returnSysFile) {
        return getMergeConflictedFile(filePath, 3, returnSysFile, true);
    }

    /**
     * Order: with checkConflict set, the script runs first, and empty stderr counts as success, so
     * its stdout is returned even when it is empty. On script failure, returnSysFile returns the
     * file as it is on disk. Otherwise, and whenever checkConflict is false, the side is rebuilt
     * from the conflict markers.
     */
    public static String getMergeConflictedFile(String filePath, int version, boolean returnSysFile, boolean checkConflict) {
        // Replace back slash with forward slash for unix path
        filePath = Utils.makePathOSIndependent(filePath);
        String output = null, command;
        if (checkConflict) {
            command = Utils.concatPaths(userDataDir, "bin");

            if (Utils.isWindows()) {
                command = Utils.concatPaths(command, "get_conflicted_file.bat");
            } else {
                command = Utils.concatPaths(command, "get_conflicted_file.sh");
            }
            command = command + " \"" + filePath + "\" \"" + version + "\"";

            try {
                ProcessResult rez = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(command));
                String error = rez.getError();
                if (error.equals("")) {
                    output = new String(rez.getData(), StandardCharsets.UTF_8);
                    return output;
                } else {
                    // Logs only when there is no raw-file fallback, since with returnSysFile the
                    // error is expected to be handled by reading the file.
                    if (!returnSysFile)
                        logger.severe("Error: " + rez.getError());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (returnSysFile) {
                return Utils.readFileAsString(filePath);
            }
        }

        return getMergeConflictedFileUsingPattern(filePath, version);
    }
    
    public static String getMergeConflictedFileUsingPattern(String filePath, int version){
        File artifactFile = new File(filePath);
        String fileData = Utils.readFileAsString(artifactFile);
        return getMergeConflictedFileUsingPatternFromString(fileData, version);
    }

    /**
     * Copies the text outside conflict blocks unchanged and replaces each block with the chosen
     * side. For example, a, then a block with x before ======= and y after it, then c, with
     * version 2 keeps a and c and puts x in place of the block, together with the line breaks the
     * local pattern captures. Text with no blocks comes back unchanged, and any version other than
     * 2 or 3 gives null.
     */
    public static String getMergeConflictedFileUsingPatternFromString(String fileData, int version){

        Matcher blockMatcher = mergeConflictMarkerPattern.matcher(fileData);
        final Pattern versionPattern;
        if (version == 2) {
            versionPattern = localVersionPattern;
        } else if (version == 3) {
            versionPattern = remoteVersionPattern;
        } else {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (blockMatcher.find()) {
            // Appends the text between the previous block's end and this block's start.
            sb.append(fileData, pos, blockMatcher.start());
            pos = blockMatcher.end();
            Matcher localMatcher = versionPattern.matcher(blockMatcher.group(0));
            // A block with no matching ======= line contributes nothing.
            if (localMatcher.find()) {
                sb.append(localMatcher.group(1));
            }
        }
        // Appends the tail after the last block.
        sb.append(fileData, pos, fileData.length());

        return sb.toString();
    }
        
    /**
     * Asks git for the repository top level as seen from filePath. It returns true when filePath
     * starts with that top level. Any stderr output, such as when the path is not in a repository,
     * or any exception gives false.
     */
    public static boolean checkIfDirecorytPresentInGit(String filePath){
        // Replace back slash with forward slash for unix path
        filePath = Utils.makePathOSIndependent(filePath);
        String command = "git -C \"" + filePath + "\" rev-parse --show-toplevel";
        String result;
        String output = "";

        try {
            ProcessResult rez = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(command));
            String error = rez.getError();
            if(!error.equals("")){
               return false;
            }
            else{
                result = new String(rez.getData(), "UTF-8");
                output = result;
                String output_lines[] = output.split("\\r?\\n");
                for(String line: output_lines){
                    line = Utils.makePathOSIndependent(line);
                    // This is a plain string prefix test on the normalised paths.
                    if(filePath.startsWith(line)){
                        return true;
                    }
                }
                return false;
            }
        } 
        catch (Exception e) {
            return false;
        }
        
    }

    /**
     * git ls-files -u lists unmerged index entries, so any output at all means at least one
     * conflicted path. When checkConflict is false, the method returns without running git.
     */
    public static boolean checkIfMergeConflictPresentForDirectoryInGit(String filePath, boolean checkConflict) {
        if (!checkConflict) {
            return false;
        }

        // Replace back slash with forward slash for unix path
        filePath = Utils.makePathOSIndependent(filePath);
        String command = "git -C \"" + filePath + "\" ls-files -u";
        String result;
        String output = "";

        try {
            ProcessResult rez = Utils.executeCommandAndGetOutput(Utils.getCommandTokens(command));
            String error = rez.getError();
            if (!error.equals("")) {
                return false;
            } else {
                result = new String(rez.getData(), "UTF-8");
                output = result;
                return output.length() > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String getConflictType(String filePath) {
        return getConflictType(filePath, null, true);
    }

    /**
     * A missing path or a directory is RESOLVED. Markers found in the text take priority. The git
     * check runs only when there are no markers and checkConflict is set. isProjectInGit set to
     * TRUE skips the repository lookup, null asks git about the parent folder, and FALSE skips the
     * git check entirely.
     */
    public static String getConflictType(String filePath, Boolean isProjectInGit, boolean checkConflict) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            boolean patternConflict = checkForMergeConflictPattern(filePath);
            if (patternConflict) {
                return "UNMERGED";
            }
            // Reaching this point means no markers remain, so MERGED means the conflict script
            // still names the file even though its text is clean.
            if (checkConflict && (isProjectInGit == Boolean.TRUE || (isProjectInGit == null && checkIfDirecorytPresentInGit(file.getParent())))) {
                boolean gitConflict = checkForMergeConflictInGit(filePath);
                if (gitConflict) {
                    return "MERGED";
                }
            }
        }
        return "RESOLVED";
    }
}
