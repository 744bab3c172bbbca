package in.co.torlevia.datastore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class SahiDbUpgrader {
	private static final Logger logger = Logger.getLogger(SahiDbUpgrader.class.getName());

	public static ArrayList<String> getSqlQueries(String sqlFileName, int dbVersion, String versionFromDB) {
		String fullQuery = Utils.readFileAsString(sqlFileName);
		ArrayList<String> sqlQueries = new ArrayList<String>();
		sqlQueries = getSqlQueriesFromFileContent(fullQuery, dbVersion, versionFromDB);
		return sqlQueries;
	}

	public static ArrayList<String> getSqlQueriesFromFileContent(String sqlFileContent, int dbVersion,
			String versionFromDB) {
		versionFromDB = versionFromDB.trim();
		ArrayList<String> sqlQueries = new ArrayList<String>();
		boolean isAcceptedQuery = false;
		String[] querys = sqlFileContent.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
		int queryCount = 0;
		for (int i = 0; i < querys.length; i++) {
			String query = querys[i].trim();
			if (!"".equals(query) && !"/".equals(query)) {
				if (dbVersion != -1) {
					if (query.startsWith("/*")) {
						continue;
					}
					queryCount++;
					if (queryCount > dbVersion) {
						isAcceptedQuery = true;
					}
				} else if (!"".equals(versionFromDB)) {
					if (query.startsWith("/*")) {
						// Acceptance never switches off, so later markers are not compared.
						if (isAcceptedQuery) {
							continue;
						}
						Date dateFromDB = getDateFromString(versionFromDB);
						Date dateFromComment = getVersionNumberFromComment(query);
						if (dateFromComment.after(dateFromDB)) {
							isAcceptedQuery = true;
						}
						continue;
					}
				} else {
					isAcceptedQuery = true;
				}

				if (!query.startsWith("/*") && isAcceptedQuery) {
					if (query.length() > 0 && query.endsWith(";")) {
						query = query.substring(0, query.length() - 1);
					}
					sqlQueries.add(query);
				}

			}

		}
		return sqlQueries;
	}

	private static Date getVersionNumberFromComment(String comment) {
		comment = comment.toUpperCase();
		// The text between VERSION and # is parsed as yyyy-MM-dd HH:mm:ss; a marker without #
		// throws.
		String versionSt = comment.substring(comment.indexOf("VERSION") + "VERSION".length(), comment.indexOf("#"))
				.trim();
		return getDateFromString(versionSt);
	}

	/**
	 * Logs a parse failure and returns null.
	 */
	private static Date getDateFromString(String dateSt) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = df.parse(dateSt);
		} catch (ParseException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return date;
	}
}
