package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.metadata.Metadata;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.BrowserTypesLoader;

/**
 * The distributed command-line tools against the server behind the licence, which is both master
 * and node: files synced to a node, pulled back and deleted there; a suite file run through the
 * master on its nodes in headless Chromium; a node registered with a running suite, which is then
 * killed; the Java classes of a scripts root, taken to the nodes and listed in the editor's metadata.
 */
public class DistributedRunTest {
	static final Logger NODE_CLIENT_LOG = Logger.getLogger("in.co.torlevia.distributed.DNodeClient");
	static String port;
	static Path scripts;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "session.by_user_agent.enabled=true\n");
		port = "" + TestServer.server.getLocalPort();
		scripts = Files.createTempDirectory("scripts");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void syncsPullsAndDeletesFilesOfANode() throws Exception {
		Path origin = Files.createTempDirectory("origin");
		write(origin.resolve("a.sah"), "_log(1);");
		write(origin.resolve("sub/b.sah"), "_log(2);");
		write(origin.resolve("svn/c.sah"), "_log(3);");
		DSync.main(new String[] {"-originFolder", origin.toString(), "-destFolder", "synced", "-nodes", "localhost:" + port, "-ignorePattern", ".*(svn|copied).*"});
		Path synced = TestServer.userdata.resolve("synced");
		assertEquals("_log(2);", new String(Files.readAllBytes(synced.resolve("sub/b.sah")), StandardCharsets.UTF_8));
		assertFalse(Files.exists(synced.resolve("svn/c.sah")));

		Path pulled = Files.createTempDirectory("pulled");
		DPull.main(new String[] {"-sourceHost", "localhost", "-sourcePort", port, "-originFolder", "synced", "-destFolder", pulled.toString(), "-ignorePattern", ".*(svn|copied).*"});
		assertEquals("_log(1);", new String(Files.readAllBytes(pulled.resolve("a.sah")), StandardCharsets.UTF_8));

		DDelete.main(new String[] {"-host", "localhost", "-port", port, "-filePath", "synced/a.sah"});
		assertFalse(Files.exists(synced.resolve("a.sah")));
	}

	@Test
	public void antSyncsToANodeAndPullsBack() throws Exception {
		Path origin = Files.createTempDirectory("origin");
		write(origin.resolve("sub/b.sah"), "_log(2);");
		Path pulled = Files.createTempDirectory("pulled");
		Path build = Files.createTempDirectory("ant").resolve("build.xml");
		write(build, "<project default='sync'><taskdef name='dsync' classname='in.co.torlevia.ant.DAntSync'/><taskdef name='dpull' classname='in.co.torlevia.ant.DAntPull'/>"
				+ "<target name='sync'><dsync originFolder='" + origin + "' destFolder='antsynced'><node host='localhost' port='" + port + "'/></dsync>"
				+ "<dpull sourceHost='localhost' sourcePort='" + port + "' originFolder='antsynced' destFolder='" + pulled + "'/></target></project>");
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build.toFile());
		project.executeTarget("sync");
		assertEquals("_log(2);", new String(Files.readAllBytes(pulled.resolve("sub/b.sah")), StandardCharsets.UTF_8));
	}

	/** Runs the suite through the master on itself as node, and gives scriptResults. */
	static List<String> runDistributed(String suite, String... more) throws Exception {
		List<String> args = new ArrayList<String>(List.of("-suite", scripts.resolve(suite).toString(), "-browserDeviceParams", "chromium",
				"-baseURL", TestServer.serve("/page.html", "text/html", "<html><body><input type='text' id='a'></body></html>".getBytes(StandardCharsets.UTF_8)),
				"-host", "localhost", "-port", port, "-threads", "1", "-scriptsPathMaster", scripts.toString(), "-nodes", "localhost:" + port));
		args.addAll(List.of(more));
		DSahiRunner.main(args.toArray(new String[0]));
		return scriptResults();
	}

	/** "script status" of each script reported so far. */
	static List<String> scriptResults() throws Exception {
		List<String> results = new ArrayList<String>();
		for (LinkedHashMap<String, String> row : ReportDB.getInstance().selectAsMapList("select SCRIPTNAME, SCRIPTSTATUS from SCRIPTREPORTS order by ID")) {
			results.add(row.get("SCRIPTNAME") + " " + row.get("SCRIPTSTATUS"));
		}
		return results;
	}

	@Test
	public void runsASuiteFileOnTheNodes() throws Exception {
		write(scripts.resolve("one.sah"), "_setValue(_textbox(\"a\"), \"1\");\n_assertEqual(\"1\", _getValue(_textbox(\"a\")));\n");
		write(scripts.resolve("two.sah"), "_assertExists(_textbox(\"a\"));\n");
		write(scripts.resolve("both.suite"), "one.sah\ntwo.sah\n");
		List<String> results = runDistributed("both.suite");
		assertTrue(results.toString(), results.contains("one.sah SUCCESS"));
		assertTrue(results.toString(), results.contains("two.sah SUCCESS"));
	}

	/** A missing suite file is run as a script, which fails naming it, so the run ends. */
	@Test(timeout = 120000)
	public void aMissingSuiteFileFailsNamingIt() throws Exception {
		for (String suite : List.of("nothere.suite", "nothere.dd.csv")) {
			List<String> results = runDistributed(suite);
			assertTrue(results.toString(), results.contains(suite + " ERROR"));
			assertEquals("FAILURE", ReportDB.getInstance().selectAsMapList("select SUITESTATUS from SUITEREPORTS order by ID desc").get(0).get("SUITESTATUS"));
		}
	}

	/** The subject runs while noise browsers ramp from one to two, on the master's node. */
	@Test
	public void runsALoadOfNoiseUnderASubject() throws Exception {
		write(scripts.resolve("subject.sah"), "_setValue(_textbox(\"a\"), \"1\");\n");
		write(scripts.resolve("noise.sah"), "_assertExists(_textbox(\"a\"));\n");
		String page = TestServer.serve("/load.html", "text/html", "<html><body><input type='text' id='a'></body></html>".getBytes(StandardCharsets.UTF_8));
		DLoadRunner.main(new String[] {"-subject", "subject.sah", "-noise", "noise.sah", "-browserType", "chromium", "-noiseBrowserType", "chromium",
				"-baseURL", page, "-host", "localhost", "-port", port, "-threads", "1", "-scriptsPathMaster", scripts.toString(), "-nodes", "localhost:" + port,
				"-min", "1", "-max", "2", "-incrementBy", "1", "-interval", "2", "-subjectRepeatCount", "2"});
		List<String> results = scriptResults();
		// Two noise levels (1, then 2 browsers), the subject twice at each.
		assertEquals(results.toString(), 4, results.stream().filter(r -> r.equals("subject.sah SUCCESS")).count());
		assertTrue(results.toString(), results.contains("noise.sah SUCCESS"));
	}

	@Test
	public void registersANodeWithARunningSuiteThenKillsIt() throws Exception {
		write(scripts.resolve("long.sah"), "_wait(60000);\n");
		List<String> logged = new ArrayList<String>();
		NODE_CLIENT_LOG.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Thread killer = new Thread(() -> {
			try {
				Thread.sleep(4000);
				DNodeClient.main(new String[] {"-action", "registerNodes", "-host", "localhost", "-port", port, "-userDefinedId", "long", "-extNodes", "localhost:" + port});
				DKill.main(new String[] {"-host", "localhost", "-port", port, "-userDefinedId", "long"});
			} catch (InterruptedException e) {
				return;
			}
		});
		killer.start();
		long start = System.currentTimeMillis();
		List<String> results = runDistributed("long.sah", "-userDefinedId", "long");
		assertTrue(System.currentTimeMillis() - start < 40000);
		assertTrue(logged.toString(), logged.contains("SUCCESS in registering nodes"));
		assertTrue(results.toString(), results.contains("long.sah USER_ABORTED"));
	}

	/** A script that needs chromium and Java while another launcher holds Java gets internal retries, as the worker asks them, that leave chromium's instances free. */
	@Test
	public void internalRetriesWaitingForASecondTypeKeepTheFirstTypesInstancesFree() throws Exception {
		PlaybackType chromium = BrowserTypesLoader.getAvailableBrowserType("chromium");
		PlaybackType java = JavaPlaybackType.getInstance();
		assertTrue(java.occupyRequiredInstances(1, "JAVA", "other", false));
		GenericStartType waiting = GenericStartType.createInstance("waiting");
		waiting.setPlaybackTypes(List.of(new PlaybackTypeObject("BROWSER", 1, chromium), new PlaybackTypeObject("JAVA", 1, java)));
		SuiteInfo suiteInfo = SuiteInfo.load(Map.of("suiteId", "waiting"));
		for (int i = 0; i < chromium.getCapacity(); i++) {
			Result result = waiting.executeAsync(new ScriptInfo("a.sah", "a.sah", "", "waiting", null), suiteInfo, new SuiteThreadCounter("waiting", "1"));
			assertEquals(Status.INTERNAL_RETRY, result.getStatus());
		}
		assertTrue(chromium.occupyRequiredInstances(1, "BROWSER", "other", false));
		chromium.releaseInstances(1, "other");
		java.releaseInstances(1, "other");
	}

	/** The scripts root with a compiled class com.x.Adder in its java folder, a script java.sah that imports and calls it, and java.suite of it, nojava.sah, which imports a class that is not there, and the scenario java.s.csv, whose included function calls the class that its importJava row loads. */
	static Path javaRoot() throws Exception {
		Path root = TestServer.userdata.resolve("scripts");
		Path source = root.resolve("java/classes/com/x/Adder.java");
		write(source, "package com.x; public class Adder { public int add(int a, int b) { return a + b; } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		write(root.resolve("java.sah"), "_wait(3000);\n_importJava(\"com.x.Adder\");\n_assertEqual(5, new Adder().add(2, 3));\n");
		write(root.resolve("nojava.sah"), "_importJava(\"com.x.Nothere\");\n");
		write(root.resolve("sum.sah"), "function checkSum() {\n_assertEqual(5, new Adder().add(2, 3));\n}\n");
		write(root.resolve("java.s.csv"), "TestCase,Key Word,Argument\nt,importJava,com.x.Adder\nt,loadSahi,sum.sah\nt,checkSum\n");
		write(root.resolve("java.suite"), "java.sah\nnojava.sah\njava.s.csv\n");
		return root;
	}

	/** The classes are copied to the node, where a script imports and calls them; a class that is not there fails its script. */
	@Test
	public void copiesTheJavaClassesOfTheScriptsRootToTheNodes() throws Exception {
		Path root = javaRoot();
		List<Path> copies = new ArrayList<Path>();
		Thread watcher = new Thread(() -> {
			while (copies.isEmpty()) {
				try (Stream<Path> files = Files.walk(TestServer.userdata)) {
					files.filter(f -> f.endsWith("java/classes/com/x/Adder.class") && !f.startsWith(root)).forEach(copies::add);
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		List<String> results = runDistributed(root.resolve("java.suite").toString(), "-scriptsPathMaster", root.toString());
		watcher.join(5000);
		assertFalse(copies.isEmpty());
		assertTrue(results.toString(), results.contains("java.sah SUCCESS"));
		assertTrue(results.toString(), results.contains("nojava.sah ERROR"));
		assertTrue(results.toString(), results.contains("java.s.csv SUCCESS"));
		assertEquals(1, ReportDB.getInstance().selectAsMapList("select STEPMESSAGE from STEPREPORTS where STEPMESSAGE like '%cannot load com.x.Nothere%'").size());
	}

	/** Run as the README's command, with no scripts path (so no suite java folder), a scenario's importJava row loads from the scenario's root; a class that is not there fails its scenario. */
	@Test
	public void aScenarioImportsJavaInARunWithNoScriptsPath() throws Exception {
		Path root = javaRoot();
		write(root.resolve("rows.s.csv"), "TestCase,Key Word,Argument\nt,importJava,com.x.Adder\nt,loadSahi,sum.sah\nt,checkSum\n");
		write(root.resolve("norows.s.csv"), "TestCase,Key Word,Argument\nt,importJava,com.x.Missing\n");
		write(root.resolve("rows.suite"), "rows.s.csv\nnorows.s.csv\n");
		DSahiRunner.main(new String[] {"-suite", root.resolve("rows.suite").toString(), "-browserDeviceParams", "chromium",
				"-baseURL", TestServer.serve("/rows.html", "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8)),
				"-host", "localhost", "-port", port, "-threads", "1", "-isNonDistributedRun", "true"});
		List<String> results = scriptResults();
		assertTrue(results.toString(), results.contains("rows.s.csv SUCCESS"));
		assertTrue(results.toString(), results.contains("norows.s.csv ERROR"));
		assertEquals(1, ReportDB.getInstance().selectAsMapList("select STEPMESSAGE from STEPREPORTS where STEPMESSAGE like '%cannot load com.x.Missing%'").size());
	}

	/** The editor's metadata of a script lists the methods of the exposed class it imports. */
	@Test
	public void editorMetadataListsTheMethodsOfAnImportedClass() throws Exception {
		Path root = javaRoot();
		write(root.resolve("java/exposedJavaClasses.txt"), "com.x.Adder\n");
		TestServer.local("/_s_/dyn/pro/EditorUI_refreshMetadata");
		List<ArrayList<String>> found = Metadata.searchFunctionsAndVariables("com.x.Adder.add", new String[] {"java.sah"}, "true", "true", "false");
		assertEquals(found.toString(), 1, found.size());
	}
}
