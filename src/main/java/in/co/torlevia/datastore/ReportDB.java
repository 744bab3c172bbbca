/*
 * Singleton report database that takes its driver, url and credentials from Configuration, builds
 * a pooled or plain DBClient, and calls createTables when first built. Login users live in
 * USER_DETAILS with MD5 hex passwords, and the SQL is assembled as text, with values quoted
 * through SQLUtils.
 */
package in.co.torlevia.datastore;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.plugin.DBClient;
import net.sf.torlevia.plugin.PooledDBClient;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;

/**
 * Report database: creates the report tables and the default login users.
 *
 */

public class ReportDB extends SahiDB {
    private static ReportDB reportDB;
    /**
     * Field initializers run in textual order, so these four settings are filled in before
     * getSahiDBClient reads them to build dbClient.
     */
    private String jdbcurl = getDBJdbcURL();
    private String driverName = getDBDriverName();
    private String userName = getDBUserName();
    private String password = getDBPassword();
    private DBClient dbClient = getSahiDBClient();

    private ReportDB() {
        logger.info("Using Database:\n" + "driverName=" + driverName + "\n" + "jdbcurl=" + jdbcurl + "\n" + "userName="
                + userName);
        createTables();
    }

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance and the
     * constructor runs once.
     */
    public static synchronized ReportDB getInstance() {
        if (reportDB == null)
            reportDB = new ReportDB();
        return reportDB;
    }

    protected DBClient getSahiDBClient() {
        if (Configuration.isReportsDBPoolingEnabled()) {
            System.out.println("Using Connection Pool");
            return new PooledDBClient(driverName, jdbcurl, userName, password);
        }
        System.out.println("NOT Using Connection Pool");
        return new DBClient(driverName, jdbcurl, userName, password);
    }

    @Override
    protected String getDBJdbcURL() {
        return Configuration.getDBJdbcURL();
    }

    @Override
    protected String getDBDriverName() {
        return Configuration.getDBDriverName();
    }

    @Override
    protected String getDBUserName() {
        return Configuration.getDBUserName();
    }

    @Override
    protected String getDBPassword() {
        return Configuration.getDBPassword();
    }

    @Override
    protected DBClient getDBClient() {
        return dbClient;
    }

    @Override
    public String dbScriptName() {
        return "create_report_tables_";
    }

    @Override
    public String dbNameForMessage() {
        return "report";
    }

    @Override
    protected void createDefaultUsers() {
        // The list's first row holds the column names, so its size is one more than the number of
        // users.
        List<ArrayList<String>> users = getAllUsers();

        String defaultUser = Configuration.getDefaultUser();
        String defaultPassword = Configuration.getDefaultPassword();
        String adminUser = Configuration.getAdminUser();
        String adminPassword = Configuration.getAdminPassword();

        int totalUsersWithHeaders = users == null ? 0 : users.size();
        // Seeding happens only with 1 or 2 rows; a failed query (null), 0 rows or 3 or more rows
        // leave the table as it is.
        if (users != null && totalUsersWithHeaders < 3 && totalUsersWithHeaders != 0) {
            if (totalUsersWithHeaders == 1) { // only the header row, no users yet
                createLoginUser(defaultUser, defaultPassword);
                createLoginUser(adminUser, adminPassword);
            } else if (totalUsersWithHeaders == 2) { // a single user: check whether it is the admin user
                // Row 1 is the only user; column 0 is SAHIUSER and column 1 is its stored MD5
                // password.
                String userInDB = users.get(1).get(0);
                String pwInDB = users.get(1).get(1);
                if (!adminUser.equals(userInDB)) { // can be a default user
                    // Any user that already exists, such as the default user, is skipped by
                    // createLoginUser, so this adds only the missing ones.
                    createLoginUser(defaultUser, defaultPassword);
                    createLoginUser(adminUser, adminPassword);
                } else if (pwInDB != null && !"".equals(pwInDB)) {
                    // The admin's stored hash becomes the default user's password and is passed as
                    // already encoded so it is not hashed again; the admin password is then reset
                    // to the MD5 of the configured value.
                    defaultPassword = pwInDB;
                    createLoginUser(defaultUser, defaultPassword, true);
                    try {
                        adminPassword = MD5Hash.getMD5Hex(adminPassword);
                    } catch (NoSuchAlgorithmException e) {
                        logger.warning(Utils.getStackTraceString(e));
                    }
                    String sql = "UPDATE USER_DETAILS SET SAHIPASSWORD = " + SQLUtils.sqlString(adminPassword)
                            + " WHERE SAHIUSER = " + SQLUtils.sqlString(adminUser);
                    executeSQL(sql);
                }
            }
        }
    }

    private void createLoginUser(String user, String password) {
        createLoginUser(user, password, false);
    }

    /**
     * Inserts the user only when no row has that name, hashing the password first unless it is
     * already MD5 hex; any failure is logged and swallowed.
     */
    private void createLoginUser(String user, String password, boolean isEncodedPassword) {
        try {
            String sql = "SELECT SAHIUSER FROM USER_DETAILS WHERE SAHIUSER=" + SQLUtils.sqlString(user);
            String defaultUserFromDB = selectSingleValue(sql);
            if (defaultUserFromDB == null) {
                if (!isEncodedPassword) {
                    password = MD5Hash.getMD5Hex(password);
                }
                sql = "INSERT INTO USER_DETAILS (SAHIUSER,SAHIPASSWORD) VALUES (" + SQLUtils.sqlString(user) + ","
                        + SQLUtils.sqlString(password) + ")";
                executeSQL(sql);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /** The login users (SAHIUSER, SAHIPASSWORD as MD5 hex), after a row of the column names. */
    public List<ArrayList<String>> getAllUsers() {
        String sql = "SELECT SAHIUSER, SAHIPASSWORD FROM USER_DETAILS";
        List<ArrayList<String>> users = null;
        try {
            users = selectAs2DList(sql);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        // Null when the query failed, which createDefaultUsers treats as nothing to seed.
        return users;
    }

    @Override
    public String getDBType() {
        return Configuration.getDBType();
    }
}
