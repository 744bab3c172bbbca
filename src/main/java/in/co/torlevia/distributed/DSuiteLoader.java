/*
 * Collects a suite's tests as DTestLauncher objects that carry this suite's info and the shared
 * DSuiteRunner. The constructor stores both fields before calling loadScripts with the suite
 * report id. Each addTest override creates the list on first use and appends one launcher per
 * call, in call order. The richer override also records each test's arguments in a map keyed by
 * their JavaScript form.
 */
package in.co.torlevia.distributed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.test.SuiteLoader;
import net.sf.torlevia.util.Utils;

public class DSuiteLoader extends SuiteLoader {

    /**
     * Stays null until the first addTest, so getDTestLaunchers returns null for a suite with no
     * tests.
     */
    List<DTestLauncher> scripts;
    private final SuiteInfo suiteInfo;
    private final DSuiteRunner dSuiteRunner;
    /**
     * Keyed by the arguments rendered as JavaScript; tests with identical arguments share one
     * entry, and the last put wins.
     */
    private Map<String, Map<String, String>> jsToArgsMap = new HashMap<String, Map<String, String>>();

    public DSuiteLoader(final SuiteInfo suiteInfo, final DSuiteRunner dSuiteRunner) {
        super(suiteInfo);
        this.suiteInfo = suiteInfo;
        this.dSuiteRunner = dSuiteRunner;
        loadScripts(suiteInfo.suiteReportId());
    }

    @Override
    public void addTest(final String scriptPathRel2Suite, final String scriptPath, final String startURL,
                        final String scriptId, final String suiteId) {
        if (scripts == null) scripts = new ArrayList<DTestLauncher>();
        // Both retry counts are zero for tests added this way.
        final DTestLauncher launcher = new DTestLauncher(scriptPathRel2Suite, scriptPath, startURL, suiteInfo, dSuiteRunner, scriptId, suiteId, 0, 0);
        scripts.add(launcher);
    }

    @Override
    public void addTest(String scriptPathRel2Suite, String scriptPathRel2Sahi, String startURL, Map<String,String> args, String tags,
                        Set<String> depends, Map<String, Integer> prerequisites, String scriptId, String suiteId, int abortedRetryCount, int failureRetryCount,
                        Map<String, Long> timeOut) {
        if (scripts == null) scripts = new ArrayList<DTestLauncher>();
        String scriptPathRelativeOrigSuite = scriptPathRel2Sahi;
        // URLs pass through unchanged; other script paths become relative to the suite, with both
        // resolved to absolute user paths first.
        if (!Utils.isURL(scriptPathRel2Sahi)) {
            scriptPathRelativeOrigSuite = Utils.getRelativePath(Configuration.getAbsoluteUserPath(scriptPathRel2Sahi), Configuration.getAbsoluteUserPath(suiteInfo.suitePath()));
        }
        DTestLauncher launcher = new DTestLauncher(scriptPathRelativeOrigSuite, scriptPathRel2Sahi, startURL, suiteInfo, dSuiteRunner, args, tags, depends, prerequisites, scriptId, suiteId, abortedRetryCount, failureRetryCount, timeOut);
        jsToArgsMap.put(ScriptInfo.scriptArgsToJS(args), args);
        scripts.add(launcher);
    }

    public List<DTestLauncher> getDTestLaunchers() {
        return scripts;
    }

    public Map<String, Map<String, String>> getJsToArgsMap() {
        return jsToArgsMap;
    }
}
