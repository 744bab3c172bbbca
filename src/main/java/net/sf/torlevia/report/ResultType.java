package net.sf.torlevia.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a logged step, as stored in STEPREPORTS.MESSAGETYPE: the upper-case name. There is
 * one instance per name, so types compare with == as well as equals. Besides the types named
 * here, a script may log others (INFO, CUSTOM1, ARTIFACT and so on).
 */
public class ResultType {
	private static final Map<String, ResultType> types = new ConcurrentHashMap<String, ResultType>();

	public static final ResultType SUCCESS = getResultType("SUCCESS");
	public static final ResultType FAILURE = getResultType("FAILURE");
	public static final ResultType ERROR = getResultType("ERROR");
	public static final ResultType ABORTED = getResultType("ABORTED");
	public static final ResultType ABORTED_TIMEOUT = getResultType("ABORTED_TIMEOUT");
	public static final ResultType USER_ABORTED = getResultType("USER_ABORTED");
	public static final ResultType HEALED = getResultType("HEALED");
	public static final ResultType RAW = getResultType("RAW");
	public static final ResultType SCRIPT_START = getResultType("SCRIPT_START");
	public static final ResultType SCRIPT_END = getResultType("SCRIPT_END");
	public static final ResultType TESTCASE_START = getResultType("TESTCASE_START");
	public static final ResultType TESTCASE_END = getResultType("TESTCASE_END");
	public static final ResultType GROUP_START = getResultType("GROUP_START");
	public static final ResultType GROUP_END = getResultType("GROUP_END");

	private final String name;

	private ResultType(String name) {
		this.name = name;
	}

	/** The type of this name, in any case. */
	public static ResultType getResultType(String name) {
		return types.computeIfAbsent(name.toUpperCase(), ResultType::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
