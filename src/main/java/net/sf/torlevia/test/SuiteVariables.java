/*
 * Keeps one lazily created map of named string variables per suite id, so code that shares a suite
 * id can pass values between runs. Every lookup and update is synchronized.
 */
package net.sf.torlevia.test;

import java.util.HashMap;
import java.util.Map;

public class SuiteVariables {
    private static Map<String, SuiteVariables> suiteVariablesMap = new HashMap<String, SuiteVariables>();
    private Map<String, String> variables = new HashMap<String, String>();

    private SuiteVariables() {
    }

    /**
     * The entry for a suite id is created on first request and never removed here, so every later
     * call with that id returns the same instance.
     */
    public synchronized static SuiteVariables getSuiteVariables(String suiteId) {
        if (!suiteVariablesMap.containsKey(suiteId)) {
            suiteVariablesMap.put(suiteId, new SuiteVariables());
        }
        SuiteVariables suiteVariables = suiteVariablesMap.get(suiteId);
        return suiteVariables;
    }

    public synchronized void setVariable(String name, String value) {
        this.variables.put(name, value);
    }

    public synchronized String getVariable(String name) {
        return this.variables.get(name);
    }
}
