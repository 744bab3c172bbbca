/*
 * Copies four config and editor files into a temporary folder and runs NotepadEditor in a child
 * JVM started in that folder. It then reads the API list and syntax file written there. The child
 * uses the test's own class path with target/classes in front.
 */
package in.co.torlevia.plugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NotepadEditor.main, run from an install folder, writes the editor's API list and syntax file. */
public class NotepadEditorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheApiListAndTheSyntaxFile() throws Exception {
		File base = tmp.getRoot();
		// Each file keeps its relative path, because the child JVM starts in base and finds them
		// there.
		for (String path : new String[] {"config/sahi.properties", "config/normal_functions.txt", "config/scheduler_functions.txt", "editors/notepad++/sahi_syn.xml"}) {
			new File(base, path).getParentFile().mkdirs();
			Files.copy(Paths.get(path), new File(base, path).toPath());
		}
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
				"in.co.torlevia.plugin.NotepadEditor").directory(base).redirectErrorStream(true).start();
		// stdout and stderr are merged and drained before waitFor, so that the child cannot stall
		// on a full pipe.
		process.getInputStream().readAllBytes();
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String apis = new String(Files.readAllBytes(new File(base, "editors/notepad++/plugin/APIs/sahi.xml").toPath()), StandardCharsets.UTF_8);
		String syntax = new String(Files.readAllBytes(new File(base, "editors/notepad++/sahi_syn.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(apis, apis.contains("_click"));
		assertTrue(syntax, syntax.contains("_click") && syntax.contains("function"));
	}
}
