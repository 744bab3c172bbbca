package net.sf.torlevia.plugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A DBClient whose calls run side by side: each takes an idle connection, or opens one when none
 * is idle, and gives it back afterwards.
 */
public class PooledDBClient extends DBClient {
	private final ConcurrentLinkedQueue<Connection> idleConnections = new ConcurrentLinkedQueue<Connection>();

	public PooledDBClient(String driverName, String jdbcURL, String userName, String password) {
		super(driverName, jdbcURL, userName, password);
	}

	@Override
	protected Connection getConnection() throws ClassNotFoundException, SQLException {
		Connection connection;
		while ((connection = idleConnections.poll()) != null) {
			if (!connection.isClosed()) {
				return connection;
			}
		}
		return connect();
	}

	@Override
	protected void releaseConnection(Connection connection) {
		idleConnections.offer(connection);
	}
}
