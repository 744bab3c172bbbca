package net.sf.torlevia.plugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * JDBC access to one database. Values are read as strings; a timestamp reads as
 * yyyy-MM-dd HH:mm:ss.SSS. This client keeps one connection, which one call at a time uses;
 * PooledDBClient hands out several.
 */
public class DBClient {
	private static final Logger logger = Logger.getLogger(DBClient.class.getName());
	private final String driverName;
	private final String jdbcURL;
	private final String userName;
	private final String password;
	private final ReentrantLock lock = new ReentrantLock();
	private Connection connection;

	public DBClient(String driverName, String jdbcURL, String userName, String password) {
		this.driverName = driverName;
		this.jdbcURL = jdbcURL;
		this.userName = userName;
		this.password = password;
	}

	protected Connection connect() throws ClassNotFoundException, SQLException {
		Class.forName(driverName);
		return DriverManager.getConnection(jdbcURL, userName, password);
	}

	/** Waits until no other call uses the connection; reopens it if it was closed. */
	protected Connection getConnection() throws ClassNotFoundException, SQLException {
		lock.lock();
		try {
			if (connection == null || connection.isClosed()) {
				connection = connect();
			}
			return connection;
		} catch (ClassNotFoundException | SQLException e) {
			lock.unlock();
			throw e;
		}
	}

	protected void releaseConnection(Connection connection) {
		lock.unlock();
	}

	/** Runs the statement with its ? placeholders set to params; null on success, else the error text. */
	public String execute(String sql, Object... params) {
		try {
			Connection con = getConnection();
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					statement.setObject(i + 1, params[i]);
				}
				statement.execute();
			} finally {
				releaseConnection(con);
			}
			return null;
		} catch (Exception e) {
			logger.warning(sql + "\n" + Utils.getStackTraceString(e));
			return e.toString();
		}
	}

	/** Runs the statement, or several separated by semicolons; null on success, else the error text. */
	public String execute(String sql) {
		try {
			Connection con = getConnection();
			try (Statement statement = con.createStatement()) {
				statement.execute(sql);
			} finally {
				releaseConnection(con);
			}
			return null;
		} catch (Exception e) {
			logger.warning(sql + "\n" + Utils.getStackTraceString(e));
			return e.toString();
		}
	}

	/** Row 0 holds the column names; the data rows follow. */
	public ArrayList<ArrayList<String>> getResult(String sql) throws ClassNotFoundException, SQLException {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		Connection con = getConnection();
		try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			ArrayList<String> header = new ArrayList<String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				header.add(meta.getColumnLabel(i));
			}
			result.add(header);
			while (rs.next()) {
				ArrayList<String> row = new ArrayList<String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.add(getString(rs, i));
				}
				result.add(row);
			}
		} finally {
			releaseConnection(con);
		}
		return result;
	}

	/** One map per data row, from column name to value; no header row. */
	public ArrayList<LinkedHashMap<String, String>> getResultMap(String sql) throws ClassNotFoundException, SQLException {
		ArrayList<ArrayList<String>> result = getResult(sql);
		ArrayList<LinkedHashMap<String, String>> maps = new ArrayList<LinkedHashMap<String, String>>();
		for (int i = 1; i < result.size(); i++) {
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			for (int j = 0; j < result.get(0).size(); j++) {
				map.put(result.get(0).get(j), result.get(i).get(j));
			}
			maps.add(map);
		}
		return maps;
	}

	/** The result as text for the log: a line of column names, then a line per row. */
	public String select(String sql) {
		try {
			StringBuilder sb = new StringBuilder();
			for (ArrayList<String> row : getResult(sql)) {
				sb.append(String.join("\t", row)).append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return e.toString();
		}
	}

	/**
	 * Each row as &lt;COLUMN&gt;value&lt;/COLUMN&gt; elements (the column name in upper case, as H2
	 * gives it, whatever case the database gives), in rowTag when it is not null; a null
	 * value gives an empty element. With cdata the values sit in CDATA sections, else they are
	 * escaped. With testcaseWise, comment markers frame the rows that TestResultHelper splits a
	 * script report on: test case rows, and the script and test case start and end steps.
	 */
	public String selectAsXMLFragment(String sql, String rowTag, boolean cdata, boolean testcaseWise)
			throws ClassNotFoundException, SQLException {
		ArrayList<ArrayList<String>> result = getResult(sql);
		ArrayList<String> header = result.get(0);
		int typeColumn = indexOfColumn(header, "MESSAGETYPE");
		boolean isTestcase = testcaseWise && indexOfColumn(header, "TESTCASEREPORTID") != -1;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < result.size(); i++) {
			ArrayList<String> row = result.get(i);
			String messageType = typeColumn == -1 ? null : row.get(typeColumn);
			if (isTestcase) sb.append("<!--__SAHI_TESTCASE_START__-->");
			if (testcaseWise) sb.append(getMarkerBefore(messageType));
			if (rowTag != null) sb.append("<").append(rowTag).append(">");
			for (int j = 0; j < header.size(); j++) {
				String value = row.get(j);
				String tag = header.get(j).toUpperCase();
				sb.append("<").append(tag).append(">");
				if (value != null) {
					sb.append(cdata ? "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>" : Utils.escapeForXML(value));
				}
				sb.append("</").append(tag).append(">");
			}
			if (rowTag != null) sb.append("</").append(rowTag).append(">");
			if (testcaseWise) sb.append(getMarkerAfter(messageType));
			if (isTestcase) sb.append("<!--__SAHI_TESTCASE_END__-->");
		}
		return sb.toString();
	}

	private int indexOfColumn(ArrayList<String> header, String column) {
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i).equalsIgnoreCase(column)) return i;
		}
		return -1;
	}

	/** A test case's steps are framed both ways: scenario reports use the one, scripts the other. */
	private String getMarkerBefore(String messageType) {
		if ("SCRIPT_START".equals(messageType)) return "<!--__SAHI_SCRIPT_START_OPEN__-->";
		if ("SCRIPT_END".equals(messageType)) return "<!--__SAHI_SCRIPT_END_OPEN__-->";
		if ("TESTCASE_START".equals(messageType)) return "<!--__SAHI_TESTCASE_LOG_START__--><!--__UNIT_TEST_START__-->";
		return "";
	}

	private String getMarkerAfter(String messageType) {
		if ("SCRIPT_START".equals(messageType)) return "<!--__SAHI_SCRIPT_START_CLOSE__-->";
		if ("SCRIPT_END".equals(messageType)) return "<!--__SAHI_SCRIPT_END_CLOSE__-->";
		if ("TESTCASE_END".equals(messageType)) return "<!--__UNIT_TEST_END__--><!--__SAHI_TESTCASE_LOG_END__-->";
		return "";
	}

	private String getString(ResultSet rs, int column) throws SQLException {
		Object value = rs.getObject(column);
		if (value instanceof Timestamp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value);
		}
		return value == null ? null : rs.getString(column);
	}
}
