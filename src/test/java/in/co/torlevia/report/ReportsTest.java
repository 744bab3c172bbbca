package in.co.torlevia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.DSahiRunner;
import net.sf.torlevia.TestServer;

/**
 * The report types, views, result mail, HAR and coverage of one suite run: a .dd.csv suite of two
 * scripts on a page of the test's web server, one passing and one failing, run by DSahiRunner
 * through the server with the excel and pdf types and the result mail to a small SMTP listener.
 */
public class ReportsTest {
	static final String PAGE = "<html><head><title>App</title><script src='/app.js'></script></head><body>"
			+ "<input type='button' value='Add' onclick=\"document.getElementById('r').innerHTML = sum(2, 3)\"><span id='r'></span>"
			+ "<a href='/next.html'>next</a></body></html>";
	static final String SCRIPT = "function sum(a, b) {\n\tif (a > b) {\n\t\treturn a - b;\n\t}\n\treturn a + b;\n}\n";
	static Path dir;
	static String suiteReportId;
	static List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	static ServerSocket smtp;

	@BeforeClass
	public static void run() throws Exception {
		smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(ReportsTest::smtp).start();
		TestServer.start(0, "session.by_user_agent.enabled=true\nhar.logging.enabled=true\n");
		String page = TestServer.serve("/app.html", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
		TestServer.serve("/app.js", "application/javascript", SCRIPT.getBytes(StandardCharsets.UTF_8));
		TestServer.serve("/next.html", "text/html", "<html><body><h1>Next</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		dir = Files.createTempDirectory("reports");
		Files.write(dir.resolve("pass.sah"), "_click(_button(\"Add\"));\n_assertEqual(\"5\", _getText(_span(\"r\")));\n_click(_link(\"next\"));\n_assertExists(_heading1(\"Next\"));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("fail.sah"), "_click(_button(\"Add\"));\n_assertEqual(\"6\", _getText(_span(\"r\")));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("two.dd.csv"), ("#script,url,Test Case Id\npass.sah," + page + ",tc1\nfail.sah," + page + ",tc2\n").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("email.properties"), ("mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtp.getLocalPort()
				+ "\nmail.from=runner@localhost\nmail.to=a@localhost,b@localhost\n").getBytes(StandardCharsets.UTF_8));
		DSahiRunner.main(new String[] {"-suite", dir.resolve("two.dd.csv").toString(), "-browserDeviceParams", "chromium", "-baseURL", page, "-host", "localhost",
				"-port", "" + TestServer.server.getLocalPort(), "-threads", "1", "-isNonDistributedRun", "true",
				"-logsInfo", "excel:" + dir.resolve("excel") + ",pdf:" + dir.resolve("pdf"), "-sendEmail", "true", "-emailProperties", dir.resolve("email.properties").toString()});
		suiteReportId = ReportDB.getInstance().selectSingleValue("select SUITEREPORTID from SUITEREPORTS where SUITENAME='two.dd.csv'");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		smtp.close();
	}

	/** A minimal SMTP server: takes each mail and keeps its recipients and text. */
	static void smtp() {
		while (!smtp.isClosed()) {
			try (Socket socket = smtp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream();
				out.write("220 test\r\n".getBytes());
				StringBuilder mail = new StringBuilder();
				for (String line; (line = in.readLine()) != null;) {
					if (line.startsWith("DATA")) {
						out.write("354 go\r\n".getBytes());
						for (String data; !(data = in.readLine()).equals(".");) {
							mail.append(data).append('\n');
						}
						mails.add(mail.toString());
					} else if (line.startsWith("RCPT")) {
						mail.append(line).append('\n');
					} else if (line.startsWith("QUIT")) {
						out.write("221 bye\r\n".getBytes());
						break;
					}
					out.write("250 ok\r\n".getBytes());
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	static List<String> rows(Path workbook) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (HSSFWorkbook wb = new HSSFWorkbook(Files.newInputStream(workbook))) {
			Sheet sheet = wb.getSheetAt(0);
			for (Row row : sheet) {
				StringBuilder sb = new StringBuilder();
				row.forEach(cell -> sb.append(cell.toString()).append('|'));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	@Test
	public void excelTypeWritesWorkbooks() throws Exception {
		List<String> rows = rows(dir.resolve("excel/two.dd.csv.xls"));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("pass.sah|SUCCESS|")));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("fail.sah|FAILURE|")));
	}

	@Test
	public void resultMailGoesToEachRecipient() throws Exception {
		assertEquals(mails.toString(), 1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("RCPT TO:<a@localhost>\nRCPT TO:<b@localhost>"));
		assertTrue(mails.get(0), mails.get(0).contains("Subject: FAILURE [chromium] two.dd.csv: 1 of 2 scripts passed"));
	}
}
