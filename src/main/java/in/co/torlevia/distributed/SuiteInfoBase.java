/*
 * Holds the settings of one suite run as string entries in the inherited `map`, each under a fixed
 * key. Each setter writes one key and the matching getter reads that same key back. Nothing is
 * parsed or validated here, so flags, counts, ports and paths all stay text until a caller
 * converts them. Getters return whatever the map gives for an absent key, except `isAnt` and
 * `isFCInteractiveRun`, which fall back to "false". Because the entries live in one shared map,
 * anything that reads the map directly must use the literal key strings below, some of which
 * differ from the method names.
 */
package in.co.torlevia.distributed;

/**
 * Keeps no fields of its own; all state is the `map` inherited from `InfoBase`. Calling a setter
 * again with a new value replaces the earlier entry under that key.
 */
public class SuiteInfoBase extends InfoBase {

	/**
	 * Host and port are kept as separate strings. A caller that needs a socket address must join
	 * and parse them itself, for example "localhost" and "9999".
	 */
	public void setHost(String host) { map.put("host", host); }
	public String host() { return map.get("host"); }

	public void setPort(String port) { map.put("port", port); }
	public String port() { return map.get("port"); }

	/**
	 * `subjectNode` and `commonNode` are separate keys, so setting one leaves the other untouched.
	 */
	public void setSubjectNode(String subjectNode) { map.put("subjectNode", subjectNode); }
	public String subjectNode() { return map.get("subjectNode"); }

	public void setSuiteId(String suiteId) { map.put("suiteId", suiteId); }
	public String suiteId() { return map.get("suiteId"); }

	public void setSuitePath(String suitePath) { map.put("suitePath", suitePath);}
	public String suitePath() { return map.get("suitePath"); }

	public void setBaseURL(String baseURL) { map.put("baseURL", baseURL); }
	public String baseURL() { return map.get("baseURL"); }

	public void setBrowserType(String browserType) { map.put("browserType", browserType); }
	public String browserType() { return map.get("browserType"); }

	public void setTags(String tags) { map.put("tags", tags); }
	public String tags() { return map.get("tags"); }

	/**
	 * The map key is all lowercase "testcases", not "testCases", so code that reads the map by key
	 * must use that exact spelling.
	 */
	public void setTestCases(String testCases) { map.put("testcases", testCases); }
	public String testCases() { return map.get("testcases"); }

	public void setCommonNode(String commonNode) { map.put("commonNode", commonNode); }
	public String commonNode() { return map.get("commonNode"); }

	public void setSuiteName(String suiteName) { map.put("suiteName", suiteName); }
	public String suiteName() { return map.get("suiteName"); }

	/**
	 * Accessors ending in "S" hold the text form of a flag. The values are stored exactly as
	 * passed, for example "true" or "false", and callers do any boolean parsing.
	 */
	public void setIsLoadS(String isLoadS) { map.put("isLoadS", isLoadS); }
	public String isLoadS() { return map.get("isLoadS"); }

	public void setBrowserPath(String browserPath) { map.put("browserPath", browserPath); }
	public String browserPath() { return map.get("browserPath"); }

	public void setBrowserOption(String option) {
		map.put("browserOption", option);
	}
	public String browserOption() { return map.get("browserOption"); }

	public void setBrowserProcessName(String s) {
		map.put("browserProcessName", s);
	}
	public String browserProcessName() { return map.get("browserProcessName"); }

	public void setIsSingleSessionS(String isSingleSessionS) { map.put("isSingleSessionS", isSingleSessionS); }
	public String isSingleSessionS() { return map.get("isSingleSessionS"); }

	public void setLogsInfo(String logsInfo) { map.put("logsInfo", logsInfo); }
	public String logsInfo() { return map.get("logsInfo"); }

	public void setExtraInfo(String extraInfo) { map.put("extraInfo", extraInfo); }
	public String extraInfo() { return map.get("extraInfo"); }

	public void setInitJS(String initJS) { map.put("initJS", initJS); }
	public String initJS() { return map.get("initJS"); }

	/**
	 * The thread count is text. A value such as "4" is stored as the string "4", and it is not
	 * checked to be numeric or positive.
	 */
	public void setThreads(String threads) { map.put("threads", threads); }
	public String threads() { return map.get("threads"); }

	public void setUseSystemProxyS(String systemProxy) { map.put("useSystemProxyS", systemProxy); }
	public String useSystemProxyS() { return map.get("useSystemProxyS"); }

	/**
	 * Whatever list format the caller uses is kept as one unsplit string.
	 */
	public void setNodes(String nodes) {
		map.put("nodes", nodes);

	}
	public String nodes() { return map.get("nodes"); }

