/*
 * Runs BulkRefactor's createAR mode on two small scripts in a temporary userdata folder, then
 * reads back both rewritten scripts and the accessor repository it writes. The checks cover how
 * each accessor is renamed, the include put at the top of every script, and that the link used by
 * both scripts is declared once.
 */
package net.sf.torlevia.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** BulkRefactor from the command line, with the shipped accessor metadata: an accessor goes into the repository once. */
public class BulkRefactorTest {
	@Test
	public void createARMovesTheAccessorsOfTwoScriptsIntoARepository() throws Exception {
		Path userdata = Files.createTempDirectory("userdata");
		Path scripts = Files.createDirectories(userdata.resolve("scripts/suite"));
		Files.write(scripts.resolve("a.sah"), "_setValue(_textbox(\"q\"), \"x\");\n_click(_link(\"Go\"));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(scripts.resolve("b.sah"), "_click(_link(\"Go\"));\n".getBytes(StandardCharsets.UTF_8));
		Path ar = scripts.resolve("repo.sah");
		// With -base set to ".", the run uses the working folder's shipped metadata; -outputAR
		// places the repository inside the scripts folder.
		BulkRefactor.main(new String[] {"-base", ".", "-userDataDir", userdata.toString(), "-parseType", "createAR", "-inputFolder", scripts.toString(),
				"-outputAR", ar.toString()});
		String a = new String(Files.readAllBytes(scripts.resolve("a.sah")), StandardCharsets.UTF_8);
		String b = new String(Files.readAllBytes(scripts.resolve("b.sah")), StandardCharsets.UTF_8);
		String repo = new String(Files.readAllBytes(ar), StandardCharsets.UTF_8);
		// Each accessor call becomes a variable named from its kind and first argument in upper
		// case, so _textbox("q") becomes $_TEXTBOX_Q; the include names the repository by its bare
		// file name.
		assertEquals("_include(\"repo.sah\");\n_setValue($_TEXTBOX_Q, \"x\");\n_click($_LINK_GO);\n", a);
		assertEquals("_include(\"repo.sah\");\n_click($_LINK_GO);\n", b);
		assertTrue(repo, repo.contains("\nvar $_TEXTBOX_Q = _textbox(\"q\");\n") && repo.contains("\nvar $_LINK_GO = _link(\"Go\");\n"));
		// The first and last positions coincide only if the declaration appears exactly once.
		assertEquals(repo, repo.indexOf("var $_LINK_GO"), repo.lastIndexOf("var $_LINK_GO"));
	}
}
