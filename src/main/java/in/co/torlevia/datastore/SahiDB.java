/*
 * Brings a database's schema up to the current release and wraps DBClient queries for the rest of
 * the program; a subclass supplies the client, the connection settings, the database type and the
 * default users. createTables reads the stored release timestamp ('versionNo') and a statement
 * counter ('dbVersion') from SAHIINFO. If the timestamp differs from the configured one, it asks
 * SahiDbUpgrader for the pending statements of config/db/<dbScriptName><dbType>.sql and runs them
 * in order, raising the counter after each one. It then records the new timestamp and calls
 * createDefaultUsers. Every query helper goes through getDBClient().
 */
package in.co.torlevia.datastore;

import in.co.torlevia.distributed.ScriptInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.plugin.DBClient;
import net.sf.torlevia.util.Utils;

public abstract class SahiDB {

	protected static final Logger logger = Logger.getLogger("in.co.torlevia.datastore.SahiDB");

	protected abstract DBClient getDBClient();

	protected abstract String getDBJdbcURL();

	protected abstract String getDBDriverName();

	protected abstract String getDBUserName();

	protected abstract String getDBPassword();

	protected void createTables() {
		logger.info("Check tables version");

		long start = System.currentTimeMillis();
		String versionFromDB = "";
		boolean versionExistsInDB = true;
		// -1 means the counter row is missing or not a number, which also makes SahiDbUpgrader
		// fall back to comparing timestamps.
		int dbVersion = getDbVersion();
		try {
			ArrayList<ArrayList<String>> result = selectSQLRaw(
					"SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='versionNo'");
			// Data starts at row index 1; an empty result throws here and is treated as "no
			// version stored".
			versionFromDB = result.get(1).get(0);
		} catch (Exception e) {
			versionExistsInDB = false;
		}
		String dbType = getDBType();

		// Falls back to an older SAHIINFO layout with VALUE/KEY columns, quoting KEY in each
		// dialect's syntax: brackets for mssql, double quotes for oracle and postgresql, backticks
		// otherwise.
		if (!versionExistsInDB) {
			try {
				final ArrayList<ArrayList<String>> versionResult;
				if ("mssql".equals(dbType)) {
					versionResult = selectSQLRaw("select VALUE from SAHIINFO where [KEY]='versionNo'");
				} else if ("oracle".equals(dbType) || "postgresql".equals(dbType)) {
					versionResult = selectSQLRaw("select VALUE from SAHIINFO where \"KEY\"='versionNo'");
				} else {
					versionResult = selectSQLRaw("select VALUE from SAHIINFO where `KEY`='versionNo'");
				}
				versionFromDB = versionResult.get(1).get(0);
			} catch (Exception e) {
				versionExistsInDB = false;
			}
		}

		// With no timestamp and no counter but an existing SAHIINFO table, the layout is
		// unrecognised and nothing is changed; h2 and oracle go on to run the script instead.
		if (!versionExistsInDB && (dbVersion == -1) && !"h2".equalsIgnoreCase(dbType)
				&& !"oracle".equalsIgnoreCase(dbType) && doesTableExist("SAHIINFO")) {
			logger.info("Your database is not at the current version. You may need to manually update your database.");
			return;
		}

		logger.info("versionFromDB=" + versionFromDB);
		String version = Configuration.getVersionTimeStamp();
		logger.info("version=" + version);

		// An empty versionFromDB also differs, so a fresh database runs the whole script.
		if (!version.equals(versionFromDB)) {
			logger.info("Updating tables structures.");

			String sqlFileName = Configuration.getAbsolutePath("config/db/" + dbScriptName() + dbType + ".sql");
			ArrayList<String> sqlQueries = SahiDbUpgrader.getSqlQueries(sqlFileName, dbVersion, versionFromDB);
			for (int i = 0; i < sqlQueries.size(); i++) {
				String sqlQuery = sqlQueries.get(i);
				// The first failing statement ends the upgrade without writing versionNo or
				// creating default users, so the next start resumes from the counter already
				// stored.
				String error = executeSQL(sqlQuery);
				if (error != null) {
					logger.info("-----------------------------------------------");
					logger.info("Error in Sql Query." + "\n" + sqlQuery + "\n" + error);
					logger.info("-----------------------------------------------");
					return;
				}

				// track the db version after each executed query
				int currentDbVersion = getDbVersion();
				// Once the counter row exists, each script statement that does not itself write
				// dbVersion adds one; e.g. stored 40, one statement runs, the row becomes 41, so
				// the counter matches how many statements SahiDbUpgrader should skip next time.
				if (currentDbVersion != -1) {
					boolean isDBVersionInsertOrUpdateQuery = isDbVersionInsertOrUpdateQuery(sqlQuery);
					if (!isDBVersionInsertOrUpdateQuery) {
						currentDbVersion++;
						String sql = "UPDATE SAHIINFO SET SAHIVALUE = '" + currentDbVersion
								+ "' WHERE SAHIKEY='dbVersion'";
						executeSQL(sql);
					} else if (isDBVersionInsertOrUpdateQuery
							&& (currentDbVersion == getDBVersionToRunMissingQueryInV11008(dbType))) {
						fixForMissingColumnsInV11008(dbType);
					}
				}
			}

			// Insert or update depends on whether either read above found a timestamp.
			if (!versionExistsInDB) {
				executeSQL("INSERT INTO SAHIINFO (SAHIKEY,SAHIVALUE) VALUES ('versionNo','" + version + "')");
			} else {
				executeSQL("UPDATE SAHIINFO SET SAHIVALUE='" + version + "' WHERE SAHIKEY='versionNo'");
			}
		} else {
			logger.info("At current version. No changes were done.");
		}

		// Reached both when already current and after a complete upgrade.
		createDefaultUsers();

		try {
			logger.info(selectSQL("select * from SAHIINFO"));
			logger.info("Finished preparing " + dbNameForMessage() + " tables: "
					+ (System.currentTimeMillis() - start) + "ms");
		} catch (Exception e) {
			logger.info("Still could not get version info");
		}
	}