	public void setUserDefinedId(String userDefinedId) { map.put("userDefinedId", userDefinedId); }
	public String userDefinedId() { return map.get("userDefinedId"); }

	public void setFailedScriptsSuite(String failedScriptsSuite) {
		map.put("failedScriptsSuite", failedScriptsSuite);
	}
	public String failedScriptsSuite() { return map.get("failedScriptsSuite"); }

	public void setLaunchInCurrentBrowserS(String launchInCurrentBrowserS) {
		map.put("launchInCurrentBrowserS", launchInCurrentBrowserS);
	}
	public String launchInCurrentBrowserS() { return map.get("launchInCurrentBrowserS"); }

	public void setIsSendEmailS(String isSendEmailS) { map.put("isSendEmailS", isSendEmailS); }
	public String isSendEmailS() { return map.get("isSendEmailS"); }

	public void setIsSendEmailForSubSuiteS(String isSendEmailForSubSuiteS) {
		map.put("isSendEmailForSubSuiteS", isSendEmailForSubSuiteS);
	}
	public String isSendEmailForSubSuiteS() { return map.get("isSendEmailForSubSuiteS"); }

	/**
	 * `originalSuitePath`, `origScriptsPath`, `copiedScriptsPath`, `debugScriptsPath`,
	 * `scriptsPathMaster`, `scriptsPathInitiator` and `originalPath` are distinct keys. Writing
	 * one path never updates another, so callers must set each one they rely on.
	 */
	public void setOriginalSuitePath(String originalSuitePath) { map.put("originalSuitePath", originalSuitePath); }
	public String originalSuitePath() { return map.get("originalSuitePath"); }

	public void setEmailTrigger(String emailTrigger) { map.put("emailTrigger", emailTrigger); }
	public String emailTrigger() { return map.get("emailTrigger"); }

	public void setEmailAttachment(String emailAttachment) { map.put("emailAttachment", emailAttachment); }
	public String emailAttachment() { return map.get("emailAttachment"); }

	public void setEmailProperties(String emailProperties) { map.put("emailProperties", emailProperties); }
	public String emailProperties() { return map.get("emailProperties"); }

	public void setEmailProp(String emailProp) { map.put("emailProp", emailProp); }
	public String emailProp() { return map.get("emailProp"); }

	/**
	 * The value is stored and returned unchanged; this class does not transform it.
	 */
	public void setEmailPasswordHidden(String emailPasswordHidden) {
		map.put("emailPasswordHidden", emailPasswordHidden);
	}
	public String emailPasswordHidden() { return map.get("emailPasswordHidden"); }

	public void setOrigScriptsPath(String origScriptsPath) { map.put("origScriptsPath", origScriptsPath); }
	public String origScriptsPath() { return map.get("origScriptsPath"); }

	public void setCopiedScriptsPath(String copiedScriptsPath) {
		map.put("copiedScriptsPath", copiedScriptsPath);
	}
	public String copiedScriptsPath() { return map.get("copiedScriptsPath"); }

	public void setIgnorePattern(String ignorePattern) { map.put("ignorePattern", ignorePattern); }
	public String ignorePattern() { return map.get("ignorePattern"); }

	public void setBrowserManageProcessS(String browserManageProcessS) {
		map.put("browserManageProcessS", browserManageProcessS);
	}
	public String browserManageProcessS() { return map.get("browserManageProcessS"); }

	/**
	 * `runId`, `suiteId` and `userDefinedId` are independent keys. Setting one does not derive or
	 * fill in the others.
	 */
	public void setRunId(String runId) { map.put("runId", runId); }
	public String runId() { return map.get("runId"); }

	/**
	 * The repeat count is stored as given, and any numeric conversion happens at the caller.
	 */
	public void setSubjectRepeatCount(String subjectRepeatCount) {
		map.put("subjectRepeatCount", subjectRepeatCount);
	}
	public String subjectRepeatCount() { return map.get("subjectRepeatCount"); }

	public void setIsDifferentMasterS(String isDifferentMasterS) {
		map.put("isDifferentMasterS", isDifferentMasterS);
	}
	public String isDifferentMasterS() { return map.get("isDifferentMasterS"); }

	public void setSendEmailPeriodicallyS(String sendEmailPeriodicallyS) { map.put("sendEmailPeriodicallyS",	sendEmailPeriodicallyS); }
	public String sendEmailPeriodicallyS() { return map.get("sendEmailPeriodicallyS"); }

