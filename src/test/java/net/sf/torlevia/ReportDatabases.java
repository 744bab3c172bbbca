package net.sf.torlevia;

import java.nio.charset.StandardCharsets;

/**
 * Fresh reports and metadata databases for tests, on the PostgreSQL and MariaDB servers that
 * .ci/run starts on loopback: each is made anew (with the user torlevia) through the server's own
 * client over its unix socket, as its administrator, and the settings that point the server at it
 * are given back.
 */
public class ReportDatabases {
	public static String postgresql(String name) throws Exception {
		run("su", "postgres", "-c", "psql -q -v ON_ERROR_STOP=1", "DO $$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'torlevia') THEN "
				+ "CREATE ROLE torlevia LOGIN PASSWORD 'torlevia'; END IF; END$$;\nDROP DATABASE IF EXISTS " + name + ";\nDROP DATABASE IF EXISTS " + name
				+ "_meta;\nCREATE DATABASE " + name + " OWNER torlevia;\nCREATE DATABASE " + name + "_meta OWNER torlevia;\n");
		return settings("postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/" + name, "");
	}

	public static String mysql(String name) throws Exception {
		run("mysql", "-u", "root", "CREATE USER IF NOT EXISTS 'torlevia'@'localhost' IDENTIFIED BY 'torlevia';\nDROP DATABASE IF EXISTS " + name
				+ ";\nDROP DATABASE IF EXISTS " + name + "_meta;\nCREATE DATABASE " + name + ";\nCREATE DATABASE " + name + "_meta;\nGRANT ALL ON " + name
				+ ".* TO 'torlevia'@'localhost';\nGRANT ALL ON " + name + "_meta.* TO 'torlevia'@'localhost';\n");
		return settings("mysql", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/" + name, "?sessionVariables=sql_mode=NO_BACKSLASH_ESCAPES");
	}

	static String settings(String type, String driver, String url, String options) {
		String settings = "";
		for (String prefix : new String[] {"db.", "metadata.db."}) {
			settings += prefix + "type=" + type + "\n" + prefix + "driver=" + driver + "\n" + prefix + "jdbc.url=" + url + (prefix.equals("db.") ? "" : "_meta")
					+ options + "\n" + prefix + "user=torlevia\n" + prefix + "password=torlevia\n";
		}
		return settings;
	}

	static void run(String... commandAndInput) throws Exception {
		String[] command = java.util.Arrays.copyOf(commandAndInput, commandAndInput.length - 1);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().write(commandAndInput[commandAndInput.length - 1].getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
	}
}