	/**
	 * Adds NODEREPORTS.NODEREPORTID and STEPREPORTS.MESSAGESUBTYPE only where a catalog lookup
	 * finds them missing; h2 skips the first column, and any lookup or ALTER error is swallowed.
	 */
	private void fixForMissingColumnsInV11008(String dbType) {
		String dbName = "";
		String sqlSubWhereClauseToCheckColumnExists = "";
		if (!"oracle".equalsIgnoreCase(dbType)) {
			// Oracle needs no name because USER_TAB_COLUMNS is already limited to the current
			// user's tables.
			dbName = getDBName(dbType);
			sqlSubWhereClauseToCheckColumnExists = getSqlSubWhereClauseToCheckColumnExists(dbType, dbName);
		}

		if (!"h2".equalsIgnoreCase(dbType)) {
			String nodereportidQuery = getAddNodeReportIdQuery(dbType);

			String sqlSubWhereClauseToCheckNodeReportId = "UPPER(TABLE_NAME) = 'NODEREPORTS' AND UPPER(COLUMN_NAME) = 'NODEREPORTID'";
			String sqlQueryToCheckNodeReportId = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE "
					+ sqlSubWhereClauseToCheckColumnExists + sqlSubWhereClauseToCheckNodeReportId;
			if ("oracle".equalsIgnoreCase(dbType)) {
				sqlQueryToCheckNodeReportId = "SELECT * FROM USER_TAB_COLUMNS WHERE "
						+ sqlSubWhereClauseToCheckNodeReportId;
			}

			try {
				ArrayList<ArrayList<String>> nodeReportIdList = selectAs2DList(sqlQueryToCheckNodeReportId);
				// More than one row means the lookup returned at least one data row beyond row 0.
				boolean isNodereportidExists = nodeReportIdList.size() > 1 ? true : false;
				System.out.println("isNodereportidExists = " + isNodereportidExists);
				if (!isNodereportidExists) {
					executeSQL(nodereportidQuery);
				}
			} catch (Exception e) {
			}
		}

		String messageSubTypeQuery = getAddMessageSubTypeQuery(dbType);

		String sqlSubWhereClauseToCheckMessageSubType = "UPPER(TABLE_NAME) = 'STEPREPORTS' AND UPPER(COLUMN_NAME) = 'MESSAGESUBTYPE'";
		String sqlQueryToCheckMessageSubTypeQuery = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE "
				+ sqlSubWhereClauseToCheckColumnExists + sqlSubWhereClauseToCheckMessageSubType;
		if ("oracle".equalsIgnoreCase(dbType)) {
			sqlQueryToCheckMessageSubTypeQuery = "SELECT * FROM USER_TAB_COLUMNS WHERE "
					+ sqlSubWhereClauseToCheckMessageSubType;
		}
		try {
			ArrayList<ArrayList<String>> messageSubTypeList = selectAs2DList(sqlQueryToCheckMessageSubTypeQuery);
			boolean isMessageSubTypeExists = messageSubTypeList.size() > 1 ? true : false;
			System.out.println("isMessageSubTypeExists = " + isMessageSubTypeExists);
			if (!isMessageSubTypeExists) {
				executeSQL(messageSubTypeQuery);
			}
		} catch (Exception e) {
		}

	}