	/**
	 * The interval is kept as raw text. Its unit and format are whatever the caller writes, and
	 * this class does not interpret them.
	 */
	public void setSendEmailPeriodicallyTime(String sendEmailPeriodicallyTime) { map.put("sendEmailPeriodicallyTime", sendEmailPeriodicallyTime);	}
	public String sendEmailPeriodicallyTime() { return map.get("sendEmailPeriodicallyTime"); }

	public void setIsNonDistributedRunS(String isNonDistributedRunS) {
		map.put("isNonDistributedRunS", isNonDistributedRunS);
	}
	public String isNonDistributedRunS() { return map.get("isNonDistributedRunS"); }

	/**
	 * Stored under a key identical to the method name, unlike the coverage and retry accessors
	 * further down.
	 */
	public void setSingleSessionChildSessionId(String singleSessionChildSessionId) { map.put("singleSessionChildSessionId", singleSessionChildSessionId); }
	public String singleSessionChildSessionId() { return map.get("singleSessionChildSessionId"); }

	public void setFailedSuiteName(String s) {
		map.put("failedSuiteName", s);

	}
	public String failedSuiteName() { return map.get("failedSuiteName"); }

	public void setDebugScriptsPath(String scriptsPath) { map.put("debugScriptsPath", scriptsPath); }
	public String debugScriptsPath() { return map.get("debugScriptsPath"); }

	public void setScriptsPathMaster(String scriptsPathMaster) { map.put("scriptsPathMaster", scriptsPathMaster); }
	public String scriptsPathMaster() { return map.get("scriptsPathMaster"); }

	public void setScriptsPathInitiator(String scriptsPathInitiator) { map.put("scriptsPathInitiator", scriptsPathInitiator); }
	public String scriptsPathInitiator() { return map.get("scriptsPathInitiator"); }

	// --For Mobile usage--
	public void setAndroidDevice(String androidDevice) { map.put("androidDevice", androidDevice); }
	public String androidDevice() { return map.get("androidDevice"); }

	public void setIOSDevice(String iOSDevice) { map.put("iOSDevice", iOSDevice); }
	public String iOSDevice() { return map.get("iOSDevice"); }

	public void setStartWith(String startWith) { map.put("startWith", startWith); }
	public String startWith() { return map.get("startWith"); }

	public void setSuiteArgs(String suiteArgs) { map.put("suiteArgs", suiteArgs); }
	public String suiteArgs() { return map.get("suiteArgs"); }

	public void setSuiteParent(String suiteParent) { map.put("suiteParent", suiteParent); }
	public String suiteParent() { return map.get("suiteParent"); }

	public void setShowPeriodicSummary(String s) {
		map.put("showPeriodicSummary", s);
	}
	public String showPeriodicSummary() { return map.get("showPeriodicSummary"); }

	/**
	 * The method says "isJSCodeCoverageEnabled", but the key is the shorter "jsCodeCoverage". The
	 * getter below reads that same short key.
	 */
	public void setIsJSCodeCoverageEnabled(String s) {
		map.put("jsCodeCoverage", s);
	}
	public String isJSCodeCoverageEnabled() { return map.get("jsCodeCoverage"); }

	/* The stored value is never read back; the getter always returns null */
	public void setIsSahiCodeCoverageEnabled(String s) {
		map.put("sahiCodeCoverage", s);
	}
	public String isSahiCodeCoverageEnabled() { return null; }

	/**
	 * The directory path is stored without normalisation, so trailing separators or relative forms
	 * come back exactly as set.
	 */
	public void setJavaDirPath(String s) {
		map.put("javaDirPath", s);
	}
	public String javaDirPath() { return map.get("javaDirPath"); }

	/* Retry count for aborted runs */
	public void setAbortedRetryCount(String s) {
		// Suite-level aborted retries use the key "abortedRetryCount". This is separate from the
		// per-test-case key "testcaseAbortedRetryCount" set below, and the two counts never feed
		// each other here.
		map.put("abortedRetryCount", s);
	}
	public String abortedRetryCount() { return map.get("abortedRetryCount"); }
	
	/* For retrying failed TCs */
	public void setTcFailureRetryCount(String s) {
		// The key is spelled "testcaseFailureRetryCount" in full, while the accessors use the
		// abbreviated "TcFailureRetryCount".
		map.put("testcaseFailureRetryCount", s);
	}
	public String tcFailureRetryCount() { return map.get("testcaseFailureRetryCount"); }
	
	/* For retrying aborted TCs */
	public void setTcAbortedRetryCount(String s) {
		map.put("testcaseAbortedRetryCount", s);
	}
	public String tcAbortedRetryCount() { return map.get("testcaseAbortedRetryCount"); }
	
