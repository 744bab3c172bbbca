package in.co.torlevia.datastore;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sf.torlevia.util.Utils;

/**
 * Helpers that turn Java values into SQL literal text; a null String input gives back null.
 */
public class SQLUtils {
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String SQL_DATE_WITHOUT_MS_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static String sqlString(final String in) {
		if (in == null)
			return in;
		// Single quotes are doubled and the value wrapped, so O'Brien becomes 'O''Brien'.
		return "'" + escapeQuotes(in).replaceAll("'", "\\'") + "'";
	}

	public static String sqlString(final String in, final int length) {
		if (in == null)
			return in;

		String s = in;
		// Truncation happens before escaping, so ("abcd", 3) gives 'abc', and doubled quotes can
		// make the literal longer than length.
		if (s.length() > length) {
			s = s.substring(0, length);
		}
		
		return "'" + escapeQuotes(s).replaceAll("'", "\\'") + "'";
	}

	public static String sqlNumber(final String in) {
		if (in == null)
			return in;
		try {
			// Only validates; the untrimmed input is returned, so "12.5" stays 12.5 while "abc"
			// becomes 'abc'.
			new BigDecimal(in.trim());
			return in;
		} catch (final NumberFormatException e) {
			return sqlString(in);
		}
	}

	public static String format(final java.util.Date date) {
		return new SimpleDateFormat(SQL_DATE_FORMAT).format(date);
	}

	public static String sqlStringFormat(java.util.Date date, final boolean isOracle) {
		if (date == null) {
			// Unquoted NULL, so a missing date becomes a SQL null rather than a string.
			return "NULL";
		}
		String dateString = new SimpleDateFormat(SQL_DATE_FORMAT).format(date);
		// For Oracle the text is wrapped in TO_TIMESTAMP with a matching millisecond pattern;
		// other databases get the quoted text.
		return isOracle ? "TO_TIMESTAMP(" + sqlString(dateString) + ", 'YYYY-MM-DD HH24:MI:SS.FF3')" : sqlString(dateString);
	}

	public static String sqlTime(final String in) {
		if (in == null)
			return in;
		try {
			final Date parsed = Utils.COMMON_DATE_FORMAT.parse(in);
			return "'" + format(parsed) + "'";
		} catch (final ParseException e) {
			// Text that fails to parse is passed through as a quoted literal with its quotes
			// doubled.
			return "'" + escapeQuotes(in) + "'";
		}
	}

	public static String escapeQuotes(final String line) {
		if (line == null)
			return null;
		return line.replaceAll("'", "''");
	}

	public static String sqlString(final List<String> list) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				sb.append(",");
			}
			final String s = list.get(i);
			// Elements are comma-joined; a null element is appended by StringBuilder as the bare
			// word null.
			sb.append(sqlString(s));
		}
		return sb.toString();
	}

}
