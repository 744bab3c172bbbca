/*
 * Exercises the TFCConnector commands the flowcharts server uses, over HTTP against a test server
 * on a free port. Setup copies four shipped config and script files into the test userdata and
 * points the flowcharts git helpers at that userdata. Commands go as GET requests through
 * TestServer.local or as POSTs through post; git runs as a child process. The second test builds a
 * project with flowcharts and a dataset, reads them back, then forces a merge conflict in git and
 * waits for the connector to report it.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.Utils;

/**
 * Flowchart projects on the file system, as the flowcharts server uses them through TFCConnector,
 * on a userdata folder with the shipped flowcharts files and git scripts and no scripts folder yet.
 */
public class FlowchartsTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
		// Each file is copied from the working folder's userdata into the test userdata, making
		// parent folders first.
		for (String name : new String[] {"config/flowcharts.gitignore", "config/flowcharts.gitattributes", "bin/check_merge_conflict.sh", "bin/get_conflicted_file.sh"}) {
			Files.createDirectories(TestServer.userdata.resolve(name).getParent());
			Files.copy(Paths.get("userdata", name), TestServer.userdata.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// As the server's start does.
		FlowchartsGitUtils.setUserDataPath(Configuration.getUserDataDir());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/** A TFCConnector command posted as the flowcharts server posts it: a first line, then the content, encoded. */
	static String post(String command, String content) throws Exception {
		HttpURLConnection connection = TestServer.open("http://localhost:" + TestServer.server.getLocalPort() + "/_s_/dyn/pro/TFCConnector_" + command, false);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The body is a placeholder first line, then the encoded content on the second line.
			out.write(("x\n" + Utils.encode(content)).getBytes(StandardCharsets.UTF_8));
		}
		return new String(TestServer.body(connection), StandardCharsets.UTF_8);
	}

	static void git(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 5];
		// Each git call gets a user name and email so commits work with no global git identity;
		// the caller's arguments follow from index 5.
		System.arraycopy(new String[] {"git", "-c", "user.name=t", "-c", "user.email=t@localhost"}, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start().waitFor();
	}

	/** Steps turned into JSON and back, as the flowcharts server converts them. */
	@Test
	public void turnsStepsIntoJSONAndBack() throws Exception {
		// Steps with a nested accessor and a $ variable test that the conversion keeps both.
		String steps = "_click(_link(\"Login\", _near(_span(\"x\"))));\n_setValue(_textbox(\"q\"), $name);";
		String json = TestServer.local("/_s_/dyn/pro/TFCConnector_stepsToJSON?steps=" + Utils.encode(steps));
		// The round trip must give back exactly the steps sent.
		assertEquals(steps, TestServer.local("/_s_/dyn/pro/TFCConnector_jsonToStep?json=" + Utils.encode(json)));
	}

	@Test
	public void createsProjectsWithFlowchartsAndADatasetAndReportsAMergeConflict() throws Exception {
		String created = post("createProjectOnFilesystem?pName=P1", "{\"title\":\"First\"}");
		// The reply is "success: " followed by the project folder, which must end in
		// scripts/flowchartsdata/P1.
		assertTrue(created, created.startsWith("success: ") && created.endsWith("/scripts/flowchartsdata/P1"));
		assertTrue(post("createProjectOnFilesystem?pName=P2", "{\"title\":\"Second\"}").startsWith("success: "));
		Path project = Paths.get(created.substring("success: ".length()));
		// A new project gets the shipped flowcharts.gitignore as its .gitignore.
		assertEquals(Utils.readFileAsString("userdata/config/flowcharts.gitignore"), Utils.readFileAsString(project.resolve(".gitignore").toString()));
		assertEquals("success", post("saveArtifactToFilesystem?type=flowchart&name=login&pName=P1", "{\"name\":\"login\",\"steps\":[\"open\"]}"));
		assertEquals("success", post("saveArtifactToFilesystem?type=flowchart&name=logout&pName=P1", "{\"name\":\"logout\"}"));
		assertEquals("success", post("saveArtifactToFilesystem?type=dataset&name=users.csv&pName=P1", "user,password\na,b\n"));
		String projects = TestServer.local("/_s_/dyn/pro/TFCConnector_getFilesystemProjects?refresh=true");
		assertTrue(projects, projects.contains("First") && projects.contains("Second"));
		String flowcharts = TestServer.local("/_s_/dyn/pro/TFCConnector_getArtifactsByTypeFromFilesystem?type=flowchart&pName=P1");
		assertTrue(flowcharts, flowcharts.contains("{\"name\":\"login\",\"steps\":[\"open\"]}") && flowcharts.contains("{\"name\":\"logout\"}"));
		String names = TestServer.local("/_s_/dyn/pro/TFCConnector_getAllArtifactNames?pName=P1");
		// Flowcharts are stored as flowcharts/<name>.flowchart.json and datasets under datasets/.
		assertTrue(names, names.contains("\"filePath\": \"datasets/users.csv\"") && names.contains("\"filePath\": \"flowcharts/logout.flowchart.json\""));
		String flowchartNames = TestServer.local("/_s_/dyn/pro/TFCConnector_getAllArtifactNamesOfType?type=flowchart&pName=P1");
		// The order of names is not fixed, so the pattern accepts either order.
		assertTrue(flowchartNames, flowchartNames.matches("\\[(\"login\",\"logout\"|\"logout\",\"login\")\\]"));
		assertEquals("user,password\na,b\n", Utils.readFileAsString(project.resolve("datasets/users.csv").toString()));
		String suite = TestServer.local("/_s_/dyn/pro/TFCConnector_createProjectSuite?pName=P1");
		assertTrue(suite, suite.startsWith("{\"kind\":\"projectSuite\",\"parameters\":{") && suite.contains("\"pName\":\"P1\""));

		File dir = project.toFile();
		Path login = project.resolve("flowcharts/login.flowchart.json");
		// Naming the branch main makes the later checkout of main work whatever git's default
		// branch is.
		git(dir, "init", "-q", "-b", "main");
		git(dir, "add", "-A");
		git(dir, "commit", "-qm", "first");
		git(dir, "checkout", "-qb", "other");
		Files.write(login, "{\"name\":\"login\",\"steps\":[\"theirs\"]}\n".getBytes(StandardCharsets.UTF_8));
		git(dir, "commit", "-qam", "theirs");
		git(dir, "checkout", "-q", "main");
		Files.write(login, "{\"name\":\"login\",\"steps\":[\"ours\"]}\n".getBytes(StandardCharsets.UTF_8));
		git(dir, "commit", "-qam", "ours");
		// Both branches changed the same steps line of login, so this merge stops with a conflict.
		git(dir, "merge", "other");
		// The project's folder watch brings the metadata up to date on its own thread.
		String type = "";
		// Polls up to 50 × 100 ms = 5 s, since the folder watch updates the state on its own
		// thread.
		for (int i = 0; i < 50 && !type.equals("UNMERGED"); i++) {
			Thread.sleep(100);
			type = TestServer.local("/_s_/dyn/pro/TFCConnector_verifyFileConflictType?type=flowchart&name=login&pName=P1&checkConflict=true");
		}
		assertEquals("UNMERGED", type);
		String conflict = TestServer.local("/_s_/dyn/pro/TFCConnector_getArtifactsForMergeConflict?type=flowchart&name=login&pName=P1");
		// local holds main's version with "ours" and remote the merged branch's with "theirs",
		// each as JSON-escaped text with its trailing newline.
		assertTrue(conflict, conflict.startsWith("{\"local\": \"{\\\"name\\\":\\\"login\\\",\\\"steps\\\":[\\\"ours\\\"]}\\n\",\"remote\": \"{\\\"name\\\":\\\"login\\\",\\\"steps\\\":[\\\"theirs\\\"]}\\n\""));
	}
}