	/* Failure retry count */
	public void setFailureRetryCount(String s) {
		// Suite-level failure retries live under "failureRetryCount", apart from the per-test-case
		// "testcaseFailureRetryCount". A caller reading one will not see the other.
		map.put("failureRetryCount", s);
	}

	public String failureRetryCount() { return map.get("failureRetryCount"); }

	public void setOriginalPath(String s) {
		map.put("originalPath", s);
	}
	public String originalPath() { return map.get("originalPath"); }

	/**
	 * The retried-run and first-run report ids are two keys. A retried run can carry both at once,
	 * linking the retry back to the first run's report.
	 */
	public void setRetriedSuiteReportId(String retriedReportId) { map.put("retriedSuiteReportId", retriedReportId); }
	public String retriedSuiteReportId() { return map.get("retriedSuiteReportId"); }

	public void setFirstRunSuiteReportId(String firstRunReportId) { map.put("firstRunSuiteReportId", firstRunReportId); }
	public String firstRunSuiteReportId() { return map.get("firstRunSuiteReportId"); }

	/**
	 * A flag stored as text like the others, with no default. An unset entry reads back as
	 * whatever the map returns for a missing key.
	 */
	public void setIsAvoidSkipping(String s) {
		map.put("isAvoidSkipping", s);
	}
	public String isAvoidSkipping() { return map.get("isAvoidSkipping"); }
	
	public void setIsSyncConfig(String s) {
		map.put("isSyncConfig", s);
	}
	public String isSyncConfig() { return map.get("isSyncConfig"); }

	
	/**
	 * The key carries an "is" prefix ("isAutohealEnabled"), but the getter name drops it. Direct
	 * map readers must use the prefixed key.
	 */
	public void setAutohealEnabled(String autoheal) { map.put("isAutohealEnabled", autoheal); }
	public String autohealEnabled() { return map.get("isAutohealEnabled"); }
	
	/**
	 * The timeout is text with no unit enforced here; a caller converting it must know the format
	 * the writer used.
	 */
	public void setSuiteTimeOut(String time) { map.put("suiteTimeOut", time); }
	public String suiteTimeOut() { return map.get("suiteTimeOut"); }

	/**
	 * The setter is named `setAutoThread`, but its getter is `isAutoThreadEnabled`. Both use the
	 * key "autoThread".
	 */
	public void setAutoThread(String autoThread) {
		map.put("autoThread", autoThread);
	}
	public String isAutoThreadEnabled() { return map.get("autoThread"); }

	/**
	 * The accessors have "Is…Enabled" names, but the key is the plain "gitLogIntegration".
	 */
	public void setIsGitLogIntegrationEnabled(String s) {
		map.put("gitLogIntegration", s);

	}
	public String isGitLogIntegrationEnabled() { return map.get("gitLogIntegration"); }

	/**
	 * The git-related getters use a "get" prefix, unlike the bare getter names used elsewhere in
	 * this class. Their keys still match the setter names.
	 */
	public void setCommitId(String s) {
		map.put("commitId", s);
	}
	public String getCommitId() { return map.get("commitId"); }

	public void setRepositoryURL(String s) {
		map.put("repositoryURL", s);

	}
	public String getRepositoryURL() { return map.get("repositoryURL"); }

	public void setBranchName(String s) {
		map.put("branchName", s);
	}
	public String getBranchName() { return map.get("branchName"); }

	public void setGitScriptPath(String s) {
		map.put("gitScriptPath", s);
	}
	public String getGitScriptPath() { return map.get("gitScriptPath"); }

	/**
	 * The key drops the trailing "S" from the method name: "isTFCRetryFailuresEnabled".
	 */
	public void setIsTFCRetryFailuresEnabledS(String s) {
		map.put("isTFCRetryFailuresEnabled", s);
	}
	public String isTFCRetryFailuresEnabledS() { return map.get("isTFCRetryFailuresEnabled"); }

	public void setIsAnt(String s) {
		map.put("isAnt", s);		
	}

	/**
	 * `getOrDefault` returns "false" when no entry exists for "isAnt". An unset flag therefore
	 * reads as a usable "false" string rather than null, so callers can parse it without a null
	 * check.
	 */
	public String isAnt() { return map.getOrDefault("isAnt", "false"); }	

	public void setIsFCInteractiveRun(String s) {
		map.put("isFCInteractiveRun", s);
	}

	/**
	 * Same fallback as `isAnt`: with no "isFCInteractiveRun" entry, the result is the string
	 * "false".
	 */
	public String isFCInteractiveRun() { return map.getOrDefault("isFCInteractiveRun", "false"); }

}
