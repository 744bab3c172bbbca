package in.co.torlevia.datastore;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.plugin.DBClient;

/**
 * Database of the editor's script metadata: files, includes, and function and variable
 * definitions and calls. It is a database of its own, so its SAHIINFO version rows follow the
 * metadata script alone.
 */
public class MetaDataDB extends SahiDB {
	private static MetaDataDB metaDataDB;
	private final DBClient dbClient = new DBClient(getDBDriverName(), getDBJdbcURL(), getDBUserName(), getDBPassword());

	private MetaDataDB() {
		logger.info("Using metadata database: " + getDBJdbcURL());
		createTables();
	}

	public static synchronized MetaDataDB getInstance() {
		if (metaDataDB == null)
			metaDataDB = new MetaDataDB();
		return metaDataDB;
	}

	@Override
	protected DBClient getDBClient() {
		return dbClient;
	}

	@Override
	protected String getDBJdbcURL() {
		return Configuration.getMetaDataDBJdbcURL();
	}

	@Override
	protected String getDBDriverName() {
		return Configuration.getMetaDataDBDriverName();
	}

	@Override
	protected String getDBUserName() {
		return Configuration.getMetaDataDBUserName();
	}

	@Override
	protected String getDBPassword() {
		return Configuration.getMetaDataDBPassword();
	}

	@Override
	protected void createDefaultUsers() {
		// Login users belong to the reports database; the metadata database has none.
	}

	@Override
	public String dbScriptName() {
		return "create_metadata_tables_";
	}

	@Override
	public String dbNameForMessage() {
		return "metadata";
	}

	@Override
	public String getDBType() {
		return Configuration.getMetaDataDBType();
	}
}