	private String getAddNodeReportIdQuery(String dbType) {
		String nodereportidQuery = "";

		if ("mysql".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType)) {
			nodereportidQuery = "ALTER TABLE NODEREPORTS ADD NODEREPORTID VARCHAR(255)";

		} else if ("oracle".equalsIgnoreCase(dbType)) {
			nodereportidQuery = "ALTER TABLE NODEREPORTS ADD NODEREPORTID VARCHAR2(255)";

		} else if ("postgresql".equalsIgnoreCase(dbType)) {
			nodereportidQuery = "ALTER TABLE NODEREPORTS ADD COLUMN NODEREPORTID VARCHAR(255)";

		}
		return nodereportidQuery;
	}

	private String getAddMessageSubTypeQuery(String dbType) {
		String messageSubTypeQuery = "";

		// This separate if sets the h2 statement; the chain below matches no h2 value, so it stays
		// set.
		if ("h2".equalsIgnoreCase(dbType)) {
			messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD IF NOT EXISTS MESSAGESUBTYPE VARCHAR(255)";

		}
		if ("mysql".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType)) {
			messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD MESSAGESUBTYPE VARCHAR(255)";

		} else if ("oracle".equalsIgnoreCase(dbType)) {
			messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD MESSAGESUBTYPE VARCHAR2(255)";

		} else if ("postgresql".equalsIgnoreCase(dbType)) {
			messageSubTypeQuery = "ALTER TABLE STEPREPORTS ADD COLUMN MESSAGESUBTYPE VARCHAR(255)";

		}
		return messageSubTypeQuery;
	}

	/**
	 * Returns a condition ending in " AND " that limits INFORMATION_SCHEMA to the current
	 * database, using TABLE_CATALOG or, on mysql, TABLE_SCHEMA; other types get an empty prefix.
	 */
	private String getSqlSubWhereClauseToCheckColumnExists(String dbType, String dbName) {
		String st = "";
		if ("h2".equalsIgnoreCase(dbType) || "mssql".equalsIgnoreCase(dbType)
				|| "postgresql".equalsIgnoreCase(dbType)) {
			st = "TABLE_CATALOG='" + dbName + "' AND ";

		} else if ("mysql".equalsIgnoreCase(dbType)) {
			st = "TABLE_SCHEMA='" + dbName + "' AND ";
		}

		return st;
	}

	/**
	 * The value is compared with the dbVersion counter; a type not in the map unboxes null and
	 * throws NullPointerException.
	 */
	private int getDBVersionToRunMissingQueryInV11008(String dbType) {
		HashMap<String, Integer> missingQueryMap = new HashMap<String, Integer>();
		missingQueryMap.put("h2", 153);
		missingQueryMap.put("mysql", 153);
		missingQueryMap.put("mssql", 150);
		missingQueryMap.put("oracle", 153);
		missingQueryMap.put("postgresql", 110);

		return missingQueryMap.get(dbType);
	}

	private String getDBName(String dbType) {
		String name = "";
		String sql = null;

		if ("h2".equalsIgnoreCase(dbType) || "mysql".equalsIgnoreCase(dbType)) {
			sql = "SELECT DATABASE()";
		} else if ("mssql".equalsIgnoreCase(dbType)) {
			sql = "SELECT DB_NAME()";
		} else if ("postgresql".equalsIgnoreCase(dbType)) {
			sql = "SELECT current_database()";
		}
		name = selectSingleValue(sql);

		return name;
	}

	protected abstract void createDefaultUsers();

	public abstract String dbScriptName();

	public abstract String dbNameForMessage();

	public abstract String getDBType();

	/**
	 * Any exception from the count query, not only a missing table, is read as "does not exist".
	 */
	private boolean doesTableExist(String tableName) {
		boolean exists = false;
		try {
			String sql = "SELECT count(*) FROM " + tableName;
			selectSQLRaw(sql);
			exists = true;
		} catch (Exception e) {
		}
		return exists;
	}

	/**
	 * SAHIKEY and SAHIVALUE are matched case-insensitively, but "dbVersion" only in that exact
	 * case.
	 */
	private boolean isDbVersionInsertOrUpdateQuery(String sqlQuery) {
		if (sqlQuery.toUpperCase().contains("SAHIKEY")) {
			if (sqlQuery.toUpperCase().contains("SAHIVALUE")) {
				if (sqlQuery.contains("dbVersion")) {
					return true;
				}
			}
		}

		return false;
	}

	private int getDbVersion() {
		int dbVersion = -1;
		try {
			ArrayList<ArrayList<String>> dbVersionResult = selectSQLRaw(
					"SELECT SAHIVALUE FROM SAHIINFO WHERE SAHIKEY='dbVersion'");
			dbVersion = Integer.parseInt(dbVersionResult.get(1).get(0));
		} catch (Exception e) {
			dbVersion = -1;
		}
		return dbVersion;
	}

	public String executeSQL(String sql) {
		return getDBClient().execute(sql);
	}

	public String executeSQL(String sql, Object... params) {
		return getDBClient().execute(sql, params);
	}

	private ArrayList<ArrayList<String>> selectSQLRaw(String sql) throws Exception {
		return getDBClient().getResult(sql);
	}

	public String selectSQL(String sql) {
		return getDBClient().select(sql);
	}

	public ArrayList<ArrayList<String>> selectAs2DList(String sql) throws Exception {
		return getDBClient().getResult(sql);
	}

	public ArrayList<LinkedHashMap<String, String>> selectAsMapList(String sql) throws Exception {
		return getDBClient().getResultMap(sql);
	}

	/**
	 * Skips row 0 and keeps the first column of each later row; duplicates collapse.
	 */
	public Set<String> selectAsSet(String sql) throws Exception {
		ArrayList<ArrayList<String>> result = getDBClient().getResult(sql);
		final Set<String> set = new HashSet<String>();
		for (int i = 1; i < result.size(); i++) {
			set.add(result.get(i).get(0));
		}
		return set;
	}

	public ArrayList<String> selectAs1DList(String sql) throws Exception {
		// Starts at index 0, so unlike selectAsSet the first row of the result is kept too.
		ArrayList<ArrayList<String>> result = getDBClient().getResult(sql);
		final ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < result.size(); i++) {
			list.add(result.get(i).get(0));
		}
		return list;
	}

	public String selectAsXMLFragment(String sql, String enclosingRowTag, boolean isTestcaseWiseReportsEnabled)
			throws ClassNotFoundException, SQLException {
		String xml = getDBClient().selectAsXMLFragment(sql, enclosingRowTag, true, isTestcaseWiseReportsEnabled);
		return xml;
	}

	public String selectAsXMLFragment(String sql, String enclosingRowTag) throws ClassNotFoundException, SQLException {
		// Passes false for testcase-wise reports.
		return selectAsXMLFragment(sql, enclosingRowTag, false);
	}

	/**
	 * Calling it does nothing except initialise the class, which creates the static logger.
	 */
	public static void touch() {
	}

	public void executeAndLogSQL(String sql, ScriptInfo scriptInfo) {
		// Only the master runs the statement; any other launcher stores it in QUERYLOG with its
		// launcher id, both values quoted through SQLUtils.sqlString.
		if (scriptInfo.isMaster()) {
			executeSQL(sql);
		} else {
			String logSQL = "insert into QUERYLOG (sqlquery, launcherId) values (" + SQLUtils.sqlString(sql) + ", "
					+ SQLUtils.sqlString(scriptInfo.getLauncherId()) + ")";
			executeSQL(logSQL);
		}
	}

	/**
	 * Returns null when the query fails, returns no data row, or its first data row does not have
	 * exactly one column.
	 */
	public String selectSingleValue(String sql) {
		ArrayList<ArrayList<String>> res;
		try {
			res = selectAs2DList(sql);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
		if (res.size() < 2)
			return null;
		if (res.get(1).size() != 1)
			return null;
		return res.get(1).get(0);
	}

	/**
	 * Uses the configured database type, not this instance's getDBType: lower case for postgresql,
	 * upper case otherwise.
	 */
	public static String formatColumnName(String columnName) {
		return (Configuration.getDBType().equals("postgresql")) ? columnName.toLowerCase()
				: columnName.toUpperCase();
	}

}
